/*
 * Formats order data as display strings and filters, groups and sorts order lists for the driver
 * screens. The static formatting helpers turn seconds, meters, prices, pay types and calculation
 * types into text using Android Resources and the shared formatters below. The nested filter
 * classes scan a List<Order> and keep matching orders. Some then bucket them into Group objects
 * keyed by day start, zone or type, name each group with its order count, and sort both each
 * group's orders and the groups with the Comparators classes. CheckOrderExists finds orders by id
 * in those lists or groups.
 */
package rf.taxisoft.driver.android_base;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.GeoZone;
import rf.taxisoft.driver.android_base.core.IZone;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.Markup;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.OrderTypes;
import rf.taxisoft.driver.android_base.core.Rate;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

@SuppressWarnings("ALL")
public class OrderUtils
{
    private static final Logger logger = Logger.getForCurrentClass();

    private static final DateTimeFormatter _timeFormator = DateTimeFormat.forPattern("HH:mm");
    private static final DateTimeFormatter _dateFormator = DateTimeFormat.forPattern("dd.MM.yyyy");
    private static final DateTimeFormatter _dateTimeFormattor = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
    /**
     * Prints up to two fraction digits and drops trailing zeros, so 150.5 gives "150.5" and 100.0
     * gives "100". The decimal separator follows the default locale.
     */
    private static final DecimalFormat _priceFormat = new DecimalFormat("#.##");
    /**
     * One fraction digit; formatedDistance and formatedDuration both use this formatter.
     */
    private static final DecimalFormat _distanceFormat = new DecimalFormat("#.#");
    private static final DateTimeFormatter _dayAndTimeFormat = DateTimeFormat.forPattern("dd/MM HH:mm");

    /**
     * Miles per meter, used as a multiplier: 1609 m × 0.000621371 ≈ 1.0 mile.
     */
    private static final double METERS_TO_MILE = 0.000621371;

    public static DateTimeFormatter getTimeFormatter() {
        return _timeFormator;
    }

    public static DateTimeFormatter getDateFormatter() {
        return _dateFormator;
    }

    public static DateTimeFormatter getDateTimeFormatter() {
        return _dateTimeFormattor;
    }

    /**
     * Splits the absolute value into hours, minutes and whole seconds, dropping any fraction. A
     * leading "-" is added for negative input. Under an hour the result is m:ss, otherwise
     * h:mm:ss. Example: 3725 gives m=62, s=5, then h=1, m=2, so "1:02:05"; -90 gives "-1:30".
     */
    public static String formatSecondsToDurationString(double seconds) {
        boolean isNegative = seconds < 0;
        seconds = Math.abs(seconds);
        int m = (int)(seconds / 60);
        int s = (int)(seconds - (m * 60));
        int h = m / 60;
        m -= h * 60;
        if ( h != 0 ) {
            return String.format("%s%d:%02d:%02d", isNegative == true ? "-" : "", h, m, s);
        } else {
            return String.format("%s%d:%02d", isNegative == true ? "-" : "", m, s);
        }
    }

    /**
     * Works in whole minutes only, so seconds are dropped. Under an hour it gives just the minutes
     * with no padding. Past 24 hours a day count is added with a literal "d" rather than a tag.
     * Example: 90061 s gives m=1501, h=25, m=1, then d=1, h=1, so "1d 01" + hoursTag + " 01" +
     * minutesTag.
     */
    @NonNull
    public static String formatSecondsToDurationText(double seconds, @NonNull final String hoursTag, @NonNull final String minutesTag) {
        boolean neg = seconds < 0;
        seconds = Math.abs(seconds);
        int m = (int)(seconds / 60);
        int h = m / 60;
        m -= h * 60;
        if ( h == 0 ) {
            return String.format("%s%d%s", neg == true ? "-" : "", m, minutesTag);
        } else {
            int d = h / 24;
            h -= d * 24;
            if ( d == 0 ) {
                return String.format("%s%d%s %02d%s", neg == true ? "-" : "", h, hoursTag, m, minutesTag);
            } else {
                return String.format("%s%dd %02d%s %02d%s", neg == true ? "-" : "", d, h, hoursTag, m, minutesTag);
            }
        }
    }

