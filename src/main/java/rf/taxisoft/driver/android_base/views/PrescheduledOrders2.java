/*
 * Lists free preliminary orders, as filtered and time-sorted by
 * OrderUtils.FilterFreePreliminaryAndSortTime, through an OrdersListAdapter, and opens the order
 * preview when the adapter reports a selection. onStart fills the list at once from the app's
 * current orders, then chains onto the orders event: Next filters each new list, and NextOnUI
 * hands the result to the adapter. The chained task is kept in _ordersEvent and cancelled in
 * onStop, so updates reach the list only between onStart and onStop.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.OrdersListAdapter;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public class PrescheduledOrders2 extends Fragment implements AdapterView.OnItemClickListener, OrdersListAdapter.IOrderSelectedListener {
    private ListView _list;
    private OrdersListAdapter _adapter;
    /**
     * Handle of the chained subscription; non-null only between onStart and onStop.
     */
    private ITask<Void> _ordersEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.orders_list2, null);
        init(rootView);
        return rootView;
    }

    private void init(View rootView) {
        _list = rootView.findViewById(R.id.list);
        _adapter = new OrdersListAdapter(getActivity());
        // The adapter calls OnOrderSelected on this fragment when an order is picked.
        _adapter.setListener(this);
        _list.setAdapter(_adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        WatchableValue.IReader<List<Order>> ordersReader = app.getOrders();
        // Initial fill from the value held now, so the list is not empty while it waits for the
        // next event.
        update(OrderUtils.FilterFreePreliminaryAndSortTime.filter(ordersReader.getValue()));
        _ordersEvent = ordersReader.getEvent().Next(new TaskRunnable<TaskResult<List<Order>>, List<Order>>() {
            @Override
            protected List<Order> run(TaskResult<List<Order>> orders) throws Exception {
                return OrderUtils.FilterFreePreliminaryAndSortTime.filter(orders.getResult());
            }
        }).NextOnUI(new TaskRunnable<TaskResult<List<Order>>, Void>() {
            @Override
            protected Void run(TaskResult<List<Order>> orders) throws Exception {
                PrescheduledOrders2.this.update(orders.getResult());
                return null;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        if (_ordersEvent != null) {
            // Cancelled so no update reaches the adapter after the fragment stops; onStart builds
            // a new chain.
            _ordersEvent.cancel();
            _ordersEvent = null;
        }
    }

    private void update(List<Order> orders) {
        _adapter.setOrders(orders);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Order order = (Order) _adapter.getItem(position);
        if (order == null)
            return;
        TaxiSoftApp.getApp(this).getMainNavigationController().showOrderPreview(order);
    }

    @Override
    public void OnOrderSelected(Order order) {
        TaxiSoftApp.getApp(this).getMainNavigationController().showOrderPreview(order);
    }
}
