/*
 * Answers a data push that asks for the driver's position, without showing anything. matches
 * recognises the push by its type. handle builds a JSON body and posts it through a new ShiftsApi
 * client, which is closed in both the success and the error callback. The position comes from the
 * app's location service first; otherwise the newest last-known fix among the GPS, network and
 * passive providers is used. With no fix at all, the body carries "unavailable": true instead of
 * coordinates.
 */
package rf.taxisoft.driver.android_base.push;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Answers a location-request push (data "type" = "location_request") without showing anything:
 * the freshest known position goes to the Worker API.
 *
 * The answer is a POST of {request_id, latitude, longitude, accuracy, speed, bearing, time} to
 * the push's "answer_path" (a path under /api/), else to {@link #PATH}.
 */
public final class LocationRequestAnswer {

    private static final String TAG = "LocationRequest";
    public static final String TYPE = "location_request";
    public static final String PATH = "/api/location/answer";

    private LocationRequestAnswer() {
    }

    public static boolean matches(Map<String, String> data) {
        // A null map or a missing type does not match.
        return data != null && TYPE.equals(data.get("type"));
    }

    public static void handle(Context context, Map<String, String> data) {
        Context app = context.getApplicationContext();
        // Without the app class or an available worker API, the request is logged and dropped and
        // nothing is sent.
        if (!(app instanceof TaxiSoftApp) || !ShiftsApi.isAvailable(app)) {
            Log.i(TAG, "location request ignored: no worker API");
            return;
        }
        TaxiSoftApp taxi = (TaxiSoftApp) app;
        Location location = location(taxi);
        JSONObject body = new JSONObject();
        try {
            String request = data.get("request_id");
            // The request id is echoed only when the push carried one.
            if (request != null) body.put("request_id", request);
            if (location != null) {
                body.put("latitude", location.getLatitude());
                body.put("longitude", location.getLongitude());
                // Accuracy, speed and bearing are added only when the fix reports them; latitude,
                // longitude and time are always sent with a fix.
                if (location.hasAccuracy()) body.put("accuracy", location.getAccuracy());
                if (location.hasSpeed()) body.put("speed", location.getSpeed());
                if (location.hasBearing()) body.put("bearing", location.getBearing());
                body.put("time", location.getTime());
            } else {
                body.put("unavailable", true);
            }
        } catch (JSONException ignored) {
        }
        String path = data.get("answer_path");
        // Only paths under /api/ are accepted; a missing path or any other value, such as a full
        // address or "/other", falls back to PATH.
        if (path == null || !path.startsWith("/api/")) path = PATH;
        // A client per answer; both callbacks close it, so each request releases its client.
        final ShiftsApi api = new ShiftsApi(taxi);
        api.request("POST", path, body, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                api.close();
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, "location answer failed: " + message);
                api.close();
            }
        });
    }

    /** The core's last position, else the freshest one the phone knows. */
    private static Location location(TaxiSoftApp app) {
        try {
            // A RuntimeException here means the core service is not bound, and the lookup falls
            // through to the system providers.
            Location location = app.getLocationService().getAnyQualityLastLocation();
            if (location != null) return location;
        } catch (RuntimeException notConnected) {
            // the core is not bound
        }
        Location best = null;
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service, no position is available.
        if (manager == null) return null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                // The newest fix by time wins; for example, a GPS fix at t=1000 loses to a network
                // fix at t=1500.
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (RuntimeException ignored) {
                // no permission or no such provider
            }
        }
        return best;
    }
}
