/*
 * Tells the driver an order has been assigned, showing it with the same row layout and placeholder
 * as the orders list, plus an OK button.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.OrderListItemPlaceHolder;
import rf.taxisoft.driver.android_base.core.Order;

public class OrderAssignedView extends PopupViewBase
{
    private final Order _order;

    public OrderAssignedView(Order order) {
        super();
        _order = order;
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.order_assign_title);
        // Not cancelable, so back does not close it; OK is the way out, and the cancel listener
        // only runs if the dialog is cancelled in code.
        builder.setCancelable(false);
        builder.setOnCancelListener(getDefaultCancelListener());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dep_orders_list_item_view, null);
        OrderListItemPlaceHolder h = new OrderListItemPlaceHolder(view);
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        h.fill((Activity)context, _order);
        builder.setView(view);

        builder.setPositiveButton(R.string.ok, getDefaultOnClickListener());

        return builder.create();
    }
}
