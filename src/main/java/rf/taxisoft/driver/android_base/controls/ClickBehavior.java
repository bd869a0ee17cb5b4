/*
 * Makes chosen views need a press held for a set time before their normal click goes through, and
 * shows a growing ring at the touch point while the press lasts. setupView attaches a ViewAction
 * touch listener. On a press, the listener ticks every 200 ms on the main thread and draws a Ring
 * on a shared full-window overlay. On release, it consumes the event while the elapsed share of
 * the delay is at most 1. The global delay is shared by all listeners and is read from shared
 * preferences by the first setupView call that still finds the not-loaded sentinel.
 */
package rf.taxisoft.driver.android_base.controls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import rf.taxisoft.driver.android_base.core.Logger.Logger;

public class ClickBehavior {
    private static final Logger LOGGER = Logger.getForCurrentClass();

    /**
     * Holds one listener per view id, weakly; the view's own reference to its listener keeps it
     * alive. Views that share an id, including views without one, overwrite each other's entry, so
     * configureView reaches only the last one registered.
     */
    private static final SparseArray<WeakReference<ViewAction>> _actions = new SparseArray<>();

    /**
     * Per-view delay values: MODE_AUTO uses the global delay, MODE_DISABLED never intercepts, and
     * any positive value is that view's own delay in milliseconds.
     */
    public static final int MODE_DISABLED = -1;
    public static final int MODE_AUTO = 0;
    public static final int MAX_DELAY = 5000;

    /**
     * Sentinel in GlobalDelay meaning preferences were not read yet; load can never produce it,
     * because it clamps stored values to 0 and above.
     */
    private static final int MODE_NOT_LOADED = -222;
    private static final String PREF_NAME = "CLICK_BEHAVIOR";
    private static final String PREF_PROPERTY = "DELAY";

    public static int getDelay() {
        return ViewAction.GlobalDelay;
    }

    public static void setDelay(int delay) {
        ViewAction.GlobalDelay = delay;
    }

