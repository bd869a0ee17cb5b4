/*
 * Holds the views of an order's time and distance block and only displays what the caller passes
 * in: values and units arrive as ready-formatted strings, and the distance icon as a drawable
 * resource id. Nothing is read from an Order here, and the whole block is shown or removed through
 * setVisible.
 */
package rf.taxisoft.driver.android_base.views.parts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class OrderPartTimeDist {
    private final TextView _time;
    private final TextView _timeUnit;
    private final ImageView _distIcon;
    private final TextView _dist;
    private final TextView _distUnit;
    private final View _container;

    public OrderPartTimeDist(View parent) {
        _container = parent.findViewById(R.id.order_time_and_dist_container);
        _time = parent.findViewById(R.id.orders_list_item_time);
        _timeUnit = parent.findViewById(R.id.orders_list_item_time_unit);
        _distIcon = parent.findViewById(R.id.dist_icon);
        _dist = parent.findViewById(R.id.orders_list_item_dist);
        _distUnit = parent.findViewById(R.id.orders_list_item_dist_unit);
    }

    public void setDist(String value, String unit) {
        ViewUtils.setTextViewText(_dist, value);
        ViewUtils.setTextViewText(_distUnit, unit);
    }

    public void setDistIcon(int icon) {
        // Takes a drawable resource id, not a Drawable.
        _distIcon.setImageResource(icon);
    }

    public void setTime(String value, String unit) {
        ViewUtils.setTextViewText(_time, value);
        ViewUtils.setTextViewText(_timeUnit, unit);
    }

    public void setVisible(boolean visible) {
        _container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
