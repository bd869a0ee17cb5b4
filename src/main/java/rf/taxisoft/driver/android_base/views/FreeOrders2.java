/*
 * Fragment that lists the app's orders after filtering them through
 * FilterFreeCurrentAndSortByTime. onStart fills the adapter from the current orders value and then
 * subscribes to its change event. Each change is filtered in a Next step, and a following NextOnUI
 * step pushes the result into the adapter. onStop cancels that subscription. Tapping a row, or the
 * adapter reporting a selection, opens the order preview through the main navigation controller.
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

public class FreeOrders2 extends Fragment implements AdapterView.OnItemClickListener, OrdersListAdapter.IOrderSelectedListener {
    private ListView _list;
    private OrdersListAdapter _adapter;
    private ITask<Void> _ordersEvent;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.orders_list2, null);
        init(v);
        return v;
    }

    private void init(View v){
        _list = (ListView) v.findViewById(R.id.list);
        _adapter = new OrdersListAdapter(getActivity());
        // Registering this fragment as the adapter's listener routes OnOrderSelected here,
        // alongside the list's own item clicks.
        _adapter.setListener(this);
        _list.setAdapter(_adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The first update uses the value already held, so the list is filled without waiting for
        // the next change event.
        WatchableValue.IReader<List<Order>> ordersRead = TaxiSoftApp.getApp(this).getOrders();
        update(OrderUtils.FilterFreeCurrentAndSortByTime.filter(ordersRead.getValue()));
        // The handle kept is the final UI step of the chain. It is what onStop cancels, so updates
        // stop reaching the adapter once the fragment is stopped.
        _ordersEvent = ordersRead.getEvent().Next(new TaskRunnable<TaskResult<List<Order>>, List<Order>>() {
            @Override
            protected List<Order> run(TaskResult<List<Order>> argument) throws Exception {
                //should be fast enough
                return OrderUtils.FilterFreeCurrentAndSortByTime.filter(argument.getResult());
            }
        }).NextOnUI(new TaskRunnable<TaskResult<List<Order>>, Void>() {
            @Override
            protected Void run(TaskResult<List<Order>> argument) throws Exception {
                update(argument.getResult());
                return null;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // The null check makes a second onStop, or one without a matching onStart, do nothing.
        // Resetting the field lets the next onStart install a fresh subscription.
        if(_ordersEvent!=null){
            _ordersEvent.cancel();
            _ordersEvent=null;
        }
    }

    private void update(List<Order> list){
        _adapter.setOrders(list);
    }


    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Order order = (Order) _adapter.getItem(position);
        // When the adapter has no order at this position, the click is ignored.
        if(order==null){
            return;
        }

        TaxiSoftApp.getApp(this).getMainNavigationController().showOrderPreview(order);
    }

    /**
     * This does the same as a row click, for selections the adapter reports itself.
     */
    public void OnOrderSelected(Order order) {
        TaxiSoftApp.getApp(this).getMainNavigationController().showOrderPreview(order);
    }
}
