/*
 * Presents a single-choice dialog of cancel reasons, labelled by each reason's name() and titled
 * with cancel_reason_title; selection handling comes from SelectView.
 */
package rf.taxisoft.driver.android_base.views;

import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.CancelReason;

public class SelectCancelReasonView extends SelectView<CancelReason> {
    private final List<CancelReason> _values;

    public SelectCancelReasonView(List<CancelReason> items) {
        super(items, R.string.cancel_reason_title);
        _values = items;
    }

    @Override
    protected String itemName(CancelReason item) {
        return item.name();
    }
}
