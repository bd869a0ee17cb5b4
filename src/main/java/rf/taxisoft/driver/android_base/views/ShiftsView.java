/*
 * Shows the driver's running shift, the open planned shifts and a paged list of completed shifts,
 * all fetched through ShiftsApi. load chains two GETs, the current workday and then the planned
 * shifts, and on the history page it goes on into loadHistory. Every reply updates fields and ends
 * in render, which rebuilds the tab row and the whole content column from those fields. Changing
 * actions go through send, which reloads afterwards. All callbacks share busy, which blocks taps
 * while a request runs, and generation, which drops replies that arrive for a destroyed view.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.shifts.ShiftFinish;
import rf.taxisoft.driver.android_base.shifts.ShiftInfo;
import rf.taxisoft.driver.android_base.shifts.ShiftNotices;
import rf.taxisoft.driver.android_base.shifts.ShiftSheets;
import rf.taxisoft.driver.android_base.shifts.ShiftSummary;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.shifts.WorkSummary;
import rf.taxisoft.driver.android_base.trips.TripData;

/**
 * The driver's shifts: the shift running now, the planned shifts (confirm, cancel, plan another)
 * and the history of finished shifts, page by page. A finished shift opens its report
 * ({@link ShiftFinish}); {@link #openReport} opens one directly.
 *
 * Workers without shifts get EpisodesView instead (MainNavigationController.showShifts).
 */
public final class ShiftsView extends INavigationItem {
    /**
     * History page size and the test for another page: a reply with 20 items shows the "more"
     * button, while one with 19 hides it.
     */
    private static final int PAGE = 20;

    private TaxiSoftApp app;
    private ShiftsApi api;
    private LinearLayout shell;
    private LinearLayout tabs;
    private SwipeRefreshLayout refresher;
    private LinearLayout content;

    /** "plan" or "history". */
    private String page = "plan";
    /**
     * The workday object of the last current answer, or null; status 1 or 2 shows the
     * running-shift card, and status 2 is drawn as paused.
     */
    private JSONObject current;
    /** The last /api/workday/current answer (workday and meta), for the end-of-shift sheet. */
    private JSONObject currentData;
    /**
     * Holds only the plans that WorkSummary.isOpenPlan accepts; it stays null until the first
     * planned reply, and while current is also null render shows the loading text.
     */
    private JSONArray planned;
    /**
     * Completed shifts in arrival order, grown page by page; its size is the offset of the next
     * request.
     */
    private final List<JSONObject> history = new ArrayList<>();
    /**
     * False until the first page after a restart arrives; switching to the history tab fetches
     * only while this is false.
     */
    private boolean historyLoaded;
    private boolean moreHistory;
    /**
     * Set while a load or an action runs; buttons render disabled, and taps on cards, buttons and
     * tabs as well as pulls to refresh are ignored.
     */
    private boolean busy;
    /**
     * Message of the last failed GET; while set, render shows only the failure card and a retry
     * button, and load clears it.
     */
    private String error;
    /** A report asked for before the view existed. */
    private int pendingReport;
    /**
     * Bumped in onDestroyView; replies that started in an earlier view are dropped.
     */
    private int generation;

    @Override
    public String getTitle() {
        // getString needs an attached fragment, so a detached one returns null.
        return isAdded() ? getString(R.string.drawer_shifts) : null;
    }

