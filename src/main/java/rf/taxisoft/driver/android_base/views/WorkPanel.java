/*
 * Shows the driver's current work state on the home screen as a vertical stack of cards, and
 * carries out start, pause and availability actions against the shifts service. start() registers
 * listeners and calls reload(). reload() picks a Mode from the worker-capability snapshot, then
 * loadShift() or loadAvailability() chains GET requests whose results land in shared fields and
 * end in render(). render() throws away and rebuilds every child view from those fields, and calls
 * tick() to publish the status chip to the Host. A generation counter makes callbacks issued
 * before close() drop their results, and the busy flag disables controls while a POST is in
 * flight. Calls must pair start() with stop(), and the fold state is restored from and saved to
 * the "worker_screens" preferences.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.MainNavigationController;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.GoalProgress;
import rf.taxisoft.driver.android_base.controls.StandingOnly;
import rf.taxisoft.driver.android_base.controls.SwipeButton;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.CarInfo;
import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.core.GeoZone;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Workday;
import rf.taxisoft.driver.android_base.core.ZoneStatistic;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.OrderTypesHelper;
import rf.taxisoft.driver.android_base.navigation.VehicleSprite;
import rf.taxisoft.driver.android_base.order.Preorder;
import rf.taxisoft.driver.android_base.shifts.AvailabilityPause;
import rf.taxisoft.driver.android_base.shifts.AvailabilityPolicy;
import rf.taxisoft.driver.android_base.shifts.EpisodeWindows;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.shifts.ShiftGoal;
import rf.taxisoft.driver.android_base.shifts.ShiftInfo;
import rf.taxisoft.driver.android_base.shifts.ShiftNotices;
import rf.taxisoft.driver.android_base.shifts.ShiftRules;
import rf.taxisoft.driver.android_base.shifts.ShiftSheets;
import rf.taxisoft.driver.android_base.shifts.ShiftStarter;
import rf.taxisoft.driver.android_base.shifts.ShiftSummary;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.shifts.WorkSummary;
import rf.taxisoft.driver.android_base.shifts.WorkerCapabilities;
import rf.taxisoft.driver.android_base.shifts.WorkerServiceCapabilities;
import rf.taxisoft.driver.android_base.trips.RunSummary;
import rf.taxisoft.driver.android_base.trips.TripData;

public final class WorkPanel extends LinearLayout {
    /**
     * Period of both the reload poll and the chip/preorder tick: 30 000 ms, so 30 seconds.
     */
    private static final long POLL_MS = 30_000L;
    /**
     * Preference key in "worker_screens" that stores whether the on-shift card is folded; the
     * constructor reads it with a default of true, so a fresh install starts folded.
     */
    private static final String FOLD_KEY = "home_shift_folded";

    /**
     * Callbacks into the screen that embeds the panel: chip() receives the status chip on every
     * tick, openTrip() comes from the next-trip card, and more() from the button beside the plan
     * swipe.
     */
    public interface Host {
        void chip(String text, int color, int textColor, Runnable tap);

        /** Called after the fold settles. */
        default void heightChanged() {
        }

        void openTrip(long trip);

        void more();
    }

    /**
     * Continuation for the request helpers; it receives the payload after TripData.data has
     * unwrapped the response.
     */
    private interface Got {
        void got(JSONObject data);
    }

    /**
     * Chooses the render branch. LOADING lasts until the capability snapshot is ready. EXCHANGE is
     * used when ShiftsApi is unavailable. NONE is used when there are no services, or when no
     * episode service can be chosen.
     */
    private enum Mode {LOADING, EPISODES, SHIFTS, EXCHANGE, NONE}

    private final TaxiSoftApp app;
    private final ShiftsApi api;
    private final Host host;
    /**
     * Bound to the main looper, so the reloads, ticks and preorder checks posted here run on the
     * UI thread whichever thread fired the listener.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Looked up on each call rather than kept in a field; start() and stop() pass the same resume
     * instance to add and remove it.
     */
    private AvailabilityPause pauses() {
        return AvailabilityPause.of(app);
    }

    /**
     * Starts as LOADING so the first render shows the loading text until reload() decides
     * otherwise.
     */
    private Mode mode = Mode.LOADING;

    /**
     * Kept as fields so that stop() can remove exactly the instances that were posted or
     * registered. resume and services hop onto the handler first. services reloads only while
     * still LOADING, which is the state where reload() is waiting for the capability snapshot to
     * become ready.
     */
    private final Runnable poll = this::reload, tick = this::tick, resume = () -> handler.post(this::reload),
            services = () -> handler.post(() -> {
                if (mode == Mode.LOADING) reload();
            }),
            workdayLoad = this::reload, checkPreorder = this::checkPreorder;

    /**
     * Subscriptions made in start(); they stay null if subscribing threw, and stop() cancels and
     * clears them.
     */
    private ITask<Void> onWorkdayChanged, onOrderChanged;
    /**
     * active is true between start() and stop(). busy marks a POST or shift start in flight and
     * dims or ignores controls. manageable comes from the service options and gates the
     * availability toggle. preferEpisodes is set by a group chip whose group offers episodes but
     * no shifts.
     */
    private boolean active, busy, manageable, preferEpisodes;
    /**
     * generation is captured by every request and compared on return; close() increments it, so
     * older callbacks drop their results. group is the service_id picked from the group pills, and
     * 0 means none has been picked.
     */
    private int generation, group;
    /**
     * catalog is the service list from the capability snapshot. plans is the planned-workday list,
     * loaded only while off shift.
     */
    private JSONArray catalog, plans;
    /**
     * current is the workday from /current, or an empty object when there is none. meta goes with
     * it. service is the chosen episode service. summary is the matching active-history row. today
     * is the day report. next is the upcoming trip set by the host.
     */
    private JSONObject availability, current, meta, service, summary, today, next;
    /**
     * Live shift figures, kept only when the parsed summary is active and its workdayId matches
     * current's id; otherwise null.
     */
    private ShiftSummary live;
    /**
     * Text of the last failed GET, shown in place of the loading text; successful loads reset it
     * to null.
     */
    private String error;


    /**
     * Builds an empty vertical layout; nothing loads until start(). The fold opens in the folded
     * state saved under FOLD_KEY, or folded if nothing was saved.
     */
    public WorkPanel(Context context, TaxiSoftApp application, ShiftsApi shiftsApi, Host callbacks) {
        super(context);
        app = application;
        api = shiftsApi;
        host = callbacks;
        setOrientation(VERTICAL);
        fold = new SheetFold(this, context.getSharedPreferences("worker_screens", Context.MODE_PRIVATE)
                .getBoolean(FOLD_KEY, true), new SheetFold.Listener() {
            @Override
            public void onFraction(float t) {
                // Rotates every chevron registered by the last render in step with the fold's
                // progress t.
                for (ImageView chevron : foldChevrons)
                    chevron.setRotation(SheetFold.chevronRotation(t));
            }

            @Override
            public void onSettled(boolean folded, boolean user) {
                onFoldSettled(folded, user);
            }
        });
    }

    /**
     * Registers for pause, capability, workday and order events, then loads. Each subscription
     * sits in its own try, so if obtaining one throws a RuntimeException it is left null and the
     * panel still works without that event.
     */
    public void start() {
        active = true;
        pauses().addListener(resume);
        app.workerServices().addListener(services);
        try {
            onWorkdayChanged = app.workday().onChanged().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
                @Override
                protected Void run(TaskResult<Void> result) {
                    // Workday changes only trigger a reload in SHIFTS or EXCHANGE mode and while no
                    // action is running. Repeated events within 500 ms collapse into one reload.
                    if (active && !busy && (mode == Mode.SHIFTS || mode == Mode.EXCHANGE)) {
                        handler.removeCallbacks(workdayLoad);
                        handler.postDelayed(workdayLoad, 500);
                    }
                    return null;
                }
            });
        } catch (RuntimeException ignored) {
            onWorkdayChanged = null;
        }
        try {
            // An order change queues one preorder check; removing the pending one first collapses
            // a burst of events into a single check.
            onOrderChanged = app.getCurrentOrder().getEvent().NextOnUI(new TaskRunnable<TaskResult<ActiveOrder>, Void>() {
                @Override
                protected Void run(TaskResult<ActiveOrder> result) {
                    if (active) {
                        handler.removeCallbacks(checkPreorder);
                        handler.post(checkPreorder);
                    }
                    return null;
                }
            });
        } catch (RuntimeException ignored) {
            onOrderChanged = null;
        }
        // This first reload also arms the 30-second poll.
        reload();
    }

    /**
     * Undoes start(): removes the listeners, cancels the subscriptions and drops every queued
     * runnable. Requests already sent are not touched here; close() increments the generation so
     * their callbacks are ignored.
     */
    public void stop() {
        active = false;
        pauses().removeListener(resume);
        app.workerServices().removeListener(services);
        if (onWorkdayChanged != null) {
            onWorkdayChanged.cancel();
            onWorkdayChanged = null;
        }
        if (onOrderChanged != null) {
            onOrderChanged.cancel();
            onOrderChanged = null;
        }
        handler.removeCallbacks(checkPreorder);
        handler.removeCallbacks(poll);
        handler.removeCallbacks(tick);
        handler.removeCallbacks(workdayLoad);
    }

    /** Stops the panel and invalidates pending asynchronous callbacks. */
    public void close() {
        stop();
        // Every request issued before this line now sees run != generation and discards its
        // result.
        generation++;
    }

    /**
     * Replaces the next-trip data and rebuilds at once; null removes the next-trip card.
     */
    public void setNext(JSONObject upcoming) {
        next = upcoming;
        render();
    }

    private int dp(float value) {
        return Ui.dp(getContext(), value);
    }

    private String s(int id, Object... args) {
        return getContext().getString(id, args);
    }

    /**
     * Returns the session id, or an empty string when it is null or the lookup throws; reload()
     * treats empty as signed out and only re-renders.
     */
    private String session() {
        try {
            String sid = app.getCurrentSID();
            return sid == null ? "" : sid;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * GET whose success passes the unwrapped data on, and whose failure stores the text in error
     * and re-renders, so the loading card shows the message instead. Both paths are ignored once
     * the generation has moved on.
     */
    private void get(String path, Got next) {
        int run = generation;
        api.request("GET", path, null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                if (run == generation) next.got(TripData.data(data));
            }

            @Override
            public void onError(String text) {
                if (run != generation) return;
                error = text;
                render();
            }
        });
    }

    /**
     * Like get(), but failures are swallowed so optional figures (live summary, day totals) keep
     * their previous values and no error text is shown.
     */
    private void quiet(String path, Got next) {
        int run = generation;
        api.request("GET", path, null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                if (run == generation) next.got(TripData.data(data));
            }

            @Override
            public void onError(String text) {
            }
        });
    }

    /**
     * POST wrapper. It sets busy and renders before sending, so controls are disabled at once.
     * busy is cleared before the generation check, so a stale reply still releases it. On error it
     * calls failure with an empty object, shows an error sheet and reloads to resync.
     */
    private void post(String path, JSONObject body, Got success, Got failure) {
        int run = generation;
        busy = true;
        render();
        api.request("POST", path, body, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                busy = false;
                if (run == generation) success.got(TripData.data(data));
            }

            @Override
            public void onError(String text) {
                busy = false;
                if (run != generation) return;
                if (failure != null) failure.got(new JSONObject());
                app.addPopupView(ShiftSheets.error(s(R.string.shift_error_action_title), text, null, null, null));
                reload();
            }
        });
    }

    /**
     * Main state machine. The poll is removed and re-armed first, so each reload pushes the next
     * automatic one 30 seconds out. When inactive it returns with no poll pending.
     */
    private void reload() {
        handler.removeCallbacks(poll);
        if (!active) return;
        handler.postDelayed(poll, POLL_MS);
        // The shifts backend is not usable on this device, so the panel falls back to the exchange
        // workday controls.
        if (!ShiftsApi.isAvailable(getContext())) {
            mode = Mode.EXCHANGE;
            render();
            return;
        }
        // Without a session nothing can be requested; the mode stays as it was and the panel just
        // redraws.
        if (session().isEmpty()) {
            render();
            return;
        }
        WorkerCapabilities.Snapshot snap = app.workerServices().snapshot();
        // Capabilities not known yet: show loading and ask for a refresh. The services listener
        // reloads once the snapshot changes while still LOADING.
        if (!snap.ready) {
            mode = Mode.LOADING;
            app.workerServices().refresh(false);
            render();
            return;
        }
        if (!snap.hasServices) {
            mode = Mode.NONE;
            render();
            return;
        }
        catalog = snap.services();
        // SHIFTS wins unless the driver picked an episode-only group and episodes exist. For
        // example, hasShifts and hasEpisodes both true with preferEpisodes false gives SHIFTS, and
        // with preferEpisodes true gives EPISODES. hasShifts false gives EPISODES.
        mode = snap.hasShifts && (!preferEpisodes || !snap.hasEpisodes) ? Mode.SHIFTS : Mode.EPISODES;
        if (mode == Mode.SHIFTS) loadShift();
        else loadAvailability();
    }

    /**
     * Id of the chosen episode service: worker_service_id, falling back to id, and 0 when no
     * service is chosen.
     */
    private int serviceId() {
        return service == null ? 0 : service.optInt("worker_service_id", service.optInt("id"));
    }

    /**
     * Chooses the episode service to show, then fetches its options and availability one after the
     * other; with no episode service it switches to NONE.
     */
    private void loadAvailability() {
        JSONObject chosen = null;
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item == null || !WorkerServiceCapabilities.isEpisodeService(item)) continue;
            // The previously chosen service is kept, and the scan stops, if it is still in the
            // catalog as an episode service.
            if (service != null && item.optInt("worker_service_id", item.optInt("id")) == serviceId()) {
                chosen = item;
                break;
            }
            // Otherwise the first episode service with status 1 wins, and a missing status counts
            // as 1. For catalog [A status 0, B status 1], chosen becomes A and is then replaced by
            // B. If none has status 1, the first episode service stays chosen.
            if (chosen == null || chosen.optInt("status", 1) != 1
                    && item.optInt("status", 1) == 1) chosen = item;
        }
        service = chosen;
        if (service == null) {
            mode = Mode.NONE;
            render();
            return;
        }
        VehicleSprite.setCurrent(TripData.value(chosen, "class_name", TripData.value(chosen, "service_name", "")));
        int wid = serviceId();
        get("/api/workday/service-options?worker_service_id=" + wid, options -> {
            manageable = AvailabilityPolicy.canManage(options);
            get("/api/workday/availability?worker_service_id=" + wid, data -> {
                availability = data;
                error = null;
                pauses().resumeDue();
                render();
            });
        });
    }

    /**
     * True only when availability_enabled is boolean true, the string "true" in any case, or "1";
     * a missing field or any other value reads as unavailable.
     */
    private boolean available() {
        if (availability == null) return false;
        Object value = availability.opt("availability_enabled");
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    /**
     * Turns availability on or off for the chosen service. pausedUntil > 0 makes this a timed
     * pause whose end is stored locally; 0 is a plain toggle. Ignored while busy or when the
     * driver may not manage availability.
     */
    private void setAvailable(boolean value, long pausedUntil) {
        if (busy || !manageable) return;
        int wid = serviceId();
        // Re-check who manages availability before toggling it.
        get("/api/workday/service-options?worker_service_id=" + wid, options -> {
            manageable = AvailabilityPolicy.canManage(options);
            if (!manageable) {
                render();
                return;
            }
            // A plain toggle drops any stored pause for the service before posting.
            if (pausedUntil <= 0) pauses().forget(wid);
            post("/api/workday/availability", EpisodeWindows.toggleBody(wid, value), data -> {
                // A timed pause is remembered only after the POST succeeds; on failure post()
                // shows the error and reloads instead.
                if (pausedUntil > 0) pauses().remember(wid, pausedUntil);
                loadAvailability();
            }, null);
        });
    }


    /**
     * Loads the current workday. On shift it fires three requests at once (history row, live
     * summary, day report) and renders immediately with the workday alone. Off shift it loads the
     * planned list. A missing workday becomes an empty object, so renderShifts() leaves its
     * loading state.
     */
    private void loadShift() {
        get("/api/workday/current", json -> {
            current = json.optJSONObject("workday");
            if (current == null) current = new JSONObject();
            meta = json.optJSONObject("meta");
            ShiftClock.accept(meta);
            if (onShift()) {
                get("/api/workday/history?status=active&limit=5", data -> {
                    JSONArray items = data.optJSONArray("items");
                    summary = null;
                    // Only the five newest active history rows are searched. A row matches by
                    // workday_id, falling back to id; with no match, summary stays null.
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null && item.optInt("workday_id", item.optInt("id")) == current.optInt("id")) {
                            summary = item;
                            break;
                        }
                    }
                    error = null;
                    render();
                });
                // records=0 asks for the summary without record lists; a failure leaves live as it
                // was because quiet() ignores errors.
                quiet("/api/workday/summary?records=0", data -> {
                    ShiftSummary parsed = ShiftSummary.from(data);
                    live = parsed != null && parsed.active && parsed.workdayId == current.optInt("id") ? parsed : null;
                    if (live != null) ShiftGoal.rememberCurrency(getContext(), live.currency);
                    render();
                });
                quiet("/api/reports/period?kind=day", data -> {
                    today = data;
                    render();
                });
                // The first render happens before any of the three replies, each of which renders
                // again when it arrives.
                error = null;
                render();
            } else {
                // Live figures belong to a running shift only, so they are cleared when off shift.
                live = null;
                get("/api/workday/planned", data -> {
                    JSONArray items = data.optJSONArray("items");
                    plans = items == null ? new JSONArray() : items;
                    error = null;
                    render();
                });
            }
        });
    }

    /**
     * Status 1 or 2 counts as on shift, and the rest of the panel treats 2 as paused. A null
     * workday or missing status reads as 0, meaning off shift.
     */
    private boolean onShift() {
        int status = current == null ? 0 : current.optInt("status", 0);
        return status == 1 || status == 2;
    }


    /**
     * Looks a service up in the catalog by worker_service_id or id. It returns an empty object
     * instead of null, so callers can chain optInt/optString and get defaults such as 0 or "".
     */
    private JSONObject serviceById(int id) {
        for (int i = 0; catalog != null && i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item != null && item.optInt("worker_service_id", item.optInt("id")) == id) return item;
        }
        return new JSONObject();
    }

    /** Open plans of today (or running now) in the selected service group that share the earliest start. */
    private List<JSONObject> todayPlan() {
        List<JSONObject> items = new ArrayList<>();
        if (plans == null) return items;
        long now = System.currentTimeMillis();
        long firstStart = Long.MAX_VALUE;
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            if (plan == null || !WorkSummary.isOpenPlan(plan.optString("status"))) continue;
            // With a group picked, plans whose service belongs to another group are skipped; a
            // plan whose service is not in the catalog has service_id 0 and is skipped too.
            if (group != 0 && serviceById(plan.optInt("worker_service_id")).optInt("service_id") != group) continue;
            long start = TripData.timestamp(plan.opt("expected_start_at"));
            long end = TripData.timestamp(plan.opt("expected_end_at"));
            // A plan is kept if it starts today, or if it is running now. For example, a plan from
            // yesterday 22:00 to today 06:00, checked at 05:00, is not on the same day, but start
            // < now and end > now, so it stays.
            if (!ShiftClock.sameDay(start, now) && (start >= now || end <= now)) continue;
            // An earlier start discards what was collected; plans tying with the earliest start
            // are all kept, so the list can hold several services starting together.
            if (start < firstStart) {
                items.clear();
                firstStart = start;
            }
            if (start == firstStart) items.add(plan);
        }
        return items;
    }

    /**
     * Starts the given plans as one shift, or opens the new-shift sheet when there are none. The
     * allowed start window is the intersection of every plan's window, so a start passes only if
     * each plan allows it.
     */
    private void startShift(List<JSONObject> items) {
        if (items.isEmpty()) {
            openNewShift();
            return;
        }
        ShiftRules.StartWindow window = new ShiftRules.StartWindow(Long.MIN_VALUE, Long.MAX_VALUE);
        List<Integer> services = new ArrayList<>();
        List<Integer> plans = new ArrayList<>();
        long planned = 0, plannedEnd = 0;
        for (JSONObject plan : items) {
            JSONObject service = serviceById(plan.optInt("worker_service_id"));
            JSONObject settings = WorkerServiceCapabilities.settings(service);
            // A null or missing late limit is passed as -1.
            double late = settings.isNull("planned_start_late_minutes") ? -1
                    : settings.optDouble("planned_start_late_minutes", -1);
            // planned and plannedEnd end up from the last plan in the list; they feed the
            // too-early/too-late sheets and the duration.
            planned = TripData.timestamp(plan.opt("expected_start_at"));
            plannedEnd = TripData.timestamp(plan.opt("expected_end_at"));
            window = window.intersect(ShiftRules.startWindow(planned, plannedEnd,
                    settings.optDouble("planned_start_early_minutes", 0), late));
            services.add(plan.optInt("worker_service_id"));
            plans.add(plan.optInt("id"));
        }
        long now = System.currentTimeMillis();
        // Outside the window the start is refused with a sheet: too early when the window opens
        // after now, too late otherwise. Both offer a way back to the shifts screen.
        if (!window.allows(now)) {
            Runnable back = () -> app.getMainNavigationController().showShifts();
            if (window.earliest > now)
                app.addPopupView(ShiftSheets.tooEarly(window.earliest, planned, plannedEnd, back));
            else
                app.addPopupView(ShiftSheets.tooLate(window.latest, planned, plannedEnd, back));
            return;
        }
        busy = true;
        render();
        int run = generation;
        new ShiftStarter(api).goal(ShiftGoal.remembered(getContext()))
                .startPlanned(services, plans, (plannedEnd - planned) / 3.6E06, new ShiftStarter.Done() {
            @Override
            public void done(boolean queued) {
                // busy is released before the stale check so the controls come back even after
                // close().
                busy = false;
                if (run != generation) return;
                app.workday().refresh();
                ShiftNotices notices = ShiftNotices.get();
                if (notices != null) notices.local("start", 0);
                reload();
            }

            @Override
            public void failed(String message) {
                busy = false;
                if (run != generation) return;
                reload();
                // The failure sheet offers retry, claiming the device and then retrying, or going
                // to the shifts screen. A claim error shows its own sheet with no further actions.
                app.addPopupView(ShiftSheets.error(s(R.string.shift_error_start_title), message,
                        () -> startShift(items),
                        () -> ShiftSheets.claimDevice(api, () -> startShift(items),
                                new ShiftsApi.Callback() {
                                    @Override
                                    public void onSuccess(JSONObject data) {
                                    }

                                    @Override
                                    public void onError(String text) {
                                        app.addPopupView(ShiftSheets.error(
                                                s(R.string.shift_error_start_title), text, null, null, null));
                                    }
                                }),
                        () -> app.getMainNavigationController().showShifts()));
            }
        });
    }

    /** Opens the new-shift sheet. */
    private void openNewShift() {
        NewShiftSheet.open(app, getContext(), false, this::reload);
    }

    /**
     * Pauses a running shift, or resumes it when its status is 2. If the body cannot be built,
     * nothing happens. ShiftNotices is told which action to expect before the request goes out.
     */
    private void pauseOrResume() {
        if (busy || current == null) return;
        String action = current.optInt("status") == 2 ? "unpause" : "pause";
        JSONObject body = new JSONObject();
        try {
            body.put("action", action).put("workday_id", current.optInt("id"));
        } catch (Exception ignored) {
            return;
        }
        ShiftNotices.expect(action);
        // The id is captured now because reloads can replace current before the reply arrives.
        int shiftId = current.optInt("id");
        int run = generation;
        busy = true;
        render();
        api.request("POST", "/api/workday/action", body, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                busy = false;
                if (run != generation) return;
                app.workday().refresh();
                ShiftNotices notices = ShiftNotices.get();
                if (notices != null) notices.local(action, shiftId);
                reload();
            }

            @Override
            public void onError(String text) {
                busy = false;
                if (run != generation) return;
                reload();
                app.addPopupView(ShiftSheets.error(s(R.string.shift_error_action_title), text,
                        WorkPanel.this::pauseOrResume, null, null));
            }
        });
    }

    /**
     * Re-arms itself every 30 seconds while active. Because render() calls it, every rebuild
     * restarts the timer, then refreshes the chip and schedules a preorder check.
     */
    private void tick() {
        handler.removeCallbacks(tick);
        if (!active) return;
        chip();
        handler.post(checkPreorder);
        handler.postDelayed(tick, POLL_MS);
    }

    /**
     * Returns the current order, or null when reading it throws.
     */
    private ActiveOrder order() {
        try {
            return app.getCurrentOrder().getValue();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * preorderId is the id of the preorder card drawn by the last render, or 0 for none.
     * preorderLeft is that card's countdown text, or null.
     */
    private int preorderId;
    private TextView preorderLeft;

    private void checkPreorder() {
        if (!active) return;
        ActiveOrder order = order();
        // Same test as renderPreorder(); a different result means the card is out of date and must
        // be rebuilt.
        int next = order != null && Preorder.waiting(getContext(), order) ? order.getId() : 0;
        if (next != preorderId) {
            // The shown preorder stopped waiting while due soon: open it from the home map.
            boolean summon = preorderId != 0 && order != null && order.getId() == preorderId
                    && Preorder.soon(getContext(), order);
            render();
            MainNavigationController nav = app.getMainNavigationController();
            if (summon && nav != null && nav.isHomeMap()) nav.showCurrentOrder();
        } else if (preorderLeft != null && order != null) {
            // Count down in place instead of rebuilding the card.
            preorderLeft.setText(Preorder.left(getContext(), Preorder.pickup(order) - System.currentTimeMillis()));
        }
    }

    /**
     * Republishes the work state only outside LOADING, so while loading the chip keeps its
     * previous state; the host then receives whatever WorkChip currently holds.
     */
    private void chip() {
        if (mode != Mode.LOADING) publish();
        host.chip(WorkChip.text(getContext()), WorkChip.color(), WorkChip.textColor(), WorkChip.tap(app, getContext()));
    }

    /**
     * Maps mode and state to a chip kind. The on-shift start time comes from current.start in
     * seconds and is passed in milliseconds. OFF_SHIFT needs current to be loaded. The exchange
     * chip is ONLINE only while the workday status is WORKS. Every other case publishes NONE.
     */
    private void publish() {
        if (mode == Mode.SHIFTS && onShift()) {
            WorkChip.publish(current.optInt("status") == 2
                    ? WorkChip.Kind.PAUSED : WorkChip.Kind.ON_SHIFT, current.optLong("start") * 1000L, null, 0);
        } else if (mode == Mode.SHIFTS && current != null) {
            WorkChip.publish(WorkChip.Kind.OFF_SHIFT, 0, null, 0);
        } else if (mode == Mode.EPISODES && available()) {
            WorkChip.publish(WorkChip.Kind.AVAILABLE, 0, TripData.value(service, "service_name", ""), serviceId());
        } else if (mode == Mode.EPISODES) {
            WorkChip.publish(WorkChip.Kind.NONE, 0, null, serviceId());
        } else if (mode == Mode.EXCHANGE && app.workday().status() == Objects.WorkdayStatus.WORKS) {
            WorkChip.publish(WorkChip.Kind.ONLINE, 0, null, 0);
        } else {
            WorkChip.publish(WorkChip.Kind.NONE, 0, null, 0);
        }
    }

    /**
     * Rebuilds the whole panel from the fields in a fixed order: group pills, preorder card, the
     * mode's body, and the next-trip card. While the fold animates, the rebuild is deferred to
     * onFoldSettled.
     */
    private void render() {
        if (fold.isMoving()) {
            // Rebuild once the fold has settled.
            renderPending = true;
            return;
        }
        renderPending = false;
        removeAllViews();
        fold.clearBodies();
        foldChevrons.clear();
        foldGrip = null;
        // Restarts the tick timer and republishes the chip so it matches what is about to be
        // drawn.
        tick();
        plates();
        renderPreorder();
        if (mode == Mode.EPISODES) renderEpisodes();
        else if (mode == Mode.SHIFTS) renderShifts();
        else if (mode == Mode.EXCHANGE) renderExchange();
        else if (mode == Mode.NONE) renderNone();
        else addView(card(Ui.text(getContext(), error == null ? s(R.string.home_loading_work) : error, 14, Ui.GRAY, false)));
        if (next != null) renderNext();
        // The last card keeps no bottom gap.
        View last = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
        if (last != null && last.getLayoutParams() instanceof MarginLayoutParams) {
            ((MarginLayoutParams) last.getLayoutParams()).bottomMargin = 0;
            last.requestLayout();
        }
    }

    /**
     * Rounded, outlined column with 16/14 dp padding that holds the given views in order.
     */
    private LinearLayout card(View... views) {
        LinearLayout card = Ui.column(getContext());
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(Ui.outlined(getContext(), Ui.CARD, 18));
        for (View view : views) card.addView(view);
        return card;
    }


    /**
     * Adds a full-width card with a 10 dp bottom gap; render() removes the gap from whichever
     * child ends up last.
     */
    private void addCard(LinearLayout card) {
        addView(card, Ui.margins(-1, -2, 0, 0, 0, dp(10)));
    }

    /**
     * Styled switch: white thumb on a green track when checked, gray thumb on a border-colored
     * track otherwise, drawn 1.25 times larger. The name becomes its accessibility description.
     */
    private SwitchCompat toggle(boolean checked, boolean enabled, String name) {
        SwitchCompat toggle = new SwitchCompat(getContext());
        toggle.setChecked(checked);
        toggle.setEnabled(enabled);
        toggle.setContentDescription(name);
        int[][] states = {new int[]{android.R.attr.state_checked}, new int[]{}};
        toggle.setThumbTintList(new ColorStateList(states, new int[]{Color.WHITE, Ui.GRAY}));
        toggle.setTrackTintList(new ColorStateList(states, new int[]{Ui.GREEN, Ui.BORDER}));
        toggle.setScaleX(1.25f);
        toggle.setScaleY(1.25f);
        return toggle;
    }

    /**
     * Rounded button; primary uses the purple fill. busy is read twice: at build time to dim it to
     * half opacity, and at tap time to ignore the click.
     */
    private TextView pill(String text, boolean primary, Runnable action) {
        TextView button = Ui.text(getContext(), text, 15, primary ? Ui.ON_ACCENT : Ui.TEXT, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(Ui.touch(getContext(), Ui.shape(getContext(), primary ? Ui.PURPLE : Ui.CARD2, 14), 14));
        button.setOnClickListener(view -> {
            if (!busy) action.run();
        });
        button.setAlpha(busy ? .5f : 1);
        return button;
    }

    /** Orange style for the pause action. */
    private void pauseButton(TextView button) {
        button.setTextColor(Color.WHITE);
        button.setBackground(Ui.touch(getContext(), Ui.shape(getContext(), Ui.ORANGE, 14), 14));
    }

    /**
     * Heading and an optional subtitle, each limited to two ellipsized lines. The labels take all
     * spare width with weight 1, so the trailing view sits at the end.
     */
    private LinearLayout titleRow(String title, int color, String subtitle, View trailing) {
        LinearLayout row = Ui.row(getContext());
        LinearLayout labels = Ui.column(getContext());
        TextView heading = Ui.text(getContext(), title, 19, color, true);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(heading);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView detail = Ui.text(getContext(), subtitle, 13, Ui.GRAY, false);
            detail.setMaxLines(2);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(detail, Ui.margins(-2, -2, 0, dp(4), 0, 0));
        }
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        if (trailing != null) row.addView(trailing);
        return row;
    }


    /**
     * Availability card for the chosen episode service. It shows the loading or error text until
     * both the service and its availability are loaded.
     */
    private void renderEpisodes() {
        if (service == null || availability == null) {
            addCard(card(Ui.text(getContext(), error == null ? s(R.string.home_loading_work) : error, 14, Ui.GRAY, false)));
            return;
        }
        boolean on = available();
        long until = pauses().pausedUntil(serviceId());
        String title = TripData.value(service, "service_name", s(R.string.home_service));
        Calendar calendar = Calendar.getInstance();
        // The weekday index is DAY_OF_WEEK - 1, so Sunday is 0 and Saturday 6, and the time is in
        // minutes since midnight; 14:30 gives 870.
        String window = WorkSummary.windowLabel(availability.optJSONArray("windows"),
                calendar.get(Calendar.DAY_OF_WEEK) - 1, calendar.get(Calendar.HOUR_OF_DAY) * 60
                        + calendar.get(Calendar.MINUTE));
        // When not available, the text shows "paused until" only while a stored pause end is still
        // ahead.
        String stateText = on ? s(R.string.home_available)
                : until > System.currentTimeMillis() ? s(R.string.home_paused_until, hhmm(until)) : s(R.string.home_not_available);
        SwitchCompat toggle = toggle(on, manageable && !busy, stateText);
        // The listener is attached after setChecked, so setting the initial state does not post a
        // toggle. The switch is disabled when availability cannot be managed or an action is
        // running.
        toggle.setOnCheckedChangeListener((button, checked) -> setAvailable(checked, 0));
        LinearLayout body = card(titleRow(
                stateText,
                on ? Ui.GREEN_TEXT : Ui.TEXT,
                title + (window.isEmpty() ? "" : " · " + window), toggle));
        LinearLayout buttons = Ui.row(getContext());
        // While available there is a pause button whose resume time comes from
        // AvailabilityPause.resumeAt. While a stored pause is pending there is a resume button
        // instead. Both need management rights.
        if (on && manageable) {
            buttons.addView(pill(s(R.string.home_pause_hour), false,
                            () -> setAvailable(false, AvailabilityPause.resumeAt(
                                    System.currentTimeMillis(), false, TimeZone.getDefault()))),
                    new LinearLayout.LayoutParams(0, dp(44), 1));
        } else if (until > System.currentTimeMillis() && manageable) {
            buttons.addView(pill(s(R.string.home_resume), true, () -> setAvailable(true, 0)),
                    new LinearLayout.LayoutParams(0, dp(44), 1));
        }
        TextView intervals = pill(s(R.string.home_hours), false, () -> app.getMainNavigationController().showEpisodes());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
        // The hours button gets a left gap only when a pause or resume button sits before it.
        if (buttons.getChildCount() > 0) params.leftMargin = dp(10);
        buttons.addView(intervals, params);
        body.addView(buttons, Ui.margins(-1, -2, 0, dp(14), 0, 0));
        if (!manageable)
            body.addView(Ui.text(getContext(), s(R.string.home_set_by_dispatcher), 12, Ui.GRAY, false),
                    Ui.margins(-2, -2, 0, dp(10), 0, 0));
        addCard(body);
    }

    /**
     * Shift card: loading or error text until current is loaded, the running-shift card when on
     * shift, the no-plan card when nothing is planned for today, otherwise today's earliest plan
     * with a start swipe.
     */
    private void renderShifts() {
        if (current == null) {
            addCard(card(Ui.text(getContext(), error == null ? s(R.string.home_loading_shift) : error, 14, Ui.GRAY, false)));
            return;
        }
        if (onShift()) {
            renderOnShift();
            return;
        }
        List<JSONObject> todays = todayPlan();
        if (todays.isEmpty()) {
            renderNoPlan();
            return;
        }
        JSONObject first = todays.get(0);
        // Times come from the first plan; the plans share their start, but the end shown is the
        // first plan's.
        long start = TripData.timestamp(first.opt("expected_start_at"));
        long finish = TripData.timestamp(first.opt("expected_end_at"));
        List<String> classes = new ArrayList<>();
        String first_class = "";
        for (JSONObject plan : todays) {
            JSONObject service = serviceById(plan.optInt("worker_service_id"));
            String cls = TripData.value(service, "class_name", "");
            if (first_class.isEmpty()) first_class = TripData.value(service, "service_name", "");
            if (!cls.isEmpty() && !classes.contains(cls)) classes.add(cls);
        }
        // The sprite follows the first vehicle class among the plans, in list order.
        if (!classes.isEmpty()) VehicleSprite.setCurrent(classes.get(0));
        TextView changeClass = chipLabel(classes.isEmpty() ? s(R.string.home_plan) : TextUtils.join(", ", classes),
                () -> app.getMainNavigationController().showShifts());
        LinearLayout body = card(titleRow(
                s(R.string.home_plan_today),
                Ui.TEXT,
                ShiftClock.hhmm(start) + "–" + ShiftClock.hhmm(finish) + car(), changeClass));
        body.addView(new DayBar(getContext(), start, finish), Ui.margins(-1, dp(18), 0, dp(12), 0, 0));
        addCard(body);
        LinearLayout row = Ui.row(getContext());
        SwipeButton swipe = new SwipeButton(getContext());
        swipe.setColors(Ui.GREEN, Ui.GREEN_TRACK, Ui.GREEN_TEXT);
        String when = ShiftClock.hhmm(start) + "–" + ShiftClock.hhmm(finish);
        String title = s(busy ? R.string.home_starting : R.string.home_start_shift);
        String detail = (first_class.isEmpty() ? "" : first_class + " · ") + s(R.string.home_plan_swipe, when);
        swipe.setText(title, detail);
        swipe.setEnabled(!busy);
        // Swiping starts every plan in the list together.
        swipe.setOnSwipe(() -> startShift(todays));
        row.addView(swipe, new LinearLayout.LayoutParams(0, dp(64), 1));
        row.addView(Ui.more(getContext(), host::more), Ui.margins(dp(64), dp(64), dp(10), 0, 0, 0));
        addView(row, Ui.margins(-1, -2, 0, 0, 0, dp(10)));
    }

    private TextView chipLabel(String text, Runnable action) {
        TextView label = Ui.oneLine(getContext(), text + " ›", 12, Ui.TEXT, true);
        label.setPadding(dp(10), dp(5), dp(10), dp(5));
        label.setBackground(Ui.touch(getContext(), Ui.shape(getContext(), Ui.CARD2, 12), 12));
        label.setOnClickListener(view -> {
            if (!busy) action.run();
        });
        return label;
    }

    /**
     * Card shown off shift with no plan for today; the swipe opens the new-shift sheet, and the
     * subtitle shows the classes and hours remembered from the last new shift.
     */
    private void renderNoPlan() {
        String car = rememberedClassesLabel();
        double hours = NewShiftSheet.rememberedHours(getContext());
        LinearLayout top = titleRow(s(R.string.home_no_shift), Ui.TEXT, s(R.string.home_no_shift_hint),
                car.isEmpty() ? null : chipLabel(car, this::openNewShift));
        addCard(card(top));
        LinearLayout row = Ui.row(getContext());
        SwipeButton swipe = new SwipeButton(getContext());
        swipe.setColors(Ui.GREEN, Ui.GREEN_TRACK, Ui.GREEN_TEXT);
        swipe.setText(s(R.string.home_start_shift),
                (car.isEmpty() ? "" : car + " · ") + s(R.string.home_for_hours, ShiftClock.hours(getContext(), hours)));
        swipe.setEnabled(!busy);
        swipe.setOnSwipe(this::openNewShift);
        row.addView(swipe, new LinearLayout.LayoutParams(0, dp(64), 1));
        row.addView(pill(s(R.string.home_plan), false, () -> app.getMainNavigationController().showShifts()),
                Ui.margins(dp(76), dp(64), dp(10), 0, 0, 0));
        addView(row, Ui.margins(-1, -2, 0, 0, 0, dp(10)));
    }

    /**
     * Label for the remembered shift classes, kept only if each is active, a shift service and in
     * the picked group. Anything not in the catalog reads as an empty object and fails the
     * shift-service check.
     */
    private String rememberedClassesLabel() {
        List<Integer> ids = new ArrayList<>();
        for (Integer id : NewShiftSheet.rememberedClasses(getContext())) {
            JSONObject service = serviceById(id);
            if (service.optInt("status", 1) == 1
                    && WorkerServiceCapabilities.isShiftService(service)
                    && (group == 0 || service.optInt("service_id") == group)) ids.add(id);
        }
        // Nothing remembered yet: fall back to the first active shift service.
        if (ids.isEmpty()) {
            for (int i = 0; catalog != null && i < catalog.length(); i++) {
                JSONObject service = catalog.optJSONObject(i);
                if (service == null || service.optInt("status", 1) != 1
                        || !WorkerServiceCapabilities.isShiftService(service)
                        || (group != 0 && service.optInt("service_id") != group)) continue;
                ids.add(service.optInt("worker_service_id", service.optInt("id")));
                break;
            }
        }
        return ShiftInfo.classesLabel(ids, catalog);
    }

    /**
     * Fold helpers used by chevrons, strips and the grip.
     */
    private boolean folded() {
        return fold.isFolded();
    }

    private void setFolded(boolean value) {
        fold.setFolded(value, true);
    }

    private final SheetFold fold;
    /**
     * renderPending is set when render() runs while the fold is moving. foldGrip is the grip from
     * the last render, so its description can be updated. foldChevrons is emptied and refilled on
     * each render.
     */
    private boolean renderPending;
    private View foldGrip;
    private final List<ImageView> foldChevrons = new ArrayList<>();

    /**
     * Runs when the fold comes to rest. Only a user-driven change (feedback) is saved and
     * announced. Any render deferred during the motion runs here, and the host is told the height
     * may have changed.
     */
    private void onFoldSettled(boolean value, boolean feedback) {
        if (feedback) {
            getContext().getSharedPreferences("worker_screens", Context.MODE_PRIVATE)
                    .edit().putBoolean(FOLD_KEY, value).apply();
            announceForAccessibility(s(value ? R.string.home_shift_folded : R.string.home_shift_unfolded));
        }
        if (foldGrip != null)
            foldGrip.setContentDescription(s(value ? R.string.home_shift_unfold : R.string.home_shift_fold));
        // Apply a render that was deferred while the fold was moving.
        if (renderPending) render();
        host.heightChanged();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The fold sees every touch first and hands it to the normal dispatch through
        // super::dispatchTouchEvent.
        return fold.dispatchTouchEvent(ev, super::dispatchTouchEvent);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // A child taking the touch releases the fold's pending drag.
        if (disallow) fold.childOwnsGesture();
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Halts any fold motion before the view leaves the window.
        fold.stop();
        super.onDetachedFromWindow();
    }

    public boolean isFoldMoving() {
        return fold.isMoving();
    }

    /**
     * A padded, tappable chevron. Registered so fold progress can rotate every
     * chevron on screen.
     */
    private View foldChevron(boolean fold) {
        ImageView chevron = new ImageView(getContext());
        chevron.setImageResource(R.drawable.ic_chevron_right);
        chevron.setColorFilter(Ui.TEXT);
        chevron.setRotation(SheetFold.chevronRotation(this.fold.fraction()));
        chevron.setPadding(dp(6), dp(6), dp(6), dp(6));
        chevron.setBackground(Ui.touch(getContext(), Ui.shape(getContext(), Ui.CARD2, 18), 18));
        chevron.setContentDescription(s(fold ? R.string.home_shift_fold : R.string.home_shift_unfold));
        chevron.setOnClickListener(view -> setFolded(fold));
        foldChevrons.add(chevron);
        return chevron;
    }

    /** The drag handle; a tap toggles the fold. */
    private View grip() {
        android.widget.FrameLayout bar = new android.widget.FrameLayout(getContext());
        View mark = new View(getContext());
        mark.setBackground(Ui.shape(getContext(), Ui.GRAY, 3));
        bar.addView(mark, new android.widget.FrameLayout.LayoutParams(dp(40), dp(5), Gravity.CENTER));
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(22)));
        bar.setContentDescription(s(folded() ? R.string.home_shift_unfold : R.string.home_shift_fold));
        bar.setOnClickListener(view -> fold.toggle());
        foldGrip = bar;
        return bar;
    }

    /** The folded one-line summary of the running shift. */
    private View foldedLine(boolean paused, String time, boolean pauseable) {
        int orders = live != null ? live.orders : summary != null ? ShiftInfo.fromHistory(getContext(), summary).orders : -1;
        String line = s(paused ? R.string.home_shift_paused : R.string.home_on_shift) + " · " + time;
        LinearLayout row = Ui.row(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout labels = Ui.column(getContext());
        labels.addView(Ui.oneLine(getContext(), line, 17, paused ? Ui.YELLOW_TEXT : Ui.GREEN_TEXT, true));
        if (orders >= 0)
            labels.addView(Ui.oneLine(getContext(), ShiftClock.count(getContext(), orders,
                            R.string.shifts_orders_one, R.string.shifts_orders_few, R.string.shifts_orders_many),
                    13, Ui.GRAY, false), Ui.margins(-2, -2, 0, dp(2), 0, 0));
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        // Label is "starting" while busy, "resume" when paused, otherwise the pause action; the
        // pause action gets the orange style.
        TextView action = pill(s(busy ? R.string.home_starting
                        : paused ? R.string.home_resume : R.string.home_paused),
                paused, this::pauseOrResume);
        if (!paused && !busy) pauseButton(action);
        // Dimmed, but still tappable, when no pause time is left.
        if (!pauseable) action.setAlpha(.45f);
        action.setPadding(dp(18), 0, dp(18), 0);
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(-2, dp(44));
        wrap.leftMargin = dp(10);
        row.addView(action, wrap);
        row.addView(foldChevron(false), Ui.margins(dp(36), dp(36), dp(4), 0, 0, 0));
        row.setBackground(Ui.touch(getContext(), Ui.shape(getContext(), 0, 12), 12));
        // Tapping anywhere on the folded line unfolds the card.
        row.setOnClickListener(view -> setFolded(false));
        row.setContentDescription(line + (orders >= 0 ? ", "
                + ShiftClock.count(getContext(), orders, R.string.shifts_orders_one, R.string.shifts_orders_few,
                R.string.shifts_orders_many) : "") + ". " + s(R.string.home_shift_unfold));
        return row;
    }

    /**
     * Running-shift card. The workday times are in seconds and are turned into milliseconds.
     * Without expected_end, the end is start plus planned_duration_hours; start 08:00 with 8.5
     * hours gives 16:30.
     */
    private void renderOnShift() {
        boolean paused = current.optInt("status") == 2;
        long now = System.currentTimeMillis();
        long start = current.optLong("start") * 1000;
        long end = current.optLong("expected_end") * 1000;
        if (end <= 0 && current.optDouble("planned_duration_hours", 0) > 0)
            end = start + (long) (current.optDouble("planned_duration_hours") * 3600000.0);
        JSONArray ids = current.optJSONArray("worker_service_ids");
        List<String> names = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String name = TripData.value(serviceById(ids.optInt(i)), "class_name", "");
            if (!name.isEmpty() && !names.contains(name)) names.add(name);
        }
        // If the workday's service ids give no class names, the class names from the history row
        // are used.
        if (names.isEmpty() && summary != null) {
            String class_name = ShiftInfo.historyClassNames(summary);
            if (!class_name.isEmpty()) names.add(class_name);
        }
        String subtitle = s(R.string.home_since, ShiftClock.hhmm(start))
                + (end > 0 ? " · " + s(R.string.shift_plan_until, ShiftClock.hhmm(end)) : "")
                + (names.isEmpty() ? "" : " · " + TextUtils.join(", ", names));
        // Worked time excludes past pauses and the pause in progress.
        long pauseTime = current.optLong("pause_time") * 1000;
        // Example: 5 h since start, 30 min of earlier pauses and a pause running for 10 min gives
        // 4:20 worked. The result is clamped at zero.
        long paidSpan = paused ? Math.max(0, now - current.optLong("pause_start") * 1000) : 0;
        long elapsed = now - start;
        String clock = ShiftClock.clock(Math.max(0, elapsed - (pauseTime + paidSpan)));
        // Without the remaining-pause figure, pausing is assumed possible.
        boolean pauseable = paused || meta == null || !meta.has("pause_time_remaining_minutes")
                || meta.optDouble("pause_time_remaining_minutes") > 0;
        TextView clockView = Ui.oneLine(getContext(), clock, 24, Ui.TEXT, true);
        LinearLayout head = Ui.row(getContext());
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(clockView);
        head.addView(foldChevron(true), Ui.margins(dp(36), dp(36), dp(6), 0, 0, 0));
        LinearLayout strip = titleRow(s(paused ? R.string.home_shift_paused : R.string.home_on_shift),
                paused ? Ui.YELLOW_TEXT : Ui.GREEN_TEXT, subtitle, head);
        strip.setBackground(Ui.touch(getContext(), Ui.shape(getContext(), 0, 12), 12));
        strip.setOnClickListener(view -> setFolded(true));
        strip.setContentDescription(s(R.string.home_shift_fold));
        // The card stacks the grip, a body shown when folded (the one-line summary) and a body
        // shown when unfolded (the full face).
        LinearLayout card = card(grip());
        card.setPadding(dp(16), 0, dp(12), dp(12));
        SheetFold.Body line = fold.body(true);
        line.addView(foldedLine(paused, clock, pauseable));
        card.addView(line, new LinearLayout.LayoutParams(-1, -2));
        SheetFold.Body face = fold.body(false);
        face.setPadding(0, 0, dp(4), dp(2));
        card.addView(face, new LinearLayout.LayoutParams(-1, -2));
        face.addView(strip);
        // The progress bar is drawn only when the end is after the start; its fraction is elapsed
        // time over the planned span.
        if (end > start) {
            ShiftSheets.Progress progress = new ShiftSheets.Progress(getContext(),
                    (float) elapsed / (end - start), paused ? Ui.YELLOW : Ui.GREEN);
            face.addView(progress, Ui.margins(-1, dp(6), 0, dp(12), 0, 0));
        }
        if (summary != null || live != null) {
            // Tiles start from the history row and are overridden by live figures. A live distance
            // is used only when it is zero or more, and a live currency only when it is non-empty.
            ShiftInfo info = summary != null ? ShiftInfo.fromHistory(getContext(), summary) : new ShiftInfo();
            if (live != null) {
                info.orders = live.orders;
                info.earnings = live.net;
                if (!live.currency.isEmpty()) info.currency = live.currency;
                if (live.distanceValue >= 0) info.distance = ShiftInfo.distance(getContext(),
                        live.distanceValue, live.distanceUnit);
            }
            LinearLayout tiles = Ui.row(getContext());
            tile(tiles, String.valueOf(info.orders), s(R.string.shift_tile_orders));
            tile(tiles, info.money(getContext()), s(R.string.shift_tile_earned));
            tile(tiles, info.distance.isEmpty() ? "—" : info.distance, s(R.string.shift_tile_driven));
            face.addView(StandingOnly.add(tiles), Ui.margins(-1, -2, 0, dp(12), 0, 0));
        }
        if (live != null) face.addView(StandingOnly.add(goalBlock()), Ui.margins(-1, -2, 0, dp(8), 0, 0));
        View todayRow = todayRow();
        if (todayRow != null) face.addView(StandingOnly.add(todayRow), Ui.margins(-1, -2, 0, dp(8), 0, 0));
        // The card uses plain params, so it has no bottom gap and sits flush against the actions
        // row below it.
        addView(card, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout row = Ui.row(getContext());
        TextView action = pill(s(busy ? R.string.home_starting : paused ? R.string.home_resume : R.string.home_paused),
                paused, this::pauseOrResume);
        if (!paused && !busy) pauseButton(action);
        // Dimmed when no pause time is left.
        if (!pauseable) action.setAlpha(.45f);
        row.addView(action, new LinearLayout.LayoutParams(0, dp(52), 1));
        LinearLayout.LayoutParams more = new LinearLayout.LayoutParams(0, dp(52), 1);
        more.leftMargin = dp(10);
        row.addView(pill(s(R.string.home_shift_link), false, () -> app.getMainNavigationController().showShifts()), more);
        // The action row lives in an unfolded body of its own, so folding hides it along with the
        // face.
        SheetFold.Body actions = fold.body(false);
        actions.addView(row, Ui.margins(-1, -2, 0, dp(10), 0, 0));
        addView(actions, Ui.margins(-1, -2, 0, 0, 0, dp(10)));
    }

    /** Service-group pills, shown only when there are two or more groups to choose from. */
    private void plates() {
        // No pills in EXCHANGE or LOADING mode, or before a catalog exists.
        if (catalog == null || mode == Mode.EXCHANGE || mode == Mode.LOADING) return;
        LinkedHashMap<Integer, JSONObject> groups = new LinkedHashMap<>();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject service = catalog.optJSONObject(i);
            if (service == null || service.optInt("status", 1) != 1) continue;
            if (!WorkerServiceCapabilities.isShiftService(service) && !WorkerServiceCapabilities.isEpisodeService(service)) continue;
            // The first active shift or episode service seen for each service_id stands for its
            // group; LinkedHashMap keeps catalog order for the pills.
            if (!groups.containsKey(service.optInt("service_id"))) groups.put(service.optInt("service_id"), service);
        }
        if (groups.size() < 2) return;
        LinearLayout row = Ui.row(getContext());
        for (Map.Entry<Integer, JSONObject> entry : groups.entrySet()) {
            int id = entry.getKey();
            // The highlighted pill is the picked group, or the group inferred by currentGroup()
            // when none is picked.
            boolean selected = id == (group != 0 ? group : currentGroup());
            // A dot marks the group that the running shift's services belong to.
            boolean live = onShift() && groupHasShift(id);
            TextView chip = Ui.oneLine(getContext(), (live ? "● " : "") + TripData.value(entry.getValue(), "service_name", ""),
                    14, selected ? Ui.TEXT : Ui.GRAY, true);
            chip.setPadding(dp(14), dp(9), dp(14), dp(9));
            android.graphics.drawable.GradientDrawable shape = Ui.shape(getContext(),
                    selected ? Ui.CARD2 : Ui.CHIP, 18);
            if (selected) shape.setStroke(dp(1), Ui.GREEN);
            chip.setBackground(Ui.touch(getContext(), shape, 18));
            // Taps are ignored while busy or on the selected group. An episode-only group sets
            // preferEpisodes and pre-selects its representative service, which loadAvailability()
            // keeps. Any other group clears service, so reload() goes back to shifts where
            // available.
            chip.setOnClickListener(view -> {
                if (busy || id == group) return;
                group = id;
                preferEpisodes = WorkerServiceCapabilities.isEpisodeService(entry.getValue())
                        && !WorkerServiceCapabilities.isShiftService(entry.getValue());
                service = preferEpisodes ? entry.getValue() : null;
                reload();
            });
            row.addView(chip, Ui.margins(-2, -2, row.getChildCount() == 0 ? 0 : dp(8), 0, 0, 0));
        }
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        addView(scroll, Ui.margins(-1, -2, 0, 0, 0, dp(10)));
    }

    /**
     * Infers a group, in this order: the shown episode service's group, the group of the running
     * shift's first service, the first active shift service's group, and 0 if none applies.
     */
    private int currentGroup() {
        if (mode == Mode.EPISODES && service != null) return service.optInt("service_id");
        if (onShift()) {
            JSONArray services = current.optJSONArray("worker_service_ids");
            if (services != null && services.length() > 0)
                return serviceById(services.optInt(0)).optInt("service_id");
        }
        for (int i = 0; catalog != null && i < catalog.length(); i++) {
            JSONObject service = catalog.optJSONObject(i);
            if (service != null && service.optInt("status", 1) == 1 && WorkerServiceCapabilities.isShiftService(service))
                return service.optInt("service_id");
        }
        return 0;
    }

    /**
     * True when any of the current workday's services belongs to group id.
     */
    private boolean groupHasShift(int id) {
        JSONArray services = current == null ? null : current.optJSONArray("worker_service_ids");
        for (int i = 0; services != null && i < services.length(); i++)
            if (serviceById(services.optInt(i)).optInt("service_id") == id) return true;
        return false;
    }

    /**
     * Returns " · name number" for the current car, or "" when there is no car, no name and
     * number, or reading it throws.
     */
    private String car() {
        try {
            CarInfo item = app.getDriverInfo().getValue().getCurrentCar();
            if (item == null) return "";
            String value = (item.getName() == null ? "" : item.getName())
                    + (item.getNumber() == null || item.getNumber().isEmpty() ? "" : " " + item.getNumber());
            return value.trim().isEmpty() ? "" : " · " + value.trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Exchange-mode card driven by the app's Workday. The switch is enabled only while no workday
     * action is in progress. Switching on continues a paused workday or starts a new one, and
     * switching off pauses it.
     */
    private void renderExchange() {
        Workday workday = app.workday();
        boolean on = workday.status() == Objects.WorkdayStatus.WORKS;
        SwitchCompat toggle = toggle(on, workday.currentAction() == null, s(R.string.home_online));
        toggle.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                if (workday.status() == Objects.WorkdayStatus.PAUSE) workday.continueWorkday();
                else workday.startWorkday();
            } else workday.pauseWorkday();
        });
        GeoZone zone = null;
        SparseArray<ZoneStatistic> values = null;
        ZoneStatistic statistic = null;
        String zone_name = "";
        // Zone data is optional; if a lookup throws, the card still renders with whatever was read
        // before the exception.
        try {
            zone = app.getCurrentZone().getValue();
            values = app.getZoneStatistics().getValue();
            if (zone != null) {
                zone_name = zone.getName();
                if (values != null) statistic = zone.getStatistic(values);
            }
        } catch (RuntimeException ignored) {
        }
        LinearLayout body = card(titleRow(on ? s(R.string.home_online_accepting)
                        : workday.status() == Objects.WorkdayStatus.PAUSE ? s(R.string.home_paused) : s(R.string.home_offline),
                on ? Ui.GREEN_TEXT : Ui.TEXT, zone_name, toggle));
        if (statistic != null) {
            LinearLayout stats = Ui.row(getContext());
            tile(stats, String.valueOf(statistic.getDriversCount()), s(R.string.home_drivers_in_zone));
            tile(stats, String.valueOf(statistic.getOrdersCount()), s(R.string.home_orders_nearby));
            if (statistic.hasOrderPosition())
                tile(stats, "#" + statistic.getOrderPosition(), s(R.string.home_your_queue));
            body.addView(StandingOnly.add(stats), Ui.margins(-1, -2, 0, dp(12), 0, 0));
        }
        addCard(body);
        // Counts orders of the FreeNow type for the link; if reading the list throws, the count
        // stays at what it had reached.
        int free = 0;
        try {
            List<Order> orders = app.getOrders().getValue();
            if (orders != null) for (Order item : orders) if (OrderTypesHelper.FreeNow.is(item)) free++;
        } catch (RuntimeException ignored) {
        }
        addCard(StandingOnly.add(linkRow(R.drawable.ic_ui_list,
                        s(R.string.home_free_orders, free), s(R.string.home_open_list),
                        () -> app.getMainNavigationController().showFreeOrders())));
    }

    /** Today's earnings row; a tap opens finance. Null without day totals. */
    private View todayRow() {
        JSONObject totals = today == null ? null : today.optJSONObject("totals");
        if (totals == null || totals.isNull("net")) return null;
        Context context = getContext();
        boolean hidden = WorkerScreens.hideAmounts(context);
        JSONObject currency = today.optJSONObject("currency");
        // The currency sign falls back to its code. When the report has no currency at all, the
        // live summary's currency is used.
        String sign = currency == null ? "" : currency.optString("sign", currency.optString("code", ""));
        String money = hidden ? "••••" : ShiftInfo.money(context, totals.optDouble("net", 0),
                sign.isEmpty() && live != null ? live.currency : sign);
        LinearLayout row = Ui.row(context);
        row.setPadding(dp(12), dp(8), dp(6), dp(8));
        row.setBackground(Ui.touch(context, Ui.shape(context, Ui.CARD2, 12), 12));
        row.addView(Ui.oneLine(context, s(R.string.shift_today_earned), 14, Ui.TEXT, true));
        row.addView(Ui.oneLine(context, money, 16, Ui.TEXT, true), Ui.margins(-2, -2, dp(8), 0, 0, 0));
        // A missing order count reads as -1 and leaves the count text empty.
        int orders = totals.optInt("orders", -1);
        row.addView(Ui.oneLine(context,
                (orders >= 0 ? " · " + ShiftSummary.orders(context, orders) : ""), 12.5f, Ui.GRAY, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Shows or hides amounts.
        android.widget.ImageView eye = new android.widget.ImageView(context);
        eye.setImageResource(hidden ? R.drawable.oggo_linear_hide : R.drawable.oggo_linear_show);
        eye.setColorFilter(Ui.GRAY);
        eye.setPadding(dp(7), dp(7), dp(7), dp(7));
        eye.setContentDescription(s(hidden ? R.string.fin_show_balance : R.string.fin_hide_balance));
        // The eye flips the hide-amounts setting and rebuilds so every amount follows it.
        eye.setOnClickListener(view -> {
            WorkerScreens.setHideAmounts(app, !hidden);
            render();
        });
        row.addView(eye, new LinearLayout.LayoutParams(dp(34), dp(34)));
        row.setOnClickListener(view -> app.getMainNavigationController().showFinance());
        return row;
    }

    /**
     * Goal block for the running shift, built only when live is set. The figure is a prompt when
     * no goal is set, "done of target" orders for an orders goal, and net earned of the target
     * amount otherwise.
     */
    private View goalBlock() {
        Context context = getContext();
        ShiftGoal goal = live.goal;
        LinearLayout body = Ui.column(context);
        body.setPadding(dp(12), dp(10), dp(12), dp(10));
        body.setBackground(Ui.touch(context, Ui.shape(context, Ui.CARD2, 12), 12));
        LinearLayout head = Ui.row(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.oneLine(context, s(R.string.goal_title), 14, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        String figure = !goal.isSet() ? s(R.string.goal_set) : goal.orders > 0
                ? s(ShiftClock.form(goal.orders, R.string.goal_progress_one, R.string.goal_progress_few,
                        R.string.goal_progress_many), live.orders, goal.orders)
                : s(R.string.goal_progress_amount, live.money(context, live.net), live.money(context, goal.amount));
        head.addView(Ui.oneLine(context, figure, goal.isSet() ? 16 : 13,
                live.goalReached() ? Ui.GREEN_TEXT : Ui.PURPLE_SOFT, true));
        body.addView(head);
        if (goal.isSet()) {
            GoalProgress bar = new GoalProgress(context, GoalProgress.Style.SEGMENTS)
                    .track(Ui.BORDER).set(live.orders, goal.orders, live.goalProgress());
            body.addView(bar, Ui.margins(-1, dp(8), 0, dp(9), 0, dp(2)));
        }
        // The detail line and pace line come from the live summary; the pace line is left out when
        // it is empty.
        String line = goal.isSet() ? live.goalLine(context) : s(R.string.goal_set_detail);
        body.addView(Ui.oneLine(context, line, 12, live.goalReached() ? Ui.GREEN_TEXT : Ui.GRAY, false),
                Ui.margins(-1, -2, 0, dp(6), 0, 0));
        String pace = live.byNowLine(context, System.currentTimeMillis());
        if (!pace.isEmpty())
            body.addView(Ui.oneLine(context, pace, 12, Ui.GRAY, false), Ui.margins(-1, -2, 0, dp(2), 0, 0));
        body.setContentDescription(s(R.string.goal_title) + ". " + figure + ". " + line
                + (pace.isEmpty() ? "" : ". " + pace));
        body.setOnClickListener(view -> editGoal());
        return body;
    }


    /**
     * Opens the goal sheet, pre-filled with the shift's goal or the one remembered locally. The
     * hint comparing with an earlier shift has its first letter capitalized in the clock's locale.
     * A saved goal is remembered locally, posted, and followed by a reload.
     */
    private void editGoal() {
        if (live == null) return;
        Context context = getContext();
        String note = null;
        if (live.compare != null) {
            String said = s(R.string.goal_hint, live.when(context),
                    ShiftSummary.orders(context, live.compare.orders),
                    live.money(context, live.compare.net));
            note = said.substring(0, 1).toUpperCase(ShiftClock.locale()) + said.substring(1);
        }
        ShiftGoal start = live.goal.isSet() ? live.goal : ShiftGoal.remembered(context);
        app.addPopupView(new GoalSheet(start, live.currency, note,
                goal -> {
                    goal.remember(context);
                    post("/api/workday/goal", goal.put(new JSONObject()),
                            json -> reload(), null);
                }));
    }

    /**
     * Value-over-label tile with equal weight; every tile after the first gets an 8 dp left gap.
     */
    private void tile(LinearLayout row, String value, String label) {
        LinearLayout tile = Ui.column(getContext());
        tile.setPadding(dp(10), dp(8), dp(10), dp(8));
        tile.setBackground(Ui.shape(getContext(), Ui.CARD2, 12));
        tile.addView(Ui.text(getContext(), value, 17, Ui.TEXT, true));
        tile.addView(Ui.oneLine(getContext(), label, 11, Ui.GRAY, false), Ui.margins(-2, -2, 0, dp(4), 0, 0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (row.getChildCount() > 0) params.leftMargin = dp(8);
        row.addView(tile, params);
    }

    /**
     * Shown when there are no usable services; it links to the episodes screen.
     */
    private void renderNone() {
        addCard(linkRow(R.drawable.ic_ui_list, s(R.string.home_no_services), s(R.string.home_my_services),
                () -> app.getMainNavigationController().showEpisodes()));
    }

    /**
     * Next-trip link. The label uses trip_id, falling back to "#" plus the numeric id, and adds
     * the scheduled time only when it is positive.
     */
    private void renderNext() {
        String id = TripData.value(next, "trip_id", "#" + next.optLong("id"));
        long time = TripData.timestamp(next.opt("scheduled_start_at"));
        long trip = next.optLong("id");
        addCard(linkRow(R.drawable.ic_ui_route,
                s(R.string.home_next, id + (time > 0 ? " · " + hhmm(time) : "")),
                RunSummary.nextLine(getContext(), next, System.currentTimeMillis()),
                () -> host.openTrip(trip)));
    }

    /** The waiting-preorder card with a live countdown; a tap opens the current order. */
    private void renderPreorder() {
        preorderLeft = null;
        ActiveOrder order = order();
        // Sets the id that checkPreorder() compares against; when no preorder is waiting, nothing
        // is added and preorderLeft stays null.
        preorderId = order != null && Preorder.waiting(getContext(), order) ? order.getId() : 0;
        if (preorderId == 0) return;
        Context context = getContext();
        long at = Preorder.pickup(order);
        LinearLayout body = card();
        LinearLayout row = Ui.row(context);
        ImageView badge = new ImageView(context);
        badge.setImageResource(R.drawable.ic_ui_calendar);
        badge.setColorFilter(Ui.PURPLE_SOFT);
        badge.setPadding(dp(9), dp(9), dp(9), dp(9));
        badge.setBackground(Ui.shape(context, Ui.PURPLE_TRACK, 12));
        row.addView(badge, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout labels = Ui.column(context);
        labels.addView(Ui.oneLine(context,
                s(R.string.preorder_numbered, order.getId(), Preorder.when(context, at)),
                16, Ui.TEXT, true));
        labels.addView(Ui.oneLine(context, Preorder.line(context, order), 13, Ui.GRAY, false),
                Ui.margins(-2, -2, 0, dp(3), 0, 0));
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, -2, 1);
        weight.leftMargin = dp(12);
        weight.rightMargin = dp(8);
        row.addView(labels, weight);
        ImageView chevron = new ImageView(context);
        chevron.setImageResource(R.drawable.ic_chevron_right);
        chevron.setColorFilter(Ui.GRAY);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(18), dp(18)));
        body.addView(row);
        LinearLayout strip = Ui.row(context);
        strip.setPadding(dp(12), dp(10), dp(12), dp(10));
        strip.setBackground(Ui.shape(context, Ui.WASH, 12));
        ImageView clock = new ImageView(context);
        clock.setImageResource(R.drawable.ic_ui_time);
        clock.setColorFilter(Ui.GRAY);
        strip.addView(clock, new LinearLayout.LayoutParams(dp(18), dp(18)));
        strip.addView(Ui.oneLine(context, s(R.string.preorder_until), 14, Ui.TEXT, false),
                Ui.margins(-2, -2, dp(8), 0, 0, 0));
        // Kept in a field so checkPreorder() can update the countdown in place between rebuilds.
        preorderLeft = Ui.oneLine(context,
                Preorder.left(context, at - System.currentTimeMillis()), 16, Ui.PURPLE_SOFT, true);
        strip.addView(preorderLeft, Ui.margins(-2, -2, dp(8), 0, dp(8), 0));
        // The suggested departure is 1 800 000 ms, that is 30 minutes, before pickup.
        TextView leave = Ui.oneLine(context,
                s(R.string.preorder_leave_from, Preorder.hhmm(context, at - 1800000L)),
                12, Ui.GRAY, false);
        leave.setGravity(Gravity.END);
        strip.addView(leave, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(strip, Ui.margins(-1, -2, 0, dp(12), 0, 0));
        body.setBackground(Ui.touch(context, Ui.outlined(context, Ui.CARD, 18), 18));
        body.setContentDescription(s(R.string.preorder_numbered, order.getId(), Preorder.when(context, at)));
        body.setOnClickListener(view -> {
            MainNavigationController nav = app.getMainNavigationController();
            if (nav != null) {
                nav.showCurrentOrder();
            }
        });
        addCard(body);
    }

    /**
     * Full-width tappable card row: icon, title and detail taking the spare width, and a trailing
     * chevron; a tap runs action.
     */
    private LinearLayout linkRow(int icon, String title, String detail, Runnable action) {
        LinearLayout row = Ui.row(getContext());
        row.setPadding(dp(16), dp(14), dp(14), dp(14));
        row.setBackground(Ui.touch(getContext(), Ui.outlined(getContext(), Ui.CARD, 18), 18));
        ImageView glyph = new ImageView(getContext());
        glyph.setImageResource(icon);
        glyph.setColorFilter(Ui.TEXT);
        row.addView(glyph, new LinearLayout.LayoutParams(dp(24), dp(24)));
        LinearLayout body = Ui.column(getContext());
        body.addView(Ui.oneLine(getContext(), title, 16, Ui.TEXT, true));
        body.addView(Ui.oneLine(getContext(), detail, 13, Ui.GRAY, false), Ui.margins(-2, -2, 0, dp(4), 0, 0));
        row.addView(body, Ui.margins(0, -2, dp(14), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) body.getLayoutParams()).weight = 1;
        ImageView chevron = new ImageView(getContext());
        chevron.setImageResource(R.drawable.ic_chevron_right);
        chevron.setColorFilter(Ui.GRAY);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(18), dp(18)));
        row.setOnClickListener(view -> action.run());
        return row;
    }

    private static String hhmm(long millis) {
        return ShiftClock.hhmm(millis);
    }

    /**
     * 24-hour track with a purple segment from the plan's start time of day to its end, and a thin
     * marker at the current time.
     */
    private static final class DayBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final long start, end;

        DayBar(Context context, long start, long end) {
            super(context);
            this.start = start;
            this.end = end;
        }

        /**
         * Position in the day as minutes since midnight over 1440; 18:00 gives 1080 / 1440 = 0.75.
         */
        private float fraction(long millis) {
            Calendar calendar = ShiftClock.calendar(millis);
            return (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) / 1440f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(), radius = height / 2;
            paint.setColor(Ui.CARD2);
            canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
            // Spans of 24 hours or more fill to the right edge, and so does a span that crosses
            // midnight. For 22:00–02:00, left is about 0.917 and right about 0.083, so right
            // becomes 1.
            float left = fraction(start), right = end - start >= 86400000L ? 1 : fraction(end);
            if (right <= left) right = 1;
            paint.setColor(Ui.PURPLE);
            canvas.drawRoundRect(left * width, 0, right * width, height, radius, radius, paint);
            float now = fraction(System.currentTimeMillis()) * width;
            paint.setColor(Ui.TEXT);
            // The marker is 3 dp wide and reaches 4 dp above and below the track.
            canvas.drawRect(now - dp(1.5f), -dp(4), now + dp(1.5f), height + dp(4), paint);
        }

        /**
         * Converts dp to pixels with the display density, for the marker size.
         */
        private float dp(float value) {
            return value * getResources().getDisplayMetrics().density;
        }
    }
}
