/*
 * Builds a single-fragment screen for episode work with four pages: an availability home page for
 * one chosen worker service, a working-hours editor, an order list and an order detail page. The
 * `page` string decides which render method runs, what back does and whether pull-to-refresh is
 * live. Every render starts with clear(), which empties the shared heading, content and footer
 * containers and rebuilds the page from the current fields. Startup runs loadCatalog, then
 * loadAvailability, then a background loadCurrentOrders, and the `busy` flag blocks clicks while
 * such a chain runs. Callbacks capture `generation` and the session id and drop or reject replies
 * that arrive after the view is gone or the session has changed.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.DayBars;
import rf.taxisoft.driver.android_base.controls.RangeSlider;
import rf.taxisoft.driver.android_base.controls.ToggleSwitch;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.shifts.AvailabilityPause;
import rf.taxisoft.driver.android_base.shifts.AvailabilityPolicy;
import rf.taxisoft.driver.android_base.shifts.EpisodeRules;
import rf.taxisoft.driver.android_base.shifts.EpisodeWindows;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.shifts.WeekBars;
import rf.taxisoft.driver.android_base.shifts.WorkerServiceCapabilities;
import rf.taxisoft.driver.android_base.trips.RunSummary;
import rf.taxisoft.driver.android_base.trips.TripActions;
import rf.taxisoft.driver.android_base.trips.TripData;
import rf.taxisoft.driver.android_base.utils.ImageUtils;

public final class EpisodesView extends INavigationItem {
    /**
     * Indexed by the weekday number 0..6, with Sunday at 0, as returned by WeekBars.weekday and
     * stored in a window's days_of_week. DAY_LETTER and DAY_FULL use the same order, so every
     * lookup needs an index in that range.
     */
    private static final int[] DAY_SHORT = {
            R.string.episodes_day_sun, R.string.episodes_day_mon, R.string.episodes_day_tue,
            R.string.episodes_day_wed, R.string.episodes_day_thu, R.string.episodes_day_fri,
            R.string.episodes_day_sat};
    private static final int[] DAY_LETTER = {
            R.string.episodes_day_letter_sun, R.string.episodes_day_letter_mon,
            R.string.episodes_day_letter_tue, R.string.episodes_day_letter_wed,
            R.string.episodes_day_letter_thu, R.string.episodes_day_letter_fri,
            R.string.episodes_day_letter_sat};
    private static final int[] DAY_FULL = {
            R.string.episodes_day_full_sun, R.string.episodes_day_full_mon,
            R.string.episodes_day_full_tue, R.string.episodes_day_full_wed,
            R.string.episodes_day_full_thu, R.string.episodes_day_full_fri,
            R.string.episodes_day_full_sat};
    /**
     * Fixed when the fragment object is created. Day starts, weekdays, minute-of-day and clock
     * text on the home page and in the week chart are all computed in this zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Title that headerTitle() reports. clear() sets it on every page change; while it is null the
     * plain screen title is used.
     */
    private String headerText;

    /**
     * Root view returned from onCreateView and set to null in onDestroyView. Callbacks and dialogs
     * test it for null to tell whether the view still exists.
     */
    private LinearLayout shell;
    private LinearLayout heading;
    private ScrollView scroll;
    private SwipeRefreshLayout refresher;
    /**
     * Scrolling body that every page rebuilds. heading above it holds the service chip and footer
     * below it holds page buttons; neither of them scrolls.
     */
    private LinearLayout content;
    private LinearLayout footer;
    /**
     * Editor save button. clear() resets it to null, so updateSaveLabel does nothing on any page
     * other than the editor.
     */
    private TextView saveButton;
    private TextView spanLabel;
    private TextView endLabel;
    private TextView startLabel;
    /**
     * Placeholder text shown while the catalog loads. renderError removes it so the error card
     * does not sit under a stale loading line.
     */
    private TextView loadingView;
    private TaxiSoftApp app;
    private ShiftsApi api;

    /**
     * Registered with AvailabilityPause in onCreateView and removed in onDestroyView. It reloads
     * availability only when the view exists, the home page is showing and no request chain is
     * running, so a pause change never interrupts the editor or an ongoing load.
     */
    private final Runnable pauseChanged = () -> {
        if (shell != null && "home".equals(this.page) && !this.busy) loadAvailability();
    };
    /**
     * Catalog items that pass WorkerServiceCapabilities.isEpisodeService, in server order.
     * `selected` always refers to one of these objects, and showServiceSelector compares them by
     * identity.
     */
    private final List<JSONObject> services = new ArrayList<>();
    private JSONObject selected;
    /**
     * Last availability response for the selected service. Its "windows" and
     * "availability_enabled" entries drive the home page, the week chart and the editor's starting
     * draft.
     */
    private JSONObject availability = new JSONObject();
    /**
     * Response of the service-options request. loadAvailability clears it before fetching, so
     * permissions and workday type from a previous service are not reused while the new ones load.
     */
    private JSONObject serviceDetails;
    /**
     * Editable copy of the windows. Window objects inside it are edited in place and are found by
     * reference identity in canEditWindow and during removal.
     */
    private JSONArray draft = new JSONArray();
    /**
     * Accumulated pages for the order list. currentOrders feeds only the home page's next-visit
     * text, trip label and week chart. Both hold only orders that match the selected class.
     */
    private JSONArray orders = new JSONArray();
    private JSONArray currentOrders = new JSONArray();
    /**
     * Order shown on the detail page. Each successful reload replaces it with the server copy.
     */
    private JSONObject openedOrder;
    /**
     * True from the moment an order action is posted until a reload succeeds. While it is set, the
     * detail page offers only a refresh button, so the next step cannot be sent against a stale
     * status.
     */
    private boolean resultNeedsRefresh;
    private boolean enabledDraft;
    private boolean dirty;
    /**
     * Session id captured when the editor opens. Every edit is refused once the current session no
     * longer equals it.
     */
    private String editorSid;
    /**
     * One of "home", "windows", "orders" or "detail".
     */
    private String page = "home";
    /**
     * Either "current" or "history". It is inserted directly into the orders path, for example
     * /api/orders/history.
     */
    private String filter = "current";
    /**
     * Count of raw items received so far, counted before class filtering, so the next page request
     * starts where the server left off.
     */
    private int offset;
    /**
     * True when the last page came back with exactly 50 items, the page size used in loadOrders. A
     * full page is taken to mean more may follow.
     */
    private boolean moreOrders;
    /**
     * Set while a request chain runs. Every click handler checks it at click time, and buttons
     * built while it is set are drawn disabled at 45% alpha.
     */
    private boolean busy;
    /**
     * Text shown by renderError. When it is null, the generic load-failure string is used instead.
     */
    private String error;
    private String orderActionMessage;
    /**
     * Incremented in onDestroyView. Every asynchronous reply compares it with the value captured
     * at send time and returns early on a mismatch, so replies from an earlier view instance never
     * touch new views.
     */
    private int generation;

    /**
     * getString needs an attached fragment, so the title is null while the fragment is not added.
     */
    @Override public String getTitle() { return isAdded() ? getString(R.string.episodes_title) : null; }
    @Override public CharSequence headerTitle() {
        return headerText != null ? headerText : getTitle();
    }
    /**
     * Every page except home counts as nested. holdsTheme below uses the same test.
     */
    @Override public boolean headerNested() { return !"home".equals(page); }

    /**
     * Builds a fixed column: the heading for the service chip, the scroll view inside
     * SwipeRefreshLayout weighted to fill the remaining height, and the footer for buttons. It
     * then registers the pause listener and starts the catalog load. A new ShiftsApi is created
     * for each view instance and closed in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        app = TaxiSoftApp.getApp(this);
        api = new ShiftsApi(app);
        shell = column();
        shell.setBackgroundColor(Ui.BG);

        heading = column();
        heading.setPadding(dp(16), dp(4), dp(16), 0);
        shell.addView(heading);
        scroll = new ScrollView(requireContext());
        // Stretches the content column to at least the scroll view's height, so short pages still
        // fill the area under the refresher.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(true);
        scroll.setPadding(0, dp(12), 0, 0);
        content = column();
        content.setPadding(dp(16), 0, dp(16), dp(24));
        scroll.addView(content);
        refresher = new SwipeRefreshLayout(requireContext());
        refresher.addView(scroll);
        refresher.setColorSchemeColors(Ui.ORANGE);
        refresher.setProgressBackgroundColorSchemeColor(Ui.CARD);
        // Only the home and orders pages reload on pull. While busy, or on any other page, the
        // spinner is switched off at once so it does not keep spinning with nothing loading.
        refresher.setOnRefreshListener(() -> {
            if (busy) refresher.setRefreshing(false);
            else if ("orders".equals(page)) loadOrders(true);
            else if ("home".equals(page)) loadCatalog();
            else refresher.setRefreshing(false);
        });
        // A height of 0 with weight 1 gives the refresher all the space left between heading and
        // footer.
        shell.addView(refresher, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        footer = column();
        footer.setPadding(dp(16), dp(8), dp(16), dp(16));
        shell.addView(footer);

        // Paired with removeListener in onDestroyView. Without that removal the listener would
        // keep this fragment reachable after its view is gone.
        AvailabilityPause.of(app).addListener(pauseChanged);
        loadCatalog();

        return shell;
    }

    @Override public boolean holdsTheme() { return !"home".equals(page); }

    @Override
    public void onDestroyView() {
        // Bumping generation first makes every reply still in flight fail its generation check.
        // Setting shell to null makes dialogs and posted runnables stop as well.
        generation++;
        if (app != null) AvailabilityPause.of(app).removeListener(pauseChanged);
        if (api != null) api.close();
        shell = null;
        super.onDestroyView();
    }

    /**
     * While busy the back press is consumed and nothing changes, so a reply cannot land on a page
     * the user has left. The editor may ask before discarding. Detail returns to the cached list
     * without reloading, other nested pages go home, and home returns false so the host handles
     * back.
     */
    @Override
    public boolean handleBack() {
        if (busy) return true;
        if ("windows".equals(page)) {
            leaveEditor();
            return true;
        }
        if ("detail".equals(page)) {
            page = "orders";
            renderOrders();
            return true;
        }
        if (!"home".equals(page)) {
            page = "home";
            renderHome();
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation only when the draft has unsaved changes. Discarding just clears
     * `dirty` and switches page; the draft itself is replaced the next time openEditor runs.
     */
    private void leaveEditor() {
        if (dirty) {
            new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                    .setTitle(R.string.episodes_discard_title)
                    .setMessage(R.string.episodes_discard_message)
                    .setNegativeButton(R.string.episodes_keep_editing, null)
                    .setPositiveButton(R.string.episodes_discard, (d, w) -> {
                        dirty = false;
                        page = "home";
                        renderHome();
                    })
                    .show();
            return;
        }
        page = "home";
        renderHome();
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 16 dp at density 2.75
     * gives 44.0 + 0.5, which truncates to 44.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(requireContext());
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(requireContext());
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(requireContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * The stroke is always 1 dp wide. Passing the fill colour as the stroke colour gives a
     * borderless look.
     */
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * The white mask only limits the ripple to the same rounded outline. The visible colours come
     * from the content shape.
     */
    private Drawable surface(int fill, int edge, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(Ui.RIPPLE), shape(fill, radius, edge),
                shape(Color.WHITE, radius, Color.WHITE));
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout view = column();
        view.setPadding(dp(16), dp(16), dp(16), dp(16));
        view.setBackground(shape(Ui.CARD, 18, Ui.BORDER));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(16);
        parent.addView(view, params);
        return view;
    }

    private void line(LinearLayout parent, String value, int color) {
        TextView text = text(value, 14, color, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        parent.addView(text, params);
    }

    private ImageView icon(int resource, int tint, int paddingDp) {
        ImageView view = new ImageView(requireContext());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp));
        view.setImageResource(resource);
        view.setColorFilter(tint);
        return view;
    }

    /**
     * Adds a full-width 52 dp button to parent and returns it. The enabled look reflects `busy` at
     * creation time; because pages are rebuilt whenever busy changes, that stays current. The
     * click listener also checks busy again at click time.
     */
    private TextView button(LinearLayout parent, String value, boolean primary, Runnable action) {
        TextView view = text(value, 16, primary ? Color.WHITE : Ui.TEXT, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(52));
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        view.setBackground(surface(primary ? Ui.ORANGE : Ui.CARD2, primary ? Ui.ORANGE :
                Ui.BORDER, 14));
        view.setFocusable(true);
        view.setEnabled(!busy);
        view.setAlpha(busy ? .45f : 1);
        view.setOnClickListener(v -> { if (!busy) action.run(); });
        // Reports the TextView to accessibility services as a button, so it is announced and
        // offered as one.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        parent.addView(view, params);
        return view;
    }

    private void clear(String title) { clear(title, null, null); }

    /**
     * Resets all three containers and drops references to per-page views, so later label updates
     * do nothing until the page that owns them rebuilds. Pull-to-refresh is enabled only on home
     * and orders. The chip's " ›" suffix is stripped from its spoken description, and a chip
     * without an action is not clickable. It returns at once when the view is gone.
     */
    private void clear(String title, String chip, Runnable chipAction) {
        if (shell == null) return;
        content.removeAllViews();
        loadingView = null;
        heading.removeAllViews();
        footer.removeAllViews();
        saveButton = null;
        spanLabel = null;
        endLabel = null;
        startLabel = null;
        refresher.setRefreshing(false);
        refresher.setEnabled("home".equals(page) || "orders".equals(page));
        headerText = title;
        refreshHeader();
        if (chip != null) {
            LinearLayout bar = row();
            TextView caption = text(chip, 13, Ui.TEXT, true);
            caption.setPadding(dp(12), dp(7), dp(12), dp(7));
            caption.setBackground(surface(Ui.alpha(Ui.TEXT, 20), Ui.alpha(Ui.TEXT, 20), 10));
            caption.setMaxWidth(dp(220));
            caption.setSingleLine(true);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            if (chipAction != null) {
                caption.setContentDescription(getString(R.string.episodes_change_service_cd,
                        chip.replace(" ›", "")));
                caption.setOnClickListener(v -> { if (!busy) chipAction.run(); });
            }
            bar.addView(caption);
            heading.addView(bar);
        }
        // Every rebuilt page starts at the top. Callers that want to keep their position scroll
        // back afterwards with a posted runnable.
        scroll.scrollTo(0, 0);
    }

    /**
     * Returns "" when there is no current session id or when reading it throws a RuntimeException.
     * Every caller treats "" as "no session".
     */
    private String session() {
        try {
            String current = app.getCurrentSID();
            return current == null ? "" : current;
        } catch (RuntimeException inactive) {
            return "";
        }
    }

    /**
     * An empty id never matches, so a request started without a session can never be accepted
     * later.
     */
    private boolean sessionMatches(String sid) {
        return !sid.isEmpty() && sid.equals(session());
    }

    private interface Success { void run(JSONObject data); }

    /**
     * Captures generation and session before sending. With no session it shows the reconnect error
     * without any network call. On success it drops stale replies, turns a changed session into an
     * error, and unwraps a "data" envelope when present. Success does not clear busy, so each
     * success handler must clear it or start the next request.
     */
    private void request(String method, String path, JSONObject body, Success success) {
        int expected = generation;
        String expectedSession = session();
        if (expectedSession.isEmpty()) {
            busy = false;
            error = getString(R.string.episodes_reconnect);
            renderError();
            return;
        }
        api.request(method, path, body, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (shell == null || expected != generation) return;
                if (!sessionMatches(expectedSession)) {
                    // Routed through onError so busy is cleared and the error card is shown, the
                    // same as for a failed request.
                    onError("The connection was re-established. Try again.");
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                success.run(data != null ? data : response);
            }

            @Override
            public void onError(String message) {
                if (shell == null || expected != generation) return;
                busy = false;
                error = !sessionMatches(expectedSession) ?
                        "The connection was re-established. Try again." : message;
                renderError();
            }
        });
    }

    /**
     * Never returns null, so callers can read keys from the result without a check.
     */
    private JSONObject settings(JSONObject source) {
        JSONObject result = source.optJSONObject("workday_settings");
        return result == null ? new JSONObject() : result;
    }

    /**
     * Prefers worker_service_id and falls back to id. For example, {"id": 7} gives 7. It is 0 when
     * nothing is selected, and that 0 then appears in request paths.
     */
    private int workerServiceId() {
        return selected == null ? 0 : selected.optInt("worker_service_id",
                selected.optInt("id"));
    }

    private boolean manageable() {
        return selected != null && AvailabilityPolicy.canManage(serviceDetails);
    }

    /**
     * Reads workday_type from the service-options settings when they are loaded and falls back to
     * the catalog item's settings otherwise. Only "EXTENDED_EPISODIC" counts as extended, which
     * enables the week chart, the editor and the windows list.
     */
    private boolean extended() {
        JSONObject details = serviceDetails == null ? null :
                serviceDetails.optJSONObject("workday_settings");
        return selected != null && "EXTENDED_EPISODIC".equals(
                (details == null ? settings(selected) : details).optString("workday_type"));
    }

    /**
     * Missing or JSON null gives the fallback. Boolean true, the text "true" in any case, and
     * anything whose text is exactly "1" (the string or the number 1) give true. Everything else
     * is false: 0, "yes" and "false" all give false.
     */
    private static boolean bool(JSONObject source, String key, boolean fallback) {
        if (!source.has(key) || source.isNull(key)) return fallback;
        Object value = source.opt(key);
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)) ||
                "1".equals(String.valueOf(value));
    }

    /**
     * Joins service and class names with " / " when a class name exists. For example, service A
     * with class B gives "A / B".
     */
    private String serviceName(JSONObject item) {
        String name = TripData.value(item, "service_name", getString(R.string.episodes_service));
        String className = TripData.value(item, "class_name", "");
        return className.isEmpty() ? name : name + " / " + className;
    }

    /**
     * The session is captured before the request because the catalog cache is told which session
     * the data belongs to. Items are filtered to episode services. The previous selection is kept
     * if its worker service id is still present; otherwise the first item with status 1 is chosen
     * (a missing status counts as 1), and failing that the first item.
     */
    private void loadCatalog() {
        String expectedSession = session();
        busy = true;
        error = null;
        clear(getString(R.string.episodes_title));
        loadingView = text(getString(R.string.episodes_loading_services), 14, Ui.GRAY, false);
        content.addView(loadingView);
        request("GET", "/api/workday/availability", null, data -> {
            app.workerServices().acceptCatalog(data, expectedSession);
            services.clear();
            JSONArray source = data.optJSONArray("items");
            if (source != null) {
                for (int index = 0; index < source.length(); index++) {
                    JSONObject item = source.optJSONObject(index);
                    if (item != null && WorkerServiceCapabilities.isEpisodeService(item)) {
                        services.add(item);
                    }
                }
            }
            if (selected != null) {
                int current = workerServiceId();
                selected = null;
                // There is no break here, so if two items share the id, the later one wins.
                for (JSONObject item : services) {
                    if (item.optInt("worker_service_id", item.optInt("id")) == current) {
                        selected = item;
                    }
                }
            }
            if (selected == null && !services.isEmpty()) {
                for (JSONObject item : services) {
                    if (item.optInt("status", 1) == 1) {
                        selected = item;
                        break;
                    }
                }
                if (selected == null) selected = services.get(0);
            }
            // With no episode services at all, the home page shows its empty card and no further
            // request is made.
            if (selected == null) {
                busy = false;
                renderHome();
                return;
            }
            loadAvailability();
        });
    }

    /**
     * Two sequential requests: service options first, then availability. The home page is shown
     * only after both succeed, and the background current-orders fetch starts after that. Either
     * failure goes through request's onError, which clears busy and shows the error card.
     */
    private void loadAvailability() {
        busy = true;
        serviceDetails = null;
        request("GET", "/api/workday/service-options?worker_service_id=" + workerServiceId(), null,
                options -> {
                    serviceDetails = options;
                    request("GET", "/api/workday/availability?worker_service_id=" +
                            workerServiceId(), null, data -> {
                        availability = data;
                        busy = false;
                        error = null;
                        page = "home";
                        renderHome();
                        loadCurrentOrders();
                    });
                });
    }

    /**
     * Fetches service options again just before a change, so a permission revoked since the last
     * load is caught. If managing is no longer allowed, editor state is dropped and the home page
     * shows the admin notice instead of running the action. It does nothing when busy or not
     * manageable.
     */
    private void withAvailabilityPermission(Runnable action) {
        if (busy || !manageable()) return;
        busy = true;
        request("GET", "/api/workday/service-options?worker_service_id=" + workerServiceId(), null,
                options -> {
                    serviceDetails = options;
                    busy = false;
                    if (!manageable()) {
                        dirty = false;
                        page = "home";
                        renderHome();
                        return;
                    }
                    action.run();
                });
    }

    private void adminNotice(LinearLayout parent) {
        LinearLayout card = card(parent);
        card.setBackground(shape(Ui.ORANGE_TRACK, 14, Ui.ORANGE));
        card.addView(text(getString(R.string.episodes_admin_title), 16, Ui.ORANGE, true));
        line(card, getString(R.string.episodes_admin_message), Ui.TEXT);
    }

    /**
     * Replaces only the footer, keeping the page content (apart from the loading line) visible
     * above the error card. An error containing "SESSION_NOT_ACTIVE" offers to claim the active
     * session for this device and then reloads the catalog. Any other error offers a retry that
     * matches the current page.
     */
    private void renderError() {
        if (shell == null) return;
        if (loadingView != null) {
            content.removeView(loadingView);
            loadingView = null;
        }
        footer.removeAllViews();
        LinearLayout card = card(footer);
        line(card, error == null ? getString(R.string.episodes_load_failed) : error, Ui.RED_TEXT);
        String label;
        Runnable action;
        if (error != null && error.contains("SESSION_NOT_ACTIVE")) {
            label = getString(R.string.episodes_use_device);
            action = () -> new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                    .setTitle(R.string.episodes_use_device_title)
                    .setMessage(getString(R.string.episodes_use_device_message, deviceName()))
                    .setNegativeButton(R.string.episodes_cancel, null)
                    .setPositiveButton(R.string.episodes_use_device_confirm, (d, w) -> {
                        busy = true;
                        request("POST", "/api/session/active/claim", new JSONObject(), ignored ->
                                loadCatalog());
                    }).show();
        } else {
            label = getString(R.string.episodes_retry);
            action = () -> {
                if ("orders".equals(page)) loadOrders(true);
                else if ("detail".equals(page) && openedOrder != null) openOrder(openedOrder.optInt("id"));
                else loadCatalog();
            };
        }
        button(card, label, true, action);
    }

    /**
     * Build.MODEL trimmed, or a generic "this device" string when the model is null or blank.
     */
    private String deviceName() {
        return Build.MODEL == null || Build.MODEL.trim().isEmpty() ? getString(R.string.episodes_this_device) : Build.MODEL.trim();
    }

    /**
     * The " ›" suffix appears exactly when chipAction returns a selector, that is, when more than
     * one service exists.
     */
    private String chipLabel() {
        return TripData.value(selected, "service_name", getString(R.string.episodes_service)) +
                (services.size() > 1 ? " ›" : "");
    }

    private Runnable chipAction() {
        return services.size() > 1 ? this::showServiceSelector : null;
    }

    /**
     * The availability response wins when it has the key. Otherwise the catalog settings are used,
     * and false when neither has it.
     */
    private boolean enabled() {
        return bool(availability, "availability_enabled",
                bool(settings(selected), "availability_enabled", false));
    }

    /**
     * Non-extended services get an empty array. The home page treats an empty array as "any time",
     * and the chart then draws no windows.
     */
    private JSONArray windows() {
        JSONArray all = availability.optJSONArray("windows");
        return extended() && all != null ? all : new JSONArray();
    }

    /**
     * Minutes since the start of the local day. For example, 14:30 gives 870.
     */
    private int minuteOfDay(long sentAt) {
        return (int) ((sentAt - WeekBars.dayStart(sentAt, zone)) / 60000);
    }

    private String weekday(long sentAt) {
        return getString(DAY_SHORT[WeekBars.weekday(sentAt, zone)]);
    }

    /**
     * 24-hour "HH:mm" text in `zone`, with US locale digits.
     */
    private String clock(long sentAt) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(sentAt));
    }

    /**
     * Same day gives just the time. The day from WeekBars.addDays(now, 1, zone) gives the
     * "tomorrow" form. Any other day gives the short weekday plus the time.
     */
    private String moment(long sentAt, long now) {
        long day = WeekBars.dayStart(sentAt, zone);
        long today = WeekBars.dayStart(now, zone);
        String time = clock(sentAt);
        if (day == today) return time;
        if (day == WeekBars.addDays(now, 1, zone)) return getString(R.string.episodes_at_tomorrow, time);
        return getString(R.string.episodes_at_day, weekday(sentAt), time);
    }

    /**
     * Builds the home page from `services`, `availability`, the locally remembered pause and
     * `currentOrders`. Without services it shows the empty card and stops. Then the status line,
     * the toggle, pause or resume buttons, the week chart for extended services, and the
     * navigation rows are added in that order.
     */
    private void renderHome() {
        clear(getString(R.string.episodes_title), services.isEmpty() ? null : chipLabel(),
                services.isEmpty() ? null : chipAction());
        if (services.isEmpty()) {
            LinearLayout card = card(content);
            card.addView(text(getString(R.string.episodes_no_services), 20, Ui.TEXT,
                    true));
            line(card, getString(R.string.episodes_no_services_hint), Ui.GRAY);
            return;
        }
        if (!manageable()) adminNotice(content);

        long now = System.currentTimeMillis();
        int serviceId = workerServiceId();
        boolean available = enabled();
        AvailabilityPause pause = AvailabilityPause.of(app);
        // The resume time lives only in AvailabilityPause, keyed by worker service id; the server
        // only knows availability is off.
        long pausedUntil = pause.pausedUntil(serviceId);
        // Availability is already on, so a remembered pause no longer applies.
        if (available && pausedUntil > 0) {
            pause.forget(serviceId);
            pausedUntil = 0;
        }
        List<WeekBars.Segment> today = WeekBars.availability(windows(),
                WeekBars.weekday(now, zone), WeekBars.date(now, zone));
        int minute = minuteOfDay(now);
        String status;
        String detail;
        int color;
        // Four cases are checked in order: available and inside a window today, available but
        // outside, off with a remembered pause, and plain off. For example, when available at
        // 10:00 with today's segment 540..1020, the detail is "until" 17:00.
        if (available && WeekBars.covers(today, minute)) {
            status = getString(R.string.episodes_available_now);
            color = Ui.GREEN_TEXT;
            int end = WeekBars.coveringEnd(today, minute);
            detail = windows().length() == 0 ? getString(R.string.episodes_any_time) :
                    getString(R.string.episodes_until, end >= 1440 ? "24:00" : EpisodeWindows.time(end));
        } else if (available) {
            status = getString(R.string.episodes_outside_hours);
            color = Ui.TEXT;
            detail = nextWindow(now);
        } else if (pausedUntil > 0) {
            status = getString(R.string.episodes_paused);
            color = Ui.ORANGE;
            // A pause time already passed shows "resuming". A time exactly equal to
            // WeekBars.addDays(now, 1, zone) shows "until tomorrow". Anything else shows "until"
            // with moment().
            detail = pausedUntil <= now ? getString(R.string.episodes_resuming)
                    : pausedUntil == WeekBars.addDays(now, 1, zone) ? getString(R.string.episodes_until_tomorrow)
                    : getString(R.string.episodes_until, moment(pausedUntil, now));
        } else {
            status = getString(R.string.episodes_not_available);
            color = Ui.GRAY;
            detail = getString(R.string.episodes_not_offered);
        }
        String nextVisit = nextVisit(now);
        if (nextVisit != null) detail += " · " + getString(R.string.episodes_next_visit, nextVisit);
        LinearLayout hero = card(content);
        LinearLayout switchLine = row();
        LinearLayout stateText = column();
        stateText.addView(text(status, 19, color, true));
        TextView explanation = text(detail, 13, Ui.GRAY, false);
        explanation.setPadding(0, dp(2), 0, 0);
        stateText.addView(explanation);
        switchLine.addView(stateText, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ToggleSwitch toggle = new ToggleSwitch(requireContext());
        // Shows the current state. A click asks for the opposite state through confirmToggle,
        // which confirms only when switching off.
        toggle.setChecked(available);
        toggle.setEnabled(manageable() && !busy);
        toggle.setContentDescription(getString(R.string.episodes_available_for_cd,
                serviceName(selected)));
        // `available` is captured at render time, so a click always requests the opposite of what
        // the switch showed when the page was drawn.
        toggle.setOnClickListener(v -> { if (!busy) confirmToggle(!available); });
        switchLine.addView(toggle);
        hero.addView(switchLine);
        // A remembered pause gives one resume button. While available, two buttons pause for an
        // hour or until tomorrow. Without manage permission neither appears.
        if (manageable() && !available && pausedUntil > 0) {
            // Cancels the scheduled resume and enables immediately.
            pair(hero, getString(R.string.episodes_resume_now), () -> setAvailable(true), null, null);
        } else if (manageable() && available) {
            pair(hero, getString(R.string.episodes_pause_hour), () -> pause(false),
                    getString(R.string.episodes_off_until_tomorrow), () -> pause(true));
        }
        if (extended()) weekCard(now);

        LinearLayout navigation = card(content);
        navigation.setPadding(0, 0, 0, 0);
        // When an upcoming run was found it opens that trip. Otherwise it opens the list with the
        // current filter.
        navRow(navigation, getString(R.string.episodes_current_trip), currentTripLabel(),
                () -> {
                    if (currentRun != null) {
                        app.getMainNavigationController().showTrip(currentRun.optLong("id"));
                    } else {
                        filter = "current";
                        loadOrders(true);
                    }
                }, true);
        navRow(navigation, getString(R.string.episodes_work_history),
                getString(R.string.episodes_completed_visits),
                () -> { filter = "history"; loadOrders(true); }, false);
    }

    // Looks up to a week ahead for the next window that starts after now.
    private String nextWindow(long now) {
        // Day 0 is today and only segments starting after the current minute count there. On later
        // days the first segment listed wins; days are offset 0 to 7, so the same weekday next
        // week is checked too. For example, at 10:00 (600) with today's segments at 540 and 780,
        // 540 is skipped and today 13:00 is returned.
        int minute = minuteOfDay(now);
        for (int instances = 0; instances < 8; instances++) {
            long day = WeekBars.addDays(now, instances, zone);
            for (WeekBars.Segment item : WeekBars.availability(windows(),
                    WeekBars.weekday(day, zone), WeekBars.date(day, zone))) {
                if (instances > 0 || item.start > minute) {
                    String when = instances == 0 ? getString(R.string.episodes_today) :
                            instances == 1 ? getString(R.string.episodes_tomorrow) : weekday(day);
                    return getString(R.string.episodes_next_window, when,
                            EpisodeWindows.time(item.start));
                }
            }
        }
        return getString(R.string.episodes_no_hours);
    }

    /**
     * Reads a top-level "arrival" and falls back to timings.arrival when it is missing or JSON
     * null. TripData.timestamp turns the value into epoch milliseconds.
     */
    private long arrivalMs(JSONObject order) {
        Object arrival = order.opt("arrival");
        if (arrival == null || arrival == JSONObject.NULL) {
            JSONObject timings = order.optJSONObject("timings");
            arrival = timings == null ? null : timings.opt("arrival");
        }
        return TripData.timestamp(arrival);
    }

    /**
     * Picks the earliest arrival strictly after now. Orders without an arrival give 0 and are
     * skipped. It returns null when none is upcoming, so no "next visit" text is added.
     */
    private String nextVisit(long now) {
        long next = 0;
        for (int index = 0; index < currentOrders.length(); index++) {
            JSONObject order = currentOrders.optJSONObject(index);
            long at = order == null ? 0 : arrivalMs(order);
            if (at > now && (next == 0 || at < next)) next = at;
        }
        return next == 0 ? null : moment(next, now);
    }

    /**
     * An upcoming run takes priority. Otherwise the first current order is described by id and
     * status, with the total count added when there are several.
     */
    private String currentTripLabel() {
        if (currentRun != null) return RunSummary.chip(requireContext(), currentRun, false);
        if (currentOrders.length() == 0) return getString(R.string.episodes_no_current_visits);
        JSONObject first = currentOrders.optJSONObject(0);
        String state = getString(R.string.episodes_order_label, first.optInt("id"),
                status(first.optInt("status")));
        return currentOrders.length() > 1 ?
                getString(R.string.episodes_label_visits, state, currentOrders.length()) : state;
    }

    /**
     * Draws seven rows starting today. Availability is drawn green, or at Ui.alpha(…, 80) when
     * availability is off, so the hours still show. Every current order with an arrival adds a
     * purple block, clipped to that row's day. The now marker appears only on today's row.
     */
    private void weekCard(long now) {
        LinearLayout card = card(content);
        LinearLayout header = row();
        header.addView(text(getString(R.string.episodes_this_week), 15, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (manageable()) {
            TextView edit = text(getString(R.string.episodes_edit_hours), 13, Ui.PURPLE_SOFT,
                    true);
            edit.setPadding(dp(10), dp(6), 0, dp(6));
            edit.setOnClickListener(v -> { if (!busy) openEditor(); });
            header.addView(edit);
        }
        card.addView(header);

        int openingColor = enabled() ? Ui.GREEN : Ui.alpha(Ui.GREEN, 80);
        List<DayBars.Row> days = new ArrayList<>();
        for (int index = 0; index < 7; index++) {
            long day = WeekBars.addDays(now, index, zone);
            DayBars.Row row = new DayBars.Row(weekday(day), index == 0);
            row.add(openingColor, WeekBars.availability(windows(), WeekBars.weekday(day, zone),
                    WeekBars.date(day, zone)));
            for (int visit = 0; visit < currentOrders.length(); visit++) {
                JSONObject order = currentOrders.optJSONObject(visit);
                long at = order == null ? 0 : arrivalMs(order);
                if (at > 0) {
                    // Visits last at least 15 minutes and default to 60. For example,
                    // duration_minutes 10 becomes 15, so the block covers arrival to arrival +
                    // 900,000 ms.
                    int visitDuration = Math.max(15, order.optInt("duration_minutes", 60));
                    row.add(Ui.PURPLE, WeekBars.clip(at, at + visitDuration *
                            60_000L, day));
                }
            }
            if (index == 0) row.nowMinute = minuteOfDay(now);
            days.add(row);
        }
        DayBars chart = new DayBars(requireContext());
        chart.setRows(days);
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chartParams.topMargin = dp(10);
        card.addView(chart, chartParams);

        SpannableStringBuilder legend = new SpannableStringBuilder();
        String mode = windowSummary();
        legendItem(legend, "■", openingColor, " " + (mode.isEmpty() ? getString(R.string.episodes_legend_available) :
                getString(R.string.episodes_legend_available_at, mode)));
        legendItem(legend, "■", Ui.PURPLE, " " + getString(R.string.episodes_legend_visits));
        legendItem(legend, "|", Ui.ORANGE, " " + getString(R.string.episodes_legend_now));
        TextView summary = text("", 12, Ui.GRAY, false);
        summary.setText(legend);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        summaryParams.topMargin = dp(6);
        card.addView(summary, summaryParams);
    }

    /**
     * Items are separated by three spaces. Only the marker character is coloured; the label keeps
     * the TextView's grey.
     */
    private void legendItem(SpannableStringBuilder target, String marker, int color, String value) {
        if (target.length() > 0) target.append("   ");
        int start = target.length();
        target.append(marker);
        target.setSpan(new ForegroundColorSpan(color), start, target.length(), 0);
        target.append(value);
    }

    /**
     * Returns the common range when every window has the same one, or "" when they differ, which
     * makes the legend use its generic label. No windows gives the "any time" text, and a window
     * whose start equals its end reads as all day.
     */
    private String windowSummary() {
        JSONArray source = windows();
        if (source.length() == 0) return getString(R.string.episodes_any_time);
        String first = null;
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            String range = EpisodeWindows.start(item) == EpisodeWindows.end(item) ?
                    getString(R.string.episodes_all_day) :
                    EpisodeWindows.time(EpisodeWindows.start(item)) + "–" +
                            endClock(EpisodeWindows.end(item));
            if (first == null) first = range;
            else if (!first.equals(range)) return "";
        }
        return first == null ? "" : first;
    }

    /**
     * One or two equal-width 46 dp buttons in a row. When second is null, the first takes the full
     * width.
     */
    private void pair(LinearLayout parent, String first, Runnable firstAction, String second,
            Runnable secondAction) {
        LinearLayout line = row();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        parent.addView(line, params);
        line.addView(secondary(first, firstAction), new LinearLayout.LayoutParams(0, dp(46), 1));
        if (second != null) {
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, dp(46), 1);
            right.leftMargin = dp(8);
            line.addView(secondary(second, secondAction), right);
        }
    }

    /**
     * Follows the same busy rules as button(): the disabled look is taken from busy when built,
     * and busy is checked again on click.
     */
    private TextView secondary(String value, Runnable action) {
        TextView view = text(value, 14, Ui.TEXT, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setBackground(surface(Ui.CARD2, Ui.CARD2, 12));
        view.setEnabled(!busy);
        view.setAlpha(busy ? .45f : 1);
        view.setOnClickListener(v -> { if (!busy) action.run(); });
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        return view;
    }

    /**
     * Builds a tappable row with title, subtitle and chevron. The ripple has no content drawable,
     * so the row stays transparent until pressed. The spoken description joins title and subtitle.
     * A 1-pixel divider follows only when asked.
     */
    private void navRow(LinearLayout parent, String title, String subtitle, Runnable action,
            boolean divider) {
        LinearLayout line = row();
        line.setPadding(dp(14), dp(13), dp(10), dp(13));
        line.setMinimumHeight(dp(60));
        LinearLayout labels = column();
        labels.addView(text(title, 15, Ui.TEXT, true));
        TextView secondaryText = text(subtitle, 12, Ui.GRAY, false);
        secondaryText.setPadding(0, dp(2), 0, 0);
        labels.addView(secondaryText);
        line.addView(labels, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        line.addView(icon(R.drawable.ic_chevron_right, Ui.GRAY, 0), new LinearLayout.LayoutParams(
                dp(22), dp(22)));
        line.setBackground(new RippleDrawable(ColorStateList.valueOf(Ui.RIPPLE), null,
                shape(Color.WHITE, 18, Color.WHITE)));
        line.setFocusable(true);
        line.setContentDescription(title + ", " + subtitle);
        line.setOnClickListener(v -> { if (!busy) action.run(); });
        parent.addView(line);
        if (divider) {
            View separator = new View(requireContext());
            separator.setBackgroundColor(Ui.LINE);
            parent.addView(separator, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * Result of TripActions.homeRun over upcoming runs. While it is null, the current-trip row
     * falls back to the current-orders list.
     */
    private JSONObject currentRun;

    /**
     * Sends two requests in parallel outside request(), so they never set busy or show the error
     * card. The orders filter uses service_id, not worker_service_id, and the selected class is
     * then filtered on the client. Both replies re-render home only when it is showing and idle,
     * restoring the scroll offset after clear() reset it.
     */
    private void loadCurrentOrders() {
        if (selected == null) return;
        int expected = generation;
        int expectedService = workerServiceId();
        String expectedSession = session();
        if (expectedSession.isEmpty()) return;
        // Failures of these background fetches are ignored.
        api.request("GET", "/api/pooling/runs?scope=upcoming", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // The runs request is not tied to a service, so unlike the orders reply below it
                // is not rejected when the selected service changed.
                if (shell == null || expected != generation || !sessionMatches(expectedSession)) return;
                JSONObject data = response.optJSONObject("data");
                currentRun = TripActions.homeRun((data == null ? response : data)
                        .optJSONArray("items"), System.currentTimeMillis());
                if ("home".equals(page) && !busy) {
                    int scrollY = scroll.getScrollY();
                    renderHome();
                    // Posted so the scroll happens after the rebuilt views are laid out.
                    scroll.post(() -> { if (shell != null) scroll.scrollTo(0, scrollY); });
                }
            }

            @Override public void onError(String message) {}
        });
        api.request("GET", "/api/orders/current?limit=50&offset=0" +
                "&filters[services][0]=" + selected.optInt("service_id"), null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A service switch while this was in flight would otherwise put another service's
                // orders on the page.
                if (shell == null || expected != generation || !sessionMatches(expectedSession) ||
                        expectedService != workerServiceId()) return;
                JSONObject data = response.optJSONObject("data");
                JSONArray source = (data == null ? response : data).optJSONArray("items");
                JSONArray matching = new JSONArray();
                if (source != null) {
                    for (int index = 0; index < source.length(); index++) {
                        JSONObject item = source.optJSONObject(index);
                        if (item != null && belongsToSelectedClass(item)) matching.put(item);
                    }
                }
                currentOrders = matching;
                // Re-render the home page only when it is showing and idle, keeping the scroll position.
                if ("home".equals(page) && !busy) {
                    int scrollY = scroll.getScrollY();
                    renderHome();
                    scroll.post(() -> { if (shell != null) scroll.scrollTo(0, scrollY); });
                }
            }

            @Override
            public void onError(String message) {}
        });
    }

    /**
     * Turns availability off on the server. Only after that succeeds does it remember locally when
     * to resume: one hour ahead, or until tomorrow, as computed by AvailabilityPause.resumeAt. It
     * then reloads availability. The service id is captured at click time, so the pause is stored
     * for the service that was switched off.
     */
    private void pause(boolean untilTomorrow) {
        if (!manageable()) return;
        int service = workerServiceId();
        withAvailabilityPermission(() -> {
            busy = true;
            renderHome();
            request("POST", "/api/workday/availability",
                    EpisodeWindows.toggleBody(service, false), response -> {
                        AvailabilityPause.of(app).remember(service,
                                AvailabilityPause.resumeAt(System.currentTimeMillis(),
                                        untilTomorrow, zone));
                        loadAvailability();
                    });
        });
    }

    /**
     * Forgets any remembered pause before posting, whatever the server reply turns out to be.
     * Success reloads availability; failure shows the error card.
     */
    private void setAvailable(boolean available) {
        int service = workerServiceId();
        withAvailabilityPermission(() -> {
            AvailabilityPause.of(app).forget(service);
            busy = true;
            renderHome();
            request("POST", "/api/workday/availability",
                    EpisodeWindows.toggleBody(service, available),
                    response -> loadAvailability());
        });
    }

    /**
     * Lists every service, marking status 2 as awaiting approval, with the current one checked by
     * identity. A choice made after the view, session or busy state changed is ignored. Choosing
     * the service already selected does nothing.
     */
    private void showServiceSelector() {
        String[] names = new String[services.size()];
        int current = -1;
        for (int index = 0; index < services.size(); index++) {
            JSONObject item = services.get(index);
            names[index] = serviceName(item) + (item.optInt("status", 1) == 2 ?
                    " · " + getString(R.string.episodes_awaiting_approval) : "");
            if (item == selected) current = index;
        }
        String expectedSession = session();
        int expected = generation;
        new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                .setTitle(R.string.episodes_choose_service)
                .setSingleChoiceItems(names, current, (dialog, which) -> {
                    dialog.dismiss();
                    if (shell == null || expected != generation ||
                            !sessionMatches(expectedSession) || busy) return;
                    JSONObject next = services.get(which);
                    if (next != selected) {
                        selected = next;
                        loadAvailability();
                    }
                })
                .setNegativeButton(R.string.episodes_cancel, null)
                .show();
    }

    /**
     * Prefers the class icon URL and falls back to the service icon URL. Only https URLs are
     * loaded. The bitmap is applied only if the view generation and session still match.
     */
    private void loadServiceIcon(ImageView view, JSONObject item) {
        JSONObject icon = item.optJSONObject("class_icon");
        String url = icon == null ? "" : icon.optString("url", "");
        if (url.isEmpty()) {
            icon = item.optJSONObject("service_icon");
            url = icon == null ? "" : icon.optString("url", "");
        }
        if (!url.startsWith("https://")) return;
        int expected = generation;
        String expectedSession = session();
        ImageUtils.LoadImage(url).NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
            @Override protected Void run(TaskResult<Bitmap> result) {
                if (shell == null || expected != generation || !sessionMatches(expectedSession)) return null;
                if (result.isComplete() && result.getResult() != null) {
                    view.setImageBitmap(result.getResult());
                }
                return null;
            }
        });
    }

    /**
     * Switching on goes straight to setAvailable. Switching off asks first, and the confirmation
     * is ignored if the view, the session or the selected service changed while the dialog was
     * open.
     */
    private void confirmToggle(boolean available) {
        if (!manageable()) return;
        if (available) {
            setAvailable(true);
            return;
        }
        int service = workerServiceId();
        int expected = generation;
        String expectedSession = session();
        new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                .setTitle(available ? R.string.episodes_set_available_title :
                        R.string.episodes_set_unavailable_title)
                .setMessage(available ? R.string.episodes_set_available_message :
                        R.string.episodes_set_unavailable_message)
                .setNegativeButton(R.string.episodes_cancel, null)
                .setPositiveButton(available ? R.string.episodes_set_available :
                        R.string.episodes_set_unavailable, (dialog, which) -> {
                    if (shell == null || expected != generation || !sessionMatches(expectedSession) ||
                            service != workerServiceId()) return;
                    setAvailable(available);
                })
                .show();
    }

    /**
     * Lists the selected days Monday first, with Sunday (0) last, joined by ", ".
     */
    private String daysLabel(JSONObject window) {
        StringBuilder result = new StringBuilder();
        for (int day : new int[]{1, 2, 3, 4, 5, 6, 0}) {
            if (EpisodeWindows.includesDay(window, day)) {
                if (result.length() > 0) result.append(", ");
                result.append(getString(DAY_SHORT[day]));
            }
        }
        return result.toString();
    }

    /**
     * Slot windows show their range_* bounds, falling back to start/end, together with slot and
     * break minutes. For interval windows, equal start and end means all day, and an end before
     * the start is marked as the next day. For example, start 1320 and end 360 gives the next-day
     * form.
     */
    private String windowLabel(JSONObject window) {
        int start = window.optInt("start_minute");
        int end = window.optInt("end_minute");
        if (EpisodeWindows.isSlot(window)) {
            return getString(R.string.episodes_window_slots, EpisodeWindows.time(
                    window.optInt("range_start_minute", start)) + " – " +
                    EpisodeWindows.time(window.optInt("range_end_minute", end)),
                    window.optInt("slot_minutes"), window.optInt("break_minutes"));
        }
        String range = EpisodeWindows.time(start) + " – " + EpisodeWindows.time(end);
        if (start == end) return getString(R.string.episodes_all_day_title);
        return end < start ? getString(R.string.episodes_next_day, range) : range;
    }

    /**
     * Works on a copy so cancelling leaves `availability` untouched. The enabled draft is read
     * from the availability response only, with false as its fallback. The session is recorded so
     * edits stop if it changes.
     */
    private void openEditor() {
        if (!manageable() || !extended()) return;
        draft = EpisodeWindows.copy(availability.optJSONArray("windows"));
        enabledDraft = bool(availability, "availability_enabled", false);
        dirty = false;
        editorSid = session();
        page = "windows";
        scroll.scrollTo(0, 0);
        renderEditor();
    }

    /**
     * Rebuilds the whole editor after every change, then restores the scroll offset. Losing manage
     * permission drops the draft's dirty state and returns home. The chip shows the service name
     * without a selector action.
     */
    private void renderEditor() {
        if (!manageable()) {
            dirty = false;
            page = "home";
            renderHome();
            return;
        }
        int scrollY = scroll.getScrollY();
        clear(getString(R.string.episodes_working_hours),
                TripData.value(selected, "service_name", getString(R.string.episodes_service)), null);
        LinearLayout switchCard = card(content);
        LinearLayout switchLine = row();
        switchLine.addView(text(getString(R.string.episodes_available_for_visits), 15,
                Ui.TEXT, true), new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ToggleSwitch toggle = new ToggleSwitch(requireContext());
        toggle.setChecked(enabledDraft);
        toggle.setEnabled(!busy);
        toggle.setContentDescription(getString(R.string.episodes_available_for_visits));
        // Flips only the draft flag. The server changes only when Save is confirmed.
        toggle.setOnClickListener(v -> { if (!busy) { enabledDraft = !enabledDraft; dirty = true; renderEditor(); } });
        switchLine.addView(toggle);
        switchCard.addView(switchLine);

        if (draft.length() == 0) line(switchCard, getString(R.string.episodes_no_windows_hint), Ui.GRAY);
        for (int index = 0; index < draft.length(); index++) {
            JSONObject item = draft.optJSONObject(index);
            if (item != null) windowCard(item, index);
        }

        TextView add = text(getString(draft.length() == 0 ? R.string.episodes_add_window :
                R.string.episodes_add_window_example), 14, Ui.PURPLE_SOFT, true);
        add.setGravity(Gravity.CENTER);
        add.setMinHeight(dp(52));
        GradientDrawable dash = new GradientDrawable();
        dash.setCornerRadius(dp(14));
        // A dashed 1 dp border: 5 dp dashes with 4 dp gaps.
        dash.setStroke(dp(1), Ui.BORDER, dp(5), dp(4));
        add.setBackground(dash);
        add.setOnClickListener(v -> {
            // Checks the page and the editor session itself, because this view can still receive a
            // click after the session changed.
            if (!busy && "windows".equals(page) && sessionMatches(editorSid)) {
                draft.put(EpisodeWindows.interval());
                dirty = true;
                renderEditor();
            }
        });
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addParams.bottomMargin = dp(16);
        content.addView(add, addParams);

        // The button is placed with the usual top margin and then has it removed, since the footer
        // already adds padding.
        saveButton = button(footer, "", true, this::saveWindows);
        LinearLayout.LayoutParams saveParams =
                (LinearLayout.LayoutParams) saveButton.getLayoutParams();
        saveParams.topMargin = 0;
        saveButton.setLayoutParams(saveParams);
        updateSaveLabel();

        // Rebuilding the editor keeps the previous scroll position.
        scroll.post(() -> { if (shell != null) scroll.scrollTo(0, scrollY); });
    }

    /**
     * The label summary is chosen in order: availability off, no windows ("any time"), one window
     * as its days and range, or a window count. The button works only when the draft is dirty and
     * nothing is running.
     */
    private void updateSaveLabel() {
        if (saveButton == null) return;
        String summary = !enabledDraft ? getString(R.string.episodes_save_unavailable) :
                draft.length() == 0 ? getString(R.string.episodes_any_time) :
                        draft.length() == 1 ? WeekBars.days(draft) + " " +
                                (EpisodeWindows.start(draft.optJSONObject(0)) == EpisodeWindows.end(draft.optJSONObject(0)) ?
                                        getString(R.string.episodes_all_day) :
                                        EpisodeWindows.time(EpisodeWindows.start(draft.optJSONObject(0))) + "–" +
                                                endClock(EpisodeWindows.end(draft.optJSONObject(0)))) :
                                getString(R.string.episodes_windows_count, draft.length());
        saveButton.setText(getString(R.string.episodes_save_what, summary));
        saveButton.setEnabled(!busy && dirty);
        saveButton.setAlpha(!busy && dirty ? 1f : .45f);
    }

    /**
     * Every control edits `window` in place inside `draft`. Each handler calls canEditWindow
     * first, because the card can outlive a rebuild or a session change.
     */
    private void windowCard(JSONObject window, int index) {
        LinearLayout card = card(content);
        LinearLayout header = row();
        header.addView(text(getString(R.string.episodes_window_number, index + 1), 15, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView remove = text(getString(R.string.episodes_remove), 13, Ui.RED_TEXT, false);
        remove.setPadding(dp(10), dp(6), 0, dp(6));
        remove.setContentDescription(getString(R.string.episodes_remove_window_cd,
                index + 1));
        remove.setOnClickListener(v -> {
            // Checked both before showing the dialog and again on confirm. The window is then
            // removed by identity, not by its captured index.
            if (!canEditWindow(window)) return;
            new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                    .setTitle(R.string.episodes_remove_window_title)
                    .setNegativeButton(R.string.episodes_cancel, null)
                    .setPositiveButton(R.string.episodes_remove, (d, w) -> {
                        if (!canEditWindow(window)) return;
                        for (int position = 0; position < draft.length(); position++) {
                            if (draft.optJSONObject(position) == window) {
                                draft.remove(position);
                                break;
                            }
                        }
                        dirty = true;
                        renderEditor();
                    })
                    .show();
        });
        header.addView(remove);
        card.addView(header);

        LinearLayout days = row();
        LinearLayout.LayoutParams daysParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        daysParams.topMargin = dp(10);
        card.addView(days, daysParams);
        // Monday-first column order, with Sunday (0) last. Each cell toggles its own weekday
        // number.
        int[] order = {1, 2, 3, 4, 5, 6, 0};
        for (int column = 0; column < order.length; column++) {
            int day = order[column];
            boolean selected = EpisodeWindows.includesDay(window, day);
            TextView cell = text(getString(DAY_LETTER[day]), 13, selected ? Ui.ORANGE : Ui.GRAY, true);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(surface(selected ? Ui.alpha(Ui.ORANGE, 46) : Ui.CARD2,
                    selected ? Ui.ORANGE : Ui.BORDER, 10));
            cell.setContentDescription(getString(selected ? R.string.episodes_selected_cd :
                    R.string.episodes_not_selected_cd, getString(DAY_FULL[day])));
            cell.setOnClickListener(v -> toggleDay(window, day));
            LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(
                    0, dp(40), 1);
            if (column > 0) dayParams.leftMargin = dp(5);
            days.addView(cell, dayParams);
        }

        boolean slots = EpisodeWindows.isSlot(window);
        LinearLayout mode = row();
        mode.setPadding(dp(3), dp(3), dp(3), dp(3));
        mode.setBackground(shape(Ui.CARD2, 11, Ui.CARD2));
        LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        modeParams.topMargin = dp(12);
        card.addView(mode, modeParams);
        for (int segment = 0; segment < 2; segment++) {
            // Segment 0 is interval and segment 1 is slots. A segment is highlighted when it
            // matches the window's current mode.
            boolean selected = (segment == 1) == slots;
            String value = getString(segment == 0 ? R.string.episodes_interval : R.string.episodes_slots);
            TextView choice = text(value, 13, selected ? Ui.TEXT : Ui.GRAY, true);
            choice.setGravity(Gravity.CENTER);
            choice.setBackground(selected ? shape(Ui.BORDER, 9, Ui.BORDER) : null);
            choice.setContentDescription(selected ? getString(R.string.episodes_selected_cd,
                    value) : value);
            boolean slotChoice = segment == 1;
            choice.setOnClickListener(v -> {
                if (canEditWindow(window) && EpisodeWindows.isSlot(window) != slotChoice) {
                    EpisodeWindows.setSlotMode(window, slotChoice);
                    dirty = true;
                    renderEditor();
                }
            });
            mode.addView(choice, new LinearLayout.LayoutParams(0, dp(36), 1));
        }

        // Slot windows edit range_start_minute/range_end_minute and interval windows edit
        // start_minute/end_minute. The displayed times always come from EpisodeWindows.start/end.
        String start = slots ? "range_start_minute" : "start_minute";
        String end = slots ? "range_end_minute" : "end_minute";
        LinearLayout times = row();
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeParams.topMargin = dp(14);
        card.addView(times, timeParams);
        TextView left = bigTime(EpisodeWindows.time(EpisodeWindows.start(window)),
                getString(R.string.episodes_start_time), () -> editTime(window, start));
        times.addView(left);
        TextView span = text(spanText(window), 13, Ui.GRAY, true);
        span.setGravity(Gravity.CENTER);
        times.addView(span, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView right = bigTime(endClock(EpisodeWindows.end(window)), getString(R.string.episodes_end_time),
                () -> editTime(window, end));
        times.addView(right);

        // During a drag only the labels and save button update; the whole editor is rebuilt when
        // the drag finishes. pointerEdited records whether this gesture changed anything, so a
        // touch that moves nothing does not rebuild. When editing is not allowed the slider snaps
        // back.
        RangeSlider slider = new RangeSlider(requireContext());
        slider.setRange(EpisodeWindows.start(window), EpisodeWindows.end(window));
        slider.setEnabled(!busy);
        final boolean[] pointerEdited = {false};
        slider.setListener((from, to, finished) -> {
            if (!canEditWindow(window)) {
                slider.setRange(EpisodeWindows.start(window), EpisodeWindows.end(window));
                return;
            }
            if (from != EpisodeWindows.start(window) || to != EpisodeWindows.end(window)) {
                pointerEdited[0] = true;
                put(window, start, from);
                put(window, end, to);
                dirty = true;
            }
            if (pointerEdited[0]) {
                left.setText(EpisodeWindows.time(from));
                right.setText(endClock(to));
                span.setText(spanText(window));
                updateSaveLabel();
                if (finished) {
                    pointerEdited[0] = false;
                    renderEditor();
                }
            }
        });
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sliderParams.topMargin = dp(4);
        card.addView(slider, sliderParams);
        LinearLayout ruler = row();
        ruler.setPadding(dp(8), 0, dp(8), 0);
        for (int hour = 0; hour < 5; hour++) {
            // Five marks at hours 00, 06, 12, 18 and 24, spread evenly under the slider.
            TextView mark = text(String.format(Locale.US, "%02d", hour * 6), 11, Ui.GRAY, false);
            mark.setGravity(hour == 0 ? Gravity.START : hour == 4 ? Gravity.END : Gravity.CENTER);
            ruler.addView(mark, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        card.addView(ruler);

        if (slots) {
            // The slot length has a minimum of 1 and the break a minimum of 0. The buttons show 60
            // and 0 when the keys are missing.
            pair(card, getString(R.string.episodes_slot_minutes, window.optInt("slot_minutes", 60)),
                    () -> editMinutes(window, "slot_minutes", getString(R.string.episodes_slot_duration), 1),
                    getString(R.string.episodes_break_minutes, window.optInt("break_minutes", 0)),
                    () -> editMinutes(window, "break_minutes", getString(R.string.episodes_break_between), 0));
            line(card, getString(R.string.episodes_slots_hint), Ui.GRAY);
        }
        if (EpisodeWindows.start(window) == EpisodeWindows.end(window)) {
            line(card, getString(slots ? R.string.episodes_slots_same_time :
                    R.string.episodes_same_time_all_day), Ui.GRAY);
        } else if (EpisodeWindows.end(window) < EpisodeWindows.start(window)) {
            line(card, getString(R.string.episodes_ends_next_day), Ui.GRAY);
        }
    }

    /**
     * Values of 1440 or more show as "24:00", so an end at midnight is not shown as 00:00.
     */
    private static String endClock(int minute) {
        return minute >= 1440 ? "24:00" : EpisodeWindows.time(minute);
    }

    /**
     * Length of the window, wrapping past midnight. For example, 1320 to 360 gives 360 + 1440 −
     * 1320 = 480, so 8 h; 540 to 1050 gives 510, so 8 h 30 min. Equal start and end reads as all
     * day.
     */
    private String spanText(JSONObject window) {
        int start = EpisodeWindows.start(window);
        int end = EpisodeWindows.end(window);
        if (start == end) return getString(R.string.episodes_all_day);
        int minutes = end > start ? end - start : end + 1440 - start;
        int leftover = minutes % 60;
        return leftover == 0 ? getString(R.string.episodes_span_h, minutes / 60) :
                getString(R.string.episodes_span_h_min, minutes / 60, leftover);
    }

    private TextView bigTime(String value, String field, Runnable action) {
        TextView view = text(value, 22, Ui.TEXT, true);
        view.setPadding(dp(4), dp(2), dp(4), dp(2));
        view.setContentDescription(getString(R.string.episodes_time_cd, field, value));
        view.setOnClickListener(v -> { if (!busy) action.run(); });
        return view;
    }

    /**
     * Builds a new days list in 0..6 order with one day flipped. If the result would be empty it
     * shows a message instead, so every window keeps at least one day.
     */
    private void toggleDay(JSONObject window, int day) {
        if (!canEditWindow(window)) return;
        JSONArray next = new JSONArray();
        for (int value = 0; value < 7; value++) {
            boolean current = EpisodeWindows.includesDay(window, value);
            if ((value == day) ? !current : current) next.put(value);
        }
        if (next.length() == 0) {
            new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                    .setTitle(R.string.episodes_one_day_title)
                    .setMessage(R.string.episodes_one_day_message)
                    .setPositiveButton(R.string.episodes_ok, null).show();
            return;
        }
        put(window, "days_of_week", next);
        dirty = true;
        renderEditor();
    }

    /**
     * Allows edits only while the view exists, nothing is running, managing is allowed, the editor
     * is showing, the session is unchanged and the window is still in `draft` by identity. That
     * last check stops a card from an earlier render from editing a window that was removed or
     * replaced.
     */
    private boolean canEditWindow(JSONObject window) {
        if (shell == null || busy || !manageable() || !"windows".equals(page) ||
                !sessionMatches(editorSid)) return false;
        for (int index = 0; index < draft.length(); index++) {
            if (draft.optJSONObject(index) == window) return true;
        }
        return false;
    }

    /**
     * The Apply handler is installed after the dialog is shown and replaces the default one that
     * always closes it, so invalid input keeps the dialog open with an error. For example, with
     * minimum 1, entering "0" or non-digits shows the error and nothing is stored.
     */
    private void editMinutes(JSONObject window, String key, String title, int minimum) {
        if (!canEditWindow(window)) return;
        EditText field = new EditText(requireContext());
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setSingleLine(true);
        field.setTextColor(Ui.TEXT);
        field.setText(String.valueOf(window.optInt(key, minimum)));
        field.selectAll();
        LinearLayout holder = column();
        holder.setPadding(dp(24), dp(12), dp(24), 0);
        holder.addView(field);
        line(holder, getString(R.string.episodes_minutes_minimum, minimum), Ui.GRAY);
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                .setTitle(title).setView(holder)
                .setNegativeButton(R.string.episodes_cancel, null)
                .setPositiveButton(R.string.episodes_apply, null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!canEditWindow(window)) { dialog.dismiss(); return; }
            try {
                int value = Integer.parseInt(field.getText().toString().trim());
                if (value < minimum) throw new NumberFormatException();
                put(window, key, value);
                dirty = true;
                dialog.dismiss();
                renderEditor();
            } catch (NumberFormatException invalid) {
                field.setError(getString(R.string.episodes_minutes_error, minimum));
            }
        }));
        dialog.show();
    }

    private void editTime(JSONObject window, String key) {
        if (!canEditWindow(window)) return;
        int minute;
        // Range keys start the picker from the window's effective start or end; other keys read
        // the raw value.
        if (key.startsWith("range_")) {
            minute = key.contains("start") ? EpisodeWindows.start(window) :
                    EpisodeWindows.end(window);
        } else {
            minute = window.optInt(key);
        }
        // Wraps the minute into 0..1439 for the picker. For example, 1440 becomes 0 and −60
        // becomes 1380. Values picked are stored as hour*60+minute, so 24:00 itself cannot be
        // chosen here.
        minute = ((minute % 1440) + 1440) % 1440;
        new TimePickerDialog(requireContext(), Ui.alertTheme(), (view, hour, minutes) -> {
            if (!canEditWindow(window)) return;
            put(window, key, hour * 60 + minutes);
            dirty = true;
            renderEditor();
        }, minute / 60, minute % 60, true).show();
    }

    /**
     * JSONObject.put declares a checked JSONException, for example for a non-finite number. It is
     * rethrown unchecked so callers need no try block.
     */
    private void put(JSONObject target, String key, Object value) {
        try { target.put(key, value); }
        catch (Exception impossible) { throw new IllegalArgumentException(impossible); }
    }

    /**
     * Runs EpisodeWindows.validationError first, and a non-null message blocks the save. It then
     * asks for confirmation, rejects a confirm if the view, session or service changed, re-checks
     * permission, and posts the enabled flag with the whole draft. Success clears `dirty` and
     * reloads availability, which returns to the home page.
     */
    private void saveWindows() {
        if (!manageable() || !extended() || !dirty) return;
        String validation = EpisodeWindows.validationError(draft);
        if (validation != null) {
            new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                    .setTitle(R.string.episodes_check_hours)
                    .setMessage(validation)
                    .setPositiveButton(R.string.episodes_ok, null).show();
            return;
        }
        int service = workerServiceId();
        int expected = generation;
        String expectedSession = session();
        new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                .setTitle(R.string.episodes_save_title)
                .setMessage(getString(R.string.episodes_save_message, serviceName(selected)))
                .setNegativeButton(R.string.episodes_keep_editing, null)
                .setPositiveButton(R.string.episodes_save, (dialog, which) -> {
                    if (shell == null || expected != generation || !sessionMatches(expectedSession) ||
                            service != workerServiceId()) return;
                    withAvailabilityPermission(() -> {
                        busy = true;
                        renderEditor();
                        request("POST", "/api/workday/availability",
                                EpisodeWindows.saveBody(service, enabledDraft, draft), ignored -> {
                                    dirty = false;
                                    loadAvailability();
                                });
                    });
                }).show();
    }

    /**
     * A reset starts from offset 0 with an empty list and a loading line; otherwise the next page
     * is appended. For example, a page of 50 raw items of which 30 match the class adds 30 orders,
     * moves offset to 50 and sets moreOrders.
     */
    private void loadOrders(boolean reset) {
        if (selected == null) return;
        busy = true;
        error = null;
        page = "orders";
        if (reset) {
            offset = 0;
            orders = new JSONArray();
            clear(getString(R.string.episodes_title));
            line(content, getString(R.string.episodes_loading_work), Ui.GRAY);
        }
        int service = selected.optInt("service_id");
        request("GET", "/api/orders/" + filter + "?limit=50&offset=" + offset +
                "&filters[services][0]=" + service, null, data -> {
            JSONArray source = data.optJSONArray("items");
            if (source != null) {
                for (int index = 0; index < source.length(); index++) {
                    JSONObject item = source.optJSONObject(index);
                    if (item != null && belongsToSelectedClass(item)) orders.put(item);
                }
            }
            offset += source == null ? 0 : source.length();
            busy = false;
            // A page of fewer than 50 items, or no items array, ends paging.
            moreOrders = source != null && source.length() == 50;
            renderOrders();
        });
    }

    /**
     * A selected class id of 0 or missing accepts every order. Otherwise the order's class_id must
     * equal it.
     */
    private boolean belongsToSelectedClass(JSONObject order) {
        int selectedClass = selected.optInt("class_id");
        return selectedClass == 0 || order.optInt("class_id") == selectedClass;
    }

    /**
     * Builds the list from the cached `orders` without fetching. Tabs switch the filter and reload
     * from the start. Each card opens the detail page, and "load more" appears in the footer only
     * while moreOrders is set.
     */
    private void renderOrders() {
        clear(getString(R.string.episodes_title));
        line(content, serviceName(selected), Ui.GRAY);
        LinearLayout switcher = row();
        LinearLayout.LayoutParams switcherParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        switcherParams.topMargin = dp(16);
        switcherParams.bottomMargin = dp(20);
        content.addView(switcher, switcherParams);
        for (String tab : new String[]{"current", "history"}) {
            TextView tabView = text(getString("current".equals(tab) ? R.string.episodes_tab_current :
                    R.string.episodes_tab_history), 14, filter.equals(tab) ? Color.WHITE : Ui.TEXT, true);
            tabView.setGravity(Gravity.CENTER);
            tabView.setMinHeight(dp(48));
            tabView.setBackground(surface(filter.equals(tab) ? Ui.ORANGE : Ui.CARD,
                    filter.equals(tab) ? Ui.ORANGE : Ui.BORDER, 12));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if ("history".equals(tab)) tabParams.leftMargin = dp(12);
            switcher.addView(tabView, tabParams);
            tabView.setOnClickListener(v -> {
                if (!busy) { filter = tab; loadOrders(true); }
            });
        }
        if (orders.length() == 0) {
            LinearLayout empty = card(content);
            empty.addView(text(getString("history".equals(filter) ?
                    R.string.episodes_no_previous_work : R.string.episodes_no_current_work), 18, Ui.TEXT, true));
            line(empty, getString(R.string.episodes_no_work_hint), Ui.GRAY);
        }
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.optJSONObject(index);
            if (order == null) continue;
            LinearLayout card = card(content);
            LinearLayout header = row();
            header.addView(text(getString(R.string.episodes_order_label, order.optInt("id"),
                    client(order)), 18, Ui.TEXT, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            header.addView(icon(R.drawable.ic_chevron_right, Ui.GRAY, 0),
                    new LinearLayout.LayoutParams(dp(24), dp(24)));
            card.addView(header);
            line(card, status(order.optInt("status")), Ui.ORANGE);
            String arrival = arrival(order);
            if (!arrival.isEmpty()) line(card, arrival, Ui.GRAY);
            String route = addresses(order);
            if (!route.isEmpty()) line(card, route, Ui.GRAY);
            card.setBackground(surface(Ui.CARD, Ui.BORDER, 18));
            card.setFocusable(true);
            card.setOnClickListener(v -> { if (!busy) openOrder(order.optInt("id")); });
        }
        if (moreOrders) {
            button(footer, getString(R.string.episodes_load_more), false, () -> loadOrders(false));
        }
    }

    /**
     * Uses the same lookup as arrivalMs, but formats with the default locale and the formatter's
     * own default time zone. A missing or non-positive time gives "", and callers then skip the
     * line.
     */
    private String arrival(JSONObject order) {
        Object value = order.opt("arrival");
        if (value == null || value == JSONObject.NULL) {
            JSONObject timings = order.optJSONObject("timings");
            value = timings == null ? null : timings.opt("arrival");
        }
        long time = TripData.timestamp(value);
        return time <= 0 ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm",
                Locale.getDefault()).format(new Date(time));
    }

    /**
     * Tries client_name, then client.name, and falls back to the generic episode label.
     */
    private String client(JSONObject order) {
        String result = order.optString("client_name", "");
        JSONObject client = order.optJSONObject("client");
        if (result.isEmpty() && client != null) result = client.optString("name", "");
        return result.isEmpty() ? getString(R.string.episodes_episode) : result;
    }

    /**
     * Unlisted status values are shown through the "other" string with the raw number.
     */
    private String status(int value) {
        switch (value) {
            case 3: return getString(R.string.episodes_status_scheduled);
            case 7: return getString(R.string.episodes_status_confirmed);
            case 8: return getString(R.string.episodes_status_on_the_way);
            case 9: return getString(R.string.episodes_status_arrived);
            case 10: return getString(R.string.episodes_status_in_progress);
            case 11: return getString(R.string.episodes_status_payment);
            case 12: return getString(R.string.episodes_status_completed);
            default: return getString(R.string.episodes_status_other, value);
        }
    }

    private String addresses(JSONObject order) {
        JSONArray source = order.optJSONArray("addresses");
        if (source == null) return "";
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            // Keys are tried in the order address, full_address, name, text; a fallback applies
            // only when a key is absent. A JSON null comes back from optString as the text "null",
            // which is skipped below along with empty values.
            String value = item.optString("address", item.optString("full_address",
                    item.optString("name", item.optString("text", ""))));
            if (value.isEmpty() || "null".equals(value)) continue;
            if (result.length() > 0) result.append("\n");
            result.append(value);
        }
        return result.toString();
    }

    /**
     * Clears any earlier action state. The page switches to detail only when the order arrives; on
     * failure the current page stays and shows the error card.
     */
    private void openOrder(int id) {
        orderActionMessage = null;
        resultNeedsRefresh = false;
        busy = true;
        request("GET", "/api/orders/" + id, null, order -> {
            busy = false;
            openedOrder = order;
            page = "detail";
            renderDetail();
        });
    }

    /**
     * Shows the order's fields that are present. The footer depends on state: a refresh button
     * while resultNeedsRefresh is set, otherwise the next-step button when EpisodeRules.canAdvance
     * allows it, otherwise a payment note for status 11. A back-to-list button is always added
     * last.
     */
    private void renderDetail() {
        clear(getString(R.string.episodes_detail_title, openedOrder.optInt("id")));
        LinearLayout card = card(content);
        card.addView(text(client(openedOrder), 22, Ui.TEXT, true));
        line(card, status(openedOrder.optInt("status")), Ui.ORANGE);
        String arrival = arrival(openedOrder);
        if (!arrival.isEmpty()) line(card, getString(R.string.episodes_scheduled_at, arrival), Ui.TEXT);
        int duration = openedOrder.optInt("duration_minutes");
        if (duration > 0) line(card, getString(R.string.episodes_duration, duration), Ui.GRAY);
        String route = addresses(openedOrder);
        if (!route.isEmpty()) line(card, route, Ui.TEXT);
        String description = openedOrder.optString("comment_person", "");
        if (!description.isEmpty() && !"null".equals(description)) line(card, description, Ui.GRAY);
        if (openedOrder.has("cost")) {
            String amount = openedOrder.optString("cost") + " " +
                    openedOrder.optString("currency_sign", "");
            line(card, getString(R.string.episodes_amount, amount), Ui.TEXT);
        }
        JSONObject clientObject = openedOrder.optJSONObject("client");
        if (clientObject != null) {
            String phone = clientObject.optString("phone", "");
            if (!phone.isEmpty() && !"null".equals(phone)) line(card, getString(R.string.episodes_phone, phone), Ui.GRAY);
        }
        if (orderActionMessage != null) line(content, orderActionMessage, Ui.RED_TEXT);
        if (resultNeedsRefresh) {
            // After an attempted action the order must be reloaded before another one is offered.
            button(footer, getString(R.string.episodes_refresh_status), true, this::reloadOrderAfterAction);
        } else if (EpisodeRules.canAdvance(openedOrder.optInt("status"))) {
            button(footer, EpisodeRules.nextLabel(openedOrder.optInt("status")), true,
                    this::confirmAdvance).setEnabled(
                    EpisodeRules.canSubmit(openedOrder.optInt("status"), busy,
                            resultNeedsRefresh));
        } else if (openedOrder.optInt("status") == 11) {
            line(content, getString(R.string.episodes_payment_required), Ui.GRAY);
        }
        button(footer, getString(R.string.episodes_back_to_list), false, () -> {
            page = "orders";
            renderOrders();
        });
    }

    /**
     * The title is the next step's label followed by "?". Confirming goes to advanceEpisode, which
     * checks the state again.
     */
    private void confirmAdvance() {
        int status = openedOrder.optInt("status");
        if (!EpisodeRules.canSubmit(status, busy, resultNeedsRefresh)) return;
        new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                .setTitle(EpisodeRules.nextLabel(status) + "?")
                .setMessage(getString(R.string.episodes_advance_message, openedOrder.optInt("id"),
                        client(openedOrder)))
                .setNegativeButton(R.string.episodes_cancel, null)
                .setPositiveButton(R.string.episodes_continue, (dialog, which) -> advanceEpisode()).show();
    }

    private void advanceEpisode() {
        // Re-check before posting: the confirmation dialog may outlive an earlier action.
        if (!EpisodeRules.canSubmit(openedOrder.optInt("status"), busy, resultNeedsRefresh)) return;
        // Sent outside request() so a failure stays on the detail page as a message instead of the
        // error card.
        int orderId = openedOrder.optInt("id");
        int expected = generation;
        String expectedSession = session();
        busy = true;
        // Set before posting, so whatever happens to the reply, only a refresh is offered until
        // the order is read again.
        resultNeedsRefresh = true;
        orderActionMessage = null;
        renderDetail();
        api.request("POST", "/api/orders/" + orderId + "/state/next", new JSONObject(), new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (shell == null || expected != generation) return;
                if (!sessionMatches(expectedSession)) { sessionChanged(); return; }
                // Success and failure both reload the order, because the detail page must show the
                // status the server now holds.
                reloadOrderAfterAction();
            }

            @Override
            public void onError(String message) {
                if (shell == null || expected != generation) return;
                if (!sessionMatches(expectedSession)) { sessionChanged(); return; }
                orderActionMessage = message;
                reloadOrderAfterAction();
            }
        });
    }

    /**
     * Ends a detail request whose reply arrived under a different session. The refresh button
     * stays offered, so the order can be read again under the current session.
     */
    private void sessionChanged() {
        // Keeps resultNeedsRefresh set so the only offered action is reading the order again.
        busy = false;
        resultNeedsRefresh = true;
        orderActionMessage = "The connection was re-established. Try again.";
        renderDetail();
    }

    /**
     * Reads the order again and shows it. Success clears the refresh requirement. Failure keeps it
     * and appends a "result unconfirmed" note below any earlier action message. Nothing happens
     * when no order is open.
     */
    private void reloadOrderAfterAction() {
        if (openedOrder == null) return;
        int orderId = openedOrder.optInt("id");
        int expected = generation;
        String expectedSession = session();
        busy = true;
        resultNeedsRefresh = true;
        renderDetail();
        api.request("GET", "/api/orders/" + orderId, null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (shell == null || expected != generation) return;
                if (!sessionMatches(expectedSession)) { sessionChanged(); return; }
                JSONObject order = response.optJSONObject("data");
                openedOrder = order != null ? order : response;
                resultNeedsRefresh = false;
                busy = false;
                renderDetail();
            }

            @Override
            public void onError(String message) {
                if (shell == null || expected != generation) return;
                if (!sessionMatches(expectedSession)) { sessionChanged(); return; }
                busy = false;
                resultNeedsRefresh = true;
                // Earlier text is kept and the new note goes on a new line, so an action error and
                // a reload error both stay visible.
                orderActionMessage = (orderActionMessage == null ? "" : orderActionMessage + "\n") +
                        getString(R.string.episodes_result_unconfirmed, message);
                renderDetail();
            }
        });
    }
}
