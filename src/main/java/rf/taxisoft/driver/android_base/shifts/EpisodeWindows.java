/*
 * Builds and checks the JSON for availability windows. A window covers a start and end minute of
 * the day on chosen weekdays, and may be split into slots. In slot mode, the range_*_minute fields
 * take precedence over start_minute and end_minute. The request bodies toggle a service on or off,
 * or save it with its windows.
 */
package rf.taxisoft.driver.android_base.shifts;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Availability windows wire format. */
public final class EpisodeWindows {
    private EpisodeWindows() {}

    public static JSONArray copy(JSONArray source) {
        try {
            // Serializing and reparsing gives a deep copy, so later edits do not change the
            // caller's array; null gives an empty array.
            return source == null ? new JSONArray() : new JSONArray(source.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid availability windows", e);
        }
    }

    public static boolean includesDay(JSONObject window, int day) {
        JSONArray days = window.optJSONArray("days_of_week");
        // A missing or empty day list means the window applies every day.
        if (days == null || days.length() == 0) {
            return true;
        }
        for (int i = 0; i < days.length(); i++) {
            if (days.optInt(i, -1) == day) {
                return true;
            }
        }
        return false;
    }

    public static JSONObject toggleBody(int serviceId, boolean enabled) {
        try {
            return new JSONObject()
                    .put("worker_service_id", serviceId)
                    .put("enabled", enabled);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static JSONObject saveBody(int serviceId, boolean enabled, JSONArray sourceWindows) {
        JSONObject body = toggleBody(serviceId, enabled);
        try {
            JSONArray windows = copy(sourceWindows);
            for (int i = 0; i < windows.length(); i++) {
                // Entries that are not objects are copied unchanged.
                JSONObject window = windows.optJSONObject(i);
                if (window != null && isSlot(window)) {
                    // Slot windows send their range values as start_minute and end_minute as well.
                    window.put("start_minute", start(window));
                    window.put("end_minute", end(window));
                }
            }
            return body.put("windows", windows);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static JSONObject interval() {
        try {
            // Default window: every day of the week, 09:00 to 18:00, which is 540 to 1080 minutes,
            // with no slot pattern.
            return new JSONObject()
                    .put("days_of_week", new JSONArray(new int[]{1, 2, 3, 4, 5, 6, 0}))
                    .put("start_minute", 9 * 60)
                    .put("end_minute", 18 * 60)
                    .put("pattern_mode", JSONObject.NULL);
        } catch (JSONException impossible) {
            throw new IllegalArgumentException(impossible);
        }
    }

    public static int start(JSONObject window) {
        // Falls back to start_minute when a slot window has no range value.
        return isSlot(window) ? window.optInt("range_start_minute", window.optInt("start_minute")) : window.optInt("start_minute");
    }

    public static int end(JSONObject window) {
        return isSlot(window) ? window.optInt("range_end_minute", window.optInt("end_minute")) : window.optInt("end_minute");
    }

    public static void setSlotMode(JSONObject window, boolean slot) {
        // Start and end are read before the mode changes, so the times are kept across the switch.
        int start = start(window);
        int end = end(window);
        try {
            window.put("start_minute", start).put("end_minute", end);
            window.put("pattern_mode", slot ? "SLOT" : JSONObject.NULL);
            if (slot) {
                window.put("range_start_minute", start).put("range_end_minute", end);
                // isNull is also true for a missing key, so a new slot window gets 60-minute slots
                // and no break.
                if (window.isNull("slot_minutes")) {
                    window.put("slot_minutes", 60);
                }
                if (window.isNull("break_minutes")) {
                    window.put("break_minutes", 0);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the message for the first bad window, or null when every window passes.
     */
    public static String validationError(JSONArray windows) {
        for (int i = 0; i < windows.length(); i++) {
            JSONObject window = windows.optJSONObject(i);
            if (window == null) {
                return "Invalid working hours window.";
            }
            // End may be 1440 to mean midnight at the end of the day; start may not.
            if (start(window) < 0 || start(window) > 1439 || end(window) < 0 || end(window) > 1440) {
                return "Choose a valid start and end time.";
            }
            if (isSlot(window)) {
                if (window.optInt("slot_minutes", 0) < 1) {
                    return "Slot duration must be at least 1 minute.";
                }
                if (window.optInt("break_minutes", -1) < 0) {
                    return "Break duration cannot be negative.";
                }
                if (start(window) == end(window)) {
                    return "Choose different start and end times for slots.";
                }
                // A range may wrap past midnight. Example: 22:00 to 02:00 is 1320 to 120, giving
                // 1440 - 1320 + 120 = 240 minutes.
                int range = end(window) > start(window) ? end(window) - start(window) : 1440 - start(window) + end(window);
                // With that 240-minute range, a 300-minute slot is rejected.
                if (window.optInt("slot_minutes") > range) {
                    return "At least one complete slot must fit inside the working hours window.";
                }
            }
        }
        return null;
    }

    public static boolean isSlot(JSONObject window) {
        return "SLOT".equalsIgnoreCase(window.optString("pattern_mode"));
    }

    public static String time(int minute) {
        // Example: 545 gives "09:05", and 1440 gives "24:00".
        return String.format(Locale.US, "%02d:%02d", minute / 60, minute % 60);
    }
}
