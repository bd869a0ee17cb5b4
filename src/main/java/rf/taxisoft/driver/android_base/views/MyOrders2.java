/*
 * Lists the driver's own orders and keeps that list up to date. onStart first fills the adapter
 * from the app's current orders value. It then chains two tasks on that value's change event: the
 * first filters each new list with OrderUtils.FilterMy, and the second passes the result to update
 * on the UI thread. onStop cancels the first task of the chain. A selection reported by the
 * adapter shows the order preview and then switches to the current order once confirmation
 * succeeds.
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
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public class MyOrders2 extends Fragment implements AdapterView.OnItemClickListener, OrdersListAdapter.IOrderSelectedListener {

    private ListView _list;
    private OrdersListAdapter _adapter;

    /**
     * Assigned in onStart. update reads it, so update must not run before onStart.
     */
    private TaxiSoftApp _app;
    /**
     * First task of the change chain, kept so that onStop can cancel it.
     */
    private ITask<List<Order>> _ordersEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.orders_list2, null);
        init(result);

        return result;
    }

    private void init(View view) {
        _list = view.findViewById(R.id.list);
        _adapter = new OrdersListAdapter(this.getActivity());
        // Registers this fragment as the adapter's IOrderSelectedListener, so OnOrderSelected
        // receives the adapter's selections.
        _adapter.setListener(this);
        _list.setAdapter(_adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        _app = TaxiSoftApp.getApp(this);

        WatchableValue.IReader<List<Order>> orders = _app.getOrders();
        // Fills the list from the value already held, so the screen is not empty until the next
        // change event.
        update(orders.getValue());
        _ordersEvent = orders.getEvent().Next(new TaskRunnable<TaskResult<List<Order>>, List<Order>>() {
            @Override
            protected List<Order> run(TaskResult<List<Order>> result) throws Exception {
                return OrderUtils.FilterMy.filter(result.getResult());
            }
        });


        // Chained with NextOnUI because update modifies the adapter.
        _ordersEvent.NextOnUI(new TaskRunnable<TaskResult<List<Order>>, Void>() {
            @Override
            protected Void run(TaskResult<List<Order>> result) throws Exception {

                update(result.getResult());
                return null;
            }
        });


    }

    @Override
    public void onStop() {
        super.onStop();

        // Null-checked and cleared so that a repeated onStop does nothing. onStart replaces the
        // field on the next start.
        if (_ordersEvent != null){
            _ordersEvent.cancel();
            _ordersEvent = null;
        }
    }

    private void update(List<Order> l){
        // Filters again here, so the initial value and the values from events both take the same
        // path.
        l = OrderUtils.FilterMy.filter(l);

        ActiveOrder ao = _app.getCurrentOrder().getValue();
        // Merges the current ActiveOrder into the filtered list before it reaches the adapter.
        l = OrderUtils.FilterMy.updateCurrent(l, ao);
        _adapter.setOrders(l);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Order o = (Order) _adapter.getItem(position);
        // A null item at the clicked position leaves the order unchanged.
        if (o == null)
            return;
        TaxiSoftApp.getApp(this).TrySetOrder(o);
    }

    @Override
    public void OnOrderSelected(Order order) {
        final TaxiSoftApp app = TaxiSoftApp.getApp(this);
        // The preview is shown right away. confirmOrder runs in the background and its result
        // arrives on the UI thread.
        app.getMainNavigationController().showOrderPreview(order);
        app.confirmOrder(order).NextOnUI(new TaskRunnable<TaskResult<Boolean>, Void>() {
            @Override
            protected Void run(TaskResult<Boolean> result) throws Exception {
                // Only a completed task whose result is TRUE moves on to the current order. A
                // failure or FALSE leaves the preview showing.
                if (result.isComplete() && Boolean.TRUE.equals(result.getResult())){
                    app.getMainNavigationController().showCurrentOrder();
                }
                return null;
            }
        });
    }
}
