/*
 * Builds a display model of a driver's work shift from server JSON. fromCurrent reads the live
 * workday and its meta block, while fromHistory and summary read a history or summary record.
 * summary fills totals and only fills class, rate, id, start and end values that are still empty,
 * so calling it after fromCurrent keeps the live values. Static helpers turn rates, services,
 * amounts and distances into labels, using ShiftClock for locale and number formatting.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.content.Context;
import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.trips.TripData;

public final class ShiftInfo {

    public int id;
    public int status;
    /**
     * fromCurrent converts the server's second values to milliseconds for start, plannedEnd and
     * pauseStart, and a zero in any of these means not reported. end is only set by summary, so it
     * stays zero for a live shift.
     */
    public long start;
    public long end;
    public long plannedEnd;
    public double plannedHours = 0.0;
    public long pauseStart;
    public long pauseMs;
    /**
     * -1 means no remaining pause allowance was reported. It is only replaced when meta actually
     * has the key.
     */
    public double pauseLeftMinutes = -1.0;
    public boolean canEndEarly = true;
    /**
     * Kept raw for conditions and commission. summary adopts the history record's rates only when
     * this is null or empty.
     */
    public JSONArray rates;
    public List<Integer> serviceIds = new ArrayList<>();

    public String classes = "";
    public String conditions = "";
    /**
     * -1 means no commission was found, the same value commission returns. summary tests for it
     * with < 0.
     */
    public double commissionPercent = -1.0;
    public double earnings;
    public int orders;
    public String currency = "";
    public String distance = "";
    /**
     * Set only when summary ran with a non-null source.
     */
    public boolean hasSummary;

    /**
     * Status 1 and 2 count as running. historyStatus maps WORKS to 1 and PAUSE to 2.
     */
    public boolean active() {
        return status == 1 || status == 2;
    }

    public boolean paused() {
        return status == 2;
    }

    /**
     * Takes elapsed time from start to end, or to now while open, and subtracts the stored pause
     * total plus the pause still running. Example: start 0, now 3,600,000, pauseMs 600,000, paused
     * since 3,000,000 gives 3,600,000 − 1,200,000 = 2,400,000. The result is clamped so a start
     * later than now never goes negative.
     */
    public long workedMs(long now) {
        long finish = end > 0 ? end : now;
        long paused = pauseMs;
        if (paused() && pauseStart > 0)
            paused += Math.max(0, now - pauseStart);
        return Math.max(0, finish - start - paused);
    }

    /**
     * An explicit expected end wins. Otherwise start plus planned hours is used, e.g. 8.5 h adds
     * 30,600,000 ms. 0 means no plan is known.
     */
    public long planEnd() {
        if (plannedEnd > 0)
            return plannedEnd;
        if (plannedHours > 0 && start > 0)
            return start + (long) (plannedHours * 3600000.0d);
        return 0;
    }

    /**
     * Returns a ShiftInfo with only default field values when the data has no workday object,
     * though meta still goes to ShiftClock.
     */
    public static ShiftInfo fromCurrent(Context context, JSONObject current,
            JSONArray classes) {
        JSONObject data = TripData.data(current);
        JSONObject workday = data.optJSONObject("workday");
        JSONObject meta = data.optJSONObject("meta");
        ShiftClock.accept(meta);
        ShiftInfo shift = new ShiftInfo();
        if (workday != null) {
            shift.id = workday.optInt("id");
            shift.status = workday.optInt("status");
            shift.start = workday.optLong("start") * 1000L;
            shift.plannedEnd = workday.optLong("expected_end") * 1000L;
            shift.plannedHours = workday.optDouble(
                    "planned_duration_hours", 0.0d);
            shift.pauseStart = workday.optLong("pause_start") * 1000L;
            shift.pauseMs = workday.optLong("pause_time") * 1000L;
            JSONArray serviceIds = workday.optJSONArray("worker_service_ids");
            for (int i = 0; serviceIds != null && i < serviceIds.length(); i++)
                shift.serviceIds.add(serviceIds.optInt(i));
            // The first label uses the service ids listed on the workday itself.
            shift.classes = classesLabel(shift.serviceIds, classes);
            if (meta != null) {
                if (meta.has("pause_time_remaining_minutes"))
                    shift.pauseLeftMinutes = meta.optDouble(
                            "pause_time_remaining_minutes", -1.0d);
                // Only an explicit boolean false or the string "false" disables early ending. A
                // missing key gives null, whose string is "null", so the flag stays true.
                Object canEnd = meta.opt("can_end_early");
                shift.canEndEarly = !Boolean.FALSE.equals(canEnd)
                        && !"false".equals(String.valueOf(canEnd));
                shift.rates = meta.optJSONArray("rates");
                // The isEmpty test is rechecked on each pass, so this adds at most one id: the
                // first rate with a positive worker_service_id, and only when the workday listed
                // none.
                for (int i = 0; shift.serviceIds.isEmpty()
                        && shift.rates != null && i < shift.rates.length(); i++) {
                    JSONObject rate = shift.rates.optJSONObject(i);
                    if (rate == null || rate.optInt("worker_service_id") <= 0
                            || shift.serviceIds.contains(
                            rate.optInt("worker_service_id")))
                        continue;
                    shift.serviceIds.add(rate.optInt("worker_service_id"));
                }
                // The label is rebuilt only when the workday ids matched nothing, now possibly
                // using the id taken from rates.
                if (shift.classes.isEmpty())
                    shift.classes = classesLabel(shift.serviceIds, classes);
                shift.conditions = conditions(context, shift.rates);
                shift.commissionPercent = commission(shift.rates);
            }
        }
        return shift;
    }

    /**
     * A null source leaves the object unchanged and hasSummary false. It returns this so calls can
     * chain.
     */
    public ShiftInfo summary(Context context, JSONObject source) {
        if (source == null)
            return this;
        hasSummary = true;
        orders = source.optInt("orders_count");
        earnings = source.optDouble("earnings", 0.0d);
        // currency_sign is preferred over currency. If both are empty, the loop below takes the
        // first non-empty currency_sign found in the rate conditions.
        currency = source.optString("currency_sign",
                source.optString("currency", ""));
        JSONArray rates = source.optJSONArray("rates");
        for (int i = 0; currency.isEmpty() && rates != null
                && i < rates.length(); i++) {
            JSONObject rateConditions = rates.optJSONObject(i) == null
                    ? null : rates.optJSONObject(i).optJSONObject("conditions");
            if (rateConditions != null)
                currency = rateConditions.optString("currency_sign", "");
        }
        // distance_value is preferred over distance_km. A missing or negative value leaves
        // distance empty, and the unit defaults to km.
        double distanceValue = source.optDouble("distance_value",
                source.optDouble("distance_km", -1.0d));
        distance = distanceValue < 0 ? "" : distance(context, distanceValue,
                source.optString("distance_unit", "km"));
        // History rates are used only when no live rates exist. Even then, conditions and
        // commission fill only values still unset.
        if (this.rates == null || this.rates.length() == 0) {
            this.rates = source.optJSONArray("rates");
            if (conditions.isEmpty())
                conditions = conditions(context, this.rates);
            if (commissionPercent < 0)
                commissionPercent = commission(this.rates);
        }
        if (classes.isEmpty())
            classes = historyClasses(source);
        // id, start and end fill only when zero, so live values from fromCurrent win.
        if (id == 0)
            id = source.optInt("workday_id", source.optInt("id"));
        if (start == 0)
            start = TripData.timestamp(source.opt("start"));
        if (end == 0)
            end = TripData.timestamp(source.opt("end"));
        return this;
    }

    /**
     * A numeric status is used as is, and known words map to codes 1, 2, 3, 5 and 0. Any other
     * string falls through to optInt, which reads numeric text and otherwise gives 0.
     */
    public static int historyStatus(JSONObject source) {
        if (source == null)
            return 0;
        Object raw = source.opt("status");
        if (raw instanceof Number)
            return ((Number) raw).intValue();
        String value = String.valueOf(raw);
        if ("WORKS".equals(value))
            return 1;
        if ("PAUSE".equals(value))
            return 2;
        if ("ENDED".equals(value))
            return 3;
        if ("CANCELLED".equals(value))
            return 5;
        if ("CREATE".equals(value))
            return 0;
        return source.optInt("status");
    }

    /**
     * The status is set before summary because summary never touches status.
     */
    public static ShiftInfo fromHistory(Context context, JSONObject source) {
        ShiftInfo shift = new ShiftInfo();
        shift.status = historyStatus(source);
        return shift.summary(context, source);
    }

    public String money(Context context) {
        return money(context, earnings, currency);
    }

    /**
     * Values within 0.005 of a whole number print without decimals, and others print with up to
     * two. For example, 12.004 prints as "12" and 12.5 as "12.5". Non-breaking and narrow no-break
     * spaces from locale grouping become plain spaces. Dollar, euro and pound signs are prefixed
     * without a space, and any other sign follows the number after a space.
     */
    public static String money(Context context, double value, String currency) {
        NumberFormat format = NumberFormat.getNumberInstance(
                ShiftClock.locale());
        format.setMaximumFractionDigits(Math.abs(value - Math.round(value))
                < 0.005d ? 0 : 2);
        String formatted = format.format(value);
        formatted = formatted.replace('\u00A0', ' ').replace('\u202F', ' ');
        if (currency == null || currency.isEmpty())
            return formatted;
        if ("$".equals(currency) || "\u20AC".equals(currency)
                || "\u00A3".equals(currency))
            return currency + formatted;
        return formatted + " " + currency;
    }

    /**
     * Only the unit "mi", in any case, picks the miles string, and every other unit uses km. The
     * number is formatted with pattern "0.#".
     */
    public static String distance(Context context, double value, String unit) {
        String number = ShiftClock.decimal(value, "0.#");
        return context.getString("mi".equalsIgnoreCase(unit)
                ? R.string.shift_distance_mi : R.string.shift_distance_km,
                number);
    }

    /**
     * Walks the service ids in order and matches each to class entries by worker_service_id, or by
     * id when that key is absent. Class names are grouped under their service name. Repeated ids
     * add no duplicate names because add skips names already present.
     */
    public static String classesLabel(List<Integer> serviceIds,
            JSONArray classes) {
        LinkedHashMap<String, List<String>> grouped = new LinkedHashMap<>();
        for (int serviceId : serviceIds) {
            for (int i = 0; classes != null && i < classes.length(); i++) {
                JSONObject item = classes.optJSONObject(i);
                if (item != null && item.optInt("worker_service_id",
                        item.optInt("id")) == serviceId)
                    add(grouped, TripData.value(item, "service_name", ""),
                            TripData.value(item, "class_name", ""));
            }
        }
        return join(grouped);
    }

    /**
     * Groups the same way as classesLabel but takes every entry of the record's services array
     * without filtering by id.
     */
    public static String historyClasses(JSONObject source) {
        LinkedHashMap<String, List<String>> grouped = new LinkedHashMap<>();
        JSONArray classes = source.optJSONArray("services");
        for (int i = 0; classes != null && i < classes.length(); i++) {
            JSONObject item = classes.optJSONObject(i);
            if (item != null)
                add(grouped, TripData.value(item, "service_name", ""),
                        TripData.value(item, "class_name", ""));
        }
        return join(grouped);
    }

    /**
     * Builds a flat list that prefers class_name and falls back to service_name. Names are
     * de-duplicated in order of first appearance and joined with commas.
     */
    public static String historyClassNames(JSONObject source) {
        List<String> names = new ArrayList<>();
        JSONArray services = source.optJSONArray("services");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject item = services.optJSONObject(i);
            String name = item == null ? "" : TripData.value(item,
                    "class_name", TripData.value(item, "service_name", ""));
            if (!name.isEmpty() && !names.contains(name))
                names.add(name);
        }
        return android.text.TextUtils.join(", ", names);
    }

    /**
     * The group is created even for an empty name, so a service with no class names still appears
     * on its own.
     */
    private static void add(Map<String, List<String>> grouped, String service,
            String name) {
        List<String> names = grouped.get(service);
        if (names == null) {
            names = new ArrayList<>();
            grouped.put(service, names);
        }
        if (!name.isEmpty() && !names.contains(name))
            names.add(name);
    }

    /**
     * An empty service key yields only the names, and empty names yield only the service.
     * Otherwise a group prints as "service · names". For example, {Taxi:[Economy, Comfort],
     * Cargo:[]} gives "Taxi · Economy, Comfort · Cargo".
     */
    private static String join(Map<String, List<String>> grouped) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, List<String>> item : grouped.entrySet()) {
            String names = android.text.TextUtils.join(", ", item.getValue());
            if (item.getKey().isEmpty())
                parts.add(names);
            else if (names.isEmpty())
                parts.add(item.getKey());
            else
                parts.add(item.getKey() + " · " + names);
        }
        return android.text.TextUtils.join(" · ", parts);
    }

    /**
     * Scans rates in order and returns from the first rate whose conditions decide. A workday
     * commission_percent wins first, then unlimit cost_percent. A workday block without a percent
     * gives 0. A limit's first period counts only when its fix_price is not positive. Rates
     * matching none of these are skipped, and -1 means none matched.
     */
    static double commission(JSONArray rates) {
        for (int i = 0; rates != null && i < rates.length(); i++) {
            JSONObject conditions = rates.optJSONObject(i) == null ? null
                    : rates.optJSONObject(i).optJSONObject("conditions");
            if (conditions == null)
                continue;
            JSONObject workday = conditions.optJSONObject("workday");
            if (workday != null && !workday.isNull("commission_percent")) {
                return workday.optDouble("commission_percent", 0.0d);
            }
            JSONObject unlimit = conditions.optJSONObject("unlimit");
            if (unlimit != null && !unlimit.isNull("cost_percent")) {
                return unlimit.optDouble("cost_percent", 0.0d);
            }
            if (workday != null)
                return 0.0d;
            JSONObject limit = conditions.optJSONObject("limit");
            JSONArray periods = limit == null ? null
                    : limit.optJSONArray("periods");
            JSONObject period = periods == null ? null
                    : periods.optJSONObject(0);
            if (period != null && period.optDouble("fix_price", 0.0d) <= 0.0d)
                return period.optDouble("percent_price", 0.0d);
        }
        return -1.0d;
    }

    /**
     * The first rate with conditions that produce a label wins. A workday block always produces
     * one, in priority hourly cost, then percent, then fixed, then free. Unlimit counts only with
     * a positive cost. For a limit's first period, percent comes first, then fix, then free. An
     * empty string means no rate produced a label.
     */
    public static String conditions(Context context, JSONArray rates) {
        for (int i = 0; rates != null && i < rates.length(); i++) {
            JSONObject rate = rates.optJSONObject(i) == null ? null
                    : rates.optJSONObject(i).optJSONObject("conditions");
            if (rate == null)
                continue;
            String currency = rate.optString("currency_sign", "");
            JSONObject workday = rate.optJSONObject("workday");
            if (workday != null) {
                double percent = workday.optDouble("commission_percent", 0.0d);
                double fixed = workday.optDouble("commission_fix", 0.0d);
                double cost = workday.optDouble("cost_work", 0.0d);
                if (cost > 0)
                    return context.getString(R.string.shift_cond_hourly,
                            money(context, cost, currency));
                if (percent > 0)
                    return context.getString(R.string.shift_cond_percent,
                            ShiftClock.decimal(percent, "0.##"));
                if (fixed > 0)
                    return context.getString(R.string.shift_cond_fix,
                            money(context, fixed, currency));
                return context.getString(R.string.shift_cond_free);
            }
            JSONObject unlimit = rate.optJSONObject("unlimit");
            if (unlimit != null && unlimit.optDouble("cost", 0.0d) > 0)
                return context.getString(R.string.shift_cond_unlimit,
                        money(context, unlimit.optDouble("cost"), currency));
            JSONObject limit = rate.optJSONObject("limit");
            JSONArray periods = limit == null ? null
                    : limit.optJSONArray("periods");
            JSONObject period = periods == null ? null
                    : periods.optJSONObject(0);
            if (period != null && period.optDouble("percent_price", 0.0d) > 0)
                return context.getString(R.string.shift_cond_percent,
                        ShiftClock.decimal(period.optDouble("percent_price"),
                        "0.##"));
            if (period != null && period.optDouble("fix_price", 0.0d) > 0)
                return context.getString(R.string.shift_cond_fix,
                        money(context, period.optDouble("fix_price"),
                        currency));
            if (period != null)
                return context.getString(R.string.shift_cond_free);
        }
        return "";
    }
}
