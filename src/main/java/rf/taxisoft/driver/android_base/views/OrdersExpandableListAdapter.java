/*
 * Feeds an ExpandableListView with orders grouped under headers; each OrderUtils group has a key,
 * a display name and a list of orders. setOrders replaces all groups and invalidates the list. The
 * count and lookup methods check positions against the current list and return 0 or null when out
 * of range. Group ids come from the key's type, child ids from the order id, and child rows are
 * bound through an OrderListItemPlaceHolder kept in the view tag.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.adapters.OrderListItemPlaceHolder;
import rf.taxisoft.driver.android_base.core.IZone;
import rf.taxisoft.driver.android_base.core.Order;

public class OrdersExpandableListAdapter extends BaseExpandableListAdapter {

    private final Activity _context;
    /**
     * Starts as an empty list; setOrders may store null, which the counts treat as no groups.
     */
    private List<OrderUtils.Group<Object, Order>> _orders;

    private LayoutInflater _inflater;

    public OrdersExpandableListAdapter(Activity context){
        _context = context;
        _orders = new ArrayList<OrderUtils.Group<Object, Order>>();
        _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOrders(List<OrderUtils.Group<Object, Order>> orders){
        _orders = orders;
        // Tells the list that the old data is gone, so it rebuilds every row.
        notifyDataSetInvalidated();
    }

    private boolean checkGroupBounds(int groupPosition){
        // A group position is valid only if the list exists and 0 <= position < size.
        return _orders != null && groupPosition >= 0 && _orders.size() > groupPosition;
    }

    private boolean checkChildBounds(int groupPosition, int childPosition){
        if(!checkGroupBounds(groupPosition)) return false;
        OrderUtils.Group<Object, Order> g = _orders.get(groupPosition);
        // A null group counts as having no children.
        return g != null && childPosition >= 0 && g.getValuesCount() > childPosition;
    }

    @Override
    public int getGroupCount() {
        if(_orders == null) return 0;
        return _orders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if(!checkGroupBounds(groupPosition)) return 0;
        return _orders.get(groupPosition).getValuesCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        if(!checkGroupBounds(groupPosition)) return null;
        OrderUtils.Group<Object, Order> g = _orders.get(groupPosition);
        return g.getKey();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if(!checkChildBounds(groupPosition, childPosition)) return null;
        OrderUtils.Group<Object, Order> g = _orders.get(groupPosition);
        return g.getValues().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        Object groupKey = getGroup(groupPosition);
        if(groupKey == null) return 0;
        // A DateTime key gives the day of year (1 February gives 32), a zone key gives the zone
        // id, any other key gives the position, and an out-of-range position gives 0.
        if(groupKey instanceof DateTime) return ((DateTime)groupKey).getDayOfYear();
        if(groupKey instanceof IZone) return ((IZone)groupKey).getId();
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if(!checkChildBounds(groupPosition,childPosition)) return 0;
        OrderUtils.Group<Object, Order> g = _orders.get(groupPosition);
        Order o = g.getValues().get(childPosition);
        // The order id is the child id, which matches hasStableIds returning true.
        return o.getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        OrderUtils.Group<Object, Order> g = _orders.get(groupPosition);
        // The header view is inflated fresh on every call; convertView is not reused.
        View view = _inflater.inflate(R.layout.orders_list_group_header_view, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.header);
        textView.setText(g.getName());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        OrderListItemPlaceHolder ph;
        if(convertView == null){
            convertView = _inflater.inflate(R.layout.dep_orders_list_item_view,parent,false);
        }
        // The holder comes from the tag, so a recycled row gets a new holder only when it has
        // none.
        ph = (OrderListItemPlaceHolder)convertView.getTag();
        if(ph == null){
            ph = new OrderListItemPlaceHolder(convertView,_context,null);
            convertView.setTag(ph);
        }
        ph.fill(_context,_orders.get(groupPosition).getValues().get(childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable.
        return true;
    }
}
