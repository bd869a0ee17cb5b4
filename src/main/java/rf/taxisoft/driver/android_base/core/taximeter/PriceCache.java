/*
 * Holds a computed taximeter price breakdown that is read through IPrice. Every figure, including
 * the boolean flags and the stop count, is stored as a Double in one SparseArray under a fixed
 * integer key, and each getter reads its key back, with 0 when the key is absent. Writers fill it
 * through the bulk set and taximeter methods or through the single setters, and reset empties the
 * figures. A separate untyped slot holds one extra object, which getCacheValue returns only for a
 * compatible class.
 */
package rf.taxisoft.driver.android_base.core.taximeter;

import android.util.SparseArray;

public class PriceCache implements IPrice {
    /**
     * Keys into _prices. Each must stay unique, since two figures sharing a key would overwrite
     * each other, and log prints these numbers rather than names.
     */
    private static final int PRICE = 1;
    private static final int MARKUP = 2;
    private static final int TIME = 3;
    private static final int WAIT_TIME = 4;
    private static final int DISTANCE = 5;
    private static final int PATH_COST = 6;
    private static final int WAIT_COST = 7;
    private static final int DISCOUNT = 8;
    private static final int IS_SUPPORT_OUT_OF_CITY = 9;
    private static final int PATH_IN_CITY = 10;
    private static final int PATH_IN_CITY_COST = 11;
    private static final int PATH_OUT_OF_CITY = 12;
    private static final int PATH_OUT_OF_CITY_COST = 13;
    private static final int WAIT_BEFORE_RIDE = 14;
    private static final int WAIT_BEFORE_RIDE_COST = 15;
    private static final int WAIT_AFTER_RIDE = 16;
    private static final int WAIT_AFTER_RIDE_COST = 17;
    private static final int IS_BY_PILEUP_TIME = 18;
    private static final int PILEUP_TIME = 19;
    private static final int TOTAL_TIME_BEFORE_RIDE = 20;
    private static final int TOTAL_TIME_AFTER_RIDE = 21;
    private static final int TOTAL_PATH_BEFORE_RIDE = 22;
    private static final int TOTAL_PATH_AFTER_RIDE = 23;
    private static final int STOPS_COUNT_AFTER_RIDE = 24;
    private static final int PILEUP_COST = 25;
    private static final int MAIN_COST = 26;
    private static final int IS_BY_TIME = 27;
    private static final int TIME_COST = 28;

    /**
     * Figures by key. A key that was never written reads as 0 through get, so a fresh or reset
     * cache reports zero cost and distance, false flags and no stops.
     */
    private final SparseArray<Double> _prices;
    /**
     * Single extra object kept beside the figures; reset does not clear it.
     */
    private Object _cacheVal;

    public void setCacheValue(Object val){
        _cacheVal = val;
    }

    /**
     * Returns the stored object only when it is non-null and its runtime class is the requested
     * class or a subtype, otherwise null. Asking for Object.class returns any stored value; asking
     * for an unrelated class returns null rather than throwing a ClassCastException.
     */
    public <T> T getCacheValue(Class<T> classValue){
        if (_cacheVal != null && classValue.isAssignableFrom(_cacheVal.getClass())){
            // The unchecked cast is backed by the isAssignableFrom test above.
            return (T) _cacheVal;
        }
        return null;
    }

    public PriceCache(){
        _prices = new SparseArray<Double>();
    }

    /**
     * Drops every figure, so all getters fall back to 0 and all flags to false; the cache value
     * set through setCacheValue stays in place.
     */
    public void reset(){
        _prices.clear();
    }

    private void set(int key, double val){
        _prices.put(key, val);
    }

    /**
     * Looks up the boxed value and substitutes defVal when the key was never set, which avoids a
     * NullPointerException on unboxing.
     */
    private double get(int key, double defVal){
        Double val = _prices.get(key);
        if (val == null){
            return defVal;
        }

        return val;
    }

    private double get(int key){
        return get(key, 0);
    }

