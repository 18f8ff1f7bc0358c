/*
 * Holds 33 named int values, assigned together in the static initializer the first time the class
 * is used. The fields are public static and not final, so they behave as shared global variables.
 * Any code can read them, and a write in one place is seen by every later reader.
 */
package app.handlers;

/**
 * The class is abstract and has only static members, so it is never instantiated and is used only
 * through its name. Fields keep their Java default of 0 until the static initializer has run.
 */
public abstract class IdResources {
    public static int a;
    public static int action_contact_us;
    public static int action_faqs;
    public static int action_more_apps;
    public static int action_rate_us;
    public static int applogo;
    public static int appname;
    public static int bt;
    public static int colorSpinner;
    public static int error_layout;
    public static int fontSizeSpinner;
    public static int grant_permissions;
    public static int imageView;
    public static int opacitySpinner;
    public static int openGalleryButton;
    public static int progressBar;
    public static int r1;
    public static int r2;
    public static int r3;
    public static int recyclerView;
    public static int save_tv;
    public static int settings;
    public static int shareBtn;
    public static int takePhotoButton;
    public static int tickImageView;
    public static int toolbar;
    public static int tv;
    public static int tv2;
    public static int tv3;
    public static int tvAnswer;
    public static int tvQuestion;

    public static int view1;

    public static int view2;

    static {
        // The values rise strictly in declaration order, with gaps between most entries. Some
        // neighbours are consecutive, such as view1 and view2, and tvAnswer and tvQuestion. No two
        // fields share a value, so a switch over them would have no duplicate case labels.
        a = 2131296270;
        action_contact_us = 2131296315;
        action_faqs = 2131296319;
        action_more_apps = 2131296326;
        action_rate_us = 2131296327;
        applogo = 2131296344;
        appname = 2131296345;
        bt = 2131296364;
        colorSpinner = 2131296388;
        error_layout = 2131296448;
        fontSizeSpinner = 2131296466;
        grant_permissions = 2131296474;
        imageView = 2131296495;
        opacitySpinner = 2131296600;
        openGalleryButton = 2131296601;
        progressBar = 2131296637;
        r1 = 2131296640;
        r2 = 2131296641;
        r3 = 2131296642;
        recyclerView = 2131296646;
        save_tv = 2131296659;
        settings = 2131296683;
        shareBtn = 2131296684;
        takePhotoButton = 2131296739;
        tickImageView = 2131296756;
        toolbar = 2131296762;
        tv = 2131296777;
        tv2 = 2131296778;
        tv3 = 2131296779;
        tvAnswer = 2131296780;
        tvQuestion = 2131296781;
        view1 = 2131296788;
        view2 = 2131296789;
    }
}
