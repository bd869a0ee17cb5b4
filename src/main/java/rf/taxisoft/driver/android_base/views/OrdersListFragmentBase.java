/*
 * Shows the app's orders as an expandable grouped list beside a child detail fragment for one
 * selected order, and trades layout weight between the two panes as the selection changes. onStart
 * subscribes to the app's watched order list. Each change is grouped by the subclass's
 * filterAndGroupOrders in a Next step, then applied in a NextOnUI step through updateOrders.
 * onStop cancels that chain and remembers the selected order id, so the next onStart can select it
 * again. Subclasses decide the grouping and may supply orders from elsewhere through the
 * custom-source hooks. The back key and the detail view's go-back callback both clear the
 * selection.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.List;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.IBackHandler;
import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.MyExpandableListView;
import rf.taxisoft.driver.android_base.controls.MyViewPager;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public abstract class OrdersListFragmentBase extends FixedFragment implements OrdersListOrderView.IOrdersListOrderViewListener, IBackHandler, MyViewPager.IHaveToucheExcludedView {
    protected MyExpandableListView _list;
    protected OrdersExpandableListAdapter _adapter;
    protected OrdersListOrderView _orderView;
    private WatchableValue.IReader<List<Order>> _orders;
    private ITask<List<OrderUtils.Group<Object, Order>>> _ordersChanged;
    protected FrameLayout _frame;
    protected Order _selected;
    /**
     * True when the inflated layout contains frg_orders_list_horizontal; setSelected uses it to
     * pick between two weight schemes.
     */
    protected boolean _isHorizontal;
    private static final String STATE_KEY_SELECTED = "STATE_KEY_SELECTED";
    /**
     * Id of the order to select again on the next onStart, with 0 meaning none; it is filled from
     * saved state or by onStop.
     */
    private int _selectedOrderId = 0;
    /**
     * The view whose weight is traded against the detail frame; by default this is the list
     * itself.
     */
    private View _ordersContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getViewResourceId(), null);
        _isHorizontal = view.findViewById(R.id.frg_orders_list_horizontal) != null;
        _ordersContainer = view.findViewById(getOrdersContainerId());
        // After recreation the child manager may already hold the detail fragment, so it is reused
        // instead of stacking a second one. The listener is set in either case.
        final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.frg_orders_list_frame);
        if (fragment == null || !(fragment instanceof OrdersListOrderView)) {
            _orderView = new OrdersListOrderView();
            getChildFragmentManager().beginTransaction().replace(R.id.frg_orders_list_frame, _orderView).commit();
        } else {
            _orderView = (OrdersListOrderView) fragment;
        }

        _orderView.setOrdersListOrderViewListener(this);
        _list = (MyExpandableListView) view.findViewById(R.id.frg_orders_list_list);
        _frame = (FrameLayout) view.findViewById(R.id.frg_orders_list_frame);
        _adapter = new OrdersExpandableListAdapter(getActivity());
        _list.setAdapter(_adapter);

        // A single tap on an order row selects it; returning false leaves the click unconsumed.
        _list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                setSelected((Order) _adapter.getChild(groupPosition, childPosition));
                return false;
            }
        });

        // Double-tap confirmation is wired only if company settings are already loaded and enable
        // it; the settings are read once here, when the view is created.
        if (TaxiSoftApp.getApp(this).getCompanySettings().hasValue() &&
                TaxiSoftApp.getApp(this).getCompanySettings().getValue().getConfirmOrderByDoubleTap()) {
            _list.setOnDoubleItemClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    TaxiSoftApp.getApp(OrdersListFragmentBase.this).confirmOrder((Order) _adapter.getChild(groupPosition, childPosition));
                    return false;
                }
            });
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) outState = new Bundle();
        // Saves only the selected order's id, or 0 when nothing is selected.
        outState.putInt(STATE_KEY_SELECTED, _selected == null ? 0 : _selected.getId());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Without saved state the id stays at its current value, which is 0 for a new fragment.
        if (savedInstanceState != null) _selectedOrderId = savedInstanceState.getInt(STATE_KEY_SELECTED, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // _ordersChanged keeps the task returned by Next so that onStop can cancel the
        // subscription.
        _orders = TaxiSoftApp.getApp(this).getOrders();
        (_ordersChanged = _orders.getEvent()
                .Next(new TaskRunnable<TaskResult<List<Order>>, List<OrderUtils.Group<Object, Order>>>() {
                    @Override
                    protected List<OrderUtils.Group<Object, Order>> run(TaskResult<List<Order>> input) throws Exception {
                        return filterAndGroupOrders(input.getResult());
                    }
                })).NextOnUI(new TaskRunnable<TaskResult<List<OrderUtils.Group<Object, Order>>>, Object>() {
                    @Override
                    protected Object run(TaskResult<List<OrderUtils.Group<Object, Order>>> input) throws Exception {
                        // Passes 0 so that a live update never selects by id; it only clears a
                        // selection whose order has disappeared.
                        updateOrders(input.getResult(), 0);
                        return null;
                    }
                });
        // The selection is cleared first, then restored by id if that order still exists. For
        // example, if the fragment stopped with order 42 selected and 42 is still grouped, its
        // detail is shown again; otherwise the list shows alone.
        setSelected(null);
        updateOrders(null, _selectedOrderId);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Remembered here because onStart clears _selected before restoring it.
        _selectedOrderId = _selected == null ? 0 : _selected.getId();
        if (_ordersChanged != null){
            _ordersChanged.cancel();
            _ordersChanged = null;
        }
    }

    @Override
    public void onGoBackPressed() {
        setSelected(null);
    }

    @Override
    public boolean handleBack() {
        // Returns true only when it consumed the press by closing the open order.
        if (_selected != null) {
            setSelected(null);
            return true;
        }
        return false;
    }

    @Override
    public View[] getExcludedView() {
        // Reports the detail frame to the pager as the view excluded from its touch handling.
        return new View[] {_frame};
    }

    protected abstract List<OrderUtils.Group<Object, Order>> filterAndGroupOrders(List<Order> orders);

    protected int getViewResourceId() {
        return R.layout.frg_orders_list;
    }

    protected int getOrdersContainerId() {
        return R.id.frg_orders_list_list;
    }

    /**
     * Hook returning no order by default; updateOrders tries it before the grouped orders when
     * restoring a selection by id.
     */
    protected Order findOrderInCustomSource(int orderId) {
        return null;
    }

    /**
     * Hook saying no by default; updateOrders uses it to keep a selection that is absent from the
     * groups.
     */
    protected boolean existsOrderInCustomSource(Order order) {
        return false;
    }

    protected void updateOrders(List<OrderUtils.Group<Object, Order>> groups, int selectedId) {
        // Null groups means the current value is read and grouped synchronously, as onStart does.
        if (groups == null) groups = filterAndGroupOrders(_orders.getValue());

        // With an id, the custom source is tried before the groups. If neither has the order,
        // _selected becomes null without calling setSelected, so the pane weights are left as they
        // were.
        if (selectedId != 0) {
            if ((_selected = findOrderInCustomSource(selectedId)) == null)
                _selected = OrderUtils.CheckOrderExists.findOrderInGroups(selectedId, groups);

            if (_selected != null) {
                setSelected(_selected);
            }
        } else {
            // With no id, an existing selection survives only if its id is still in the groups or
            // the custom source confirms it.
            if (_selected != null && !OrderUtils.CheckOrderExists.inGroupsCheckById(_selected, groups) && !existsOrderInCustomSource(_selected))
                setSelected(null);
        }

        // The first visible row is kept across the data swap so the list does not jump back to the
        // top; offset 0 aligns that row with the top edge.
        final int position = _list.getFirstVisiblePosition();
        _adapter.setOrders(groups);
        _list.setSelectionFromTop(position, 0);
    }

    protected void setSelected(Order order) {
        _selected = order;
        _orderView.setOrder(order);
        // Horizontal: a selection gives the detail frame weight 2 and the list 0, so the detail
        // takes the whole width. Vertical: the two split 1:1. With no selection, both layouts give
        // the list 2 and the frame 0.
        if (_isHorizontal) {
            if (_selected == null) {
                ViewUtils.setWeight(_frame, 0);
                ViewUtils.setWeight(_ordersContainer, 2);
            } else {
                ViewUtils.setWeight(_frame, 2);
                ViewUtils.setWeight(_ordersContainer, 0);
            }
            return;
        }
        if (_selected == null) {
            ViewUtils.setWeight(_frame, 0);
            ViewUtils.setWeight(_ordersContainer, 2);
        } else {
            ViewUtils.setWeight(_frame, 1);
            ViewUtils.setWeight(_ordersContainer, 1);
        }
    }
}
