/*
 * Typed getters and setters over the private "UI" preferences file: theme, map mode, cashless
 * provider, overlay visibility and position, server, app id and auto-navigation choices. Setters
 * write asynchronously with apply. Between startWatch and stopWatch, every change to the file
 * raises changedEvent. getRealCashless and the map-mode reader also reconcile stored choices with
 * the company Settings and write corrected values back.
 */
package rf.taxisoft.driver.android_base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.tasks.Event;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public class UiSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String PREFERENCES ="UI";

    private static final String PREF_MAP = "PREF_MAP";
    private static final String NEW_URI_SERVER ="NEW_URI_SERVER";
    private static final String SHOW_DRIVERS_ON_MAP = "SHOW_DRIVERS_ON_MAP";
    private static final String SHOW_SCHEDULED_TRIPS_ON_MAP = "SHOW_SCHEDULED_TRIPS_ON_MAP";
    private static final String PREF_CASHLESS = "PREF_CASHLESS";
    private static final String PREF_THEME = "THEME_MODE";
    private static final String SHOW_OVERLAY = "SHOW_OVERLAY";
    private static final String OVERLAY_X="OVERLAY_X";
    private static final String OVERLAY_Y="OVERLAY_Y";
    private static final String PREF_SHOW_PRELIMINARY_IN_FREE = "SHOW_PRELIMINARY_IN_FREE";

    private static final String AUTONAV_TO_CLIENT = "AUTONAV_TO_CLIENT";
    private static final String AUTONAV_TO_CLIENT_QUESTION = "AUTONAV_TO_CLIENT_QUESTION";
    private static final String AUTONAV_TO_DESTINATION = "AUTONAV_TO_DESTINATION";
    private static final String AUTONAV_TO_DESTINATION_QUESTION = "AUTONAV_TO_DESTINATION_QUESTION";


    /**
     * Values stored under THEME_MODE; day is the default.
     */
    public static final int THEME_DAY =0;
    public static final int THEME_NIGHT =1;

    /**
     * Cashless provider values; none is the default.
     */
    public static final int CASHLESS_NONE =-1;
    public static final int CASHLESS_LIFEPAY =0;
    public static final int CASHLESS_IBOX =1;

    /**
     * Map mode values; disabled is the stored default.
     */
    public static final int MAP_DISABLED = 0;
    public static final int MAP_ON_DEMAND =1;
    public static final int MAP_ALWAYS =2;

    private static final String PREF_SERVER = "PREF_SERVER";
    private static final String PREF_APPID = "PREF_APPID";

    private SharedPreferences _preferences;

    public UiSettings(Context context) {
        _preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Raised with null on each preference change, but only while watching.
     */
    private Event<Void> _changedEvent=new Event<>(true);
    public ITask<Void> changedEvent(){
        return _changedEvent;
    }
    /**
     * Changes are reported only between this call and stopWatch.
     */
    public void startWatch(){
        _preferences.registerOnSharedPreferenceChangeListener(this);
    }
    public void stopWatch(){
        _preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    public int getThemeMode() {
        return _preferences.getInt(PREF_THEME, THEME_DAY);
    }
    public void setThemeMode(int mode){
        _preferences.edit().putInt(PREF_THEME, mode).apply();
    }

    public void showPreliminaryInFree(boolean visible){
        _preferences.edit().putBoolean(PREF_SHOW_PRELIMINARY_IN_FREE, visible).apply();
    }
    public boolean showPreliminaryInFree(){
        return _preferences.getBoolean(PREF_SHOW_PRELIMINARY_IN_FREE, false);
    }

    public void setCashless(int value) {
        _preferences.edit().putInt(PREF_CASHLESS, value).apply();
    }
    public int getCashless() {
        return _preferences.getInt(PREF_CASHLESS, CASHLESS_NONE);
    }

    /**
     * Keeps the stored provider when the company settings are unknown or offer both providers.
     * Otherwise it forces the only one offered, or CASHLESS_NONE when neither is offered. Example:
     * stored CASHLESS_LIFEPAY with settings where only hasIBox is true gives CASHLESS_IBOX.
     */
    public int getRealCashless(WatchableValue.IReader<Settings> settings) {
        int value = getCashless();

        if (settings.hasValue()){
            if (!settings.getValue().hasLifepay() && !settings.getValue().hasIBox())
                value = CASHLESS_NONE;
            else if (!settings.getValue().hasLifepay())
                value = CASHLESS_IBOX;
            else if (!settings.getValue().hasIBox())
                value = CASHLESS_LIFEPAY;
        }

        // The reconciled value is written back only when it differs from the stored one.
        if (value != getCashless())
            setCashless(value);

        return value;
    }

    public void setMapMode(int value) {
        _preferences.edit().putInt(PREF_MAP, value).apply();
    }
    private int getMapMode() {
        return _preferences.getInt(PREF_MAP, MAP_DISABLED);
    }

    /**
     * When the company settings are known and lack a map, MAP_DISABLED is stored and returned. In
     * every other case the result is MAP_ALWAYS, whatever mode was stored.
     */
    public int getMapMode(WatchableValue.IReader<Settings> settings) {
        int value = getMapMode();

        if (settings.hasValue() && !settings.getValue().hasMap())
            value = MAP_DISABLED;

        if (value != getMapMode())
            setMapMode(value);

        return settings.hasValue() && !settings.getValue().hasMap() ? MAP_DISABLED : MAP_ALWAYS;
    }

    /**
     * Builds a temporary instance and reads the company settings held by the app.
     */
    public static int getMapMode(Activity context) {
        return new UiSettings(context).getMapMode(TaxiSoftApp.getApp(context).getCompanySettings());
    }

    public void setNewUriServer(String value){
        _preferences.edit().putString(NEW_URI_SERVER, value).apply();
    }
    public String getNewUriServer(){
        return _preferences.getString(NEW_URI_SERVER, "");
    }

    public boolean hasShowDriverOnMap(){
        return _preferences.getBoolean(SHOW_DRIVERS_ON_MAP, false);
    }

    public void setShowDriversOnMap(boolean value){
        _preferences.edit().putBoolean(SHOW_DRIVERS_ON_MAP, value).apply();
    }

    public boolean hasShowScheduledTripsOnMpa(){
        return _preferences.getBoolean(SHOW_SCHEDULED_TRIPS_ON_MAP, false);
    }

    public void setShowScheduledTripsOnMap(boolean value){
        _preferences.edit().putBoolean(SHOW_SCHEDULED_TRIPS_ON_MAP, value).apply();
    }
    public boolean hasShowOverlay() {
        return _preferences.getBoolean(SHOW_OVERLAY, false);
    }

    public void setShowOverlay(boolean value){
        _preferences.edit().putBoolean(SHOW_OVERLAY, value).apply();
    }

    /**
     * Defaults to (0, 0), which is the screen centre given the overlay's centre gravity.
     */
    public Point overlayPosition() {
        return new Point(_preferences.getInt(OVERLAY_X, 0), _preferences.getInt(OVERLAY_Y, 0));
    }

    public void setOverlayPosition(int x, int y) {
        _preferences.edit().putInt(OVERLAY_X, x).putInt(OVERLAY_Y, y).apply();
    }

    /**
     * A missing key returns defaults itself and skips the empty check, so a null default is never
     * dereferenced. A stored empty string also falls back to defaults.
     */
    public String getServer(String defaults){
        String server = _preferences.getString(PREF_SERVER, defaults);

        if (server!=defaults && server.isEmpty())
            return defaults;
        return server;
    }
    public void setServer(String value) {
        _preferences.edit().putString(PREF_SERVER, value).apply();
    }
    /**
     * Same rule as getServer: a missing or empty stored value gives defaults.
     */
    public String getAppId(String defaults){
        String appid = _preferences.getString(PREF_APPID, defaults);

        if (appid!=defaults && appid.isEmpty())
            return defaults;
        return appid;
    }
    public void setAppId(String value) {
        _preferences.edit().putString(PREF_APPID, value).apply();
    }

    public boolean autonavToClient() {
        return _preferences.getBoolean(AUTONAV_TO_CLIENT, false);
    }
    public void autonavToClient(boolean value) {
        _preferences.edit().putBoolean(AUTONAV_TO_CLIENT, value).apply();
    }

    /**
     * The question flags default to true, while the auto-navigation flags default to false.
     */
    public boolean autonavToClientQuestion() {
        return _preferences.getBoolean(AUTONAV_TO_CLIENT_QUESTION, true);
    }
    public void autonavToClientQuestion(boolean value) {
        _preferences.edit().putBoolean(AUTONAV_TO_CLIENT_QUESTION, value).apply();
    }

    public boolean autonavToDestination() {
        return _preferences.getBoolean(AUTONAV_TO_DESTINATION, false);
    }
    public void autonavToDestination(boolean value) {
        _preferences.edit().putBoolean(AUTONAV_TO_DESTINATION, value).apply();
    }

    public boolean autonavToDestinationQuestion() {
        return _preferences.getBoolean(AUTONAV_TO_DESTINATION_QUESTION, true);
    }
    public void autonavToDestinationQuestion(boolean value) {
        _preferences.edit().putBoolean(AUTONAV_TO_DESTINATION_QUESTION, value).apply();
    }

    /**
     * Fires for any key in this file. The key name is not passed on, so listeners must reread the
     * values they need.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        _changedEvent.raise(null);
    }

}
