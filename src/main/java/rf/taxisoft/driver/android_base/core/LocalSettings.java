/*
 * Persists the driver's sign-in data and a few app preferences in a private SharedPreferences file
 * named by PREFERENCES. Every setter writes one key and calls commit, so the value is on disk
 * before the method returns. Getters return null for keys never written, except the sounds flag,
 * which defaults to true, and the last order id, which defaults to 0. Connection strings are
 * stored per login and password pair under a key derived from an MD5 of both, so each account
 * reads its own list.
 */
package rf.taxisoft.driver.android_base.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import rf.taxisoft.driver.android_base.core.utils.HashUtils;
import rf.taxisoft.driver.android_base.core.utils.StringUtils;

public class LocalSettings {

  private static final String PREFERENCES = "LOCAL";
  private static final String PREF_LOGIN = "LOGIN";
  private static final String PREF_PASSWORD = "PASSWORD";
  private static final String PREF_PRELOGIN = "PRELOGIN";
  private static final String PREF_PREPASSWORD = "PREPASSWORD";
  /**
   * Format for per-account connection-string keys; getCsPerf fills %s with a hash.
   */
  private static final String PREF_CS_FORMAT = "CS_%s";
  private static final String PREF_SOUNDS = "SOUNDS";
  private static final String LAST_ORDER_ID = "LAST_ORDER_ID";

  private SharedPreferences _preferences;

  public LocalSettings(Context context) {
    _preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  private static final String PREF_PHONE_CODE = "PHONE_CODE";
  private static final String PREF_PREPHONE_CODE = "PREPHONE_CODE";

  public String getPreLogin() {
    return _preferences.getString(PREF_PRELOGIN, null);
  }

  public void setPreLogin(String value) {
    _preferences.edit().putString(PREF_PRELOGIN, value).commit();
  }

  public String getPrePassword() {
    return _preferences.getString(PREF_PREPASSWORD, null);
  }

  public void setPrePassword(String value) {
    _preferences.edit().putString(PREF_PREPASSWORD, value).commit();
  }

  public String getPrePhoneCode() {
    return _preferences.getString(PREF_PREPHONE_CODE, null);
  }

  public void setPrePhoneCode(String value) {
    _preferences.edit().putString(PREF_PREPHONE_CODE, value).commit();
  }

  public String getLogin() {
    return _preferences.getString(PREF_LOGIN, null);
  }

  public void setLogin(String value) {
    _preferences.edit().putString(PREF_LOGIN, value).commit();
  }

  public String getPhoneCode() {
    return _preferences.getString(PREF_PHONE_CODE, null);
  }

  public void setPhoneCode(String value) {
    _preferences.edit().putString(PREF_PHONE_CODE, value).commit();
  }

  public String getPassword() {
    return _preferences.getString(PREF_PASSWORD, null);
  }

  public void setPassword(String value) {
    _preferences.edit().putString(PREF_PASSWORD, value).commit();
  }

  /**
   * The list is stored as one string joined with '|', the same separator getConnectionString
   * splits on.
   */
  public void saveConnectionString(List<String> conStrings, String login, String password) {
    _preferences.edit().putString(getCsPerf(login, password),
        StringUtils.joinStrings(conStrings, "|")).commit();
  }

  /**
   * Returns null when nothing was saved for this exact login and password; changing either one
   * gives a different key.
   */
  public List<String> getConnectionString(String login, String password) {
    String str = _preferences.getString(getCsPerf(login, password), null);

    return str == null ? null : StringUtils.splitString(str, "|");
  }

  /**
   * Sounds count as on until false has been stored.
   */
  public boolean getSoundsEnabled() {
    return _preferences.getBoolean(PREF_SOUNDS, true);
  }

  public void setSoundsEnabled(boolean value) {
    _preferences.edit().putBoolean(PREF_SOUNDS, value).commit();
  }

  /**
   * The key is CS_ followed by the MD5 of login, password and a fixed suffix concatenated; a null
   * login or password becomes the text null in the concatenation rather than throwing.
   */
  private String getCsPerf(String login, String password) {
    return String.format(PREF_CS_FORMAT, HashUtils.md5(login + password + "TARAM-PAM-PAM"));
  }

  public void saveLastOrderId(int value) {
    if(value == 0)
      value = 0;

    _preferences.edit().putInt(LAST_ORDER_ID, value).commit();
  }

  /**
   * Returns 0 when no id was ever saved.
   */
  public int getLastOrderId() {
    return _preferences.getInt(LAST_ORDER_ID, 0);
  }
}
