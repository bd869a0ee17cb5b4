/*
 * Presents a single-choice dialog of arrival times, labelled by getName() and titled with
 * select_arrival_time. OnArrivalTimeSelected is a typed alias of the inherited selection listener.
 */
package rf.taxisoft.driver.android_base.views;

import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.ArrivalTime;

public class SelectArrivalTimeView extends SelectView<ArrivalTime> {
    public interface OnArrivalTimeSelected extends IItemSelected<ArrivalTime> { }

    public SelectArrivalTimeView(List<ArrivalTime> arrivalTimes) {
        super(arrivalTimes, R.string.select_arrival_time);
    }

    @Override
    protected String itemName(ArrivalTime arrivalTime) {
        return arrivalTime.getName();
    }
}
