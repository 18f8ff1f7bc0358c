/*
 * Holds four named int values, set in the static initializer. The fields are public and not final,
 * so any code can reassign them after load.
 */
package app.handlers;

public abstract class ArrayResources {
    public static int font_size_options;
    public static int text_alignment_options;
    public static int text_alpha_options;
    public static int text_color_options;

    static {
        font_size_options = 2130903040;
        text_alignment_options = 2130903041;
        text_alpha_options = 2130903042;
        text_color_options = 2130903043;
    }
}