    public static void save(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_PROPERTY, ViewAction.GlobalDelay);
        // commit writes synchronously, so the value is stored by the time this returns.
        editor.commit();
    }

    private static void load(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing value reads as 0, which turns the feature off for MODE_AUTO views.
        int delay = prefs.getInt(PREF_PROPERTY, 0);
        if (delay < 0)
            delay = 0; // case than MODE_DISABLED
        ViewAction.GlobalDelay = delay;
    }

    public static void setupView(View view, int delay) {
        // Only the first call loads; a setDelay made before it replaces the sentinel and so skips
        // loading entirely.
        if (MODE_NOT_LOADED == ViewAction.GlobalDelay)
            load(view.getContext());

        ViewAction listener = new ViewAction(view, delay);
        view.setOnTouchListener(listener);
        _actions.put(view.getId(), new WeakReference<ViewAction>(listener));
    }

    public static void configureView(View view, int delay) {
        // Does nothing if no listener was registered for this id or it was already collected.
        WeakReference<ViewAction> actionRef = _actions.get(view.getId());
        if (null != actionRef) {
            ViewAction action = actionRef.get();
            if (null != action) {
                action._selfDelay = delay;
            }
        }
    }

    /**
     * Fixed id used to find the overlay again in the same window instead of adding a second one.
     */
    private static final int ADORNERID = 5846546;

    /**
     * Returns the window's overlay, creating it on first use as a full-size, non-clickable
     * RelativeLayout added over the content so rings draw above any view.
     */
    private static synchronized RelativeLayout getAdorner(final Window window) {
        RelativeLayout adorner = (RelativeLayout)window.findViewById(ADORNERID);
        if (null != adorner)
            return adorner;

        adorner = new RelativeLayout(window.getContext());
        adorner.setId(ADORNERID);
        adorner.setClickable(false);
        adorner.setFocusable(false);

        window.addContentView(adorner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return adorner;
    }

    /**
     * One listener per view; its timing fields describe the current press and are reset on each
     * ACTION_DOWN.
     */
    static class ViewAction implements View.OnTouchListener, Runnable {
        private static final Handler _handler = new Handler(Looper.getMainLooper());
        private static int GlobalDelay = MODE_NOT_LOADED;


        private View _parent;
        private int _selfDelay;
        private float _lastX, _lastY, _startX, _startY;
        /**
         * View size at press time; moving outside 0 to this size on either axis cancels the ring.
         */
        private int _maxX, _maxY;
        /**
         * Elapsed press time in ms, updated only by run(), so it stays frozen after cancel and
         * between ticks.
         */
        private double _touchDuration;
        private long _touchStart;
        private boolean _canceled = false;

        private Ring _ring;
        private RelativeLayout _rl;

        private static final int POST_DELAY = 200;
        private static final int RING_SIZE = 100;
        /**
         * Allowed drift in px from the press point on each axis, 300, before the ring is dropped.
         */
        private static final int MOVE_THRESHOLD = (RING_SIZE + 200);
        private static final int MIN_DELAY = 200;

        public ViewAction(View parent, int delay) {
            _parent = parent;
            _selfDelay = delay;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Works only in activity contexts, since the overlay belongs to the activity window;
            // otherwise the event passes to the view untouched.
            if (!(v.getContext() instanceof Activity))
                return false;
            Activity activity = (Activity)v.getContext();
            if (null == activity)
                return false;
            Window window = activity.getWindow();
            if (null == window)
                return false;
            RelativeLayout adorner = getAdorner(window);
            if (null == adorner)
                return false;

            _rl = adorner;

            // Coordinates are relative to the touched view, not the window.
            _lastX = event.getX();
            _lastY = event.getY();

            int action = event.getAction();
            if (MotionEvent.ACTION_DOWN == action) {
                if (isDisabled())
                    return false;

                _maxX = _parent.getWidth();
                _maxY = _parent.getHeight();
                _startX = _lastX;
                _startY = _lastY;
                _canceled = false;
                _touchDuration = 0;
                _touchStart = SystemClock.elapsedRealtime();


                // Drops any tick left from a previous press, then runs the first tick at once;
                // returning false below lets the view still see the press.
                _handler.removeCallbacks(this);
                run();

            } else if (MotionEvent.ACTION_UP == action) {
                _handler.removeCallbacks(this);
                cancel();

                if (isDisabled())
                    return false;

                // Returning true consumes the release so the view's click does not fire. With a
                // 1000 ms delay, if the last tick measured 600 ms the percent is 0.6 and the click
                // is swallowed; once a tick measured 1200 ms the percent is 1.2 and the release
                // goes to the view.
                if (getPercent() <= 1) {
                    resetTouch();
                    return true;
                } else
                    return false;
            } else if (MotionEvent.ACTION_MOVE == action) {
                // Cancels when the pointer leaves the view or drifts more than MOVE_THRESHOLD from
                // where it went down.
                boolean cancel = _lastX < 0 || _lastX > _maxX || _lastX < _startX - MOVE_THRESHOLD ||
                        _lastX > _startX + MOVE_THRESHOLD ||
                        _lastY < 0 || _lastY > _maxY || _lastY < _startY - MOVE_THRESHOLD || _lastY > _startY + MOVE_THRESHOLD;

                if (cancel)
                    cancel();
            } else if (MotionEvent.ACTION_CANCEL == action)
                cancel();

            return false;
        }

        /**
         * Updates the elapsed time and shows the ring only after MIN_DELAY, so quick taps draw
         * nothing. It reposts itself every POST_DELAY until the percent passes 1 or the press is
         * canceled.
         */
        @Override
        public void run() { // in UI thread
            if (_canceled)
                return;

            _touchDuration = SystemClock.elapsedRealtime() - _touchStart;
            float percent = getPercent();
            if (_touchDuration > MIN_DELAY) {
                if (null == _ring) {
                    // The ring is placed at this tick's pointer position and is not moved
                    // afterwards.
                    addRing((int)_lastX, (int)_lastY);
                }

                _ring.setPercent(percent);

            }
            if  (percent > 1)
                return;

            _handler.postDelayed(this, POST_DELAY);
        }

        private boolean isDisabled() {
            // MODE_AUTO follows the global delay, where 0 or less turns the feature off.
            if (MODE_AUTO == _selfDelay)
                return GlobalDelay <= 0;

            return MODE_DISABLED == _selfDelay;
        }

        private void resetTouch() { // emulate scroll but view moves in background
            long eventTime = SystemClock.uptimeMillis();
            // An x of -10000 lies far outside the view, so the view sees the pointer outside its
            // bounds. The event also passes through this listener's move branch, which cancels
            // again.
            MotionEvent move = MotionEvent.obtain(eventTime, eventTime,
                    MotionEvent.ACTION_MOVE, -10000, _lastY, 0);
            _parent.dispatchTouchEvent(move);
            move.recycle();
        }

        private float getPercent() {
            // Share of the delay elapsed: with MODE_AUTO and a 2000 ms global delay, 500 ms gives
            // 0.25; MODE_DISABLED always reports 1.
            return (float)(MODE_AUTO == _selfDelay ? _touchDuration / GlobalDelay : (MODE_DISABLED == _selfDelay ? 1 : _touchDuration / _selfDelay));
        }

        private void cancel() {
            _canceled = true;
            removeRing();
        }

        private void removeRing() {
            if (null != _ring) {
                _rl.removeView(_ring);
                _ring = null;
            }
        }

        private void addRing(int x, int y) { // in UI thread
            removeRing();

            int [] viewLocation = new int[2];
            _parent.getLocationInWindow(viewLocation);

            _ring = new Ring(_parent.getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RING_SIZE, RING_SIZE);
            // Converts view-local coordinates to window coordinates and centers the 100 px ring on
            // them; a view at x 40 touched at x 70 gives a left margin of 60.
            lp.leftMargin += viewLocation[0] + x - RING_SIZE / 2;
            lp.topMargin += viewLocation[1] + y - RING_SIZE / 2;

            _rl.addView(_ring, lp);
        }
    }
}
