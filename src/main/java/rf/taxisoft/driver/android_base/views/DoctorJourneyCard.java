/*
 * Builds a card that polls the server every 30 seconds for the driver's doctor-visit runs and
 * shows the active one. reload first asks for the list of runs, picks the active entry, then asks
 * for that run by id and rebuilds every child view in render. The card shows a purple summary with
 * title, counter and a progress bar after the run starts, then a driver row with a dial button and
 * up to two upcoming stops; tapping it opens the full run screen. start and stop switch the active
 * flag that gates every reschedule. close also bumps the generation so replies still in flight are
 * dropped, and then closes the API.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.JourneyRail;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.journey.JourneyData;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.TripData;

/** The doctor-run card on the main screen: a purple summary of the active run, the
 *  driver row and the next stops, which opens the full run screen. It is polled while
 *  active and shown whenever there is an active run. */
public final class DoctorJourneyCard extends LinearLayout {
    /**
     * Each reply or failure schedules at most one further tick after this delay, because schedule
     * removes any pending tick first.
     */
    static final long POLL_MS = 30_000L;

    private final TaxiSoftApp app;
    private final ShiftsApi api;

    /**
     * Screen density, used by dp to turn dp sizes into pixels.
     */
    private final float density;
    private final int CARD = Ui.CARD, TEXT = Ui.TEXT,
            BORDER = Ui.BORDER, GRAY = Ui.GRAY,
            PURPLE = Ui.PURPLE, GREEN = Ui.GREEN;

    /**
     * Bound to the main looper, so the tick and the render it leads to run on the UI thread.
     */
    private final Handler poll = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::reload;

    private JSONObject journey;
    private boolean active;
    /**
     * Changed only by close; a reply whose captured value differs from this one is ignored.
     */
    private int generation;

    public DoctorJourneyCard(Context context, TaxiSoftApp app) {
        super(context);
        this.app = app;
        this.api = new ShiftsApi(app);
        this.density = context.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        // This plain outline is replaced by render with a ripple version once a run is shown.
        setBackground(outlined(CARD, 16));
        setClipToOutline(true);
        // The card stays hidden until render finds a run.
        setVisibility(GONE);
        setElevation(dp(6));
    }

    /** Starts polling and loads the active run. */
    public void start() {
        active = true;
        // Loads at once; later loads come from schedule, every POLL_MS.
        reload();
    }

    /** Stops polling. */
    public void stop() {
        active = false;
        // A request already in flight may still render its reply, but schedule posts nothing while
        // inactive, so polling ends.
        poll.removeCallbacks(tick);
    }

