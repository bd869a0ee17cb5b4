/*
 * Fetches an order's route from the server for the navigation SDK. route builds the request path
 * with path, sends a GET through ShiftsApi, and on success gives the route body to the optional
 * listener and then to the SDK completion; an error becomes a failure result.
 */
package rf.taxisoft.driver.android_base.navigation;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.lansania.navigation.NavCoordinate;
import org.lansania.navigation.NavigationRouteProvider;
import org.lansania.navigation.NavigationRouteRequest;
import org.lansania.navigation.NavigationRouteResult;

import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Берёт маршрут заказа у сервера и отдаёт его SDK, а заодно и слушателю.
 */
final class OrderRouteProvider implements NavigationRouteProvider {

    private final ShiftsApi api;
    private final long orderId;
    private final TripRouteProvider.RouteListener listener;

    OrderRouteProvider(ShiftsApi api, long orderId, TripRouteProvider.RouteListener listener) {
        this.api = api;
        this.orderId = orderId;
        this.listener = listener;
    }

    /** Путь запроса маршрута; исходная и конечная точки добавляются, если известны. */
    static String path(long orderId, NavigationRouteRequest request) {
        // Example: order 42, language "en", origin 55.75, 37.6 gives
        // "/api/orders/42/navigation/route?language=en&latitude=55.750000&longitude=37.600000".
        // Locale.US keeps a dot as the decimal separator whatever the phone's locale.
        StringBuilder path = new StringBuilder("/api/orders/").append(orderId)
                .append("/navigation/route?language=").append(request.getLanguage());
        NavCoordinate origin = request.getOrigin();
        // With no origin the latitude and longitude parameters are left out; the same holds for
        // the to_ parameters when there is no destination.
        if (origin != null) {
            path.append(String.format(Locale.US, "&latitude=%.6f&longitude=%.6f",
                    origin.getLatitude(), origin.getLongitude()));
        }
        NavCoordinate destination = request.getDestination();
        if (destination != null) {
            path.append(String.format(Locale.US, "&to_latitude=%.6f&to_longitude=%.6f",
                    destination.getLatitude(), destination.getLongitude()));
        }
        return path.toString();
    }

    @Override
    public void route(NavigationRouteRequest request,
                      Function1<? super NavigationRouteResult, Unit> completion) {
        api.request("GET", path(orderId, request), null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                String route = TripRouteProvider.body(json);
                // The listener may be null; it gets the route before the SDK's completion is
                // invoked.
                if (listener != null) listener.onRoute(route);
                completion.invoke(new NavigationRouteResult.Success(route));
            }

            @Override
            public void onError(String message) {
                // Each callback branch invokes completion once, so the SDK gets one result per
                // request.
                completion.invoke(new NavigationRouteResult.Failure(TripRouteProvider.failure(message)));
            }
        });
    }
}
