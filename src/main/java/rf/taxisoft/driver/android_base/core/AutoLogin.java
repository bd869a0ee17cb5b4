/*
 * Reads and clears an auto-login flag kept in private shared preferences next to a saved login and
 * password. The Context overloads open those preferences and delegate to the SharedPreferences
 * versions.
 */
package rf.taxisoft.driver.android_base.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class AutoLogin {
    static final String PREFS = "AuthPrefs";
    static final String KEY_LOGIN = "login";
    static final String KEY_PASSWORD = "password";
    static final String KEY_AUTOLOGIN = "autologin";

    private AutoLogin() {}

    public static boolean isEnabled(Context context) {
        return isEnabled(prefs(context));
    }

    /**
     * Enabled only when the flag is true and both login and password are stored and non-empty.
     */
    static boolean isEnabled(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_AUTOLOGIN, false)
                && notEmpty(prefs.getString(KEY_LOGIN, null))
                && notEmpty(prefs.getString(KEY_PASSWORD, null));
    }

    public static void disable(Context context) {
        disable(prefs(context));
    }

    /**
     * Returns true without writing when the flag is already off, otherwise commit's result. Login
     * and password stay stored, and the Context overload discards the result.
     */
    static boolean disable(SharedPreferences prefs) {
        return !prefs.getBoolean(KEY_AUTOLOGIN, false)
                || prefs.edit().putBoolean(KEY_AUTOLOGIN, false).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
