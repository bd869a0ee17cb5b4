/*
 * Adds in-city accounting on top of the inherited path distance: the part of each segment driven
 * inside the order's rate city, split at Ride. Out-of-city values are total minus in-city. For
 * example, 5000 m before ride with 3000 m in the city gives 2000 m out of the city.
 */
package rf.taxisoft.driver.android_base.core.tariff;

import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.City;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.taximeter.ProcessorParamsLostException;
import rf.taxisoft.driver.android_base.core.taximeter.WayPoint;

public class PathProcessWithCities extends PathProcessor {
    private double _beforeInHomeCity;
    private double _afterInHomeCity;
    /**
     * -1 means no point has been seen yet. A missing rate city is recorded as 0.
     */
    private int _cityId = -1;
    private boolean _startinHomeCity = true;

    public boolean getStartInHomeCity(){return _startinHomeCity;}
    public double getBeforeInHomeCity(){return _beforeInHomeCity;}
    public double getAfterInHomeCity(){return _afterInHomeCity;}

    public double getBeforeOutOfCity() {return getBeforeRide() - getBeforeInHomeCity();}
    public double getAfterOutOfCity() {return getAfterRide() - getAfterInHomeCity();}

    @Override
    public void process(WayPoint point, ActiveOrder order) throws ProcessorParamsLostException {

        City city = order.getRateCity();

        int newCityId;
        if (city == null)
            newCityId = 0;
        else
            newCityId = city.getId();

        // Once the city id is fixed, a point with a different rate city aborts with
        // ProcessorParamsLostException.
        if (_cityId != -1 && _cityId != newCityId)
            throw new ProcessorParamsLostException("city changed");
        _cityId = newCityId;

        // calc runs before the city test, so base totals and the previous location are updated
        // even with no city.
        double dist = calc(point);

        if (dist > 0 && point.getLocation() != null) {

            // A segment counts as in-city by its end point only. Where it started is not checked.
            if (city != null && city.isIn(point.getLocation().getLatitude(), point.getLocation().getLongitude())) {
                if (OrderState.Ride.isLessOrEquals(point.getOrderStateId()))
                    _afterInHomeCity += dist;
                else
                    _beforeInHomeCity += dist;
            }
            else {
                OrderState.Ride.isLessOrEquals(point.getOrderStateId());
            }
        }
    }
}
