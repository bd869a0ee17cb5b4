/*
 * Shows a cancellable dialog whose title is the name of the given GeoAddress. It has no message
 * and no buttons, so it can only be cancelled, which calls the default cancel listener from the
 * base class.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.GeoAddress;

public class AddressInfoPopupView extends PopupViewBase {
    private GeoAddress _address;

    public AddressInfoPopupView(GeoAddress a) {
        _address = a;
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(_address.getName());
        builder.setCancelable(true);
        builder.setOnCancelListener(getDefaultCancelListener());
        // builder.show() both creates and displays the dialog, and the shown dialog is returned.
        return builder.show();
    }
}
