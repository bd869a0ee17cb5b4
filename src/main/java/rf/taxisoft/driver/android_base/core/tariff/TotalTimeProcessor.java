/*
 * Sums each way point's duration into before-ride or after-ride totals, chosen by the point's
 * order state with the same Ride check the other processors use. Values keep the unit of
 * WayPoint.getTime.
 */
package rf.taxisoft.driver.android_base.core.tariff;

import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.taximeter.IWayPointProcessor;
import rf.taxisoft.driver.android_base.core.taximeter.ProcessorParamsLostException;
import rf.taxisoft.driver.android_base.core.taximeter.WayPoint;

public class TotalTimeProcessor implements IWayPointProcessor<ActiveOrder>{
    private double _beforeRide;private double _afterRide;

    public double getBeforeRide(){

        return _beforeRide;
    }
    public double getAfterRide(){return _afterRide;}

    @Override
    public void process(WayPoint point, ActiveOrder order) throws ProcessorParamsLostException {
        if (OrderState.Ride.isLessOrEquals(point.getOrderStateId()))
            _afterRide += point.getTime();
        else
            _beforeRide += point.getTime();
    }
}
