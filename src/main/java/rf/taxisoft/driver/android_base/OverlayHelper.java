/*
 * Shows and removes a floating 64 dp image button drawn over other apps, but only when the overlay
 * setting is on, an activity is bound and the core state is at least STATE_AUTHORIZED_OFFLINE. If
 * the draw-over-apps permission is missing, show asks for it through the bound activity and calls
 * itself again after a granted result. MoveTouchListener drags the button and turns a quick tap
 * into either reopening MainActivity or starting the external navigator for the current order.
 * hide saves the last dragged position in UiSettings, and the next show places the button there.
 */
package rf.taxisoft.driver.android_base;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import rf.taxisoft.driver.android_base.core.TaxiCore;
import rf.taxisoft.driver.android_base.core.tasks.DelayedUITask;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.tasks.TaskSource;

public class OverlayHelper {

    private final TaxiSoftApp _app;
    private UiSettings _settings;
    /**
     * Bound activity. show, hide, the permission request and view creation all depend on it, so
     * setupActivity must be called first.
     */
    private MainActivity _activity;
    public OverlayHelper(TaxiSoftApp app) {
        this._app = app;
        _settings = new UiSettings(app);
    }

    public void setupActivity(MainActivity activity) {
        _activity =activity;
    }

    /**
     * toApp picks both the icon and the tap action: true reopens MainActivity, false hands the
     * current order to the external navigator.
     */
    public void show(final boolean toApp) {
        if (!_settings.hasShowOverlay())
            return;
        if (_activity==null)
            return;
        if (TaxiSoftApp.getApp(_activity).getCoreState()<TaxiCore.STATE_AUTHORIZED_OFFLINE)
            return;
        // Without permission the method returns here. It runs again only from the callback, and
        // only when the settings screen result reports the permission as granted.
        if (!checkPermission()){
            requestPermission().NextOnUI(new TaskRunnable<TaskResult<Boolean>, Void>() {
                @Override
                protected Void run(TaskResult<Boolean> arg) throws Exception {
                    if (arg.isComplete() && arg.getResult())
                        show(toApp);
                    return null;
                }
            });
            return;
        }

        WindowManager windowManager=(WindowManager) _app.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager==null)
            return;
        final ImageView view = createView(toApp);
        view.setOnTouchListener(new MoveTouchListener(windowManager, null, new Runnable() {
            @Override
            public void run() {
                // The activity is checked again because the tap can come long after show, when it
                // may have been cleared.
                if (toApp){
                    if (_activity==null)
                        return;
                    Intent intent= new Intent(_activity, MainActivity.class);
                    // NEW_TASK is needed because the tap can arrive while another app is in front.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    _activity.startActivity(intent);
                }
                else {
                    _app.runExternalNavigator(_app.getCurrentOrder().getValue());
                }
            }
        }));
        DisplayMetrics dm = _app.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params=new WindowManager.LayoutParams();
        // On API 26 and later, windows over other apps must use TYPE_APPLICATION_OVERLAY; older
        // versions use TYPE_PHONE.
        params.type=Build.VERSION.SDK_INT>=26?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                :WindowManager.LayoutParams.TYPE_PHONE;

