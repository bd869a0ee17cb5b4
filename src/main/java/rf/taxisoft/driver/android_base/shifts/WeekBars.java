/*
 * Turns per-service time windows into per-day lists of minute segments, and formats day sets and
 * dates for a weekly view. availability() picks the windows that apply to one day and adds the
 * overnight tail carried over from the previous day. merge() then folds the result into sorted,
 * non-overlapping segments, which covers() and coveringEnd() search. clip() maps an absolute
 * millisecond interval into the same minute scale using a day start from dayStart() or addDays().
 * date() produces the zero-padded year-month-day text that the CALENDAR window mode compares as
 * plain strings.
 */
package rf.taxisoft.driver.android_base.shifts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds weekly duty/availability bars and clips repeated or clock-crossing windows to one local calendar day. */
public final class WeekBars {
    /**
     * A half-open range of minutes within one day, start inclusive and end exclusive, where 1440
     * stands for the end of the day.
     */
    public static final class Segment {
        public final int start, end;

        public Segment(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            // The end is special-cased so a segment reaching 1440 prints as 24:00 rather than
            // through the shared time formatter.
            return EpisodeWindows.time(start) + "–" + (end == 1440 ? "24:00" : EpisodeWindows.time(end));
        }
    }

    private WeekBars() {
    }

    /**
     * A null or empty window list means no restriction, so the whole day is returned; a non-empty
     * list whose entries are all skipped gives an empty result. For example, a 1320–360 window
     * that applies to both this day and the previous one yields 0–360 and 1320–1440.
     */
    public static List<Segment> availability(JSONArray windows, int day, String date) {
        ArrayList<Segment> out = new ArrayList<Segment>();
        if (windows == null || windows.length() == 0) {
            out.add(new Segment(0, 1440));
            return out;
        }
        // The +6 wraps day 0 back to day 6 rather than going negative.
        int previousDay = (day + 6) % 7;
        // This is null when the date is missing or malformed, and applies() then rejects any
        // CALENDAR-mode window for the previous day.
        String previousDate = shiftDate(date, -1);
        for (int i = 0; i < windows.length(); i++) {
            JSONObject window = windows.optJSONObject(i);
            if (window == null) {
                continue;
            }
            int start = clamp(EpisodeWindows.start(window));
            int end = clamp(EpisodeWindows.end(window));
            if (applies(window, day, date)) {
                // Equal start and end is read as a full-day window, not an empty one.
                if (start == end) {
                    out.add(new Segment(0, 1440));
                } else if (end > start) {
                    out.add(new Segment(start, end));
                } else {
                    out.add(new Segment(start, 1440));
                }
            }
            // An overnight window spills into the following day, so its 0–end part is added when
            // the window applied yesterday; end of 0 would give an empty segment and is skipped.
            if (end < start && end > 0 && applies(window, previousDay, previousDate)) {
                out.add(new Segment(0, end));
            }
        }
        return merge(out);
    }

    /**
     * Uses a fixed 24-hour day length. The start is floored and the end rounded up to whole
     * minutes, so dayStart+90s to dayStart+150s becomes Segment(1, 3); null means no overlap with
     * the day.
     */
    public static Segment clip(long start, long end, long dayStart) {
        long s = Math.max(start, dayStart);
        long e = Math.min(end, dayStart + 24L * 60L * 60L * 1000L);
        if (e <= s) {
            return null;
        }
        return new Segment((int)((s - dayStart) / 60000L), (int)((e - dayStart + 59999L) / 60000L));
    }

