/*
 * Tracks ACTION_UP times in a sliding window and, once count of them fall inside the period,
 * clears the queue and shows a LockPopupView for lockTime.
 */
package rf.taxisoft.driver.android_base.utils;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.Queue;

import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.views.LockPopupView;

public class TouchCounter {
    private final TaxiSoftApp _app;
    private final int _periodMs;
    private final int _count;
    private final int _lockTime;
    private final Queue<Long> _queue;

    public TouchCounter(TaxiSoftApp app, int period, int count, int lockTime) {
        _app = app;
        // Period comes in seconds, e.g. 5 becomes 5000 ms.
        _periodMs = period * 1000;
        _count = count;
        _lockTime = lockTime;
        _queue = new LinkedList<>();
    }

    public void dispatchTouchEvent(MotionEvent ev) {
        if (MotionEvent.ACTION_UP == ev.getAction()) {
            long now = SystemClock.elapsedRealtime();
            long begin = now - _periodMs;

            Long item;
            while ((null != (item = _queue.peek()) && item <= begin)) _queue.poll();
            _queue.add(now);

            if (_queue.size() >= _count) {
                // Cleared so another lock needs a full new set of taps.
                _queue.clear();
                lock();
            }
        }
    }

    private void lock() {
        _app.addPopupView(new LockPopupView(_lockTime));
    }
}
