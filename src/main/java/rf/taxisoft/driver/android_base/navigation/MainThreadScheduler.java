/*
 * Implements the navigation library's scheduler with one Handler on the main looper: the clock is
 * wall time, runOnHost runs the action inline when already on the main thread and posts it
 * otherwise, and postDelayed schedules it and returns a cancel handle.
 */
package rf.taxisoft.driver.android_base.navigation;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.lansania.navigation.NavigationCancellable;
import org.lansania.navigation.NavigationScheduler;

/** Runs navigation callbacks and timers on the main thread. */
final class MainThreadScheduler implements NavigationScheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public long nowMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public void runOnHost(Function0<Unit> action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.invoke();
        } else {
            handler.post(action::invoke);
        }
    }

    @Override
    public NavigationCancellable postDelayed(double delaySeconds, Function0<Unit> action) {
        // The same Runnable is posted and later removed, so cancelling removes exactly this
        // action.
        final Runnable runnable = action::invoke;
        // Seconds become rounded milliseconds, e.g. 1.5 gives 1500, and negative delays run
        // without delay.
        handler.postDelayed(runnable, Math.max(0L, Math.round(delaySeconds * 1_000)));
        return () -> handler.removeCallbacks(runnable);
    }
}
