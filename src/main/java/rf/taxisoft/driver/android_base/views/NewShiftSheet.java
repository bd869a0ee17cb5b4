/*
 * Builds and drives a bottom sheet where the driver either starts a shift now or schedules one for
 * chosen classes of one service. open() shows a loading state and then chains requests: the
 * current workday, then the availability catalog, then the service options of each class in the
 * chosen group, one request at a time. All choices live in the fields (group, selected, startMs,
 * hours, planning, busy); every user action changes them, calls limits() to clamp them to the
 * rules of the selected classes, and calls render(), which rebuilds the whole sheet from scratch.
 * The swipe calls submit(), which saves the choice to preferences and hands it to ShiftStarter; a
 * repeat of the same attempt is sent as a retry. The inner ConditionsSheet edits copies of the
 * per-class option lists and posts them class by class.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Slider;
import rf.taxisoft.driver.android_base.controls.SwipeButton;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftBanner;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.shifts.ShiftErrors;
import rf.taxisoft.driver.android_base.shifts.ShiftGoal;
import rf.taxisoft.driver.android_base.shifts.ShiftNotices;
import rf.taxisoft.driver.android_base.shifts.ShiftRules;
import rf.taxisoft.driver.android_base.shifts.ShiftServiceRules;
import rf.taxisoft.driver.android_base.shifts.ShiftSheets;
import rf.taxisoft.driver.android_base.shifts.ShiftStarter;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.shifts.WorkerServiceCapabilities;
import rf.taxisoft.driver.android_base.trips.TripData;

/** The single-screen shift sheet: start now or schedule a shift. */
public final class NewShiftSheet {
    /**
     * Preference file read by both the instance and the static helpers; submit() writes the hours
     * as a float under KEY_HOURS and the selected ids, comma-joined, under KEY_CLASSES.
     */
    private static final String PREFS = "new_shift";
    private static final String KEY_HOURS = "hours";
    private static final String KEY_CLASSES = "classes";

    private final TaxiSoftApp app;
    private final Context context;
    private final ShiftsApi api;
    private final ShiftStarter starter;
    /**
     * The one sheet owned by this screen; render() clears and refills it instead of creating a new
     * one.
     */
    private final SystemSheet sheet;
    /**
     * Run after a successful start or save, once the sheet is dismissed; may be null.
     */
    private final Runnable after;

    /**
     * Catalog items from the availability call; it starts as an empty array so that loops over it
     * do nothing before the catalog arrives.
     */
    private JSONArray services = new JSONArray();
    /**
     * Service-options responses keyed by worker_service_id. A failed fetch is stored as an empty
     * object, so loadDetails does not ask again and settings() falls back to the catalog item.
     */
    private final Map<Integer, JSONObject> details = new HashMap<>();
    /**
     * Insertion order matters: serviceName() takes the first id, the class names are listed in
     * this order, and submit() saves them in this order.
     */
    private final LinkedHashSet<Integer> selected = new LinkedHashSet<>();
    /**
     * The workday from the current-workday call; when there is none it stays an empty object, so
     * its status reads 0 and active() is false.
     */
    private JSONObject current = new JSONObject();
    /**
     * Starts true so the first render(), before any request returns, shows only the loading note.
     */
    private boolean loading = true;
    private String error;
    private boolean planning;
    /**
     * True while a submission is in flight; plates, segments and date/time buttons check it at
     * click time and ignore the tap, and submit() returns at once.
     */
    private boolean busy;
    /**
     * The service_id of the chosen service group; 0 means no group, and then no class can match
     * it.
     */
    private int group;
    private long startMs;
    private double hours;
    private long earliestMs;
    /**
     * Long.MAX_VALUE means the selected classes set no latest start; the code checks for it before
     * using it as a bound.
     */
    private long latestMs = Long.MAX_VALUE;
    /** Intersected range of the selected classes (the rule, not the result). */
    private double minHours = 1;
    /**
     * Only an initial value: limits() resets it to 24 before intersecting, and to 12 when nothing
     * is selected.
     */
    private double maxHours = 12;
    private boolean limitsValid = true;
    /** The last submitted attempt, to tell a retry from a new submission. */
    private String attempt;

    private NewShiftSheet(TaxiSoftApp app, Context context, boolean planning, Runnable after) {
        this.app = app;
        this.context = context;
        this.planning = planning;
        this.after = after;
        api = new ShiftsApi(app);
        starter = new ShiftStarter(api);
        // stay() keeps the sheet up while it works, and closing the sheet by any path closes the
        // API client.
        sheet = new SystemSheet(context).stay().onClose(api::close);
        // The slider starts from the last submitted length, 8 hours on first use; limits() later
        // clamps it into the class range.
        hours = prefs().getFloat(KEY_HOURS, 8f);
    }

    public static NewShiftSheet open(
            TaxiSoftApp app,
            Context context,
            boolean planning,
            Runnable after) {
        // Order matters: render the loading state, show the sheet, and only then start loading, so
        // every callback finds a visible sheet to refill.
        NewShiftSheet sheet = new NewShiftSheet(app, context, planning, after);
        sheet.render();
        sheet.sheet.show();
        sheet.load();
        return sheet;
    }

    /** The remembered shift length in hours, for surfaces that start without a sheet. */
    public static double rememberedHours(Context context) {
        // Uses the same file, key and 8-hour default as the constructor, so other surfaces start
        // with the length this sheet last saved.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(KEY_HOURS, 8f);
    }

