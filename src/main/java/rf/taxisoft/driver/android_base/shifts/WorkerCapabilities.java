/*
 * Holds the current worker's service catalog for the app and tells listeners when it changes.
 * refresh() starts a GET for the catalog under the current session ID. acceptCatalog() validates
 * the reply and swaps in a new immutable Snapshot, whose flags come from
 * WorkerServiceCapabilities. A generation counter, bumped by reset(), refresh() and each accepted
 * catalog, lets callbacks from superseded requests drop out. The public mutating methods re-post
 * themselves to the main looper, so the fields without volatile are updated there.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.TaxiSoftApp;

/** Caches the worker service catalog and notifies listeners when it changes. */
public final class WorkerCapabilities {
    /**
     * Flags stay false until a catalog has been accepted, so callers can't confuse an unloaded
     * catalog with an empty one.
     */
    public static final class Snapshot {
        private final JSONArray services;
        public final boolean ready;
        public final boolean hasShifts;
        public final boolean hasEpisodes;
        public final boolean hasServices;

        private Snapshot(JSONArray services, boolean ready) {
            this.services = services;
            this.ready = ready;
            WorkerServiceCapabilities caps = new WorkerServiceCapabilities(services);
            hasShifts = ready && caps.hasShifts;
            hasEpisodes = ready && caps.hasEpisodes;
            hasServices = ready && caps.hasServices;
        }

        public JSONArray services() {
            try {
                // Re-parsing hands out a separate array, so callers can't alter the cached
                // catalog; a parse failure yields an empty array.
                return new JSONArray(services.toString());
            } catch (Exception ignored) {
                return new JSONArray();
            }
        }
    }

    private final TaxiSoftApp app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> listeners = new ArrayList<Runnable>();
    private volatile Snapshot snapshot = new Snapshot(new JSONArray(), false);
    /**
     * The session ID the current snapshot or in-flight request belongs to; "" means none.
     */
    private volatile String session = "";
    private volatile String error;
    private ShiftsApi api;
    private boolean loading;
    private int generation;
    /**
     * Load time used for the 30-second freshness window in refresh().
     */
    private long loadedAt;

    public WorkerCapabilities(TaxiSoftApp app) {
        this.app = app;
    }

    /**
     * A null value or a runtime failure from the app both count as no session.
     */
    private String sid() {
        try {
            String value = app.getCurrentSID();
            return value == null ? "" : value;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    public String error() {
        return error;
    }

    public void addListener(Runnable listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void changed() {
        // Iterating a copy lets a listener add or remove listeners while being notified.
        ArrayList<Runnable> copy = new ArrayList<Runnable>(listeners);
        for (Runnable listener : copy) {
            listener.run();
        }
    }

    public void reset() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::reset);
            return;
        }
        // Bumping the generation makes the callbacks of any request still in flight return without
        // effect.
        generation++;
        loading = false;
        loadedAt = 0L;
        session = "";
        error = null;
        snapshot = new Snapshot(new JSONArray(), false);
        if (api != null) {
            api.close();
            api = null;
        }
        changed();
    }

    public void refresh(boolean force) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> refresh(force));
            return;
        }
        if (!ShiftsApi.isAvailable(app)) {
            return;
        }
        final String requestedSid = sid();
        if (requestedSid.isEmpty()) {
            return;
        }
        boolean sameSession = session.equals(requestedSid);
        // Unless forced, a repeat for the same session is skipped while loading or while a ready
        // catalog is under 30 seconds old. A different session always starts a new request, even
        // if one is loading.
        if (!force && sameSession && (loading || snapshot.ready && System.currentTimeMillis() - loadedAt < 30000L)) {
            return;
        }
        // The previous request is closed before starting a new one, so only one ShiftsApi is held
        // at a time.
        if (api != null) {
            api.close();
            api = null;
        }
        session = requestedSid;
        loading = true;
        error = null;
        final int requestGeneration = ++generation;
        api = new ShiftsApi(app);
        api.request("GET", "/api/workday/availability", null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject payload) {
                if (requestGeneration != generation) {
                    return;
                }
                // If the session changed after the request was sent, the reply is dropped and no
                // listeners are called.
                if (!requestedSid.equals(sid())) {
                    loading = false;
                    return;
                }
                acceptCatalog(payload, requestedSid);
            }

            @Override
            public void onError(String message) {
                if (requestGeneration != generation) {
                    return;
                }
                loading = false;
                if (!requestedSid.equals(sid())) {
                    return;
                }
                error = message;
                if (api != null) {
                    api.close();
                    api = null;
                }
                changed();
            }
        });
    }

    /**
     * Also callable directly with an already fetched payload. It re-checks the session ID on the
     * main thread, because the session may have changed since the request began.
     */
    public void acceptCatalog(JSONObject payload, String requestedSid) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> acceptCatalog(payload, requestedSid));
            return;
        }
        if (requestedSid == null || requestedSid.isEmpty() || !requestedSid.equals(sid())) {
            return;
        }
        JSONObject data = payload.optJSONObject("data");
        // The items array may sit under a "data" object or at the top level of the payload.
        JSONArray services = (data != null ? data : payload).optJSONArray("items");
        if (services == null) {
            loading = false;
            error = "Unexpected service catalog response. Please retry.";
            if (api != null) {
                api.close();
                api = null;
            }
            changed();
            return;
        }
        // Bumping the generation here also voids callbacks of any other request that was started
        // under the older generation.
        generation++;
        session = requestedSid;
        loading = false;
        error = null;
        loadedAt = System.currentTimeMillis();
        snapshot = new Snapshot(services, true);
        if (api != null) {
            api.close();
            api = null;
        }
        changed();
        // Runs after listeners have seen the new snapshot.
        AvailabilityPause.of(app).resumeDue();
    }
}
