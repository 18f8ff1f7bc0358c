/*
 * Holds five named int values, set once in the static initializer. The fields are not final, so
 * any code can reassign them.
 */
package app.handlers;

public abstract class LayoutResources {
    public static int activity_main;
    public static int activity_settings;
    public static int faqslist;
    public static int item_faq;
    public static int toolbar;

    static {
        activity_main = 2131492892;
        activity_settings = 2131492893;
        faqslist = 2131492911;
        item_faq = 2131492915;
        toolbar = 2131492993;
    }
}
