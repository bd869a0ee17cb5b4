/*
 * Shows the current order's tariff type and a button that switches the order to the next tariff
 * type. onStart subscribes to current-order change events, and each event runs update on the UI
 * thread; onStop cancels that subscription. update re-reads the current order, rewrites the label
 * and hides the button when there is no next type. onSwitch sets the next type directly on the
 * order, and the view refreshes only through update.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class OrderTariffView extends FixedFragment {
    private TextView _name;
    private Button _btn;
    /**
     * Subscription handle, live between onStart and onStop.
     */
    private ITask<Void> _orderChangeHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.frg_order_tariff,null);
        _name = (TextView)rv.findViewById(R.id.frg_order_tariff_name);
        _btn = (Button)rv.findViewById(R.id.frg_order_tariff_switch);
        _btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitch();
            }
        });
        return rv;
    }

    @Override
    public void onStart() {
        super.onStart();
        _orderChangeHandler = TaxiSoftApp.getApp(this).getCurrentOrder().getEvent()
                .NextOnUI(new TaskRunnable<TaskResult<ActiveOrder>, Void>() {
                    @Override
                    protected Void run(TaskResult<ActiveOrder> result) throws Exception {
                        OrderTariffView.this.update();
                        return null;
                    }
                });
        // First fill, so the screen is correct before any change event arrives.
        update();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(_orderChangeHandler != null){
            _orderChangeHandler.cancel();
            _orderChangeHandler = null;
        }
    }

    private void update(){
        ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
        // With no current order the label and button keep whatever they showed before.
        if(order == null) return;
        // The label is a fixed payment prefix followed by the tariff name in lower case.
        _name.setText(String.format("Оплата по %s",getString(order.getTariffType().getNameRes()).toLowerCase()));
        // A tariff with no next type hides the switch button.
        if(order.getTariffType().getNext() == null){
            _btn.setVisibility(View.GONE);
        }
        else{
            _btn.setVisibility(View.VISIBLE);
            // The button reuses switch_tariff_format (also used by OrderSwitchTariffPopup) with
            // the next tariff's name in lower case.
            _btn.setText(String.format(getString(R.string.switch_tariff_format),getString(order.getTariffType().getNext().getNameRes()).toLowerCase()));
        }
    }

    private void onSwitch(){
        ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
        if(order == null) return;
        // Same guard as update: nothing happens when there is no next tariff.
        if(order.getTariffType().getNext() != null) {
            order.setTariffType(order.getTariffType().getNext());
        }
    }

}
