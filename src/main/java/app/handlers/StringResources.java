/*
 * Holds 21 named int values, all assigned once in the static initializer. Code reads them as plain
 * ints through the class name.
 */
package app.handlers;

/**
 * The class is abstract and has only static members, so it is never instantiated. Its fields are
 * not final, so a reassignment anywhere is seen by every reader.
 */
public abstract class StringResources {
    public static int app_detail;
    public static int app_name;
    public static int change_color;
    public static int choose_font_size;
    public static int com_google_firebase_crashlytics_mapping_file_id;
    public static int contact_us;
    public static int dashed;
    public static int default_web_client_id;
    public static int faqs;
    public static int gcm_defaultSenderId;
    public static int google_api_key;
    public static int google_app_id;
    public static int google_crash_reporting_api_key;
    public static int google_storage_bucket;
    public static int grant;
    public static int more_apps;
    public static int opacity;
    public static int photo_save_info;
    public static int please_grant_the_necessary_permissions;
    public static int project_id;
    public static int rate_us;

    static {
        // The values rise in declaration order. The entries from faqs through grant are
        // consecutive, six in a row, and most other neighbours are separated by gaps.
        app_detail = 2131886108;
        app_name = 2131886109;
        change_color = 2131886124;
        choose_font_size = 2131886128;
        com_google_firebase_crashlytics_mapping_file_id = 2131886130;
        contact_us = 2131886149;
        dashed = 2131886151;
        default_web_client_id = 2131886152;
        faqs = 2131886159;
        gcm_defaultSenderId = 2131886160;
        google_api_key = 2131886161;
        google_app_id = 2131886162;
        google_crash_reporting_api_key = 2131886163;
        google_storage_bucket = 2131886164;
        grant = 2131886165;
        more_apps = 2131886207;
        opacity = 2131886271;
        photo_save_info = 2131886277;
        please_grant_the_necessary_permissions = 2131886278;
        project_id = 2131886280;
        rate_us = 2131886281;
    }
}
