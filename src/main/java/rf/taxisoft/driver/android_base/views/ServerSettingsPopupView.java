/*
 * Lets the user edit the server address and the app id stored through UiSettings. Both current
 * values are preloaded into two stacked EditTexts. Save writes both fields as typed, and Cancel
 * closes without writing.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.UiSettings;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiTheme;

public class ServerSettingsPopupView extends PopupViewBase {

    @Override
    protected Dialog show(TaxiSoftApp app, Context c) {
        final UiSettings settings = new UiSettings(c);

        AlertDialog.Builder builder;
        // Uses the themed builder only when the app's UI theme is enabled; otherwise it uses the
        // platform default.
        if (UiTheme.enabled(c))
            builder = new AlertDialog.Builder(c, Ui.alertTheme());
        else
            builder = new AlertDialog.Builder(c);

        builder.setTitle(R.string.edit_server_title);
        // Cancelable, so back or an outside tap closes the dialog through the default cancel
        // listener without saving.
        builder.setCancelable(true);

        final EditText ed = new EditText(c);
        ed.setHint(R.string.server);
        ed.setText(settings.getServer(null));

        final EditText appId = new EditText(c);
        appId.setHint("AppId");
        appId.setText(settings.getAppId(null));

        LinearLayout vg = new LinearLayout(c);
        vg.setOrientation(LinearLayout.VERTICAL);
        vg.addView(ed);
        vg.addView(appId);

        builder.setView(vg);

        builder.setNeutralButton(R.string.server_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //canceled.
                dismiss();
            }
        });

        builder.setPositiveButton(R.string.server_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Both fields are saved even when unchanged or empty; no validation is done here.
                settings.setServer(ed.getText().toString());
                settings.setAppId(appId.getText().toString());

                dismiss();
            }
        });

        builder.setOnCancelListener(getDefaultCancelListener());

        // builder.show() both creates and displays the dialog, so the returned dialog is already
        // on screen.
        return builder.show();
    }
}
