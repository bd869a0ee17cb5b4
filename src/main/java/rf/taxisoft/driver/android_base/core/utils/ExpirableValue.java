/*
 * Caches a value computed by a callback and computes it again on the first request after a
 * timeout, measured in elapsed-realtime milliseconds.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.os.SystemClock;

import java.util.concurrent.Callable;

public class ExpirableValue<T> {
    private T _value;
    private Long _time;
    private final int _timeout;

    public ExpirableValue(int timeout) {
        _value = null;
        _time = null;
        _timeout = timeout;
    }

    public T getOrUpdate(Callable<T> callback) {
        final long currentTimeMs = SystemClock.elapsedRealtime();
        // Example: timeout 1000, loaded at 5000, stores expiry 6000; a call at 6000 still returns
        // the cache, one at 6001 reloads.
        if (_time == null || _time < currentTimeMs) {
            try {
                _time = currentTimeMs + _timeout;
                _value = callback.call();
            } catch (Exception ex) {
                // A failing callback clears the cache, so the next call tries again.
                reset();
                throw new RuntimeException("See internal", ex);
            }
        }
        return _value;
    }

    public void reset() {
        _value = null;
        _time = null;
    }
}
