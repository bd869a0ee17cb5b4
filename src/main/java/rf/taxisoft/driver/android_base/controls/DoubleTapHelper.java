/*
 * Tells single clicks from double clicks. The first click arms a timer set to the system
 * double-tap timeout. A second click before the timer runs reports a double tap if its arguments
 * equal the first, otherwise a single tap for the new arguments. If the timer runs out, the stored
 * first click is reported as a single tap.
 */
package rf.taxisoft.driver.android_base.controls;

import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class DoubleTapHelper {
    public interface IClickArgs {
    }

    public static class ListClickArgs implements IClickArgs {
        private View _view;
        private int _pos;
        private long _id;

        /**
         * view must not be null, since equals and hashCode call into it.
         */
        public ListClickArgs(View view, int pos, long id) {
            _view = view;
            _pos = pos;
            _id = id;
        }

        public View getView() {
            return _view;
        }
        public int getPosition() {
            return _pos;
        }
        public long getId() {
            return _id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ListClickArgs args = (ListClickArgs) o;

            if (_id != args._id) return false;
            if (_pos != args._pos) return false;
            if (!_view.equals(args._view)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines view, position and id with the usual 31 multiplier, folding the long id
            // into an int by xoring its two halves.
            int result = _view.hashCode();
            result = 31 * result + _pos;
            result = 31 * result + (int) (_id ^ (_id >>> 32));
            return result;
        }
    }

    private boolean _doubleTapReady = false;
    private IClickArgs _lastArgs;
    private Runnable _callback = new Runnable() {
        @Override
        public void run() {
            _doubleTapReady = false;
            onSingleTap(_lastArgs);
        }
    };
    /**
     * Bound to the looper of the thread that builds the helper, so the single-tap callback runs on
     * that thread.
     */
    private Handler _handler = new Handler();
    private int _timeout;

    public DoubleTapHelper() {
        _timeout = ViewConfiguration.getDoubleTapTimeout();
    }

    public abstract void onSingleTap(IClickArgs args);
    public abstract void onDoubleTap(IClickArgs args);

    public boolean onClick(IClickArgs args) {

        if (_doubleTapReady) {
            // Removing the timer here means the first click's single tap is never reported when a
            // different click follows.
            _handler.removeCallbacks(_callback);
            _doubleTapReady = false;
            if (_lastArgs != null && _lastArgs.equals(args))
                onDoubleTap(_lastArgs);
            else // click from another view, process as first click
                onSingleTap(args);
        }
        else {
            _doubleTapReady = true;
            _lastArgs = args;
            _handler.postDelayed(_callback, _timeout);
        }

        // Always reports the click as handled.
        return true;
    }
}