    @Override
    public boolean handleBack() {
        // Back is never consumed here and is left to the navigation.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        app = TaxiSoftApp.getApp(this);
        // A new ShiftsApi is made per view and closed in onDestroyView, so a non-null api means
        // the view exists.
        api = new ShiftsApi(app);
        Context c = requireContext();
        shell = Ui.column(c);
        shell.setBackgroundColor(Ui.BG);

        tabs = Ui.row(c);
        tabs.setPadding(dp(16), dp(8), dp(16), dp(4));
        shell.addView(tabs, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        content = Ui.column(c);
        content.setPadding(dp(16), dp(8), dp(16), dp(24));
        scroll.addView(content);
        refresher = new SwipeRefreshLayout(c);
        refresher.addView(scroll);
        refresher.setColorSchemeColors(Ui.PURPLE);
        refresher.setProgressBackgroundColorSchemeColor(Ui.CARD);
        // A pull during a running request only stops the spinner instead of starting a second
        // load.
        refresher.setOnRefreshListener(() -> {
            if (busy) refresher.setRefreshing(false);
            else load();
        });
        // Height 0 with weight 1 gives the refresher all the space below the tabs.
        shell.addView(refresher, new LinearLayout.LayoutParams(-1, 0, 1));

        load();
        // A report asked for through openReport before this view existed opens once now; clearing
        // it first keeps a later recreation from opening it again.
        if (pendingReport > 0) {
            int id = pendingReport;
            pendingReport = 0;
            report(id);
        }
        return shell;
    }

    @Override
    public void onDestroyView() {
        // Bumped before the api closes, so every callback that captured the old value sees a
        // mismatch and returns without touching torn-down views.
        generation++;
        if (api != null) api.close();
        api = null;
        // render returns early while shell is null, so no late call touches the old views.
        shell = null;
        super.onDestroyView();
    }

    /** Opens the report of one finished shift. */
    public void openReport(int shiftId) {
        if (shiftId <= 0) return;
        // api is null before onCreateView and after onDestroyView; the id waits for the next
        // onCreateView, and only the last such id is kept.
        if (api == null) {
            pendingReport = shiftId;
            return;
        }
        report(shiftId);
    }

    // ----- loading -----

    private interface Got {
        void got(JSONObject data);
    }

    /**
     * Sends a GET and hands the reply's data part, from TripData.data, to next, but only for the
     * same view generation. On error it clears busy, stores the message and renders; next is not
     * called, so a chain such as load stops at its first failure.
     */
    private void get(String path, Got next) {
        if (api == null) return;
        int run = generation;
        api.request("GET", path, null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (run == generation) next.got(TripData.data(response));
            }

            @Override
            public void onError(String message) {
                if (run != generation) return;
                busy = false;
                error = message;
                render();
            }
        });
    }

    /**
     * Sends a changing request and then reloads. A failure shows an error sheet and still reloads,
     * so the screen shows the server's state either way.
     */
    private void send(String method, String path, JSONObject body) {
        if (api == null) return;
        int run = generation;
        busy = true;
        // Renders at once so the buttons turn disabled while the request runs.
        render();
        api.request(method, path, body, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                busy = false;
                if (run == generation) load();
            }

            @Override
            public void onError(String message) {
                busy = false;
                if (run != generation) return;
                app.addPopupView(ShiftSheets.error(getString(R.string.shifts_plan_action_failed), message, null, null, null));
                load();
            }
        });
    }

    /**
     * The planned request starts only inside the current callback, so both fields come from the
     * same refresh and busy stays set across both.
     */
    private void load() {
        error = null;
        busy = true;
        render();
        get("/api/workday/current", data -> {
            current = data.optJSONObject("workday");
            currentData = data;
            // The meta part reaches ShiftClock before render formats any time.
            ShiftClock.accept(data.optJSONObject("meta"));
            get("/api/workday/planned?limit=1000", plans -> {
                JSONArray items = plans.optJSONArray("items");
                planned = new JSONArray();
                // A reply without items leaves planned empty rather than null, so the "none" text
                // shows.
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject plan = items.optJSONObject(i);
                    if (plan != null && WorkSummary.isOpenPlan(plan.optString("status"))) planned.put(plan);
                }
                busy = false;
                // On the history page a refresh also restarts the history from offset 0;
                // loadHistory sets busy again for its own request.
                if ("history".equals(page)) loadHistory(true);
                else render();
            });
        });
    }

    /**
     * restart true empties the list and loads from offset 0; false appends the next page at the
     * list's size, so after two full pages the offset is 40.
     */
    private void loadHistory(boolean restart) {
        if (restart) {
            history.clear();
            historyLoaded = false;
        }
        busy = true;
        render();
        get("/api/workday/history?status=completed&limit=" + PAGE + "&offset=" + history.size(), data -> {
            JSONArray items = data.optJSONArray("items");
            int count = items == null ? 0 : items.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) history.add(item);
            }
            // A full page is taken as a sign that more may follow; a shorter one hides the "more"
            // button.
            moreHistory = count >= PAGE;
            historyLoaded = true;
            busy = false;
            render();
        });
    }

    /**
     * Fetches one workday's summary and shows it as a popup. The shift details come from the
     * loaded history entry whose workday_id, or id when that is missing, matches; when no entry
     * matches, a ShiftInfo holding only the id is used.
     */
    private void report(int id) {
        get("/api/workday/summary?workday_id=" + id, data -> {
            ShiftSummary summary = ShiftSummary.from(data);
            ShiftInfo info = null;
            for (JSONObject item : history) {
                if (item.optInt("workday_id", item.optInt("id")) == id) {
                    info = ShiftInfo.fromHistory(requireContext(), item);
                    break;
                }
            }
            if (info == null) {
                info = new ShiftInfo();
                info.id = id;
            }
            // The detailed finish sheet needs a parsed summary whose workdayId is 0 or this id;
            // otherwise the plain ended sheet shows.
            app.addPopupView(summary != null && (summary.workdayId == 0 || summary.workdayId == id)
                    ? ShiftFinish.sheet(info, summary, false, null)
                    : ShiftSheets.ended(info, false, null));
        });
    }

    // ----- rendering -----

    private void render() {
        // Replies may arrive after the view is gone or the fragment has detached; then nothing is
        // drawn.
        if (shell == null || getContext() == null) return;
        Context c = requireContext();
        // Stops the pull spinner once nothing runs; SwipeRefreshLayout starts it itself on a pull.
        if (refresher != null && !busy) refresher.setRefreshing(false);
        renderTabs(c);
        // Each render rebuilds the whole column from the fields.
        content.removeAllViews();
        if (error != null) {
            content.addView(card(c, R.drawable.ic_ui_info, Ui.RED, getString(R.string.shifts_load_failed),
                    error, null), gap(0));
            content.addView(button(c, getString(R.string.shift_retry), false, this::load), gap(12));
            return;
        }
        // Before the first successful reply both fields are null, so only the loading text shows.
        if (current == null && planned == null) {
            content.addView(Ui.text(c, getString(R.string.shifts_loading), 15, Ui.GRAY, false), gap(8));
            return;
        }
        if ("history".equals(page)) renderHistory(c);
        else renderPlan(c);
    }

    private void renderTabs(Context c) {
        tabs.removeAllViews();
        tab(c, getString(R.string.shifts_plan_page), "plan");
        tab(c, getString(R.string.shifts_history_page), "history");
    }

    private void tab(Context c, String label, String key) {
        boolean on = key.equals(page);
        TextView view = Ui.oneLine(c, label, 14, on ? Ui.ON_ACCENT : Ui.TEXT, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        view.setBackground(Ui.touch(c, Ui.shape(c, on ? Ui.PURPLE : Ui.CARD2, 16), 16));
        view.setSelected(on);
        view.setOnClickListener(v -> {
            // Taps are ignored while busy or on the active tab. The history is fetched only while
            // none is loaded, so later switches just render the list already held.
            if (busy || key.equals(page)) return;
            page = key;
            if ("history".equals(page) && !historyLoaded) loadHistory(true);
            else render();
        });
        // Weight 1 on each tab shares the row width between them; the first tab gets 0 where later
        // ones get dp(8).
        tabs.addView(view, Ui.margins(0, -2, tabs.getChildCount() == 0 ? 0 : dp(8), 0, 0, 0));
        ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = 1;
    }

    private void renderPlan(Context c) {
        // The shift running now.
        int status = current == null ? 0 : current.optInt("status", 0);
        // Only status 1 or 2 counts as a running shift; no workday or any other status shows the
        // plans alone.
        if (status == 1 || status == 2) {
            // start comes in seconds and is turned into milliseconds; a missing start gives 0 and
            // no "since" line.
            long start = current.optLong("start") * 1000L;
            String since = start > 0 ? getString(R.string.shift_since, ShiftClock.hhmm(start)) : null;
            content.addView(card(c, R.drawable.ic_ui_work, status == 2 ? Ui.YELLOW : Ui.GREEN,
                    getString(status == 2 ? R.string.shift_status_paused : R.string.shifts_on_shift)
                            + " · " + getString(R.string.shift_number, current.optInt("id")),
                    since, null), gap(0));
            content.addView(button(c, getString(R.string.shifts_end), false, this::endShift), gap(8));
        }

        // Without the running-shift card above it, the section header gets no top gap.
        content.addView(section(c, getString(R.string.shifts_planned)), gap(status == 1 || status == 2 ? 16 : 0));
        if (planned == null || planned.length() == 0) {
            content.addView(Ui.text(c, getString(R.string.shifts_planned_none), 14, Ui.GRAY, false), gap(8));
        } else {
            for (int i = 0; i < planned.length(); i++) {
                JSONObject plan = planned.optJSONObject(i);
                if (plan != null) content.addView(planRow(c, plan), gap(8));
            }
        }
        // Planning a shift passes load as its callback, so the new plan shows up on the list.
        content.addView(button(c, getString(R.string.shifts_plan_link), true,
                () -> NewShiftSheet.open(app, requireContext(), true, this::load)), gap(16));
    }

    private View planRow(Context c, JSONObject plan) {
        long start = TripData.timestamp(plan.opt("expected_start_at"));
        long end = TripData.timestamp(plan.opt("expected_end_at"));
        // Any status other than PENDING is drawn as confirmed; only PENDING plans get the confirm
        // row in planActions.
        boolean confirmed = !"PENDING".equals(plan.optString("status"));
        // With both times this gives when(start) followed by a dash and hh:mm(end); with no end
        // only when(start) shows; with no start it is empty.
        String when = start > 0 ? ShiftClock.when(c, start) + (end > 0 ? "–" + ShiftClock.hhmm(end) : "") : "";
        String detail = confirmed ? getString(R.string.shifts_plan_title)
                : getString(R.string.shifts_plan_unconfirmed);
        View row = card(c, R.drawable.ic_ui_calendar, confirmed ? Ui.PURPLE : Ui.ORANGE, when, detail,
                () -> planActions(plan));
        return row;
    }

    /** Ends the running shift after its confirmation sheet; ShiftNotices then shows the report. */
    private void endShift() {
        ShiftInfo shift = ShiftInfo.fromCurrent(requireContext(), currentData, app.workerServices().snapshot().services());
        app.addPopupView(ShiftSheets.confirmEnd(shift, () -> {
            ShiftNotices.expect("end");
            try {
                // JSONObject.put declares a checked JSONException, hence the try.
                send("POST", "/api/workday/action", new JSONObject().put("action", "end").put("workday_id", shift.id));
            } catch (Exception ignored) {
            }
        }));
    }

    private void planActions(JSONObject plan) {
        int id = plan.optInt("id");
        ActionSheet sheet = new ActionSheet(requireContext(), getString(R.string.shifts_plan_title));
        // Only a PENDING plan offers confirmation, while the cancel row is always offered.
        if ("PENDING".equals(plan.optString("status")))
            sheet.row(R.drawable.ic_ui_check, Ui.GREEN, getString(R.string.shifts_plan_confirm),
                    getString(R.string.shifts_plan_confirm_detail),
                    () -> send("POST", "/api/workday/planned/" + id + "/confirm", new JSONObject()));
        sheet.row(R.drawable.ic_ui_cancel, Ui.RED, getString(R.string.shifts_plan_cancel),
                getString(R.string.shifts_plan_cancel_detail), () -> confirmCancel(id));
        sheet.show();
    }

    private void confirmCancel(int id) {
        app.addPopupView(new QuestionPopupView(getString(R.string.shifts_cancel_title),
                getString(R.string.shifts_cancel_text), getString(R.string.shifts_plan_cancel),
                getString(R.string.shifts_cancel_keep), true)
                .setListener(new QuestionPopupView.IQuestionPopupViewListener() {
                    @Override
                    public void onPositive() {
                        // Cancelling runs only after this confirmation; the "keep" answer does
                        // nothing.
                        send("DELETE", "/api/workday/planned/" + id, null);
                    }

                    @Override
                    public void onNegative() {
                    }
                }));
    }

    private void renderHistory(Context c) {
        // Shows loading until the first page arrives after a restart.
        if (!historyLoaded) {
            content.addView(Ui.text(c, getString(R.string.shifts_loading), 15, Ui.GRAY, false), gap(8));
            return;
        }
        if (history.isEmpty()) {
            content.addView(Ui.text(c, getString(R.string.shifts_history_none), 14, Ui.GRAY, false), gap(8));
            return;
        }
        for (JSONObject item : history) {
            ShiftInfo info = ShiftInfo.fromHistory(c, item);
            String when = info.start > 0 ? ShiftClock.when(c, info.start)
                    + (info.end > 0 ? "–" + ShiftClock.hhmm(info.end) : "") : "";
            String title = getString(R.string.shift_number, info.id) + (when.isEmpty() ? "" : " · " + when);
            String detail = ShiftSummary.orders(c, info.orders)
                    + (info.classes.isEmpty() ? "" : " · " + info.classes);
            int id = info.id;
            // render cleared the column, so the first card gets no top gap and each later card
            // gets 8dp.
            content.addView(card(c, R.drawable.ic_ui_history, Ui.GRAY, title, detail,
                    info.money(c), () -> report(id)), gap(content.getChildCount() == 0 ? 0 : 8));
        }
        // The button appends the next page and keeps the pages already shown.
        if (moreHistory)
            content.addView(button(c, getString(R.string.shifts_more), false, () -> loadHistory(false)), gap(12));
    }

    // ----- pieces -----

    private View card(Context c, int icon, int color, String title, String detail, Runnable action) {
        return card(c, icon, color, title, detail, null, action);
    }

    /** An outlined card row: tinted icon, title and detail, an optional value at the end. */
    private View card(Context c, int icon, int color, String title, String detail, String value, Runnable action) {
        LinearLayout row = Ui.row(c);
        row.setMinimumHeight(dp(64));
        row.setPadding(dp(12), dp(10), dp(14), dp(10));
        android.widget.ImageView tile = new android.widget.ImageView(c);
        tile.setImageResource(icon);
        // Purple icons get the softer purple tint, while the tile behind them uses a translucent
        // form of the given color from Ui.alpha(color, 40).
        tile.setColorFilter(color == Ui.PURPLE ? Ui.PURPLE_SOFT : color);
        tile.setPadding(dp(9), dp(9), dp(9), dp(9));
        tile.setBackground(Ui.shape(c, Ui.alpha(color, 40), 12));
        // The icon is left out of accessibility, and the row's content description carries its
        // text.
        tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(tile, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout texts = Ui.column(c);
        texts.addView(Ui.oneLine(c, title, 15, Ui.TEXT, true));
        if (detail != null && !detail.isEmpty())
            texts.addView(Ui.oneLine(c, detail, 12.5f, Ui.GRAY, false), Ui.margins(-2, -2, 0, dp(3), 0, 0));
        row.addView(texts, Ui.margins(0, -2, dp(12), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) texts.getLayoutParams()).weight = 1;
        if (value != null && !value.isEmpty())
            row.addView(Ui.oneLine(c, value, 15, Ui.TEXT, true));
        // Rows with an action get a touch background and ignore taps while busy; rows without one
        // keep a plain outline and get no click handler.
        if (action != null) {
            row.setBackground(Ui.touch(c, Ui.outlined(c, Ui.CARD, 16), 16));
            row.setOnClickListener(v -> {
                if (!busy) action.run();
            });
        } else {
            row.setBackground(Ui.outlined(c, Ui.CARD, 16));
        }
        // Joins the texts with ". ": a title "A", detail "B" and no value give "A. B".
        row.setContentDescription(title + (detail == null ? "" : ". " + detail) + (value == null ? "" : ". " + value));
        return row;
    }

    private View section(Context c, String caption) {
        // Uppercases with ShiftClock's locale rather than the device default.
        TextView view = Ui.oneLine(c, caption.toUpperCase(ShiftClock.locale()), 11, Ui.GRAY, true);
        view.setPadding(dp(4), 0, dp(4), 0);
        return view;
    }

    private View button(Context c, String label, boolean primary, Runnable action) {
        TextView view = Ui.oneLine(c, label, 16, primary ? Ui.ON_ACCENT : Ui.TEXT, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(52));
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        view.setBackground(Ui.touch(c, Ui.shape(c, primary ? Ui.PURPLE : Ui.CARD2, 14), 14));
        // The state is set when the button is built; render builds it anew whenever busy changes,
        // and the click handler checks busy once more.
        view.setEnabled(!busy);
        view.setAlpha(busy ? .5f : 1f);
        view.setOnClickListener(v -> {
            if (!busy) action.run();
        });
        return view;
    }

    private LinearLayout.LayoutParams gap(int topDp) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, its own height, and a top
        // margin of topDp.
        return Ui.margins(-1, -2, 0, dp(topDp), 0, 0);
    }

    private int dp(float value) {
        return Ui.dp(requireContext(), value);
    }
}
