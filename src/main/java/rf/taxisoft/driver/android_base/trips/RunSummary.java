package rf.taxisoft.driver.android_base.trips;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;

/**
 * Pure rendering helpers for run data — short street labels, ETA text, the status counter
 * (seats/visits), the progress strip, the chip, the step button caption.
 *
 * <p>Every input is already-delivered snapshot data (run JSON, status, distances, timestamps);
 * these are pure transformations with a {@link Context} only for word resolution.
 */
public final class RunSummary {

    /** Street-type words and their abbreviations for street labels. */
    private static final String[][] SHORT = {
            {" Street", " St"}, {" street", " St"}, {" Avenue", " Ave"}, {" Highway", " Hwy"},
            {" Square", " Sq"}, {" Lane", " Ln"}, {" Road", " Rd"},
    };

    private RunSummary() {
    }

    /**
     * Street label out of a comma-separated address: the last part, or the last two when the
     * last one is a house number, with street-type words abbreviated.
     */
    public static String street(String address) {
        if (address == null) return "";
        // Splits on commas and the spaces around them. An address of only commas splits into no
        // parts.
        String[] parts = address.trim().split("\\s*,\\s*");
        if (parts.length == 0) return "";
        String label = parts[parts.length - 1];
        // "Main Street, 12" keeps both parts and becomes "Main St, 12". A lone "12" stays as is.
        if (parts.length >= 2 && isHouse(label)) {
            label = parts[parts.length - 2] + ", " + label;
        }
        // Every occurrence is replaced. The leading space means a word at the very start of the
        // label is not abbreviated.
        for (String[] rule : SHORT) {
            if (label.contains(rule[0])) label = label.replace(rule[0], rule[1]);
        }
        return label.trim();
    }

    private static boolean isHouse(String segment) {
        // At most 6 chars, starting with a digit, then letters, digits, '/' or '-': "12A", "7/2",
        // "10-12".
        return segment.length() <= 6 && segment.matches("\\d+[\\p{L}/\\-\\d]*");
    }

    /** The short label of a point — from its address, or its label when there is no address. */
    public static String place(JSONObject point) {
        String address = TripData.value(point, "address", "");
        String label = TripData.value(point, "label", "");
        // The address is preferred; the label is used only when the address is empty.
        return street(address.isEmpty() ? label : address);
    }

    /** The point at progress.target_index of a trip. */
    public static JSONObject targetPoint(JSONObject trip) {
        int index = TripData.object(trip, "progress").optInt("target_index", -1);
        return TripData.point(trip, index);
    }

    /**
     * Where the crew is heading, based on the next step: the start point before the ride,
     * "at X" when departing, the final stop when finishing, "to X" otherwise.
     */
    public static String heading(Context context, JSONObject trip) {
        String step = TripActions.nextStep(trip);
        String place = place(targetPoint(trip));
        // An open trip always heads to its start point, whatever the step.
        if ("START".equals(step) || TripActions.isOpen(trip)) {
            return TripData.s(context, R.string.trips_heading_start, place(TripData.object(trip, "from")));
        }
        if ("DEPART".equals(step)) {
            return TripData.s(context, R.string.trips_heading_at, place);
        }
        if ("FINISH".equals(step)) {
            return TripData.s(context, R.string.trips_heading_final);
        }
        // With no target place, the in-progress status stands in for "to X".
        if (place.isEmpty()) return TripData.s(context, R.string.trips_status_in_progress);
        return TripData.s(context, R.string.trips_heading_to, place);
    }

    /** "late by 6 min" for positive delay, "" whenever on time or early. */
    public static String late(Context context, double delaySec) {
        String amount = delay(context, delaySec);
        return amount.isEmpty() ? "" : TripData.s(context, R.string.trips_late, amount);
    }

