package rf.taxisoft.driver.android_base.journey;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.trips.TripData;

/**
 * Logic of the current journey (run): the series of patient stops, progress and the line
 * titles the journey screen shows.
 *
 * <p>"Current visit" rule: the journey carries {@code current_visit_order_id}, and the matching
 * patient stop is the current one. If the id is not among the patients, the current one is the
 * "STARTED" visit, otherwise the nearest "PENDING" one. If there is neither, the current stop
 * is null.</p>
 */
public final class JourneyData {
    /**
     * Visit statuses, compared only after upper-casing.
     */
    public static final String PENDING = "PENDING";
    public static final String STARTED = "STARTED";
    public static final String DONE = "DONE";
    public static final String CANCELED = "CANCELED";
    /**
     * When non-null, every localized string goes through this instead of Context resources.
     */
    static Words words;

    /** Distance in metres below which pickup and return count as the same point. */
    public static final double SAME_PLACE_M = 15;

    interface Words {
        String get(int resId, Object... args);
    }

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private JourneyData() {
    }

    private static String localize(Context c, int resId, Object... args) {
        // When words is set, it replaces the Context lookup, so c is not used then.
        return words != null ? words.get(resId, args) : c.getString(resId, args);
    }

    /** "10 patients" with correct plural form. */
    public static String patients(Context c, int n) {
        // n is passed both to choose the plural resource and as its format argument.
        int form = ShiftClock.form(n, R.string.journey_patients_one,
                R.string.journey_patients_few, R.string.journey_patients_many);
        return localize(c, form, n);
    }

    // ========== List ==========

