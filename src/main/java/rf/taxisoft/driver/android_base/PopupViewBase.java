/*
 * Base for popups shown by PopupActivity. Subclasses build the dialog in show, and the base keeps
 * it so it can be closed either for now or for good. reshow only closes the dialog, while dismiss
 * also calls the onDismiss hook and tells the app to drop this popup.
 */
package rf.taxisoft.driver.android_base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class PopupViewBase {

    private Dialog _dialog;
    private TaxiSoftApp _app;

    /**
     * The app is stored here so dismiss can report back to it later.
     */
    public Dialog showDialog(TaxiSoftApp app, Context activity){
        _app = app;
        _dialog = show(app, activity);
        return _dialog;
    }
    protected abstract Dialog show(TaxiSoftApp app, Context activity);

    public boolean isShow(){
        return _dialog !=null;
    }
    public void reshow() {
        if (_dialog !=null) {
            _dialog.dismiss();
            _dialog = null;
        }
    }

    protected void dismiss() {
        // The hook runs before the dialog closes and before the app drops the popup.
        onDismiss();
        if (_dialog !=null) {
            _dialog.dismiss();
            _dialog = null;
        }
        if (_app!=null)
            _app.dismissDialog(this);
    }

    protected void onDismiss(){
    }

    /**
     * Both default listeners send a cancel or a button click to dismiss, which removes the popup
     * for good.
     */
    protected DialogInterface.OnCancelListener getDefaultCancelListener(){
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        };
    }
    protected DialogInterface.OnClickListener getDefaultOnClickListener(){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        };
    }
}