    public void close() {
        stop();
        // Bumped after stop so that pending replies return before rendering or rescheduling.
        generation++;
        api.close();
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 6 dp gives 6 × 2.75 + 0.5 = 17, so 17 px.
     */
    private int dp(float value) { return (int) (value * density + 0.5f); }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private GradientDrawable outlined(int color, int radiusDp) {
        GradientDrawable drawable = shape(color, radiusDp);
        drawable.setStroke(dp(1), BORDER);
        return drawable;
    }

    /** A rounded background with a press ripple. */
    private RippleDrawable touch(int content, int radiusDp) {
        // The white shape is the ripple mask, so the press effect stays inside the rounded corners
        // of the content shape.
        return new RippleDrawable(ColorStateList.valueOf(Ui.RIPPLE),
                shape(content, radiusDp), shape(Color.WHITE, radiusDp));
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(VERTICAL);
        return view;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(2), 1);
        if (bold)
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Turns a null SID or a RuntimeException from the app into "", so callers only test for
     * emptiness.
     */
    private String session() {
        try {
            String sid = app.getCurrentSID();
            return sid == null ? "" : sid;
        } catch (RuntimeException error) {
            return "";
        }
    }

    private interface Result {
        void success(JSONObject response);
    }

    /** Every reply is matched against the generation and the session that were current
     *  when it was asked; a stale reply only reschedules the poll. */
    private void request(String path, Result onSuccess) {
        final int gen = generation;
        String sid = session();
        // Without a session, no request is sent and the load is retried after POLL_MS.
        if (sid.isEmpty()) {
            schedule();
            return;
        }
        api.request("GET", path, null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // The card was closed after this request was sent, so the reply is dropped without
                // rescheduling.
                if (gen != generation)
                    return;
                // The session now differs from the one this request was sent with, so the reply is
                // discarded and the poll is retried.
                if (!sid.equals(session())) {
                    schedule();
                    return;
                }
                // The handler receives TripData.data(response), not the raw reply.
                onSuccess.success(TripData.data(response));
            }

            @Override public void onError(String message) {
                // A failure only reschedules; a visible card keeps its last content until a later
                // load succeeds.
                if (gen == generation)
                    schedule();
            }
        });
    }

    private void schedule() {
        // Clearing first keeps at most one tick pending, even though several paths call schedule.
        poll.removeCallbacks(tick);
        if (active)
            poll.postDelayed(tick, POLL_MS);
    }

    private void reload() {
        // When stopped or when ShiftsApi reports it is unavailable, the card hides and schedule is
        // not called, so polling pauses until start runs again.
        if (!active || !ShiftsApi.isAvailable(getContext())) {
            setVisibility(GONE);
            return;
        }
        request("/api/doctor-visits/my", response -> {
            JSONObject found = JourneyData.active(JourneyData.items(response));
            // No active run: the stored run is cleared and the card hidden, but polling continues.
            if (found == null) {
                journey = null;
                setVisibility(GONE);
                schedule();
                return;
            }
            // Second request for the run's details by id; a reply with run id 0 or less falls back
            // to the list entry, so a reply with run id 0 renders the list data.
            request("/api/doctor-visits/my/" + JourneyData.runId(found), run -> {
                journey = JourneyData.runId(run) > 0 ? run : found;
                render();
                schedule();
            });
        });
    }

    // ── Render

    private void render() {
        // Every render rebuilds from scratch; clearing the children first keeps repeated polls
        // from stacking duplicate rows.
        removeAllViews();
        if (journey == null) {
            setVisibility(GONE);
            return;
        }
        // Read once so the title and every stop note use the same instant and zone.
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        boolean started = JourneyData.started(journey);

        LinearLayout summary = column();
        summary.setBackground(shape(PURPLE, 14));
        summary.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams summaryLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        summaryLp.setMargins(dp(6), dp(6), dp(6), 0);
        addView(summary, summaryLp);

        LinearLayout titleRow = row();
        titleRow.setGravity(Gravity.TOP);
        summary.addView(titleRow);

        LinearLayout titles = column();
        titleRow.addView(titles, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        TextView rail = text(JourneyData.title(getContext(), journey, now, zone),
                17, Ui.ON_ACCENT, true);
        rail.setMaxLines(1);
        titles.addView(rail);

        TextView subtitle = text(JourneyData.subtitle(getContext(), journey),
                12, Ui.alpha(Ui.ON_ACCENT, 0xE1), false);
        subtitle.setMaxLines(2);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(4);
        titles.addView(subtitle, subLp);

        LinearLayout counter = column();
        counter.setGravity(Gravity.END);
        LinearLayout.LayoutParams counterLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        counterLp.leftMargin = dp(12);
        titleRow.addView(counter, counterLp);
        counter.addView(text(JourneyData.counterBig(journey), 26, Ui.ON_ACCENT, true));
        TextView label = text(JourneyData.counterSmall(getContext(), journey),
                11, Ui.alpha(Ui.ON_ACCENT, 0xE1), true);
        label.setGravity(Gravity.END);
        counter.addView(label, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The progress bar is shown only once the run has started.
        if (started) {
            // Progress is drawn with layout weights: the fill gets min(done, total) and a spacer
            // gets total − done. For done 3 and total 5, that is weights 3 and 2, a 60% bar. When
            // done ≥ total, only the fill is added, so the bar is full. A total of 0 is clamped to
            // 1 so the weights stay positive.
            int done = JourneyData.done(journey), total = Math.max(1, JourneyData.total(journey));
            LinearLayout track = row();
            track.setBackground(shape(Ui.alpha(Ui.ON_ACCENT, 0x4C), 3));
            LinearLayout.LayoutParams trackLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(5));
            trackLp.topMargin = dp(10);
            summary.addView(track, trackLp);
            View fill = new View(getContext());
            fill.setBackground(shape(Ui.ON_ACCENT, 3));
            track.addView(fill, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,
                    Math.min(done, total)));
            if (done < total)
                track.addView(new View(getContext()), new LinearLayout.LayoutParams(
                        0, LayoutParams.MATCH_PARENT, total - done));
        }

        driverRow();

        // At most two upcoming stops are requested; with none, neither the header nor the stop
        // rows are added.
        List<JSONObject> upcoming = JourneyData.next(journey, 2);
        if (!upcoming.isEmpty()) {
            TextView header = text(getContext().getString(R.string.journey_next),
                    11, GRAY, true);
            LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            headerLp.setMargins(dp(16), dp(4), dp(16), dp(2));
            addView(header, headerLp);
            for (int index = 0; index < upcoming.size(); index++) {
                JSONObject stop = upcoming.get(index);
                LinearLayout stopRow = row();
                stopRow.setGravity(Gravity.TOP);
                stopRow.setPadding(dp(10), dp(6), dp(16), dp(6));
                // The two flags depend on position: the first is false only for the first row and
                // the second is false only for the last row.
                stopRow.addView(new JourneyRail(getContext(), JourneyRail.Kind.UPCOMING,
                        index > 0, index < upcoming.size() - 1),
                        new LinearLayout.LayoutParams(dp(24), LayoutParams.MATCH_PARENT));
                LinearLayout texts = column();
                LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(
                        0, LayoutParams.WRAP_CONTENT, 1);
                textsLp.leftMargin = dp(6);
                stopRow.addView(texts, textsLp);
                texts.addView(text(JourneyData.stopTitle(getContext(), stop), 14, TEXT, true));
                TextView stopNote = text(JourneyData.stopNote(getContext(), stop, now, false),
                        12, GRAY, false);
                LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                noteLp.topMargin = dp(2);
                texts.addView(stopNote, noteLp);
                // The arrival clock uses the same zone as the title.
                TextView clock = text(JourneyData.time(JourneyData.expectedArrive(stop), zone),
                        14, TEXT, true);
                LinearLayout.LayoutParams clockLp = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                clockLp.leftMargin = dp(8);
                stopRow.addView(clock, clockLp);
                addView(stopRow, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }

        // A "whole run" row; tapping the card opens the full run screen.
        LinearLayout open = row();
        open.setGravity(Gravity.CENTER);
        open.setPadding(dp(16), dp(10), dp(16), dp(12));
        open.addView(text(getContext().getString(R.string.journey_whole_run,
                JourneyData.patients(getContext(), JourneyData.total(journey))),
                14, Ui.PURPLE_SOFT, true));
        ImageView arrow = new ImageView(getContext());
        arrow.setImageResource(R.drawable.ic_chevron_right);
        arrow.setColorFilter(Ui.PURPLE_SOFT);
        open.addView(arrow, new LinearLayout.LayoutParams(dp(18), dp(18)));
        addView(open, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Captured at render time, so the click opens the run that this render showed.
        final long runId = JourneyData.runId(journey);
        // Replaces the constructor's plain outline with the same outline plus a press ripple,
        // because the whole card is now clickable.
        setBackground(new RippleDrawable(ColorStateList.valueOf(Ui.RIPPLE),
                outlined(CARD, 16), shape(Color.WHITE, 16)));
        setOnClickListener(view -> app.getMainNavigationController().showDoctorJourney(runId));
        setContentDescription(getContext().getString(R.string.journey_open));
        setVisibility(VISIBLE);
    }

    /** Driver name, carrier and vehicle, and a call button when a phone is known. */
    private void driverRow() {
        LinearLayout row = row();
        row.setPadding(dp(14), dp(10), dp(14), dp(8));
        addView(row, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(R.drawable.car_map);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setPadding(dp(8), dp(8), dp(8), dp(8));
        icon.setBackground(shape(Ui.alpha(PURPLE, 0x2E), 20));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(40), dp(40));
        iconLp.rightMargin = dp(12);
        row.addView(icon, iconLp);

        LinearLayout people = column();
        row.addView(people, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        String driver = JourneyData.driverName(journey);
        String vehicle = JourneyData.carrierVehicle(journey);
        String phone = JourneyData.driverPhone(journey);
        // An empty driver name is shown as the "no driver" string instead.
        people.addView(text(driver.isEmpty()
                ? getContext().getString(R.string.journey_no_driver) : driver,
                14, TEXT, true));
        if (!vehicle.isEmpty()) {
            TextView car = text(vehicle, 12, GRAY, false);
            LinearLayout.LayoutParams carLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            carLp.topMargin = dp(2);
            people.addView(car, carLp);
        }
        // With no phone, the row ends without a call button.
        if (phone.isEmpty())
            return;
        TextView call = text(getContext().getString(R.string.journey_call), 13, Color.WHITE, true);
        call.setGravity(Gravity.CENTER);
        call.setPadding(dp(14), dp(9), dp(14), dp(9));
        call.setBackground(touch(GREEN, 20));
        call.setContentDescription(getContext().getString(R.string.journey_call_driver));
        LinearLayout.LayoutParams callLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        callLp.leftMargin = dp(12);
        row.addView(call, callLp);
        call.setOnClickListener(view -> {
            try {
                // The phone number goes into a tel URI for the dial screen. If no activity can
                // handle the intent, the driver sees a toast instead of a crash.
                getContext().startActivity(new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", phone, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException notFound) {
                Toast.makeText(getContext(), R.string.journey_no_dialer, Toast.LENGTH_LONG).show();
            }
        });
    }
}
