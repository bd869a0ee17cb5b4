/*
 * Counts stops and sums waiting time in seconds, each split before and after Ride. _isWait
 * remembers whether the previous point was waiting, so a run of waiting points counts as one stop.
 */
package rf.taxisoft.driver.android_base.core.tariff;

import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.taximeter.IWayPointProcessor;
import rf.taxisoft.driver.android_base.core.taximeter.ProcessorParamsLostException;
import rf.taxisoft.driver.android_base.core.taximeter.WayPoint;

public class WaitTimeProcessor implements IWayPointProcessor<ActiveOrder> {
    private double _waitBeforeRide;private double _waitAfterRide;
    private int _stopsCountBeforeRide;private int _stopsCountAfterRide;
    private boolean _isWait;

    public double getWaitBeforeRide(){return _waitBeforeRide;}
    public double getWaitAfterRide() {return _waitAfterRide;}
    public int getStopsCountAfterRide(){return _stopsCountAfterRide;}

    @Override
    public void process(WayPoint point, ActiveOrder order) throws ProcessorParamsLostException {
        if (point.isWait()){
            if (!_isWait) {
                _isWait = true;
                // A stop counts in the phase of the point that starts it.
                if (OrderState.Ride.isLessOrEquals(point.getOrderStateId()))
                    _stopsCountAfterRide++;
                else
                    _stopsCountBeforeRide++;
            }
            if (OrderState.Ride.isLessOrEquals(point.getOrderStateId()))
                _waitAfterRide += (double)point.getTime() / (double)1000;
            else {
                // waiting before the order time is not counted
                if (order.getTime() == null || point.getDateTime() == null || !point.getDateTime().isBefore(order.getTime())) {
                    _waitBeforeRide += ((double)point.getTime()) / ((double)1000);
                }
            }
        }
        else {
            // Any non-waiting point ends the stop, so the next waiting point starts a new one.
            _isWait = false;
        }
    }
}
