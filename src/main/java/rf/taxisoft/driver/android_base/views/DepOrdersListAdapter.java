/*
 * Shows a list of orders in an adapter-backed list view, reusing row views across scrolls. Each
 * newly inflated row gets a DepOrderListItemPlaceHolder, which is built with the activity and the
 * current selection listener and stored in the row's tag. Later calls for that row reuse the
 * holder and refill it with the order at the requested position.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.Order;

public class DepOrdersListAdapter extends BaseAdapter {
    private final Activity _context;
    /**
     * Starts as an empty list so getCount returns 0 before setOrders is called; setOrders replaces
     * it as a whole.
     */
    private List<Order> _orders;
    private LayoutInflater _inflater;
    private IOrderSelectedListener _listener;

    public DepOrdersListAdapter(Activity inContext) {
        _context = inContext;

        _orders = new ArrayList<>();
        _inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOrders(List<Order> inOrders) {
        // The list is stored as given, and notifyDataSetInvalidated makes attached views rebuild
        // from it.
        _orders = inOrders;
        notifyDataSetInvalidated();
    }

    /**
     * The listener is passed to a holder only when the holder is created, so rows built before a
     * later call keep the listener that was current then.
     */
    public void setListener(IOrderSelectedListener inListener) {
        _listener = inListener;
    }

    @Override
    public int getCount() {
        return _orders.size();
    }

    @Override
    public Object getItem(int inPosition) {
        return _orders.get(inPosition);
    }

    @Override
    public long getItemId(int inPosition) {
        Order order = _orders.get(inPosition);
        // A null entry gets id 0 instead of throwing.
        if (order == null)
            return 0;
        return order.getId();

    }

    @Override
    public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
        View view = inConvertView;
        if (view == null) {
            view = _inflater.inflate(R.layout.dep_orders_list_item_view, null);
        }

        // A recycled row already carries its holder in the tag, so a new holder is built only for
        // freshly inflated rows.
        DepOrderListItemPlaceHolder placeHolder = (DepOrderListItemPlaceHolder) view.getTag();
        if (placeHolder == null) {
            placeHolder = new DepOrderListItemPlaceHolder(view, _context, _listener);
            view.setTag(placeHolder);
        }

        placeHolder.fill(_context, _orders.get(inPosition));

        return view;
    }

    public interface IOrderSelectedListener {
        void OnOrderSelected(Order inOrder);
    }
}
