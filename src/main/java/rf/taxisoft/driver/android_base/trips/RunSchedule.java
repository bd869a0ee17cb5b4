package rf.taxisoft.driver.android_base.trips;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;

/**
 * Schedule-adherence maths for a run's timeline: how early or late a stop is versus the plan,
 * derived from the timeline's planned/expected/actual times and the server's {@code delay_sec}.
 *
 * <p>Two kinds of gap:
 * <ul>
 *   <li>a forecast — the stop is not reached yet, the gap is taken against its expected time
 *       and rounded to the minute;</li>
 *   <li>a {@link Gap#fact fact} — the crew confirmed the arrival, the gap is kept to the second.</li>
 * </ul>
 *
 * <p>Pure functions over delivered {@link JSONObject}s, with a {@link Context} only for word
 * resolution.
 */
public final class RunSchedule {

    /** A confirmed gap this small reads "on time". */
    static final int FACT_ON_TIME_SEC = 15;

    private RunSchedule() {
    }

    /**
     * One point's schedule state, or {@code null} when the row is missing or has no planned time
     * or no actual/expected time to compare against.
     */
    public static Gap of(JSONObject row) {
        // A missing row has no schedule state.
        if (row == null) return null;
        long planned = TripData.pointTime(row, "planned");
        long actual = actual(row);
        boolean arrived = actual > 0;
        // An arrived stop is measured by its actual time. Otherwise the expected time serves as
        // the forecast reference.
        long reference = arrived ? actual : TripData.pointTime(row, "expected");
        if (planned <= 0 || reference <= 0) return null;
        // The server's delay_sec wins when present. Otherwise the gap comes from the times in ms,
        // rounded to seconds, e.g. 14:05:30 against 14:00:00 gives 330.
        long delaySec = row.isNull("delay_sec")
                ? Math.round((reference - planned) / 1000.0)
                : Math.round(row.optDouble("delay_sec"));
        // A zero or negative delay is never used as given; it is recomputed from the times.
        // Example: planned 14:00:00 and expected 13:58:00 give ahead 120, so -120.
        if (delaySec <= 0) {
            // Not late: a negative gap only when the reference time is ahead of the plan.
            long ahead = Math.round((planned - reference) / 1000.0);
            delaySec = ahead > 0 ? -ahead : 0;
        }
        // A confirmed gap under 15 s either way reads as 0, e.g. 14 → 0, while -15 stays -15.
        if (arrived) return new Gap(Math.abs(delaySec) >= FACT_ON_TIME_SEC ? delaySec : 0, true);
        // Forecasts snap to whole minutes with Math.round, which rounds halves upward: 90 s → 120,
        // but -90 s → -60.
        return new Gap(Math.round(delaySec / 60.0) * 60, false);
    }

    /**
     * The confirmed arrival instant (the departure for the start point), or for a passed stop
     * without a recorded arrival its departure. {@code 0} when nothing was recorded.
     */
    public static long actual(JSONObject row) {
        // The start point has no arrival, so its departure is the confirmation.
        boolean start = "START".equals(row.optString("point_type"));
        long time = TripData.timestamp(row.opt(start ? "actual_depart_at" : "actual_arrive_at"));
        // A passed stop with no recorded arrival still counts as reached by its departure.
        if (time <= 0 && !start && "PASSED".equals(row.optString("state"))) {
            time = TripData.timestamp(row.opt("actual_depart_at"));
        }
        return time;
    }

    /** Whether the trip is running or completed, so its gaps are shown. */
    public static boolean live(JSONObject trip) {
        String status = trip == null ? "" : trip.optString("status");
        return "IN_PROGRESS".equals(status) || "COMPLETED".equals(status);
    }

    /** The localized gap words ("on time" / "3 min late" / "10 min early"); empty for null. */
    public static String words(Context context, Gap gap) {
        if (gap == null) return "";
        if (gap.seconds == 0) return TripData.s(context, R.string.schedule_on_time);
        return TripData.s(context,
                gap.early() ? R.string.schedule_early : R.string.schedule_late,
                amount(context, Math.abs(gap.seconds), gap.fact));
    }

    /**
     * The duration inside a schedule phrase: the delay words from an hour on, m:ss for a
     * confirmed gap, whole minutes for a forecast.
     */
    static String amount(Context context, long seconds, boolean fact) {
        if (seconds >= 3600) return RunSummary.delay(context, seconds);
        if (fact) return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        return TripData.s(context, R.string.shift_span_min, Math.max(1, Math.round(seconds / 60.0)));
    }

    /** One timeline stop's gap, labeled by the place it belongs to. */
    public static final class Row {
        public final int index;
        /** The stop's short street label (from the points array). */
        public final String place;
        public final Gap gap;

        Row(int index, String place, Gap gap) {
            this.index = index;
            this.place = place;
            this.gap = gap;
        }
    }

    /** Every timeline stop with a valid point index, labeled via the points array. */
    public static List<Row> rows(JSONObject trip) {
        List<JSONObject> points = TripData.points(trip);
        List<Row> result = new ArrayList<>();
        for (JSONObject entry : TripData.timeline(trip)) {
            int index = entry.optInt("index", -1);
            // Entries with a missing or out-of-range index are dropped, so there may be fewer rows
            // than timeline entries. A row's gap may still be null.
            if (index < 0 || index >= points.size()) continue;
            result.add(new Row(index, RunSummary.place(points.get(index)), of(entry)));
        }
        return result;
    }

    /** How many stops the crew has actually reached. */
    public static int reached(JSONObject trip) {
        int count = 0;
        // Counts timeline entries, not points, through the same arrival/departure rule as
        // actual().
        for (JSONObject entry : TripData.timeline(trip)) if (actual(entry) > 0) count++;
        return count;
    }

    /** The whole run's gap — the final stop's row, live forecast or confirmed fact. */
    public static Gap whole(JSONObject trip) {
        List<JSONObject> timeline = TripData.timeline(trip);
        int last = TripData.points(trip).size() - 1;
        for (JSONObject entry : timeline) {
            // The first entry whose index is the last point wins.
            if (entry.optInt("index", -1) == last) return of(entry);
        }
        return null;
    }

    /** The most recent confirmed-arrival rows. */
    public static List<Row> lastReached(JSONObject trip, int count) {
        List<Row> reached = new ArrayList<>();
        for (Row row : rows(trip)) if (row.gap != null && row.gap.fact) reached.add(row);
        // Keeps the last count rows in timeline order. A count above the size returns them all.
        return reached.subList(Math.max(0, reached.size() - count), reached.size());
    }

    /** The gap of the current target, or {@code null} when the trip is not live. */
    public static Gap target(JSONObject trip) {
        // A missing target row yields null through of().
        return live(trip) ? of(RunSummary.targetRow(trip)) : null;
    }

    /** A stop's schedule state: signed seconds plus whether the number is a confirmed fact. */
    public static final class Gap {
        /** Positive = late, negative = early, zero = on time. */
        public final long seconds;
        /** True when the crew confirmed the arrival; false for a forecast. */
        public final boolean fact;

        Gap(long seconds, boolean fact) {
            this.seconds = seconds;
            this.fact = fact;
        }

        public boolean early() {
            return seconds < 0;
        }

        public boolean late() {
            return seconds > 0;
        }
    }
}
