package rf.taxisoft.driver.android_base.trips;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;

/**
 * Run action logic: whether a step applies (`progress.next_step` + the trip's state), gatings by
 * time and editability.
 *
 * <p>Pure functions over a delivered run snapshot plus a clock reading ({@code nowMs}) passed by
 * the caller. No side effects; a {@link Context} only for word resolution.
 */
public final class TripActions {

    /** Open rides starting within this time (12 h) count as home. */
    public static final long HOME_DUE_MS = 12 * 60 * 60 * 1000L;

    private TripActions() {
    }

    /**
     * The step that applies. Before the ride (scheduled/assigned) only "start" is offered.
     * During the ride the server's progress.next_step decides: arrive, depart or finish.
     * Otherwise none.
     */
    public static String nextStep(JSONObject trip) {
        String step = TripData.object(trip, "progress").optString("next_step", "");
        String status = trip.optString("status", "");
        // START applies only while the run is still open.
        if ("START".equals(step) && isOpen(trip)) return step;
        // Other steps apply only while IN_PROGRESS. Any other step or status yields "".
        if ("IN_PROGRESS".equals(status)
                && ("ARRIVE".equals(step) || "DEPART".equals(step) || "FINISH".equals(step))) {
            return step;
        }
        return "";
    }

    /** Whether the run is a doctor's visit round. */
    public static boolean isDoctor(JSONObject trip) {
        return "DOCTOR_VISIT".equals(trip.optString("kind"));
    }

    /** Open (assigned/scheduled) = reachable run: can be started via the button. */
    public static boolean isOpen(JSONObject trip) {
        String status = trip.optString("status", "");
        return "SCHEDULED".equals(status) || "ASSIGNED".equals(status);
    }

    /**
     * The home run: the one running, or the earliest open one starting within 12 h; null when
     * there is none.
     */
    public static JSONObject homeRun(JSONArray orders, long nowMs) {
        if (orders == null) return null;
        JSONObject running = null;
        long earliestStart = Long.MAX_VALUE;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order == null) continue;
            // A running order wins at once over any open one.
            if ("IN_PROGRESS".equals(order.optString("status"))) return order;
            if (!isOpen(order)) continue;
            long start = TripData.timestamp(order.opt("scheduled_start_at"));
            // A missing start is skipped. A start already past gives a negative difference, so it
            // still qualifies.
            if (start == 0 || start - nowMs > HOME_DUE_MS) continue;
            // Strictly earlier only, so on equal starts the first order in the array stays.
            if (start < earliestStart) {
                earliestStart = start;
                running = order;
            }
        }
        return running;
    }

    /** An open, editable run that is not part of a tour. */
    public static boolean canEdit(JSONObject trip) {
        // A tour_id that is absent or JSON null both pass isNull.
        return isOpen(trip) && trip.optBoolean("editable", false) && trip.isNull("tour_id");
    }

    /** Whether "Start" is offered more than 3 hours before the scheduled start. */
    public static boolean tooEarly(JSONObject trip, long nowMs) {
        long start = TripData.timestamp(trip.opt("scheduled_start_at"));
        // Only applies while START is the step and the start time is known.
        return "START".equals(nextStep(trip))
                && start > 0
                && start - nowMs > 3 * 60 * 60 * 1000;
    }

    /** Button label for a step (short, unambiguous for drivers). */
    public static String shortLabel(Context context, JSONObject trip) {
        String step = nextStep(trip);
        if ("START".equals(step)) return TripData.s(context, R.string.trips_step_start);
        if ("ARRIVE".equals(step)) return TripData.s(context, R.string.trips_step_arrived);
        if ("DEPART".equals(step)) return TripData.s(context, R.string.trips_step_leave);
        if ("FINISH".equals(step)) return TripData.s(context, R.string.trips_step_finish);
        return "";
    }

    /** Step button label: "Arrived at X", "Leave X" (the target point's label). */
    public static String label(Context context, JSONObject trip) {
        String step = nextStep(trip);
        int targetIndex = TripData.object(trip, "progress").optInt("target_index", -1);
        // Without a target label, the generic stop word is used.
        String stop = TripData.value(TripData.point(trip, targetIndex), "label",
                TripData.s(context, R.string.trips_stop_word));
        if ("START".equals(step)) return TripData.s(context, R.string.trips_step_start);
        if ("ARRIVE".equals(step)) return TripData.s(context, R.string.trips_step_arrived_at, stop);
        if ("DEPART".equals(step)) return TripData.s(context, R.string.trips_step_leave_at, stop);
        if ("FINISH".equals(step)) return TripData.s(context, R.string.trips_step_finish_ride);
        return "";
    }

    /**
     * Whether two snapshots describe the same state — compared by their id, status, next step,
     * target index and at-stop flag rather than by reference.
     */
    public static boolean sameEvent(JSONObject previous, JSONObject next) {
        JSONObject previousProgress = TripData.object(previous, "progress");
        JSONObject nextProgress = TripData.object(next, "progress");
        // A missing id reads as 0 on both sides, so two id-less snapshots match on id.
        return previous.optLong("id") == next.optLong("id")
                && previous.optString("status").equals(next.optString("status"))
                && nextStep(previous).equals(nextStep(next))
                && previousProgress.optInt("target_index", -1) == nextProgress.optInt("target_index", -1)
                && previousProgress.optBoolean("at_stop") == nextProgress.optBoolean("at_stop");
    }
}
