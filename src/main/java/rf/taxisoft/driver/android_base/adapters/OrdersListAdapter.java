/*
 * Adapter for the orders list. It holds the orders and, for each row, reuses the inflated view and
 * the OrderListItemPlaceHolder kept in that view's tag, refilling it with the order at that
 * position.
 */
package rf.taxisoft.driver.android_base.adapters;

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

public class OrdersListAdapter extends BaseAdapter {

    @SuppressWarnings("UnusedDeclaration")
    public interface IOrderSelectedListener
    {
        void OnOrderSelected(Order task);
    }

    private final Activity     _context;
    private List<Order>        _orders;
    private LayoutInflater     _inflater;
    private IOrderSelectedListener _listener;

    public OrdersListAdapter(Activity context)
    {
        super();
        _context = context;
        _orders = new ArrayList<Order>();
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOrders(List<Order> orders)
    {
        // The list reference is stored as given; invalidation makes the list rebuild its rows.
        _orders = orders;
        notifyDataSetInvalidated();
    }

    /**
     * The listener reaches a holder only when the holder is created, so set it before rows are
     * built; holders made earlier keep the old listener.
     */
    public void setListener(IOrderSelectedListener listener)
    {
        _listener = listener;
    }

    @Override
    public int getCount()
    {
        return _orders.size();
    }

    @Override
    public Object getItem(int i)
    {
        return _orders.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        final Order item = _orders.get(i);
        // A null entry gets id 0.
        if (item == null)
            return 0;

        return item.getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        if (view == null) {
            view = _inflater.inflate(R.layout.orders_list_item, null);
        }

        // The holder lives in the view's tag, so a recycled view keeps its holder and map and is
        // only refilled.
        OrderListItemPlaceHolder placeHolder = (OrderListItemPlaceHolder) view.getTag();

        if (placeHolder == null) {
            placeHolder = new OrderListItemPlaceHolder(view, _context, _listener);
            view.setTag(placeHolder);
        }

        placeHolder.fill(_context, _orders.get(i));

        return view;
    }
}
