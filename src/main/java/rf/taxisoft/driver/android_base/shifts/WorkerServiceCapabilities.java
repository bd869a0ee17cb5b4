/*
 * Classifies catalog entries by reading each service's nested settings object. A service counts
 * only if it is visible, meaning status 1 or 2 and not flagged hidden. It is then either a shift
 * service or an episode service, never both, which the constructor tallies into three flags.
 */
package rf.taxisoft.driver.android_base.shifts;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Derives which kinds of visible services the worker service catalog contains. */
public final class WorkerServiceCapabilities {
    public final boolean hasShifts;
    public final boolean hasEpisodes;
    public final boolean hasServices;

    /**
     * A null array or one with no visible services leaves all three flags false.
     */
    public WorkerServiceCapabilities(JSONArray services) {
        boolean shifts = false;
        boolean episodes = false;
        boolean any = false;
        if (services != null) {
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.optJSONObject(i);
                if (!isVisible(service)) {
                    continue;
                }
                if (isShiftService(service)) {
                    shifts = true;
                } else {
                    episodes = true;
                }
                any = true;
            }
        }
        hasShifts = shifts;
        hasEpisodes = episodes;
        hasServices = any;
    }

    /**
     * "workday_settings" takes priority over "settings". When neither is present a new empty
     * object is returned, so callers can read defaults without null checks.
     */
    public static JSONObject settings(JSONObject service) {
        if (service == null) {
            return new JSONObject();
        }
        JSONObject nested = service.optJSONObject("workday_settings");
        if (nested == null) {
            nested = service.optJSONObject("settings");
        }
        return nested == null ? new JSONObject() : nested;
    }

    /**
     * Accepts real booleans or text forms compared after trimming and lower-casing, so the number
     * 1 or " Yes " means true. Any other value, such as "2", or a missing or JSON null value,
     * returns the fallback.
     */
    public static boolean flag(JSONObject settings, String key, boolean fallback) {
        Object raw = settings.opt(key);
        if (raw == null || raw == JSONObject.NULL) {
            return fallback;
        }
        if (raw instanceof Boolean) {
            return (Boolean) raw;
        }
        String normalized = raw.toString().trim().toLowerCase(Locale.US);
        if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) {
            return false;
        }
        return fallback;
    }

    public static boolean isVisible(JSONObject service) {
        if (service == null) {
            return false;
        }
        // A missing status defaults to 1, so entries without one are treated as visible.
        int status = service.optInt("status", 1);
        if (status != 1 && status != 2) {
            return false;
        }
        return flag(settings(service), "worker_app_visible", true);
    }

    public static boolean isShiftService(JSONObject service) {
        if (!isVisible(service)) {
            return false;
        }
        JSONObject settings = settings(service);
        // The type only sets the default: an explicit workday_requires_shift wins. Otherwise a
        // type such as "episodic_flex" upper-cases to contain EPISODIC and defaults to an episode
        // service.
        String type = settings.optString("workday_type", "PART").trim().toUpperCase(Locale.US);
        return flag(settings, "workday_requires_shift", !type.contains("EPISODIC"));
    }

    public static boolean isEpisodeService(JSONObject service) {
        return isVisible(service) && !isShiftService(service);
    }
}
