/*
 * Moves a run one step through the server. confirm shows a dialog first and perform skips it; both
 * go to preflight, which refetches the run, checks it still matches and still has a step, then
 * posts that step. For an arrival the post also carries a recent GPS fix. reload then fetches the
 * run again, resyncs navigation guidance and reports through Done. The busy flag covers the whole
 * chain and is cleared on every path that reaches done, so a request made meanwhile is dropped
 * without a callback.
 */
package rf.taxisoft.driver.android_base.trips;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import org.json.JSONObject;
import org.lansania.navigation.NavCoordinate;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.navigation.NavigatorChoice;
import rf.taxisoft.driver.android_base.navigation.TripNavigation;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/** Переводит рейс на следующий шаг, предварительно сверяя его актуальное состояние с сервером. */
public final class TripStep {
    /**
     * Receives the latest run, which may be null, and an error text; a null error means there is
     * nothing to report.
     */
    public interface Done { void done(JSONObject event, String error); }
    private final Context context;
    private final TaxiSoftApp app;
    private final ShiftsApi api;
    /**
     * True from the start of preflight until the final reload or a failure.
     */
    private boolean busy;

    public TripStep(Context context, TaxiSoftApp app, ShiftsApi api) {
        this.context = context;
        this.app = app;
        this.api = api;
    }

    public boolean isBusy() { return busy; }
    /**
     * The key has the form status:target_index:at_stop, e.g. "IN_PROGRESS:2:false", so any change
     * of status, target or stop flag gives a different key for navigation.
     */
    public static String legKey(JSONObject event) {
        JSONObject progress = TripData.object(event, "progress");
        return event.optString("status") + ":" + progress.optInt("target_index", -1) + ":" + progress.optBoolean("at_stop");
    }

    public static String title(Context context, JSONObject event) {
        return context.getString(R.string.trips_nav_title, TripData.value(event, "trip_id", "#" + event.optLong("id")), TripData.routeTitle(context, event));
    }

    /**
     * Guidance is started only on request, for a run in progress with a target that is not yet
     * guided, and the start is handed to NavigatorChoice as a callback; in every other case the
     * navigation is synced with the current target, null when none, and the leg key.
     */
    public static void syncGuidance(Context context, JSONObject event, boolean autoStart) {
        TripNavigation navigation = TripNavigation.get(context);
        TripData.Coordinate target = TripData.target(event);
        String status = event.optString("status");
        long runId = event.optLong("id");
        if (autoStart && "IN_PROGRESS".equals(status) && target != null && !navigation.isGuiding(runId)) {
            NavCoordinate nav = new NavCoordinate(target.latitude, target.longitude);
            NavigatorChoice.startWithRide(context, nav, () -> navigation.start(runId, title(context, event), nav, legKey(event)));
            return;
        }
        // True when the run is not in progress and TripActions.isOpen reports it as not open.
        boolean returnFlightFinished = !"IN_PROGRESS".equals(status) && !TripActions.isOpen(event);
        navigation.sync(runId, target == null ? null : new NavCoordinate(target.latitude, target.longitude), legKey(event), returnFlightFinished);
    }

    public void confirm(JSONObject event, boolean intentionallyFar, Done done) {
        // Dropped without feedback while busy or when there is no next step.
        if (busy || TripActions.nextStep(event).isEmpty()) return;
        if (TripActions.tooEarly(event, System.currentTimeMillis())) { done.done(null, context.getString(R.string.trips_too_early_start)); return; }
        String step = TripActions.nextStep(event);
        // The far-arrival wording takes priority over the step messages; other steps ask the
        // action label as a question.
        String message = intentionallyFar ? context.getString(R.string.trips_confirm_far)
            : "START".equals(step) ? context.getString(R.string.trips_confirm_start)
            : "FINISH".equals(step) ? context.getString(R.string.trips_confirm_finish) : TripActions.label(context, event) + "?";
        new AlertDialog.Builder(context, Ui.alertTheme())
            .setTitle(TripActions.label(context, event)).setMessage(message)
            .setNegativeButton(R.string.trips_keep_status, null)
            .setPositiveButton(intentionallyFar ? R.string.trips_confirm_arrival : R.string.trips_confirm,
                (dialog, which) -> preflight(event, intentionallyFar, done)).show();
    }

