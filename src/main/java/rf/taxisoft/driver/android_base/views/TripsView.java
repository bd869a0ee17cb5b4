/*
 * Drives the driver's trips screen, which has three tabs and a run detail page. The free tab is
 * built from the app's live order list. The upcoming and past tabs show pooled runs plus finished
 * orders, all fetched over HTTP. Every fetch goes through request(). It records the current
 * generation counter and session id, and drops replies that arrive after the screen was rebuilt or
 * closed, or after the session changed. Replies are stored in fields (runs, recent, run,
 * passengers), and render methods then rebuild the content and footer columns from scratch through
 * clear(). The run detail adds a lite map thumbnail that follows the fragment lifecycle, a stop
 * timeline, a passenger or patient list and a swipe footer, and it is rebuilt whenever navigation
 * guidance starts or stops.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lansania.navigation.NavCoordinate;
import org.lansania.navigation.NavigationSessionObserver;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.MapStyle;
import rf.taxisoft.driver.android_base.controls.SwipeButton;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiLanguage;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Workday;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.navigation.NavigationService;
import rf.taxisoft.driver.android_base.navigation.TripNavigation;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.RunSchedule;
import rf.taxisoft.driver.android_base.trips.RunSummary;
import rf.taxisoft.driver.android_base.trips.TripActions;
import rf.taxisoft.driver.android_base.trips.TripContact;
import rf.taxisoft.driver.android_base.trips.TripData;
import rf.taxisoft.driver.android_base.trips.TripStep;

/**
 * The same instance switches between list mode (run is null) and detail mode (run is set).
 * handleBack, headerNested and headerAction all decide what to do from that field and from scope.
 */
public class TripsView extends INavigationItem {
    /**
     * Used as an in-band failure message when a reply arrives under a different session than the
     * request. shown() compares it by equality and swaps in the localized text, so this exact
     * string must stay unique and unchanged.
     */
    static final String SESSION_CHANGED = "The connection was re-established. Try again.";

    /**
     * Colour values copied from Ui. chip(), statusText() and marker() pick text colours by
     * comparing against these fields with ==, so two constants with the same value would make
     * those branches ambiguous.
     */
    private final int BG = Ui.BG, CARD = Ui.CARD, TEXT = Ui.TEXT;
    private final int BORDER = Ui.BORDER, SELECTED = Ui.CARD2;
    private final int GRAY = Ui.GRAY, PURPLE = Ui.PURPLE, ORANGE = Ui.ORANGE, GREEN = Ui.GREEN, RED = Ui.RED;

    /**
     * The root layout, and the "view is alive" flag for the whole screen. It is null before
     * onCreateView and after onDestroyView, and every async callback checks it before touching
     * views.
     */
    private LinearLayout shell;
    /**
     * Sits above the scroll area. clear() refills it, and it holds only the run status badge, when
     * there is one.
     */
    private LinearLayout headingHost;
    private ScrollView scroll;
    /**
     * The single scrolling column. Every render method empties it through clear() and appends its
     * own rows.
     */
    private LinearLayout content;
    /** The persistent foot: Refresh in the list, the action rail inside a run. */
    private LinearLayout footer;
    /**
     * Both are created in onCreateView. api is closed in onDestroyView, and stepper performs run
     * steps through the same api.
     */
    private ShiftsApi api;
    private TripStep stepper;
    private String headerText;

    /**
     * One of "free", "upcoming" or "past". A restored "all" is mapped back to "upcoming" in
     * onCreateView.
     */
    private String scope = "upcoming";
    /**
     * A run id waiting for the view to exist. Zero or less means none, and it is consumed once in
     * onCreateView.
     */
    private long pendingRun;
    /**
     * Set when the run was opened from outside the list. handleBack then returns false instead of
     * going back to the list, and loadList clears it.
     */
    private boolean fromHome;
    /** A tab requested before the view exists. */
    private String pendingScope;
    /**
     * Incremented by loadList, open and onDestroyView. request(), step() and the map callbacks
     * capture it and ignore results once it has moved on.
     */
    private int generation;
    /**
     * Blocks a second device claim while one is in flight. fail() and a successful claim reset it.
     */
    private boolean claiming;

    /**
     * Null in list mode. While a run loads it holds only {"id": runId}; after loading it holds the
     * full payload. Code tells the two apart with has("status").
     */
    private JSONObject run;
    /**
     * The last fetched runs for the upcoming or past tab. Replaced, never appended, on each
     * loadList.
     */
    private JSONArray runs = new JSONArray();
    private JSONArray passengers = new JSONArray();
    /**
     * The last failure message. fail() sets it, and loadList and open clear it.
     */
    private String error;
    /**
     * A one-shot text from the stepper, shown in red at the top of the run footer. open and
     * loadList clear it.
     */
    private String actionNotice;
    /**
     * Mirror the fragment's started and resumed state, so a MapView created later in addMap can
     * catch up with the right lifecycle calls.
     */
    private boolean started;
    private boolean resumed;
    private TextView mapNotice;
    /**
     * The box the passenger or patient list renders into. It is null outside a run detail, so late
     * passenger replies find nothing to draw into and return.
     */
    private LinearLayout passengerContent;

    // The MapView is created per run detail and destroyed when the screen is rebuilt or leaves.
    private MapView mapView;
    /**
     * Whether the current MapView has received onStart and onResume. This keeps each call paired
     * with exactly one onStop and onPause.
     */
    private boolean mapStarted;
    private boolean mapResumed;

    /**
     * PAGE is the page size for the history tab. RECENT is both the fetch size and the display cap
     * for the strip under upcoming runs.
     */
    private static final int PAGE = 30;
    private static final int RECENT = 5;
    /**
     * Finished orders fetched so far. Loading more appends to it, and its length becomes the next
     * offset.
     */
    private JSONArray recent = new JSONArray();
    /**
     * recentMore is true when the last history page was full. recentLoading is true while a fetch
     * is pending, so the strip shows a loading line instead of rows or the more button.
     */
    private boolean recentMore, recentLoading;
    private String recentError;
    /** The history time window: today | week | month | all. */
    private String period = "all";
    /** "done" for completed, "canceled" for canceled, "all" otherwise. */
    private String outcome = "all";
    /** Signature of the shown free orders, so an unchanged emit does not rebuild the list. */
    private String freeShown = "";
    /**
     * Whether guidance for the shown run was active at the last renderDetail. guidanceWatch
     * compares the live state against it to decide whether to re-render.
     */
    private boolean guidanceShown;

    /**
     * Entry point from outside the list. fromHome is set in both branches, so back leaves the
     * screen instead of returning to the list.
     */
    public void openRun(long runId) {
        fromHome = true;
        // Before the view exists, the id is parked in pendingRun and onCreateView opens it.
        if (shell == null) {
            pendingRun = runId;
        } else {
            open(runId);
        }
    }

    /** Select a top-level tab, or remember it until the view exists. */
    public void openScope(String destination) {
        // Stored until onCreateView, which then prefers it over both the restored scope and the
        // free-orders default.
        if (shell == null) {
            pendingScope = destination;
            return;
        }
        scope = destination;
        // Switching scope always refetches, even when the requested tab is already shown.
        loadList();
    }

    @Override
    public String getTitle() {
        // Returns null while detached, because getString on a detached fragment throws
        // IllegalStateException.
        return isAdded() ? getString(R.string.menu_orders) : null;
    }

    @Override
    public CharSequence headerTitle() {
        // headerText is set by clear(). Before any render it is null and the menu title is used
        // instead.
        return headerText != null ? headerText : getTitle();
    }

    @Override
    public boolean headerNested() {
        // True as soon as a run is opened, including the id-only placeholder, so the header shows
        // as nested while the run loads.
        return run != null;
    }

    @Override
    public ScreenHeader.Action headerAction() {
        // In list mode only the past tab gets a filter action. In detail mode the map action
        // appears only once the run payload has arrived.
        if (!isAdded()) return null;
        if (run == null) {
            return "past".equals(scope)
                    ? new ScreenHeader.Action(R.drawable.ic_ui_filter,
                            getString(R.string.trips_filter), this::showFilter) : null;
        }
        return run.has("status") ? new ScreenHeader.Action(R.drawable.ic_ui_map,
                getString(R.string.trips_show_on_map), this::openOnMap) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // api and stepper must exist before any request, and the layout must exist before loadList
        // or open runs, since both write into content, footer and headingHost.
        api = new ShiftsApi(TaxiSoftApp.getApp(this));
        stepper = new TripStep(requireContext(), TaxiSoftApp.getApp(this), api);
        shell = column();
        shell.setBackgroundColor(BG);
        headingHost = column();
        headingHost.setPadding(dp(16), dp(4), dp(16), 0);
        headingHost.setBackgroundColor(BG);
        shell.addView(headingHost);

        scroll = new ScrollView(requireContext());
        scroll.setFillViewport(true);
        scroll.setClipToPadding(true);
        scroll.setPadding(0, dp(12), 0, 0);
        content = column();
        content.setPadding(dp(16), 0, dp(16), dp(24));
        scroll.addView(content);
        // Width MATCH_PARENT, height 0 and weight 1, so the scroll view takes all the height left
        // between the heading and the footer.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // The footer lives outside the scroll so its actions stay reachable.
        footer = column();
        footer.setPadding(dp(16), dp(16), dp(16), dp(16));
        footer.setBackgroundColor(BG);
        shell.addView(footer);

        // Restores the tab and the open run. A run id already set by openRun before creation wins
        // over the saved one.
        if (state != null) {
            scope = state.getString("tripScope", "upcoming");
            long run = state.getLong("tripRun", 0);
            if (run > 0 && pendingRun <= 0) {
                pendingRun = run;
                fromHome = state.getBoolean("tripFromHome");
            }
        }
        // The saved scope may be "all", which has no tab here, so it falls back to upcoming.
        if ("all".equals(scope)) scope = "upcoming";
        // A fresh screen opens on free orders when there are any; a restored one keeps its scope.
        if (pendingScope != null) {
            scope = pendingScope;
            pendingScope = null;
        } else if (state == null && !freeOrders().isEmpty()) {
            scope = "free";
        }
        // Registered here and removed in onDestroyView. It must come before open(), because the
        // open path calls syncGuidance and renderDetail, which read guidance state.
        TripNavigation.get(requireContext()).session().addObserver(guidanceWatch);
        // Opening a run takes priority over loading a list. The pending id is cleared before open
        // so a later recreation does not open it again.
        if (pendingRun > 0) {
            long run = pendingRun;
            pendingRun = 0;
            open(run);
        } else {
            loadList();
        }
        return shell;
    }

