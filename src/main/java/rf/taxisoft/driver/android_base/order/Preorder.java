package rf.taxisoft.driver.android_base.order;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.os.ConfigurationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;

/**
 * Preorder helpers: whether an order is an advance one, its pickup time and the texts describing it.
 */
public final class Preorder {

    /** At most this until pickup, the order counts as imminent instead of waiting. */
    public static final long SOON = 30 * 60000L;
    private static final long DAY = 24 * 60 * 60000L;
    private static final String PREFS = "preorders";

    private Preorder() {
    }

    public static long pickup(Order order) {
        // No order or no pickup time gives 0, so pickup(order) minus now is negative and such an
        // order never counts as more than SOON away.
        return order == null || order.getTime() == null ? 0 : order.getTime().getMillis();
    }

    /** Whether the order is an advance one; preliminary orders are remembered on disk with their pickup time */
    public static boolean is(Context context, Order order) {
        if (order == null) {
            return false;
        }
        // Preliminary orders are stored by id, so later calls still treat them as advance orders
        // through the check below, even once the flag is no longer set.
        if (order.isPreliminary()) {
            remember(context, order);
            return true;
        }
        if (prefs(context).contains(String.valueOf(order.getId()))) {
            return true;
        }
        // Fallback for orders never stored: still in Confirm, Loading or Unknown, with pickup more
        // than 30 minutes away.
        return order instanceof ActiveOrder && notLeft((ActiveOrder) order)
                && pickup(order) - System.currentTimeMillis() > SOON;
    }

    private static boolean notLeft(ActiveOrder active) {
        OrderState state = active.getState();
        return state == OrderState.Confirm || state == OrderState.Loading || state == OrderState.Unknown;
    }

    /** An advance order not yet started whose pickup is more than {@link #SOON} away */
    public static boolean waiting(Context context, ActiveOrder active) {
        return active != null && notLeft(active) && is(context, active)
                && pickup(active) - System.currentTimeMillis() > SOON;
    }

    /** A confirmed advance order whose pickup is at most {@link #SOON} away */
    public static boolean soon(Context context, ActiveOrder active) {
        return active != null && active.getState() == OrderState.Confirm && is(context, active)
                && pickup(active) - System.currentTimeMillis() <= SOON;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void remember(Context context, Order order) {
        String id = String.valueOf(order.getId());
        SharedPreferences prefs = prefs(context);
        // The first stored pickup time is kept; later calls for the same id never overwrite it.
        if (prefs.contains(id)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit().putLong(id, pickup(order));
        // Pruning reads only what is already saved, not the entry just added. Anything whose
        // stored pickup is over a day in the past is removed, including entries stored as 0.
        long stale = System.currentTimeMillis() - DAY;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof Long && (Long) entry.getValue() < stale) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    /** One-line summary of the order: pickup address, final destination and price unless hidden */
    public static String line(Context context, ActiveOrder order) {
        StringBuilder line = new StringBuilder(OrderTexts.address(context, order.getFrom()));
        List<GeoAddress> to = order.getTo();
        if (!order.isHiddenDestination() && to != null && !to.isEmpty()) {
            line.append(" → ").append(OrderTexts.address(context, to.get(to.size() - 1)));
        }
        if (!order.isHiddenPrice()) {
            line.append(" · ").append(OrderTexts.money(order, order.getPrice()));
        }
        return line.toString();
    }

    /** Pickup time spelled out as today, tomorrow or with the date */
    public static String when(Context context, long at) {
        String time = format(context, at, "HH:mm");
        long day = dayStart(at);
        long today = dayStart(System.currentTimeMillis());
        if (day == today) {
            return context.getString(R.string.preorder_today, time);
        }
        // Adding 36 hours to today's midnight always lands inside the next calendar day, even when
        // that day is 23 or 25 hours long. For example, today 00:00 plus 36 hours is tomorrow
        // 12:00, whose day start is tomorrow.
        if (day == dayStart(today + 36 * 60 * 60000L)) {
            return context.getString(R.string.preorder_tomorrow, time);
        }
        return context.getString(R.string.preorder_day, date(context, at), time);
    }

    /** The date alone */
    public static String date(Context context, long at) {
        return format(context, at, "EEE, d MMMM");
    }

    /** Clock time by itself */
    public static String hhmm(Context context, long at) {
        return format(context, at, "HH:mm");
    }

    /** The time left until the pickup, wrapped in the "in ..." text */
    public static String in(Context context, long millis) {
        return context.getString(R.string.preorder_in, left(context, millis));
    }

    /** The time left until the pickup: days with hours from two days on, otherwise the shift clock span */
    public static String left(Context context, long millis) {
        // Rounds up to whole minutes, and negative input becomes 0. For example, 61 seconds gives
        // 2 minutes.
        long minutes = (Math.max(0, millis) + 60000L - 1) / 60000L;
        // 48 * 60 is 2880 minutes. For example, 3000 minutes gives 2 days and 2 hours.
        if (minutes >= 48 * 60) {
            return context.getString(R.string.preorder_days_hours, minutes / 1440L, minutes % 1440 / 60);
        }
        return ShiftClock.span(context, minutes * 60000L);
    }

    private static String format(Context context, long millis, String pattern) {
        // The first locale of the current configuration, falling back to the JVM default.
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }

    /**
     * Midnight in the device's default time zone, so today/tomorrow follow the local calendar.
     */
    private static long dayStart(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

}
