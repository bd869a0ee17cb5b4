/*
 * Switches an order between charging by distance and by time, depending on speed held over time.
 * In path mode it uses the inherited distance and city accounting. In time mode it adds the
 * point's duration to pileup time and only moves the previous location forward.
 */
package rf.taxisoft.driver.android_base.core.tariff;

import android.location.Location;

import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.Rate;
import rf.taxisoft.driver.android_base.core.taximeter.ProcessorParamsLostException;
import rf.taxisoft.driver.android_base.core.taximeter.WayPoint;

public class PileupProcessor extends PathProcessWithCities {
    private double _pileupTimeBeforeRide;
    private double _pileupTimeAfterRide;
    /**
     * Time spent in a row below the to-time speed, and, for _toKm, above the to-km speed. Each
     * resets to zero when the run breaks or the mode switches.
     */
    private int _toTime;
    private int _toKm;
    private boolean _byPath = true;

    /*
    _byPath switches only when
       1. the rate has pileup
       2. the location is known and has speed
       3. the order is not waiting
     */
    public boolean isByPath(){return _byPath;}

    public double getPileupTimeAfterRide(){return _pileupTimeAfterRide;}

    @Override
    public void process(WayPoint point, ActiveOrder order) throws ProcessorParamsLostException {
        Location loc = point.getLocation();

        if (order.getRate().hasPileup()
                && loc != null
                && loc.hasSpeed()
                && !order.isWaiting())
        {
            Rate.PileupOptions pileup = order.getRate().getPileup();

            // slow for long enough -> charge by time; fast for long enough -> charge by path
            if (_byPath) {
                // With a threshold of 3 m/s and 60000 ms, points of 20000 ms at 2 m/s reach 80000
                // on the fourth point and switch to time mode. One faster point resets the count.
                if (loc.getSpeed() < pileup.getToTimeSpeedMetersInSec())
                    _toTime += point.getTime();
                else
                    _toTime = 0;

                if (_toTime > pileup.getToTimeDurationMs()) {
                    _byPath = false;
                    _toTime = 0;
                }
            }
            else
            {
                if (loc.getSpeed() > pileup.getToKmSpeedMetersInSec())
                    _toKm += point.getTime();
                else
                    _toKm = 0;

                if(_toKm > pileup.getToKmDurationMs()) {
                    _byPath = true;
                    _toKm = 0;
                }
            }
        }
        else {
            // Without pileup, speed data, or while waiting, the mode stays as it is, except that
            // waiting forces path mode. Both runs restart.
            if (order.isWaiting())
                _byPath = true;

            _toTime = 0;
            _toKm = 0;
        }

        if (_byPath) {
            // The parent's city change check runs only in path mode.
            super.process(point, order);
        } else {
            if (OrderState.Ride.isLessOrEquals(point.getOrderStateId()))
                _pileupTimeAfterRide += point.getTime();
            else
                _pileupTimeBeforeRide += point.getTime();

            // Moving _prev without adding distance keeps time-mode travel out of the path totals
            // after path mode resumes.
            if (point.getLocation() != null)
                _prev = point.getLocation();
        }
    }

}