    /** The bare lateness amount ("6 min", "1 h 5 min") — "" whenever on time or early. */
    public static String delay(Context context, double delaySec) {
        // Rounded to minutes: 29 s → 0 → "", 30 s → "1 min". A negative delay also gives "".
        int minutes = (int) Math.round(delaySec / 60.0);
        if (minutes <= 0) return "";
        if (minutes < 60) return TripData.s(context, R.string.shift_span_min, minutes);
        // Below 10 h hours and minutes are shown. From 600 min only whole hours remain, e.g. 605
        // min → "10 h".
        if (minutes < 600) {
            return TripData.s(context, R.string.nav_h_min, minutes / 60, minutes % 60);
        }
        return TripData.s(context, R.string.shift_span_h, minutes / 60);
    }

    /** The compact "+6 min" / "+1 h" tag; "" whenever on time or early. */
    public static String delayShort(Context context, double delaySec) {
        int minutes = (int) Math.round(delaySec / 60.0);
        if (minutes <= 0) return "";
        // From an hour on, only whole hours are shown, truncated: 119 min → "+1 h".
        String amount = minutes < 60
                ? TripData.s(context, R.string.shift_span_min, minutes)
                : TripData.s(context, R.string.shift_span_h, minutes / 60);
        return "+" + amount;
    }

    /** The timeline row of the current target point, or {@code null} when absent. */
    public static JSONObject targetRow(JSONObject trip) {
        int targetIndex = TripData.object(trip, "progress").optInt("target_index", -1);
        for (JSONObject entry : TripData.timeline(trip)) {
            // The first matching entry wins. A missing target_index (-1) matches no entry unless
            // one has index -1.
            if (entry.optInt("index") == targetIndex) return entry;
        }
        return null;
    }

    /**
     * The ETA line for the current target: "~14:25 · 5 min late", "~14:25", "on time", "" when
     * nothing is known. Time sources in order of preference: the given time, the timeline's
     * expected time, the planned time, the trip's scheduled start (open run).
     */
    public static String eta(Context context, JSONObject trip, long manifestEtaMs, Locale locale) {
        JSONObject row = targetRow(trip);
        long time = manifestEtaMs;
        // Fallback chain: the given ETA, then expected, then planned, then the open run's
        // scheduled start.
        if (time <= 0) time = row == null ? 0 : TripData.pointTime(row, "expected");
        if (time <= 0 && row != null) time = TripData.pointTime(row, "planned");
        if (time <= 0 && TripActions.isOpen(trip)) time = TripData.timestamp(trip.opt("scheduled_start_at"));
        // Formatted in the device's default time zone, with the given locale.
        String clock = time <= 0 ? "" : "~" + new SimpleDateFormat("HH:mm", locale).format(new Date(time));
        // The live schedule gap is preferred; the timeline row's delay is only its fallback.
        RunSchedule.Gap gap = RunSchedule.target(trip);
        String delay;
        if (gap != null) {
            // A zero live gap adds no words, so the line is the clock alone.
            delay = gap.seconds == 0 ? "" : RunSchedule.words(context, gap);
        } else {
            // Used only when the trip is not live. It shows lateness only, never earliness.
            delay = row == null ? "" : late(context, row.optDouble("delay_sec", 0));
        }
        if (clock.isEmpty()) return delay;
        if (delay.isEmpty()) return clock;
        return clock + " \u00b7 " + delay;
    }

    /** Whether the run is already at least a minute behind schedule. */
    public static boolean isLate(JSONObject trip) {
        JSONObject row = targetRow(trip);
        // Missing delay_sec counts as 0, so not late.
        return row != null && row.optDouble("delay_sec", 0) >= 60;
    }

    /**
     * The counter by run type: a doctor visit's patients ("2 / 5", "patients") or the seats
     * ("5 / 7", "seats"). {@code null} when the trip has neither.
     */
    public static String[] counter(Context context, JSONObject trip) {
        // Checked before seats, so a doctor run with seat_capacity still shows patients.
        if (TripActions.isDoctor(trip)) {
            JSONObject visit = TripData.object(trip, "visit");
            int total = visit.optInt("patients_total");
            return new String[]{visit.optInt("visits_done") + " / " + total,
                    TripData.count(context, total,
                            R.string.trips_counter_patients_one,
                            R.string.trips_counter_patients_few,
                            R.string.trips_counter_patients_many)};
        }
        // has() rather than a value check, so a capacity of 0 still yields "x / 0".
        if (trip.has("seat_capacity")) {
            int capacity = trip.optInt("seat_capacity");
            return new String[]{trip.optInt("seats_sold") + " / " + capacity,
                    TripData.count(context, capacity,
                            R.string.trips_counter_seats_one,
                            R.string.trips_counter_seats_few,
                            R.string.trips_counter_seats_many)};
        }
        return null;
    }

