/*
 * Persists per-service availability pauses as SharedPreferences longs keyed "ws_" plus the service
 * ID. A single main-thread timer resumes each pause when its time arrives. remember and forget
 * store or drop a pause and then re-arm the timer. When the timer fires, resumeDue posts an enable
 * request for each overdue service. done then drops the stored pause if needed, notifies
 * listeners, and re-arms. The resuming set, the listener list and the timer are meant to be used
 * from the main thread only.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.TaxiSoftApp;

/** Availability snoozes are persisted, and a timer resumes them once they come due. */
public final class AvailabilityPause {
    /** One hour, in milliseconds. */
    public static final long HOUR = 3_600_000L;

    private final TaxiSoftApp app;
    private final SharedPreferences prefs;
    /**
     * Every callback and timer runs on the main looper, so the unsynchronized set and list are
     * touched from that one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Service IDs with an enable request in flight, so a tick during the request does not send a
     * second one.
     */
    private final Set<Integer> resuming = new HashSet<>();
    private final List<Runnable> listeners = new ArrayList<>();
    /**
     * A single Runnable instance, so removeCallbacks in schedule can cancel the pending tick.
     */
    private final Runnable tick = this::resumeDue;

    private static AvailabilityPause instance;

    private AvailabilityPause(TaxiSoftApp app) {
        this.app = app;
        prefs = app.getSharedPreferences("AvailabilityPause", Context.MODE_PRIVATE);
    }

    /**
     * Only the first app passed in is kept; later calls return the same instance.
     */
    public static synchronized AvailabilityPause of(TaxiSoftApp app) {
        if (instance == null) {
            instance = new AvailabilityPause(app);
        }
        return instance;
    }

    /**
     * When a snooze comes due: one calendar day later in the given zone for "rest of the day",
     * otherwise one hour later.
     */
    public static long resumeAt(long now, boolean untilTomorrow, TimeZone zone) {
        // Calendar days are added in the zone rather than 24 hours, so a daylight-saving change
        // still lands at the same local time.
        return untilTomorrow ? WeekBars.addDays(now, 1, zone) : now + HOUR;
    }

    public void addListener(Runnable listener) {
        // Prevents duplicates, so each listener runs once per completed resume.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public long pausedUntil(int serviceId) {
        // Zero means no stored pause.
        return prefs.getLong(key(serviceId), 0L);
    }

    /** Persists a pause for one service and (re)arms the timer that puts it back online. */
    public void remember(int serviceId, long until) {
        prefs.edit().putLong(key(serviceId), until).apply();
        schedule();
    }

    public void forget(int serviceId) {
        prefs.edit().remove(key(serviceId)).apply();
        schedule();
    }

    /** Resumes every pause that has come due; runs on the main thread. */
    public void resumeDue() {
        // Calls from other threads are reposted so the shared set is only read and written on the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::resumeDue);
            return;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Skips keys that do not belong to pauses, and values of any other type.
            if (!entry.getKey().startsWith("ws_") || !(entry.getValue() instanceof Long)) {
                continue;
            }
            int serviceId;
            try {
                serviceId = Integer.parseInt(entry.getKey().substring(3));
            } catch (NumberFormatException ignored) {
                continue;
            }
            // Example: a pause stored until 10:00 and checked at 10:00:01 is resumed, unless its
            // request is still pending.
            if ((Long) entry.getValue() <= now && !resuming.contains(serviceId)) {
                resume(serviceId);
            }
        }
        // Re-arms even when nothing was due, so a skipped resume is retried.
        schedule();
    }

    private void resume(int serviceId) {
        // Returning early leaves the stored pause in place; the schedule call that follows in
        // resumeDue retries in a minute or more.
        if (!ShiftsApi.isAvailable(app)) {
            return;
        }
        String sid;
        try {
            sid = app.getCurrentSID();
        } catch (RuntimeException ignored) {
            return;
        }
        if (sid == null || sid.isEmpty()) {
            return;
        }
        // Marked before the request so a tick during the request skips this service.
        resuming.add(serviceId);
        ShiftsApi api = new ShiftsApi(app);
        api.request("POST", "/api/workday/availability",
                EpisodeWindows.toggleBody(serviceId, true),
                new ShiftsApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        AvailabilityPause.this.done(serviceId, api, true);
                    }

                    @Override
                    public void onError(String message) {
                        // Keep the local snooze for a later retry, unless the server says resuming
                        // can never succeed: the service is missing (NOT_FOUND), availability is
                        // managed by an admin (MANAGED_BY_ADMIN), or windows are not supported
                        // (WINDOWS_NOT_SUPPORTED).
                        boolean visited = message != null && (message.contains("NOT_FOUND")
                                || message.contains("Not Found")
                                || message.contains("MANAGED_BY_ADMIN")
                                || message.contains("WINDOWS_NOT_SUPPORTED"));
                        AvailabilityPause.this.done(serviceId, api, visited);
                    }
                });
    }

    /**
     * keepForgetting true removes the stored pause; false keeps it for the next tick.
     */
    private void done(int serviceId, ShiftsApi api, boolean keepForgetting) {
        main.post(() -> {
            resuming.remove(serviceId);
            api.close();
            if (keepForgetting) {
                prefs.edit().remove(key(serviceId)).apply();
            }
            // Iterates over a copy so a listener can remove itself while running.
            for (Runnable listener : new ArrayList<>(listeners)) {
                listener.run();
            }
            schedule();
        });
    }

    private void schedule() {
        // Cancels any earlier tick, so only one timer is ever pending.
        main.removeCallbacks(tick);
        long nearest = Long.MAX_VALUE;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith("ws_") && entry.getValue() instanceof Long) {
                nearest = Math.min(nearest, (Long) entry.getValue());
            }
        }
        if (nearest == Long.MAX_VALUE) {
            return;
        }
        // Overdue pauses, such as one whose resume failed, are retried no sooner than 60 s.
        long delay = Math.max(60_000L, nearest - System.currentTimeMillis() + 1_000L);
        if (nearest > System.currentTimeMillis()) {
            // Future pauses fire one second after they come due. Example: due in 5 s gives a 6 s
            // delay.
            delay = nearest - System.currentTimeMillis() + 1_000L;
        }
        main.postDelayed(tick, delay);
    }

    private static String key(int serviceId) {
        return "ws_" + serviceId;
    }
}
