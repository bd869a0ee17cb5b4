/*
 * Static helpers that read the run JSON sent by the server. They unwrap the data envelope and pull
 * child objects and trimmed strings with fallbacks, then turn them into labels, coordinates, a
 * route point chain, a sorted timeline, timestamps and passenger states. The chain built by
 * points() is the shared index space: from is 0, each stops entry follows in order, and to is
 * last. progress.target_index, from_index and to_index all refer to positions in it. Text goes
 * through localize, so a non-null words field replaces the Context resources.
 */
package rf.taxisoft.driver.android_base.trips;

import android.content.Context;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;

/** Разбор данных рейса; строки берутся из words, если он задан, иначе из ресурсов контекста. */
public final class TripData {
    /**
     * Package-level override for string lookup; while it is null, every text comes from
     * Context.getString.
     */
    static Words words;
    private TripData() {}
    /**
     * Both paths receive the same id and format args, so an override must accept the same
     * placeholders as the resource.
     */
    static String localize(Context context, int id, Object... args) {
        return words != null ? words.get(id, args) : context.getString(id, args);
    }

    /** Short name of {@link #localize} used by the trip texts. */
    static String s(Context context, int id, Object... args) {
        return localize(context, id, args);
    }

    /**
     * Resolves the id that ShiftClock.form returns for value and the one, few and many ids, then
     * formats it with args only; value itself reaches the text only if it is also among args.
     */
    static String count(Context context, long value, int one, int few, int many, Object... args) {
        int form = ShiftClock.form(value, one, few, many);
        return localize(context, form, args);
    }

    /**
     * Lookup used instead of resources; it receives the resource id and its format args.
     */
    interface Words { String get(int id, Object... args); }
    /**
     * A response with an object under data yields that inner object; any other response, including
     * one whose data is not an object, is returned as is.
     */
    public static JSONObject data(JSONObject response) { JSONObject data = response.optJSONObject("data"); return data != null ? data : response; }
    /**
     * Never returns null: a null root, a missing key or a non-object value all give a fresh empty
     * JSONObject, so lookups can be chained without checks; writes into that empty object do not
     * reach root.
     */
    public static JSONObject object(JSONObject root, String name) { JSONObject child = root == null ? null : root.optJSONObject(name); return child != null ? child : new JSONObject(); }
    /**
     * Null source, JSON null, a missing key and blank text all give fallback; otherwise the value
     * comes back trimmed, so "  Main st " becomes "Main st".
     */
    public static String value(JSONObject source, String name, String fallback) { String value = source == null || source.isNull(name) ? null : source.optString(name, null); return value != null && !value.trim().isEmpty() ? value.trim() : fallback; }
    /**
     * Seconds are rounded to whole minutes and zero or less gives empty, so 29 s gives "" and 90 s
     * gives 2 minutes; from 60 minutes the hours-and-minutes string is used, e.g. 135 passes 2 and
     * 15.
     */
    public static String delayLabel(Context context, double seconds) { int minutes = (int) Math.round(seconds / 60); if (minutes <= 0) return ""; if (minutes < 60) return "+" + localize(context, R.string.trips_late, localize(context, R.string.shift_span_min, minutes)); return "+" + localize(context, R.string.trips_late, localize(context, R.string.nav_h_min, minutes / 60, minutes % 60)); }
    /**
     * Removes one trailing " · role" and trims, so label "Stop A · Pickup" with role "Pickup"
     * gives "Stop A"; a null label becomes empty and an empty role leaves the label as it is.
     */
    public static String stopHeading(String label, String role) { String value = label == null ? "" : label; if (role != null && !role.isEmpty()) { String suffix = " · " + role; if (value.endsWith(suffix)) value = value.substring(0, value.length() - suffix.length()).trim(); } return value; }
    /**
     * Readiness wins: when canGo is true the ready label is shown even while the appointment runs;
     * a started but unfinished appointment gives the in-progress label, anything else empty.
     */
    public static String appointmentLabel(Context context, JSONObject event) { if (event == null) return ""; JSONObject appointment = object(event, "appointment"); boolean started = !value(appointment, "started_at", "").isEmpty(); boolean finished = !value(appointment, "finished_at", "").isEmpty(); if (canGo(event)) return localize(context, R.string.trips_ready_to_go); if (started && !finished) return localize(context, R.string.trips_appointment_in_progress); return ""; }
    /**
     * An explicit can_go true or false decides; only when can_go is JSON null or missing (isNull
     * is true for both) does a non-blank appointment.finished_at count as ready.
     */
    public static boolean canGo(JSONObject event) { return event != null && (event.optBoolean("can_go") || (event.isNull("can_go") && !value(object(event, "appointment"), "finished_at", "").isEmpty())); }

