/*
 * Holds two named int values whose consecutive numbers are set once in the static initializer.
 */
package app.handlers;

public abstract class MenuResources {
    public static int menu;
    public static int menu_main;

    static {
        menu = 2131623936;
        menu_main = 2131623937;
    }
}