    /**
     * The progress strip: current target → next → folded middle ("…N") → last. The current
     * target is the first point unless the trip is in progress. The last point is skipped
     * when the target is already the last one.
     */
    public static List<String> strip(JSONObject trip) {
        List<JSONObject> points = TripData.points(trip);
        // Needs at least one point: with none, last is -1 and points.get(0) throws.
        int last = points.size() - 1;
        boolean running = "IN_PROGRESS".equals(trip.optString("status"));
        int next = running
                ? Math.max(0, Math.min(last, TripData.object(trip, "progress").optInt("target_index", 0)))
                : 0;
        List<String> result = new ArrayList<>();
        result.add(place(points.get(next)));
        // Example: 6 points (last 5), target 1 → middle 2 → [p1, p2, "…2", p5].
        int middle = last - (next + 1) - 1; // stops strictly between the point after the target and last
        if (next + 1 < last) result.add(place(points.get(next + 1)));
        if (middle > 0) result.add("…" + middle);
        if (next < last) result.add(place(points.get(last)));
        return result;
    }

    /**
     * Strip progress: the target index, less half a leg while still on the way to it, over the
     * number of legs; 0 unless the trip is in progress.
     */
    public static float progress(JSONObject trip) {
        int last = TripData.points(trip).size() - 1;
        if (last <= 0 || !"IN_PROGRESS".equals(trip.optString("status"))) return 0f;
        JSONObject progress = TripData.object(trip, "progress");
        // Example: target 2 still on the way over 4 legs → (2 - 0.5) / 4 = 0.375; at the stop →
        // 0.5.
        float done = progress.optInt("target_index", 0) - (progress.optBoolean("at_stop") ? 0f : 0.5f);
        return Math.max(0f, Math.min(1f, done / last));
    }

    /** The short step button caption. */
    public static String step(Context context, JSONObject trip) {
        return TripActions.shortLabel(context, trip);
    }

    /**
     * The step text in the card's preview slot: the target's place, followed by the occupancy
     * counter when requested, or else by the distance. {@code distance} is {@code <0} when unknown.
     */
    public static String stepDetail(Context context, JSONObject trip, double distance, boolean counter) {
        // Before the start there is no current target, so the start point is shown.
        JSONObject point = "START".equals(TripActions.nextStep(trip))
                ? TripData.object(trip, "from")
                : targetPoint(trip);
        String place = place(point);
        String tail = "";
        if (counter) {
            String[] parts = counter(context, trip);
            // "5 / 7" and "seats" become "5/7 seats".
            if (parts != null) tail = parts[0].replace(" ", "") + " " + parts[1];
        } else if (distance >= 0) {
            tail = distance(context, distance);
        }
        if (place.isEmpty()) return tail;
        if (tail.isEmpty()) return place;
        return place + " \u00b7 " + tail;
    }

    /** "850 m" / "5.2 km" — distance to the target point. */
    public static String distance(Context context, double meters) {
        // Rounded to 10 m with a 10 m floor: 3 → "10 m", 846 → "850 m". 995 gives "1000 m", since
        // the km switch tests the raw meters.
        if (meters < 1000) return TripData.s(context, R.string.nav_m, Math.max(10, Math.round(meters / 10) * 10));
        // One decimal under 10 km ("5.2 km"), whole km from there.
        return TripData.s(context, R.string.nav_km,
                ShiftClock.decimal(meters / 1000.0, meters < 10000 ? "0.0" : "0"));
    }

