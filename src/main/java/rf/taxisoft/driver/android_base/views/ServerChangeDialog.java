/*
 * Lets the user edit the server address in a themed, cancelable dialog with a transparent window
 * and no title bar. init() inflates the layout and pre-fills the field from
 * UiSettings.getNewUriServer(). The button sends the typed text to the listener and then
 * dismisses. Any caller that needs the value must register through setListener before the button
 * is pressed.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.UiSettings;

public class ServerChangeDialog extends PopupViewBase {
    private Listener _listener;

    public ServerChangeDialog setListener(Listener listener) {
        _listener = listener;
        return this;
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_Dialog));
        b.setCancelable(true);
        b.setOnCancelListener(getDefaultCancelListener());
        b.setView(init(context));
        AlertDialog d = b.create();
        // A transparent window background lets the inflated layout provide the visible dialog
        // shape.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return d;
    }

    protected View init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_edit_server, null);

        final EditText etDialogServer = (EditText) root.findViewById(R.id.et_dialog_server_edit);
        etDialogServer.setText(new UiSettings(context).getNewUriServer());

        View btnEditServer = root.findViewById(R.id.btn_edit_server);
        btnEditServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_listener != null)
                    _listener.onTimeSelected(etDialogServer.getText().toString());
                dismiss();
            }
        });

        return root;
    }

    /**
     * Package-private, so only classes in this package can implement it; onTimeSelected receives
     * the edited server address.
     */
    interface Listener {
        void onTimeSelected(String newUriServer);
    }
}
