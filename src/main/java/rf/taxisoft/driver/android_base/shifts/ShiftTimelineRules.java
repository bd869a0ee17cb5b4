/*
 * Rounds requested shift times to the nearest five minutes, then clamps them: start between
 * earliest and latest, end between the minimum and maximum hours after start.
 */
package rf.taxisoft.driver.android_base.shifts;

 public final class ShiftTimelineRules {
  private ShiftTimelineRules(){}

  public static long start(long requested, long earliest, long latest) {
   if (earliest > latest) throw new IllegalArgumentException("Incompatible start limits");
   return Math.max(earliest, Math.min(latest, snap(requested)));
  }

  public static long end(long requested, long start, double minimum, double maximum) {
   if (minimum <= 0 || minimum > maximum) throw new IllegalArgumentException("Incompatible duration limits");
   // Hours become milliseconds, with any fraction truncated: 1.5 gives 5,400,000.
   long low = start + (long) (minimum * 3_600_000);
   long high = start + (long) (maximum * 3_600_000);
   return Math.max(low, Math.min(high, snap(requested)));
  }

  private static long snap(long value) {
   final long five = 5L * 60L * 1000L;
   // Halfway values round up: 7.5 minutes becomes 10.
   return Math.round(value / (double) five) * five;
  }
 }
