/*
 * Shows an order's payment type, rate type and pickup time as text, each label produced by
 * OrderUtils from the Order and the container's resources. fill only sets text; the visibility of
 * the whole block and of the rate and time sub-blocks is left to the separate setters.
 */
package rf.taxisoft.driver.android_base.views.parts;

import android.view.View;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class OrderPartTypes {
    private final TextView _pay;
    private final TextView _rate;
    private final TextView _time;
    private final View _container;
    private final View _rateContainer;
    private final View _timeContainer;

    public OrderPartTypes(View parent) {
        _container = parent.findViewById(R.id.order_part_types_container);
        _pay = parent.findViewById(R.id.orders_list_item_pay);
        _rateContainer = parent.findViewById(R.id.order_types_rate_type_container);
        _rate = parent.findViewById(R.id.orders_list_item_rate_type);
        _timeContainer = parent.findViewById(R.id.order_types_time_container);
        _time = parent.findViewById(R.id.orders_list_item_time_type);
    }

    public void fill(Order order) {
        setPay(OrderUtils.payType(order, _container.getResources()));
        // The rate label is chosen in order: from the order's tariffType when present, otherwise
        // an empty string when there is no rate, otherwise rateType computed from the whole order.
        setRate(order.tariffType()!=null ? OrderUtils.rateType(order.tariffType(), _container.getResources()) : order.getRate() == null ? "" : OrderUtils.rateType(order, _container.getResources()));
        setTime(OrderUtils.pickupTime(order, _container.getResources()));
    }

    private void setRate(String rate) {
        ViewUtils.setTextViewText(_rate, rate);
    }

    private void setPay(String pay) {
        ViewUtils.setTextViewText(_pay, pay);
    }

    private void setTime(String time) {
        ViewUtils.setTextViewText(_time, time);
    }

    public void setVisible(boolean visible) {
        _container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides only the rate sub-block; the outer container's visibility is set separately by
     * setVisible.
     */
    public void setRateVisible(boolean visible) {
        _rateContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTimeVisible(boolean visible) {
        _timeContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
