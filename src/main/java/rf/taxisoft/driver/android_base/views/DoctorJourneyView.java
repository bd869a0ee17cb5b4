/*
 * Shows one doctor-visit run fetched from the server and lets the driver perform the next allowed
 * step on it. A GET loads the run into `journey`. `render` then draws either the whole journey
 * (map, driver card, stop rail) or a single patient stop, depending on `patientId`. The footer
 * button POSTs the stop's action and replaces `journey` with the response. While resumed, the
 * screen re-fetches every 20 seconds. A `generation` counter and the session id guard every
 * callback against a destroyed view or a changed connection. The `started`/`resumed` flags let a
 * `MapView` created mid-lifecycle catch up to the fragment's state.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.JourneyRail;
import rf.taxisoft.driver.android_base.controls.MapStyle;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.journey.JourneyData;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.TripData;

/**
 * Doctor journey detail. The current node and allowed action decide the controls.
 */
public class DoctorJourneyView extends INavigationItem {

    /**
     * Callback pair used by `request`: `success` receives the response after it has gone through
     * `TripData.data`, and `failure` receives a message that is shown to the user.
     */
    private interface Result {
        void success(JSONObject data);

        void failure(String message);
    }

    /**
     * Delay between polls. Because `schedulePoll` removes the old tick before posting, at most one
     * refresh is ever pending.
     */
    static final long POLL_MS = 20_000L;

    private final int BG = Ui.BG;
    private final int CARD = Ui.CARD;
    private final int TEXT = Ui.TEXT;
    private final int BORDER = Ui.BORDER;
    /**
     * Marker colour for stops that are neither current, passed nor the end node.
     */
    private final int SELECTED = Color.rgb(58, 58, 63);
    private final int GRAY = Ui.GRAY;
    private final int PURPLE = Ui.PURPLE;
    private final int ORANGE = Ui.ORANGE;
    private final int GREEN = Ui.GREEN;
    private final int RED = Ui.RED;
    /**
     * Used for the route polyline and for the inner disc of the car marker.
     */
    private final int ROAD = Ui.BLUE;
    private final int BANNER_BG = Ui.YELLOW_TRACK;
    private final int BANNER_TEXT = Ui.YELLOW_TEXT;

    /**
     * Runs on the main looper, so the tick may touch views directly.
     */
    private final Handler poll = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so `removeCallbacks(tick)` can cancel the pending refresh.
     */
    private final Runnable tick = this::refreshQuietly;

    private ShiftsApi api;
    private LinearLayout shell;
    private LinearLayout headingHost;
    private ScrollView scroll;
    private LinearLayout content;
    private LinearLayout footer;
    private MapView mapView;
    /**
     * The last loaded run, always one with a positive run id. A null value makes `render` call
     * `load` instead of drawing.
     */
    private JSONObject journey;
    private long runId;
    /**
     * Id of the patient stop currently opened. Null shows the whole journey. It is saved across
     * recreation and cleared by back.
     */
    private String patientId;
    /**
     * Title set by `clear`. `headerTitle` falls back to `getTitle` while this is null.
     */
    private String headerText;
    /**
     * Message from the last failed action. It stays above the footer button until the next `act`
     * call or a switch to another run.
     */
    private String actionError;
    /**
     * True while an action POST is in flight. It blocks a second `act`, makes polling skip or
     * discard results, and disables the button.
     */
    private boolean busy;
    /**
     * Together with `started`, tracks the fragment's own lifecycle so `addMap` can bring a fresh
     * `MapView` to the same state.
     */
    private boolean resumed;
    private boolean started;
    /**
     * Together with `mapStarted`, records which lifecycle calls the current `MapView` has
     * received, so each pause, stop or destroy is sent exactly once.
     */
    private boolean mapResumed;
    private boolean mapStarted;
    /**
     * Prevents a second claim sequence while one is running. It is reset by `fail` and by a
     * successful claim.
     */
    private boolean claiming;
    /**
     * Bumped in `onDestroyView`. Request and map callbacks capture it and return early if it has
     * changed since they were issued.
     */
    private int generation;

