/*
 * A dialog that cannot be dismissed by back or outside taps, shown while a payment confirmation is
 * awaited. The code that receives the payment calls onSuccessPay, which closes the dialog and
 * passes the PaymentInfo to the listener given through setListener. The Cancel button only closes
 * the dialog and does not notify the listener.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.PaymentInfo;

public class WaitCallbackPopupView extends PopupViewBase  {

    private ISuccesPayListener _listener;

    public WaitCallbackPopupView() {

    }

    /**
     * Returns this so it can be chained after construction.
     */
    public WaitCallbackPopupView setListener(ISuccesPayListener listener) {
        _listener = listener;
        return this;
    }

    public void onSuccessPay(PaymentInfo paymentInfo) {
        dismiss();
        // The listener is optional. Without one, a successful payment just closes the dialog.
        if(_listener != null) {
            _listener.onSuccessPay(paymentInfo);
        }
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        return new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.wait_payment)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                }).create();
    }
}
