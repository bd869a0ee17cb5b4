/*
 * Holds the views of an order's markups block: the markups text, an open icon whose click handler
 * the caller supplies, and the container's visibility.
 */
package rf.taxisoft.driver.android_base.views.parts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class OrderPartMarkup {
    private final ImageView _open;
    private final TextView _markups;
    private final View _container;

    public OrderPartMarkup(View parent) {
        _container = parent.findViewById(R.id.order_markups_info_container);
        _markups = parent.findViewById(R.id.orders_list_item_markups);
        _open = parent.findViewById(R.id.orders_list_item_open_markups);
    }

    public void setMarkups(String markups) {
        ViewUtils.setTextViewText(_markups, markups);
    }

    public void setOpenVisible(boolean visible) {
        // INVISIBLE, unlike GONE used for the container, keeps the icon's space so the markups
        // text does not move.
        _open.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOpenClickListener(View.OnClickListener listener) {
        _open.setOnClickListener(listener);
    }

    public void setVisible(boolean visible) {
        _container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
