/*
 * Reads two push-token flags from the session object inside an active-session response, and
 * decides whether a cached fleet ID still applies. The response is first passed through
 * TripData.data. The "session" object is then taken from the result. The registered flag has three
 * states, and the invalid flag has two.
 */
package rf.taxisoft.driver.android_base.push;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.trips.TripData;

/** Reads the backend's push token flags from the active session response. */
public final class PushTokenCheck {
    public static final String PATH = "/api/session/active";

    private PushTokenCheck() {}

    /** Null when the response carries no boolean answer, which is not the same as "unregistered". */
    public static Boolean registered(JSONObject response) {
        // Returns TRUE or FALSE only when the session holds a real JSON boolean; a string such as
        // "true" yields null.
        return flag(response, "push_token_registered");
    }

    public static boolean invalid(JSONObject response) {
        // A null or missing flag counts as not invalid.
        return Boolean.TRUE.equals(flag(response, "push_token_invalid"));
    }

    private static Boolean flag(JSONObject response, String name) {
        if (response == null) {
            return null;
        }
        JSONObject session = TripData.data(response).optJSONObject("session");
        // has() and isNull() together treat an absent key and an explicit JSON null the same way.
        if (session == null || !session.has(name) || session.isNull(name)) {
            return null;
        }
        Object value = session.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public static boolean cacheFits(long registeredFleetId, long currentFleetId) {
        // An unset ID of zero or below never fits; for example, 0 and 0 give false.
        return registeredFleetId > 0L && registeredFleetId == currentFleetId;
    }

    public static boolean replaceOnFirstLogin(long cachedFleetId, long currentFleetId, long previousFleetId) {
        // Example: cached 5, current 5, previous 3 gives true; if previous is also 5, the result
        // is false.
        return cachedFleetId > 0L && cachedFleetId == currentFleetId && previousFleetId != currentFleetId;
    }
}