    /** The remembered class ids, for surfaces that start without a sheet. */
    public static java.util.List<Integer> rememberedClasses(Context context) {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        // An empty stored value splits into one empty string, which the isEmpty check skips; a bad
        // piece is dropped alone, so "3,x,7" gives [3, 7].
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CLASSES, "");
        for (String id : raw.split(",")) {
            try {
                if (!id.isEmpty()) ids.add(Integer.parseInt(id));
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private int dp(float value) {
        return Ui.dp(context, value);
    }

    private String str(int id, Object... args) {
        return context.getString(id, args);
    }

    /**
     * First step of the load chain. On success it keeps the workday, passes the meta block to
     * ShiftClock, and moves on to the catalog; any error ends the chain in failLoad().
     */
    private void load() {
        api.request(
                "GET",
                "/api/workday/current",
                null,
                new ShiftsApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject data = TripData.data(response);
                        current = data.optJSONObject("workday");
                        if (current == null) current = new JSONObject();
                        ShiftClock.accept(data.optJSONObject("meta"));
                        // With a shift already running, a new one can only be scheduled, so the
                        // sheet is forced into planning mode.
                        if (active()) planning = true;
                        loadCatalog();
                    }

                    @Override
                    public void onError(String message) {
                        failLoad(message);
                    }
                });
    }

