/*
 * Shows an order's pickup and destination text, leaving the open icon and container visibility to
 * the caller. The texts for a missing pickup, a free route and a hidden destination are read from
 * resources once in the constructor and reused on every fill.
 */
package rf.taxisoft.driver.android_base.views.parts;

import android.view.View;
import android.widget.ImageView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.utils.ScrollingTextView;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class OrderPartRoute {
    private final ScrollingTextView _from;
    private final ScrollingTextView _to;
    private final ImageView _open;
    private final View _container;

    private final String _curb;
    private final String _freeRoute;
    private final String _hidden;

    public OrderPartRoute(View parent) {
        _container = parent.findViewById(R.id.order_route_info_container);
        _from = parent.findViewById(R.id.orders_list_item_from);
        _to = parent.findViewById(R.id.orders_list_item_to);
        _open = parent.findViewById(R.id.orders_list_item_open_route);

        _curb = parent.getResources().getString(R.string.curb);
        _freeRoute = parent.getResources().getString(R.string.free_route);
        _hidden = parent.getResources().getString(R.string.hidden_destination);
    }

    public void fill(Order order) {
        // A missing pickup address is shown as the curb text rather than an empty field.
        if(order.getFrom() == null) {
            setFrom(_curb);
        } else {
            setFrom(order.getFrom().getName());
        }
        // A hidden destination replaces the whole address list, whatever the order holds.
        if(order.isHiddenDestination()) {
            setTo(_hidden);
        } else {
            // Order formats the destinations itself and is given the free-route text for that.
            setTo(order.formatToAddresses(_freeRoute));
        }
    }

    private void setFrom(String from) {
        ViewUtils.setTextViewText(_from, from);
    }

    private void setTo(String to) {
        ViewUtils.setTextViewText(_to, to);
    }

    public void setOpenVisible(boolean visible) {
        _open.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOpenClickListener(View.OnClickListener listener) {
        _open.setOnClickListener(listener);
    }

    public void setVisible(boolean visible) {
        _container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
