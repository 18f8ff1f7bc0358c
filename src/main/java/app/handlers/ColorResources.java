/*
 * Holds 22 named int values, all assigned in the static initializer the first time the class is
 * used. Code reads them as plain ints through the class name.
 */
package app.handlers;

/**
 * The class is abstract and has only static members, so it is used through its name and never
 * instantiated. Its fields are not final, so a write anywhere changes the value for every reader.
 */
public abstract class ColorResources {
    public static int black;
    public static int colorAccent;
    public static int colorBackground;
    public static int colorBlue;
    public static int colorDefault;
    public static int colorError;
    public static int colorGreen;
    public static int colorLight;
    public static int colorLightError;
    public static int colorPrimary;
    public static int colorPrimaryDark;
    public static int colorPrimaryLight;
    public static int colorRed;
    public static int colorSuccess;
    public static int colorText;
    public static int colorTextPrimary;
    public static int colorWarning;
    public static int colorYellow;
    public static int divider;
    public static int ic_launcher_background;
    public static int transparent;
    public static int white;

    static {
        // From colorAccent to colorYellow the values are consecutive, each one greater than the
        // last. Black, divider, ic_launcher_background, transparent and white stand apart from
        // that run.
        black = 2131099681;
        colorAccent = 2131099696;
        colorBackground = 2131099697;
        colorBlue = 2131099698;
        colorDefault = 2131099699;
        colorError = 2131099700;
        colorGreen = 2131099701;
        colorLight = 2131099702;
        colorLightError = 2131099703;
        colorPrimary = 2131099704;
        colorPrimaryDark = 2131099705;
        colorPrimaryLight = 2131099706;
        colorRed = 2131099707;
        colorSuccess = 2131099708;
        colorText = 2131099709;
        colorTextPrimary = 2131099710;
        colorWarning = 2131099711;
        colorYellow = 2131099712;
        divider = 2131099766;
        ic_launcher_background = 2131099773;
        transparent = 2131100453;
        white = 2131100454;
    }
}
