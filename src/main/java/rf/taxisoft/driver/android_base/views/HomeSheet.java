package rf.taxisoft.driver.android_base.views;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lansania.navigation.NavCoordinate;
import org.lansania.navigation.NavProgress;
import org.lansania.navigation.NavigationSession;
import org.lansania.navigation.NavigationSessionObserver;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.SwipeButton;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.navigation.NavigationService;
import rf.taxisoft.driver.android_base.navigation.TripNavigation;
import rf.taxisoft.driver.android_base.navigation.VehicleSprite;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.RunSchedule;
import rf.taxisoft.driver.android_base.trips.RunSummary;
import rf.taxisoft.driver.android_base.trips.TripActions;
import rf.taxisoft.driver.android_base.trips.TripData;
import rf.taxisoft.driver.android_base.trips.TripStep;

/**
 * The run sheet on Home: a draggable card with three levels (folded, medium, full) that shows the
 * current run's heading, route strip, stop list and step button, or the work panel when there is
 * no run.
 */
public final class HomeSheet extends LinearLayout {
    static final int MEDIUM = 1; // heading and strip shown

    /** The sheet's three levels. */
    static final int FOLDED = 0;  // heading and strip hidden
    static final int FULL = 2; // the stop list takes the full height

    /** The sheet currently started, if any. */
    private static HomeSheet shown;

    /** A run to show instead of the home run, by id; 0 for none. */
    private static long focusRun;

    /** A run whose step confirm waits until a sheet shows it; 0 for none. */
    private static long pendingStepRun;

    private final TaxiSoftApp app;
    private final ShiftsApi api;
    private final TripStep stepper;
    private final Host host;
    private final DragCard card;
    private final TextView navigatePill;
    private Reveal headingReveal; // the ETA heading — it goes first
    private Reveal stripReveal;   // the route strip — it goes after
    private ScrollView pointsScroll;
    private TextView etaView, stepDetailView;
    private SwipeButton swipe;
    private final WorkPanel work;
    private final NavigationSessionObserver guidanceWatch;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::reload;
    private boolean active;
    private JSONObject run;
    private long fittedRun;
    private boolean guidingShown; // guidance state at the last render
    private String notice;
    /** The chosen level; null means the mode's default (folded while guiding, else medium). */
    private Integer level;
    private boolean dataPending;     // fresh data waits for a live drag
    private JSONObject pendingRun, pendingNext;
    private boolean guidancePending; // a started/ended guidance repaints on release
    /**
     * Every callback compares the generation it captured with this one. close() bumps it, so
     * answers already in flight are dropped.
     */
    private int generation;             // a poll that answers after close must not paint

    static final long POLL_MS = 30_000;

    public HomeSheet(Context context, TaxiSoftApp app, Host host) {
        super(context);
        this.app = app;
        this.host = host;
        this.api = new ShiftsApi(app);
        this.stepper = new TripStep(context, app, api);
        setOrientation(VERTICAL);
        setClipChildren(false);

        // The navigate button sits above the card, not inside it.
        navigatePill = Ui.text(context, context.getString(R.string.home_run_navigate), 15, Ui.ON_ACCENT, true);
        navigatePill.setGravity(Gravity.CENTER);
        navigatePill.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ui_navigate, 0, 0, 0);
        androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(
                navigatePill, android.content.res.ColorStateList.valueOf(Ui.ON_ACCENT));
        navigatePill.setCompoundDrawablePadding(dp(8));
        navigatePill.setPadding(dp(18), 0, dp(20), 0);
        navigatePill.setBackground(Ui.touch(context, Ui.shape(context, Ui.PURPLE, 22), 22));
        navigatePill.setElevation(dp(4));
        navigatePill.setContentDescription(context.getString(R.string.home_run_navigate_cd));
        navigatePill.setOnClickListener(view -> guide());
        LinearLayout.LayoutParams pillParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
        pillParams.gravity = Gravity.CENTER_HORIZONTAL;
        pillParams.bottomMargin = dp(10);
        addView(navigatePill, pillParams);

        card = new DragCard(context);
        card.setOrientation(VERTICAL);
        card.setPadding(dp(12), dp(8), dp(12), dp(14));
        card.setBackground(Ui.shape(context, Ui.SHEET, 24));
        card.setElevation(dp(8));
        // Touches on the card do not fall through to the views below.
        card.setClickable(true); // touches on the card do not fall through to the views below
        addView(card, new LayoutParams(-1, -2));

