package rf.taxisoft.driver.android_base.shifts;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;

/** Formats timestamps in the server-provided zone and the app's language. */
public final class ShiftClock {
    private ShiftClock() {
    }

    private static volatile TimeZone zone = TimeZone.getDefault();
    private static volatile Locale locale = Locale.getDefault();

    /** The zone last accepted from the server, or the device zone until then. */
    public static TimeZone zone() {
        return zone;
    }

    /** Numbers are formatted in the app's language, not the device's regional settings. */
    public static Locale locale() {
        return locale;
    }

    public static void init(Context context) {
        try {
            String tag = context.getString(R.string.nav_language);
            if (tag != null && !tag.trim().isEmpty()) {
                locale = Locale.forLanguageTag(tag.trim());
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Picks a count form. English has two; Russian and Ukrainian pluralize by the last digits and
     * need three.
     */
    public static String count(Context context, long amount,
                               int one, int few, int many) {
        return context.getString(form(amount, one, few, many), amount);
    }

    public static int form(long amount, int one, int few, int many) {
        long ones = Math.abs(amount) % 10;
        long tens = Math.abs(amount) % 100;
        if ("ru".equals(locale.getLanguage()) || "uk".equals(locale.getLanguage())) {
            if (ones == 1 && tens != 11) {
                return one;
            }
            if (ones >= 2 && ones <= 4 && (tens < 12 || tens > 14)) {
                return few;
            }
            return many;
        }
        return amount == 1 ? one : many;
    }

    public static String decimal(double value, String pattern) {
        return new DecimalFormat(pattern,
                DecimalFormatSymbols.getInstance(locale)).format(value);
    }

    public static void accept(JSONObject session) {
        String name = session == null ? "" : session.optString("timezone", "");
        if (!name.isEmpty()) {
            zone = TimeZone.getTimeZone(name);
        }
    }

    public static String format(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    public static String hhmm(long millis) {
        return format(millis, "HH:mm");
    }

    public static Calendar calendar(long millis) {
        Calendar out = Calendar.getInstance(zone, locale);
        out.setTimeInMillis(millis);
        return out;
    }

    /** The epoch millis of the same calendar date's local midnight. */
    public static long dayStart(long millis) {
        Calendar c = calendar(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static boolean sameDay(long a, long b) {
        return dayStart(a) == dayStart(b);
    }

    /** Hours and minutes of a duration; hours do not wrap at 24. */
    public static String clock(long millis) {
        long minutes = Math.max(0L, millis) / 60_000L;
        return String.format(Locale.US, "%d:%02d", minutes / 60L, minutes % 60L);
    }

    /** "2 h", "45 min" or "2 h 15 min" for a duration. */
    public static String span(Context context, long millis) {
        long total = Math.max(0L, Math.round(millis / 60_000.0));
        long hours = total / 60L;
        long minutes = total % 60L;
        if (hours == 0L) {
            return context.getString(R.string.shift_span_min, minutes);
        }
        if (minutes == 0L) {
            return context.getString(R.string.shift_span_h, hours);
        }
        return context.getString(R.string.shift_span_h_min, hours, minutes);
    }

    /** Decimal hours, shown as a whole number when within 0.01 of one. */
    public static String hours(Context context, double value) {
        String display = Math.abs(value - Math.round(value)) < 0.01
                ? String.valueOf(Math.round(value))
                : decimal(value, "0.#");
        return context.getString(R.string.shift_hours, display);
    }

    /** Time of day prefixed with today, yesterday or the date. */
    public static String when(Context context, long millis) {
        long todayStart = dayStart(System.currentTimeMillis());
        long dayStart = dayStart(millis);
        if (dayStart == todayStart) {
            return context.getString(R.string.shift_today_at, hhmm(millis));
        }
        if (dayStart == todayStart - 86_400_000L || dayStart(todayStart - 1L) == dayStart) {
            return context.getString(R.string.shift_yesterday_at, hhmm(millis));
        }
        return context.getString(R.string.shift_date_at,
                format(millis, "d MMMM"), hhmm(millis));
    }
}