    /** The chip: "trip id · state". Navigating, assigned, at the stop, or the trip's status. */
    public static String chip(Context context, JSONObject trip, boolean navigating) {
        // Without trip_id the numeric id is shown as "#123".
        String id = TripData.value(trip, "trip_id", "#" + trip.optLong("id"));
        String state;
        if (navigating) state = TripData.s(context, R.string.trips_chip_navigating);
        else if (TripActions.isOpen(trip)) state = TripData.s(context, R.string.trips_status_assigned);
        else state = TripData.object(trip, "progress").optBoolean("at_stop")
                ? TripData.s(context, R.string.trips_chip_at_stop)
                : status(context, trip.optString("status"));
        return id + " \u00b7 " + state;
    }

    /** Translation of a status from the wire; unknown ones with underscores turned into spaces. */
    public static String status(Context context, String status) {
        // Null and surrounding spaces are tolerated before matching.
        switch (status == null ? "" : status.trim()) {
            case "SCHEDULED": return TripData.s(context, R.string.trips_status_scheduled);
            case "ASSIGNED": return TripData.s(context, R.string.trips_status_assigned);
            case "IN_PROGRESS": return TripData.s(context, R.string.trips_status_in_progress);
            case "COMPLETED": return TripData.s(context, R.string.trips_status_completed);
            case "FAILED": return TripData.s(context, R.string.trips_status_failed);
            case "CANCELED":
            case "CANCELLED": return TripData.s(context, R.string.trips_status_canceled);
            case "PLANNED": return TripData.s(context, R.string.trips_status_planned);
            case "":
            case "null": return TripData.s(context, R.string.trips_status_unknown);
            // An unknown status is shown as sent, e.g. "ON_HOLD" → "ON HOLD".
            default: return status.trim().replace('_', ' ');
        }
    }

    /**
     * Whether the run sheet may be driven: a running trip always, any other one only once it is
     * no longer too early to start.
     */
    public static boolean drivesSheet(JSONObject current, long nowMs) {
        // No current run never drives the sheet.
        return current != null
                && ("IN_PROGRESS".equals(current.optString("status"))
                || !TripActions.tooEarly(current, nowMs));
    }

    /** The agenda line under the trip name: "N stops · starts in X" (the count by run type). */
    public static String nextLine(Context context, JSONObject run, long nowMs) {
        long start = TripData.timestamp(run.opt("scheduled_start_at"));
        // The first and last points are not counted as stops: 5 points → 3.
        int stops = Math.max(0, TripData.points(run).size() - 2);
        String count = TripActions.isDoctor(run)
                ? TripData.count(context, stops, R.string.trips_next_visits_one,
                R.string.trips_next_visits_few, R.string.trips_next_visits_many, stops)
                : TripData.count(context, stops, R.string.trips_next_stops_one,
                R.string.trips_next_stops_few, R.string.trips_next_stops_many, stops);
        if (start <= 0) return count;
        // A start in the past clamps to 0. The division floors, so 59.9 min → 59.
        long totalMin = Math.max(0, (start - nowMs) / 60000);
        String left = totalMin < 60
                ? TripData.s(context, R.string.shift_span_min, totalMin)
                : TripData.s(context, R.string.shift_span_h_min, totalMin / 60, totalMin % 60);
        return TripData.s(context, R.string.trips_starts_in, count, left);
    }

    /** A loop ride — the same non-empty start and end place. */
    public static boolean isLoop(JSONObject trip) {
        String from = place(TripData.object(trip, "from"));
        String to = place(TripData.object(trip, "to"));
        // Both empty is not a loop.
        return !from.isEmpty() && from.equals(to);
    }

    /** The name of the card/preview sheet: the route "A → B" or "Loop at X", not the opaque trip_id. */
    public static String title(Context context, JSONObject trip) {
        String from = place(TripData.object(trip, "from"));
        String to = place(TripData.object(trip, "to"));
        // With no places at all, the trip's name is used, or the generic word.
        if (from.isEmpty() && to.isEmpty()) return TripData.value(trip, "name", TripData.s(context, R.string.trips_trip));
        if (isLoop(trip)) return TripData.s(context, R.string.trips_loop, from);
        return from + " \u2192 " + to;
    }
}