    private void loadCatalog() {
        // The session id is read before the request, so the catalog is stored against the session
        // that asked for it, even if the session changes before the reply.
        String sid = app.getCurrentSID();
        api.request(
                "GET",
                "/api/workday/availability",
                null,
                new ShiftsApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject data = TripData.data(response);
                        app.workerServices().acceptCatalog(data, sid);
                        JSONArray items = data.optJSONArray("items");
                        services = items == null ? new JSONArray() : items;
                        // Defaults must be chosen before loading details, because loadDetails
                        // fetches only the classes of the chosen group.
                        pickDefaults();
                        loadDetails(0);
                    }

                    @Override
                    public void onError(String message) {
                        failLoad(message);
                    }
                });
    }

    /**
     * Fetches the service options of the catalog's classes one at a time. It scans from index from
     * for the next class of the current group that is not in details, sends one request, and
     * returns; both callbacks store a result and continue from the next index. When a scan finds
     * nothing left to fetch, loading ends. For example, with classes A and C in group 5 and B in
     * group 6, it fetches A, skips B, fetches C, then finishes. If all details are already cached,
     * it finishes at once.
     */
    private void loadDetails(int from) {
        for (int i = from; i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (!inCatalog(service) || service.optInt("service_id") != group) continue;
            int id = service.optInt("worker_service_id");
            if (details.containsKey(id)) continue;
            int next = i + 1;
            api.request(
                    "GET",
                    "/api/workday/service-options?worker_service_id=" + id,
                    null,
                    new ShiftsApi.Callback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            details.put(id, TripData.data(response));
                            loadDetails(next);
                        }

                        @Override
                        public void onError(String message) {
                            details.put(id, new JSONObject());
                            loadDetails(next);
                        }
                    });
            return;
        }
        // Reached only when no request is pending. The start is reset to now on every finish,
        // including after a group switch, and limits() then moves it into the allowed window.
        loading = false;
        startMs = System.currentTimeMillis();
        limits();
        render();
    }

    /**
     * The error text is kept raw and parsed only in render(); the retry button there clears it and
     * reruns the whole chain from load().
     */
    private void failLoad(String raw) {
        loading = false;
        error = raw;
        render();
    }

    private boolean active() {
        // Status 1 or 2 counts as a running or open workday; any other value, including a missing
        // status (0), does not.
        int status = current.optInt("status");
        return status == 1 || status == 2;
    }

    /**
     * Linear search of the catalog. An unknown id yields an empty object rather than null, so
     * callers can read fields without checks; its status then defaults to 1.
     */
    private JSONObject service(int id) {
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (service != null && service.optInt("worker_service_id") == id) return service;
        }
        return new JSONObject();
    }

    /**
     * Prefers the workday_settings from the fetched service options and falls back to the settings
     * inside the catalog item when details are missing or empty.
     */
    private JSONObject settings(int id) {
        JSONObject detail = details.get(id);
        JSONObject settings = detail == null ? null : detail.optJSONObject("workday_settings");
        return settings != null ? settings : WorkerServiceCapabilities.settings(service(id));
    }

    /**
     * Lenient flag reader: a missing key, a null object or JSONObject.NULL gives the fallback, and
     * a Boolean is used as is. Any other value is true unless its text is "false" (any case) or
     * "0": "FALSE" gives false, but "no" or 1 gives true.
     */
    private static boolean bool(JSONObject json, String key, boolean fallback) {
        Object value = json == null ? null : json.opt(key);
        if (value == null || value == JSONObject.NULL) return fallback;
        if (value instanceof Boolean) return (Boolean) value;
        return !"false".equalsIgnoreCase(value.toString()) && !"0".equals(value.toString());
    }

    /**
     * A class is offered here only if it needs a shift and is visible to the worker app. Without
     * an explicit flag, needing a shift is true unless workday_type contains "EPISODIC"; a missing
     * type counts as "PART". So "EPISODIC" with no flag is excluded, but an explicit true flag
     * brings it back.
     */
    private boolean shiftClass(JSONObject service) {
        JSONObject settings = service == null ? null : WorkerServiceCapabilities.settings(service);
        String type = settings != null ? settings.optString("workday_type", "PART") : "PART";
        boolean requires = bool(settings, "workday_requires_shift", !type.contains("EPISODIC"));
        boolean visible = bool(settings, "worker_app_visible", true);
        return requires && visible;
    }

    /**
     * Also drops classes whose status is 7 or 8; a missing status reads as 1 and passes.
     */
    private boolean inCatalog(JSONObject service) {
        return service != null
                && shiftClass(service)
                && service.optInt("status", 1) != 7
                && service.optInt("status", 1) != 8;
    }

    private boolean canPlan(JSONObject service) {
        return ShiftServiceRules.canPlan(service.optInt("status", 1));
    }

    private boolean pending(int id) {
        // Any status other than 1 counts as awaiting approval; a missing status counts as
        // approved.
        return service(id).optInt("status", 1) != 1;
    }

    private boolean hasPending() {
        for (Integer id : selected) if (pending(id)) return true;
        return false;
    }

    /**
     * Chooses the group. It takes the first remembered class that is in the catalog with status 1;
     * failing that, the first catalog item with status 1; failing that, the first catalog item of
     * any status. It then picks the classes for that group.
     */
    private void pickDefaults() {
        group = 0;
        java.util.List<Integer> remembered = rememberedClasses(context);
        for (Integer id : remembered) {
            JSONObject service = service(id);
            if (!inCatalog(service) || service.optInt("status", 1) != 1) continue;
            group = service.optInt("service_id");
            break;
        }
        if (group == 0) {
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.optJSONObject(i);
                if (inCatalog(service)) {
                    // Remembers the first catalog item as a fallback but keeps scanning for one
                    // with status 1, which wins and ends the scan.
                    if (group == 0) group = service.optInt("service_id");
                    if (service.optInt("status", 1) == 1) {
                        group = service.optInt("service_id");
                        break;
                    }
                }
            }
        }
        selectDefaultClasses(remembered);
    }

    /**
     * Keeps the remembered classes that are in the chosen group, plannable and approved. If none
     * remain, it selects exactly one: the first approved plannable class of the group, or else the
     * first plannable class of any status.
     */
    private void selectDefaultClasses(java.util.List<Integer> remembered) {
        selected.clear();
        for (Integer id : remembered) {
            JSONObject service = service(id);
            if (inCatalog(service)
                    && service.optInt("service_id") == group
                    && canPlan(service)
                    && service.optInt("status", 1) == 1) {
                selected.add(id);
            }
        }
        if (!selected.isEmpty()) return;
        JSONObject fallback = null;
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (inCatalog(service)
                    && service.optInt("service_id") == group
                    && canPlan(service)) {
                if (fallback == null || service.optInt("status", 1) == 1) fallback = service;
                if (service.optInt("status", 1) == 1) break;
            }
        }
        if (fallback != null) selected.add(fallback.optInt("worker_service_id"));
    }

    /** Intersect the duration rule and advance windows across the classes. */
    private void limits() {
        // All bounds restart from scratch on every call, so removing a class can widen the range
        // again.
        minHours = 1;
        maxHours = 24;
        earliestMs = System.currentTimeMillis();
        latestMs = Long.MAX_VALUE;
        boolean any = false;
        for (Integer id : selected) {
            any = true;
            JSONObject settings = settings(id);
            // A minimum of zero or less is ignored, so the lower bound never drops below 1 hour;
            // the largest minimum of the selected classes wins.
            double minimum = settings.optDouble("min_work_hours", 1);
            if (minimum > 0) minHours = Math.max(minHours, minimum);
            // The smallest maximum of the selected classes wins, starting from a 24-hour ceiling.
            maxHours = Math.min(maxHours, ShiftRules.maximumHours(
                    settings.optString("workday_type"),
                    settings.optDouble("workday_full_hours_threshold", 0),
                    settings.optDouble("max_worktime_hours", 0)));
            // The base is now, or, with a running workday, the later of its expected_end and its
            // start plus its planned length. Both are in seconds, hence the factor 1000; for
            // example, start 1,000 s and 8 planned hours give 1,000,000 + 28,800,000 ms.
            long base = System.currentTimeMillis();
            if (active()) {
                base = Math.max(base, Math.max(
                        current.optLong("expected_end") * 1000,
                        current.optLong("start") * 1000
                                + (long) (current.optDouble("planned_duration_hours", 0) * 3600000)));
            }
            long previousEnd = 0;
            if (active()) {
                previousEnd = base;
            } else {
                // With no running workday, the previous end is the latest last_completed_shift end
                // across all fetched details, not only the selected ones.
                for (JSONObject detail : details.values()) {
                    JSONObject last = detail.optJSONObject("last_completed_shift");
                    if (last != null) {
                        previousEnd = Math.max(previousEnd, TripData.timestamp(last.opt("end_at")));
                    }
                }
            }
            double advance = settings.optDouble("planned_min_advance_minutes", 0);
            // The rest gap applies only after a known previous shift; for example, an end at 18:00
            // with 480 minutes of advance gives an earliest start of 02:00.
            if (previousEnd > 0) {
                earliestMs = Math.max(earliestMs, previousEnd + (long) (advance * 60000));
            }
            double maxAdvance = settings.optDouble("planned_max_advance_minutes", 0);
            // A maximum advance of 0 sets no upper bound; otherwise the latest start is the base
            // plus that many minutes, and the tightest class wins.
            if (maxAdvance > 0) {
                latestMs = Math.min(latestMs, base + (long) (maxAdvance * 60000));
            }
        }
        // With nothing selected, the range falls back to 1–12 hours.
        if (!any) maxHours = 12;
        limitsValid = new ShiftRules.Limits(minHours, maxHours, earliestMs, latestMs).valid();
        // In now mode the start is reset to the later of now and the earliest start. In planning
        // mode a chosen start is kept unless it lies before the earliest start, and then it is
        // raised to that.
        if (!planning || startMs < earliestMs) startMs = Math.max(planning ? startMs : System.currentTimeMillis(), earliestMs);
        // Clamping to the latest start happens after raising to the earliest, so when the window
        // is empty the latest start wins.
        if (latestMs < Long.MAX_VALUE) startMs = Math.min(startMs, latestMs);
        // The length is clamped into the intersected range; for example, a remembered 14 hours
        // with a 10-hour maximum becomes 10.
        hours = Math.max(minHours, Math.min(maxHours, hours));
    }

    private boolean startsNow() {
        // A now start allows up to 60 s of drift, so a start picked a moment ago still counts as
        // "now".
        return !planning && !active() && startMs - System.currentTimeMillis() <= 60000;
    }

    // --- view ---------------------------------------------------------------

    private void render() {
        // The whole sheet is rebuilt from the fields each time; later sections are reached only if
        // not loading, no error, and at least one class is selected.
        sheet.reset();
        // The plan title is used only when planning while a workday is active, the case where
        // load() forced planning mode.
        sheet.title(str(planning && active() ? R.string.new_shift_title_plan : R.string.new_shift_title));
        if (loading) {
            sheet.note(str(R.string.new_shift_loading));
            return;
        }
        if (error != null) {
            sheet.note(ShiftErrors.text(context, ShiftErrors.parse(error)));
            sheet.button(
                    str(R.string.shift_retry),
                    1,
                    () -> {
                        // Clearing the error and setting loading before render() shows the loading
                        // note while the chain reruns.
                        error = null;
                        loading = true;
                        render();
                        load();
                    });
            return;
        }

        renderServices();
        renderClasses();
        if (selected.isEmpty()) {
            sheet.note(str(R.string.new_shift_no_classes));
            return;
        }
        renderStart();
        renderDuration();
        renderGoal();
        renderConditions();
        // In now mode, a note explains when a rest period ends more than a minute ahead; the start
        // itself was already moved there by limits().
        if (!planning && !active() && earliestMs - System.currentTimeMillis() > 60000) {
            sheet.note(str(R.string.new_shift_rest_until, ShiftClock.format(earliestMs, "d MMMM, HH:mm")));
        }
        if (hasPending()) sheet.note(str(R.string.new_shift_pending_note, pendingNames()));
        // The incompatibility note goes with the swipe that renderSwipe() disables for the same
        // flag.
        if (!limitsValid) sheet.note(str(R.string.new_shift_incompatible));
        renderSwipe();
    }

    /** A two-line catalog plate. */
    private TextView plate(String title, String sub, boolean isSelected, boolean isEnabled, Runnable action) {
        // The plain text is set first and replaced by the styled version when there is a subtitle.
        TextView view = Ui.text(context, sub == null ? title : title + "\n" + sub, 14, Ui.TEXT, true);
        if (sub != null) {
            SpannableString span = new SpannableString(title + "\n" + sub);
            // The subtitle starts just after the newline; for title "Eco" and subtitle "Pending"
            // the spans cover indexes 4 to 11, shown orange, at 80% size and not bold.
            span.setSpan(
                    new ForegroundColorSpan(Ui.ORANGE),
                    title.length() + 1,
                    span.length(),
                    0);
            span.setSpan(
                    new RelativeSizeSpan(0.80f),
                    title.length() + 1,
                    span.length(),
                    0);
            span.setSpan(
                    new StyleSpan(android.graphics.Typeface.NORMAL),
                    title.length() + 1,
                    span.length(),
                    0);
            view.setText(span);
        }
        view.setPadding(dp(14), dp(10), dp(14), dp(10));
        view.setMinHeight(dp(44));
        view.setGravity(android.view.Gravity.CENTER_VERTICAL);
        GradientDrawable background = Ui.shape(context, isSelected ? Ui.GREEN_TRACK : Ui.CARD, 14);
        background.setStroke(dp(1.5f), isSelected ? Ui.GREEN : Ui.BORDER);
        view.setBackground(Ui.touch(context, background, 14));
        if (isSelected) {
            // A checkmark on the green plate: the selection is not its colour alone.
            Drawable check = context.getDrawable(R.drawable.ic_ui_check);
            if (check != null) {
                // mutate() keeps the tint from affecting other users of the same drawable.
                check = check.mutate();
                check.setTint(Ui.GREEN_TEXT);
                check.setBounds(0, 0, dp(18), dp(18));
                view.setCompoundDrawables(null, null, check, null);
                view.setCompoundDrawablePadding(dp(8));
            }
        }
        view.setAlpha(isEnabled ? 1 : 0.45f);
        // Screen readers hear the title, the subtitle and the selected state in one phrase, since
        // the check icon is only visual.
        view.setContentDescription(title + (sub == null ? "" : ", " + sub) + (isSelected ? ", " + str(R.string.new_shift_selected) : ""));
        // isEnabled is fixed when the plate is built, but busy is read at tap time, so taps during
        // a submission do nothing.
        view.setOnClickListener(v -> {
            if (isEnabled && !busy) action.run();
        });
        return view;
    }

    private void renderServices() {
        // One plate per service_id, in first-seen catalog order; if several classes share a group,
        // put() keeps the name from the last one.
        LinkedHashMap<Integer, String> groups = new LinkedHashMap<>();
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (inCatalog(service)) {
                groups.put(service.optInt("service_id"), TripData.value(service, "service_name", str(R.string.home_service)));
            }
        }
        if (groups.isEmpty()) return;
        sheet.label(str(R.string.new_shift_service), null);
        // The services ride as plates in one horizontally scrolling row.
        LinearLayout row = Ui.row(context);
        for (Map.Entry<Integer, String> entry : groups.entrySet()) {
            int id = entry.getKey();
            // Switching groups reselects the defaults for the new group and shows loading while
            // that group's missing details are fetched; tapping the current group does nothing.
            View plate = plate(entry.getValue(), null, id == group, true, () -> {
                if (id == group) return;
                group = id;
                selectDefaultClasses(rememberedClasses(context));
                loading = true;
                render();
                loadDetails(0);
            });
            // Only the plates after the first get the 8 dp spacing.
            row.addView(plate, Ui.margins(
                    -2, -2, row.getChildCount() == 0 ? 0 : dp(8), 0, 0, 0));
        }
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        sheet.view(scroll);
    }

    private void renderClasses() {
        sheet.label(str(R.string.new_shift_classes), str(R.string.new_shift_classes_hint));
        // The classes as plates in a two-column grid.
        LinearLayout catalog = Ui.column(context);
        LinearLayout pair = null;
        int placed = 0;
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            // In planning mode, classes whose settings disable planned shifts are hidden, not just
            // greyed out.
            if (!inCatalog(service)
                    || service.optInt("service_id") != group
                    || planning && !bool(settings(service.optInt("worker_service_id")), "planned_shifts_enabled", true)) {
                continue;
            }
            int id = service.optInt("worker_service_id");
            boolean isSelected = selected.contains(id);
            // A selected class stays choosable even when the worker may not pick classes, so it
            // can still be deselected; classes that cannot be planned are never choosable.
            boolean choosable = canPlan(service)
                    && (bool(settings(id), "worker_can_select_shift_service", true) || isSelected);
            String title = TripData.value(service, "class_name", TripData.value(service, "service_name", ""));
            // Status 2 is labelled as awaiting approval; otherwise a non-choosable class is
            // labelled unavailable, and a choosable one has no subtitle.
            String sub = service.optInt("status", 1) == 2
                    ? str(R.string.new_shift_pending)
                    : (choosable ? null : str(R.string.new_shift_unavailable));
            // A new row starts at every even count, so plates 0 and 1 share a row, then 2 and 3,
            // and so on.
            int column = placed % 2;
            if (column == 0) {
                pair = Ui.row(context);
                pair.setGravity(android.view.Gravity.TOP);
                catalog.addView(pair, Ui.margins(
                        -1, -2, 0, placed == 0 ? 0 : dp(8), 0, 0));
            }
            // isSelected is fixed when the plate is built, so a tap toggles from the state shown;
            // limits() and render() then rebuild with the new set.
            View plate = plate(title, sub, isSelected, choosable, () -> {
                if (isSelected) {
                    selected.remove(id);
                } else {
                    selected.add(id);
                }
                limits();
                render();
            });
            // Zero width with weight 1 splits each row evenly between its two cells.
            LinearLayout.LayoutParams cell =
                    new LinearLayout.LayoutParams(0, -2, 1);
            if (column == 1) cell.leftMargin = dp(8);
            pair.addView(plate, cell);
            placed++;
        }
        // An odd last plate gets an empty spacer in the second column.
        if (placed % 2 == 1 && pair != null) {
            pair.addView(new android.view.View(context),
                    Ui.margins(0, 1, dp(8), 0, 0, 0));
        }
        if (placed % 2 == 1 && pair != null) {
            ((LinearLayout.LayoutParams)
                    pair.getChildAt(pair.getChildCount() - 1).getLayoutParams()).weight = 1;
        }
        // When no class of the group qualifies, the label is shown without a grid.
        if (placed > 0) sheet.view(catalog);
    }

    private void renderStart() {
        sheet.label(str(R.string.new_shift_start), null);
        // Two segments, now or scheduled; a scheduled start shows date and time
        // as separate fields.
        LinearLayout segments = Ui.row(context);
        segments.setPadding(dp(4), dp(4), dp(4), dp(4));
        segments.setBackground(Ui.shape(context, Ui.CARD, 14));
        // The now segment is disabled while a workday is active, because then only scheduling is
        // allowed.
        segments.addView(segment(
                str(
                        R.string.new_shift_now,
                        ShiftClock.hhmm(System.currentTimeMillis())),
                !planning,
                !active(),
                () -> {
                    planning = false;
                    // Switching to now resets the start to the current time; limits() then may
                    // move it to the end of a rest period.
                    startMs = System.currentTimeMillis();
                    limits();
                    render();
                }),
                new LinearLayout.LayoutParams(0, dp(40), 1));
        segments.addView(segment(
                str(R.string.new_shift_schedule),
                planning,
                true,
                () -> {
                    planning = true;
                    // A start less than an hour away jumps to the next full hour; for example, at
                    // 14:20 a start of 14:50 becomes 15:00 (14:20 plus 1 h is 15:20, floored to
                    // 15:00).
                    if (startMs < System.currentTimeMillis() + 3600000) {
                        startMs = nextHour();
                    }
                    limits();
                    render();
                }),
                new LinearLayout.LayoutParams(0, dp(40), 1));
        sheet.view(segments);
        // The date and time fields exist only in planning mode.
        if (!planning) return;
        LinearLayout row = Ui.row(context);
        TextView date = segmentButton(
                ShiftClock.format(startMs, "d MMMM, EEE") + "  ▾",
                this::pickDate);
        TextView time = segmentButton(
                ShiftClock.hhmm(startMs) + "  ▾",
                this::pickTime);
        row.addView(date, new LinearLayout.LayoutParams(0, dp(48), 1.4f));
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        timeParams.leftMargin = dp(8);
        row.addView(time, timeParams);
        sheet.view(row);
    }

    private long nextHour() {
        // Adds an hour to now and cuts it down to the full hour in ShiftClock's calendar, so the
        // result is between 0 and 60 minutes ahead of now.
        Calendar calendar = ShiftClock.calendar(System.currentTimeMillis() + 3600000);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private TextView segment(String text, boolean isSelected, boolean enabled, Runnable action) {
        TextView view = Ui.oneLine(context, text, 14, isSelected ? Ui.TEXT : Ui.GRAY, true);
        view.setGravity(android.view.Gravity.CENTER);
        view.setBackground(isSelected ? Ui.shape(context, Ui.CARD2, 11) : null);
        view.setAlpha(enabled ? 1 : 0.45f);
        view.setOnClickListener(
                v -> {
                    // Tapping the segment already chosen does nothing, so it does not reset a
                    // start the driver picked.
                    if (enabled && !busy && !isSelected) action.run();
                });
        return view;
    }

    private TextView segmentButton(String text, Runnable action) {
        TextView view = Ui.oneLine(context, text, 15, Ui.TEXT, true);
        view.setGravity(android.view.Gravity.CENTER);
        view.setBackground(Ui.touch(context, Ui.outlined(context, Ui.CARD, 14), 14));
        view.setOnClickListener(
                v -> {
                    if (!busy) action.run();
                });
        return view;
    }

    private void pickDate() {
        // The picker opens on the current start; choosing a day keeps the time of day and changes
        // only the date.
        Calendar calendar = ShiftClock.calendar(startMs);
        DatePickerDialog dialog =
                new DatePickerDialog(
                        context,
                        Ui.alertTheme(),
                        (view, y, m, d) -> {
                            Calendar chosen = ShiftClock.calendar(startMs);
                            chosen.set(y, m, d);
                            startMs = chosen.getTimeInMillis();
                            limits();
                            render();
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
        // Days before the earliest start, or before today, cannot be picked; a day after the
        // latest start cannot be picked when one exists. The time is clamped afterwards by
        // limits().
        dialog.getDatePicker().setMinDate(Math.max(earliestMs, System.currentTimeMillis()) - 1000);
        if (latestMs < Long.MAX_VALUE) dialog.getDatePicker().setMaxDate(latestMs);
        dialog.show();
    }

    private void pickTime() {
        Calendar calendar = ShiftClock.calendar(startMs);
        TimePickerDialog dialog =
                new TimePickerDialog(
                        context,
                        Ui.alertTheme(),
                        (view, h, min) -> {
                            // Changes only hour and minute on the current start's date and zeroes
                            // the seconds. The picker has no bounds, so limits() pulls an
                            // out-of-window time back into the window.
                            Calendar chosen = ShiftClock.calendar(startMs);
                            chosen.set(Calendar.HOUR_OF_DAY, h);
                            chosen.set(Calendar.MINUTE, min);
                            chosen.set(Calendar.SECOND, 0);
                            startMs = chosen.getTimeInMillis();
                            limits();
                            render();
                        },
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true);
        dialog.show();
    }

    private long endMs() {
        // Fractional hours are converted directly; 7.5 hours adds 27,000,000 ms.
        return startMs + (long) (hours * 3600000);
    }

    private void renderDuration() {
        sheet.label(str(R.string.new_shift_duration), null);
        LinearLayout box = Ui.column(context);
        box.setPadding(dp(14), dp(12), dp(14), dp(6));
        box.setBackground(Ui.shape(context, Ui.CARD, 16));
        LinearLayout head = Ui.row(context);
        TextView until = Ui.oneLine(context, "", 15, Ui.TEXT, true);
        head.addView(until, new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = Ui.oneLine(context, "", 20, Ui.PURPLE_SOFT, true);
        head.addView(value);
        box.addView(head);
        // The slider counts half-hour steps.
        int min = (int) Math.round(minHours * 2);
        int max = (int) Math.round(maxHours * 2);
        Slider slider = new Slider(context)
                .range(min, Math.max(min + 1, max), 1)
                .value((int) Math.round(hours * 2))
                .labels(
                        ShiftClock.hours(context, minHours),
                        ShiftClock.hours(context, maxHours))
                .format(steps -> ShiftClock.hours(context, steps / 2.0));
        slider.setEnabled(max > min);
        slider.setContentDescription(str(R.string.new_shift_duration));
        Runnable refresh = () -> {
            value.setText(ShiftClock.hours(context, hours));
            until.setText(str(R.string.slider_until, ShiftClock.hhmm(endMs())));
        };
        refresh.run();
        // Dragging updates the labels and the swipe text in place instead of calling render(),
        // which would rebuild the slider under the finger.
        slider.listener((steps, changed) -> {
            double next = steps / 2.0;
            // A half-hour value equal to the current one is skipped, so repeated events with the
            // same value redraw nothing.
            if (next == hours) return;
            hours = next;
            refresh.run();
            // Keep the swipe's end time in step with the drag.
            SwipeButton swipe = sheet.lastSwipe();
            if (swipe != null) {
                swipe.setText(swipeTitle(), swipeDetail());
            }
        });
        box.addView(slider, Ui.margins(-1, -2, 0, dp(4), 0, 0));
        sheet.view(box);
    }

    private void renderGoal() {
        // The goal row shows the shared remembered choice.
        ShiftGoal chosen = ShiftGoal.remembered(context);
        String currency = ShiftGoal.currency(context);
        sheet.row(
                R.drawable.ic_ui_flag,
                Ui.PURPLE_SOFT,
                str(R.string.goal_title),
                chosen.label(context, currency),
                () -> new GoalSheet(
                                chosen,
                                currency,
                                null,
                                goal -> {
                                    // The chosen goal is stored first, so the rebuilt row reads it
                                    // back through ShiftGoal.remembered.
                                    goal.remember(context);
                                    render();
                                })
                        .showOver(context));
    }

    private void renderConditions() {
        // Counts every option of the selected classes' fetched details; an option counts as
        // enabled only when its flag reads true, with a missing flag counted as off.
        int total = 0;
        int enabled = 0;
        for (Integer id : selected) {
            JSONObject detail = details.get(id);
            JSONArray items = detail == null ? null : detail.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                total++;
                if (bool(items.optJSONObject(j), "enabled", false)) enabled++;
            }
        }
        // The duration rule is always part of the summary, visible without opening.
        String summary = str(
                R.string.new_shift_conditions_rule,
                ShiftClock.hours(context, minHours),
                ShiftClock.hours(context, maxHours))
                + (total > 0
                        ? " · " + str(R.string.new_shift_conditions_options, enabled, total)
                        : "");
        sheet.row(R.drawable.ic_ui_money, Ui.GREEN, str(R.string.new_shift_conditions), summary, this::openConditions);
    }

    private String names(boolean onlyPending) {
        // Names follow the order of the selection; a class without class_name adds an empty entry.
        List<String> names = new ArrayList<>();
        for (Integer id : selected) {
            if (onlyPending && !pending(id)) continue;
            names.add(TripData.value(service(id), "class_name", ""));
        }
        return TextUtils.join(", ", names);
    }

    private String pendingNames() {
        return names(true);
    }

    private String serviceName() {
        // Returns the service name of the first selected class, or an empty string when nothing is
        // selected.
        for (int id : selected) return TripData.value(service(id), "service_name", "");
        return "";
    }

    private boolean nowMode() {
        // A class awaiting approval is never started now, only scheduled.
        return startsNow() && !hasPending();
    }

    private String swipeTitle() {
        // Four texts, from busy (starting or saving) and from now versus scheduled mode.
        if (busy) return str(nowMode() ? R.string.home_starting : R.string.new_shift_saving);
        return str(nowMode() ? R.string.home_start_shift : R.string.new_shift_schedule_swipe);
    }

    private String swipeDetail() {
        // In now mode, the detail is the service, the class names and the end time. In scheduled
        // mode it is the date and the start–end times, such as "09:00–17:30" after the date for a
        // 8.5-hour shift.
        String detail =
                serviceName()
                        + (names(false).isEmpty() ? "" : " · " + names(false));
        if (nowMode()) {
            return detail + " · " + str(R.string.shift_until, ShiftClock.hhmm(endMs()));
        }
        return ShiftClock.format(startMs, "d MMMM")
                + ", "
                + ShiftClock.hhmm(startMs)
                + "–"
                + ShiftClock.hhmm(endMs());
    }

    private void renderSwipe() {
        // Green marks a start now, purple a scheduled shift; the mode is checked once so the
        // colours and texts match.
        boolean now = nowMode();
        sheet.swipe(
                swipeTitle(),
                swipeDetail(),
                now ? Ui.GREEN : Ui.PURPLE,
                now ? Ui.GREEN_TRACK : Ui.PURPLE_TRACK,
                now ? Ui.GREEN_TEXT : Ui.PURPLE_SOFT,
                this::submit);
        SwipeButton button = sheet.lastSwipe();
        // The swipe is disabled while a submission runs and while the selected classes' limits do
        // not fit together.
        if (button != null) button.setEnabled(!busy && limitsValid);
    }

    // --- submit -------------------------------------------------------------

    private void submit() {
        if (busy) return;
        // Starting a class awaiting approval now is refused locally with a popup.
        if (!planning && hasPending()) {
            app.addPopupView(ShiftSheets.error(
                    str(R.string.shift_error_start_title),
                    "CLASS_NOT_APPROVED: "
                            + str(R.string.new_shift_pending_error, pendingNames()),
                    null,
                    null,
                    null));
            return;
        }
        // busy is set and the sheet redrawn before any request, so the swipe shows the saving text
        // and all taps are ignored.
        busy = true;
        render();

        // The choice is saved before the outcome is known, so it is remembered even if the request
        // fails.
        prefs()
                .edit()
                .putFloat(KEY_HOURS, (float) hours)
                .putString(KEY_CLASSES, TextUtils.join(",", selected))
                .apply();

        Map<Integer, JSONObject> configs = new LinkedHashMap<>();
        for (Integer id : selected) configs.put(id, settings(id));
        boolean now = nowMode();
        // A now start uses the time of the swipe, not the start kept in the field.
        long start = now ? System.currentTimeMillis() : startMs;
        long end = start + (long) (hours * 3600000);
        // The signature joins the ids, the mode, the start and the hours; in now mode the start is
        // written as 0, so repeating a now start still matches although the clock has moved.
        String signature =
                selected + "|" + now + "|" + (now ? 0 : startMs) + "|" + hours;
        ShiftStarter.Done done = done(now, start, end);
        // Submitting the same attempt again retries it.
        if (starter.attempted() && signature.equals(attempt)) {
            starter.retry();
            return;
        }
        attempt = signature;
        starter.goal(ShiftGoal.remembered(context));
        starter.submit(
                new ArrayList<>(selected),
                configs,
                start,
                start + (long) (hours * 3600000),
                ShiftClock.zone(),
                now,
                done);
    }

    private ShiftStarter.Done done(boolean now, long start, long end) {
        // Both outcomes clear busy. Success closes the sheet and the API client and refreshes the
        // workday; failure redraws the sheet so it can be used again.
        return new ShiftStarter.Done() {
            @Override
            public void done(boolean recovered) {
                busy = false;
                sheet.dismiss();
                api.close();
                app.workday().refresh();
                ShiftNotices notices = ShiftNotices.get();
                // When recovered, only a local start notice is raised; otherwise a banner shows
                // the saved start and end times.
                if (recovered && notices != null) notices.local("start", 0);
                if (!recovered) {
                    ShiftBanner.show(
                            app.getMainActivity(),
                            R.drawable.ic_ui_time,
                            Ui.PURPLE,
                            str(R.string.new_shift_saved),
                            ShiftClock.format(start, "d MMMM") + ", "
                                    + ShiftClock.hhmm(start) + "–"
                                    + ShiftClock.hhmm(end),
                            null);
                }
                if (after != null) after.run();
            }

            @Override
            public void failed(String message) {
                busy = false;
                render();
                // The error popup offers a resubmit, a device claim that resubmits after it, and a
                // jump to the shift list that closes this sheet.
                app.addPopupView(ShiftSheets.error(
                        str(now
                                ? R.string.shift_error_start_title
                                : R.string.shift_error_plan_title),
                        message,
                        NewShiftSheet.this::submit,
                        () -> ShiftSheets.claimDevice(
                                api,
                                NewShiftSheet.this::submit,
                                new ShiftsApi.Callback() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                    }

                                    @Override
                                    public void onError(String message) {
                                        // Only a failed device claim gets its own popup; a
                                        // successful claim needs nothing here.
                                        app.addPopupView(ShiftSheets.error(
                                                str(R.string.shift_error_start_title),
                                                message,
                                                null,
                                                null,
                                                null));
                                    }
                                }),
                        () -> {
                            sheet.dismiss();
                            app.getMainNavigationController().showShifts();
                        }));
            }
        };
    }

    // --- conditions ---------------------------------------------------------

    private void openConditions() {
        new ConditionsSheet().show();
    }

    /** The rules of each selected class and a switch per option. */
    private final class ConditionsSheet {
        /**
         * Drafts are deep copies made through a JSON text round trip, so switches do not touch
         * details until a save succeeds.
         */
        private final Map<Integer, JSONArray> drafts = new LinkedHashMap<>();
        private boolean dirty;

        void show() {
            // Classes with no fetched options get no draft; their rules are still shown, but with
            // no switches.
            for (Integer id : selected) {
                JSONObject detail = details.get(id);
                JSONArray items = detail == null ? null : detail.optJSONArray("items");
                if (items == null) continue;
                try {
                    drafts.put(id, new JSONArray(items.toString()));
                } catch (Exception ignored) {
                }
            }
            SystemSheet sheet =
                    new SystemSheet(context).title(str(R.string.new_shift_conditions_title));
            for (Integer id : selected) {
                JSONObject settings = NewShiftSheet.this.settings(id);
                String name =
                        TripData.value(
                                service(id),
                                "class_name",
                                TripData.value(service(id), "service_name", ""));
                // Each class shows its own maximum, not the intersected one shown in the summary
                // row.
                double maximum =
                        ShiftRules.maximumHours(
                                settings.optString("workday_type"),
                                settings.optDouble("workday_full_hours_threshold", 0),
                                settings.optDouble("max_worktime_hours", 0));
                StringBuilder rules = new StringBuilder();
                rules.append(
                        str(
                                R.string.new_shift_rule_duration,
                                ShiftClock.hours(context, Math.max(1, settings.optDouble("min_work_hours", 1))),
                                ShiftClock.hours(context, maximum)));
                rules.append("\n")
                        .append(str(
                                bool(settings, "workday_requires_planned_shift", false)
                                        ? R.string.new_shift_rule_plan_required
                                        : R.string.new_shift_rule_plan_optional));
                double afterMins = settings.optDouble("planned_min_advance_minutes", 0);
                if (afterMins > 0) {
                    rules.append("\n")
                            .append(str(
                                    R.string.new_shift_rule_rest,
                                    ShiftClock.span(context, (long) (afterMins * 60000))));
                }
                double beforeMins = settings.optDouble("planned_start_early_minutes", 0);
                if (beforeMins > 0) {
                    rules.append("\n")
                            .append(str(
                                    R.string.new_shift_rule_early,
                                    ShiftClock.span(context, (long) (beforeMins * 60000))));
                }
                // The late-start rule is shown whenever the key exists and is not null, even when
                // its value is 0.
                if (!settings.isNull("planned_start_late_minutes")
                        && settings.has("planned_start_late_minutes")) {
                    rules.append("\n")
                            .append(str(
                                    R.string.new_shift_rule_late,
                                    ShiftClock.span(
                                            context,
                                            (long)
                                                    (settings.optDouble(
                                                                    "planned_start_late_minutes",
                                                                    0)
                                                            * 60000))));
                }
                sheet.label(name, null).note(rules.toString());
                JSONArray items = drafts.get(id);
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject option = items.optJSONObject(i);
                    if (option == null) continue;
                    SwitchCompat toggle = new SwitchCompat(context);
                    toggle.setChecked(bool(option, "enabled", false));
                    int[][] states = {
                        new int[] {android.R.attr.state_checked}, new int[] {}
                    };
                    toggle.setThumbTintList(
                            new ColorStateList(states, new int[] {Color.WHITE, Ui.GRAY}));
                    toggle.setTrackTintList(
                            new ColorStateList(states, new int[] {Ui.GREEN, Ui.BORDER}));
                    // Toggling writes into the draft option and marks the sheet changed; nothing
                    // is sent until save.
                    toggle.setOnCheckedChangeListener(
                            (button, checked) -> {
                                try {
                                    option.put("enabled", checked);
                                } catch (Exception ignored) {
                                }
                                dirty = true;
                            });
                    // The row title falls back from name to title to "#" plus option_id, or id
                    // when option_id is missing.
                    sheet.row(0, 0,
                            option.optString("name", option.optString("title", "#" + option.optInt("option_id", option.optInt("id")))),
                            option.optString("description", ""),
                            toggle,
                            null);
                }
            }
            sheet.button(str(R.string.sheet_close), 0, null);
            // The save button appears only when at least one class has options to edit.
            if (!drafts.isEmpty()) {
                sheet.button(
                        str(R.string.new_shift_conditions_save),
                        1,
                        this::save);
            }
            sheet.show();
        }

        void save() {
            // Without any toggle, save does nothing.
            if (!dirty) return;
            saveNext(new ArrayList<>(drafts.keySet()), 0);
        }

        /**
         * Posts the drafts one class at a time. After each success the draft replaces that class's
         * items in details, so the conditions summary counts the new state. After the last class
         * the main sheet is redrawn. An error shows a popup and stops the chain; classes posted
         * before it stay saved.
         */
        void saveNext(List<Integer> ids, int index) {
            if (index >= ids.size()) {
                render();
                return;
            }
            int id = ids.get(index);
            JSONArray items = drafts.get(id);
            JSONArray options = new JSONArray();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject option = items.optJSONObject(i);
                if (option == null) continue;
                try {
                    // Each option is sent as its id (option_id, or id) and its enabled flag only.
                    options.put(
                            new JSONObject()
                                    .put("option_id", option.optInt("option_id", option.optInt("id")))
                                    .put("enabled", bool(option, "enabled", false)));
                } catch (Exception ignored) {
                }
            }
            JSONObject body = new JSONObject();
            try {
                body.put("worker_service_id", id).put("options", options);
            } catch (Exception ignored) {
            }
            api.request(
                    "POST",
                    "/api/workday/service-options",
                    body,
                    new ShiftsApi.Callback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            JSONObject detail = details.get(id);
                            if (detail != null) {
                                try {
                                    detail.put("items", drafts.get(id));
                                } catch (Exception ignored) {
                                }
                            }
                            saveNext(ids, index + 1);
                        }

                        @Override
                        public void onError(String message) {
                            app.addPopupView(ShiftSheets.error(
                                    str(R.string.new_shift_conditions_error),
                                    message,
                                    null,
                                    null,
                                    null));
                        }
                    });
        }
    }
}
