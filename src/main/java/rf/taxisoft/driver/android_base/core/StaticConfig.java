/*
 * Collects app-wide constants: manifest meta-data keys, network timing and limits,
 * connection-string parts, and polling intervals for zones, orders, the taximeter and location.
 * Every member is a compile-time constant except the two package-logging switches, which are
 * mutable.
 */
package rf.taxisoft.driver.android_base.core;

final public class StaticConfig {

    /**
     * Runtime toggles; volatile makes a write from any thread visible to readers without locking.
     */
    public static volatile boolean LOG_INPUT_PACKAGES = false;
    public static volatile boolean LOG_OUTPUT_PACKAGES = false;

    /**
     * Keys of meta-data entries in the application manifest; TaxiCoreService reads the Server and
     * AppId entries as auto-login defaults.
     */
    public static final String META_DATA_APPID_PROPERTY = "AppId";
    public static final String META_DATA_SERVER_PROPERTY = "Server";

    public static final String META_DATA_AUTH_SERVER_PROPERTY = "AuthServer";
    public static final String META_DATA_PHONE_FORMAT_PROPERTY = "PhoneFormat";
    public static final String META_DATA_DEFAULT_PHONE_CODE_PROPERTY = "DefaultPhoneCode";
    public static final String META_DATA_BASE_IMAGE_URL_PROPERTY = "BaseImageUrl";

    // Chat configuration meta-data properties
    public static final String META_DATA_CHAT_ENABLED_PROPERTY = "ChatEnabled";
    public static final String META_DATA_CHAT_URL_PROPERTY = "ChatUrl";
    public static final String META_DATA_CHAT_WIDGET_TITLE_PREFIX_PROPERTY = "ChatWidgetTitlePrefix";
    public static final String META_DATA_CHAT_PROJECT_ID_PROPERTY = "ChatProjectId";

    public static final int COMPRESS_PACKAGES_ABOVE_BYTES = 100000;
    public static final int DEFAULT_SERVER_PORT = 4005;

    public static final int NET_PING_INTERVAL = 5000;
    public static final int NET_PING_RESPONSE_TIMEOUT = 20000;
    public static final int NET_RESEND_PROBE_COUNT = 3;
    public static final int NET_RESEND_COMMAND_TIMEOUT = 20000;
    public static final int NET_DEFAULT_COMMAND_TIMEOUT = 20000;
    public static final int NET_TIMEOUT_CLEANING_INTERVAL = 1000;
    public static final int NET_TRY_CONNECTS_MULTIPLIER_BEFORE_FIRST_AUTHORIZATION = 3;
    public static final int NET_LOGIN_TIMEOUT = 20000;


    public static final boolean NET_CONNECTION_STRING_SERVER_SSL_ALLOW_ALL_HOST_NAME = true;
    public static final boolean NET_CONNECTION_STRING_SERVER_SSL_ALLOW_SELFSIGNED_CERT = true;
    public static final int NET_CONNECTION_STRING_CONNECT_TIMEOUT = 10000;
    public static final String NET_CONNECTION_STRING_SERVER_URL = "http://server.example/";
    /**
     * Separator between server entries inside one connection string.
     */
    public static final String NET_CONNECTION_STRING_SERVER_ENTRIES_DELIMITER = "|";
    /**
     * Two %s slots, filled in order with the login and then the password.
     */
    public static final String NET_CONNECTION_STRING_SERVER_URL_FORMAT = "auth?login=%s&password=%s";
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    public static final int LK_LOSE_RELEVANCE_TIME_MS = 5 * 60 * 1000;

    /**
     * Written as 1000 * n, so 1000 * 4 gives 4000 and 1000 * 10 gives 10000.
     */
    public static final long UPDATE_ZONE_STATISTICS_INTERVAL = 1000 * 4;
    public static final long UPDATE_ORDERS_INTERVAL = 1000 * 10;

    public static final long TAXIMETER_RECALC_INTERVAL = 1000;
    public static final long TAXIMETER_SEND_INTERVAL = 1000 * 10;
    public static final long SEND_MY_LOCATION_INTERVAL = 1000 * 10;

    /**
     * 1000*60*60 = 3600000 ms, one hour; the product fits in int before it is widened to long.
     */
    public static final long TAXIMETER_MAX_TIME_DIFF_WHEN_LOAD_MILISEC = 1000*60*60;

    /**
     * Settings uses these two as the stop-wait distance and speed when the server sends none.
     */
    public static final int TAXIMETER_MAX_DISTANCE_BETWEEN_START_AND_CURRENT_FOR_WAIT_IN_M = 100;
    public static final int TAXIMETER_MAX_SPEED_FOR_WAIT_IN_MS = 0;

    public static final long LINE_APPROVE_REMAIN_TIME_SECOND_INTERVAL = 999;
    public static final long LINE_APPROVE_CHECK_STATE_INTERVAL = 15000;
    public static final int LINE_APPROVE_PHOTO_UPLOAD_PART_SIZE = 10000;

    public static final String BASE_IMAGE_URL = "http://192.168.3.153:5810/files/";
}
