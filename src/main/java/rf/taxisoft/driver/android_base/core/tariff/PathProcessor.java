/*
 * Sums metres driven between consecutive located way points, split by whether the point's state
 * passes the Ride check. calc keeps the last location in _prev and returns the segment length it
 * added, which subclasses use for their own totals.
 */
package rf.taxisoft.driver.android_base.core.tariff;

import android.location.Location;

import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.taximeter.IWayPointProcessor;
import rf.taxisoft.driver.android_base.core.taximeter.ProcessorParamsLostException;
import rf.taxisoft.driver.android_base.core.taximeter.WayPoint;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;

public class PathProcessor implements IWayPointProcessor<ActiveOrder> {
    private double _beforeRide;
    private double _afterRide;
    private boolean _inWait;
    /**
     * Protected so subclasses can move the anchor without adding distance.
     */
    protected Location _prev;
    public double getAfterRide(){return _afterRide;}
    public double getBeforeRide(){return _beforeRide;}

    @Override
    public void process(WayPoint point, ActiveOrder order) throws ProcessorParamsLostException {
        calc(point);
    }

    protected double calc(WayPoint point){
        // Points without a location add nothing and leave _prev and the wait flag unchanged.
        if (point.getLocation() == null)
            return 0;

        Location prev = _prev;

        _prev = point.getLocation();

        // The first located point only seeds _prev.
        if (prev == null)
            return 0;

        boolean oldWait = _inWait;
        _inWait = point.isWait();

        // The segment that ends a wait adds nothing, so movement during the wait is never charged.
        if (oldWait && !point.isWait()){
            _prev = point.getLocation();
            return 0;
        }

        // While waiting, _prev still follows each location, so distance resumes from the last
        // waiting point.
        if (_inWait)
            return 0;

        double dist = LocationUtils.getDistanceInMeters(prev, point.getLocation());

        if (OrderState.Ride.isLessOrEquals(point.getOrderStateId()))
            _afterRide += dist;
        else
            _beforeRide += dist;

        return dist;
    }
}
