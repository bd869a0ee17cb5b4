/*
 * Decides whether the worker may manage their own availability, from the workday_settings object
 * of a shifts response.
 */
package rf.taxisoft.driver.android_base.shifts;

import org.json.JSONObject;

public final class AvailabilityPolicy {
    private AvailabilityPolicy() {}

    public static boolean canManage(JSONObject shiftsResponse) {
        JSONObject settings = shiftsResponse == null ? null : shiftsResponse.optJSONObject("workday_settings");
        // A missing response, missing settings, or a missing or null flag all mean the worker
        // cannot manage availability.
        if (settings == null || settings.isNull("worker_can_manage_availability")) {
            return false;
        }
        Object value = settings.opt("worker_can_manage_availability");
        // Numbers and strings are compared by their text, so 1, "1", " Yes " and "y" all count as
        // allowed.
        String text = String.valueOf(value).trim();
        return Boolean.TRUE.equals(value)
                || "1".equals(text)
                || "true".equalsIgnoreCase(text)
                || "yes".equalsIgnoreCase(text)
                || "y".equalsIgnoreCase(text);
    }
}
