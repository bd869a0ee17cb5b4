/*
 * Static text helpers for the order screens: they format money, addresses, distances, travel-time
 * estimates, countdowns, clock times, and payment and tariff labels from an Order and app
 * resources. Lookups that can throw (rate, payment name, rate type) are wrapped so that a failure
 * yields null or an empty string instead of an exception.
 */
package rf.taxisoft.driver.android_base.order;

import android.content.Context;

import java.util.Locale;

import org.joda.time.DateTime;

import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Rate;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

/**
 * Текстовые хелперы экрана заказа.
 */
final class OrderTexts {

    /** Средняя скорость для оценки времени в пути, ~30 км/ч */
    static final double METERS_PER_MINUTE = 500.0;

    private OrderTexts() {
    }

    /**
     * Formats the value with the currency of the order's rate, or with a null currency when the
     * rate cannot be read.
     */
    static String money(Order order, double value) {
        Rate rate = rate(order);
        return OrderUtils.formatPrice(value, rate == null ? null : rate.currency());
    }

    static Rate rate(Order order) {
        try {
            return order.getRate();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String address(Context context, GeoAddress geo) {
        // A missing or blank address name is shown as the curb label from resources.
        if (geo == null || geo.getName() == null || geo.getName().trim().isEmpty()) {
            return context.getString(R.string.curb);
        }
        return geo.getName().trim();
    }

    /**
     * Адрес без первой части — всё до первого «, » отбрасывается,
     * если после запятой что-то есть.
     */
    static String place(Context context, GeoAddress geo) {
        // "City, Street 5" becomes "Street 5". A comma at index 0, or ", " at the very end of the
        // name, leaves the name unchanged.
        String name = address(context, geo);
        int comma = name.indexOf(", ");
        if (comma > 0 && comma < name.length() - 2) {
            name = name.substring(comma + 2);
        }
        return name;
    }

    /** Последняя точка маршрута заказа или null */
    static GeoAddress last(Order order) {
        return order.getTo() != null && !order.getTo().isEmpty()
                ? order.getTo().get(order.getTo().size() - 1) : null;
    }

    static String distance(Context context, double meters) {
        // Below 1000 m the distance is rounded to 10 m: 437 gives 440, while 995 gives 1000, still
        // in the metre form. From 1000 m it is one decimal in km with the localized separator:
        // 2340 gives 2.3.
        if (meters < 1000) {
            int rounded = (int) Math.round(meters / 10) * 10;
            return context.getString(R.string.order_m, rounded);
        }
        String value = String.format(Locale.US, "%.1f", meters / 1000)
                .replace(".", context.getString(R.string.decimal_point));
        return context.getString(R.string.order_km, value);
    }

    static String minutes(Context context, double meters) {
        return context.getString(R.string.order_min, minutesValue(meters));
    }

    static String seconds(Context context, int seconds) {
        // Durations from 60 seconds use the clock form (75 gives "1:15"); shorter ones use the
        // seconds string resource.
        if (seconds >= 60) {
            return clock(seconds);
        }
        return context.getString(R.string.order_seconds, seconds);
    }

    static int minutesValue(double meters) {
        // The estimate never drops below one minute: 1200 m gives round(2.4) = 2, and 100 m gives
        // 0, which is raised to 1.
        return Math.max(1, (int) Math.round(meters / METERS_PER_MINUTE));
    }

    /** @return время в виде «2:13» или «1:02:13» */
    static String clock(double seconds) {
        // Negative input is clamped to 0, giving "0:00"; 3725 seconds gives "1:02:05".
        long total = Math.max(0, Math.round(seconds));
        if (total >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d",
                    total / 3600, total % 3600 / 60, total % 60);
        }
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }

    /** @return часы и минуты в виде «10:24» */
    static String hhmm(DateTime time) {
        if (time == null) {
            return "";
        }
        return String.format(Locale.US, "%02d:%02d", time.getHourOfDay(), time.getMinuteOfHour());
    }

    /**
     * @return наличный ли расчёт. Не задан — считаем наличными
     */
    static boolean isCash(Order order) {
        Objects.PayType type = order.payType();
        return type == null || type == Objects.PayType.CASH;
    }

    /** @return оплата ли картой */
    static boolean isCard(Order order) {
        return order.payType() == Objects.PayType.CARD;
    }

    /** Подпись способа оплаты: «Наличными»/«Банковской картой» */
    static String payPlate(Context context, Order order) {
        // Cash is checked first, so an order with no pay type gets the cash label.
        if (isCash(order)) {
            return context.getString(R.string.order_pay_cash);
        }
        if (isCard(order)) {
            return context.getString(R.string.order_pay_card);
        }
        return payName(context, order); // прочие способы — названием
    }

    /** Хвост строки суммы вида «· наличными» */
    static String payBy(Context context, Order order) {
        // Same precedence as payPlate; the fallback prefixes the payment-type name with "· ",
        // which is just "· " when the name lookup fails.
        if (isCash(order)) {
            return context.getString(R.string.order_by_cash);
        }
        if (isCard(order)) {
            return context.getString(R.string.order_by_card);
        }
        return "· " + payName(context, order);
    }

    /** Название способа оплаты заказа */
    static String payName(Context context, Order order) {
        try {
            return OrderUtils.payType(order, context.getResources());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Фиксированная ли цена */
    static boolean isFixed(Order order) {
        return order.tariffType() == Objects.CalcType.FIXED;
    }

    /** Название способа расчёта цены */
    static String priceType(Context context, Order order) {
        // No calc type gives an empty label; fixed price uses its own capitalized resource string;
        // any other type gets its name from OrderUtils, or "" if that lookup throws.
        Objects.CalcType type = order.tariffType();
        if (type == null) {
            return "";
        }
        if (type == Objects.CalcType.FIXED) {
            return capitalize(context.getString(R.string.order_fixed_price));
        }
        try {
            return OrderUtils.rateType(type, context.getResources());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** @return строка с большой буквы */
    static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Only the first character is upper-cased, using the device's default locale.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** Название тарифа заказа или пустая строка */
    static String tariff(Order order) {
        Rate rate = rate(order);
        // The tariff name is trimmed; an unreadable rate or a null name gives "".
        return rate != null && rate.getName() != null ? rate.getName().trim() : "";
    }
}