    public static String patientsSummary(Context context, JSONObject event) {
        JSONObject visit = object(event, "visit");
        int total = visit.optInt("patients_total");
        int done = visit.optInt("visits_done");
        // The plural form is chosen by the total while visits_done and patients_total are the
        // format args; missing counts read as 0.
        return count(context, total, R.string.trips_patients_of_one,
                R.string.trips_patients_of_few, R.string.trips_patients_of_many, done, total);
    }

    /**
     * Immutable pair; instances built here always pass valid().
     */
    public static final class Coordinate { public final double latitude; public final double longitude; public Coordinate(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; } }
    /**
     * Returns null instead of a default when either key is missing, JSON null, non-numeric or out
     * of range, so target() can try another source.
     */
    public static Coordinate coordinate(JSONObject point) { if (point == null || point.isNull("latitude") || point.isNull("longitude")) return null; double latitude = point.optDouble("latitude", Double.NaN); double longitude = point.optDouble("longitude", Double.NaN); return valid(latitude, longitude) ? new Coordinate(latitude, longitude) : null; }
    /**
     * Accepts finite values with absolute latitude up to 90 and longitude up to 180; the bounds
     * pass, e.g. (90, -180).
     */
    private static boolean valid(double latitude, double longitude) { return !Double.isNaN(latitude) && !Double.isInfinite(latitude) && !Double.isNaN(longitude) && !Double.isInfinite(longitude) && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180; }

