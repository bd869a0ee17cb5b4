/*
 * Builds a dialog showing the bundled change_log.html asset as HTML with one confirming button; if
 * the asset cannot be read, the popup dismisses itself and no dialog is returned.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;

public class ChangelogPopupView extends PopupViewBase {


    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.changelog);
        try {
            InputStream ins = context.getAssets().open("change_log.html");
            // The buffer is sized from available() and filled by a single read, then decoded with
            // the platform default charset.
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();
            b.setMessage(Html.fromHtml(new String(buffer)));
        } catch (IOException e) {
            // On a read failure the popup is closed and null is returned, so no dialog is shown.
            dismiss();
            return null;
        }

        b.setPositiveButton(R.string.changelog_ok, getDefaultOnClickListener());
        return b.create();
    }
}