    /**
     * Builds a one-line tariff summary. The first figure is the pickup price plus the distance and
     * time minimum prices when the rate has them. Then ", price/unit" is added for distance and ",
     * price/hour" for time, each only when that part is enabled. Example: pickup 100, distance
     * minimum 50, distance enabled at 20 per unit gives the label, then "150" and "20/" plus the
     * unit, each with the currency sign.
     */
    @NonNull
    public static String getStringInfoTariff(@NonNull final Order order, @NonNull final Resources resources) {
        final StringBuilder sb = new StringBuilder();
        final Objects.Rate rate = order.getRate().Rate();
        final Rate.Currency currency = order.getRate().currency();
        double showPrice = rate.getPickupPrice();
        if (rate.hasDistanceMinPrice() == true) {
            showPrice += rate.getDistanceMinPrice();
        }
        if (rate.hasTimeMinPrice() == true) {
            showPrice += rate.getTimeMinPrice();
        }
        sb.append(resources.getString(R.string.tariff_info_one));
        sb.append(" ");
        sb.append(formatPrice(showPrice, currency));
        if (rate.getDistanceEnabled() == true) {
            sb.append(", ");
            sb.append(formatPrice(rate.getDistanceInPrice(), currency));
            sb.append("/");
            sb.append(distanceUnit(order.getRate(), resources));
        }
        if (rate.getTimeEnabled() == true) {
            sb.append(", ");
            sb.append(formatPrice(rate.getTimePrice(), currency));
            sb.append("/");
            sb.append(resources.getString(R.string.time_hour));
        }
        return sb.toString();
    }

    /**
     * Any measure other than KM or MI yields an empty string, so the "/unit" suffix in
     * getStringInfoTariff is then left bare.
     */
    public static String distanceUnit(@NonNull final Rate rate, @NonNull final Resources resources) {
        switch(rate.Rate().getDistanceMeasure()) {
            case KM:
                return  resources.getString(R.string.km_unit);
            case MI:
                return  resources.getString(R.string.mil_unit);
                default:
                    return "";
        }
    }

    /**
     * Returns the number and its unit label as a pair. A non-null rate measured in MI always gives
     * miles, whatever the size. Otherwise more than 1000 m gives kilometers, and anything else
     * stays in meters. Example: 1500 m gives ("1.5", km), exactly 1000 m gives ("1000", m), and
     * 2000 m in MI gives 1.2427… and so "1.2".
     */
    public static Tuple<String, String> formatedDistance(double meters, final @Nullable Rate rate, @NonNull final Resources resources) {
        if (rate != null && rate.Rate().getDistanceMeasure() == Objects.DistanceUnit.MI) {
            String result = _distanceFormat.format(meters * METERS_TO_MILE);
            return new Tuple<>(result, resources.getString(R.string.mil_unit));
        }
        if ( meters > 1000 ) {
            String result = _distanceFormat.format(meters / 1000);
            return new Tuple<>(result, resources.getString(R.string.km_unit));
        } else {
            String result = _distanceFormat.format(meters);
            return new Tuple<>(result, resources.getString(R.string.meter_unit));
        }
    }

    /**
     * More than 60 minutes is shown in hours, otherwise in minutes, with one decimal. Example:
     * 5400 s is 90 min, so ("1.5", hour); exactly 3600 s is 60 min, so ("60", min).
     */
    public static Tuple<String, String> formatedDuration(double seconds, @NonNull final Resources resources) {
        double min = seconds / 60;
        if ( min > 60 ) {
            String result = _distanceFormat.format(min / 60);
            return new Tuple<>(result, resources.getString(R.string.time_hour));
        } else {
            String result = _distanceFormat.format(min);
            return new Tuple<>(result, resources.getString(R.string.time_min));
        }
    }

