/*
 * Static rules for shift planning: whether a start needs a plan, hour and start-time limits that
 * can be intersected and checked, and which status to display.
 */
package rf.taxisoft.driver.android_base.shifts;

import java.util.Locale;

public final class ShiftRules {
    private ShiftRules() {}

    public static boolean requiresPlanForStart(String shiftType, boolean requireServiceShift) {
        // A missing type counts as PART, which never needs a plan; FULL and SUPER need one only
        // when the flag is set.
        String type = shiftType == null ? "PART" : shiftType.toUpperCase(Locale.US);
        return requireServiceShift && ("FULL".equals(type) || "SUPER".equals(type));
    }

    public static final class Limits {
        public final double minimumHours, maximumHours;
        public final long earliestStart, latestStart;
        public Limits(double min, double max, long earliest, long latest) {
            minimumHours = min; maximumHours = max; earliestStart = earliest; latestStart = latest;
        }
        /**
         * Hours must be finite and above zero, so NaN fails the check.
         */
        public boolean valid() {
            return finitePositive(minimumHours) && finitePositive(maximumHours)
                    && minimumHours <= maximumHours && earliestStart <= latestStart;
        }
        /**
         * Keeps the tighter bound on each side. The result may be invalid: hours 4–6 intersected
         * with 8–12 give minimum 8 and maximum 6, so check valid afterwards.
         */
        public Limits intersect(Limits other) {
            return new Limits(Math.max(minimumHours, other.minimumHours),
                    Math.min(maximumHours, other.maximumHours),
                    Math.max(earliestStart, other.earliestStart),
                    Math.min(latestStart, other.latestStart));
        }
    }

    public static double maximumHours(String classId, double partHours, double fullHours) {
        // Only the class id SUPER, in any letter case, prefers the full hours.
        boolean full = "SUPER".equalsIgnoreCase(classId);
        double preferred = full ? fullHours : partHours;
        double alternative = full ? partHours : fullHours;
        // Example: for a class other than SUPER, with partHours NaN and fullHours 10, the result
        // is 10; with neither usable, it is 12.
        if (finitePositive(preferred)) return preferred;
        if (finitePositive(alternative)) return alternative;
        return 12.0;
    }

    private static boolean finitePositive(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value > 0.0;
    }

    public static final class StartWindow {
        public final long earliest, latest;
        public StartWindow(long earliest, long latest) { this.earliest = earliest; this.latest = latest; }
        public boolean allows(long timestamp) {
            // Bounds are inclusive; an inverted window allows nothing, as does the intersection of
            // two disjoint windows.
            return earliest <= latest && timestamp >= earliest && timestamp <= latest;
        }
        public StartWindow intersect(StartWindow other) {
            return new StartWindow(Math.max(earliest, other.earliest),
                    Math.min(latest, other.latest));
        }
    }

    public static StartWindow startWindow(long planStart, long planEnd, double beforeMinutes, double afterMinutes) {
        // A negative lead time counts as zero; fractional minutes are truncated to whole
        // milliseconds.
        long earliest = planStart - (long) (Math.max(0d, beforeMinutes) * 60_000d);
        // A negative grace period leaves planEnd as the only limit; otherwise the later bound is
        // capped at planEnd. Example: 15 before and 30 after give planStart − 900000 to
        // min(planEnd, planStart + 1800000).
        long latest = afterMinutes >= 0 ? Math.min(planEnd, planStart + (long) (afterMinutes * 60_000d)) : planEnd;
        return new StartWindow(earliest, latest);
    }

    /**
     * Status to display: cancelled and ignored plans keep theirs, otherwise actual start and end
     * times win, and a pending or confirmed plan whose start has passed is shown as missed.
     */
    public static String displayStatus(String rawStatus, long startedAt, long endedAt, long planStart, long now) {
        // The raw status is compared in upper case, and null counts as PENDING.
        String status = rawStatus == null ? "PENDING" : rawStatus.toUpperCase(Locale.US);
        if ("CANCELLED".equals(status) || "IGNORED".equals(status)) return status;
        // An end time takes precedence over a start time; zero or negative means not set.
        if (endedAt > 0) return "COMPLETED";
        if (startedAt > 0) return "IN_PROGRESS";
        // planStart must be strictly before now, and a planStart of 0 or less never counts as
        // missed.
        if (("PENDING".equals(status) || "CONFIRMED".equals(status))
                && planStart > 0 && planStart < now) return "MISSED";
        return status;
    }
}