    /**
     * Opening a different run drops the cached journey, the patient selection and the error.
     * Re-opening the same id keeps them and only reloads. If the view does not exist yet,
     * `onCreateView` later calls `load` because `runId` is positive and `journey` is null.
     */
    public void open(long selectedRunId) {
        if (selectedRunId != runId) {
            runId = selectedRunId;
            journey = null;
            patientId = null;
            actionError = null;
        }
        if (shell != null) load();
    }

    /**
     * Returns null while detached, because `getString` needs an attached context.
     */
    @Override public String getTitle() { return isAdded() ? getString(R.string.journey_title) : null; }

    @Override public CharSequence headerTitle() {
        return headerText != null ? headerText : getTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new API client is created for each view and closed again in `onDestroyView`.
        api = new ShiftsApi(TaxiSoftApp.getApp(this));

        shell = column();
        shell.setBackgroundColor(BG);

        headingHost = column();
        headingHost.setBackgroundColor(BG);
        shell.addView(headingHost);

        scroll = new ScrollView(requireContext());
        scroll.setFillViewport(true);
        scroll.setClipToPadding(true);
        scroll.setPadding(0, dp(12), 0, 0);
        content = column();
        content.setPadding(dp(16), 0, dp(16), dp(24));
        scroll.addView(content);
        // Zero height with weight 1 makes the scroll area take whatever height the heading and
        // footer leave, so the footer stays pinned to the bottom.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        footer = column();
        footer.setPadding(dp(16), dp(16), dp(16), dp(16));
        footer.setBackgroundColor(BG);
        shell.addView(footer);

        // The current fields are passed as defaults, so a missing key keeps the value already
        // held. The patient key is only written when non-null.
        if (savedInstanceState != null) {
            runId = savedInstanceState.getLong("journeyRun", runId);
            patientId = savedInstanceState.getString("journeyPatient", patientId);
        }
        // A journey cached from an earlier view is drawn at once without a request. Otherwise the
        // screen loads when a run is set, or shows the not-selected error.
        if (journey != null) render();
        else if (runId > 0) load();
        else fail(getString(R.string.journey_not_selected));

        return shell;
    }

