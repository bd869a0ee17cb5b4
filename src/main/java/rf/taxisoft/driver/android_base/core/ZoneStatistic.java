/*
 * Holds one zone's driver and order counts plus an optional order-queue position. An entry is
 * built either from a protobuf message or locally from a bare id. Local entries get the sign bit
 * set on their id through makeAreaId, so a non-negative id turns negative and stays distinct from
 * any non-negative zone id. Counts then accumulate through addDrivers and addOrders, and
 * setPosition keeps the first positive position. equals and hashCode cover all four fields.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class ZoneStatistic {
    private static final Logger logger = Logger.getForCurrentClass();

    /**
     * 1 << 31 is the int sign bit, equal to Integer.MIN_VALUE.
     */
    public static final int AREA_ID_MODIFICATOR = 1 << 31;

    /**
     * Sets the sign bit, so 5 becomes -2147483643. Applying it a second time changes nothing.
     */
    public static int makeAreaId(int id) {
        return id | AREA_ID_MODIFICATOR;
    }

    private int _zoneId;
    private int _driversCount;
    private int _ordersCount;

    /**
     * -1 means no position; hasOrderPosition tests for exactly this value.
     */
    private int _orderPosition = -1;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ZoneStatistic)) return false;

        ZoneStatistic that = (ZoneStatistic) o;

        if (_driversCount != that._driversCount) return false;
        if (_orderPosition != that._orderPosition) return false;
        if (_ordersCount != that._ordersCount) return false;
        //noinspection RedundantIfStatement
        if (_zoneId != that._zoneId) return false;

        return true;
    }

    @Override
	public int hashCode() {
        int result = _zoneId;
        result = 31 * result + _driversCount;
        result = 31 * result + _ordersCount;
        result = 31 * result + _orderPosition;
        return result;
    }

    /**
     * Local entry with a tagged id, zero counts and no position.
     */
    public ZoneStatistic(int zoneId) {
        _zoneId = makeAreaId(zoneId);
    }

    /**
     * The message's zone id is kept as sent, without the sign-bit tag.
     */
    public ZoneStatistic(final Objects.ZoneStatistic stat) {
        _zoneId = stat.getZoneId();
        _driversCount = stat.getDrivers();
        _ordersCount = stat.getOrders();
        if (stat.hasOrderPosition()){
            _orderPosition = stat.getOrderPosition();
        }
    }

    public int getZoneId() {
        return _zoneId;
    }

    public int getDriversCount() {
        return _driversCount;
    }

    public int getOrdersCount() {
        return _ordersCount;
    }

    public int getOrderPosition() { return _orderPosition; }

    public boolean hasOrderPosition() {
        return -1 != _orderPosition;
    }

    public void addDrivers(int driversCount) {
        _driversCount += driversCount;
    }

    public void addOrders(int ordersCount) {
        _ordersCount += ordersCount;
    }

    /**
     * Only a positive stored position blocks overwriting. setPosition(3) followed by
     * setPosition(7) keeps 3, but setPosition(0) followed by setPosition(7) gives 7.
     */
    public void setPosition(int pos){
        if (_orderPosition > 0){
            return;
        }

        _orderPosition = pos;
    }
}