    /** Геометрия маршрута: массив пар [широта, долгота]; при любой ошибке — пустой список. */
    public static List<Coordinate> geometry(JSONArray array) {
        // Fewer than two points cannot form a line, so they are treated like bad input.
        if (array == null || array.length() < 2) return Collections.emptyList();
        List<Coordinate> points = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONArray pair = array.optJSONArray(index);
            // One malformed pair discards the whole route instead of leaving a gap in it.
            if (pair == null || pair.length() < 2 || pair.isNull(0) || pair.isNull(1)) return Collections.emptyList();
            double latitude = pair.optDouble(0, Double.NaN);
            double longitude = pair.optDouble(1, Double.NaN);
            if (!valid(latitude, longitude)) return Collections.emptyList();
            points.add(new Coordinate(latitude, longitude));
        }
        return points;
    }

    /**
     * Null or non-object stops become empty objects so that later positions never shift; with two
     * stops the chain has four entries, indices 0 to 3.
     */
    public static List<JSONObject> points(JSONObject event) { List<JSONObject> result = new ArrayList<>(); result.add(object(event, "from")); JSONArray stops = event.optJSONArray("stops"); if (stops != null) for (int i = 0; i < stops.length(); i++) result.add(stops.optJSONObject(i) != null ? stops.optJSONObject(i) : new JSONObject()); result.add(object(event, "to")); return result; }

    /**
     * События рейса из `timeline`: только записи с неотрицательным `index`,
     * упорядоченные по нему.
     */
    public static List<JSONObject> timeline(JSONObject event) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray raw = event.optJSONArray("timeline");
        if (raw != null) {
            for (int i = 0; i < raw.length(); i++) {
                JSONObject entry = raw.optJSONObject(i);
                // Entries without an index read as -1 and are dropped together with negative ones.
                if (entry != null && entry.optInt("index", -1) >= 0) result.add(entry);
            }
        }
        // Collections.sort is stable, so entries sharing an index keep their array order.
        Collections.sort(result, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject left, JSONObject right) {
                return Integer.compare(left.optInt("index"), right.optInt("index"));
            }
        });
        return result;
    }

    /**
     * An out-of-range index, including -1 from a missing target_index, yields an empty object,
     * which coordinate() turns into null.
     */
    public static JSONObject point(JSONObject event, int index) { List<JSONObject> chain = points(event); return index >= 0 && index < chain.size() ? chain.get(index) : new JSONObject(); }
    /**
     * Both labels must be non-blank for the arrow form; otherwise the fallbacks are name, then
     * trip_id, then the numbered run string with id, which is 0 when absent.
     */
    public static String routeTitle(Context context, JSONObject event) { String from = value(object(event, "from"), "label", ""); String to = value(object(event, "to"), "label", ""); return !from.isEmpty() && !to.isEmpty() ? from + " → " + to : value(event, "name", value(event, "trip_id", localize(context, R.string.trips_run_number, event.optLong("id")))); }
    /**
     * An explicit, valid progress.target wins; otherwise the chain point at target_index is used,
     * and a missing index ends in null.
     */
    public static Coordinate target(JSONObject event) { JSONObject progress = object(event, "progress"); Coordinate coordinate = coordinate(progress.optJSONObject("target")); return coordinate != null ? coordinate : coordinate(point(event, progress.optInt("target_index", -1))); }
    /**
     * Tried in order: the first two need a numeric offset such as +0300, and the last has no zone
     * and is read as UTC.
     */
    private static final String[] TIME_FORMATS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss"};
    /**
     * Returns epoch milliseconds, or 0 for null, JSON null or text no pattern matches completely;
     * 0 serves as the absent value for callers such as pointTime.
     */
    public static long timestamp(Object value) {
        if (value == null || value == JSONObject.NULL) return 0;
        // `Z` и смещение вида `+03:00` приводятся к виду `+0000`/`+0300`, который понимает SimpleDateFormat.
        String text = value.toString()
                .replaceAll("Z$", "+0000")
                .replaceAll("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
        for (String pattern : TIME_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects out-of-range fields instead of rolling them into the next
            // unit.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = parser.parse(text, position);
            // Requiring the position at the end rejects text with trailing characters that a
            // prefix match would otherwise accept.
            if (parsed != null && position.getIndex() == text.length()) return parsed.getTime();
        }
        return 0;
    }

    /**
     * Время точки маршрута по префиксу: для начальной точки сначала берётся
     * отправление, для остальных прибытие; если его нет — другое из двух.
     */
    public static long pointTime(JSONObject point, String prefix) {
        boolean start = "START".equals(point.optString("point_type"));
        String shown = start ? "depart" : "arrive";
        // For prefix p, a START point reads p_depart_at first and then p_arrive_at, while every
        // other point tries them the other way round.
        long actual = timestamp(point.opt(prefix + "_" + shown + "_at"));
        return actual > 0 ? actual : timestamp(point.opt(prefix + "_"
            + (!"depart".equals(shown) ? "depart" : "arrive") + "_at"));
    }

    /**
     * While at a stop the index is target itself, while driving it is target minus one clamped to
     * 0, so target 3 gives 3 at the stop and 2 en route; a missing or negative target gives -1.
     */
    public static int legIndex(JSONObject event) { JSONObject progress = object(event, "progress"); int target = progress.optInt("target_index", -1); return target < 0 ? -1 : Math.max(0, target - (progress.optBoolean("at_stop") ? 0 : 1)); }
    /**
     * Each state carries the string resource shown for it in label.
     */
    public enum PassengerState { NO_SHOW(R.string.trips_pass_no_show), REQUEST(R.string.trips_pass_request), EXITED(R.string.trips_pass_exited), ALIGHTING_HERE(R.string.trips_pass_alighting_here), LEAVING_NEXT(R.string.trips_pass_leaving_next), ONBOARD(R.string.trips_pass_onboard), BOARDING_HERE(R.string.trips_pass_boarding_here), WAITING(R.string.trips_pass_waiting), LATER(R.string.trips_pass_later); public final int label; PassengerState(int label) { this.label = label; } }

    public static PassengerState passengerState(JSONObject passenger, JSONObject event) {
        // Order matters: the no-show and request flags override the run status, and a completed
        // run marks everyone else as exited.
        if ("NO_SHOW".equals(passenger.optString("boarding"))) return PassengerState.NO_SHOW;
        if (passenger.optBoolean("request")) return PassengerState.REQUEST;
        if ("COMPLETED".equals(event.optString("status"))) return PassengerState.EXITED;
        int last = points(event).size() - 1;
        // Both indices are clamped into the chain; a missing from_index means the first point and
        // a missing to_index the last, and with four points a to_index of 9 becomes 3.
        int boarding = Math.min(last, Math.max(0, passenger.isNull("from_index") ? 0 : passenger.optInt("from_index")));
        int alighting = Math.min(last, Math.max(0, passenger.isNull("to_index") ? last : passenger.optInt("to_index")));
        // Before the run is in progress only two outcomes exist: riders boarding at the first
        // point wait, all others are later.
        if (!"IN_PROGRESS".equals(event.optString("status"))) return boarding == 0 ? PassengerState.WAITING : PassengerState.LATER;
        JSONObject progress = object(event, "progress");
        int target = progress.optInt("target_index", 0);
        boolean atStop = progress.optBoolean("at_stop");
        // Compared with target_index, which is 0 if absent: alighting before it means exited,
        // alighting at it means leaving here when at_stop and at the next stop while still
        // driving.
        if (alighting < target) return PassengerState.EXITED;
        if (alighting == target) return atStop ? PassengerState.ALIGHTING_HERE : PassengerState.LEAVING_NEXT;
        if (boarding < target) return PassengerState.ONBOARD;
        // At the boarding stop a rider already marked BOARDED is on board; before arrival the
        // rider waits. Target 2 at a stop, from 2, to 4, not boarded, gives BOARDING_HERE.
        if (boarding == target) return atStop ? ("BOARDED".equals(passenger.optString("boarding")) ? PassengerState.ONBOARD : PassengerState.BOARDING_HERE) : PassengerState.WAITING;
        return PassengerState.LATER;
    }

    /** Короткая подпись адреса: для полного адреса улица и дом, иначе последние части. */
    public static String place(String address) { String[] parts = address.split(",\\s*"); int count = parts.length; if ((count >= 6 || (count >= 4 && parts[count - 2].matches("\\d{5,6}")))) { for (int i = 0; i < count - 1; i++) if (parts[i].matches("\\d{1,4}\\p{L}?([/-]\\d+\\p{L}?)?")) return street(parts[i + 1]) + ", " + parts[i]; return street(parts[0]); } return count >= 3 ? parts[count - 2] + ", " + parts[count - 1] : count == 2 ? parts[1] : address; }
    /**
     * Shortens only a street-type word at the very start followed by a space; the same words
     * further inside the text stay as they are.
     */
    private static String street(String value) { return value.replaceFirst("^улица ", "ул. ").replaceFirst("^проспект ", "пр-т ").replaceFirst("^переулок ", "пер. "); }
    /**
     * A passenger fills the leg that starts at fromIndex when from is at most fromIndex and to is
     * greater, so a ride from 1 to 3 fills legs 1 and 2. Requests and no-shows are skipped. A
     * whole booking counts wholeCapacity and others their seats, each at least 1, and a missing
     * to_index means lastIndex.
     */
    public static int passengersOnLeg(JSONArray passengers, int fromIndex, int lastIndex, int wholeCapacity) { if (passengers == null) return 0; int result = 0; for (int i = 0; i < passengers.length(); i++) { JSONObject passenger = passengers.optJSONObject(i); if (passenger == null || passenger.optBoolean("request") || "NO_SHOW".equals(passenger.optString("boarding"))) continue; int from = passenger.isNull("from_index") ? 0 : passenger.optInt("from_index"); int to = passenger.isNull("to_index") ? lastIndex : passenger.optInt("to_index"); if (from <= fromIndex && to > fromIndex) result += passenger.optBoolean("whole") ? Math.max(1, wholeCapacity) : Math.max(1, passenger.optInt("seats", 1)); } return result; }
}