    @Override public void onStart() {
        super.onStart();
        started = true;
        // The flag check skips the call when `addMap` has already started this `MapView`.
        if (mapView != null && !mapStarted) {
            mapView.onStart();
            mapStarted = true;
        }
    }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        if (mapView != null && !mapResumed) {
            mapView.onResume();
            mapResumed = true;
        }
        // Restarts the poll chain that `onPause` cancelled.
        schedulePoll();
    }

    @Override public void onPause() {
        resumed = false;
        // Polling stops as soon as the screen is no longer resumed.
        poll.removeCallbacks(tick);
        if (mapView != null && mapResumed) {
            mapView.onPause();
            mapResumed = false;
        }
        super.onPause();
    }

    @Override public void onStop() {
        started = false;
        if (mapView != null && mapStarted) {
            mapView.onStop();
            mapStarted = false;
        }
        super.onStop();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("journeyRun", runId);
        if (patientId != null) outState.putString("journeyPatient", patientId);
    }

    @Override public void onDestroyView() {
        // Any pending request or `getMapAsync` callback now sees a different generation and does
        // nothing.
        generation++;
        // The in-flight action callback is dropped with this generation, so its busy flag ends
        // here.
        busy = false;
        poll.removeCallbacks(tick);
        destroyMap();
        if (api != null) api.close();
        // A null `shell` is the signal that `render`, `schedulePoll` and all callbacks use to tell
        // that the view is gone.
        shell = null;
        super.onDestroyView();
    }

    /**
     * On the patient page, back returns to the journey and consumes the event. Otherwise it
     * returns false so the host handles back.
     */
    @Override public boolean handleBack() {
        if (patientId != null) {
            patientId = null;
            render();
            return true;
        }
        return false;
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel. For example, 3 dp at density 2.625 gives
     * 7.875 + 0.5 = 8.375, which truncates to 8.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(requireContext());
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(requireContext());
        value.setOrientation(LinearLayout.HORIZONTAL);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    private GradientDrawable outlinedShape(int color, int radius) {
        GradientDrawable value = shape(color, radius);
        value.setStroke(dp(1), BORDER);
        return value;
    }

    /**
     * The white rounded shape serves as the ripple mask, so the ripple stays inside the same
     * corners as the visible background. `stroke` adds the border.
     */
    private RippleDrawable touchBackground(int base, int radius, boolean stroke) {
        Drawable content = stroke ? outlinedShape(base, radius) : shape(base, radius);
        return new RippleDrawable(ColorStateList.valueOf(Ui.RIPPLE), content, shape(Color.WHITE, radius));
    }

    /**
     * The single-argument `setTextSize` takes scaled pixels. Font padding is removed and 3 dp of
     * extra spacing is added between lines.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView item = new TextView(requireContext());
        item.setText(value);
        item.setTextColor(color);
        item.setTextSize(size);
        item.setIncludeFontPadding(false);
        item.setLineSpacing(dp(3), 1f);
        if (bold) item.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return item;
    }

    /**
     * Adds a full-width line with an 8 dp gap above every child except the first.
     */
    private TextView line(LinearLayout parent, String value, int size, int color, boolean bold) {
        TextView item = text(value, size, color, bold);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        if (parent.getChildCount() > 0) params.topMargin = dp(8);
        parent.addView(item, params);
        return item;
    }

    /**
     * Appends an outlined column with 16 dp corners and a 12 dp gap below, and returns it for the
     * caller to fill.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout value = column();
        value.setPadding(dp(16), dp(16), dp(16), dp(16));
        value.setBackground(outlinedShape(CARD, 16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        parent.addView(value, params);
        return value;
    }

    /**
     * A primary button is filled purple; a secondary one is outlined in the card colour. The view
     * is returned so the caller can disable or dim it.
     */
    private TextView button(LinearLayout parent, String label, boolean primary, Runnable action) {
        TextView value = text(label, 16, primary ? Ui.ON_ACCENT : TEXT, true);
        value.setMinHeight(dp(52));
        value.setPadding(dp(16), dp(14), dp(16), dp(14));
        value.setGravity(Gravity.CENTER);
        value.setBackground(touchBackground(primary ? PURPLE : CARD, 14, !primary));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        if (parent.getChildCount() > 0) params.topMargin = dp(12);
        parent.addView(value, params);
        value.setOnClickListener(v -> action.run());
        return value;
    }

    /**
     * Times are formatted in the device's default zone.
     */
    private TimeZone zone() {
        return TimeZone.getDefault();
    }

    private void clear(String title, Runnable back) {
        // The map lives inside `content`, so it must be torn down before the views are removed.
        destroyMap();
        content.removeAllViews();
        footer.removeAllViews();
        headerText = title;
        refreshHeader();
        headingHost.removeAllViews();
        // Each redraw starts scrolled to the top.
        scroll.scrollTo(0, 0);
    }

    /**
     * Returns an empty string when there is no session id or when reading it throws. `request`
     * treats that as "not connected".
     */
    private String session() {
        try {
            String value = TaxiSoftApp.getApp(this).getCurrentSID();
            return value == null ? "" : value;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Captures the generation and session id at send time. An empty session fails synchronously
     * with no network call. Results for a destroyed or replaced view are dropped. If the session
     * id changed while the call was out, even a success becomes a reconnect failure, so an answer
     * from an old connection never updates the screen.
     */
    private void request(String method, String path, JSONObject body, Result result) {
        int screenGeneration = generation;
        String expectedSID = session();
        if (expectedSID.isEmpty()) {
            result.failure(getString(R.string.episodes_reconnect));
            return;
        }
        api.request(method, path, body, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (shell == null || screenGeneration != generation) return;
                if (!expectedSID.equals(session())) {
                    result.failure("The connection was re-established. Try again.");
                    return;
                }
                result.success(TripData.data(response));
            }

            @Override public void onError(String message) {
                if (shell == null || screenGeneration != generation) {
                    return;
                }
                result.failure(expectedSID.equals(session())
                    ? message : "The connection was re-established. Try again.");
            }
        });
    }

    private void load() {
        // Keeps the cached run's title while reloading, if there is one, and replaces the content
        // with a loading line.
        clear(journey == null ? getString(R.string.journey_title)
            : JourneyData.screenTitle(requireContext(), journey), this::back);
        content.addView(text(getString(R.string.journey_loading), 14, GRAY, false));
        request("GET", "/api/doctor-visits/my/" + runId, null, new Result() {
            @Override public void success(JSONObject data) {
                // A response without a positive run id counts as not found and is never stored.
                if (JourneyData.runId(data) <= 0) {
                    fail(getString(R.string.journey_not_found));
                    return;
                }
                journey = data;
                render();
                // The poll chain starts only once a journey is loaded.
                schedulePoll();
            }

            @Override public void failure(String message) {
                fail(message);
            }
        });
    }

    /**
     * Always cancels first and reposts only while resumed with a run and a live view, so the chain
     * ends by itself after `onPause` or `onDestroyView`.
     */
    private void schedulePoll() {
        poll.removeCallbacks(tick);
        if (resumed && runId > 0 && shell != null) poll.postDelayed(tick, POLL_MS);
    }

    /**
     * Skips the fetch while an action is running or nothing is loaded, but still reschedules so
     * polling continues. An error leaves the screen as it is.
     */
    private void refreshQuietly() {
        if (shell == null || busy || journey == null) {
            schedulePoll();
            return;
        }
        request("GET", "/api/doctor-visits/my/" + runId, null, new Result() {
            @Override public void success(JSONObject data) {
                // `busy` is checked again because an action may have started during this GET.
                // Redrawing only when the JSON text differs keeps the scroll position and map
                // untouched when nothing changed.
                if (JourneyData.runId(data) > 0 && !busy
                    && (journey == null || !data.toString().equals(journey.toString()))) {
                    journey = data;
                    render();
                }
                schedulePoll();
            }

            @Override public void failure(String message) {
                // Polling errors should not replace an already visible journey.
                schedulePoll();
            }
        });
    }

    private void render() {
        if (shell == null) return;
        if (journey == null) {
            load();
            return;
        }
        // If the selected patient stop is no longer in the journey (for example after a poll), the
        // selection is dropped and the full journey is shown.
        JSONObject stop = JourneyData.stop(journey, patientId);
        if (patientId != null && stop == null) patientId = null;
        if (patientId != null) renderPatient(stop);
        else renderJourney();
    }

    private void renderJourney() {
        clear(JourneyData.screenTitle(requireContext(), journey), this::back);
        addMap();
        driverCard(content);

        TextView route = text(JourneyData.routeTitle(requireContext(), journey), 12, GRAY, true);
        LinearLayout.LayoutParams routeParams = new LinearLayout.LayoutParams(-1, -2);
        routeParams.topMargin = dp(4);
        routeParams.bottomMargin = dp(10);
        content.addView(route, routeParams);

        LinearLayout rail = card(content);
        rail.setPadding(dp(10), dp(8), dp(12), dp(8));
        List<JSONObject> stops = JourneyData.stops(journey);
        // One timestamp is shared by all rows so their notes agree.
        long now = System.currentTimeMillis();
        for (int i = 0; i < stops.size(); i++) {
            railRow(rail, stops.get(i), i == 0, i == stops.size() - 1, now);
        }
        // A single placeholder line replaces the rail rows when the run has no stops.
        if (stops.isEmpty()) rail.addView(text(getString(R.string.journey_no_stops), 14, GRAY, false));

        renderFooter();
    }

    private void railRow(LinearLayout parent, JSONObject stop, boolean first, boolean last, long now) {
        String banner = JourneyData.carrierChange(requireContext(), stop, zone());
        if (banner != null) {
            TextView warning = text(banner, 12, BANNER_TEXT, true);
            warning.setBackground(shape(BANNER_BG, 10));
            warning.setPadding(dp(12), dp(8), dp(12), dp(8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            // The 30 dp indent equals the row's 6 dp left padding plus the 24 dp rail column, so
            // the banner starts where the rail ends.
            params.leftMargin = dp(30);
            params.topMargin = dp(4);
            params.bottomMargin = dp(4);
            parent.addView(warning, params);
        }
        JourneyData.Node node = JourneyData.node(journey, stop);
        boolean current = node == JourneyData.Node.CURRENT;
        LinearLayout value = row();
        value.setGravity(Gravity.TOP);
        value.setPadding(dp(6), dp(8), dp(10), dp(8));
        // `valueOf` requires a `JourneyRail.Kind` constant for every `JourneyData.Node` name;
        // otherwise it throws. The connector above is drawn for every stop except the first, and
        // the one below for every stop except the last.
        JourneyRail rail = new JourneyRail(requireContext(),
            JourneyRail.Kind.valueOf(node.name()), !first, !last);
        value.addView(rail, new LinearLayout.LayoutParams(dp(24), -1));

        LinearLayout text = column();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = dp(8);
        value.addView(text, textParams);
        text.addView(text(JourneyData.stopTitle(requireContext(), stop), 15, TEXT, true));
        String note = JourneyData.stopNote(requireContext(), journey, stop, now);
        if (!note.isEmpty()) {
            TextView lower = text(note, 12, current ? TEXT : GRAY, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(3);
            text.addView(lower, params);
        }
        TextView time = text(JourneyData.time(JourneyData.expectedArrive(stop), zone()), 15, TEXT, true);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
        timeParams.leftMargin = dp(8);
        value.addView(time, timeParams);

        // Only patient stops are tappable, and a tap opens their page. The current stop gets a
        // 40-alpha purple tint with or without touch feedback.
        if (JourneyData.isPatient(stop)) {
            String stopId = JourneyData.stopId(stop);
            // Reads the stop id now, so the click handler opens the stop this row was built for.
            value.setBackground(touchBackground(current ? Ui.alpha(PURPLE, 40) : CARD, 10, false));
            value.setOnClickListener(v -> {
                patientId = stopId;
                render();
            });
        } else if (current) {
            value.setBackground(shape(Ui.alpha(PURPLE, 40), 10));
        }
        parent.addView(value, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Shows the driver's name or a placeholder, the vehicle line only when non-empty, and a call
     * button only when a phone number exists.
     */
    private void driverCard(LinearLayout parent) {
        LinearLayout card = card(parent);
        LinearLayout row = row();
        card.addView(row);
        ImageView car = new ImageView(requireContext());
        car.setImageResource(R.drawable.car_map);
        car.setScaleType(ImageView.ScaleType.FIT_CENTER);
        car.setPadding(dp(9), dp(9), dp(9), dp(9));
        car.setBackground(shape(Ui.alpha(PURPLE, 46), 22));
        LinearLayout.LayoutParams carParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        carParams.rightMargin = dp(12);
        row.addView(car, carParams);

        LinearLayout text = column();
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        String name = JourneyData.driverName(journey);
        String vehicle = JourneyData.carrierVehicle(journey);
        String phone = JourneyData.driverPhone(journey);
        text.addView(text(name.isEmpty() ? getString(R.string.journey_no_driver) : name, 15, TEXT, true));
        if (!vehicle.isEmpty()) {
            TextView lower = text(vehicle, 12, GRAY, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(3);
            text.addView(lower, params);
        }
        if (!phone.isEmpty()) callButton(row, phone, getString(R.string.journey_call_driver));
    }

    /**
     * The visible label is the same for the driver and the patient, so the content description
     * tells accessibility users who will be called.
     */
    private void callButton(LinearLayout parent, String phone, String description) {
        TextView call = text(getString(R.string.journey_call), 13, Color.WHITE, true);
        call.setGravity(Gravity.CENTER);
        call.setPadding(dp(14), dp(10), dp(14), dp(10));
        call.setBackground(touchBackground(GREEN, 22, false));
        call.setContentDescription(description);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = dp(12);
        parent.addView(call, params);
        call.setOnClickListener(v -> dial(phone));
    }

    private void renderPatient(JSONObject stop) {
        // This page's back runnable returns to the journey, the same as `handleBack`.
        clear(JourneyData.patientTitle(requireContext(), journey, stop), () -> {
            patientId = null;
            render();
        });
        LinearLayout person = card(content);
        line(person, JourneyData.patientTimeLine(requireContext(), stop, zone()), 13, GRAY, false);
        String name = JourneyData.patientName(stop);
        line(person, name.isEmpty() ? "—" : name, 22, TEXT, true);
        // Reads the stop's `address` field, passing `JourneyData.shortAddress` as the fallback
        // value.
        String address = TripData.value(stop, "address", JourneyData.shortAddress(stop));
        if (!address.isEmpty()) line(person, address, 14, GRAY, false);

        // The contact card is built only when the stop has a phone number.
        String phone = JourneyData.patientPhone(stop);
        if (!phone.isEmpty()) {
            LinearLayout contact = card(content);
            LinearLayout row = row();
            contact.addView(row);
            LinearLayout labels = column();
            row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            labels.addView(text(getString(R.string.journey_contact_patient), 15, TEXT, true));
            TextView number = text(phone, 13, GRAY, false);
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(-1, -2);
            numberParams.topMargin = dp(3);
            labels.addView(number, numberParams);
            callButton(row, phone, getString(R.string.journey_call_patient));
        }

        String comment = JourneyData.comment(stop);
        if (!comment.isEmpty()) {
            LinearLayout note = card(content);
            line(note, getString(R.string.journey_clinic_comment), 12, GRAY, true);
            line(note, comment, 15, TEXT, false);
        }
        TextView warning = text(getString(R.string.journey_driver_waits), 11, GRAY, true);
        LinearLayout.LayoutParams warningParams = new LinearLayout.LayoutParams(-1, -2);
        warningParams.topMargin = dp(4);
        warningParams.bottomMargin = dp(8);
        content.addView(warning, warningParams);
        driverCard(content);
        renderFooter();
    }

    /**
     * Any action error is shown first. The target stop is the opened patient stop, or the
     * journey's current stop on the overview; with no target there is no button. A closed label
     * replaces the button only on the patient page.
     */
    private void renderFooter() {
        footer.removeAllViews();
        if (actionError != null) {
            footer.addView(text(TripsView.shown(requireContext(), actionError), 14, Ui.RED_TEXT, false));
        }
        JSONObject stop = patientId != null ? JourneyData.stop(journey, patientId) : JourneyData.current(journey);
        if (stop == null) return;
        String closed = patientId != null ? JourneyData.closedLabel(requireContext(), stop) : null;
        String label = JourneyData.actionLabel(requireContext(), stop);
        if (closed != null) {
            TextView done = text(closed, 16, Ui.GREEN_TEXT, true);
            done.setGravity(Gravity.CENTER);
            done.setMinHeight(dp(52));
            done.setPadding(dp(16), dp(14), dp(16), dp(14));
            done.setBackground(shape(Ui.alpha(GREEN, 30), 14));
            footer.addView(done);
            return;
        }
        if (label == null) return;
        // While busy, the button shows the saving text, is disabled and drawn at 45% opacity.
        TextView action = button(footer, busy ? getString(R.string.new_shift_saving) : label, true,
            () -> act(stop));
        action.setEnabled(!busy);
        action.setAlpha(busy ? 0.45f : 1f);
    }

    /**
     * `busy` is set and the footer redrawn before sending, so a second tap cannot post twice. A
     * success carrying a run id replaces the journey directly; any other success triggers a full
     * reload. A failure keeps the journey and shows the message above the button.
     */
    private void act(JSONObject stop) {
        if (busy || journey == null) return;
        String path = JourneyData.actionPath(journey, stop);
        busy = true;
        actionError = null;
        renderFooter();
        request("POST", path, new JSONObject(), new Result() {
            @Override public void success(JSONObject data) {
                busy = false;
                if (JourneyData.runId(data) > 0) {
                    journey = data;
                    render();
                } else load();
            }

            @Override public void failure(String message) {
                busy = false;
                actionError = message;
                renderFooter();
            }
        });
    }

    /**
     * Replaces the screen with the message and a retry button. A message containing the
     * inactive-session marker shows the other-device text plus a button to take over the session.
     * Resetting `claiming` allows another claim attempt.
     */
    private void fail(String message) {
        claiming = false;
        if (content != null) content.removeAllViews();
        footer.removeAllViews();
        footer.addView(text(message.contains("SESSION_NOT_ACTIVE")
            ? getString(R.string.journey_other_device)
            : TripsView.shown(requireContext(), message), 14, Ui.RED_TEXT, false));
        if (message.contains("SESSION_NOT_ACTIVE")) {
            button(footer, getString(R.string.episodes_use_device), true, this::claimDevice);
        }
        button(footer, getString(R.string.update_retry), false, this::load);
    }

    /**
     * Runs in order: GET the active session, then POST the claim, then reload the run. The GET's
     * body is not used, and a failure at either step goes to `fail`.
     */
    private void claimDevice() {
        if (claiming) return;
        claiming = true;
        request("GET", "/api/session/active", null, new Result() {
            @Override public void success(JSONObject ignored) {
                request("POST", "/api/session/active/claim", new JSONObject(), new Result() {
                    @Override public void success(JSONObject claimed) {
                        claiming = false;
                        load();
                    }
                    @Override public void failure(String message) {
                        fail(message);
                    }
                });
            }

            @Override public void failure(String message) {
                fail(message);
            }
        });
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call, and shows a toast
     * when no app handles the intent.
     */
    private void dial(String phone) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(requireContext(), R.string.journey_no_dialer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each journey render creates a fresh `MapView` with no saved state and brings it to the
     * fragment's current started or resumed state.
     */
    private void addMap() {
        try {
            mapView = new MapView(requireContext());
            mapView.onCreate(null);
            mapView.setBackground(outlinedShape(CARD, 16));
            mapView.setClipToOutline(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(230));
            params.bottomMargin = dp(12);
            content.addView(mapView, params);
            if (started) {
                mapView.onStart();
                mapStarted = true;
            }
            if (resumed) {
                mapView.onResume();
                mapResumed = true;
            }
            // While a finger is down on the map, the scroll view is told not to intercept, so
            // dragging pans the map instead of scrolling. Returning false still lets the map
            // handle the event.
            mapView.setOnTouchListener((view, event) -> {
                scroll.requestDisallowInterceptTouchEvent(
                    event.getAction() != MotionEvent.ACTION_UP
                        && event.getAction() != MotionEvent.ACTION_CANCEL);
                return false;
            });
            int mapGeneration = generation;
            MapView requested = mapView;
            // The callback draws only if the view survived, the generation is unchanged and this
            // `MapView` is still the current one, since a later render may have replaced it.
            requested.getMapAsync(googleMap -> {
                if (shell == null || mapGeneration != generation
                    || mapView != requested || journey == null) return;
                drawMap(googleMap);
            });
        } catch (RuntimeException failure) {
            // If map setup throws, the partial map is released and a text line takes its place.
            destroyMap();
            content.addView(text(getString(R.string.journey_map_failed), 13, GRAY, false));
        }
    }

    /**
     * `points` counts every position added to the bounds (route points, stop markers and the
     * driver) and later decides how the camera is placed.
     */
    private void drawMap(GoogleMap map) {
        MapStyle.apply(requireContext(), map);
        map.clear();
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int points = 0;

        List<TripData.Coordinate> geometry = TripData.geometry(journey.optJSONArray("geometry"));
        PolylineOptions route = new PolylineOptions().color(ROAD).width(dp(4)).geodesic(false);
        for (TripData.Coordinate point : geometry) {
            LatLng value = new LatLng(point.latitude, point.longitude);
            route.add(value);
            bounds.include(value);
            points++;
        }
        // A route needs at least two points, but even a single point still extends the bounds.
        if (geometry.size() > 1) map.addPolyline(route);

        List<JSONObject> stops = JourneyData.stops(journey);
        // When the run starts and ends at the same place, the first START stop with coordinates
        // gets no marker of its own. Its number is merged into the end marker instead: if the
        // start is stop 1 and the end is stop 6, the end shows "1/6" with the pickup-return title.
        boolean clinicReturnsToStart = JourneyData.sameStartAndEnd(journey);
        JSONObject returnToStart = clinicReturnsToStart ? JourneyData.endStop(journey) : null;
        int startNumber = 0;
        int stopNumber = 0;
        for (JSONObject stop : stops) {
            TripData.Coordinate coordinate = TripData.coordinate(stop);
            // Stops are counted before the coordinate check, so marker numbers match rail
            // positions even when some stops lack coordinates.
            stopNumber++;
            if (coordinate == null) continue;
            if (clinicReturnsToStart && startNumber == 0
                && "START".equals(JourneyData.type(stop))) {
                startNumber = stopNumber;
                continue;
            }
            LatLng position = new LatLng(coordinate.latitude, coordinate.longitude);
            bounds.include(position);
            points++;
            JourneyData.Node node = JourneyData.node(journey, stop);
            // Current stops are purple, passed stops green, the end orange, and all others grey.
            int color = node == JourneyData.Node.CURRENT ? PURPLE
                : node == JourneyData.Node.PASSED ? GREEN
                : node == JourneyData.Node.END ? ORANGE : SELECTED;
            String label = String.valueOf(stopNumber);
            String title = JourneyData.stopTitle(requireContext(), stop);
            if (stop == returnToStart && startNumber > 0) {
                label = startNumber + "/" + stopNumber;
                title = JourneyData.pickupReturnTitle(requireContext(), journey);
            }
            map.addMarker(new MarkerOptions()
                .position(position)
                .title(title)
                .snippet(JourneyData.stopNote(requireContext(), stop, System.currentTimeMillis(), false))
                .icon(BitmapDescriptorFactory.fromBitmap(marker(label, color)))
                .zIndex(node == JourneyData.Node.CURRENT ? 2 : 1));
        }

        // The car marker is centred on the position, lies flat and is rotated by the heading. At z
        // 3 it sits above stop markers (z 1, or z 2 for the current stop).
        TripData.Coordinate driver = JourneyData.position(journey);
        if (driver != null) {
            LatLng position = new LatLng(driver.latitude, driver.longitude);
            bounds.include(position);
            points++;
            map.addMarker(new MarkerOptions()
                .position(position)
                .title(JourneyData.driverName(journey).isEmpty()
                    ? getString(R.string.drawer_driver) : JourneyData.driverName(journey))
                .icon(BitmapDescriptorFactory.fromBitmap(carBitmap()))
                .anchor(0.5f, 0.5f)
                .flat(true)
                .rotation(JourneyData.carHeading(journey))
                .zIndex(3));
        }
        // With no points the camera is left as it was. One point centres at zoom 14. Several
        // points fit the bounds with 36 dp padding, posted so the view has its size. If that fit
        // throws, the camera centres at zoom 12 instead.
        if (points == 0) return;
        LatLngBounds complete = bounds.build();
        MapView requested = mapView;
        if (points == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(complete.getCenter(), 14f));
        } else if (requested != null) {
            requested.post(() -> {
                if (mapView != requested) return;
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                        complete, requested.getWidth(), requested.getHeight(), dp(36)));
                } catch (RuntimeException ignored) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(complete.getCenter(), 12f));
                }
            });
        }
    }

    /**
     * Draws a pill 34 dp tall and at least as wide as it is tall, so a short label gives a circle.
     * Otherwise the width is the text width plus 16 dp. A coloured body inset 2 dp inside a white
     * pill forms a white border. Subtracting half of ascent plus descent centres the text
     * vertically.
     */
    private Bitmap marker(String label, int color) {
        int height = dp(34);
        Paint measure = new Paint(Paint.ANTI_ALIAS_FLAG);
        measure.setTextSize(dp(14));
        measure.setTypeface(Typeface.DEFAULT_BOLD);
        measure.setTextAlign(Paint.Align.CENTER);
        int width = Math.max(height, (int) Math.ceil(measure.measureText(label)) + dp(16));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        measure.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, width, height), height / 2f, height / 2f, measure);
        measure.setColor(color);
        canvas.drawRoundRect(new RectF(dp(2), dp(2), width - dp(2), height - dp(2)),
            height / 2f, height / 2f, measure);
        measure.setColor(color == PURPLE ? Ui.ON_ACCENT : Color.WHITE);
        canvas.drawText(label, width / 2f, height / 2f - (measure.ascent() + measure.descent()) / 2f, measure);
        return bitmap;
    }

    private Bitmap carBitmap() {
        // A 40 dp white disc, a `ROAD` disc 2 dp smaller, and the car icon inset 9 dp vertically
        // and 13 dp horizontally.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(ROAD);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - dp(2), paint);
        Drawable icon = ContextCompat.getDrawable(requireContext(), R.drawable.car_map);
        if (icon != null) {
            int inset = dp(9);
            icon.setBounds(inset + dp(4), inset, size - inset - dp(4), size - inset);
            icon.draw(canvas);
        }
        return bitmap;
    }

    /**
     * The field is cleared first so pending callbacks that compare against `mapView` see the map
     * as gone. Pause and stop are sent only if they are owed, then the map is destroyed and both
     * flags are reset.
     */
    private void destroyMap() {
        if (mapView == null) return;
        MapView gone = mapView;
        mapView = null;
        if (mapResumed) gone.onPause();
        if (mapStarted) gone.onStop();
        gone.onDestroy();
        mapResumed = mapStarted = false;
    }
}