    public static boolean covers(List<Segment> segments, int minute) {
        for (Segment segment : segments) {
            if (minute >= segment.start && minute < segment.end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the end of the first segment containing the minute, or -1; after merge() at most one
     * segment can contain it.
     */
    public static int coveringEnd(List<Segment> segments, int minute) {
        for (Segment segment : segments) {
            if (minute >= segment.start && minute < segment.end) {
                return segment.end;
            }
        }
        return -1;
    }

    public static long dayStart(long timestamp, TimeZone tz) {
        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long addDays(long dayStart, int delta, TimeZone tz) {
        Calendar calendar = Calendar.getInstance(tz);
        // Normalising to local midnight first lets Calendar handle days of unequal length when
        // stepping.
        calendar.setTimeInMillis(dayStart(dayStart, tz));
        calendar.add(Calendar.DAY_OF_MONTH, delta);
        return calendar.getTimeInMillis();
    }

    public static int weekday(long timestamp, TimeZone tz) {
        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(timestamp);
        // Calendar numbers Sunday as 1, so this returns 0 for Sunday through 6 for Saturday.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    public static String date(long timestamp, TimeZone tz) {
        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(timestamp);
        return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String days(JSONArray windows) {
        boolean[] union = new boolean[7];
        if (windows != null) {
            for (int i = 0; i < windows.length(); i++) {
                JSONObject window = windows.optJSONObject(i);
                if (window != null) {
                    for (int day = 0; day < 7; day++) {
                        union[day] |= EpisodeWindows.includesDay(window, day);
                    }
                }
            }
        }
        return days(union);
    }

    /**
     * Output position i takes input index (i+1)%7, so input index 1 is shown as Mon and index 0 as
     * Sun, at the end. Runs of three or more days collapse, so indices 1–5 give "Mon–Fri", while a
     * run of two stays separate, as in "Sat, Sun". Runs do not wrap from Sun to Mon, and an
     * all-false array gives "".
     */
    public static String days(boolean[] mondayFirst) {
        String[] labels = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        boolean[] sundayFirst = new boolean[7];
        for (int i = 0; i < 7; i++) {
            sundayFirst[i] = mondayFirst[(i + 1) % 7];
        }
        ArrayList<String> out = new ArrayList<String>();
        for (int i = 0; i < 7; ) {
            if (!sundayFirst[i]) {
                i++;
                continue;
            }
            int end = i;
            while (end + 1 < 7 && sundayFirst[end + 1]) {
                end++;
            }
            if (end - i >= 2) {
                out.add(labels[i] + "–" + labels[end]);
            } else {
                for (int day = i; day <= end; day++) {
                    out.add(labels[day]);
                }
            }
            i = end + 1;
        }
        return join(out);
    }

    private static String join(List<String> parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(part);
        }
        return out.toString();
    }

    private static boolean applies(JSONObject window, int day, String date) {
        if ("CALENDAR".equalsIgnoreCase(window.optString("pattern_mode"))) {
            String start = window.optString("period_start", "");
            String end = window.optString("period_end", "");
            // A missing end, or the literal text "null", turns the period into a single day.
            if (end.isEmpty() || "null".equals(end)) {
                end = start;
            }
            // Plain string comparison gives date order only because both sides are zero-padded
            // year-month-day text.
            return date != null && !start.isEmpty() && !"null".equals(start)
                    && date.compareTo(start) >= 0 && date.compareTo(end) <= 0;
        }
        return EpisodeWindows.includesDay(window, day);
    }

    private static String shiftDate(String date, int days) {
        if (date == null || date.length() != 10) {
            return null;
        }
        try {
            // UTC avoids daylight-saving shifts, and clear() zeroes the time fields so only the
            // date moves; the first day of a month rolls back to the last day of the previous
            // month.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1,
                    Integer.parseInt(date.substring(8, 10)));
            calendar.add(Calendar.DAY_OF_MONTH, days);
            return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int clamp(int minute) {
        return Math.max(0, Math.min(1440, minute));
    }

    private static List<Segment> merge(List<Segment> segments) {
        // Subtraction is safe in the comparator because all values are clamped to 0–1440; the list
        // passed in is sorted in place.
        Collections.sort(segments, (a, b) -> a.start == b.start ? a.end - b.end : a.start - b.start);
        ArrayList<Segment> out = new ArrayList<Segment>();
        for (Segment segment : segments) {
            // A segment starting exactly at the previous end is merged too, so 0–360 and 360–600
            // become 0–600.
            if (out.isEmpty() || segment.start > out.get(out.size() - 1).end) {
                out.add(segment);
            } else {
                Segment last = out.remove(out.size() - 1);
                out.add(new Segment(last.start, Math.max(last.end, segment.end)));
            }
        }
        return out;
    }
}
