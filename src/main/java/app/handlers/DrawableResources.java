/*
 * Holds 18 named int values, set once in the static initializer when the class loads. Fields are
 * public and not final, so any code can reassign them.
 */
package app.handlers;

/**
 * The class is abstract and has only static members, so it is only used through its name.
 */
public abstract class DrawableResources {

    public static int baseline_camera_24;
    public static int baseline_camera_diabled;
    public static int baseline_more_vert_24;
    public static int baseline_photo_24;
    public static int baseline_question_mark_24;
    public static int baseline_settings_24;
    public static int bg2;
    public static int circle_bg;
    public static int circle_bg_white;
    public static int ic_launcher_background;
    public static int ic_launcher_foreground;
    public static int ic_share;
    public static int icon;
    public static int location;
    public static int logo;
    public static int photo_logo;
    public static int tick;
    public static int twotone_location_on_24;

    static {
        // The fields are declared in name order, and the values rise in that same order. Some
        // neighbours, such as the first seven, are consecutive, while gaps separate others.
        baseline_camera_24 = 2131230841;
        baseline_camera_diabled = 2131230842;
        baseline_more_vert_24 = 2131230843;
        baseline_photo_24 = 2131230844;
        baseline_question_mark_24 = 2131230845;
        baseline_settings_24 = 2131230846;
        bg2 = 2131230847;
        circle_bg = 2131230856;
        circle_bg_white = 2131230857;
        ic_launcher_background = 2131230895;
        ic_launcher_foreground = 2131230896;
        ic_share = 2131230905;
        icon = 2131230906;
        location = 2131230908;
        logo = 2131230909;
        photo_logo = 2131230982;
        tick = 2131230985;
        twotone_location_on_24 = 2131230988;
    }
}
