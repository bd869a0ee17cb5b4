/*
 * Dialog that asks whom to call, the client of the current order or the operator, places the
 * chosen call through the app, then runs the optional follow-up and closes.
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

public class CallSelectPopup extends PopupViewBase {
    /**
     * May be null; it runs only after a call was actually started from the list.
     */
    private final Runnable _callIfSelected;

    public CallSelectPopup(Runnable callIfSelected) {
        _callIfSelected = callIfSelected;
    }

    @Override
    protected Dialog show(final TaxiSoftApp app, Context context) {
        CharSequence[] str_items = {app.getResources().getString(R.string.call_client),
                app.getString(R.string.call_operator)};

        return new AlertDialog.Builder(context)
                .setTitle(R.string.call_question)
                .setItems(str_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                ActiveOrder order = app.getCurrentOrder().getValue();
                                // With no current order nothing is called and the follow-up is
                                // skipped.
                                if (order == null) {
                                    dismiss();
                                    return;
                                }
                                app.callOrderClient(order);
                                break;

                            case 1:
                                app.callOperator();
                                break;

                            // Only two items are listed, so any other index just closes the dialog
                            // without the follow-up.
                            default:
                                dismiss();
                                return;
                        }

                        // Reached only after one of the two calls was placed.
                        if (_callIfSelected != null)
                            _callIfSelected.run();

                        dismiss();
                    }
                })
                .setOnCancelListener(getDefaultCancelListener())
                .create();
    }
}
