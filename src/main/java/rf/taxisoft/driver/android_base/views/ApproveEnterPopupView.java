/*
 * Builds the dialog that asks the driver to start the photo approval described by the watched
 * ApproveState. The message lists each needed photo. When the state is flagged as immediate, the
 * dialog cannot be cancelled and has no delay button. Otherwise the driver can put it off.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.ApproveState;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public class ApproveEnterPopupView extends PopupViewBase {
    private final WatchableValue.IReader<ApproveState> _state;

    public ApproveEnterPopupView(WatchableValue.IReader<ApproveState> state) {
        _state = state;
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        ApproveState value = _state.getValue();
        // With no current state, no dialog is built and null is returned.
        if (value == null) return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.approve_title);
        StringBuilder description = new StringBuilder(app.getString(R.string.approve_invite));
        for (ApproveState.PhotoDescription photoDescription : value.getNeededPhotos()) {
            // Each needed photo adds one line, a bullet character followed by the photo's name and
            // ";".
            description.append("\u26AB");
            description.append(photoDescription.getName());
            description.append(";\n");
        }
        builder.setMessage(description.toString());
        builder.setOnCancelListener(getDefaultCancelListener());
        if (value.isNow()) {
            builder.setCancelable(false);
        } else {
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.approve_delay, getDefaultOnClickListener());
        }
        builder.setPositiveButton(R.string.approve_start, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The state is read again at click time, because the watched value may have
                // changed or been cleared since the dialog was built.
                ApproveState value = _state.getValue();
                if (value != null) {
                    value.start();
                }
                ApproveEnterPopupView.this.dismiss();
            }
        });
        return builder.create();
    }
}
