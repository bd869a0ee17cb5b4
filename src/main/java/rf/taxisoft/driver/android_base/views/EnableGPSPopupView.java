/*
 * Builds the alert shown when location is off. Its neutral button opens the system location-source
 * settings. Its positive button may rerun the app's GPS check and then dismisses the popup.
 * Cancelling goes through the base class's default cancel listener.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.TaxiCore;

public class EnableGPSPopupView extends PopupViewBase {

    @Override
    public Dialog show(final TaxiSoftApp app, final Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.gps_error)
                .setMessage(R.string.gps_error_enable_gps)
                .setNeutralButton(R.string.gps_error_gps_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings screen is started from the context the dialog was built
                        // with.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setPositiveButton(R.string.gps_error_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Core states are compared as ordered integers, so any state at or above
                        // STATE_AUTHORIZED_OFFLINE triggers the recheck and lower states skip it.
                        if (app.getCoreState() >= TaxiCore.STATE_AUTHORIZED_OFFLINE) {
                            app.checkGPS();
                        }
                        // Runs whether or not the check ran, so OK always dismisses through the
                        // popup base.
                        dismiss();
                    }
                })
                .setOnCancelListener(getDefaultCancelListener())
                .create();
    }

}