    /**
     * Writes a header line, then one line per stored key and value, each ending in CR LF. Only
     * keys that were actually set appear, so absent figures are left out rather than shown as 0.
     */
    @Override
    public String log() {
        StringBuilder sb = new StringBuilder();
        sb.append("PriceCache\r\n");
        for (int i = 0; i < _prices.size(); i++) {
            int key = _prices.keyAt(i);
            sb.append("\t").append(key)
                    .append(" = ").append(_prices.get(key))
                    .append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Writes eight figures at once. Figures this call does not cover keep whatever was last set
     * until reset, so a caller refreshing the whole price must also set those figures or reset
     * first.
     */
    public void set(double price, double markupCost, double discount, double time, double waitTime, double distance, double waitCost, double pathCost){
        set(PRICE, price);
        set(MARKUP, markupCost);
        set(DISCOUNT, discount);
        set(TIME, time);
        set(WAIT_TIME, waitTime);
        set(DISTANCE, distance);
        set(WAIT_COST, waitCost);
        set(PATH_COST, pathCost);
    }

    /**
     * Stores the before-ride and after-ride totals through the individual setters. The stop count
     * is kept as a double, so 3 becomes 3.0, and getStopCountAfterRide casts it back to 3.
     */
    public void taximeter(double totalTimeBeforeRide, double totalTimeAfterRide, double waitBeforeRide, double waitAfterRide, int stopsCountAfterRide, double totalPathBeforeRide, double totalPathAfterRide) {
        setTotalTimeBeforeRide(totalTimeBeforeRide);
        setTotalTimeAfterRide(totalTimeAfterRide);
        setWaitBeforeRide(waitBeforeRide);
        setWaitAfterRide(waitAfterRide);
        setStopsCountAfterRide(stopsCountAfterRide);
        setTotalPathBeforeRide(totalPathBeforeRide);
        setTotalPathAfterRide(totalPathAfterRide);
    }

    @Override
    public double getCost(){
        return get(PRICE);
    }

    @Override
    public double getMarkupCost(){
        return get(MARKUP);
    }

    @Override
    public double getTime(){
        return get(TIME);
    }

    @Override
    public double getWaitTime(){
        return get(WAIT_TIME);
    }

    @Override
    public double getDistance(){
        return get(DISTANCE);
    }

    @Override
    public double getPathCost(){
        return get(PATH_COST);
    }

    @Override
    public double getWaitCost(){
        return get(WAIT_COST);
    }

    @Override
    public double getDiscountSum() {
        return get(DISCOUNT);
    }

    /**
     * Flags are stored in the same numeric map as 1 for true and 0 for false.
     */
    public void setIsSupportOutOfCity(boolean val){
        set(IS_SUPPORT_OUT_OF_CITY, val ? 1 : 0);
    }

    @Override
    public boolean isSupportOutOfCity() {
        // Treats any non-zero value as true, so the 0 default reads as false.
        return get(IS_SUPPORT_OUT_OF_CITY, 0) != 0;
    }

    public void setPathInCity(double val){
        set(PATH_IN_CITY, val);
    }

    @Override
    public double getPathInCity() {
        return get(PATH_IN_CITY);
    }

    public void setPathInCityCost(double val){
        set(PATH_IN_CITY_COST, val);
    }

    @Override
    public double getPathInCityCost() {
        return get(PATH_IN_CITY_COST);
    }

    public void setPathOutOfCity(double val){
        set(PATH_OUT_OF_CITY, val);
    }

    @Override
    public double getPathOutOfCity() {
        return get(PATH_OUT_OF_CITY);
    }

    public void setPathOutOfCityCost(double val){
        set(PATH_OUT_OF_CITY_COST, val);
    }

    @Override
    public double getPathOutOfCityCost() {
        return get(PATH_OUT_OF_CITY_COST);
    }

    public void setWaitBeforeRide(double val){
        set(WAIT_BEFORE_RIDE, val);
    }

    @Override
    public double getWaitBeforeRide() {
        return get(WAIT_BEFORE_RIDE);
    }

    public void setWaitAfterRide(double val){
        set(WAIT_AFTER_RIDE, val);
    }

    @Override
    public double getWaitAfterRide() {
        return get(WAIT_AFTER_RIDE);
    }


    public void setWaitBeforeRideCost(double val){
        set(WAIT_BEFORE_RIDE_COST, val);
    }

    @Override
    public double getWaitBeforeRideCost() {
        return get(WAIT_BEFORE_RIDE_COST);
    }

    public void setWaitAfterRideCost(double val){
        set(WAIT_AFTER_RIDE_COST, val);
    }

    @Override
    public double getWaitAfterRideCost() {
        return get(WAIT_AFTER_RIDE_COST);
    }

    public void setTotalTimeBeforeRide(double val){
        set(TOTAL_TIME_BEFORE_RIDE, val);
    }

    @Override
    public double getTotalTimeBeforeRide() {
        return get(TOTAL_TIME_BEFORE_RIDE);
    }

    public void setTotalTimeAfterRide(double val){
        set(TOTAL_TIME_AFTER_RIDE, val);
    }

    @Override
    public double getTotalTimeAfterRide() {
        return get(TOTAL_TIME_AFTER_RIDE);
    }

    public void setTotalPathBeforeRide(double val){
        set(TOTAL_PATH_BEFORE_RIDE, val);
    }

    @Override
    public double getTotalPathBeforeRide() {
        return get(TOTAL_PATH_BEFORE_RIDE);
    }

    public void setTotalPathAfterRide(double val){
        set(TOTAL_PATH_AFTER_RIDE, val);
    }

    public void setStopsCountAfterRide(int val){
        set(STOPS_COUNT_AFTER_RIDE, val);
    }

    @Override
    public double getTotalPathAfterRide() {
        return get(TOTAL_PATH_AFTER_RIDE);
    }

    @Override
    public int getStopCountAfterRide() {
        // The cast truncates toward zero, so a stored 3.0 returns 3.
        return (int)get(STOPS_COUNT_AFTER_RIDE);
    }

    public void setIsByPileupTime(boolean val){
        set(IS_BY_PILEUP_TIME, val ? 1 : 0);
    }

    @Override
    public boolean isByPileupTime() {
        // Compares with exactly 1, which matches how setIsByPileupTime stores true; an unset key
        // yields 0 and so false.
        return get(IS_BY_PILEUP_TIME) == 1;
    }

    public void setPileupTime(double val){
        set(PILEUP_TIME, val);
    }

    @Override
    public double getPileupTime() {
        return get(PILEUP_TIME);
    }

    public void setPileupCost(double val){
        set(PILEUP_COST, val);
    }

    @Override
    public double getPileupCost() {
        return get(PILEUP_COST);
    }

    public void setMainCost(double val){
        set(MAIN_COST, val);
    }

    @Override
    public double getMainCost() {
        return get(MAIN_COST);
    }

    public void setIsByTime(boolean val){
        set(IS_BY_TIME, val ? 1 : 0);
    }

    @Override
    public boolean isByTime() {
        // As with isByPileupTime, only a stored 1 counts as true, so the result is false until
        // setIsByTime(true) runs.
        return get(IS_BY_TIME) == 1;
    }

    public void setTimeCost(double val){
        set(TIME_COST, val);
    }

    @Override
    public double getTimeCost() {
        return get(TIME_COST);
    }

}
