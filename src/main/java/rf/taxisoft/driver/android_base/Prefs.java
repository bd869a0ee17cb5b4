/*
 * Static access to two private preference files, "settings" and "CookiePersistence", plus a shared
 * key name for the stored location.
 */
package rf.taxisoft.driver.android_base;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static final String PREFS_FILE = "settings";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
    public static SharedPreferences getPrefsCookie(Context context) {
        return context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public static final String KEY_LOCATION = "location";
}
