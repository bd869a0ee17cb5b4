/*
 * Hosts the application's current popup as a dialog. While started, it subscribes to the app's
 * popups-changed event and reruns updatePopups on each change, showing whatever popup the app now
 * reports. onStop closes the shown dialog without removing the popup from the app and drops the
 * subscription, so onStart can show the popup again.
 */
package rf.taxisoft.driver.android_base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiScale;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.utils.FontSizes;

public class PopupActivity extends FragmentActivity {

    private final static Logger logger = Logger.getForCurrentClass();
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        UiScale.apply(this, base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FontSizes.setup(this);
        Ui.apply(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // reshow only closes the dialog. The popup stays registered with the app and reappears on
        // the next start.
        if (_currentDialog!=null){
            _currentDialog.reshow();
            _currentDialog = null;
        }
        if (_onPopupsChangedHandler !=null){
            _onPopupsChangedHandler.cancel();
            _onPopupsChangedHandler =null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        TaxiSoftApp.getApp(this).activityStarted();

        // The subscription is kept so onStop can cancel it, which stops later changes from
        // reaching updatePopups.
        _onPopupsChangedHandler = TaxiSoftApp.getApp(this).getPopupsChangedEvent()
                .NextOnUI(new OnPopupsChangedHandler());
        updatePopups();
    }

    private ITask<Void> _onPopupsChangedHandler;
    private PopupViewBase _currentDialog;

    /**
     * With no active popup, the activity finishes.
     */
    private void updatePopups() {
        final TaxiSoftApp app = TaxiSoftApp.getApp(this);

        PopupViewBase activePopup = app.getPopup();
        logger.debug("Show popup : %s", activePopup==null?"null":activePopup.getClass().getCanonicalName());
        if (activePopup!=null){

            try {
                // Any dialog already shown is closed first, even when the same popup is shown
                // again, so only one dialog is open at a time.
                if (_currentDialog !=null){
                    _currentDialog.reshow();
                }
                _currentDialog = activePopup;
                Dialog activeDialog = activePopup.showDialog(app, this);
                // A popup may return no dialog; in that case reshow clears its stored dialog
                // reference.
                if (activeDialog ==null){
                    activePopup.reshow();
                }
                else
                    activeDialog.show();
            }
            catch (Exception ex){
                logger.error(ex, "Show dialog error");
            }
        }
        else finish();
    }

    /**
     * Runs on the UI thread because it is attached with NextOnUI.
     */
    class OnPopupsChangedHandler extends TaskRunnable<TaskResult<Void>, Void> {
        @Override
        protected Void run(TaskResult<Void> arg) throws Exception {
            updatePopups();
            return null;
        }
    }
}
