/*
 * Turns raw plan and catalog values into short status texts for the work screen. Each method is a
 * pure function of its arguments, apart from time formatting delegated to EpisodeWindows.
 */
package rf.taxisoft.driver.android_base.shifts;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure work-screen formatting and plan-state decisions. */
public final class WorkSummary {
    private WorkSummary() {
    }

    /**
     * Services are checked in catalog order. The first one that is all-day today, or active at the
     * given value, returns at once. Otherwise the earliest start later today wins, and "" is
     * returned when nothing matches.
     */
    public static String windowLabel(JSONArray catalog, int day, int hour24) {
        String label = "";
        if (catalog == null) {
            return label;
        }
        int bestStart = Integer.MAX_VALUE;
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject service = catalog.optJSONObject(i);
            if (service == null) {
                continue;
            }
            int start = EpisodeWindows.start(service);
            int end = EpisodeWindows.end(service);
            boolean today = EpisodeWindows.includesDay(service, day);
            boolean previousDay = EpisodeWindows
                    .includesDay(service, (day + 6) % 7);
            if (start == end && today) {
                return "all day";
            }
            boolean active = end < start
                    ? previousDay && hour24 < end || today && hour24 >= start
                    : today && hour24 >= start && hour24 < end;
            if (active) {
                return "until " + EpisodeWindows.time(end);
            }
            if (today && start > hour24 && start < bestStart) {
                bestStart = start;
                label = "from " + EpisodeWindows.time(start);
            }
        }
        return label;
    }

    public static String elapsed(long startedAt, long now) {
        // Differences are truncated to whole minutes and negatives clamp to zero; hours are not
        // capped, so 125 minutes gives "2:05".
        long minutes = Math.max(0L, (now - startedAt) / 60000L);
        return String.format(Locale.US, "%d:%02d", minutes / 60L, minutes % 60L);
    }

    public static String planHint(long startedAt, String plannedShiftEnd, long now) {
        // Division truncates toward zero, so anything under a minute either way counts as on time.
        // A delta of -75 reads "in 1 h 15 min", and +5 reads "5 min late".
        long delta = (now - startedAt) / 60000L;
        if (Math.abs(delta) < 1L) {
            return "swipe · planned " + plannedShiftEnd;
        }
        String amount = Math.abs(delta) < 60L
                ? Math.abs(delta) + " min"
                : Math.abs(delta) / 60L + " h " + Math.abs(delta) % 60L + " min";
        return delta > 0L
                ? "swipe · planned " + plannedShiftEnd + ", you are " + amount + " late"
                : "swipe · planned " + plannedShiftEnd + ", in " + amount;
    }

    public static boolean isOpenPlan(String status) {
        return "PENDING".equals(status) || "CONFIRMED".equals(status) || "HOLD".equals(status);
    }
}
