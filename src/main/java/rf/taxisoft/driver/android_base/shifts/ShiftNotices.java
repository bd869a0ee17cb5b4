/*
 * Turns workday state changes into shift notices and keeps the navigation status line current. A
 * singleton subscribes to the app's workday on the UI thread. Each change is reduced to a shift id
 * and a code (0 off, 1 working, 2 paused), compared with the last seen pair, and turned into end,
 * start, pause or unpause notices. Each notice reloads shift details from the workday endpoints,
 * then shows a banner if the driver caused it through action or expect, or a popup sheet
 * otherwise. End notices wait for the completed history and summary and appear only once the car
 * is standing.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.CarInfo;
import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.core.GeoZone;
import rf.taxisoft.driver.android_base.core.Workday;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.DriveMotion;
import rf.taxisoft.driver.android_base.navigation.NavigationService;
import rf.taxisoft.driver.android_base.trips.TripData;
import rf.taxisoft.driver.android_base.views.SystemSheet;

/**
 * Shows banners and sheets when the driver's shift starts, pauses, resumes or ends,
 * and keeps the navigation status line in sync with the current shift.
 */
public final class ShiftNotices {
    /**
     * Single shared instance; attach creates it, and every later attach returns the same object.
     */
    private static ShiftNotices instance;
    /**
     * One-slot marker of the driver's own pending action: a newer expect overwrites an older one,
     * and mine clears it once it matches.
     */
    private static String expected; private static long expectedAt;
    /**
     * Matches one of several shift phrases, in the languages listed, at the start of a message
     * after optional whitespace, ignoring case with Unicode case folding.
     */
    private static final Pattern SERVER_TEXT = Pattern.compile(
            "^\\s*(your shift #\\d+|status of your shift #\\d+|ваша смена №\\s?\\d+|" +
                    "статус вашей смены №\\s?\\d+|\u10d7\u10e5\u10d5\u10d4\u10dc\u10d8 \u10ea\u10d5\u10da)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private final TaxiSoftApp app;
    private final ShiftsApi api;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps the key "action:id" to the time its notice was shown. Entries are never removed, so
     * noticeIfMissed treats any past notice as shown, while notice allows a repeat after ten
     * minutes.
     */
    private final Map<String, Long> shown = new HashMap<>();
    /**
     * Workday object currently listened to, and the task doing the listening; attach cancels the
     * task when it sees a different workday.
     */
    private Workday subscribed;
    private ITask<Void> subscription;
    /**
     * Until this time, state changes only refresh the baseline and show no notice.
     */
    private long baselineUntil;
    /**
     * Last seen shift id and code; a lastStatus of -1 means no state has been seen yet.
     */
    private int lastId, lastStatus = -1;

    private ShiftNotices(TaxiSoftApp app) { this.app = app; api = new ShiftsApi(app); }

    /** Creates the singleton on first use and (re)subscribes it to the app's current workday. */
    public static synchronized ShiftNotices attach(TaxiSoftApp app) {
        // ShiftClock is initialised once, together with the first instance.
        if (instance == null) { instance = new ShiftNotices(app); ShiftClock.init(app); }
        Workday w = app.workday();
        // Compares by identity. When the app hands out a new Workday object, the old listener is
        // cancelled before the new one is registered, so a change is not handled twice.
        if (instance.subscribed != w) {
            if (instance.subscription != null) instance.subscription.cancel();
            instance.subscribed = w;
            // The callback runs on the UI thread and calls the static instance, which never
            // changes once created.
            instance.subscription = w.onChanged().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
                @Override protected Void run(TaskResult<Void> result) { instance.changed(); return null; } });
        }
        return instance;
    }
    /**
     * Null until attach has run once.
     */
    public static ShiftNotices get() { return instance; }

    /** Marks the next notice for this action, within 90 seconds, as caused by the driver. */
    public static synchronized void expect(String action) {
        expected = action; expectedAt = System.currentTimeMillis();
    }
    /**
     * True only for the expected action within 90 seconds of expect, and a match consumes the
     * marker. Example: expect("pause") at 0 s, then mine("pause") at 30 s is true, and a second
     * mine("pause") is false.
     */
    private static synchronized boolean mine(String action) {
        boolean ok = action.equals(expected) && System.currentTimeMillis() - expectedAt < 90_000L;
        if (ok) expected = null; return ok;
    }

    /**
     * Returns false for null; although find is used, the anchor in the pattern still requires the
     * phrase at the start after optional whitespace.
     */
    public static boolean isServerShiftText(String msg) {
        return msg != null && SERVER_TEXT.matcher(msg).find();
    }

    /**
     * refreshState maps server status values 1 and 2 onto the same codes, so both sources compare
     * directly in transition.
     */
    private static int code(Workday w) {
        if (w.status() == Objects.WorkdayStatus.WORKS) return 1;
        if (w.status() == Objects.WorkdayStatus.PAUSE) return 2;
        return 0;
    }

    private void changed() {
        Workday w = app.workday(); int id = w.id(), code = code(w);
        long now = System.currentTimeMillis();
        // The first state, and any change within 5 seconds of it, only sets the baseline
        if (lastStatus < 0 || now < baselineUntil) {
            // Example: the first change at 0 s sets the baseline and opens the window until 5 s; a
            // change at 3 s just overwrites the baseline; a change at 6 s goes to transition.
            if (lastStatus < 0) baselineUntil = now + 5_000L;
            lastId = id; lastStatus = code; status(); return;
        }
        transition(id, code);
    }

    /**
     * Stores the new pair before emitting notices, so a later change event for the same state
     * returns early.
     */
    private void transition(int id, int code) {
        boolean wasActive = lastStatus == 1 || lastStatus == 2;
        int oldId = lastId;
        // Unchanged pair: nothing is shown and the status line is left as it is.
        if (id == oldId && code == lastStatus) return;
        lastId = id; lastStatus = code;
        // An active shift ends when the code drops to 0 or a different id appears. Example: going
        // from id 7 paused to id 8 working gives end for 7, then start for 8.
        if (wasActive && (code == 0 || id != oldId)) notice("end", oldId);
        // Going from off to paused emits nothing, because pause and unpause both require the same,
        // already active shift.
        if (code == 1 && (!wasActive || id != oldId)) notice("start", id);
        else if (code == 2 && oldId == id && wasActive) notice("pause", id);
        else if (code == 1 && oldId == id && wasActive) notice("unpause", id);
        status();
    }

    /** Applies an action the driver just performed, showing its notice if none was shown yet. */
    public void local(String action, int id) {
        // Forces the local state to off, which emits end for the last active shift. It then shows
        // end for the given id unless an end notice for that id was ever shown.
        if ("end".equals(action)) {
            transition(0, 0); noticeIfMissed("end", id); return;
        }
        refreshState(action, id);
    }

    private void noticeIfMissed(String action, int id) {
        if (!shown.containsKey(action + ":" + id)) notice(action, id);
    }

    /**
     * Reads the current workday from the server instead of waiting for the workday object to
     * change; a failed request is ignored.
     */
    private void refreshState(String action, int id) {
        api.request("GET", "/api/workday/current", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONObject w = TripData.data(response).optJSONObject("workday");
                int nid = w == null ? 0 : w.optInt("id");
                int st = w == null ? 0 : w.optInt("status");
                // Server status values other than 1 and 2 count as off, as in code.
                transition(nid, st == 1 || st == 2 ? st : 0);
                // If the server reports no shift, the notice uses the id the driver acted on.
                noticeIfMissed(action, nid == 0 ? id : nid);
            } @Override public void onError(String message) {}
        });
    }

    /**
     * The key is recorded before any request, so a failed load still blocks a repeat for ten
     * minutes (600000 ms); the self marker is also consumed here.
     */
    private void notice(String action, int id) {
        String key = action + ":" + id; long now = System.currentTimeMillis();
        Long at = shown.get(key); if (at != null && now - at < 600_000L) return;
        shown.put(key, now); boolean self = mine(action);
        JSONArray catalog = app.workerServices().snapshot().services();
        // End notices take a separate path through the completed history and the summary.
        if ("end".equals(action)) { ended(id, self, catalog); return; }
        api.request("GET", "/api/workday/current", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                ShiftInfo info = ShiftInfo.fromCurrent(app, response, catalog);
                // Falls back to the requested id when the response carries none.
                if (info.id == 0) info.id = id;
                if (!info.classes.isEmpty()) { show(action, self, info); return; }
                // Fall back to the active history entry for the shift's classes
                api.request("GET", "/api/workday/history?status=active&limit=5", null,
                        new ShiftsApi.Callback() {
                            @Override public void onSuccess(JSONObject hr) {
                                JSONArray rows = TripData.data(hr).optJSONArray("items");
                                // Takes the first of up to five active entries whose workday_id
                                // (or id, when workday_id is missing) equals the shift id; with no
                                // match, the classes stay empty.
                                for (int i = 0; rows != null && i < rows.length(); i++) {
                                    JSONObject row = rows.optJSONObject(i);
                                    if (row != null
                                            && row.optInt("workday_id", row.optInt("id")) == info.id) {
                                        info.classes = ShiftInfo.historyClasses(row); break;
                                    }
                                }
                                show(action, self, info);
                            }
                            @Override public void onError(String m) { show(action, self, info); }
                        });
            } @Override public void onError(String message) {
                // Without server data, only the id is known, plus a status guessed from the
                // action.
                ShiftInfo info = new ShiftInfo(); info.id = id;
                info.status = "pause".equals(action) ? 2 : 1;
                show(action, self, info);
            }
        });
    }

    /** Own actions get a banner, actions made elsewhere a popup sheet. */
    private void show(String action, boolean self, ShiftInfo info) {
        Context c = app;
        // The subtitle joins the shift classes and the planned end with " · "; either part may be
        // empty.
        String until = info.planEnd() > 0 ? c.getString(R.string.shift_until, ShiftClock.hhmm(info.planEnd())) : "";
        if (!info.classes.isEmpty())
            until = until.isEmpty() ? info.classes : info.classes + " · " + until;
        // Any other action shows nothing; end never reaches here because notice handles it
        // separately.
        switch (action) {
            case "start":
                if (self) {
                    String title = c.getString(R.string.shift_started_title, info.id);
                    banner(R.drawable.ic_ui_check, Ui.GREEN, title, until,
                            () -> app.addPopupView(ShiftSheets.started(info, car(), city())));
                } else app.addPopupView(ShiftSheets.started(info, car(), city())); break;
            case "pause":
                // The remaining pause is given in minutes, possibly fractional, and converted to
                // milliseconds, e.g. 2.5 becomes 150000. A negative value means unknown and gives
                // no text.
                String left = info.pauseLeftMinutes >= 0
                        ? c.getString(R.string.shift_pause_left,
                        ShiftClock.span(c, (long) (info.pauseLeftMinutes * 60_000.0))) : "";
                // A pause made elsewhere opens a sheet whose button sends unpause for this shift
                // through action.
                if (self) banner(R.drawable.ic_ui_pause, Ui.YELLOW,
                        c.getString(R.string.shift_banner_paused), left, null);
                else app.addPopupView(ShiftSheets.paused(info, () -> action("unpause", info.id)));
                break;
            case "unpause":
                if (self) banner(R.drawable.ic_ui_play, Ui.GREEN,
                        c.getString(R.string.shift_banner_resumed), until, null);
                else app.addPopupView(ShiftSheets.resumed(info)); break;
        }
    }

    private void ended(int id, boolean self, JSONArray catalog) {
        // Starts the first of up to three history loads.
        loadEnded(id, self, 0);
    }

    private void loadEnded(int id, boolean self, int attempt) {
        api.request("GET", "/api/workday/history?status=completed&limit=5&offset=0", null,
                new ShiftsApi.Callback() {
                    @Override public void onSuccess(JSONObject r) {
                        JSONArray rows = TripData.data(r).optJSONArray("items");
                        JSONObject row = null;
                        for (int i = 0; rows != null && i < rows.length(); i++) {
                            JSONObject it = rows.optJSONObject(i);
                            // With no id, the first returned row is taken; otherwise the row whose
                            // workday_id, or id, matches.
                            if (it != null && (id == 0 || it.optInt("workday_id", it.optInt("id")) == id)) {
                                row = it;
                                break;
                            }
                        }
                        // The finished shift may not be in the history yet: retry twice
                        if (row == null && attempt < 2) {
                            // Attempts 0, 1 and 2 give at most three requests about 1.5 s apart;
                            // after that, an empty ShiftInfo carrying the given id is used.
                            handler.postDelayed(() -> loadEnded(id, self, attempt + 1), 1_500L);
                            return;
                        }
                        ShiftInfo info = row == null ? new ShiftInfo() : ShiftInfo.fromHistory(app, row);
                        if (info.id == 0) info.id = id;
                        int reportId = info.id;
                        // byOther is the inverse of self, and the preview opens the report for the
                        // resolved id. On a request error, no preview is offered.
                        loadFinish(info, !self,
                                () -> app.getMainNavigationController().showShiftReport(reportId));
                    }
                    @Override public void onError(String message) {
                        ShiftInfo info = new ShiftInfo(); info.id = id;
                        loadFinish(info, !self, null);
                    }
                });
    }

    private void loadFinish(ShiftInfo info, boolean byOther, Runnable onPreview) {
        // With no known id, the summary is requested without a query.
        String query = info.id > 0 ? "?workday_id=" + info.id : "";
        api.request("GET", "/api/workday/summary" + query, null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                ShiftSummary summary = ShiftSummary.from(TripData.data(response));
                // The summary is used only if it belongs to this shift or the id is unknown;
                // otherwise a plain ended sheet is shown.
                boolean ready = summary != null && (info.id == 0 || summary.workdayId == info.id);
                SystemSheet.Popup popup = ready
                        ? ShiftFinish.sheet(info, summary, byOther, onPreview)
                        : ShiftSheets.ended(info, byOther, onPreview);
                whenStanding(popup);
            }
            @Override public void onError(String message) {
                whenStanding(ShiftSheets.ended(info, byOther, onPreview));
            }
        });
    }

    /** Shows the popup at once, or as soon as the car stops moving. */
    private void whenStanding(SystemSheet.Popup popup) {
        if (!DriveMotion.isMoving()) { app.addPopupView(popup); return; }
        // The listener removes itself on the first stop event, so the popup is added once; events
        // reporting movement are ignored.
        DriveMotion.addListener(new DriveMotion.Listener() {
            @Override public void onDriveMotion(boolean moving) {
                if (moving) return;
                DriveMotion.removeListener(this);
                app.addPopupView(popup);
            }
        });
    }

    /** Sends a shift action to the server; on success refreshes the workday and applies it locally. */
    public void action(String action, int id) {
        JSONObject body = new JSONObject();
        // If the body cannot be built, nothing is sent and no error is shown.
        try { body.put("action", action).put("workday_id", id); } catch (Exception e) { return; }
        // Marked before sending, so the notice this change triggers counts as the driver's own.
        expect(action);
        api.request("POST", "/api/workday/action", body, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // The refresh may trigger changed, while local applies the action at once. Both
                // paths pass through notice, whose ten-minute key stops a second notice for the
                // same action and id.
                app.workday().refresh(); local(action, id);
            }
            @Override public void onError(String message) {
                // The retry on the error sheet calls action again with the same arguments, which
                // also renews the self marker.
                app.addPopupView(ShiftSheets.error(app.getString(R.string.shift_error_action_title),
                        message, () -> action(action, id), null, null));
            }
        });
    }

    private void banner(int icon, int renowned, String title, String text, Runnable click) {
        ShiftBanner.show(app.getMainActivity(), icon, renowned, title, text, click);
    }

    private String car() {
        try {
            // A missing driver value or a cast failure is caught and yields an empty string.
            CarInfo info = ((DriverInfo) app.getDriverInfo().getValue()).getCurrentCar();
            if (info == null) return "";
            String line = (info.getName() == null ? "" : info.getName());
            String number = info.getNumber() == null ? "" : info.getNumber();
            // Joins name and number with " · " and trims; e.g. name "Sedan" with an empty number
            // gives "Sedan".
            return (line + (number.isEmpty() ? "" : " · " + number)).trim();
        } catch (RuntimeException e) { return ""; }
    }
    private String city() {
        try {
            GeoZone zone = (GeoZone) app.getCurrentZone().getValue();
            // Empty when no zone, or no zone name, is known.
            return zone != null && zone.getName() != null ? zone.getName() : "";
        } catch (RuntimeException e) { return ""; }
    }

    /**
     * Re-renders the status line so its text comes from the new locale's resources.
     */
    public void languageChanged() { status(); }

    /** Updates the navigation status line, unless the worker is known to have no shifts. */
    private void status() {
        WorkerCapabilities.Snapshot snapshot = app.workerServices().snapshot();
        // Before capabilities are ready, the status is still updated; only a ready snapshot
        // without shifts suppresses it.
        if (snapshot.ready && !snapshot.hasShifts) return;
        // A known off state needs no request; lastStatus -1, before any change, still asks the
        // server.
        if (lastStatus == 0) { NavigationService.setStatus(app, app.getString(R.string.shift_status_off)); return; }
        api.request("GET", "/api/workday/current", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                ShiftInfo info = ShiftInfo.fromCurrent(app, response, null);
                if (!info.active()) { NavigationService.setStatus(app, app.getString(R.string.shift_status_off)); return; }
                long end = info.planEnd();
                // A pause takes precedence over a planned end, which takes precedence over the
                // start time.
                String text = info.paused() ? app.getString(R.string.shift_status_paused)
                        : end > 0 ? app.getString(R.string.shift_status_until, ShiftClock.hhmm(end))
                        : app.getString(R.string.shift_status_since, ShiftClock.hhmm(info.start));
                NavigationService.setStatus(app, text);
            }
            @Override public void onError(String message) {}
        });
    }
}