    public void perform(JSONObject event, Done done) {
        if (busy || TripActions.nextStep(event).isEmpty()) return;
        if (TripActions.tooEarly(event, System.currentTimeMillis())) { done.done(null, context.getString(R.string.trips_too_early_start)); return; }
        preflight(event, false, done);
    }

    private void preflight(JSONObject expected, boolean intentionallyFar, Done done) {
        // Set before the GET so repeated taps during the round trip are dropped.
        busy = true;
        long runId = expected.optLong("id");
        api.request("GET", "/api/pooling/runs/" + runId, null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONObject current = TripData.data(response); String step = TripActions.nextStep(current);
                // Aborts when the server copy is a different event by sameEvent, has no step left
                // or is too early; done receives the fresh copy so the screen can refresh.
                if (!TripActions.sameEvent(expected, current) || step.isEmpty() || TripActions.tooEarly(current, System.currentTimeMillis())) { busy = false; done.done(current, context.getString(R.string.trips_run_changed)); return; }
                JSONObject payload = new JSONObject();
                // expect carries the step computed from the fresh copy; GPS and confirm_far are
                // added only for ARRIVE.
                try { payload.put("expect", step); if ("ARRIVE".equals(step)) { addFreshGps(payload); if (intentionallyFar) payload.put("confirm_far", true); } }
                catch (Exception e) { busy = false; done.done(current, context.getString(R.string.trips_prepare_failed)); return; }
                api.request("POST", "/api/pooling/runs/" + runId + "/step", payload, new ShiftsApi.Callback() {
                    // Only a successful START asks reload to auto-start guidance; the POST
                    // response body is not used.
                    @Override public void onSuccess(JSONObject ignored) { reload(runId, "START".equals(step), null, done); }
                    @Override public void onError(String error) {
                        // RUN_NOT_AT_STOP on an arrival is treated as a question, not a failure:
                        // reload gets the copy from before the post so it can reopen confirmation
                        // with the far wording, and the server text is not passed to done.
                        boolean serverSaysTooFar = error.startsWith("RUN_NOT_AT_STOP:") && "ARRIVE".equals(step);
                        reload(runId, false, serverSaysTooFar ? current : null, (reloaded, reloadError) -> done.done(reloaded, reloadError != null ? reloadError : (serverSaysTooFar ? null : error)));
                    }
                });
            }
            @Override public void onError(String error) { busy = false; done.done(null, error); }
        });
    }

    private void reload(long runId, boolean autoStart, JSONObject pendingArrival, Done done) {
        api.request("GET", "/api/pooling/runs/" + runId, null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // busy is cleared before done and before a follow-up confirm so that confirm is
                // not blocked by it.
                busy = false; JSONObject fresh = TripData.data(response); syncGuidance(context, fresh, autoStart); done.done(fresh, null);
                // The dialog reopens only if the reloaded run is still the same event and still
                // expects ARRIVE.
                if (pendingArrival != null && TripActions.sameEvent(pendingArrival, fresh) && "ARRIVE".equals(TripActions.nextStep(fresh))) confirm(fresh, true, done);
            }
            // A failed reload is reported even when the step itself succeeded.
            @Override public void onError(String error) { busy = false; done.done(null, context.getString(R.string.trips_refresh_verify, error)); }
        });
    }

    private void addFreshGps(JSONObject payload) {
        // Fixes without a reported accuracy, or with accuracy over 100 metres, are not sent.
        try { Location location = app.getCurrentLocation(); if (location == null || !location.hasAccuracy() || location.getAccuracy() > 100) return;
            // Both times use elapsed realtime, so wall-clock changes do not affect the age;
            // 120000000000 ns is 120 s, negative ages are rejected, and any exception leaves the
            // payload without coordinates.
            long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
            if (age >= 0 && age <= 120000000000L) payload.put("latitude", location.getLatitude()).put("longitude", location.getLongitude()).put("accuracy", location.getAccuracy()); } catch (Exception ignored) {}
    }
}
