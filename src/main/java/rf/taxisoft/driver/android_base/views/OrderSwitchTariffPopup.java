/*
 * Builds a yes/no dialog that offers to switch the given order to the next tariff type. Yes sets
 * the order's tariff to that next type; no and cancel only dismiss the popup. If the tariff has no
 * next type, the dialog shows only the title and the no button.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.ActiveOrder;

public class OrderSwitchTariffPopup extends PopupViewBase {

    /**
     * The order whose tariff type this popup may switch; set at construction.
     */
    private ActiveOrder _order;

    public OrderSwitchTariffPopup(ActiveOrder order){
        _order = order;
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.switch_tariff).setCancelable(true);
        // The message and the yes button are added only when a next tariff exists; its name
        // appears in lower case in the message.
        if(_order.getTariffType().getNext() != null) {
            builder.setMessage(String.format(app.getString(R.string.switch_tariff_format), context.getString(_order.getTariffType().getNext().getNameRes()).toLowerCase()));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    // Checked again at tap time, because the order's tariff can change while the
                    // dialog is open.
                    if(_order.getTariffType().getNext() != null) {
                        _order.setTariffType(_order.getTariffType().getNext());
                    }
                }
            });
        }
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        // setCancelable(true) lets the dialog be cancelled with back; cancelling goes through
        // dismiss, the same as the no button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        });
        return builder.create();
    }
}
