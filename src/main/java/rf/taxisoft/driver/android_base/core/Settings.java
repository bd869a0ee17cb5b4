/*
 * Holds the driver settings that arrive from the server as a protobuf message. The message
 * constructor copies each optional field only when the message marks it present; otherwise the
 * field keeps its initializer default. The getters only return the stored values, and nothing in
 * the class changes a field after construction. Company name is the one field copied without a
 * presence check. A few accessors derive presence from content rather than from a flag, treating
 * null, and sometimes empty, strings as absent.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class Settings {
    private String _companyName = "";
    /**
     * -1 stays in place whenever the message omits the value, so getPhotoWidth, getPhotoHeight and
     * getPhotoQuality then return -1 unchanged.
     */
    private int _photoWidth = -1;
    private int _photoHeight = -1;
    private int _photoQuality = -1;

    private boolean _allowManualRegistrationInZone = false;

    private boolean _showOrdersInNotMyZones = false;
    private boolean _showByZones = false;
    private boolean _allowAuthWithoutGPS = false;
    /**
     * Unlike most flags here, these two default to true, so an absent field leaves them enabled.
     */
    private boolean _showOrdersList = true;
    private boolean _showGroupsInOrdersList = true;

    private boolean _isNeedClientRating = true;
    private boolean _allowCashless = false;
    private boolean _confirmOrderByDoubleTap = false;

    /**
     * Stays null until the message carries a format; hasCheckPhrase treats null and an empty
     * format alike.
     */
    private String _checkPhraseFormat = null; 

    // Ссылка на портал водителя от диспетчера
    private String _driversPortalUrl = null;

    private boolean _showPromisedPayment = false;

    private boolean _hasHelpByTimeClick = true;

    private boolean _allowConfigurePreliminaryInFree = false;


    /**
     * Both thresholds start from the StaticConfig constants (100 and 0) and are replaced only if
     * the server sends its own values.
     */
    private int _stopWaitByMoveDistanceM = StaticConfig.TAXIMETER_MAX_DISTANCE_BETWEEN_START_AND_CURRENT_FOR_WAIT_IN_M;
    private int _stopWaitBySpeedMS        = StaticConfig.TAXIMETER_MAX_SPEED_FOR_WAIT_IN_MS;

    /**
     * Neither click delay has an initializer, so both are 0 unless the message sets them.
     */
    private int _help_click_delay;
    private int _main_click_delay;

    /**
     * The location-filter limits and touch-counter values below all default to 0 when the message
     * omits them.
     */
    private float _lf_max_accuracy = 0;
    private float _lf_max_speed = 0;

    private int _tc_period = 0;
    private int _tc_count = 0;
    private int _tc_lock_time = 0;

    private boolean _callClientByPhone = false;
    private boolean _cashlessAllowLifepay = true;  // оба по деолту включены пока
    private boolean _cashlessAllowIbox = true;
    private boolean _hasMap = true;
    /**
     * Null unless sent; hasOperatorPhone also rejects an empty string.
     */
    private String _operatorPhone = null;

    /**
     * Leaves every field at its initializer, e.g. photo sizes -1, stop-wait distance 100 and the
     * orders list enabled.
     */
    public Settings()
    {
    }

    /**
     * Each optional field is guarded by its has* check, so an omitted field can't overwrite the
     * default with the generated getter's zero, false or empty value.
     */
    public Settings(Objects.Settigns settings){
        // Copied without a presence check, so an absent name comes through as whatever the
        // generated getter returns for an unset field.
        _companyName = settings.getCompanyName();

        if(settings.hasPhotoWidth())
            _photoWidth = settings.getPhotoWidth();
        if(settings.hasPhotoHeight())
            _photoHeight = settings.getPhotoHeight();
        if(settings.hasPhotoQuality())
            _photoQuality = settings.getPhotoQuality();

        if(settings.hasAllowManualZoneRegistration())
            _allowManualRegistrationInZone = settings.getAllowManualZoneRegistration();

        if(settings.hasAllowShowOrdersInNotMyZones())
            _showOrdersInNotMyZones = settings.getAllowShowOrdersInNotMyZones();

        if(settings.hasShowOrdersByZones())
            _showByZones = settings.getShowOrdersByZones();

        if(settings.hasAllowAuthWithoutGps())
            _allowAuthWithoutGPS = settings.getAllowAuthWithoutGps();

        if(settings.hasShowOrdersList())
            _showOrdersList = settings.getShowOrdersList();

        if (settings.hasShowGroupsInOrdersList()) {
            _showGroupsInOrdersList = settings.getShowGroupsInOrdersList();
        }

        if (settings.hasIsNeedClientRating())
            _isNeedClientRating = settings.getIsNeedClientRating();

        if (settings.hasAllowCashless())
            _allowCashless = settings.getAllowCashless();

        if (settings.hasHelpClickDelay())
            _help_click_delay = settings.getHelpClickDelay();

        if (settings.hasMainClickDelay())
            _main_click_delay = settings.getMainClickDelay();

        if (settings.hasConfirmOrderByDoubleTap()){
            _confirmOrderByDoubleTap = settings.getConfirmOrderByDoubleTap();
        }

        if (settings.hasCheckPhraseFormat())
            _checkPhraseFormat = settings.getCheckPhraseFormat();

        if (settings.hasDriversPortalUrl())
            _driversPortalUrl = settings.getDriversPortalUrl();

        if (settings.hasShowPromisedPayment())
            _showPromisedPayment = settings.getShowPromisedPayment();

        if (settings.hasHasHelpByTimeClick())
            _hasHelpByTimeClick = settings.getHasHelpByTimeClick();

        if (settings.hasAllowConfigurePreliminaryInFree())
            _allowConfigurePreliminaryInFree = settings.getAllowConfigurePreliminaryInFree();



        // A value the server sends replaces the StaticConfig default even if it is 0.
        if (settings.hasStopWaitByMoveDistance()) {
            _stopWaitByMoveDistanceM = settings.getStopWaitByMoveDistance();
        }
        if (settings.hasStopWaitBySpeed()) {
            _stopWaitBySpeedMS = settings.getStopWaitBySpeed();
        }

        if (settings.hasLocationFilterMaxAccuracyRadius()) {
            _lf_max_accuracy = settings.getLocationFilterMaxAccuracyRadius();
        }
        if (settings.hasLocationFilterMaxSpeed()) {
            _lf_max_speed = settings.getLocationFilterMaxSpeed();
        }


        if (settings.hasTouchCounterPeriod()){
            _tc_period = settings.getTouchCounterPeriod();
        }
        if (settings.hasTouchCounterCount()){
            _tc_count = settings.getTouchCounterCount();
        }
        if (settings.hasTouchCounterLockTime()){
            _tc_lock_time = settings.getTouchCounterLockTime();
        }


        if (settings.hasCallClientByPhone()){
            _callClientByPhone = settings.getCallClientByPhone();
        }

        if(settings.hasAllowCashlessLifepay()){
            _cashlessAllowLifepay = settings.getAllowCashlessLifepay();
        }

        if (settings.hasAllowCashlessIbox()){
            _cashlessAllowIbox = settings.getAllowCashlessIbox();
        }

        if (settings.hasAllowMap()){
            _hasMap = settings.getAllowMap();
        }

        if(settings.hasOperatorPhone()){
            _operatorPhone = settings.getOperatorPhone();
        }

    }

    public String getCompanyName(){
        return _companyName;
    }

    public int getPhotoWidth() {
        return _photoWidth;
    }

    public int getPhotoHeight() {
        return _photoHeight;
    }

    public int getPhotoQuality(){
        return _photoQuality;
    }

    public boolean hasAllowManualRegistrationInZone(){
        return _allowManualRegistrationInZone;
    }

    public boolean hasShowOrdersInNotMyZones(){ return _showOrdersInNotMyZones; }
    public boolean hasShowByZones() { return _showByZones; }

    public boolean hasShowOrdersList() {
        return _showOrdersList;
    }

    public boolean hasShowGroupsInOrdersList() {
        return _showGroupsInOrdersList;
    }

    public boolean hasAllowAuthWithoutGPS() {
        return _allowAuthWithoutGPS;
    }

    public boolean isNeedClientRating() {
        return _isNeedClientRating;
    }

    public boolean allowCashless() {
        return _allowCashless;
    }

    public int getHelpClickDelay() {return _help_click_delay; }

    public int getMainClickDelay() {return _main_click_delay; }

    public boolean getConfirmOrderByDoubleTap(){return _confirmOrderByDoubleTap;}

    /**
     * Requires a non-null and non-empty format, so an empty format sent by the server counts as no
     * check phrase.
     */
    public boolean hasCheckPhrase(){
        return _checkPhraseFormat != null && _checkPhraseFormat.length() > 0;
    }

    public String getCheckPhraseFormat(){
        return _checkPhraseFormat;
    }

    public String getDriversPortalUrl(){
        return _driversPortalUrl;
    }

    /**
     * Only tests for null, so an empty URL sent by the server still reports true, unlike
     * hasCheckPhrase and hasOperatorPhone.
     */
    public boolean hasDriversPortalUrl(){
        return _driversPortalUrl != null;
    }

    public boolean hasShowPromisedPayment() {
        return _showPromisedPayment;
    }

    public boolean hasHelpByTimeClick() {
        return _hasHelpByTimeClick;
    }

    public boolean allowConfigurePreliminaryInFree() {
        return _allowConfigurePreliminaryInFree;
    }

    /**
     * Returns the server value or, if none was sent, the StaticConfig default.
     */
    public int stopWaitByMoveDistanceM(){
        return _stopWaitByMoveDistanceM;
    }
    public int stopWaitBySpeedMS(){
        return _stopWaitBySpeedMS;
    }

    public float getLocationFilterMaxAccuracyRadius(){
        return _lf_max_accuracy;
    }

    public float getLocationFilterMaxSpeed(){
        return _lf_max_speed;
    }

    public int getTouchCounterPeriod(){
        return _tc_period;
    }

    public int getTouchCounterCount(){
        return _tc_count;
    }

    public int getTouchCounterLockTime(){
        return _tc_lock_time;
    }

    public boolean hasCallClientByPhone() {return _callClientByPhone; }

    public boolean hasLifepay() { return _cashlessAllowLifepay; }
    public boolean hasIBox() { return _cashlessAllowIbox; }

    public boolean hasMap(){
        return _hasMap;
    }

    /**
     * Both null and empty count as absent, so getOperatorPhone may still return an empty string
     * while this reports false.
     */
    public boolean hasOperatorPhone(){
        return _operatorPhone != null && !_operatorPhone.isEmpty();
    }

    public String getOperatorPhone(){
        return _operatorPhone;
    }

    @Override
    public String toString() {
        // Only the company name and the three photo fields are printed; the other settings never
        // appear in the string.
        return String.format("Settings: CompanyName:%s PhotoWidth:%d PhotoHeight:%d PhotoQuality:%d", _companyName, _photoWidth, _photoHeight, _photoQuality);
    }
}
