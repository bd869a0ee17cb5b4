/*
 * Turns a workday summary JSON into public fields plus nested comparison and record objects, then
 * builds localized lines about goal progress and about an earlier day. from returns null when the
 * root is missing or has_workday is false. Absent sections keep their defaults, and -1 marks
 * numbers the server did not supply, such as onOrderPercent, distanceValue and the by-now figures.
 * Money values that differ by less than 0.005 are treated as equal in goalReached, goalLine and
 * sign alike. when names the compared day, and compareLine and byNowLine reuse it.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.trips.TripData;

 public final class ShiftSummary {
  /**
   * ordersByNow and netByNow stay -1 when the server sends null or leaves them out; byNowLine
   * relies on that.
   */
  public static final class Compare { public String date = ""; public int weekday, daysAgo, orders; public double net; public int ordersByNow = -1; public double netByNow = -1; }
  public static final class Best { public int workdayId; public long start; public double net; public int orders; }
  public static final class Records { public int shifts; public Best bestNet, bestOrders; public boolean newNet, newOrders; }

  public boolean active;
  public int workdayId, orders, onOrderPercent = -1;
  public long start, end, workSeconds;
  public double net, distanceValue = -1;
  public String distanceUnit = "km", currency = "";
  public ShiftGoal goal = new ShiftGoal(0, 0.0);
  public Compare compare;
  public Records records;

  public static ShiftSummary from(JSONObject root) {
   // Returns null rather than an empty summary, so callers must check for null.
   if (root == null || !root.optBoolean("has_workday")) return null;
   ShiftSummary s = new ShiftSummary();
   JSONObject day = root.optJSONObject("workday");
   if (day != null) {
    s.workdayId = day.optInt("id");
    s.active = day.optBoolean("active");
    s.start = TripData.timestamp(day.opt("start"));
    s.end = TripData.timestamp(day.opt("end"));
    s.workSeconds = day.optLong("work_seconds");
    // An explicit null and a missing key both give -1.
    s.onOrderPercent = day.isNull("on_order_percent") ? -1 : day.optInt("on_order_percent", -1);
   }
   s.goal = ShiftGoal.from(root.optJSONObject("goal")); JSONObject result = root.optJSONObject("result");
   if (result != null) {
    s.orders = result.optInt("orders");
    s.net = result.optDouble("net", 0);
    s.distanceValue = result.isNull("distance_value") ? -1 : result.optDouble("distance_value", -1);
    s.distanceUnit = result.optString("distance_unit", "km");
   }
   JSONObject cur = root.optJSONObject("currency");
   // Uses the currency sign first, then the code, then an empty string.
   if (cur != null) s.currency = cur.optString("sign", cur.optString("code", ""));
   JSONObject cmp = root.optJSONObject("compare");
   if (cmp != null) {
    s.compare = new Compare();
    s.compare.date = cmp.optString("date");
    s.compare.weekday = cmp.optInt("weekday");
    s.compare.daysAgo = cmp.optInt("days_ago");
    s.compare.orders = cmp.optInt("orders");
    s.compare.net = cmp.optDouble("net", 0);
    s.compare.ordersByNow = cmp.isNull("orders_by_now") ? -1 : cmp.optInt("orders_by_now", -1);
    s.compare.netByNow = cmp.isNull("net_by_now") ? -1 : cmp.optDouble("net_by_now", -1);
   }
   JSONObject rec = root.optJSONObject("records");
   if (rec != null) {
    s.records = new Records();
    s.records.shifts = rec.optInt("shifts");
    s.records.bestNet = best(rec.optJSONObject("best_net"));
    s.records.bestOrders = best(rec.optJSONObject("best_orders"));
    s.records.newNet = rec.optBoolean("new_net");
    s.records.newOrders = rec.optBoolean("new_orders");
   }
   return s;
  }

  private static Best best(JSONObject value) {
   if (value == null) return null;
   Best best = new Best();
   best.workdayId = value.optInt("workday_id");
   best.start = TripData.timestamp(value.opt("start"));
   best.net = value.optDouble("net", 0);
   best.orders = value.optInt("orders");
   return best;
  }

  /**
   * Returns 0 when there is no orders goal and never goes negative: a goal of 20 with 23 orders
   * done gives 0.
   */
  public int ordersLeft() { return goal.orders > 0 ? Math.max(0, goal.orders - orders) : 0; }
  public double amountLeft() { return goal.amount > 0 ? Math.max(0, goal.amount - net) : 0; }
  /**
   * Needs a set goal; a money remainder under 0.005 counts as met.
   */
  public boolean goalReached() { return goal.isSet() && ordersLeft() == 0 && amountLeft() < 0.005; }

  /**
   * The orders goal wins when both goals are set, and the ratio is capped at 1: 5 of 20 orders
   * gives 0.25.
   */
  public float goalProgress() {
   if (goal.orders > 0) return Math.min(1f, (float) orders / goal.orders);
   if (goal.amount > 0) return (float) Math.min(1, net / goal.amount);
   return 0f;
  }

  /**
   * Joins the remaining orders and amount with goal_and when both remain, otherwise shows
   * whichever is left.
   */
  public String goalLine(Context c) {
   if (goalReached()) return c.getString(R.string.goal_done);
   String orders = ordersLeft() > 0 ? orders(c, ordersLeft()) : "";
   String amount = amountLeft() >= 0.005 ? money(c, amountLeft()) : "";
   String sum = orders.isEmpty() ? amount : amount.isEmpty() ? orders : c.getString(R.string.goal_and, orders, amount);
   return c.getString(R.string.goal_left, sum);
  }

  /**
   * Differences under 0.005 count as equal: 100.004 against 100 gives 0, while 100.01 gives 1.
   */
  public static int sign(double a, double b) { double d = a - b; return Math.abs(d) < 0.005 ? 0 : d > 0 ? 1 : -1; }

  public String when(Context c) {
   if (compare == null) return "";
   // Only a comparison exactly 7 days back with weekday 1 to 7 uses a weekday string, picked at
   // index weekday - 1. Any other case falls back to the date text.
   if (compare.daysAgo == 7) {
    int[] names = {R.string.goal_last_1, R.string.goal_last_2, R.string.goal_last_3, R.string.goal_last_4, R.string.goal_last_5, R.string.goal_last_6, R.string.goal_last_7};
    if (compare.weekday >= 1 && compare.weekday <= 7) return c.getString(names[compare.weekday - 1]);
   }
   return c.getString(R.string.goal_on_date, ShiftClock.format(compareDayMs(), "d MMMM"));
  }

  // Noon of the compared day, so formatting is not shifted across midnight.
  public long compareDayMs() {
   if (compare == null || compare.date.isEmpty()) return 0;
   // An empty or unparsable date yields 0.
   try { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); f.setTimeZone(ShiftClock.zone()); return f.parse(compare.date).getTime() + 43200000L; }
   catch (Exception ignored) { return 0; }
  }

  public String compareLine(Context c) {
   if (compare == null) return "";
   // Net is compared with the 0.005 tolerance, orders exactly.
   int apex = sign(net, compare.net), anumber = Integer.compare(orders, compare.orders);
   if (apex == 0 && anumber == 0) return c.getString(R.string.goal_compare_same, when(c));
   // Each part shows the absolute difference with a more or less string; an equal part is left
   // empty and dropped from the joined text.
   String amount = apex == 0 ? "" : c.getString(apex > 0 ? R.string.goal_more : R.string.goal_less, money(c, Math.abs(net - compare.net)));
   String count = anumber == 0 ? "" : c.getString(anumber > 0 ? R.string.goal_more : R.string.goal_less, orders(c, Math.abs(orders - compare.orders)));
   String sum = amount.isEmpty() ? count : count.isEmpty() ? amount : c.getString(R.string.goal_and, amount, count);
   return c.getString(R.string.goal_compare, sum, when(c));
  }

  public String byNowLine(Context c, long at) {
   // Returns nothing when the by-now figures are unknown (-1) or when the earlier day had no
   // orders and no income by that time.
   if (compare == null || compare.ordersByNow < 0) return "";
   if (compare.ordersByNow == 0 && compare.netByNow <= 0) return "";
   // Shows money only for an amount-only goal; the net is clamped at 0 because -1 marks it as
   // unknown.
   String count = goal.orders <= 0 && goal.amount > 0 ? money(c, Math.max(0, compare.netByNow)) : orders(c, compare.ordersByNow);
   return c.getString(R.string.goal_by_now, when(c), ShiftClock.hhmm(at), count);
  }

  public String money(Context c, double value) { return ShiftInfo.money(c, value, currency); }

  public static String orders(Context c, int n) {
   return ShiftClock.count(c, n, R.string.shifts_orders_one, R.string.shifts_orders_few, R.string.shifts_orders_many);
  }
 }
