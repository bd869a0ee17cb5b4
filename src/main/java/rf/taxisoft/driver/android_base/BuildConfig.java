package rf.taxisoft.driver.android_base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "rf.taxisoft.driver.android_base";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "klass_ru";
  public static final boolean DRIVE_SIM = false;
  public static final boolean SHEET_PREVIEW = false;
  public static final String LOGIN_REGISTER_LINK = "https://portal.example/auth/register";
  public static final String LOGIN_RECOVERY_LINK = "https://portal.example/auth/recovery";
  public static final String YANDEX_TILES_KEY = "";
  public static final String OFFLINE_TILES_URL = "https://tiles.example/tiles";
  public static final String CHAT_URL = "";
  public static final String CHAT_PROJECT_ID = "";
  public static final String CHAT_WIDGET_TITLE_PREFIX = "";
}