    /**
     * Catches up the map's start if it was created while stopped, then subscribes to order
     * changes. watchOrders ignores the call if a subscription already exists.
     */
    @Override public void onStart() { super.onStart(); started = true; if (mapView != null && !mapStarted) { mapView.onStart(); mapStarted = true; } watchOrders(); }
    @Override public void onResume() { super.onResume(); resumed = true; if (mapView != null && !mapResumed) { mapView.onResume(); mapResumed = true; } }
    /**
     * The map is paused before super.onPause, in the opposite order to onResume, so the map never
     * outlives the fragment's resumed state.
     */
    @Override public void onPause() { resumed = false; if (mapView != null && mapResumed) { mapView.onPause(); mapResumed = false; } super.onPause(); }
    /**
     * The order subscription is cancelled and set to null, so watchOrders can subscribe again on
     * the next onStart.
     */
    @Override public void onStop() {
        started = false;
        if (ordersWatch != null) { ordersWatch.cancel(); ordersWatch = null; }
        if (mapView != null && mapStarted) { mapView.onStop(); mapStarted = false; }
        super.onStop();
    }
    @Override public void onLowMemory() { super.onLowMemory(); if (mapView != null) mapView.onLowMemory(); }
    /**
     * Saves the tab, and the run id only when a run is open. The map's state is also saved under
     * its own key.
     */
    @Override public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState);
        outState.putString("tripScope", scope);
        if (run != null && run.optLong("id") > 0) { outState.putLong("tripRun", run.optLong("id")); outState.putBoolean("tripFromHome", fromHome); }
        if (mapView != null) { Bundle map = new Bundle(); mapView.onSaveInstanceState(map); outState.putBundle("tripMap", map); }
    }
    /**
     * Incrementing generation invalidates every request, map and step callback still in flight.
     * The map is destroyed before shell is set to null.
     */
    @Override public void onDestroyView() {
        TripNavigation.get(requireContext()).session().removeObserver(guidanceWatch);
        generation++; destroyMap(); if (api != null) api.close(); shell = null; passengerContent = null; super.onDestroyView();
    }
    /**
     * Back inside a run that was reached from the list returns to the list. In every other case
     * the host handles back.
     */
    @Override public boolean handleBack() { if (run != null && !fromHome) { loadList(); return true; } return false; }

    /**
     * Converts dp to pixels and rounds to nearest. For example, 0.5 dp at density 3 gives 1.5 +
     * 0.5 = 2 px, but at density 0.75 it gives 0 px, which is why the hairlines below wrap it in
     * Math.max(1, …).
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(requireContext()); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout row() { LinearLayout layout = new LinearLayout(requireContext()); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    private GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    private GradientDrawable outlinedShape(int color, int radius) { GradientDrawable d = shape(color, radius); d.setStroke(dp(1), BORDER); return d; }

    /** Ripple over the fill; the mask mirrors the fill radius. */
    private RippleDrawable touchBackground(int fill, int radius, boolean stroked) {
        // The third argument is the ripple mask. Only its alpha matters, so an opaque white shape
        // with the same radius keeps the ripple inside the rounded corners.
        return new RippleDrawable(ColorStateList.valueOf(Ui.RIPPLE),
                stroked ? outlinedShape(fill, radius) : shape(fill, radius), shape(0xFFFFFFFF, radius));
    }
    private TextView text(String value, int size, int color, boolean bold) {
        // The one-argument setTextSize takes sp, so every size passed here scales with the user's
        // font setting.
        TextView view = new TextView(requireContext()); view.setText(value); view.setTextColor(color); view.setTextSize(size); view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1f);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }
    /**
     * Appends a full-width text to a column. The 8 dp top gap is added only when the column
     * already has children.
     */
    private TextView line(LinearLayout parent, String value, int size, int color, boolean bold) {
        TextView view = text(value, size, color, bold);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        if (parent.getChildCount() > 0) params.topMargin = dp(8);
        parent.addView(view, params); return view;
    }
    /**
     * A bordered card with a 12 dp bottom gap. Callers fill it with line() or button().
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout layout = column(); layout.setPadding(dp(16), dp(16), dp(16), dp(16));
        layout.setBackground(outlinedShape(CARD, 16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(12);
        parent.addView(layout, params); return layout;
    }
    /**
     * A primary button has an orange fill and white text. A secondary one has the card fill, theme
     * text and a border. The 12 dp gap applies only after an earlier child.
     */
    private TextView button(LinearLayout parent, String label, boolean primary, Runnable click) {
        TextView button = text(label, 16, primary ? Color.WHITE : TEXT, true); button.setMinHeight(dp(52));
        button.setPadding(dp(16), dp(14), dp(16), dp(14)); button.setGravity(Gravity.CENTER);
        button.setBackground(touchBackground(primary ? ORANGE : CARD, 14, !primary));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); if (parent.getChildCount() > 0) params.topMargin = dp(12);
        parent.addView(button, params); button.setOnClickListener(view -> click.run()); return button;
    }
    /**
     * Always writes into content, never into a card. It is used between blocks in the free,
     * history and detail layouts.
     */
    private void sectionTitle(String title) {
        TextView view = text(title, 21, TEXT, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12); params.bottomMargin = dp(16);
        content.addView(view, params);
    }

    /** The current session id, or "" when there is none. */
    private String session() {
        try {
            String id = TaxiSoftApp.getApp(this).getCurrentSID();
            return id != null ? id : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** A result delivered only while the same view and generation exist. */
    private interface Result { void failure(String message); void success(JSONObject response); }

    /**
     * When there is no session id, failure is called synchronously, before api.request, so callers
     * must tolerate their failure branch running during the call.
     */
    private void request(String method, String path, JSONObject body, Result result) {
        int current = generation;
        String owner = session();
        if (owner.isEmpty()) { result.failure(getString(R.string.episodes_reconnect)); return; }
        api.request(method, path, body, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // A reply that outlives the view, or a newer load, is dropped silently and neither
                // branch runs.
                if (shell == null || current != generation) return;
                // Even a successful reply counts as failure if the session changed while it was in
                // flight. The data may belong to another login.
                if (!owner.equals(session())) { result.failure(SESSION_CHANGED); return; }
                // The callback gets the unwrapped payload from TripData.data, not the raw
                // response.
                result.success(TripData.data(response));
            }
            @Override public void onError(String message) {
                if (shell == null || current != generation) return;
                result.failure(owner.equals(session()) ? message : SESSION_CHANGED);
            }
        });
    }

    /** Replaces the session-changed marker with its localized text. */
    static String shown(Context context, String message) {
        return SESSION_CHANGED.equals(message) ? context.getString(R.string.trips_session_changed) : message;
    }

    /**
     * Returns to list mode. Both branches reset the run and bump generation, so replies for a
     * previous run or tab are ignored.
     */
    private void loadList() {
        if ("free".equals(scope)) {
            generation++; claiming = false; fromHome = false; actionNotice = null; run = null; error = null;
            // The free tab needs no request. It draws straight from the app's in-memory orders.
            renderFree();
            return;
        }
        generation++; claiming = false; fromHome = false; actionNotice = null; run = null; error = null;
        // The recent strip starts empty and loading, so the first renderList shows a loading line
        // under the runs until loadRecent replies.
        recent = new JSONArray(); recentMore = false; recentError = null; recentLoading = true;
        clear(getString(R.string.menu_orders)); renderTabs();
        content.addView(text(getString(R.string.trips_loading), 16, GRAY, false));
        // A success draws the runs first and then starts loadRecent. That call re-renders the
        // whole list again when finished orders arrive.
        request("GET", "/api/pooling/runs?scope=" + scope, null, new Result() {
            @Override public void success(JSONObject response) {
                runs = response.optJSONArray("items");
                if (runs == null) runs = new JSONArray();
                renderList();
                loadRecent(false);
            }
            @Override public void failure(String message) { fail(message); }
        });
    }

    /**
     * The tabs are rebuilt on every render. Free orders are counted again each time, so the badge
     * number follows the order stream.
     */
    private void renderTabs() {
        LinearLayout tabs = row(); tabs.setPadding(dp(4), dp(4), dp(4), dp(4));
        tabs.setBackground(outlinedShape(CARD, 16));
        String[] scopes = {"free", "upcoming", "past"};
        int free = freeOrders().size();
        for (String item : scopes) {
            boolean selected = item.equals(scope);
            TextView tab = text("free".equals(item)
                            ? (free > 0 ? getString(R.string.trips_tab_free_count, free)
                                : getString(R.string.trips_tab_free))
                            : getString("upcoming".equals(item)
                                    ? R.string.trips_tab_upcoming : R.string.trips_tab_history),
                    15, selected ? TEXT : GRAY, true); tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(dp(48)); tab.setPadding(dp(4), dp(12), dp(4), dp(12));
            // One line: long labels shrink to fit instead of wrapping.
            tab.setMaxLines(1);
            // Shrinks labels from 15 sp down to 11 sp in 1 sp steps, so for example a localized
            // "Free (12)" stays on one line inside its third of the row.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tab,
                    11, 15, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
            tab.setBackground(touchBackground(selected ? SELECTED : CARD, 12, false));
            tab.setSelected(selected);
            // Tapping any tab, including the selected one, sets scope and reloads.
            tab.setOnClickListener(view -> { scope = item; loadList(); });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(24);
        content.addView(tabs, params);
    }

    /**
     * Draws the runs held in the runs field. It is called again by loadRecent and keepScroll, so
     * it must not start requests itself.
     */
    private void renderList() {
        clear(getString(R.string.menu_orders));
        renderTabs();
        int visible = 0;
        boolean history = "past".equals(scope);
        // The period and outcome filters apply only on the past tab. The summary bar appears only
        // while a filter is set.
        if (history && filtered()) renderFilterSummary();
        for (int index = 0; index < runs.length(); index++) {
            JSONObject item = runs.optJSONObject(index);
            // Entries that are not objects, or that have no positive id, are skipped without
            // counting toward visible.
            if (item == null || item.optLong("id") <= 0) continue;
            if (history && !runMatches(item)) continue;
            visible++;
            LinearLayout frame = card(content);
            frame.setBackground(touchBackground(CARD, 16, true));
            LinearLayout top = row();
            top.addView(text(TripData.routeTitle(requireContext(), item), 20, TEXT, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            ImageView arrow = new ImageView(requireContext());
            arrow.setImageResource(R.drawable.ic_chevron_right);
            arrow.setColorFilter(GRAY);
            int glyph = dp(20);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(glyph, glyph);
            arrowParams.leftMargin = dp(12);
            top.addView(arrow, arrowParams);
            frame.addView(top);
            // The start time is formatted as day.month.year hours:minutes. date() shows "—" when
            // the value yields zero.
            line(frame, date(item.opt("scheduled_start_at"), "dd.MM.yyyy HH:mm"), 15, TEXT, false);
            line(frame, status(item), 13, statusText(item), true);
            // A missing stops array counts as zero stops. ShiftClock.count picks the one, few or
            // many plural resource for the number.
            int stops = item.optJSONArray("stops") == null ? 0 : item.optJSONArray("stops").length();
            String capacity = ShiftClock.count(requireContext(), stops,
                    R.string.trips_stops_one, R.string.trips_stops_few, R.string.trips_stops_many);
            // Doctor runs show the visit and patients instead of the stop count.
            if (TripActions.isDoctor(item)) {
                capacity = getString(R.string.trips_doctor_visit) + " · " + TripData.patientsSummary(requireContext(), item);
            } else if (item.has("seat_capacity")) {
                capacity += " · " + seats(item);
            }
            line(frame, capacity, 14, GRAY, false);
            // Assigned vehicle and class, only when any is set.
            String vehicle = TripData.value(TripData.object(item, "vehicle"), "name", "");
            String wheelClass = TripData.value(TripData.object(item, "class"), "name", "");
            if (!vehicle.isEmpty() || !wheelClass.isEmpty()) {
                // The separator appears only when both parts are present. A vehicle without a
                // class shows just the vehicle name.
                line(frame, vehicle + (vehicle.isEmpty() || wheelClass.isEmpty() ? "" : " · ") + wheelClass, 14, GRAY, false);
            }
            frame.setContentDescription(getString(R.string.trips_open, TripData.routeTitle(requireContext(), item)));
            frame.setOnClickListener(view -> open(item.optLong("id")));
        }
        // Only the upcoming tab gets an empty card here. An empty history is handled by
        // renderRecent, which knows whether orders exist.
        if (visible == 0 && !history) {
            LinearLayout empty = card(content);
            line(empty, getString(R.string.trips_empty_upcoming), 19, TEXT, true);
            line(empty, getString(onShift()
                    ? R.string.trips_empty_upcoming_hint_on_shift : R.string.trips_empty_upcoming_hint),
                    15, GRAY, false);
        }
        // A list of 200 or more runs may be truncated: say so under the last row.
        if (runs.length() >= 200) {
            content.addView(text(getString(R.string.trips_limit_note), 14, GRAY, false));
        }
        // Passes the number of shown runs so renderRecent can decide on a section title and an
        // empty state. The refresh button goes into the footer that clear() emptied.
        renderRecent(visible);
        button(footer, getString(R.string.trips_refresh), false, this::loadList);
    }

    /** Whether the current workday is in the WORKS status. */
    private boolean onShift() {
        Workday workday = TaxiSoftApp.getApp(this).workday();
        // False when there is no workday object at all.
        return workday != null && workday.status() == Objects.WorkdayStatus.WORKS;
    }

    /** Free current orders followed by free preliminary ones, each sorted by time. */
    @SuppressWarnings("unchecked")
    private List<Order> freeOrders() {
        // Any RuntimeException while reading the app's orders leaves current as null, which gives
        // an empty list.
        List<Order> current = null;
        try { current = TaxiSoftApp.getApp(this).getOrders().getValue(); } catch (RuntimeException ignored) {}
        List<Order> ranked = new ArrayList<>();
        if (current == null) return ranked;
        // Current free orders come first and preliminary ones after. renderFree's block split
        // relies on this order.
        ranked.addAll(OrderUtils.FilterFreeCurrentAndSortByTime.filter(current));
        ranked.addAll(OrderUtils.FilterFreePreliminaryAndSortTime.filter(current));
        return ranked;
    }

    /** A snapshot's identity: ids, types and prices, in order. */
    private static String signature(List<Order> orders) {
        // Produces a string that changes when an id, type or price changes, or when the order of
        // the orders changes. For example, the same two orders in swapped order give a different
        // signature and cause a rebuild.
        StringBuilder out = new StringBuilder();
        for (Order order : orders) out.append(order.getId()).append(':').append(order.getType())
                .append(':').append(order.getPrice()).append(',');
        return out.toString();
    }

    /**
     * The live subscription to order changes. It is non-null only between onStart and onStop.
     */
    private ITask<Void> ordersWatch;

    /** Re-renders the free tab when the order list changes. */
    private void watchOrders() {
        // Returns early when already subscribed, so repeated onStart calls never stack listeners.
        if (ordersWatch != null) return;
        ordersWatch = TaxiSoftApp.getApp(this).getOrders().getEvent().NextOnUI(new TaskRunnable<TaskResult<List<Order>>, Void>() {
            @Override protected Void run(TaskResult<List<Order>> result) {
                // Ignored unless the view exists, the screen is in list mode and the free tab is
                // shown.
                if (shell == null || run != null || !"free".equals(scope)) return null;
                // Only a change in content rebuilds the list.
                if (!signature(freeOrders()).equals(freeShown)) keepScroll(TripsView.this::renderFree);
                return null;
            }
        });
    }

    private void renderFree() {
        clear(getString(R.string.menu_orders));
        renderTabs();
        List<Order> offers = freeOrders();
        // Recorded before drawing, so the next order event compares against exactly what this pass
        // shows.
        freeShown = signature(offers);
        if (offers.isEmpty()) {
            LinearLayout empty = card(content);
            boolean onShift = onShift();
            // The empty texts depend on the shift state: on shift the list is simply empty, off
            // shift the driver is told why.
            line(empty, getString(onShift ? R.string.trips_empty_free : R.string.trips_free_off_shift), 19, TEXT, true);
            line(empty, getString(onShift ? R.string.trips_empty_free_hint : R.string.trips_free_off_shift_hint), 15, GRAY, false);
        } else {
            LinearLayout block = null;
            boolean preliminaryOpen = false;
            for (int index = 0; index < offers.size(); index++) {
                Order order = offers.get(index);
                // Preliminary orders start a new block, titled when current orders precede them.
                if (order.isFreePreliminary() && !preliminaryOpen) {
                    if (index > 0) {
                        sectionTitle(getString(R.string.orders_preliminary));
                    }
                    block = null;
                    preliminaryOpen = true;
                }
                if (block == null) {
                    // Consecutive rows share one bordered block, clipped to its rounded outline.
                    block = column();
                    block.setBackground(outlinedShape(CARD, 16));
                    block.setClipToOutline(true);
                    LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(-1, -2);
                    blockParams.bottomMargin = dp(12);
                    content.addView(block, blockParams);
                }
                // A row ends its block when it is the last offer, or a current order followed by a
                // preliminary one. Only rows that do not end a block get a hairline below them.
                boolean blockEnd = index == offers.size() - 1 || (!order.isFreePreliminary() && offers.get(index + 1).isFreePreliminary());
                block.addView(freeRow(order, !blockEnd));
            }
        }
        button(footer, getString(R.string.trips_refresh), false, this::loadList);
    }

    /** Short place label: drops trailing country parts and keeps the first part with a number. */
    static String socketPlace(String raw) {
        // Splits on commas, skipping following spaces. For example, "проспект Мира 12, Москва,
        // Россия" becomes three parts.
        String[] parts = raw.trim().split(",\\s*");
        int usefulEnd = parts.length;
        // Trailing parts that match one of the listed country names are dropped, but at least one
        // part always stays. So "Россия" alone returns itself.
        while (usefulEnd > 1
                && parts[usefulEnd - 1].matches("(?iu)россия|russia|беларусь|казахстан|україна|украина|georgia|грузия")) {
            usefulEnd--;
        }
        for (int index = 0; index < usefulEnd; index++) {
            // Returns the first remaining part that contains a digit, with a leading street word
            // shortened. In the example, "проспект Мира 12" becomes "пр-т Мира 12".
            if (parts[index].matches(".*\\d.*")) {
                String chunk = parts[index];
                return chunk.replaceFirst("^улица ", "ул. ")
                        .replaceFirst("^проспект ", "пр-т ")
                        .replaceFirst("^переулок ", "пер. ");
            }
        }
        // Without any digit the first part is used, for example "Москва" from "Москва, Россия". An
        // empty first part falls back to the raw input.
        return usefulEnd > 0 && !parts[0].isEmpty() ? parts[0] : raw;
    }

    /** A free order row: time column, route with pay/zone meta, price on the right. */
    private View freeRow(Order order, boolean separated) {
        LinearLayout item = column();
        LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setMinimumHeight(dp(64));
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(Ui.RIPPLE), null, shape(0xFFFFFFFF, 0)));
        // Preliminary orders show their arrival time when known, others their order time.
        long moment = order.isPreliminary() && order.getArrivalTime() != null
                ? order.getArrivalTime().getMillis() : (order.getTime() == null ? 0 : order.getTime().getMillis());
        // The date is shown under the time only for days other than today.
        LinearLayout time = column();
        time.addView(text(moment > 0 ? date(moment, "HH:mm") : "—", 15, TEXT, true));
        // A second line with the day and short month appears only when the time is not today.
        if (moment > 0 && !DateUtils.isToday(moment)) {
            TextView day = text(date(moment, "d MMM"), 12, GRAY, false);
            day.setPadding(0, dp(4), 0, 0);
            time.addView(day);
        }
        row.addView(time, new LinearLayout.LayoutParams(dp(58), -2));
        LinearLayout route = column();
        // A missing or blank pickup name shows the curb string instead.
        String from = order.getFrom() != null && order.getFrom().getName() != null && !order.getFrom().getName().trim().isEmpty()
                ? socketPlace(order.getFrom().getName()) : getString(R.string.curb);
        List<GeoAddress> stops = order.getTo();
        // Only the last destination is shown. A hidden destination, an empty stop list or a blank
        // last name leaves just the pickup.
        String path = !order.isHiddenDestination() && stops != null && !stops.isEmpty()
                && stops.get(stops.size() - 1).getName() != null
                && !stops.get(stops.size() - 1).getName().trim().isEmpty()
                ? from + " → " + socketPlace(stops.get(stops.size() - 1).getName()) : from;
        TextView destination = text(getString(R.string.trips_order_route, order.getId(), path), 15, TEXT, true);
        destination.setMaxLines(2);
        destination.setEllipsize(TextUtils.TruncateAt.END);
        route.addView(destination);
        List<String> meta = new ArrayList<>();
        Objects.PayType pay = order.payType();
        // No pay type counts as cash.
        if (pay == null || pay == Objects.PayType.CASH) meta.add(getString(R.string.trips_pay_cash));
        else if (pay == Objects.PayType.CARD) meta.add(getString(R.string.trips_pay_card));
        else {
            try {
                String label = OrderUtils.payType(order, getResources());
                if (label != null && !label.isEmpty()) meta.add(label.toLowerCase(locale()));
            } catch (RuntimeException ignored) {}
        }
        if (order.getZone() != null && order.getZone().getName() != null
                && !order.getZone().getName().trim().isEmpty()) {
            meta.add(order.getZone().getName().trim());
        }
        if (!meta.isEmpty()) {
            TextView kind = text(TextUtils.join(" · ", meta), 13, GRAY, false);
            kind.setPadding(0, dp(4), 0, 0);
            route.addView(kind);
        }
        row.addView(route, new LinearLayout.LayoutParams(0, -2, 1));
        // Hidden or zero prices are not shown.
        if (!order.isHiddenPrice() && order.getPrice() > 0d) {
            TextView price = text(OrderUtils
                            .formatPrice(order.getPrice(), order.getRate() == null ? null : order.getRate().currency()),
                    15, TEXT, true);
            LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(-2, -2);
            priceParams.leftMargin = dp(10);
            row.addView(price, priceParams);
        }
        row.setContentDescription(getString(R.string.trips_order_title, order.getId()));
        row.setOnClickListener(view -> TaxiSoftApp.getApp(this).getMainNavigationController().showOrderPreview(order));
        item.addView(row);
        // Hairline below the row, aligned with the row's leading padding.
        if (separated) {
            View rule = new View(requireContext());
            rule.setBackgroundColor(Ui.LINE);
            LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f)));
            ruleParams.leftMargin = dp(14);
            item.addView(rule, ruleParams);
        }
        return item;
    }

    /**
     * Loads finished orders: a short strip under the upcoming runs, or pages of
     * history on the past tab, filtered by the chosen period.
     */
    private void loadRecent(boolean more) {
        boolean past = "past".equals(scope);
        int page = past ? PAGE : RECENT;
        StringBuilder path = new StringBuilder("/api/orders/history?limit=").append(page)
                .append("&offset=").append(more ? recent.length() : 0)
                .append("&sort[0][key]=id&sort[0][dir]=DESC");
        // Only the past tab sends a date window. The upcoming strip always asks for the latest
        // RECENT orders, whatever filter is set.
        long[] window = past ? window() : null;
        if (window != null) {
            path.append("&filters[date][0]=").append(Uri.encode(iso(window[0])))
                    .append("&filters[date][1]=").append(Uri.encode(iso(window[1])));
        }
        recentLoading = true;
        recentError = null;
        // For a "more" load the list is redrawn at once with recentLoading set, so the more button
        // turns into a loading line.
        if (more) {
            keepScroll(this::renderList);
        }
        request("GET", path.toString(), null, new Result() {
            @Override public void success(JSONObject response) {
                JSONArray items = response.optJSONArray("items");
                // A first-page reply clears old rows just before appending, so a refresh never
                // shows duplicates.
                if (!more) recent = new JSONArray();
                for (int index = 0; items != null && index < items.length(); index++) recent.put(items.opt(index));
                // A full page may have a next one.
                recentMore = past && items != null && items.length() >= page;
                recentLoading = false;
                // Both branches redraw the whole list but keep the scroll offset, so appending a
                // page does not jump to the top.
                keepScroll(TripsView.this::renderList);
            }
            @Override public void failure(String message) {
                recentLoading = false;
                recentError = message;
                keepScroll(TripsView.this::renderList);
            }
        });
    }

    /** Runs the mutation and restores the scroll position after layout. */
    private void keepScroll(Runnable mutation) {
        // The offset must be read before the mutation, because clear() scrolls to the top. It is
        // restored in a post, after the new content has been laid out.
        int y = scroll.getScrollY();
        mutation.run();
        scroll.post(() -> { if (scroll != null) scroll.scrollTo(0, y); });
    }

    /**
     * On the past tab the outcome filter applies here on the client. The period filter was already
     * applied by the server query.
     */
    private void renderRecent(int upcomingCount) {
        boolean history = "past".equals(scope);
        List<JSONObject> rows = new ArrayList<>();
        for (int index = 0; index < recent.length(); index++) {
            JSONObject order = recent.optJSONObject(index);
            if (order != null && order.optLong("id") > 0 && (!history || outcomeMatches(order))) rows.add(order);
        }
        // The upcoming strip is hidden entirely when there are no recent orders. It gets a header
        // with a link that switches to the past tab.
        if (!history) {
            if (rows.isEmpty()) return;
            // Heading with a "show all" link to the past tab.
            LinearLayout head = row();
            TextView heading = text(getString(R.string.trips_recent).toUpperCase(locale()), 12, GRAY, true);
            heading.setLetterSpacing(0.08f);
            head.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout showAll = row();
            showAll.addView(text(getString(R.string.trips_recent_all), 14, Ui.PURPLE_SOFT, true));
            ImageView chevron = new ImageView(requireContext());
            chevron.setImageResource(R.drawable.ic_chevron_right);
            chevron.setColorFilter(Ui.PURPLE_SOFT);
            showAll.addView(chevron, new LinearLayout.LayoutParams(dp(16), dp(16)));
            showAll.setPadding(dp(8), dp(6), 0, dp(6));
            showAll.setContentDescription(getString(R.string.trips_recent_all_cd));
            showAll.setOnClickListener(view -> { scope = "past"; loadList(); });
            head.addView(showAll);
            LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(-1, -2);
            headParams.topMargin = dp(12); headParams.bottomMargin = dp(4);
            content.addView(head, headParams);
            // Caps the strip at RECENT rows even if more are held.
            if (rows.size() > RECENT) rows = rows.subList(0, RECENT);
        } else if (upcomingCount > 0 && (!rows.isEmpty() || recentLoading)) {
            sectionTitle(getString(R.string.trips_orders_section));
        }
        // With no rows the order of checks is: loading line, then error, then nothing if runs are
        // shown, then the empty card.
        if (rows.isEmpty()) {
            if (recentLoading) { content.addView(text(getString(R.string.trips_loading), 15, GRAY, false)); return; }
            if (recentError != null) {
                content.addView(text(shown(requireContext(), recentError), 14, Ui.RED_TEXT, false));
                return;
            }
            if (upcomingCount > 0) return;
            LinearLayout empty = card(content);
            line(empty, getString(filtered() ? R.string.trips_empty_filtered : R.string.trips_empty_past),
                    19, TEXT, true);
            line(empty, getString(filtered() ? R.string.trips_empty_filtered_hint : R.string.trips_empty_past_hint),
                    15, GRAY, false);
            // A filtered page can be empty while more pages exist. Execution then falls through,
            // so the more button still appears below the empty card.
            if (!recentMore) return;
        }
        if (!rows.isEmpty()) {
            LinearLayout block = column();
            block.setBackground(outlinedShape(CARD, 16));
            block.setClipToOutline(true);
            for (int index = 0; index < rows.size(); index++) {
                block.addView(orderRow(rows.get(index), index < rows.size() - 1));
            }
            LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(-1, -2);
            blockParams.bottomMargin = dp(12);
            content.addView(block, blockParams);
        }
        // While a more request runs, the loading line replaces the button, which prevents a second
        // parallel page request.
        if (history && recentMore) {
            if (recentLoading) { content.addView(text(getString(R.string.trips_loading), 15, GRAY, false)); return; }
            button(content, getString(R.string.trips_more), false, () -> loadRecent(true));
        }
    }

    /** One finished order: time, route, pay type and outcome, price. */
    private View orderRow(JSONObject order, boolean separated) {
        LinearLayout item = column();
        LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setMinimumHeight(dp(64));
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(Ui.RIPPLE), null, shape(0xFFFFFFFF, 0)));
        long when = orderTime(order);
        LinearLayout time = column();
        time.addView(text(when > 0 ? date(when, "HH:mm") : "—", 15, TEXT, true));
        if (when > 0 && !DateUtils.isToday(when)) {
            TextView day = text(date(when, "d MMM"), 12, GRAY, false);
            day.setPadding(0, dp(4), 0, 0);
            time.addView(day);
        }
        row.addView(time, new LinearLayout.LayoutParams(dp(58), -2));
        LinearLayout route = column();
        TextView path = text(getString(R.string.trips_order_route,
                order.optLong("id"), orderRoute(order)), 15, TEXT, true);
        path.setMaxLines(2);
        path.setEllipsize(TextUtils.TruncateAt.END);
        route.addView(path);
        TextView meta = text("", 13, GRAY, false);
        meta.setText(orderMeta(order));
        meta.setPadding(0, dp(4), 0, 0);
        route.addView(meta);
        row.addView(route, new LinearLayout.LayoutParams(0, -2, 1));
        String price = orderPrice(order);
        if (!price.isEmpty()) {
            // Canceled orders still show their price, but in gray.
            TextView cost = text(price, 15, canceled(order) ? GRAY : TEXT, true);
            LinearLayout.LayoutParams costParams = new LinearLayout.LayoutParams(-2, -2);
            costParams.leftMargin = dp(10);
            row.addView(cost, costParams);
        }
        row.setContentDescription(getString(R.string.trips_order_title, order.optLong("id")));
        row.setOnClickListener(view -> showOrder(order));
        item.addView(row);
        if (separated) {
            View rule = new View(requireContext());
            rule.setBackgroundColor(Ui.LINE);
            LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f)));
            ruleParams.leftMargin = dp(14);
            item.addView(rule, ruleParams);
        }
        return item;
    }

    /** Order details sheet: addresses, time and class, price and pay type, outcome. */
    private void showOrder(JSONObject order) {
        SystemSheet sheet = new SystemSheet(requireContext())
                .title(getString(R.string.trips_order_title, order.optLong("id")));
        // The first address is the pickup; the full address shows when it differs from the label.
        JSONArray addresses = order.optJSONArray("addresses");
        for (int index = 0; addresses != null && index < addresses.length(); index++) {
            JSONObject item = addresses.optJSONObject(index);
            String address = item != null ? item.optString("address", "") : "";
            // Addresses that are empty, or that read as the literal "null", are skipped. optString
            // returns "null" for a JSON null value.
            if (address.isEmpty() || "null".equals(address)) continue;
            String label = TripData.place(address);
            sheet.row(index == 0 ? R.drawable.ic_ui_location : R.drawable.ic_ui_flag,
                    index == 0 ? GREEN : ORANGE, label, address.equals(label) ? null : address, null);
        }
        long moment = orderTime(order);
        String wheelClass = TripData.value(order, "class_name", "");
        // The time row appears only when a time is known. The class name becomes its subtitle when
        // present.
        if (moment > 0) sheet.row(R.drawable.ic_ui_time, PURPLE, date(moment, "d MMMM, HH:mm"),
                wheelClass.isEmpty() ? null : wheelClass, null);
        String amount = orderPrice(order);
        if (!amount.isEmpty()) {
            // An empty pay label from pay() leaves the money row with no subtitle text.
            sheet.row(R.drawable.ic_ui_money, GREEN, amount, pay(order.optInt("pay_type")), null);
        }
        // The outcome row uses a cancel icon in red or a check in green, decided by canceled()
        // just like the list meta.
        sheet.row(canceled(order) ? R.drawable.ic_ui_cancel : R.drawable.ic_ui_check,
                canceled(order) ? RED : GREEN, capitalize(outcomeLabel(order)), null, null);
        sheet.button(getString(R.string.trips_close), 0, null).show();
    }

    /** The history filter sheet: period, then outcome. */
    private void showFilter() {
        SystemSheet sheet = new SystemSheet(requireContext()).title(getString(R.string.trips_filter));
        sheet.label(getString(R.string.trips_filter_period), null);
        String[] periods = {"today", "week", "month", "all"};
        for (String item : periods) {
            sheet.row(0, GRAY, periodLabel(item), null, check(item.equals(period)),
                    () -> { period = item; loadList(); });
        }
        sheet.label(getString(R.string.trips_filter_outcome), null);
        String[] outcomes = {"all", "done", "canceled"};
        for (String item : outcomes) {
            sheet.row(0, GRAY, outcomeFilterLabel(item), null, check(item.equals(outcome)),
                    () -> { outcome = item; loadList(); });
        }
        // The reset button is offered only while some filter is active.
        if (filtered()) {
            sheet.button(getString(R.string.trips_filter_reset), 0, () -> { period = "all"; outcome = "all"; loadList(); });
        }
        sheet.show();
    }

    /** The active filter line above the list, with a reset. */
    private void renderFilterSummary() {
        LinearLayout bar = row();
        // For example, a week period and a "done" outcome give "<week> · <done>" in lowercase.
        // With only one filter set, the separator is left out.
        String words = ("all".equals(period) ? "" : periodLabel(period).toLowerCase(locale()))
                + ("all".equals(period) || "all".equals(outcome) ? "" : " · ")
                + ("all".equals(outcome) ? "" : outcomeFilterLabel(outcome).toLowerCase(locale()));
        bar.addView(text(getString(R.string.trips_filter_on, words), 14, GRAY, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView reset = text(getString(R.string.trips_filter_reset), 14, Ui.PURPLE_SOFT, true);
        reset.setPadding(dp(8), dp(6), 0, dp(6));
        reset.setOnClickListener(view -> { period = "all"; outcome = "all"; loadList(); });
        bar.addView(reset);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // The negative top margin pulls the bar up by 12 dp into the tabs' 24 dp bottom gap, so it
        // sits closer to the tabs.
        params.topMargin = -dp(12); params.bottomMargin = dp(12);
        content.addView(bar, params);
    }

    /** A check mark when on, an empty slot of the same size otherwise. */
    private View check(boolean on) {
        ImageView mark = new ImageView(requireContext());
        if (on) { mark.setImageResource(R.drawable.ic_ui_check); mark.setColorFilter(Ui.PURPLE_SOFT); }
        mark.setLayoutParams(new LinearLayout.LayoutParams(dp(20), dp(20)));
        return mark;
    }

    /** True while a period or outcome filter is set. */
    private boolean filtered() { return !"all".equals(period) || !"all".equals(outcome); }

    /** The period as [from, to] millis; null for "all". */
    private long[] window() {
        long now = System.currentTimeMillis();
        if ("today".equals(period)) {
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0); midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0); midnight.set(Calendar.MILLISECOND, 0);
            // The value 86,400,000 is one day in milliseconds.
            return new long[] {midnight.getTimeInMillis(), midnight.getTimeInMillis() + 86_400_000L};
        }
        if ("week".equals(period)) return new long[] {now - 7L * 86_400_000L, now + 86_400_000L};
        if ("month".equals(period)) return new long[] {now - 30L * 86_400_000L, now + 86_400_000L};
        return null;
    }

    /**
     * Formats in UTC with a literal Z, as the server's date filters expect ISO instants. For
     * example, epoch 0 gives "1970-01-01T00:00:00Z".
     */
    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A run matches the period by its scheduled start and the outcome by its status. */
    private boolean runMatches(JSONObject item) {
        long[] win = window();
        long start = TripData.timestamp(item.opt("scheduled_start_at"));
        if (win != null && (start < win[0] || start > win[1])) return false;
        String status = item.optString("status");
        if ("done".equals(outcome)) return "COMPLETED".equals(status);
        if ("canceled".equals(outcome)) return "CANCELED".equals(status) || "FAILED".equals(status);
        return true;
    }

    private boolean outcomeMatches(JSONObject order) {
        // Finished orders use numeric statuses: 12 means done, and canceled() treats 13 and above
        // as canceled.
        if ("done".equals(outcome)) return order.optInt("status") == 12;
        if ("canceled".equals(outcome)) return canceled(order);
        return true;
    }

    /** Statuses from 13 up are cancellations. */
    private static boolean canceled(JSONObject order) { return order.optInt("status") >= 13; }

    /** Arrival time, else creation time. */
    private long orderTime(JSONObject order) {
        // Falls back to creation time only when the arrival timestamp is missing or not positive.
        long arrival = TripData.timestamp(order.opt("arrival"));
        return arrival > 0 ? arrival : TripData.timestamp(order.opt("created_at"));
    }

    /**
     * With addresses A, B and C the label is "A → C". A round trip from A back to A shows just
     * "A". No usable address gives the "no address" string.
     */
    private String orderRoute(JSONObject order) {
        JSONArray addresses = order.optJSONArray("addresses");
        List<String> places = new ArrayList<>();
        for (int index = 0; addresses != null && index < addresses.length(); index++) {
            JSONObject item = addresses.optJSONObject(index);
            String address = item != null ? item.optString("address", "") : "";
            if (address.isEmpty() || "null".equals(address)) continue;
            places.add(TripData.place(address));
        }
        if (places.isEmpty()) return getString(R.string.trips_order_no_address);
        // First and last address only.
        String from = places.get(0);
        String to = places.get(places.size() - 1);
        return from.equals(to) ? from : from + " → " + to;
    }

    /**
     * For example, pay code 1 and status 14 give "<cash> · <canceled by client>", with only the
     * outcome part coloured. index marks where the coloured span starts.
     */
    private CharSequence orderMeta(JSONObject order) {
        SpannableStringBuilder meta = new SpannableStringBuilder();
        String pay = pay(order.optInt("pay_type"));
        if (!pay.isEmpty()) meta.append(pay).append(" · ");
        int index = meta.length();
        meta.append(outcomeLabel(order));
        // The outcome word is colored by its result.
        meta.setSpan(new ForegroundColorSpan(canceled(order) ? Ui.RED_TEXT : Ui.GREEN_TEXT),
                index, meta.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return meta;
    }

    private String outcomeLabel(JSONObject order) {
        // Statuses 12 to 15 get specific labels. Every other status falls to the generic canceled
        // label.
        switch (order.optInt("status")) {
            case 12: return getString(R.string.trips_order_done);
            case 13: return getString(R.string.trips_order_canceled_you);
            case 14: return getString(R.string.trips_order_canceled_client);
            case 15: return getString(R.string.trips_order_canceled_dispatcher);
            default: return getString(R.string.trips_order_canceled);
        }
    }

    /**
     * Several pay codes share a label. Any code not listed returns "", and orderMeta and showOrder
     * then leave the pay part out.
     */
    private String pay(int code) {
        switch (code) {
            case 1: return getString(R.string.trips_pay_cash);
            case 2:
            case 9:
            case 10:
            case 11: return getString(R.string.trips_pay_card);
            case 3: return getString(R.string.trips_pay_terminal);
            case 4:
            case 12: return getString(R.string.trips_pay_cashless);
            case 6: return getString(R.string.trips_pay_fuel);
            case 7: return getString(R.string.trips_pay_promo);
            default: return "";
        }
    }

    /**
     * !(price > 0) rejects zero, negative and NaN costs alike, and they show no price.
     */
    private String orderPrice(JSONObject order) {
        double price = order.optDouble("cost", 0);
        if (!(price > 0)) return "";
        String sign = TripData.value(order, "currency_sign", "");
        // Whole amounts without decimals.
        String amount = price == Math.rint(price)
                ? String.valueOf((long) price)
                : String.format(locale(), "%.2f", price);
        // $, € and £ go before the amount, other signs after it.
        boolean prefixed = "$".equals(sign) || "€".equals(sign) || "£".equals(sign);
        return sign.isEmpty() ? amount
                : prefixed ? sign + amount : amount + " " + sign;
    }

    /**
     * Any value other than today, week or month is labelled as "all".
     */
    private String periodLabel(String value) {
        return getString("today".equals(value) ? R.string.trips_period_today
                : "week".equals(value) ? R.string.trips_period_week
                : "month".equals(value) ? R.string.trips_period_month : R.string.trips_period_all);
    }

    private String outcomeFilterLabel(String value) {
        return getString("done".equals(value) ? R.string.trips_outcome_done
                : "canceled".equals(value) ? R.string.trips_outcome_canceled : R.string.trips_outcome_all);
    }

    /** The app's UI language, else the device default. */
    private static Locale locale() {
        Locale current = UiLanguage.current();
        return current != null ? current : Locale.getDefault();
    }

    /**
     * Only the first character is upper-cased. A null or empty input gives "".
     */
    private static String capitalize(String text) {
        return text == null || text.isEmpty()
                ? "" : text.substring(0, 1).toUpperCase(locale()) + text.substring(1);
    }

    /** Resets the screen; a run with a status gets a status badge in the heading. */
    private void clear(String title) {
        destroyMap();
        content.removeAllViews(); footer.removeAllViews(); passengerContent = null;
        headerText = title; refreshHeader();
        headingHost.removeAllViews();
        // The badge appears only for a loaded run, not the id-only placeholder. Its fill is the
        // status colour at alpha 45 of 255.
        if (run != null && run.has("status")) {
            LinearLayout pill = row();
            TextView badge = text(status(run).toUpperCase(Locale.ROOT), 11, statusText(run), true);
            badge.setPadding(dp(8), dp(4), dp(8), dp(4));
            // A translucent tint of the status colour.
            badge.setBackground(shape(Color.argb(45, Color.red(statusColor(run)),
                    Color.green(statusColor(run)), Color.blue(statusColor(run))), 8));
            pill.addView(badge, new LinearLayout.LayoutParams(-2, -2)); headingHost.addView(pill, new LinearLayout.LayoutParams(-1, -2));
        }
        // Resets to the top. keepScroll relies on reading the offset before this runs.
        scroll.scrollTo(0, 0);
    }

    /**
     * The placeholder run holds only the id, so Retry in fail() and onSaveInstanceState can still
     * reach it while loading. generation moves on so replies for an older run are ignored.
     */
    private void open(long runId) {
        generation++; claiming = false; actionNotice = null; run = new JSONObject(); try { run.put("id", runId); } catch (Exception ignored) {} passengers = new JSONArray(); error = null;
        clear(getString(R.string.trips_trip)); content.addView(text(getString(R.string.trips_loading_run), 16, GRAY, false));
        request("GET", "/api/pooling/runs/" + runId, null, new Result() {
            // The order matters: syncGuidance reports the new target first, then renderDetail
            // builds passengerContent, which loadPassengers fills. A road preview is requested
            // only when the payload has no route geometry.
            @Override public void success(JSONObject response) { run = response; syncGuidance(); renderDetail(); loadPassengers(runId); if (TripData.geometry(run.optJSONArray("route_geometry")).isEmpty()) previewRoad(runId); }
            @Override public void failure(String message) { fail(message); }
        });
    }

    /**
     * Rebuilds the whole detail from the run field. It is called after loading, after a step, and
     * when guidance state changes.
     */
    private void renderDetail() {
        guidanceShown = TripNavigation.get(requireContext()).isGuiding(run.optLong("id"));
        // While guiding, the navigation notification gets the next step text, or an empty step
        // while it is still too early for it.
        if (guidanceShown) {
            NavigationService.setStep(requireContext(), run.optLong("id"),
                    TripActions.tooEarly(run, System.currentTimeMillis()) ? "" : RunSummary.step(requireContext(), run));
        }
        // The header shows trip_id when present, otherwise "#" followed by the numeric id.
        clear(TripData.value(run, "trip_id", "#" + run.optLong("id")));
        LinearLayout info = card(content); info.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Title first, then the date, distance and vehicle line.
        TextView routeTitle = text(RunSummary.title(requireContext(), run), 17, TEXT, true);
        routeTitle.setMaxLines(2);
        info.addView(routeTitle);
        List<String> meta = new ArrayList<>();
        long start = TripData.timestamp(run.opt("scheduled_start_at"));
        long end = TripData.timestamp(run.opt("scheduled_end_at"));
        // Shows the start as day.month hours:minutes and appends "–" and the end time only when an
        // end is known.
        if (start > 0) meta.add(date(start, "dd.MM HH:mm") + (end > 0 ? "–" + date(end, "HH:mm") : ""));
        if (run.has("route_total_distance_m")) meta.add(RunSummary.distance(requireContext(), run.optDouble("route_total_distance_m")));
        String vehicle = TripData.value(TripData.object(run, "vehicle"), "name", "");
        if (!vehicle.isEmpty()) meta.add(vehicle);
        info.addView(text(TextUtils.join(" · ", meta), 13, GRAY, false), Ui.margins(-1, -2, 0, dp(6), 0, 0));
        LinearLayout chips = row(); JSONObject target = RunSummary.targetRow(run);
        // A red "+…" chip appears when the target row reports a delay that RunSummary.late turns
        // into non-empty text.
        String late = target == null ? "" : RunSummary.late(requireContext(), target.optDouble("delay_sec", 0));
        if (!late.isEmpty()) chip(chips, "+" + late, RED);
        if (TripActions.isDoctor(run)) {
            JSONObject visit = TripData.object(run, "visit");
            chip(chips, getString(R.string.trips_doctor_visit), PURPLE);
            chip(chips, TripData.patientsSummary(requireContext(), run), SELECTED);
            // The visit duration chip is added only for a positive minute count.
            if (visit.optInt("visit_minutes") > 0)
                chip(chips, getString(R.string.trips_visit_minutes, visit.optInt("visit_minutes")), SELECTED);
        } else if (run.has("seat_capacity")) {
            chip(chips, seats(run), SELECTED);
            // A per-seat price chip needs a non-null seat_price and uses the run's currency
            // formatting from money().
            if (run.has("seat_price") && !run.isNull("seat_price")) chip(chips, getString(R.string.trips_per_seat, money(run.optDouble("seat_price"))), SELECTED);
        }
        if (chips.getChildCount() > 0) {
            // Chips scroll sideways instead of wrapping, so many chips keep the card height fixed.
            HorizontalScrollView scroller = new HorizontalScrollView(requireContext()); scroller.setHorizontalScrollBarEnabled(false); scroller.addView(chips);
            info.addView(scroller, Ui.margins(-1, -2, 0, dp(8), 0, 0));
        }
        String notes = TripData.value(run, "notes", ""); if (!notes.isEmpty()) line(info, notes, 13, GRAY, false);

        // Sections are drawn in order: map, timeline, then the passenger or patient title with a
        // loading line that loadPassengers replaces.
        addMap(); renderTimeline();
        sectionTitle(getString(TripActions.isDoctor(run) ? R.string.trips_patients : R.string.trips_passengers));
        passengerContent = column(); content.addView(passengerContent);
        line(passengerContent, getString(TripActions.isDoctor(run) ? R.string.trips_loading_patients : R.string.trips_loading_passengers),
                15, GRAY, false);
        renderActionFooter();
    }

    /**
     * Picks the text colour from the fill: theme text on the neutral fill, the accent's contrast
     * colour on purple, and white on every other fill.
     */
    private void chip(LinearLayout parent, String label, int color) {
        TextView chip = text(label, 12, color == SELECTED ? TEXT : color == PURPLE ? Ui.ON_ACCENT : Color.WHITE, true);
        chip.setPadding(dp(9), dp(4), dp(9), dp(4)); chip.setBackground(shape(color, 10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); if (parent.getChildCount() > 0) params.leftMargin = dp(6);
        parent.addView(chip, params);
    }

    /** The footer of a run: an optional notice, the next-step swipe or the status, and the "more" button. */
    private void renderActionFooter() {
        // Empties only the footer, so step() can refresh the busy state without rebuilding the
        // whole detail.
        footer.removeAllViews(); footer.setPadding(dp(12), dp(10), dp(12), dp(12));
        if (actionNotice != null && !actionNotice.isEmpty()) line(footer, actionNotice, 14, Ui.RED_TEXT, false);

        LinearLayout actionRow = row();
        String next = RunSummary.step(requireContext(), run);
        // An empty next step means nothing is left to do, so the status text takes the swipe's
        // place.
        if (!next.isEmpty()) {
            // The step is locked while it is too early for it.
            boolean far = TripActions.tooEarly(run, System.currentTimeMillis());
            SwipeButton swipe = new SwipeButton(requireContext());
            // The hint names the target stop and its place.
            JSONObject stopRef = RunSummary.targetPoint(run);
            // target_index is zero-based, and the hint shows it one-based. For example, index 2
            // reads as stop 3. The pickup step names the run's start place instead of the target
            // point.
            int stopIdx = TripData.object(run, "progress").optInt("target_index", 0);
            boolean pickup = "START".equals(TripActions.nextStep(run));
            String stopPlace = RunSummary.place(pickup ? TripData.object(run, "from") : stopRef);
            // While a step request runs, the label changes to a checking text and the swipe is
            // disabled.
            swipe.setText(stepper.isBusy() ? getString(R.string.trips_checking) : next,
                    far ? getString(R.string.trips_too_early_short)
                            : getString(R.string.trips_swipe_stop, stopIdx + 1)
                              + (stopPlace.isEmpty() ? "" : " · " + stopPlace));
            swipe.setEnabled(!far && !stepper.isBusy());
            swipe.setOnSwipe(this::step);
            actionRow.addView(swipe, new LinearLayout.LayoutParams(0, dp(64), 1));
        } else { TextView done = text(status(run), 14, statusText(run), true); done.setPadding(dp(8), 0, 0, 0); actionRow.addView(done, new LinearLayout.LayoutParams(0, -2, 1)); }
        // The more button stays in the footer in both branches, so secondary actions are reachable
        // even after the run is finished.
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(dp(64), dp(64)); moreParams.leftMargin = dp(10); actionRow.addView(Ui.more(requireContext(), this::showTripActions), moreParams);
        footer.addView(actionRow, new LinearLayout.LayoutParams(-1, -2));
    }

    private void step() {
        // Ignores swipes while a step is running or when no run is open.
        if (stepper == null || stepper.isBusy() || run == null) return;
        actionNotice = null;
        long viewed = run.optLong("id");
        int expectedGeneration = generation;
        // The callback is dropped if the screen was rebuilt meanwhile. An updated run redraws
        // everything and refetches passengers, while a null run only shows the notice in the
        // footer.
        stepper.perform(run, (updated, notice) -> {
            if (shell == null || expectedGeneration != generation) return;
            actionNotice = notice;
            if (updated != null) {
                run = updated;
                renderDetail();
                loadPassengers(viewed);
            } else {
                renderActionFooter();
            }
        });
        // Redraws the footer right after starting the step, so the busy label and the disabled
        // swipe show at once.
        renderActionFooter();
    }

    /** The sheet with the run's other actions; the run is reloaded after one. */
    private void showTripActions() {
        // Needs a loaded run. After any action in the sheet, the same run id is reopened if the
        // view still exists.
        if (run == null || !run.has("status")) return;
        long viewed = run.optLong("id");
        TripActionsSheet.show(requireContext(), TaxiSoftApp.getApp(this), api, run, true,
                () -> { if (shell != null) open(viewed); });
    }

    /**
     * Hands the run id to HomeSheet.focus and then switches to the Home map.
     */
    private void openOnMap() {
        if (run == null) return;
        // Focus Home on this run, then switch to the Home map.
        HomeSheet.focus(run.optLong("id"));
        TaxiSoftApp.getApp(this).getMainNavigationController().showHomeMap();
    }

    /** Requests a road preview when the run payload has no route geometry. */
    private void previewRoad(long id) {
        // The preview body reuses the run's from, to and stops. A missing stops array is sent as
        // an empty array.
        JSONObject preview = new JSONObject();
        try {
            preview.put("from", run.opt("from")); preview.put("to", run.opt("to"));
            preview.put("stops", run.optJSONArray("stops") == null ? new JSONArray() : run.optJSONArray("stops"));
            preview.put("suggest", false);
        } catch (Exception ignored) {}
        // Without coordinates for both ends nothing is requested, and the map keeps its markers
        // only.
        if (TripData.coordinate(run.optJSONObject("from")) == null || TripData.coordinate(run.optJSONObject("to")) == null) return;
        request("POST", "/api/pooling/runs/route-preview", preview, new Result() {
            @Override public void success(JSONObject response) {
                // Skips a reply if a different run is now shown.
                if (run == null || run.optLong("id") != id) return;
                // A geometry with no points only sets the "road unavailable" notice and leaves the
                // stored run untouched.
                if (TripData.geometry(response.optJSONArray("geometry")).isEmpty()) { if (mapNotice != null) mapNotice.setText(R.string.trips_road_unavailable); return; }
                try { run.put("route_geometry", response.optJSONArray("geometry")); } catch (Exception ignored) {}
                // The geometry is stored into the run, so later redraws include it. The map is
                // redrawn only if it is still the same MapView in the same generation.
                if (mapView != null) { int current = generation; MapView expected = mapView; mapView.getMapAsync(map -> { if (shell != null && current == generation && mapView == expected) drawMap(map); }); }
            }
            @Override public void failure(String message) { if (mapNotice != null) mapNotice.setText(R.string.trips_road_unavailable); }
        });
    }

    /**
     * Builds a 130 dp rounded frame with the map, a notice at top left, an "open map" chip at
     * bottom right, and a transparent tap overlay on top.
     */
    private void addMap() {
        mapNotice = text("", 12, GRAY, false);
        // A compact lite-mode thumbnail that opens the Home map when tapped.
        FrameLayout frame = new FrameLayout(requireContext());
        frame.setBackground(outlinedShape(CARD, 16)); frame.setClipToOutline(true);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(-1, dp(130));
        frameParams.bottomMargin = dp(12);
        content.addView(frame, frameParams);
        try {
            // Lite mode shows a static image. The view is created with no saved state, and
            // onCreate must run before any other MapView call.
            mapView = new MapView(requireContext(), new GoogleMapOptions().liteMode(true).mapToolbarEnabled(false)); mapView.onCreate(null);
            mapView.setClickable(false); frame.addView(mapView, new FrameLayout.LayoutParams(-1, -1));
            // Catch up with the fragment's lifecycle state.
            if (started) { mapView.onStart(); mapStarted = true; }
            if (resumed) { mapView.onResume(); mapResumed = true; }
            int epoch = generation; MapView target = mapView;
            // The map loads asynchronously. The callback checks generation and MapView identity,
            // so a map that was already replaced does not draw.
            mapView.getMapAsync(map -> {
                if (shell == null || epoch != generation || mapView != target) return;
                MapStyle.apply(requireContext(), map);
                map.setOnMapClickListener(point -> openOnMap()); map.setOnMarkerClickListener(marker -> { openOnMap(); return true; }); drawMap(map);
            });
        } catch (RuntimeException error) { destroyMap(); }
        FrameLayout.LayoutParams noticeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP); noticeParams.setMargins(dp(10), dp(8), dp(10), 0);
        frame.addView(mapNotice, noticeParams);
        TextView open = text(getString(R.string.trips_open_map), 12, Ui.TEXT, true); open.setPadding(dp(10), dp(5), dp(10), dp(5));
        open.setBackground(shape(Ui.CHIP, 12));
        FrameLayout.LayoutParams openParams = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM); openParams.setMargins(0, 0, dp(8), dp(8));
        frame.addView(open, openParams);
        // A labeled full-size tap target over the map.
        View anchor = new View(requireContext());
        anchor.setContentDescription(getString(R.string.trips_open_map));
        anchor.setOnClickListener(view -> openOnMap());
        frame.addView(anchor, new FrameLayout.LayoutParams(-1, -1));
    }

    private void drawMap(GoogleMap target) {
        // Clears earlier polylines and markers first, since this may run again after a road
        // preview arrives.
        target.clear(); target.getUiSettings().setMapToolbarEnabled(false); target.getUiSettings().setZoomControlsEnabled(false);
        List<TripData.Coordinate> geometry = TripData.geometry(run.optJSONArray("route_geometry")); LatLngBounds.Builder bounds = new LatLngBounds.Builder(); int count = 0;
        PolylineOptions polyline = new PolylineOptions()
                .color(MapStyle.night(requireContext()) ? Ui.PURPLE_SOFT : PURPLE).width(dp(5)).geodesic(false);
        for (TripData.Coordinate point : geometry) { LatLng latLng = new LatLng(point.latitude, point.longitude); polyline.add(latLng); bounds.include(latLng); count++; }
        // A line needs at least two points. The notice counts stops as points minus two, so for
        // example five points read as three stops between start and end.
        if (geometry.size() > 1) {
            target.addPolyline(polyline);
            mapNotice.setText(getString(R.string.trips_road_route,
                    ShiftClock.count(requireContext(), TripData.points(run).size() - 2,
                            R.string.trips_stops_one, R.string.trips_stops_few, R.string.trips_stops_many)));
        }

        List<JSONObject> points = TripData.points(run); int targetIndex = TripData.object(run, "progress").optInt("target_index", -1);
        for (int index = 0; index < points.size(); index++) {
            JSONObject point = points.get(index); TripData.Coordinate coordinate = TripData.coordinate(point); if (coordinate == null) continue;
            // Stops before the target are green, the target is purple, and later stops are orange.
            // A target_index of -1 makes every marker orange.
            LatLng latLng = new LatLng(coordinate.latitude, coordinate.longitude); int color = index == targetIndex ? PURPLE : index < targetIndex ? GREEN : ORANGE;
            MarkerOptions marker = new MarkerOptions().position(latLng).title((index + 1) + ". " + TripData.value(point, "label", getString(R.string.trips_stop, index + 1))).snippet(TripData.value(point, "address", "")).icon(BitmapDescriptorFactory.fromBitmap(marker(index + 1, color)));
            target.addMarker(marker); bounds.include(latLng); count++;
        }
        // LatLngBounds.Builder.build throws when nothing was included, so with no points the
        // method stops after setting a notice.
        if (count == 0) { mapNotice.setText(R.string.trips_no_coordinates); return; }
        // The camera is fitted only for the same screen generation and the same MapView.
        LatLngBounds area = bounds.build(); int current = generation; MapView mapSnapshot = mapView;
        // The fit is skipped if the view was replaced or has no size yet. newLatLngBounds needs a
        // measured view, and if it throws the camera centres on the area at zoom 10.
        Runnable apply = () -> { if (shell == null || current != generation || mapView != mapSnapshot) return;
            if (mapSnapshot.getWidth() == 0 || mapSnapshot.getHeight() == 0) return;
            try { target.moveCamera(CameraUpdateFactory.newLatLngBounds(area, mapSnapshot.getWidth(), mapSnapshot.getHeight(), dp(18))); }
            catch (RuntimeException fallback) { target.moveCamera(CameraUpdateFactory.newLatLngZoom(area.getCenter(), 10)); }
        };
        // Fit now when the view is laid out, else after its first layout; again when the map has loaded.
        if (mapSnapshot.getWidth() > 0) mapSnapshot.post(apply);
        else mapSnapshot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Waits for a layout with real width, then removes itself so it fires only once.
                if (right - left <= 0) return;
                view.removeOnLayoutChangeListener(this);
                view.post(apply);
            }
        });
        target.setOnMapLoadedCallback(apply::run);
    }

    /**
     * Draws a 38 dp white disc with a 2 dp smaller coloured disc inside, and the number centred on
     * it.
     */
    private Bitmap marker(int number, int background) {
        int size = dp(38); Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(bitmap); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE); canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint); paint.setColor(background); canvas.drawCircle(size / 2f, size / 2f, size / 2f - dp(2), paint);
        // The accent fill takes its own contrast colour for the number.
        paint.setColor(background == PURPLE ? Ui.ON_ACCENT : Color.WHITE); paint.setTextSize(dp(16)); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER);
        // Subtracting half of ascent plus descent centres the glyphs vertically around the
        // circle's middle, not their baseline.
        canvas.drawText(String.valueOf(number), size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2f, paint); return bitmap;
    }

    private void destroyMap() {
        // The field is set to null first, so pending map callbacks that compare against it stop.
        // Pause and stop are sent only if they are owed, and then onDestroy always runs.
        if (mapView == null) return; MapView current = mapView; mapView = null;
        if (mapResumed) current.onPause(); if (mapStarted) current.onStop(); current.onDestroy(); mapResumed = false; mapStarted = false;
    }

    /**
     * One row per point. Each point's timeline entry is found by its "index" field, not its
     * position in the list.
     */
    private void renderTimeline() {
        List<JSONObject> timeline = TripData.timeline(run), points = TripData.points(run);
        // Doctor runs name the patients at each stop, matched by the stop index.
        JSONArray patients = TripActions.isDoctor(run) ? TripData.object(run, "visit").optJSONArray("patients") : null;
        int next = TripData.object(run, "progress").optInt("target_index", -1);
        LinearLayout list = column(); list.setBackground(outlinedShape(CARD, 16));
        for (int index = 0; index < points.size(); index++) {
            JSONObject point = points.get(index); JSONObject event = null;
            for (JSONObject entry : timeline) if (entry.optInt("index", -1) == index) { event = entry; break; }
            String state = event == null ? "" : event.optString("state");
            // A point counts as current when its entry says CURRENT, or when it has no state and
            // is the progress target. PASSED marks it done.
            boolean current = "CURRENT".equals(state) || state.isEmpty() && index == next; boolean done = "PASSED".equals(state);
            LinearLayout item = row(); item.setPadding(dp(12), dp(10), dp(12), dp(10)); item.setGravity(Gravity.TOP);
            // The current stop gets a tinted background.
            if (current) item.setBackground(shape(Ui.alpha(PURPLE, 40), 14));
            TextView numeral = text(String.valueOf(index + 1), 12, current ? Ui.ON_ACCENT : done ? Color.WHITE : TEXT, true);
            numeral.setGravity(Gravity.CENTER);
            int fill = current ? PURPLE : done ? GREEN : SELECTED;
            numeral.setBackground(shape(fill, 12)); LinearLayout.LayoutParams numeralParams = new LinearLayout.LayoutParams(dp(24), dp(24)); numeralParams.rightMargin = dp(12); item.addView(numeral, numeralParams);
            LinearLayout copy = column();
            String visited = "";
            // For doctor runs, the first patient whose index equals this stop names the row, with
            // a visited mark and the appointment label when present.
            if (patients != null) {
                for (int at = 0; at < patients.length(); at++) {
                    JSONObject patient = patients.optJSONObject(at);
                    if (patient != null && patient.optInt("index", -1) == index) {
                        visited = TripData.value(patient, "name", "")
                                + (patient.optBoolean("done") ? " · " + getString(R.string.trips_visited) : "");
                        String appointment = TripData.appointmentLabel(requireContext(), patient);
                        if (!appointment.isEmpty()) visited = visited + " · " + appointment;
                        break;
                    }
                }
            }
            String stored = TripData.value(point, "label", "");
            String place = RunSummary.place(point);
            // Patients first, then a label that differs from the street, then the place.
            String title = !visited.isEmpty() ? visited
                    : !stored.isEmpty() && !RunSummary.street(stored).equals(place) && patients == null ? stored : place;
            if (title.isEmpty()) title = getString(R.string.trips_stop, index + 1);
            TextView name = text(title, 15, TEXT, true); name.setMaxLines(2);
            copy.addView(name);

            List<String> detail = new ArrayList<>();
            if (!title.equals(place) && !place.isEmpty()) detail.add(place);
            // Actual time, else expected, else planned; without a timeline entry the point's arrive_at.
            long fact;
            long planned;
            if (event != null) {
                fact = TripData.pointTime(event, "actual");
                if (fact <= 0) fact = TripData.pointTime(event, "expected");
                planned = TripData.pointTime(event, "planned");
                if (fact <= 0) fact = planned;
            } else {
                fact = TripData.timestamp(point.opt("arrive_at"));
                planned = 0L;
            }
            if (index == 0) detail.add(getString(R.string.trips_detail_start));
            if (fact > 0) detail.add(date(fact, "HH:mm"));
            // The plan is added only when it differs from the shown time.
            if (planned > 0 && !date(planned, "HH:mm").equals(date(fact, "HH:mm"))) {
                detail.add(getString(R.string.home_run_plan, date(planned, "HH:mm")));
            }
            if (current) detail.add(getString(R.string.trips_detail_next));
            TextView stopMeta = text(TextUtils.join(" · ", detail), 12, current ? Ui.PURPLE_SOFT : GRAY, current);
            LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2); metaParams.topMargin = dp(4); copy.addView(stopMeta, metaParams);
            item.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));

            // Outside a live run only lateness of a stop not yet passed is shown.
            RunSchedule.Gap gap = RunSchedule.of(event);
            // During a live run every schedule gap is shown. Otherwise only lateness at a stop not
            // yet passed is kept.
            if (gap != null && !RunSchedule.live(run) && !(gap.late() && !done)) gap = null;
            if (gap != null) {
                TextView verdict = text(RunSchedule.words(requireContext(), gap), 12,
                        gap.late() ? Ui.RED_TEXT : gap.early() ? Ui.GREEN_TEXT : GRAY, true);
                verdict.setPadding(dp(8), 0, 0, 0);
                item.addView(verdict);
            }
            list.addView(item, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(12); content.addView(list, params);
    }

    /** The doctor run's patients: stop, visit state, appointment, comment and a contact button. */
    private void renderPatients() {
        if (passengerContent == null) return;
        passengerContent.removeAllViews();
        JSONArray patients = TripData.object(run, "visit").optJSONArray("patients");
        if (patients == null || patients.length() == 0) {
            line(passengerContent, getString(R.string.trips_no_patients), 15, GRAY, false);
            return;
        }
        for (int index = 0; index < patients.length(); index++) {
            JSONObject patient = patients.optJSONObject(index);
            if (patient == null) continue;
            LinearLayout card = card(passengerContent);
            line(card, TripData.value(patient, "name", getString(R.string.trips_patient)), 18, TEXT, true);
            int at = patient.optInt("index", -1);
            // A patient with no valid stop index gets no stop line. The stop label is added when
            // the point has one.
            String stop = TripData.value(TripData.point(run, at), "label", "");
            if (at >= 0) line(card, getString(R.string.trips_stop, at + 1) + (stop.isEmpty() ? "" : " · " + stop), 14, GRAY, false);
            line(card, getString(patient.optBoolean("done") ? R.string.trips_patient_visited : R.string.trips_patient_planned),
                    14, patient.optBoolean("done") ? Ui.GREEN_TEXT : ORANGE, true);
            String appointment = TripData.appointmentLabel(requireContext(), patient);
            if (!appointment.isEmpty()) line(card, appointment, 14,
                    TripData.canGo(patient) ? Ui.GREEN_TEXT : ORANGE, true);
            String notes = TripData.value(patient, "comment", "");
            if (!notes.isEmpty()) line(card, notes, 14, GRAY, false);
            String phone = TripData.value(patient, "phone", "");
            // The contact button appears when there is a phone number or a linked order. It passes
            // the run and trip ids along with the patient's details.
            if (!phone.isEmpty() || patient.optLong("order_id") > 0) {
                button(card, getString(R.string.trips_contact_patient), false, () ->
                        TripContact.call(requireContext(), new TripContact.Person("patient",
                                TripData.value(patient, "name", getString(R.string.trips_patient)), phone,
                                run.optLong("id"), patient.optLong("order_id"),
                                TripData.value(run, "trip_id", ""))));
            }
        }
    }

    private void loadPassengers(long id) {
        // Doctor runs skip the passenger endpoint and render patients instead.
        if (TripActions.isDoctor(run)) {
            renderPatients();
            return;
        }
        request("GET", "/api/pooling/runs/" + id + "/passengers", null, new Result() {
            // The failure replaces the list with an error and a retry. A session-taken-over error
            // also goes to the footer, so the driver can claim the device.
            @Override public void failure(String message) {
                if (passengerContent == null) return;
                passengerContent.removeAllViews();
                passengerContent.addView(text(getString(R.string.trips_passengers_failed), 17, Ui.RED_TEXT, true));
                button(passengerContent, getString(R.string.trips_passengers_retry), false, () -> loadPassengers(id));
                if (message.contains("SESSION_NOT_ACTIVE")) fail(message);
            }
            @Override public void success(JSONObject response) {
                // A missing items array is treated as no passengers.
                passengers = response.optJSONArray("items");
                if (passengers == null) passengers = new JSONArray();
                renderPassengers();
            }
        });
    }

    private void renderPassengers() {
        if (passengerContent == null) return; passengerContent.removeAllViews();
        // The seat count line appears only when TripData.legIndex finds a current leg. It uses the
        // capacity plural for "taken of total".
        int leg = TripData.legIndex(run);
        if (leg >= 0) {
            // How many seats are taken on the current leg.
            int onLeg = TripData.passengersOnLeg(passengers, leg, TripData.points(run).size() - 1, run.optInt("seat_capacity", 1));
            int seats = run.optInt("seat_capacity");
            TextView count = text(getString(
                    ShiftClock.form(seats, R.string.trips_leg_seats_one, R.string.trips_leg_seats_few, R.string.trips_leg_seats_many),
                    onLeg, seats), 14, GRAY, false);
            LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-1, -2); countParams.bottomMargin = dp(16); passengerContent.addView(count, countParams);
        }
        // Sums amounts due across passengers. For example, dues of 300 and 150 give a total line
        // of 450. The total line appears only if at least one passenger has an amount.
        double expected = 0; boolean anyAmount = false;
        for (int index = 0; index < passengers.length(); index++) {
            JSONObject passenger = passengers.optJSONObject(index); if (passenger == null) continue;
            LinearLayout card = card(passengerContent);
            long orderId = passenger.optLong("order_id");
            String name = TripData.value(passenger, "name", getString(R.string.trips_passenger_number, orderId));
            // A missing name falls back to a numbered label from the order id. The seat count
            // defaults to 1.
            line(card, name + " ×" + passenger.optInt("seats", 1), 17, TEXT, true);
            String from = TripData.value(passenger, "from_label", ""), to = TripData.value(passenger, "to_label", "");
            if (!from.isEmpty() || !to.isEmpty()) line(card, from + " → " + to, 14, GRAY, false);
            JSONArray seatNumbers = passenger.optJSONArray("seat_numbers");
            if (seatNumbers != null && seatNumbers.length() > 0) {
                StringBuilder seats = new StringBuilder();
                for (int seat = 0; seat < seatNumbers.length(); seat++) { if (seat > 0) seats.append(", "); seats.append(seatNumbers.optInt(seat)); }
                line(card, getString(R.string.trips_seat_numbers, seats.toString()), 14, GRAY, false);
            }
            TripData.PassengerState state = TripData.passengerState(passenger, run);
            // Passengers on board, leaving next or alighting here show in green, no-shows in red,
            // exited ones in gray, and all other states in orange.
            int color = state == TripData.PassengerState.ONBOARD
                    || state == TripData.PassengerState.LEAVING_NEXT
                    || state == TripData.PassengerState.ALIGHTING_HERE ? Ui.GREEN_TEXT
                    : state == TripData.PassengerState.NO_SHOW ? Ui.RED_TEXT
                    : state == TripData.PassengerState.EXITED ? GRAY : ORANGE;
            line(card, getString(state.label), 14, color, false);
            // Amount rows only when the amount is set.
            JSONObject payment = TripData.object(passenger, "amounts");
            // JSONObject.isNull is true both for a missing key and for JSON null, so the row needs
            // an actual value.
            if (!payment.isNull("supplier_direct_due_amount")) {
                double due = payment.optDouble("supplier_direct_due_amount"); expected += due; anyAmount = true;
                line(card, getString(R.string.trips_to_collect, money(due)), 15, TEXT, true);
            }
            if (!payment.isNull("platform_collected_amount")) {
                line(card, getString(R.string.trips_paid_online, money(payment.optDouble("platform_collected_amount"))), 13, GRAY, false);
            }
        }
        if (passengers.length() == 0) line(card(passengerContent), getString(R.string.trips_no_passengers), 15, GRAY, false);
        if (anyAmount) line(card(passengerContent), getString(R.string.trips_to_collect_total, money(expected)), 19, TEXT, true);
    }

    /**
     * Always uses two decimals. currency_after puts the sign after the value with a space,
     * otherwise right before it.
     */
    private String money(double amount) {
        String value = String.format(Locale.getDefault(), "%.2f", amount);
        String sign = TripData.value(run, "currency_sign", "");
        return run.optBoolean("currency_after") ? value + " " + sign : sign + value;
    }

    private String status(JSONObject item) {
        return RunSummary.status(requireContext(), TripData.value(item, "status", ""));
    }

    /**
     * The plural form follows the capacity, and the arguments are sold, then capacity. For
     * example, capacity 8 with 3 sold fills "3" and "8".
     */
    private String seats(JSONObject item) {
        int capacity = item.optInt("seat_capacity");
        return getString(ShiftClock.form(capacity, R.string.trips_seats_one, R.string.trips_seats_few,
                R.string.trips_seats_many), item.optInt("seats_sold"), capacity);
    }

    /**
     * In progress is purple, completed is green, canceled and failed are red, and every other
     * status, including a missing one, is orange.
     */
    private int statusColor(JSONObject item) {
        String status = item.optString("status");
        if ("IN_PROGRESS".equals(status)) return PURPLE;
        if ("COMPLETED".equals(status)) return GREEN;
        if (!"CANCELED".equals(status) && !"FAILED".equals(status)) return ORANGE;
        return RED;
    }

    /** The readable text colour for a status colour. */
    private int statusText(JSONObject item) {
        // Replaces the fill colours with their readable text variants. Orange is used unchanged.
        int color = statusColor(item);
        if (color == PURPLE) return Ui.PURPLE_SOFT;
        if (color == GREEN) return Ui.GREEN_TEXT;
        return color == RED ? Ui.RED_TEXT : color;
    }

    /** Formats millis or a timestamp value; "—" when there is none. */
    private String date(Object value, String pattern) {
        // A boxed long is used as milliseconds as it is. Any other value goes through
        // TripData.timestamp. Zero shows as "—".
        long millis = value instanceof Long ? (Long) value : TripData.timestamp(value);
        if (millis == 0L) return "—";
        return new SimpleDateFormat(pattern, locale()).format(new Date(millis));
    }

    /** Starts guidance for this run to the given destination. */
    private void guide(TripData.Coordinate destination) {
        // Starts navigation for this run, titled from TripStep, with legKey, so the session can
        // tell which leg the guidance belongs to.
        TripNavigation.get(requireContext()).start(run.optLong("id"),
                TripStep.title(requireContext(), run),
                new NavCoordinate(destination.latitude, destination.longitude),
                legKey(run));
    }

    /** Identifies the current leg: status, target index and whether the car is at the stop. */
    private static String legKey(JSONObject assignment) {
        // For example, an in-progress run heading to target 2 while standing at the stop gives
        // "IN_PROGRESS:2:true". Any change in these parts marks a new leg.
        JSONObject progress = TripData.object(assignment, "progress");
        return assignment.optString("status") + ":" + progress.optInt("target_index", -1)
                + ":" + progress.optBoolean("at_stop");
    }

    /** Passes the run's current target and leg to the navigation session. */
    private void syncGuidance() {
        if (run == null || getContext() == null) return;
        TripData.Coordinate target = TripData.target(run);
        // Arming is passed when the run is neither in progress nor open by TripActions.isOpen. A
        // run without a target sends a null coordinate.
        boolean arming = !"IN_PROGRESS".equals(run.optString("status")) && !TripActions.isOpen(run);
        TripNavigation.get(requireContext()).sync(run.optLong("id"),
                target == null ? null : new NavCoordinate(target.latitude, target.longitude), legKey(run), arming);
    }

    private void startGuidance(TripData.Coordinate destination) {
        guide(destination);
    }

    /** Re-renders the run when its guidance state changes, unless a step is in progress. */
    private final NavigationSessionObserver guidanceWatch = session -> {
        // Runs only when the live guiding state for the shown run differs from what renderDetail
        // last drew, and only while the view exists.
        if (getContext() == null
                || (run != null && TripNavigation.get(getContext()).isGuiding(run.optLong("id"))) == guidanceShown
                || shell == null) return;
        if (run == null || !run.has("status")) return;
        // Skipped while a step is running, because the step's callback redraws the detail itself
        // when it completes.
        if (stepper != null && stepper.isBusy()) return;
        renderDetail(); loadPassengers(run.optLong("id"));
    };

    private void fail(String message) {
        // Replaces the footer with the error. A session-taken-over error shows its own text and a
        // "use this device" button. Every failure gets a retry that reloads the list or the same
        // run.
        error = message; claiming = false; footer.removeAllViews();
        footer.addView(text(message.contains("SESSION_NOT_ACTIVE") ? getString(R.string.trips_other_device) : shown(requireContext(), message), 14, Ui.RED_TEXT, false));
        if (message.contains("SESSION_NOT_ACTIVE")) button(footer, getString(R.string.episodes_use_device), true, this::claimDevice);
        button(footer, getString(R.string.update_retry), false, () -> { if (run == null) loadList(); else open(run.optLong("id")); });
    }

    private void claimDevice() {
        // claiming stops a second tap from sending another claim. First the active session is
        // read, then the claim is posted, and on success the same list or run is loaded again.
        if (claiming) return; claiming = true;
        request("GET", "/api/session/active", null, new Result() { @Override public void success(JSONObject response) {
            // Either failure goes through fail(), which resets claiming and shows the retry
            // buttons again.
            request("POST", "/api/session/active/claim", new JSONObject(), new Result() { @Override public void success(JSONObject value) { claiming = false; if (run == null) loadList(); else open(run.optLong("id")); }
                @Override public void failure(String message) { fail(message); } });
        } @Override public void failure(String message) { fail(message); } });
    }
}