        // 64 dp converted to pixels, for example 128 px at density 2.0.
        params.width=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, dm);
        params.height=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, dm);
        // With CENTER gravity, x and y are offsets from the screen centre, so the default stored
        // position (0, 0) puts the button in the middle.
        params.gravity=Gravity.CENTER;
        params.format= PixelFormat.TRANSLUCENT;
        // The window is not focusable, so key input keeps going to the window underneath.
        params.flags= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        Point overlayPosition = _settings.overlayPosition();
        params.x=overlayPosition.x;
        params.y=overlayPosition.y;
        windowManager.addView(view,params);
        _lastView=view;
    }

    private View _lastView;
    public void hide() {
        if (_lastView==null)
            return;
        if (_activity==null)
            return;
        WindowManager windowManager=(WindowManager) _app.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager==null)
            return;
        // The layout params hold the latest x and y written by the drag handler, and they are
        // saved before the view is removed.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) _lastView.getLayoutParams();
        if (layoutParams!=null)
            _settings.setOverlayPosition(layoutParams.x, layoutParams.y);
        windowManager.removeViewImmediate(_lastView);
        _lastView=null;
    }
    /**
     * Touch handler that drags the overlay window and classifies gestures. It also acts as its own
     * long-press task, run by an 800 ms DelayedUITask that starts on touch down.
     */
    private static class MoveTouchListener extends TaskRunnable<Void, Void> implements View.OnTouchListener {
        private final WindowManager _wm;
        private final Runnable _onLong;
        private final Runnable _onShort;
        private float lastX;
        private float lastY;
        private long pressed;
        /**
         * Sums of absolute movement on each axis since the last touch down. More than 100 px on
         * either axis turns the gesture into a drag.
         */
        private float totalDeltaX;
        private float totalDeltaY;
        MoveTouchListener(WindowManager _wm, Runnable onLong, Runnable onShort) {
            this._wm = _wm;
            this._onLong = onLong;
            this._onShort = onShort;
        }

        private DelayedUITask<Void, Void> _task;
        private void resetTimer() {
            if (_task!=null) {
                _task.cancel();
                _task=null;
            }
        }
        /**
         * Cancels any pending long-press task before starting a new one, so at most one is
         * pending.
         */
        private void renewTimer() {
            resetTimer();
            _task = new DelayedUITask<>(800, this);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getActionMasked()){
                case MotionEvent.ACTION_DOWN: {
                    // Multi-touch down and move events are ignored.
                    if (motionEvent.getPointerCount()!=1)
                        break;
                    lastX = motionEvent.getRawX();
                    lastY = motionEvent.getRawY();
                    totalDeltaX =0;
                    totalDeltaY =0;
                    pressed = SystemClock.elapsedRealtime();
                    renewTimer();
                    break;
                }
                case MotionEvent.ACTION_MOVE:{
                    if (motionEvent.getPointerCount()!=1)
                        break;
                    // Deltas use raw screen coordinates, so they stay correct while the window
                    // moves under the finger. Example: last (100, 200) and now (130, 180) gives a
                    // delta of (30, -20); params.x grows by 30, params.y falls by 20, and the
                    // totals become 30 and 20.
                    float deltaX = motionEvent.getRawX() - lastX;
                    float deltaY = motionEvent.getRawY() - lastY;
                    lastX = motionEvent.getRawX();
                    lastY = motionEvent.getRawY();
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
                    if (params!=null){
                        params.x = (int)(params.x + deltaX);
                        params.y = (int)(params.y + deltaY);
                        totalDeltaX+=Math.abs(deltaX);
                        totalDeltaY+=Math.abs(deltaY);
                        // Once either axis passes 100 px, the long-press task is cancelled.
                        if (totalDeltaX>100|| totalDeltaY >100)
                            resetTimer();
                        _wm.updateViewLayout(view, params);
                    }
                    break;
                }
                // A tap counts as short only when both totals stay under 100 px and the press
                // lasted under 400 ms. The pending long-press task is cancelled either way.
                case MotionEvent.ACTION_UP: {
                    resetTimer();
                    if (_onShort!=null)
                        if (totalDeltaX < 100 && totalDeltaY < 100)
                            if (SystemClock.elapsedRealtime()-pressed<400)
                                _onShort.run();
                }
            }
            // The event is always consumed, so the following MOVE and UP events also reach this
            // listener.
            return true;
        }

        @Override
        protected Void run(Void args) throws Exception {
            if (_onLong!=null)
                _onLong.run();
            return null;
        }
    }

    /**
     * Below API 23 the task completes at once with true. Otherwise the system overlay settings
     * screen for this package opens, and the task completes with the permission state read on
     * return.
     */
    public ITask<Boolean> requestPermission() {
        final TaskSource<Boolean> task = new TaskSource<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            task.setResult(true);
            return task;
        }

        _activity.showIntent(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + _activity.getPackageName())), new MainActivity.IOnActivityResult() {
            @Override
            public void onResult(int resultCode, Intent data) {
                task.setResult(checkPermission(_activity));
            }
        });

        return task;
    }
    public boolean checkPermission() {
        return checkPermission(_activity);
    }

    /**
     * Static form that works with any context; it always returns true before API 23.
     */
    public static boolean checkPermission(Context activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    /**
     * Uses the drawable overlay for the return-to-app button and overlay_navi for the navigator
     * button.
     */
    private ImageView createView(boolean toApp) {
        ImageView view = new ImageView(_activity);
        view.setImageDrawable(_activity.getResources().getDrawable(toApp?R.drawable.overlay:R.drawable.overlay_navi));
        return view;
    }
}