    /**
     * Without a currency only the number is printed. With one, the sign is joined with no space,
     * after the number when signAfter() is true and before it otherwise.
     */
    public static String formatPrice(double price, @Nullable Rate.Currency currency) {
        if ( currency == null ) {
            return _priceFormat.format(price);
        } else {
            if ( currency.signAfter() == true ) {
                return _priceFormat.format(price) + currency.sign();
            } else {
                return currency.sign() + _priceFormat.format(price);
            }
        }
    }

    public static String formatPrice(double price) {
        return _priceFormat.format(price);
    }

    /**
     * A null pay type is shown as cash. Any value not listed below throws a RuntimeException, so a
     * new PayType constant needs its own case here.
     */
    public static String payType(@NonNull final Order order, @NonNull final Resources resources) {
        if ( order.payType() == null ) {
            return resources.getString(R.string.pay_type_cash);
        } else {
            switch (order.payType()) {
                case CASH:
                    return resources.getString(R.string.pay_type_cash);

                case CARD:
                    return resources.getString(R.string.pay_type_card);

                case ACCOUNT:
                    return resources.getString(R.string.pay_type_account);

                case TERMINAL:
                    return resources.getString(R.string.pay_type_terminal);

                case FASTCRYPTO:
                    return resources.getString(R.string.pay_type_fastcrypto);

                case FUEL_CARD:
                    return resources.getString(R.string.pay_type_fuel_card);

                case PROMO:
                    return resources.getString(R.string.pay_type_promo);

                case APPLE_PAY:
                    return resources.getString(R.string.pay_type_apple_pay);

                case GOOGLE_PAY:
                    return resources.getString(R.string.pay_type_google_pay);

                case CARD_PAGE:
                    return resources.getString(R.string.pay_type_card_page);

                case BUSINESS:
                    return resources.getString(R.string.pay_type_business);

                case COUPON:
                    return resources.getString(R.string.pay_type_coupon);

                case INSURANCE:
                    return resources.getString(R.string.pay_type_insurance);

                case SBP:
                    return resources.getString(R.string.pay_type_sbp);

                case SBER_PAY:
                    return resources.getString(R.string.pay_type_sber_pay);

                case BANK_TRANSFER:
                    return resources.getString(R.string.pay_type_bank_transfer);

                default:
                    throw new RuntimeException("Unknown PayType");
            }
        }
    }

    /**
     * Preliminary orders take the rate's getPaCalcType and all others take getOdCalcType.
     */
    public static String rateType(@NonNull final Order order, @NonNull final Resources resources) {
        boolean isPreliminaryCalc = order.isPreliminary();
        Objects.CalcType calcType = isPreliminaryCalc ? order.getRate().Rate().getPaCalcType() : order.getRate().Rate().getOdCalcType();
        return rateType(calcType, resources);
    }

    /**
     * CalcType values not listed throw a RuntimeException.
     */
    public static String rateType(@NonNull final Objects.CalcType calcType, @NonNull final Resources resources) {
        switch (calcType) {
            case FIXED:
                return resources.getString(R.string.calc_type_fixed);

            case COMBINED:
                return resources.getString(R.string.calc_type_combined);

            case TAXIMETER:
                return resources.getString(R.string.calc_type_taximeter);

            case PRELIMINARY:
                return resources.getString(R.string.calc_type_precalc);

            default:
                throw new RuntimeException("Unknown CalcType");
        }
    }

    /**
     * Preliminary orders show their scheduled time as dd/MM HH:mm, e.g. "05/03 14:30". Other
     * orders show a fixed resource string instead of a time.
     */
    public static String pickupTime(@NonNull final Order order, @NonNull final Resources resources) {
        if ( order.isPreliminary() == true ) {
            return order.getTime().toString(_dayAndTimeFormat);
        } else {
            return resources.getString(R.string.pickup_current);
        }
    }

    /**
     * Joins the names of the applied markups with ", ", in index order from valueAt. A null order
     * or an empty collection gives the no_markups string.
     */
    public static String formatMarkups(@Nullable ActiveOrder cmd, @NonNull final Resources resources) {
        if ( cmd == null ||  cmd.getAppliedMarkups().size() == 0 ) {
            return resources.getString(R.string.no_markups);
        } else {
            final StringBuilder sb = new StringBuilder();
            for ( int i=0; i<cmd.getAppliedMarkups().size(); i++ ) {
                Markup mk = cmd.getAppliedMarkups().valueAt(i);
                if ( sb.length() > 0 ) {
                    sb.append(", ");
                }
                sb.append(mk.getName());
            }
            return sb.toString();
        }
    }

