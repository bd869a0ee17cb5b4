/*
 * Lets the user pick a sound for one SoundManager event from a list backed by SoundAdapter. OK
 * calls the adapter's apply(), runs the optional afterSelect callback and dismisses the dialog.
 * Cancel calls the adapter's cancel() and dismisses. Unlike the other popups here, show() both
 * builds and displays the dialog.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.SoundAdapter;
import rf.taxisoft.driver.android_base.core.utils.SoundManager;

public class SelectRingtonePopup extends PopupViewBase {
    private final SoundManager.Event _event;
    private final SoundManager _sm;
    private final Runnable _afterSelect;
    private SoundAdapter _adapter;

    public SelectRingtonePopup(SoundManager soundManager, SoundManager.Event event, Runnable afterSelect) {
        _sm = soundManager;
        _event = event;
        _afterSelect = afterSelect;
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context).setTitle(R.string.selectRingtone);
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // apply() runs before afterSelect, so the callback sees the choice already handed
                // to the adapter.
                if (_adapter != null)
                    _adapter.apply();
                if (_afterSelect != null){
                    _afterSelect.run();
                }
                dismiss();
            }
        });
        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (_adapter != null)
                    _adapter.cancel();
                dismiss();
            }
        });
        ListView view = new ListView(context);
        _adapter = new SoundAdapter(context, _sm, _event, view);
        ad.setView(view);
        // AlertDialog.Builder.show() creates and displays the dialog in one step and returns it.
        return ad.show();
    }
}
