/*
 * Builds a progress dialog that the user cannot dismiss, shown while sent photos wait for
 * approval. The same indeterminate spinner goes into one of two looks, picked by
 * ShiftsApi.isAvailable.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Shown while the sent photos wait for approval. The user cannot close it; TaxiSoftApp.runApprove
 * closes it when the result comes.
 */
public class WaitApprovePopupView extends PopupViewBase {

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);

        // When ShiftsApi reports it is available, a SystemSheet shows a 36dp spinner centred below
        // a camera heading in orange.
        if (ShiftsApi.isAvailable(context)) {
            LinearLayout box = Ui.row(context);
            box.setGravity(android.view.Gravity.CENTER);
            box.addView(progress, new LinearLayout.LayoutParams(Ui.dp(context, 36), Ui.dp(context, 36)));
            return new SystemSheet(context)
                    .head(R.drawable.ic_ui_camera, Ui.ORANGE, context.getString(R.string.wait_approve_title), null)
                    .text(context.getString(R.string.wait_approve_message))
                    .view(box)
                    .cancelable(false)
                    .build();
        }
        // Otherwise a plain AlertDialog with the same title and message holds the spinner, padded
        // 16dp on each side, and is likewise not cancelable.
        LinearLayout box = new LinearLayout(context);
        int pad = Ui.dp(context, 16);
        box.setPadding(pad, pad, pad, pad);
        box.setGravity(android.view.Gravity.CENTER);
        box.addView(progress);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.wait_approve_title)
                .setMessage(R.string.wait_approve_message)
                .setView(box)
                .setCancelable(false)
                .create();
    }
}