    /**
     * Builds an ACTION_VIEW intent with a geo URI that queries the location's latitude and
     * longitude. The %s conversions use Double.toString, so the decimal point is '.' in every
     * locale. A null location, or an exception while building, returns null (the exception is
     * logged), so callers must check for null.
     */
    @Nullable
    public static Intent externalNavigator(final Location location) {
        if ( location != null ) {
            try {
                Uri gmmIntentUri = Uri.parse(String.format("geo:0,0?q=%s,%s", location.getLatitude(), location.getLongitude()));
                return new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            } catch (Exception ex) {
                logger.error(ex, "runExternalNavigator");
            }
        }
        return null;
    }

    /**
     * Matching is by getId() rather than by reference, so a different Order instance for the same
     * order still counts as found.
     */
    public static class CheckOrderExists
    {
        /**
         * Null order or null groups gives false; otherwise every value of every group is scanned
         * until an id matches.
         */
        public static boolean inGroupsCheckById(@Nullable final Order order,
                                                @Nullable final List<Group<Object, Order>> groups) {
            if ( order == null ) {
                return false;
            }
            if ( groups == null ) {
                return false;
            }
            for ( Group<Object, Order> group : groups) {
                for( Order o : group.getValues()) {
                    if ( o.getId() == order.getId() ) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * An id of 0 is treated as no order and returns null without scanning. Otherwise the first
         * order with that id across the groups is returned.
         */
        public static @Nullable Order findOrderInGroups(final int orderId,
                                                        @Nullable final List<Group<Object, Order>> groups) {
            if ( orderId == 0 ) {
                return null;
            }
            if ( groups == null ) {
                return null;
            }
            for ( Group<Object, Order> group : groups) {
                for( Order o : group.getValues()) {
                    if ( o.getId() == orderId ) {
                        return o;
                    }
                }
            }
            return null;
        }

        /**
         * Same rules as findOrderInGroups over a flat list: id 0, null or empty list give null,
         * and the first match wins.
         */
        public static @Nullable Order findOrderInList(final int orderId,
                                                                  @Nullable final List<Order> list) {
            if ( orderId == 0 ) {
                return null;
            }
            if ( list == null || list.isEmpty() == true ) {
                return null;
            }
            for( Order o : list) {
                if ( o.getId() == orderId ) {
                    return o;
                }
            }
            return null;
        }

        /**
         * Null order, null list or empty list gives false; otherwise it does a linear scan by id.
         */
        public static boolean inListCheckById(@Nullable final Order order,
                                              @Nullable final List<Order> list) {
            if ( order == null ) {
                return false;
            }
            if ( list == null || list.isEmpty() == true) {
                return false;
            }
            for ( Order o : list) {
                if ( o.getId() == order.getId() ) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An immutable pair. formatedDistance and formatedDuration put the formatted number in the
     * first slot and the unit label in the second.
     */
    public static class Tuple<T1, T2>
    {
        private final T1 _v1;
        private final T2 _v2;

        public Tuple(T1 v1, T2 v2) {
            _v1 = v1;
            _v2 = v2;
        }

        public T1 get1() {
            return _v1;
        }

        public T2 get2() {
            return _v2;
        }
    }

    /**
     * A key, a display name and a list of values. The filters below use start-of-day DateTime
     * keys, zone objects or Integer keys 0 and 1. getValues returns the live list, so callers add
     * to it directly, and the filters sort _values in place.
     */
    public static class Group<TKey extends Object, TValue extends Object>
    {
        private TKey _key;
        private String _name;
        private List<TValue> _values = new ArrayList<>();

        public void setKey(final TKey key) {
            _key = key;
        }

        public TKey getKey() {
            return _key;
        }

        public void setName(final String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        public List<TValue> getValues() {
            return _values;
        }

        public int getValuesCount() {
            return _values.size();
        }
    }

    public static class Comparators
    {
        /**
         * Orders by how far each time is from the moment the comparator was created, whether past
         * or future. _now is fixed at construction, so one sort stays consistent, but a reused
         * instance keeps its old reference time. Example: at 10:00, an order at 9:50 (10 min away)
         * sorts before one at 10:20 (20 min away).
         */
        public static class OrderByTimeAtCurrentAsc implements Comparator<Order> {
            private long _now;

            public OrderByTimeAtCurrentAsc() {
                _now = System.currentTimeMillis();
            }

            public int compare(Order o1, Order o2) {
                long t1 = o1.getTime().getMillis();
                long t2 = o2.getTime().getMillis();
                t1 = Math.abs(t1 - _now);
                t2 = Math.abs(t2 - _now);
                if (t1 == t2) {
                    return 0;
                } else if (t1 > t2) {
                    return 1;
                }
                return -1;
            }
        }

        /**
         * Two DateTime keys compare chronologically. A group with a DateTime key sorts after one
         * whose key is not a DateTime, and two non-DateTime keys compare equal.
         */
        public static class GroupDateTimeAsc implements Comparator<Group<Object, ?>>
        {
            public int compare(Group<Object, ?> obj1, Group<Object, ?> obj2) {
                if ( ( obj1.getKey() instanceof DateTime ) && ( obj2.getKey() instanceof DateTime)) {
                    DateTime d1 = (DateTime) obj1.getKey();
                    DateTime d2 = (DateTime) obj2.getKey();
                    return d1.compareTo(d2);
                } else if ( obj1.getKey() instanceof DateTime || obj2.getKey() instanceof DateTime) {
                    if ( obj1.getKey() instanceof DateTime ) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
                return 0;
            }
        }

        public static class OrderByTimeAsc implements Comparator<Order> {
            public int compare(Order o1, Order o2) {
                return o1.getTime().compareTo(o2.getTime());
            }
        }

        /**
         * Reverses the time comparison, so the latest order comes first.
         */
        public static class OrderByTimeDesc implements Comparator<Order> {
            public int compare(Order o1, Order o2) {
                int result = o1.getTime().compareTo(o2.getTime());
                if ( result == 0 ) {
                    return 0;
                } else if ( result < 0 ) {
                    return 1;
                }
                return -1;
            }
        }

        /**
         * A smaller getNewness() value sorts first; equal values compare as 0.
         */
        public static class OrderByNewnessAsc implements Comparator<Order> {
            public int compare(Order o1, Order o2) {
                if (o1.getNewness() == o2.getNewness()) {
                    return 0;
                } else if (o1.getNewness() > o2.getNewness()) {
                    return 1;
                }
                return -1;
            }
        }

        /**
         * Epoch millis are positive, so negated preliminary values are always below current ones.
         * Preliminary orders therefore come first, latest time first, followed by current orders,
         * earliest first. Example: preliminary at 2000 and 1000 become -2000 and -1000, so the
         * 2000 order leads.
         */
        public static class OrdersByTypeAndTimeAsc implements Comparator<Order> {
            public int compare(Order o1, Order o2) {
                // Preliminary orders get negated timestamps, which keeps them apart from current ones
                long t1 = o1.getTime().getMillis() * ( o1.isPreliminary() ? -1 : 1 );
                long t2 = o2.getTime().getMillis() * ( o2.isPreliminary() ? -1 : 1 );
                if (t1 == t2) {
                    return 0;
                } else if (t1 > t2) {
                    return 1;
                }
                return -1;
            }
        }

        /**
         * This is the reverse of the ascending variant: current orders come first, latest first,
         * then preliminary orders, earliest first. Example: current orders at 3000 and 4000 come
         * out 4000, 3000, then preliminary orders at 1000 and 2000 (as -1000 and -2000) come out
         * 1000, 2000.
         */
        public static class OrdersByTypeAndTimeDesc implements Comparator<Order> {
            public int compare(Order o1, Order o2) {
                // Preliminary orders get negated timestamps, which keeps them apart from current ones
                long t1 = o1.getTime().getMillis() * ( o1.isPreliminary() ? -1 : 1 );
                long t2 = o2.getTime().getMillis() * ( o2.isPreliminary() ? -1 : 1 );
                if (t1 == t2) {
                    return 0;
                } else if (t1 < t2) {
                    return 1;
                }
                return -1;
            }
        }

        /**
         * Two IZone keys compare by name. A group with an IZone key sorts after one without,
         * including a null key, and two non-IZone keys compare equal.
         */
        public static class GroupZoneByName implements Comparator<Group<Object, ?>>
        {
            public int compare(Group<Object, ?> obj1, Group<Object, ?> obj2) {
                if ( ( obj1.getKey() instanceof IZone ) && ( obj2.getKey() instanceof IZone)) {
                    IZone d1 = (IZone) obj1.getKey();
                    IZone d2 = (IZone) obj2.getKey();
                    return d1.getName().compareTo(d2.getName());
                } else if ( obj1.getKey() instanceof IZone || obj2.getKey() instanceof IZone) {
                    if ( obj1.getKey() instanceof IZone ) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
                return 0;
            }
        }
    }

    /**
     * Keeps orders whose type OrderTypes.isMy accepts, except the one with the same id as current.
     * It buckets them by calendar day, with each day's orders in time order and the days in date
     * order. With a null current the excluded id is -1, so in practice nothing is skipped.
     */
    public static class FilterMyExcludeCurrentAndGroupByDate
    {
        public static List<Group<Object, Order>> filter(@Nullable final List<Order> list,
                                                        @Nullable final Order current) {
            if ( list == null || list.isEmpty() == true ) {
                return new ArrayList<>(0);
            } else {
                // Keyed by the millis of the day start, so orders on the same day share one group
                // whatever their time of day. The day boundary follows the zone of each order's
                // DateTime.
                HashMap<Long, Group<Object, Order>> temp = new HashMap<>();
                int currentId = current == null ? -1 : current.getId();
                for (Order o : list)
                {
                    if ( OrderTypes.isMy(o.getType()) == true && o.getId() != currentId) {
                        DateTime onlyDate = o.getTime().withTimeAtStartOfDay();
                        Group<Object, Order> group = temp.get(onlyDate.getMillis());
                        if (group == null) {
                            group = new Group<>();
                            group.setKey(onlyDate);
                            temp.put(onlyDate.getMillis(), group);
                        }
                        group.getValues().add(o);
                    }
                }
                // HashMap iteration order is arbitrary, so the groups are named and sorted only
                // after they are copied out.
                List<Group<Object, Order>> result = new ArrayList<>(temp.values());
                for (Group<Object, Order> e : result) {
                    // The name is the day as dd.MM.yyyy plus the group's order count, taken after
                    // all orders have been added.
                    e.setName(String.format("%s (Заказов: %d)",
                            e.getKey() == null ? "" : ((DateTime)e.getKey()).toString(getDateFormatter()),
                            e.getValuesCount()));
                    Collections.sort(e._values, new Comparators.OrderByTimeAsc());
                }
                Collections.sort(result, new Comparators.GroupDateTimeAsc());
                return result;
            }
        }
    }

    /**
     * Does the same day grouping as FilterMyExcludeCurrentAndGroupByDate, but keeps orders whose
     * type OrderTypes.isFreePreliminary accepts and excludes nothing by id.
     */
    public static class FilterFreePreliminaryAndGroupByDate
    {
        public static List<Group<Object, Order>> filter(@Nullable final List<Order> list) {
            if ( list == null || list.isEmpty() == true ) {
                return new ArrayList<>(0);
            } else {
                HashMap<Long, Group<Object, Order>> temp = new HashMap<>();
                for (Order o : list)
                {
                    if ( OrderTypes.isFreePreliminary(o.getType()) == true ) {
                        DateTime onlyDate = o.getTime().withTimeAtStartOfDay();
                        Group<Object, Order> group = temp.get(onlyDate.getMillis());
                        if (group == null) {
                            group = new Group<>();
                            group.setKey(onlyDate);
                            temp.put(onlyDate.getMillis(), group);
                        }
                        group.getValues().add(o);
                    }
                }
                List<Group<Object, Order>> result = new ArrayList<>(temp.values());
                for (Group<Object, Order> e : result) {
                    e.setName(String.format("%s (Заказов: %d)",
                            e.getKey() == null ? "" : ((DateTime)e.getKey()).toString(getDateFormatter()),
                            e.getValuesCount()));
                    Collections.sort(e._values, new Comparators.OrderByTimeAsc());
                }
                Collections.sort(result, new Comparators.GroupDateTimeAsc());
                return result;
            }
        }
    }

    /**
     * Keeps orders whose isFree() is true, in input order. A null list gives a new empty list
     * rather than null.
     */
    public static class FilterFree
    {
        public static List<Order> filter(@Nullable final List<Order> list) {
            List<Order> result = new ArrayList<>();
            if (list == null) {
                return result;
            }
            for (Order o : list) {
                if (o.isFree() == false) {
                    continue;
                }
                result.add(o);
            }
            return result;
        }
    }

    /**
     * Keeps orders whose isFreePreliminary() is true, in input order. A null list gives an empty
     * list.
     */
    public static class FilterFreePreliminary
    {
        public static List<Order> filter(@Nullable final List<Order> list) {
            List<Order> result = new ArrayList<>();
            if (list == null) {
                return result;
            }
            for (Order o : list) {
                if (o.isFreePreliminary() == false) {
                    continue;
                }
                result.add(o);
            }
            return result;
        }
    }

    /**
     * Keeps orders whose isMy() is true, in input order. A null list gives an empty list.
     */
    public static class FilterMy
    {
        public static List<Order> filter(@Nullable final List<Order> list) {
            List<Order> result = new ArrayList<>();
            if (list == null) {
                return result;
            }
            for (Order o : list) {
                if (o.isMy() == false) {
                    continue;
                }
                result.add(o);
            }
            return result;
        }

        /**
         * Returns a new list in which any entry whose id equals current's is replaced by current,
         * with all other entries kept in place. If current or list is null, the same list instance
         * (possibly null) is returned untouched.
         */
        public static List<Order> updateCurrent(@Nullable final List<Order> list,
                                                @Nullable final ActiveOrder current) {
            if ( current == null || list == null ) {
                return list;
            }
            List<Order> result = new ArrayList<>();
            for (Order o : list) {
                if ( o.getId() == current.getId() ) {
                    result.add(current);
                } else {
                    result.add(o);
                }
            }
            return result;
        }
    }

    /**
     * Every order left is preliminary, so with the negated times the descending comparator yields
     * the earliest order first.
     */
    public static class FilterFreePreliminaryAndSortTime
    {
        public static List<Order> filter(final @Nullable List<Order> orders) {
            List<Order> result = FilterFreePreliminary.filter(orders);
            Collections.sort(result, new Comparators.OrdersByTypeAndTimeDesc());
            return result;
        }
    }

    /**
     * Free orders come out with preliminary ones first, latest first, then current ones, earliest
     * first, following OrdersByTypeAndTimeAsc.
     */
    public static class FilterFreeAndSortByTime
    {
        public static List<Order> filter(final @Nullable List<Order> orders) {
            List<Order> result = FilterFree.filter(orders);
            Collections.sort(result, new Comparators.OrdersByTypeAndTimeAsc());
            return result;
        }
    }

    /**
     * Only current orders remain, so the descending comparator simply puts the latest first.
     */
    public static class FilterFreeCurrentAndSortByTime
    {
        public static List<Order> filter(final @Nullable List<Order> orders) {
            List<Order> result = FilterFreeCurrent.filter(orders);
            Collections.sort(result, new Comparators.OrdersByTypeAndTimeDesc());
            return result;
        }
    }

    /**
     * Keeps orders that are free and not preliminary, in input order.
     */
    public static class FilterFreeCurrent
    {
        public static List<Order> filter(@Nullable final List<Order> list) {
            List<Order> result = new ArrayList<>();
            if (list == null) {
                return result;
            }
            for (Order o : list) {
                if (o.isFree() == true && o.isPreliminary() == false) {
                    result.add(o);
                }
            }
            return result;
        }
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public static class FilterFreeByZoneAndSortByTime
    {
        /**
         * A null list or zone gives an empty list. Otherwise it keeps free orders whose zone id
         * equals the zone's id, latest first.
         */
        public static List<Order> filter(@Nullable final List<Order> list,
                                         @Nullable final GeoZone zone) {
            if ( list == null || zone == null ) {
                return new ArrayList<>(0);
            } else {
                List<Order> result = new ArrayList<>();
                for (Order o : list)
                {
                    if (o.isFree() == true && o.getZoneId() == zone.getId())
                    {
                        result.add(o);
                    }
                }
                Collections.sort(result, new Comparators.OrderByTimeDesc());
                return result;
            }
        }
    }

    public static class FilterFreeAndGroupByZoneRunnable
    {
        /**
         * Groups free orders (by OrderTypes.isFree on the type) by zone id. Preliminary orders are
         * skipped unless withPreliminary is true. Orders inside each group are sorted by time and
         * the groups by zone name.
         */
        public static List<Group<Object, Order>> filter(@Nullable final List<Order> list,
                                                        final boolean withPreliminary) {
            if (list == null || list.isEmpty() == true) {
                return new ArrayList<>(0);
            } else {
                HashMap<Integer, Group<Object, Order>> temp = new HashMap<>();
                for (Order o : list)
                {
                    if (OrderTypes.isFree(o.getType()) == true && (withPreliminary == true || o.isPreliminary() == false)) {
                        Group<Object, Order> group = temp.get(o.getZoneId());
                        if (group == null) {
                            group = new Group<>();
                            // The key is the zone object of the first order seen for that zone id.
                            // The naming step below casts it to GeoZone, so getZone must return a
                            // GeoZone or null.
                            group.setKey(o.getZone());
                            temp.put(o.getZoneId(), group);
                        }
                        group.getValues().add(o);
                    }
                }
                List<Group<Object, Order>> result = new ArrayList<>(temp.values());
                for (Group<Object, Order> e : result) {
                    e.setName(String.format("%s (Заказов: %d)",
                            e.getKey() == null ? "" : ((GeoZone)e.getKey()).getName(),
                            e.getValuesCount()));
                    Collections.sort(e._values, new Comparators.OrderByTimeAsc());
                }
                // Groups whose key is null have no IZone, so GroupZoneByName places them before
                // all named zones.
                Collections.sort(result, new Comparators.GroupZoneByName());
                return result;
            }
        }
    }

    public static class FilterFreeAndGroupByType
    {
        /**
         * Splits free orders into a preliminary group (key 0) and a current group (key 1), each
         * with a fixed title. Empty groups are left out, so the result holds zero, one or two
         * groups, and preliminary always comes first when present. Preliminary orders are sorted
         * by time and current orders by newness.
         */
        public static List<Group<Object, Order>> filter(@Nullable final List<Order> list) {
            if (list == null || list.isEmpty() == true) {
                return new ArrayList<>(0);
            } else {
                Group<Object, Order> preliminary = new Group<>();
                preliminary.setKey(0);
                preliminary.setName("Предварительные заказы");
                Group<Object, Order> current = new Group<>();
                current.setKey(1);
                current.setName("Текущие заказы");
                for (Order o : list)
                {
                    if (o.isFree() == false) {
                        continue;
                    }
                    if ( o.isPreliminary() == true ) {
                        preliminary.getValues().add(o);
                    } else {
                        current.getValues().add(o);
                    }
                }
                List<Group<Object, Order>> result = new ArrayList<>(2);
                if ( preliminary.getValuesCount() > 0 ) {
                    Collections.sort(preliminary._values, new Comparators.OrderByTimeAsc());
                    result.add(preliminary);
                }
                if ( current.getValuesCount() > 0 ) {
                    Collections.sort(current._values, new Comparators.OrderByNewnessAsc());
                    result.add(current);
                }
                return result;
            }
        }
    }
}
