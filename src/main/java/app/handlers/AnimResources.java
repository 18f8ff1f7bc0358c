/*
 * Holds two named int values, assigned once in the static initializer when the class loads.
 */
package app.handlers;

public abstract class AnimResources {
    public static int fade_in;
    public static int fade_out;

    static {
        fade_in = 2130771996;
        fade_out = 2130771997;
    }
}
