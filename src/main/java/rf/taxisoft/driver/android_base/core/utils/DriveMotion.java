package rf.taxisoft.driver.android_base.core.utils;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Single gated decision: is the driver moving?
 *
 * <p>MOVING needs a sustained run of fast fixes; STANDING needs a slower-than-walking period; in between
 * HOLDS the last state (no flapping). A no-fix watchdog parks the gate after a minute of silence.</p>
 */
public final class DriveMotion {

    // km/h -> m/s
    static final float MOVING_MPS = 2.777778f;   // >10 km/h is motion
    static final float STANDING_MPS = 1.388889f; // <5 km/h (walking) is standing
    static final int MOVING_FIXES = 2;           // sustained fast fixes to cross into MOVING
    static final long STANDING_MS = 8_000;       // sustained slow time to cross into STANDING
    static final long NO_FIX_MS = 60_000;        // watchdog: a minute without a fix => parked

    public interface Listener {
        /** Parked is reported as isMoving == false. */
        void onDriveMotion(boolean isMoving);
    }

    /** Pure gate state machine. All times are monotonic elapsed-realtime milliseconds. */
    static final class Gate {
        boolean moving;
        private int fast;
        private long slowSince = -1;
        private long lastFixAt = -1;

        /** @return whether the gate is still moving */
        boolean fix(float mps, long nowMs) {
            lastFixAt = nowMs;
            // Negative speed means unknown: the fix still feeds the watchdog but leaves the
            // counters alone.
            if (mps < 0) return tick(nowMs);
            if (mps > MOVING_MPS) {
                slowSince = -1;
                // With MOVING_FIXES 2, two consecutive fixes above 10 km/h set moving; any slower
                // fix resets the count.
                if (++fast >= MOVING_FIXES) moving = true;
            } else {
                fast = 0;
                if (mps < STANDING_MPS) {
                    // Keep the first slow timestamp, so STANDING_MS runs from the start of the
                    // slow period.
                    if (slowSince < 0) slowSince = nowMs;
                } else {
                    // Between 5 and 10 km/h the slow run restarts and fast stays 0, so neither
                    // transition progresses.
                    slowSince = -1; // dead band: HOLD
                }
            }
            return tick(nowMs);
        }

        /** @return whether the gate is still moving (no-fix watchdog, call on an armed timer) */
        boolean tick(long nowMs) {
            // tick can only stop motion; only fix() can start it.
            if (!moving) return false;
            boolean stoppedLong = slowSince >= 0 && nowMs - slowSince >= STANDING_MS;
            boolean fixTimeout = lastFixAt >= 0 && nowMs - lastFixAt >= NO_FIX_MS;
            if (stoppedLong || fixTimeout) {
                moving = false;
                // Clear the counters so a new MOVING needs a fresh run of fast fixes.
                fast = 0;
                slowSince = -1;
            }
            return moving;
        }

        /** Delay until the next watchdog check, or -1 when parked. */
        long nextCheckIn(long nowMs) {
            if (!moving) return -1;
            long silenceAt = lastFixAt + NO_FIX_MS;
            long standAt = slowSince >= 0 ? slowSince + STANDING_MS : silenceAt;
            // Earliest deadline: lastFixAt 1000 and slowSince 5000 give 61000 and 13000, so at
            // 6000 this returns 7000.
            return Math.max(0, Math.min(silenceAt, standAt) - nowMs);
        }
    }

    private DriveMotion() {
    }

    private static final Gate gate = new Gate();
    private static final List<Listener> listeners = new ArrayList<>();
    private static final Runnable check = DriveMotion::check;

    private static Handler main;
    private static Location previous;

    public static boolean isMoving() {
        return gate.moving;
    }

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Feed raw GPS provider fixes; other providers are ignored. */
    public static void onLocation(Location locationFromGps) {
        if (locationFromGps == null) return;
        if (!"gps".equals(locationFromGps.getProvider())) return;
        // Gate state is touched only on the main thread; off-thread fixes are copied and reposted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Location copy = new Location(locationFromGps);
            handler().post(() -> onLocation(copy));
            return;
        }
        // Drop duplicate or out-of-order fixes by elapsed realtime.
        if (previous != null
                && locationFromGps.getElapsedRealtimeNanos() <= previous.getElapsedRealtimeNanos()) return;
        long now = SystemClock.elapsedRealtimeNanos();
        // Ignore fixes older than 10 s.
        if (now - locationFromGps.getElapsedRealtimeNanos() > STALE_NANOS) return;

        float mps = speed(locationFromGps, previous);
        previous = new Location(locationFromGps);

        boolean was = gate.moving;
        gate.fix(mps, SystemClock.elapsedRealtime());
        changed(was);
    }

    /** Reported GPS speed if present, otherwise speed derived from consecutive fixes; -1 when unknown. */
    static float speed(Location current, Location last) {
        if (current.hasSpeed()) return current.getSpeed();
        if (last == null) return -1;
        double dt = (current.getElapsedRealtimeNanos() - last.getElapsedRealtimeNanos()) / 1e9;
        // Derive speed only from fixes 0.5 to 5 s apart, e.g. 30 m over 2 s gives 15 m/s.
        if (dt < 0.5 || dt > 5) return -1;
        return (float) (current.distanceTo(last) / dt);
    }

    private static void check() {
        boolean was = gate.moving;
        gate.tick(SystemClock.elapsedRealtime());
        changed(was);
    }

    private static void changed(boolean was) {
        Handler h = handler();
        // Keep at most one pending watchdog check by removing the old one before rescheduling.
        h.removeCallbacks(check);
        long wait = gate.nextCheckIn(SystemClock.elapsedRealtime());
        // Waits at least 100 ms, so an already-due deadline does not loop immediately.
        if (wait >= 0) h.postDelayed(check, Math.max(100, wait));
        if (was != gate.moving) {
            // Iterating a copy lets listeners add or remove listeners during the callback.
            for (Listener listener : new ArrayList<>(listeners)) listener.onDriveMotion(gate.moving);
        }
    }

    private static Handler handler() {
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }

    private static final long STALE_NANOS = 10_000_000_000L;
}
