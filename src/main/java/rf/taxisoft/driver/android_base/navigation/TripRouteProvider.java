package rf.taxisoft.driver.android_base.navigation;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.lansania.navigation.NavCoordinate;
import org.lansania.navigation.NavigationRouteFailure;
import org.lansania.navigation.NavigationRouteProvider;
import org.lansania.navigation.NavigationRouteRequest;
import org.lansania.navigation.NavigationRouteResult;

import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Route provider for pooling runs: fetches
 * `/api/pooling/runs/…/navigation/route` and hands the body to the session.
 *
 * <p>Errors coded `ROUTE_*`, `RUN_NO_ROUTE` or `HTTP 422` are reported as
 * unreliable routes; every other error is a transport failure.
 */
final class TripRouteProvider implements NavigationRouteProvider {

    /** Notified with the raw route body after every success. */
    interface RouteListener {
        void onRoute(String routeJson);
    }

    private final ShiftsApi api;
    private final long runId;
    private final RouteListener listener;

    TripRouteProvider(ShiftsApi api, long runId, RouteListener listener) {
        this.api = api;
        this.runId = runId;
        this.listener = listener;
    }

    @Override
    public void route(NavigationRouteRequest req, Function1<? super NavigationRouteResult, Unit> completion) {
        // Both branches invoke completion exactly once per request.
        api.request("GET", path(runId, req), null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject parsed) {
                String json = body(parsed);
                // The listener sees the body before the session does.
                if (listener != null) listener.onRoute(json);
                completion.invoke(new NavigationRouteResult.Success(json));
            }

            @Override public void onError(String message) {
                completion.invoke(new NavigationRouteResult.Failure(failure(message)));
            }
        });
    }

    /**
     * The route GET: the request's `language` on every fetch, the device
     * `latitude`/`longitude` only when `origin` is present.
     */
    static String path(long runId, NavigationRouteRequest req) {
        StringBuilder out = new StringBuilder("/api/pooling/runs/")
                .append(runId)
                .append("/navigation/route?language=")
                .append(req.getLanguage());
        NavCoordinate origin = req.getOrigin();
        if (origin != null) {
            // Locale.US keeps '.' as the decimal separator. For example, latitude 55.75 becomes
            // "55.750000".
            out.append(String.format(Locale.US, "&latitude=%.6f&longitude=%.6f",
                    origin.getLatitude(), origin.getLongitude()));
        }
        return out.toString();
    }

    /** Decode a `"<code>: <message>"` error string into a failure case. */
    static NavigationRouteFailure failure(String error) {
        String text = error == null ? "" : error;
        int sep = text.indexOf(": ");
        // sep > 0 means a leading ": " or no separator leaves the code empty, which is always
        // Transport. For example, "HTTP 422: bad leg" gives code "HTTP 422", which is Unreliable.
        String code = sep > 0 ? text.substring(0, sep) : "";
        String message = sep > 0 ? text.substring(sep + 2) : text;
        if (code.startsWith("ROUTE_") || code.equals("RUN_NO_ROUTE") || code.equals("HTTP 422")) {
            return new NavigationRouteFailure.Unreliable(code, message);
        }
        // The exception keeps the full text, code included.
        return new NavigationRouteFailure.Transport(new Exception(text));
    }

    /** Unwraps a `data` envelope unless the response carries `trip` at the root. */
    static String body(JSONObject parsed) {
        JSONObject data = parsed.optJSONObject("data");
        // A root `trip` means the body is already the route, even if a `data` field is present.
        if (data != null && !parsed.has("trip")) return data.toString();
        return parsed.toString();
    }
}
