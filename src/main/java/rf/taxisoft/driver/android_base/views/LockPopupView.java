/*
 * Shows a countdown dialog that cannot be cancelled and closes itself when the count runs out. The
 * constructor takes the starting count in seconds. show builds an AlertDialog around a centred
 * TextView and starts an interval task. Each tick of that task, on the UI thread, decrements _sec
 * and calls updateState, which dismisses the popup once the count reaches zero or below. onDismiss
 * cancels the timer.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class LockPopupView extends PopupViewBase {

    /**
     * Remaining count, shared by the tick continuation and updateState.
     */
    private int _sec;
    private AlertDialog _dialog;
    private TextView _time;
    private String _format;
    private ITask<Void> _timeoutTimer;

    public LockPopupView(int timeout) {
        _sec = timeout;
    }

    @Override protected void onDismiss() {

        if (_timeoutTimer != null) {
            _timeoutTimer.cancel();
            _timeoutTimer = null;
        }
    }

    @Override protected Dialog show(TaxiSoftApp app, Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.lock_view_title);
        builder.setCancelable(false);
        _time = new TextView(context);
        _time.setGravity(Gravity.CENTER);
        builder.setView(_time);
        _format = context.getResources().getString(R.string.lock_view_timer);

        _dialog = builder.create();

        // The timer is created only when none exists, so showing the dialog again while one runs
        // does not start a second countdown.
        if (_timeoutTimer == null) {
            // The task's own step does nothing; each tick exists only to drive the UI continuation
            // below.
            _timeoutTimer = new IntervalTask<>(999L, new TaskRunnable<Void, Void>() {
                @Override protected Void run(Void data) throws Exception {
                    return null;
                }
            })
            .NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
                @Override protected Void run(TaskResult<Void> data) throws Exception {

                    _sec--;
                    updateState();
                    return null;
                }
            });
        }

        // Shows the starting count at once; a timeout of 0 or less makes updateState dismiss
        // immediately.
        updateState();
        return _dialog;
    }

    private void updateState() {

        if (_sec <= 0) {

            dismiss();
            return;
        }

        // Guards the case where updateState runs before show has created the TextView.
        if (_time == null)
            return;

        _time.setText(String.format(_format, _sec));
    }

}