    /** {@code items} of the API response, only those that actually have a run. */
    public static List<JSONObject> items(JSONObject response) {
        ArrayList<JSONObject> out = new ArrayList<>();
        JSONArray all = response == null ? null : response.optJSONArray("items");
        if (all != null) {
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.optJSONObject(i);
                // Non-object entries and items whose run_id is missing, zero or negative are
                // dropped.
                if (item != null && item.optLong("run_id") > 0) out.add(item);
            }
        }
        return out;
    }

    /** The current journey: the first one that is neither COMPLETED nor CANCELED. */
    public static JSONObject active(List<JSONObject> items) {
        for (JSONObject it : items) {
            String st = status(it);
            // A missing or empty status counts as active. Item order decides which journey wins.
            if (!"COMPLETED".equals(st) && !CANCELED.equals(st)) return it;
        }
        return null;
    }

    public static String status(JSONObject journey) {
        // Upper-casing with Locale.US keeps status comparisons independent of the device locale.
        return TripData.value(journey, "status", "").toUpperCase(Locale.US);
    }

    /** The run_id of the journey (0 if there is none). */
    public static long runId(JSONObject journey) {
        return journey == null ? 0 : journey.optLong("run_id");
    }

    // ========== Stops ==========

    public static List<JSONObject> stops(JSONObject journey) {
        ArrayList<JSONObject> out = new ArrayList<>();
        JSONArray all = journey == null ? null : journey.optJSONArray("stops");
        if (all != null) {
            for (int i = 0; i < all.length(); i++) {
                JSONObject s = all.optJSONObject(i);
                if (s != null) out.add(s);
            }
        }
        return out;
    }

    public static String type(JSONObject stop) {
        // A stop without a type counts as a patient stop.
        return TripData.value(stop, "type", "PATIENT").toUpperCase(Locale.US);
    }

    public static boolean isPatient(JSONObject stop) {
        return "PATIENT".equals(type(stop));
    }

    public static JSONObject patient(JSONObject stop) {
        return TripData.object(stop, "patient");
    }

    /** visit_order_id — the visit key of the start/finish API. */
    public static long visitOrderId(JSONObject stop) {
        return patient(stop).optLong("visit_order_id");
    }

    public static String patientName(JSONObject stop) {
        return TripData.value(patient(stop), "name", "");
    }

    public static String patientPhone(JSONObject stop) {
        return TripData.value(patient(stop), "phone", "");
    }

    public static String comment(JSONObject stop) {
        return TripData.value(patient(stop), "comment", "");
    }

    /** Visit status of a patient stop: PENDING/STARTED/DONE/CANCELED. */
    public static String appointment(JSONObject stop) {
        if (!isPatient(stop)) return "";
        // Non-patient stops get "", so they are never closed. A patient stop without an
        // appointment status counts as PENDING.
        return TripData.value(TripData.object(stop, "appointment"), "status", PENDING)
                .toUpperCase(Locale.US);
    }

    /**
     * Non-patient stops are never closed.
     */
    public static boolean closed(JSONObject stop) {
        String a = appointment(stop);
        return DONE.equals(a) || CANCELED.equals(a);
    }

    public static List<JSONObject> patients(JSONObject journey) {
        ArrayList<JSONObject> out = new ArrayList<>();
        for (JSONObject s : stops(journey)) if (isPatient(s)) out.add(s);
        return out;
    }

    /**
     * The current patient stop: the backend's {@code current_visit_order_id}, and if that
     * visit is not among the patients — the STARTED one, then the nearest PENDING.
     * Null — all visits are closed.
     */
    public static JSONObject current(JSONObject journey) {
        // A missing, zero or negative id is ignored, and the status fallbacks below apply.
        long currentId = journey == null ? 0 : journey.optLong("current_visit_order_id");
        List<JSONObject> pts = patients(journey);
        if (currentId > 0) {
            // The backend's current_visit_order_id takes priority over status, so a visit it names
            // is returned even if it is already DONE or CANCELED.
            for (JSONObject s : pts) if (visitOrderId(s) == currentId) return s;
        }
        // A STARTED visit wins over every PENDING one, even a PENDING one earlier in the list;
        // only then does list order decide.
        for (JSONObject s : pts) if (STARTED.equals(appointment(s))) return s;
        for (JSONObject s : pts) if (PENDING.equals(appointment(s))) return s;
        return null;
    }

    public static boolean isCurrent(JSONObject journey, JSONObject stop) {
        JSONObject cur = current(journey);
        // Stops are matched by stopId, not by reference, so a stop object from another parse of
        // the same journey still counts as current.
        return cur != null && stop != null && stopId(cur).equals(stopId(stop));
    }

    /**
     * Whether the run has started: status IN_PROGRESS, a positive patients_done, or some
     * patient already has a non-PENDING visit.
     */
    public static boolean started(JSONObject journey) {
        // journey must be non-null here. Any STARTED, DONE or CANCELED patient visit counts as a
        // started run.
        if ("IN_PROGRESS".equals(status(journey)) || journey.optInt("patients_done") > 0) return true;
        for (JSONObject s : patients(journey)) {
            if (!PENDING.equals(appointment(s))) return true;
        }
        return false;
    }

    /** Total patient stops: the server's patients_total or the local list — whichever is larger. */
    public static int total(JSONObject journey) {
        // Example: patients_total 8 with 6 patient stops in the list gives 8.
        return Math.max(journey.optInt("patients_total"), patients(journey).size());
    }

    /** Closed patient stops; journey field vs local — whichever is larger. */
    public static int done(JSONObject journey) {
        int local = 0;
        for (JSONObject s : patients(journey)) if (DONE.equals(appointment(s))) local++;
        // Only DONE is counted locally; CANCELED visits add nothing to this number.
        return Math.max(journey.optInt("patients_done"), local);
    }

    /**
     * Upcoming patients: PENDING in their planned order, at most {@code max}; the current one
     * is excluded from this list once the run has started.
     */
    public static List<JSONObject> next(JSONObject journey, int max) {
        ArrayList<JSONObject> out = new ArrayList<>();
        boolean started = started(journey);
        JSONObject cur = current(journey);
        for (JSONObject s : patients(journey)) {
            if (!PENDING.equals(appointment(s))) continue;
            // The current stop is dropped only after the run has started. Before that, the current
            // stop is the first PENDING one, and it stays at the head of the list.
            if (started && cur != null && stopId(cur).equals(stopId(s))) continue;
            out.add(s);
            if (out.size() >= max) break;
        }
        return out;
    }

    /** Journey start (ms). */
    public static long startAt(JSONObject journey) {
        return TripData.timestamp(journey.opt("start_at"));
    }

    /** Expected end of the journey, falling back to planned end_at (ms). */
    public static long endAt(JSONObject journey) {
        long exp = TripData.timestamp(journey.opt("expected_end_at"));
        // A non-positive expected time counts as unknown and falls back to the planned one.
        return exp > 0 ? exp : TripData.timestamp(journey.opt("end_at"));
    }

    /** Expected arrival at the stop, falling back to the planned one (ms). */
    public static long expectedArrive(JSONObject stop) {
        long exp = TripData.timestamp(stop.opt("expected_arrive_at"));
        return exp > 0 ? exp : TripData.timestamp(stop.opt("planned_arrive_at"));
    }

    /** Expected departure from the stop, falling back to the planned one (ms). */
    public static long expectedDepart(JSONObject stop) {
        long exp = TripData.timestamp(stop.opt("expected_depart_at"));
        return exp > 0 ? exp : TripData.timestamp(stop.opt("planned_depart_at"));
    }

    public static String time(long ms, TimeZone tz) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. An
        // unknown time shows as a dash.
        if (ms <= 0) return "—";
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", ShiftClock.locale());
        sdf.setTimeZone(tz);
        return sdf.format(new Date(ms));
    }

    /** Time range ("11:04–11:34") or a single time if the end is unknown. */
    public static String range(long from, long to, TimeZone tz) {
        // Only the end is checked: an unknown start with a known end gives "—–11:34".
        return to > 0 ? time(from, tz) + "–" + time(to, tz) : time(from, tz);
    }

    /**
     * Day prefix "tomorrow" or the date "Tue, 9 Jun" for a time on another day.
     * Empty if {@code ms} is unknown or falls on the same (local) day as {@code nowMs}.
     */
    public static String dayPrefix(Context ctx, long ms, long nowMs, TimeZone tz) {
        if (ms <= 0) return "";
        // Rounding rather than integer division absorbs daylight-saving days of 23 or 25 hours: a
        // 23-hour gap gives 0.958, which rounds to 1 day and so reads "tomorrow". Past days give a
        // negative value and fall through to the date format.
        long days = Math.round((midnight(ms, tz) - midnight(nowMs, tz)) / 86_400_000.0);
        if (days == 0) return "";
        if (days == 1) return localize(ctx, R.string.journey_tomorrow);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM", ShiftClock.locale());
        sdf.setTimeZone(tz);
        return sdf.format(new Date(ms));
    }

    private static long midnight(long ms, TimeZone tz) {
        // The calendar is created in tz, so midnight is the given zone's day boundary, not the
        // device's.
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ========== Trip list: screen header ==========

    /** Screen header: "tomorrow · 11:04–11:34" — the day and the run window in the given zone. */
    public static String title(Context ctx, JSONObject journey, long nowMs, TimeZone tz) {
        String day = dayPrefix(ctx, startAt(journey), nowMs, tz);
        // The " · " separator is added only when there is a day prefix.
        return (day.isEmpty() ? "" : day + " · ")
                + localize(ctx, R.string.journey_run_time,
                range(startAt(journey), endAt(journey), tz));
    }

    /** Pickup point (START) short address — where the journey starts. */
    public static String pickupAddress(JSONObject journey) {
        for (JSONObject s : stops(journey)) {
            if ("START".equals(type(s))) return shortAddress(s);
        }
        return "";
    }

    /**
     * Screen subtitle: for a started run with a current stop — "now at" / "on the way to"
     * patient N with the address; otherwise the pickup address and the patient count.
     */
    public static String subtitle(Context ctx, JSONObject journey) {
        JSONObject cur = current(journey);
        // Before the run starts, the current stop is not used here, even when one exists.
        if (started(journey) && cur != null) {
            String addr = shortAddress(cur);
            // A missing patient_number gives 0.
            int n = cur.optInt("patient_number");
            return localize(ctx,
                    STARTED.equals(appointment(cur))
                            ? R.string.journey_now_at : R.string.journey_on_the_way, n)
                    + (addr.isEmpty() ? "" : " · " + addr);
        }
        String pick = pickupAddress(journey);
        return localize(ctx, R.string.journey_pickup_line,
                pick.isEmpty() ? "—" : pick, patients(ctx, total(journey)));
    }

    /** Big counter: the total before the run; after the start the current patient number, else the done count. */
    public static String counterBig(JSONObject journey) {
        if (!started(journey)) return String.valueOf(total(journey));
        JSONObject cur = current(journey);
        // After the start with every visit closed, there is no current stop, so the done count is
        // shown instead.
        return String.valueOf(cur != null ? cur.optInt("patient_number") : done(journey));
    }

    public static String counterSmall(Context ctx, JSONObject journey) {
        // Paired with counterBig, this reads like "3" + "/8".
        return started(journey) ? "/" + total(journey)
                : localize(ctx, R.string.journey_patients_short);
    }

    // ========== Addresses ==========

    /** Short form of a free-form address: the last two non-empty comma-separated parts. */
    public static String shortAddress(String fullAddress) {
        if (fullAddress == null) return "";
        ArrayList<String> parts = new ArrayList<>();
        for (String raw : fullAddress.split(",")) {
            String p = raw.trim();
            if (!p.isEmpty()) parts.add(p);
        }
        // Example: "A, , B, C, D" keeps "C, D". With two or fewer non-empty parts, they are all
        // kept.
        List<String> take = parts.size() > 2 ? parts.subList(parts.size() - 2, parts.size()) : parts;
        StringBuilder out = new StringBuilder();
        for (String p : take) {
            if (out.length() > 0) out.append(", ");
            out.append(p);
        }
        return out.toString();
    }

    /** The server's short address; if empty, shortened from the full address. */
    public static String shortAddress(JSONObject stop) {
        String server = TripData.value(stop, "short_address", "");
        // A non-empty server short_address always wins over the shortened full address.
        if (server.isEmpty()) return shortAddress(TripData.value(stop, "address", ""));
        return server;
    }

    // ========== Run map: path points and car heading ==========

    /** The START stop of the journey, or null. */
    public static JSONObject startStop(JSONObject journey) {
        // Only the first START stop is used.
        for (JSONObject s : stops(journey)) if ("START".equals(type(s))) return s;
        return null;
    }

    /** The last END stop of the journey, or null. */
    public static JSONObject endStop(JSONObject journey) {
        JSONObject end = null;
        // Each END overwrites the previous one, so the last END in the list wins.
        for (JSONObject s : stops(journey)) if ("END".equals(type(s))) end = s;
        return end;
    }

    /** Approximate distance in metres between two coordinates — just for recognising a shared point. */
    public static double distanceM(TripData.Coordinate a, TripData.Coordinate b) {
        // This is a flat (equirectangular) approximation on a 6,371 km sphere, good only for short
        // distances. Example: 0.0001° of latitude is about 11 m, which is under SAME_PLACE_M.
        double mlat = Math.toRadians((a.latitude + b.latitude) / 2);
        double dlat = Math.toRadians(b.latitude - a.latitude);
        double dlng = Math.toRadians(b.longitude - a.longitude) * Math.cos(mlat);
        return 6_371_000 * Math.sqrt(dlat * dlat + dlng * dlng);
    }

    /** Whether the pickup and the return ended up at the same point, so it is one point. */
    public static boolean sameStartAndEnd(JSONObject journey) {
        TripData.Coordinate s = TripData.coordinate(startStop(journey));
        TripData.Coordinate e = TripData.coordinate(endStop(journey));
        // If either coordinate is missing, the two points are never treated as one.
        return s != null && e != null && distanceM(s, e) < SAME_PLACE_M;
    }

    /** Title of the pickup-return point: "Pickup · Return · Address". */
    public static String pickupReturnTitle(Context ctx, JSONObject journey) {
        JSONObject end = endStop(journey);
        String addr = end == null ? "" : shortAddress(end);
        // The return address is preferred; the pickup address is used only when the return one is
        // empty.
        if (addr.isEmpty() && startStop(journey) != null) addr = shortAddress(startStop(journey));
        return localize(ctx, R.string.journey_pickup) + " · "
                + localize(ctx, R.string.journey_return)
                + (addr.isEmpty() ? "" : " · " + addr);
    }

    /** Route point title: the address, with "Pickup"/"Return" for START/END; "Patient N" if a patient stop has no address. */
    public static String stopTitle(Context ctx, JSONObject stop) {
        String addr = shortAddress(stop);
        String t = type(stop);
        if ("START".equals(t)) {
            return localize(ctx, R.string.journey_pickup) + (addr.isEmpty() ? "" : " · " + addr);
        }
        if ("END".equals(t)) {
            return localize(ctx, R.string.journey_return) + (addr.isEmpty() ? "" : " · " + addr);
        }
        return addr.isEmpty()
                ? localize(ctx, R.string.journey_patient, stop.optInt("patient_number"))
                : addr;
    }

    /**
     * Whether the car is heading for this stop: strictly the NEXT stop after the current one.
     * False if there is no current stop, it is not on the list or it is the last one.
     */
    public static boolean heading(JSONObject journey, JSONObject stop) {
        List<JSONObject> all = stops(journey);
        JSONObject cur = current(journey);
        if (cur == null) return false;
        // The bound i + 1 < size means the last stop never has a following one. The first stop
        // whose id matches the current one decides.
        for (int i = 0; i + 1 < all.size(); i++) {
            if (stopId(all.get(i)).equals(stopId(cur))) {
                return stopId(all.get(i + 1)).equals(stopId(stop));
            }
        }
        return false;
    }

    /** Whether the car is in transit: the run has started or the stop is marked run_live. */
    public static boolean underway(JSONObject journey, JSONObject stop) {
        // run_live lets a single stop show the driving state before the run itself counts as
        // started.
        return started(journey) || (stop != null && stop.optBoolean("run_live", false));
    }

    /**
     * Second line of the stop's marker card: patient name and visit state; for a pending stop
     * the car is heading for, the drive time until the expected arrival (under an hour),
     * otherwise the visit length.
     */
    public static String stopNote(Context ctx, JSONObject journey, JSONObject stop, long nowMs) {
        return stopNote(ctx, stop, nowMs, heading(journey, stop) && underway(journey, stop));
    }

    /** The same line by a ready flag "the car is on its way to the stop". */
    public static String stopNote(Context ctx, JSONObject stop, long nowMs, boolean heading) {
        if (!isPatient(stop)) return "";
        List<String> parts = new ArrayList<>();
        String name = patientName(stop);
        if (!name.isEmpty()) parts.add(name);
        String a = appointment(stop);
        if (DONE.equals(a)) {
            parts.add(localize(ctx, R.string.journey_done));
        } else if (CANCELED.equals(a)) {
            parts.add(localize(ctx, R.string.journey_canceled));
        } else if (STARTED.equals(a)) {
            long startedAt = TripData.timestamp(
                    TripData.object(stop, "appointment").opt("started_at"));
            // Whole minutes, rounded down. A started_at later than nowMs gives 0, not a negative
            // value.
            long elapsed = startedAt > 0 ? Math.max(0, (nowMs - startedAt) / 60_000) : 0;
            parts.add(localize(ctx, R.string.journey_in_progress, elapsed));
        } else {
            long arrive = expectedArrive(stop);
            // The drive time shows only for a future arrival less than an hour away. Math.max(1,
            // ...) shows 30 seconds as 1 min rather than 0.
            if (heading && arrive > nowMs && arrive - nowMs < 3_600_000) {
                parts.add(localize(ctx, R.string.journey_drive,
                        Math.max(1, (arrive - nowMs) / 60_000)));
            } else {
                parts.add(localize(ctx, R.string.journey_visit_min, stop.optInt("stop_minutes")));
            }
        }
        StringBuilder out = new StringBuilder();
        for (String p : parts) {
            if (out.length() > 0) out.append(" · ");
            out.append(p);
        }
        return out.toString();
    }

    /** Car line "name · color · plate". */
    public static String vehicleLine(JSONObject vehicle) {
        if (vehicle == null) return "";
        StringBuilder out = new StringBuilder();
        for (String key : new String[]{"name", "color", "plate"}) {
            String v = TripData.value(vehicle, key, "");
            if (v.isEmpty()) continue;
            if (out.length() > 0) out.append(" · ");
            out.append(v);
        }
        return out.toString();
    }

    // ========== Carrier ==========

    /** {@code carrier.driver} of the API response. */
    public static JSONObject driver(JSONObject journey) {
        return TripData.object(TripData.object(journey, "carrier"), "driver");
    }

    public static String driverName(JSONObject journey) {
        return TripData.value(driver(journey), "name", "");
    }

    public static String driverPhone(JSONObject journey) {
        return TripData.value(driver(journey), "phone", "");
    }

    /** Journey carrier vehicle line; empty if there is no vehicle. */
    public static String carrierVehicle(JSONObject journey) {
        return vehicleLine(TripData.object(journey, "carrier").optJSONObject("vehicle"));
    }

    // ========== Journey screen ==========

    /** Route line "Route · 4 patients · 18 km", uppercase. */
    public static String routeTitle(Context ctx, JSONObject journey) {
        String line = localize(ctx, R.string.journey_route, patients(ctx, total(journey)));
        // Example: 18,400 m gives 18 km. Under 500 m rounds to 0, and the km part is left out.
        long km = Math.round(journey.optDouble("distance_m", 0) / 1000.0);
        if (km > 0) line += " · " + localize(ctx, R.string.journey_km, km);
        // Locale.US keeps the upper-casing the same on every device.
        return line.toUpperCase(Locale.US);
    }

    /**
     * The journey screen shows the set of trip codes joined with arrows. If trip_ids is missing
     * or empty, falls back to trip_id, else "FR" + run_id.
     */
    public static String screenTitle(Context ctx, JSONObject journey) {
        JSONArray ids = journey == null ? null : journey.optJSONArray("trip_ids");
        StringBuilder codes = new StringBuilder();
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                // Empty ids are skipped, and arrows go only between the ids that are kept.
                String id = ids.optString(i, "");
                if (id.isEmpty()) continue;
                if (codes.length() > 0) codes.append(" → ");
                codes.append(id);
            }
        }
        if (codes.length() == 0) {
            // If trip_id is also missing, the title uses "FR" plus the run id; with no journey
            // this is "FR0".
            codes.append(TripData.value(journey, "trip_id", "FR" + runId(journey)));
        }
        return localize(ctx, R.string.journey_screen_title, codes.toString());
    }

    // ========== Progression ==========

    /**
     * Patient-stop action button: "Start visit" (PENDING) / "Finish visit" (STARTED);
     * null — not a patient or closed, nothing to do.
     */
    public static String actionLabel(Context ctx, JSONObject stop) {
        if (!isPatient(stop) || closed(stop)) return null;
        String name = patientName(stop);
        int verb = STARTED.equals(appointment(stop))
                ? R.string.journey_finish_visit : R.string.journey_start_visit;
        return localize(ctx, verb) + (name.isEmpty() ? "" : " · " + name);
    }

    /**
     * API of the progression: start/finish of the journey-visit by run_id/visit_order_id.
     * {@code .../doctor-visits/my/{run_id}/visits/{visit_order_id}/start|finish}.
     */
    public static String actionPath(JSONObject journey, JSONObject stop) {
        // The stop's own run_id wins; a missing or non-positive one falls back to the journey's
        // run_id.
        long rid = stop.optLong("run_id");
        if (rid <= 0) rid = runId(journey);
        // Every status other than STARTED maps to "start", closed visits included; actionLabel
        // returns null for closed visits.
        return "/api/doctor-visits/my/" + rid + "/visits/" + visitOrderId(stop) + "/"
                + (STARTED.equals(appointment(stop)) ? "finish" : "start");
    }

    /** Closed-stop marker: the visit is done or canceled; null otherwise. */
    public static String closedLabel(Context ctx, JSONObject stop) {
        String a = appointment(stop);
        if (DONE.equals(a)) return localize(ctx, R.string.journey_visit_done);
        if (CANCELED.equals(a)) return localize(ctx, R.string.journey_canceled);
        return null;
    }

    // ========== Timeline ==========

    public enum Node {PASSED, CURRENT, UPCOMING, END}

    /** Timeline node semantics — which marker to draw. */
    public static Node node(JSONObject journey, JSONObject stop) {
        String t = type(stop);
        // END is checked first, so the return point never draws as current or passed. CURRENT
        // comes before PASSED, so a DONE visit that the backend still names as current draws as
        // current.
        if ("END".equals(t)) return Node.END;
        if (isCurrent(journey, stop)) return Node.CURRENT;
        if (DONE.equals(appointment(stop))
                || "PASSED".equalsIgnoreCase(TripData.value(stop, "state", ""))
                || ("START".equals(t) && journey.optInt("patients_done") > 0)) {
            return Node.PASSED;
        }
        return Node.UPCOMING;
    }

    // ========== Global identity of the stop ==========

    /** Global identifier of the stop within the journey: run_id-index-position. */
    public static String stopId(JSONObject stop) {
        // Example: "42-3-1". A missing index gives 0 and a missing position gives -1, so stops in
        // one journey must differ in run_id, index or position, or they share an id.
        return stop.optLong("run_id") + "-" + stop.optInt("index") + "-" + stop.optInt("position", -1);
    }

    public static JSONObject stop(JSONObject journey, String globalId) {
        if (globalId == null) return null;
        // If ids repeat, the first stop with the id is returned.
        for (JSONObject s : stops(journey)) if (globalId.equals(stopId(s))) return s;
        return null;
    }

    // ========== Carrier change ==========

    /**
     * Carrier change ({@code carrier_change} of the response): the start time, the new driver
     * and the vehicle line. Null if there was no change.
     */
    public static String carrierChange(Context ctx, JSONObject journey, TimeZone tz) {
        JSONObject change = journey.optJSONObject("carrier_change");
        if (change == null) return null;
        // A change without a driver name shows a dash in its place.
        String who = TripData.value(TripData.object(change, "driver"), "name", "—");
        String car = vehicleLine(change.optJSONObject("vehicle"));
        return localize(ctx, R.string.journey_carrier_change,
                time(TripData.timestamp(change.opt("from_at")), tz), who)
                + (car.isEmpty() ? "" : " · " + car);
    }

    // ========== Patient visit card ==========

    /** Patient card header "Patient 5 of 8". */
    public static String patientTitle(Context ctx, JSONObject journey, JSONObject stop) {
        return localize(ctx, R.string.journey_patient_of, stop.optInt("patient_number"), total(journey));
    }

    /** Visit time with length "11:20–11:52 · 32 min" in the given zone. */
    public static String patientTimeLine(Context ctx, JSONObject stop, TimeZone tz) {
        return time(expectedArrive(stop), tz) + "–" + time(expectedDepart(stop), tz)
                + " · " + localize(ctx, R.string.journey_visit_min, stop.optInt("stop_minutes"));
    }

    // ========== Journey driver's position ==========

    /** {@code position.heading} — driving direction in degrees; 0 if there is no direction. */
    public static float carHeading(JSONObject journey) {
        JSONObject p = TripData.object(journey, "position");
        // An explicit JSON null heading gives 0, the same as a missing heading.
        return p.isNull("heading") ? 0f : (float) p.optDouble("heading", 0);
    }

    /** The driver's last position from the response's {@code position}. */
    public static TripData.Coordinate position(JSONObject journey) {
        return TripData.coordinate(journey == null ? null : journey.optJSONObject("position"));
    }
}