        work = new WorkPanel(context, app, api, new WorkPanel.Host() {
            // The work panel's chip shows only while no run is on the sheet.
            @Override public void chip(String text, int background, int color, Runnable onTap) {
                // While a run is shown, the chip belongs to the run.
                if (run == null) host.chip(text, background, color, onTap);
            }
            @Override public void openTrip(long id) { app.getMainNavigationController().showTrip(id); }
            @Override public void more() { host.more(); }
            @Override public void heightChanged() { host.heightChanged(); }
        });
        guidanceWatch = session -> onGuidance(session);
        render();
    }

    private int dp(float value) { return Ui.dp(getContext(), value); }

    /** Asks the sheet to show the given run; the shown sheet reloads. */
    public static void focus(long id) {
        focusRun = id;
        if (shown != null) shown.reload();
    }

    /** Confirms the step of the given run: at once if the shown sheet has it, otherwise once a
     * sheet shows it. */
    public static void requestStep(long id) {
        pendingStepRun = id;
        // The step is confirmed at once only when the shown sheet already has this run. Otherwise
        // the id waits in pendingStepRun for show().
        if (shown != null && shown.run != null && shown.run.optLong("id") == id) {
            pendingStepRun = 0;
            shown.confirmStep();
            return;
        }
        // pendingStepRun stays set after the reload, so whichever sheet later shows the run
        // confirms it.
        if (shown != null) shown.reload();
    }

    public void start() {
        active = true;
        shown = this;
        TripNavigation.get(getContext()).session().addObserver(guidanceWatch);
        work.start();
        reload();
    }

    public void stop() {
        active = false;
        // A newer sheet may already have become the shown one, and it must not be cleared.
        if (shown == this) shown = null;
        handler.removeCallbacks(tick);
        work.stop();
        TripNavigation.get(getContext()).session().removeObserver(guidanceWatch);
    }

    /** Stops the sheet for good and closes its API. */
    public void close() {
        stop();
        work.close();
        generation++; // a poll that answers after close must not paint
        api.close();
    }

    /** True while the card is dragged or settling, or the work panel folds. */
    public boolean isMoving() { return card.dragging || card.settling != null || work.isFoldMoving(); }

    /** The run the sheet is showing, or null. */
    public JSONObject run() { return run; }

    private boolean guiding() {
        return run != null && TripNavigation.get(getContext()).isGuiding(run.optLong("id"));
    }

    // Empty when there is no session yet.
    private String session() {
        String sid;
        // A failing session lookup counts as no session, so the poll keeps waiting.
        try { sid = app.getCurrentSID(); } catch (RuntimeException ignored) { return ""; }
        return sid == null ? "" : sid;
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        // A stopped sheet schedules nothing.
        if (active) handler.postDelayed(tick, POLL_MS);
    }

    public void reload() {
        // An inactive sheet, or one with the shifts API unavailable, shows the empty state.
        if (!active || !ShiftsApi.isAvailable(getContext())) {
            show(null, null);
            return;
        }
        // The generation is captured now. Every later answer checks it against the field before
        // painting or scheduling.
        int id = generation;
        // Without a session nothing is asked; the next tick tries again.
        if (session().isEmpty()) {
            schedule();
            return;
        }
        long focus = focusRun;
        if (focus > 0) {
            api.request("GET", "/api/pooling/runs/" + focus, null, new ShiftsApi.Callback() {
                @Override public void onSuccess(JSONObject response) {
                    // While a step is in flight its own result owns the sheet, so this answer is
                    // dropped, but the next poll is still scheduled.
                    if (id != generation) return;
                    if (stepper.isBusy()) { schedule(); return; }
                    JSONObject fresh = TripData.data(response);
                    // A focused run that is neither open nor in progress is dropped. The focus is
                    // cleared only if nobody changed it meanwhile, and the reload then falls
                    // through to the upcoming list.
                    if (focusRun != focus || !(TripActions.isOpen(fresh)
                            || "IN_PROGRESS".equals(fresh.optString("status")))) {
                        if (focusRun == focus) focusRun = 0;
                        reload();
                        return;
                    }
                    show(fresh, null);
                    schedule();
                }

                @Override public void onError(String message) {
                    // A failed fetch of the focused run gives up the focus and falls back to the
                    // upcoming list.
                    if (id == generation) { focusRun = 0; reload(); }
                }
            });
            return;
        }
        api.request("GET", "/api/pooling/runs?scope=upcoming", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (id != generation) return;
                JSONArray items = TripData.data(response).optJSONArray("items");
                JSONObject active = TripActions.homeRun(items, System.currentTimeMillis());
                // With no home run, the next open run starting in the future is offered.
                JSONObject next = active != null ? null : nextRun(items);
                if (active == null) {
                    show(null, next);
                    schedule();
                    return;
                }
                // The home run is fetched whole by its id.
                api.request("GET", "/api/pooling/runs/" + active.optLong("id"), null, new ShiftsApi.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        // A busy stepper skips the paint but still schedules the next poll.
                        if (id == generation && !stepper.isBusy()) {
                            JSONObject fresh = TripData.data(response);
                            // A run that does not drive the sheet yet is offered through the work
                            // panel as the next run.
                            if (RunSummary.drivesSheet(fresh, System.currentTimeMillis())) show(fresh, null);
                            else show(null, fresh); // not driving the sheet: shown as the next run
                        }
                        schedule();
                    }

                    @Override public void onError(String message) {
                        if (id == generation) schedule();
                    }
                });
            }

            @Override public void onError(String message) {
                if (id == generation) schedule();
            }
        });
    }

    /**
     * The open item with the earliest scheduled start strictly after now. On equal times the first
     * one in the list wins. A null list, or no future open item, gives null.
     */
    private static JSONObject nextRun(JSONArray items) {
        JSONObject best = null;
        long bestAt = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        if (items == null) return null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !TripActions.isOpen(item)) continue;
            long at = TripData.timestamp(item.opt("scheduled_start_at"));
            if (at > now && at < bestAt) {
                bestAt = at;
                best = item;
            }
        }
        return best;
    }

    private void show(JSONObject next, JSONObject upcoming) {
        // Fresh data never repaints under a live touch: it waits for the gesture, then one render.
        if (card.interacting()) {
            dataPending = true;
            pendingRun = next;
            pendingNext = upcoming;
            return;
        }
        // The notice is cleared only when a different leg is shown.
        boolean changed = next == null
                || run == null
                || !TripStep.legKey(next).equals(TripStep.legKey(run));
        run = next;
        // The map's vehicle sprite follows the run's class.
        if (next != null) {
            String cls = TripData.value(TripData.object(next, "class"), "name", "");
            if (!cls.isEmpty()) VehicleSprite.setCurrent(cls);
            if (changed) notice = null;
        }
        work.setNext(upcoming);
        render();
        // A step confirm queued for this run runs now.
        if (next != null && pendingStepRun == next.optLong("id")) {
            pendingStepRun = 0;
            confirmStep();
        }
    }

    /** Re-renders when guidance starts or stops for the run, otherwise refreshes the ETA. A
     * change during a touch waits for the release. */
    private void onGuidance(NavigationSession session) {
        if (run == null) return;
        // A start or end of guidance during a touch is only flagged. flushPending applies it on
        // release with the level reset.
        if (guiding() != guidingShown && card.interacting()) {
            guidancePending = true;
            return;
        }
        if (guiding() != guidingShown) {
            // The mode changed: the level goes back to the mode's default.
            level = null;
            render();
            return;
        }
        // Without a mode change only the ETA text is refreshed, and only while the heading was
        // built in guiding mode.
        if (etaView != null && guidingShown) etaView.setText(RunSummary.eta(getContext(), run, navigatorEta(), ShiftClock.locale()));
    }

    /** The arrival time the navigator computes, or 0 when there is nothing to compute with. */
    private long navigatorEta() {
        if (!guiding()) return 0;
        NavProgress progress = TripNavigation.get(getContext()).session().getProgress();
        if (progress == null) return 0;
        // The remaining time is in seconds. 90.5 s left gives now + 90 500 ms.
        return System.currentTimeMillis() + (long) (progress.getTimeRemaining() * 1000.0);
    }

    // ---------------------------------------------------------------------------------------
    // Driving
    // ---------------------------------------------------------------------------------------

    private void guide() {
        if (run == null) return;
        TripData.Coordinate target = TripData.target(run);
        if (target == null) {
            Toast.makeText(getContext(), R.string.home_run_no_next_stop, Toast.LENGTH_LONG).show();
            return;
        }
        TripNavigation.get(getContext()).start(run.optLong("id"), TripStep.title(getContext(), run),
                new NavCoordinate(target.latitude, target.longitude), TripStep.legKey(run));
        render();
    }

    private void step() {
        if (run == null || stepper.isBusy()) return;
        notice = null;
        stepper.perform(run, this::stepDone);
        render();
    }

    /** Confirms the current step of the shown run. */
    private void confirmStep() {
        if (run == null || stepper.isBusy()) return;
        stepper.confirm(run, false, this::stepDone);
    }

    /**
     * A step result that still drives the sheet and is not COMPLETED stays on screen.
     */
    private void stepDone(JSONObject updated, String resultNote) {
        notice = resultNote;
        if (updated != null && RunSummary.drivesSheet(updated, System.currentTimeMillis())
                && !"COMPLETED".equals(updated.optString("status"))) {
            show(updated, null);
            return;
        }
        // Finished: one reload fetches what is next (or the empty state).
        if (updated != null) {
            show(null, null);
            reload();
        } else {
            render();
        }
    }

    public void showActions() {
        if (run == null) return;
        TripActionsSheet.show(getContext(), app, api, run, false, this::reload);
    }

    // ---------------------------------------------------------------------------------------
    // Rendering
    // ---------------------------------------------------------------------------------------

    private double distanceToTarget() {
        TripData.Coordinate target = TripData.target(run);
        Location here = null;
        try { here = app.getLocationService().getAnyQualityLastLocation(); }
        catch (RuntimeException ignored) { }
        // -1 marks an unknown distance: no target, or no last location.
        if (target == null || here == null) return -1;
        float[] result = new float[1];
        Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                target.latitude, target.longitude, result);
        return result[0];
    }

    private void render() {
        // Never rebuild mid-gesture: the rebuild waits for the release.
        if (card.interacting()) {
            card.renderPending = true;
            return;
        }
        // The old gesture state, animation and velocity tracker go first, so nothing left from the
        // previous card drives the new one. This also clears renderPending.
        card.reset();
        card.removeAllViews();
        etaView = null;
        stepDetailView = null;
        swipe = null;
        pointsScroll = null;
        stripReveal = headingReveal = null;
        // Fresh params drop any exact height kept by the previous card.
        card.setLayoutParams(new LayoutParams(-1, -2));
        if (run == null) {
            card.setPadding(dp(12), dp(12), dp(12), dp(12));
        } else {
            card.setPadding(dp(12), dp(8), dp(12), dp(14));
        }

        if (run == null) {
            host.route(null, false);
            host.stops(null);
            navigatePill.setVisibility(View.GONE);
            card.addView(work, new LayoutParams(-1, -2));
            host.heightChanged();
            return;
        }

        guidingShown = guiding();
        // The route is shown unless guiding; a focused run is fitted once.
        long id = run.optLong("id");
        // The map fits a focused run only on its first render. Later polls keep the driver's own
        // map view.
        boolean fit = focusRun == id && fittedRun != id;
        if (fit) fittedRun = id;
        host.route(guidingShown ? null : TripData.geometry(run.optJSONArray("route_geometry")), fit);
        host.stops(run);
        // While guiding, the navigation service gets the step text, empty while it is too early.
        if (guidingShown) {
            // While it is too early for the step, the service gets an empty text.
            NavigationService.setStep(getContext(), run.optLong("id"),
                    TripActions.tooEarly(run, System.currentTimeMillis()) ? ""
                            : RunSummary.step(getContext(), run));
        }

        host.chip(RunSummary.chip(getContext(), run, guidingShown), Ui.PURPLE, Ui.ON_ACCENT,
                () -> app.getMainNavigationController().showTrip(run.optLong("id")));

        int level = level();
        // The navigate button shows only outside guidance, below full, and when the run has a
        // target.
        navigatePill.setVisibility(!guidingShown && level != FULL && TripData.target(run) != null
                ? View.VISIBLE : View.GONE);
        grip();
        // The heading goes in first, the strip after it.
        renderHeading();
        renderStrip();
        renderPoints();

        if (notice != null && !notice.isEmpty()) {
            TextView error = Ui.text(getContext(), notice, 13, Ui.RED_TEXT, false);
            card.addView(error, Ui.margins(-1, -2, dp(4), dp(8), dp(4), 0));
        }
        renderStep();
        host.heightChanged();
    }

    /**
     * With no chosen level, guiding defaults to folded and other modes to medium.
     */
    private int level() {
        if (level != null) return level;
        return guidingShown ? FOLDED : MEDIUM;
    }

    /** The level the driver chose, or null where the mode's default holds. */
    public Integer chosenLevel() { return level; }

    /** Restores a saved level; values outside the three levels are ignored. */
    public void restoreLevel(int saved) {
        if (saved < FOLDED || saved > FULL) return;
        level = saved;
    }

    /** A release happened: repaint what waited for the gesture. */
    private void flushPending() {
        // This does nothing while a touch or settle is still running. A settle's end calls it
        // again.
        if (card.interacting()) return;
        if (guidancePending) {
            guidancePending = false;
            level = null; // a mode switch starts from the mode's default
            // The guidance change only asks for a render. If data is also pending, show() renders
            // it and reset() clears this flag.
            card.renderPending = true;
        }
        if (dataPending) {
            JSONObject next = pendingRun;
            JSONObject upcoming = pendingNext;
            dataPending = false;
            pendingRun = pendingNext = null;
            show(next, upcoming);
        } else if (card.renderPending) {
            card.renderPending = false;
            render();
        }
    }

    private void setLevel(int to) {
        // The level is clamped to folded..full. Without a run, or when the level is unchanged,
        // nothing animates.
        int next = Math.max(FOLDED, Math.min(FULL, to));
        if (run == null || next == level()) return;
        level = next;
        card.settle(next);
    }

    /** The grip handle: a tap steps the level up, and from full back to medium. */
    private void grip() {
        FrameLayout handle = new FrameLayout(getContext());
        View bar = new View(getContext());
        bar.setBackground(Ui.shape(getContext(), Ui.GRAY, 3));
        handle.addView(bar, new FrameLayout.LayoutParams(dp(40), dp(5), Gravity.CENTER));
        card.addView(handle, new LayoutParams(-1, dp(24)));
        handle.setContentDescription(getContext().getString(
                level() == FULL ? R.string.home_run_show_less : R.string.home_run_show_more));
        // Taps cycle folded → medium → full → medium.
        handle.setOnClickListener(view -> setLevel(level() == FULL ? MEDIUM : level() + 1));
    }

    /** The ETA heading: purple, the whole row a button into the trip card. It goes first. */
    private void renderHeading() {
        LinearLayout head = Ui.row(getContext());
        head.setPadding(dp(12), dp(12), dp(14), dp(12));
        head.setBackground(Ui.touch(getContext(), Ui.shape(getContext(), Ui.PURPLE, 18), 18));
        head.setOnClickListener(view -> app.getMainNavigationController().showTrip(run.optLong("id")));

        ImageView arrow = new ImageView(getContext());
        arrow.setImageResource(R.drawable.ic_ui_arrow);
        arrow.setColorFilter(Ui.ON_ACCENT);
        arrow.setPadding(dp(9), dp(9), dp(9), dp(9));
        arrow.setBackground(Ui.shape(getContext(), Ui.alpha(Ui.ON_ACCENT, 50), 12));
        head.addView(arrow, new LayoutParams(dp(40), dp(40)));

        LinearLayout titleLine = Ui.column(getContext());
        titleLine.addView(Ui.oneLine(getContext(), RunSummary.heading(getContext(), run), 16, Ui.ON_ACCENT, true));

        // A dot beside the ETA marks a late (red) or early (green) run.
        etaView = Ui.oneLine(getContext(),
                RunSummary.eta(getContext(), run, navigatorEta(), ShiftClock.locale()), 13, Ui.ON_ACCENT, false);
        RunSchedule.Gap late = RunSchedule.target(run);
        // A schedule gap decides lateness when there is one. Otherwise RunSummary.isLate does, and
        // then no early dot can show.
        boolean isLate = late != null ? late.late() : RunSummary.isLate(run);
        if (isLate || late != null && late.early()) {
            etaView.setCompoundDrawablesWithIntrinsicBounds(
                    new Dot(isLate ? Ui.RED : Ui.GREEN, dp(7)), null, null, null);
            etaView.setCompoundDrawablePadding(dp(5));
        }
        titleLine.addView(etaView, Ui.margins(-2, -2, 0, dp(5), 0, 0));
        head.addView(titleLine, Ui.margins(0, -2, dp(12), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) titleLine.getLayoutParams()).weight = 1;

        // The counter sits on the right of the heading.
        String[] counter = RunSummary.counter(getContext(), run);
        if (counter != null) {
            LinearLayout durationLine = Ui.column(getContext());
            durationLine.setGravity(Gravity.END);
            // The minimum width keeps the number from wrapping.
            TextView number = Ui.oneLine(getContext(), counter[0], 22, Ui.ON_ACCENT, true);
            // The measured text width plus 2 dp keeps a two-digit counter from wrapping under the
            // weighted title.
            number.setMinWidth((int) Math.ceil(number.getPaint().measureText(counter[0])) + dp(2));
            number.setGravity(Gravity.END);
            durationLine.addView(number);
            TextView caption = Ui.oneLine(getContext(), counter[1], 13, Ui.ON_ACCENT, false);
            caption.setGravity(Gravity.END);
            durationLine.addView(caption, Ui.margins(-2, -2, 0, dp(2), 0, 0));
            // The column is as wide as the wider of number and caption, plus 4 dp.
            int columnWidth = (int) Math.ceil(Math.max(number.getPaint().measureText(counter[0]),
                    caption.getPaint().measureText(counter[1]))) + dp(4);
            head.addView(durationLine, new LayoutParams(columnWidth, -2));
        }
        headingReveal = new Reveal(head);
        card.addView(headingReveal, new LayoutParams(-1, -2));
    }

    /** The route strip: a line with a point per label, the labels below it. */
    private void renderStrip() {
        LinearLayout stripBlock = Ui.column(getContext());
        List<String> labels = RunSummary.strip(run);

        LinearLayout strip = Ui.column(getContext());
        strip.setPadding(dp(10), dp(10), dp(10), dp(10));
        strip.setBackground(Ui.shape(getContext(), Ui.CARD, 14));
        strip.addView(new StripLine(getContext(), labels), new LayoutParams(-1, dp(12)));

        // Labels sit under their own points: first at the start, last at the end, others centred.
        LinearLayout labelsLine = Ui.row(getContext());
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            // A label starting with an ellipsis takes half a column, matching the half segment
            // StripLine gives it.
            boolean small = label.startsWith("…");
            TextView cell = Ui.oneLine(getContext(), label,
                    12, i == 0 ? Ui.TEXT : Ui.GRAY, i == 0 || small);
            cell.setGravity(i == 0 ? Gravity.START
                    : i == labels.size() - 1 ? Gravity.END : Gravity.CENTER);
            labelsLine.addView(cell, new LayoutParams(0, -2, small ? 0.5f : 1));
        }
        strip.addView(labelsLine, Ui.margins(-1, -2, 0, dp(6), 0, 0));
        stripBlock.addView(strip, Ui.margins(-1, -2, 0, dp(10), 0, 0));

        // A doctor run shows the doctor's name below the strip.
        if (TripActions.isDoctor(run)) {
            String doctor = TripData.value(TripData.object(TripData.object(run, "visit"), "doctor"), "name", "");
            if (!doctor.isEmpty()) {
                TextView chip = Ui.oneLine(getContext(), doctor, 12, Ui.ON_ACCENT, true);
                chip.setPadding(dp(10), dp(4), dp(10), dp(4));
                chip.setBackground(Ui.shape(getContext(), Ui.PURPLE, 10));
                stripBlock.addView(chip, Ui.margins(-2, -2, dp(10), dp(8), 0, 0));
            }
        }
        stripReveal = new Reveal(stripBlock);
        card.addView(stripReveal, new LayoutParams(-1, -2));
    }

    private void renderPoints() {
        LinearLayout rows = Ui.column(getContext());
        List<JSONObject> points = TripData.points(run);
        List<JSONObject> timeline = TripData.timeline(run);
        JSONArray patients = TripActions.isDoctor(run)
                ? TripData.object(run, "visit").optJSONArray("patients") : null;
        // -1 when the run has no progress target. Then no row is current by index.
        int currentIndex = TripData.object(run, "progress").optInt("target_index", -1);
        boolean driving = "IN_PROGRESS".equals(run.optString("status"));
        SimpleDateFormat timeOnly = new SimpleDateFormat("HH:mm", ShiftClock.locale());

        for (int i = 0; i < points.size(); i++) {
            JSONObject point = points.get(i);
            JSONObject item = null;
            // The first timeline item with this point's index is used. Points without one get no
            // state and no times.
            for (JSONObject timelineItem : timeline) {
                if (timelineItem.optInt("index", -1) == i) { item = timelineItem; break; }
            }
            String state = item == null ? "" : item.optString("state");
            // With no state from the timeline, current falls back to the progress index. Done
            // falls back to being before it, and only while the run is IN_PROGRESS.
            boolean current = "CURRENT".equals(state) || state.isEmpty() && i == currentIndex;
            boolean done = "PASSED".equals(state) || state.isEmpty() && driving && i < currentIndex;

            LinearLayout row = Ui.row(getContext());
            // The current stop gets a tinted background.
            row.setGravity(Gravity.TOP);
            row.setPadding(dp(10), dp(10), dp(10), dp(10));
            if (current) row.setBackground(Ui.shape(getContext(), Ui.alpha(Ui.PURPLE, 55), 14));

            // A ring per stop: purple and filled for the current one, green when passed, gray otherwise.
            View mark = new View(getContext());
            android.graphics.drawable.GradientDrawable ring = new android.graphics.drawable.GradientDrawable();
            ring.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            ring.setStroke(dp(3), current ? Ui.PURPLE : done ? Ui.GREEN : Ui.GRAY);
            ring.setColor(current ? Ui.TEXT : 0x00000000);
            mark.setBackground(ring);
            row.addView(mark, Ui.margins(dp(16), dp(16), 0, dp(2), dp(12), 0));

            LinearLayout labels = Ui.column(getContext());
            labels.addView(Ui.oneLine(getContext(), (i + 1) + ". " + RunSummary.place(point),
                    15, Ui.TEXT, true));
            // The line under the place: the patient at this stop, else the label, else the stop's role
            // when the label only repeats the place.
            String detail = "";
            if (patients != null) {
                for (int p = 0; p < patients.length(); p++) {
                    JSONObject patient = patients.optJSONObject(p);
                    if (patient != null && patient.optInt("index", -1) == i) {
                        detail = TripData.value(patient, "name", "") + " · "
                                + getContext().getString(patient.optBoolean("done")
                                ? R.string.trips_visited : R.string.home_run_visit);
                        break;
                    }
                }
            }
            if (detail.isEmpty()) {
                detail = TripData.value(point, "label", "");
                if (detail.isEmpty() || RunSummary.street(detail).equals(RunSummary.place(point))) {
                    detail = getContext().getString(i == 0 ? R.string.trips_detail_start
                            : i == points.size() - 1 ? R.string.home_run_finish : R.string.trips_stop_word);
                }
            }
            labels.addView(Ui.oneLine(getContext(), detail, 12, Ui.GRAY, false),
                    Ui.margins(-2, -2, 0, dp(4), 0, 0));
            row.addView(labels, new LayoutParams(0, -2, 1));

            // A passed stop's mark and labels are dimmed.
            mark.setAlpha(done ? 0.55f : 1f);
            labels.setAlpha(done ? 0.55f : 1f);

            // The actual time, else the expected one, else the planned one.
            long at = item != null ? RunSchedule.actual(item) : 0;
            if (at <= 0 && item != null) at = TripData.pointTime(item, "expected");
            long planned = item != null ? TripData.pointTime(item, "planned") : 0;
            RunSchedule.Gap gap = item != null ? RunSchedule.of(item) : null;
            // Outside a live run only a late gap at a stop not yet passed is kept.
            if (gap != null && !RunSchedule.live(run) && (!gap.late() || done)) gap = null;
            if (at > 0 || planned > 0) {
                LinearLayout timing = Ui.column(getContext());
                timing.setGravity(Gravity.END);
                // A time is shown without "~" only when the gap is a fact, not an estimate.
                boolean done_ = gap != null && gap.fact;
                long shown = at > 0 ? at : planned;
                TextView when = Ui.oneLine(getContext(), (done_ ? "" : "~") + timeOnly.format(new java.util.Date(shown)),
                        15, Ui.TEXT, true);
                when.setGravity(Gravity.END);
                timing.addView(when);
                // The gap in words — red when late, green when early, gray otherwise — then the plan.
                String words = RunSchedule.words(getContext(), gap);
                String plan = planned > 0
                        ? getContext().getString(R.string.home_run_plan, timeOnly.format(new java.util.Date(planned))) : "";
                SpannableStringBuilder line = new SpannableStringBuilder(words);
                if (!words.isEmpty()) {
                    line.setSpan(new ForegroundColorSpan(gap.late() ? Ui.RED_TEXT
                            : gap.early() ? Ui.GREEN_TEXT
                            : Ui.GRAY), 0, words.length(), 0);
                    line.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, words.length(), 0);
                    if (!plan.isEmpty()) line.append(" · ");
                }
                line.append(plan);
                TextView appointment = Ui.oneLine(getContext(), line, 11, Ui.GRAY, false);
                appointment.setGravity(Gravity.END);
                timing.addView(appointment, Ui.margins(-2, -2, 0, dp(4), 0, 0));
                row.addView(timing, Ui.margins(-2, -2, dp(8), 0, 0, 0));
            }

            rows.addView(row, new LayoutParams(-1, -2));
        }

        pointsScroll = new ScrollView(getContext());
        pointsScroll.setVerticalScrollBarEnabled(false);
        pointsScroll.addView(rows);
        card.addView(pointsScroll, new LayoutParams(-1, 0));

        // Once laid out, the list scrolls to the current stop.
        int hereRow = Math.max(0, Math.min(currentIndex, points.size() - 1));
        pointsScroll.post(() -> {
            // The field is read again when this runs, because a render in between may have cleared
            // or replaced the list. An empty list has no row to scroll to.
            if (pointsScroll != null && rows.getChildCount() > hereRow) {
                pointsScroll.scrollTo(0, Math.max(0, rows.getChildAt(hereRow).getTop() - dp(8)));
            }
        });
    }

    private void renderStep() {
        LinearLayout bar = Ui.row(getContext());
        String available = RunSummary.step(getContext(), run);
        if (!available.isEmpty()) {
            // A step that is too early still shows but cannot be swiped.
            boolean locked = TripActions.tooEarly(run, System.currentTimeMillis());
            swipe = new SwipeButton(getContext());
            // While the stepper is busy the button shows the checking text and stays disabled.
            String action = stepper.isBusy() ? getContext().getString(R.string.trips_checking) : available;
            swipe.setText(action, locked
                    ? getContext().getString(R.string.home_run_too_early)
                    : RunSummary.stepDetail(getContext(), run, distanceToTarget(), guidingShown));
            swipe.setEnabled(!locked && !stepper.isBusy());
            swipe.setOnSwipe(this::step);
            bar.addView(swipe, new LayoutParams(0, dp(64), 1));
        } else {
            // No step to take: the run's heading stands in for the button.
            TextView empty = Ui.oneLine(getContext(), RunSummary.heading(getContext(), run), 14, Ui.GRAY, false);
            empty.setPadding(dp(14), 0, 0, 0);
            bar.addView(empty, new LayoutParams(0, -2, 1));
        }
        bar.addView(Ui.more(getContext(), this::showActions), Ui.margins(dp(64), dp(64), dp(10), 0, 0, 0));
        card.addView(bar, Ui.margins(-1, -2, 0, dp(14), 0, 0));
    }

    // ---------------------------------------------------------------------------------------
    // Wiring
    // ---------------------------------------------------------------------------------------

    public interface Host {
        void route(List<TripData.Coordinate> geometry, boolean fit);
        void stops(JSONObject run);
        void chip(String text, int background, int foreground, Runnable onTap);
        void more();
        /** The sheet changed height; the hosting layout must relayout with it. */
        void heightChanged();
        /** The height the sheet may grow to; zero or less falls back to the measured limit. */
        int fullHeight();
    }

    /** Clips its child to the height the card grants and remembers the child's natural height. */
    private final class Reveal extends FrameLayout {
        int naturalHeight;

        Reveal(View child) {
            super(HomeSheet.this.getContext());
            setClipChildren(true);
            addView(child, new FrameLayout.LayoutParams(-1, -2));
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            View child = getChildAt(0);
            // The child is measured with an unbounded height, so naturalHeight is its full height
            // even when the card shows less of it.
            child.measure(MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            naturalHeight = child.getMeasuredHeight();
            // The parent decides how much of the natural height is visible.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), resolveSize(naturalHeight, heightSpec));
        }
    }

    private final class DragCard extends LinearLayout {
        private final int slop;
        private final int minFling;
        /**
         * Filled by onMeasure on every pass, indexed by FOLDED, MEDIUM and FULL.
         */
        private final int[] heights = new int[3]; // measured FOLDED / MEDIUM / FULL heights
        private float visibleHeight = -1;   // the current dragged or animated height, or -1 at rest
        private ValueAnimator settling;
        private boolean renderPending;      // a render arrived mid-gesture
        private VelocityTracker velocity;
        private boolean touching;
        private float downX, downY;    // gesture start in screen coordinates
        private float downHeight;      // the card's height when the finger touched
        private int downLevel;         // what a cancelled gesture settles back to
        private boolean dragging;
        private boolean multiplePointers; // a second finger cancels the drag
        private boolean interruptedSettling; // this touch grabbed an animation or a drag in progress
        // The list scrolled during this gesture; a later drag starts from where it stopped.
        private boolean listWasScrolling;

        DragCard(Context context) {
            super(context);
            ViewConfiguration config = ViewConfiguration.get(context);
            slop = config.getScaledTouchSlop();
            minFling = dp(600);
        }

        /**
         * A settle counts as interaction. Renders and new data wait until it ends.
         */
        boolean interacting() { return touching || settling != null; }

        /** The previous run's gesture state must not drag a new card. */
        void reset() {
            if (settling != null) {
                settling.removeAllListeners();
                settling.cancel();
                settling = null;
            }
            if (velocity != null) {
                velocity.recycle();
                velocity = null;
            }
            renderPending = false;
            multiplePointers = false;
            dragging = false;
            touching = false;
            visibleHeight = -1;
        }

        @Override protected void onDetachedFromWindow() {
            reset();
            super.onDetachedFromWindow();
        }

        /** Measures the three level heights and splits the current height between the heading,
         * the strip and the stop list. */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Without a run there is no structure to measure.
            if (run == null || headingReveal == null) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            int childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int fixed = getPaddingTop() + getPaddingBottom();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Every other child is measured with an unbounded height. Only non-reveal children
                // add to the fixed part.
                if (child == pointsScroll) continue; // the list takes what is left
                measureChildWithMargins(child, widthSpec, 0, childSpec, 0);
                if (child != headingReveal && child != stripReveal) {
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    fixed += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                }
            }
            // Folded is everything except the heading, the strip and the list. Medium adds the
            // natural heights that Reveal recorded during the measuring above.
            heights[FOLDED] = fixed;
            heights[MEDIUM] = fixed + headingReveal.naturalHeight + stripReveal.naturalHeight;
            // The host's height is the ceiling; without one, the measure spec's size is used.
            int pageHeight = host.fullHeight();
            // Full is the host's height, capped by a bounded measure spec and never below the
            // folded height.
            if (pageHeight <= 0) pageHeight = MeasureSpec.getSize(heightSpec);
            if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                pageHeight = Math.min(pageHeight, MeasureSpec.getSize(heightSpec));
            }
            heights[FULL] = Math.max(fixed, pageHeight);
            // Medium never exceeds full.
            heights[MEDIUM] = Math.min(heights[MEDIUM], heights[FULL]);

            // At rest the card sits at the chosen level's height. During a drag or a settle it
            // follows visibleHeight, clamped to the folded..full range.
            float position = visibleHeight < 0 ? heights[level()] : visibleHeight;
            position = SheetMotion.clamp(position, heights[FOLDED], heights[FULL]);
            int measuredHeight = Math.round(position);
            // How far the card sits between medium and full, from 0 to 1. With medium at 300 px,
            // full at 700 px and a measured 500 px it is 0.5, so the strip shows at most half its
            // natural height at half opacity. When medium equals full there is no range to divide
            // by, so it jumps from 0 to 1 exactly at full.
            float medium = heights[FULL] == heights[MEDIUM] ? measuredHeight < heights[FULL] ? 0 : 1
                    : Math.max(0, (float) (measuredHeight - heights[MEDIUM]) / (heights[FULL] - heights[MEDIUM]));
            int availableBelowTimes = Math.max(0, measuredHeight - fixed);
            // The heading is filled first and the strip gets only what is left. With fixed = 150,
            // a heading of 80 and a strip of 70, a card of 200 px gives the heading 50 and the
            // strip 0. At the folded height (fixed) both are 0.
            int timesHeight = Math.min(availableBelowTimes, headingReveal.naturalHeight);
            // The strip shrinks and fades as the card goes from medium to full.
            int routeHeight = Math.max(0, availableBelowTimes - timesHeight);
            routeHeight = Math.min(routeHeight, Math.round(stripReveal.naturalHeight * (1f - medium)));
            headingReveal.getLayoutParams().height = timesHeight;
            stripReveal.getLayoutParams().height = routeHeight;
            stripReveal.setAlpha(1f - medium);
            // The stop list gets the rest, after a small top margin.
            int remainingAfterRoute = Math.max(0, availableBelowTimes - timesHeight - routeHeight);
            LayoutParams requestedList = (LayoutParams) pointsScroll.getLayoutParams();
            // The top margin is capped by what is left, so the list height below can never go
            // negative.
            requestedList.topMargin = Math.min(dp(10), remainingAfterRoute);
            requestedList.height = remainingAfterRoute - requestedList.topMargin;
            // The card takes exactly the computed height, and the children fill it with the
            // heights set above.
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        }

        private boolean inside(View view, float rawX, float rawY) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            return rawX >= at[0] && rawX <= at[0] + view.getWidth()
                    && rawY >= at[1] && rawY <= at[1] + view.getHeight();
        }

        /** A vertical drag past one and a half times the touch slop. */
        private boolean vertical(MotionEvent event) {
            float deltaX = event.getRawX() - downX;
            float deltaY = event.getRawY() - downY;
            // With a slop of 8 px the finger must move more than 12 px vertically, and 1.5 times
            // as far vertically as horizontally.
            return Math.abs(deltaY) > slop * 1.5f && Math.abs(deltaY) > Math.abs(deltaX) * 1.5f;
        }

        /** The stop list keeps the gesture when the card is full, the touch began on the list, and
         * the finger moves up or the list can still scroll up. */
        private boolean listOwns(MotionEvent event) {
            return pointsScroll != null && inside(pointsScroll, downX, downY)
                    && getHeight() >= heights[FULL] - 1
                    && (event.getRawY() < downY || pointsScroll.canScrollVertically(-1));
        }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            if (run == null) return super.dispatchTouchEvent(event);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // A touch that lands on a settling card, or on one still off its rest height, must
                // end on a level even if it never drags.
                interruptedSettling = settling != null || visibleHeight >= 0;
                // A moving card is grabbed at the height it has now.
                if (settling != null) {
                    settling.removeAllListeners();
                    settling.cancel();
                    settling = null;
                }
                if (velocity != null) velocity.recycle();
                velocity = VelocityTracker.obtain();
                downX = event.getRawX();
                downY = event.getRawY();
                downHeight = getHeight();
                // The level this height would settle to without a fling. A cancelled drag goes
                // back to it.
                downLevel = SheetMotion.target(downHeight, 0, heights);
                touching = true;
                multiplePointers = false;
                dragging = false;
                listWasScrolling = false;
            }
            if (velocity != null) {
                // The tracker runs in screen coordinates.
                MotionEvent screenSpace = MotionEvent.obtain(event);
                // Down positions and drag maths use raw coordinates. The tracker gets the same
                // frame, so velocities do not shift as the card resizes under the finger.
                screenSpace.offsetLocation(event.getRawX() - event.getX(), event.getRawY() - event.getY());
                velocity.addMovement(screenSpace);
                screenSpace.recycle();
            }
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger is never a drag: the card goes back to where the gesture began.
                multiplePointers = true;
                if (dragging) {
                    dragging = false;
                    settle(downLevel);
                }
            }
            if (action == MotionEvent.ACTION_MOVE && !multiplePointers
                    && vertical(event) && !listOwns(event)) {
                // Lets the card intercept again even if a child asked it not to.
                super.requestDisallowInterceptTouchEvent(false);
            }
            // A list scroll is remembered, so a drag taking over later is rebased in beginDrag.
            if (action == MotionEvent.ACTION_MOVE && listOwns(event)) {
                listWasScrolling = true;
            }
            boolean handled = super.dispatchTouchEvent(event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
                if (velocity != null) {
                    velocity.recycle();
                    velocity = null;
                }
                // A grabbed animation that no drag took over still comes to rest on a level.
                if (settling == null && interruptedSettling) {
                    // A touch that grabbed a moving card and never started a drag lets it settle
                    // on the nearest level.
                    settle(SheetMotion.target(getHeight(), 0, heights));
                }
                // Pending data or renders run here, unless a settle just started. Its end flushes
                // them instead.
                flushPending();
            }
            return handled;
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (run == null || multiplePointers) return false;
            boolean cardDrag = event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && vertical(event) && !listOwns(event);
            // A vertical move the list does not own becomes a drag of the card.
            if (cardDrag) beginDrag(event);
            return cardDrag;
        }

        private void beginDrag(MotionEvent event) {
            if (dragging) return;
            // After the list scrolled, the drag starts from this finger position.
            if (listWasScrolling) {
                downY = event.getRawY();
                downHeight = getHeight();
            }
            dragging = true;
            // Moving up grows the card. Starting at 400 px, a finger 50 px higher gives 450,
            // clamped to folded..full.
            visibleHeight = SheetMotion.clamp(downHeight - (event.getRawY() - downY),
                    heights[FOLDED], heights[FULL]);
            // The navigate button hides while the card moves.
            navigatePill.setVisibility(View.GONE);
            requestLayout();
            // From here the parent must not steal the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (run == null) return super.onTouchEvent(event);
            // A gesture with a second finger neither moves nor taps the card.
            if (multiplePointers) return true;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                // A move that was not intercepted can still start the drag here.
                if (!dragging && vertical(event)) beginDrag(event);
                if (dragging) {
                    visibleHeight = SheetMotion.clamp(downHeight - (event.getRawY() - downY),
                            heights[FOLDED], heights[FULL]);
                    requestLayout();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (dragging) {
                    float flingVelocity = 0;
                    if (velocity != null) {
                        // Pixels per second. A fling needs at least 600 dp/s, and slower releases
                        // settle by height alone.
                        velocity.computeCurrentVelocity(1000);
                        // Screen velocity is positive downward; flipped so that up is positive.
                        flingVelocity = -velocity.getYVelocity();
                    }
                    // A cancelled gesture returns to the level it started at.
                    int level = event.getActionMasked() == MotionEvent.ACTION_CANCEL ? downLevel
                            : SheetMotion.target(visibleHeight,
                                    Math.abs(flingVelocity) >= minFling ? flingVelocity : 0, heights);
                    dragging = false;
                    settle(level);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap that never became a drag still counts as a click on the card.
                    performClick();
                }
                return true;
            }
            return true;
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }

        void settle(int to) {
            // The level is set before the animation, so level() already reports the target while
            // the card moves.
            level = to;
            // The grip's description follows the new level.
            if (getChildCount() > 0) {
                // Child 0 is the grip, which render() always adds first for a run.
                getChildAt(0).setContentDescription(getContext().getString(
                        to == FULL ? R.string.home_run_show_less : R.string.home_run_show_more));
            }
            if (settling != null) {
                settling.removeAllListeners();
                settling.cancel();
            }
            navigatePill.setVisibility(View.GONE); // hidden until the card comes to rest
            // A settle starts from the dragged height if there is one, otherwise from the laid-out
            // height.
            float from = visibleHeight >= 0 ? visibleHeight : getHeight();
            settling = ValueAnimator.ofFloat(0, 1);
            settling.setDuration(220);
            settling.setInterpolator(new DecelerateInterpolator());
            settling.addUpdateListener(animation -> {
                float value = (float) animation.getAnimatedValue();
                // heights[to] is read on every frame, so a remeasure during the animation moves
                // the target too.
                visibleHeight = from + (heights[to] - from) * value;
                requestLayout();
            });
            settling.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(android.animation.Animator animation) {
                    settling = null;
                    // At rest the card goes back to the chosen level's height, and the navigate
                    // button returns under the same rule as render().
                    visibleHeight = -1;
                    navigatePill.setVisibility(!guidingShown && level() != FULL
                            && TripData.target(run) != null ? View.VISIBLE : View.GONE);
                    requestLayout();
                    host.heightChanged();
                    flushPending();
                }
            });
            settling.start();
        }
    }

    private static final class Dot extends android.graphics.drawable.Drawable {
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final int size;
        Dot(int color, int size) {
            paint.setColor(color);
            this.size = size;
            // Bounds are set here because compound drawables are drawn at their bounds.
            setBounds(0, 0, size, size);
        }
        @Override public void draw(android.graphics.Canvas canvas) {
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(android.graphics.ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /** The route strip: a plain bar plus a point per state, labelled by the caller. */
    private static final class StripLine extends View {
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final List<String> labels;

        StripLine(Context context, List<String> labels) {
            super(context);
            this.labels = labels;
        }

        @Override protected void onDraw(android.graphics.Canvas canvas) {
            float width = getWidth();
            float middle = getHeight() / 2f;
            // One pixel less than half the height keeps the anti-aliased endpoint circles inside
            // the view.
            float radius = getHeight() / 2f - 1;
            float thickness = Math.max(2f, radius / 3f);
            paint.setColor(Ui.BORDER);
            canvas.drawRect(radius, middle - thickness / 2, width - radius, middle + thickness / 2, paint);
            // Middle markers are smaller than the endpoints.
            float dotRadius = radius * 0.8f;
            // Labels starting with an ellipsis take half a column and get no point.
            float totalWeight = 0;
            for (String label : labels) totalWeight += label.startsWith("…") ? 0.5f : 1;
            float start = 0;
            for (int i = 0; i < labels.size(); i++) {
                // Each label gets a share of the width by weight. For "A", "…3", "B" on 250 px the
                // total weight is 2.5, so the shares are 100, 50 and 100 px.
                float segment = (labels.get(i).startsWith("…") ? 0.5f : 1) / totalWeight * width;
                if (!labels.get(i).startsWith("…")) {
                    // The endpoints are pinned to the bar's ends. Middle points sit at the centre
                    // of their share.
                    float x = i == 0 ? radius : i == labels.size() - 1 ? width - radius : start + segment / 2;
                    paint.setColor(i == 0 ? Ui.BLUE : i == labels.size() - 1 ? Ui.ORANGE : Ui.GRAY);
                    canvas.drawCircle(x, middle, i == 0 || i == labels.size() - 1 ? radius : dotRadius, paint);
                }
                start += segment;
            }
        }
    }
}
