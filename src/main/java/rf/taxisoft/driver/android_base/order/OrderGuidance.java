package rf.taxisoft.driver.android_base.order;

import android.content.Context;
import android.location.Location;

import org.lansania.navigation.NavCoordinate;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;
import rf.taxisoft.driver.android_base.navigation.NavigationMapLayer;
import rf.taxisoft.driver.android_base.navigation.NavigatorChoice;
import rf.taxisoft.driver.android_base.navigation.TripNavigation;

/** Navigation guidance for the current order, from one place. */
public final class OrderGuidance {

    /**
     * This is the id of the order last started by builtIn, 0 for none. It is static and shared by
     * all callers.
     */
    private static long guidedOrder;

    private OrderGuidance() {
    }

    /**
     * Reacts to a change of the current order: stops the guidance when the order is gone
     * or the ride is over, otherwise starts or syncs the guidance to the client or to the
     * destination, unless the navigator choice is "ask".
     */
    public static void changed(Context context, ActiveOrder order, boolean cameToSpot, boolean routeBuilt) {
        TripNavigation navigation = TripNavigation.get(context);
        if (order == null) {
            stopOrder(navigation);
            return;
        }
        OrderState state = order.getState();
        long id = order.getId();
        // At the spot, at payment and at the finish, guidance stops only if it belongs to this
        // order. Any other guidance is left running.
        if (state == OrderState.OnSpot || state == OrderState.Payment || state == OrderState.Finish) {
            if (navigation.isGuidingOrder(id)) {
                navigation.stop();
            }
            return;
        }
        // Nothing starts until the driver has come to the spot or a route has been built.
        if (!cameToSpot && !routeBuilt) {
            return;
        }
        // With the "ask" choice, guidance is never started automatically here.
        if ("ask".equals(NavigatorChoice.selected(context))) {
            return;
        }
        if (state == OrderState.Left) {
            // On the way to the client.
            NavigatorChoice.startWithRide(context, target(order, false),
                    () -> builtIn(context, order, false));
            return;
        }
        if (state == OrderState.Ride) {
            // Already guiding this order: switch the route to the destination, otherwise start anew.
            NavCoordinate ride = target(order, true);
            // Syncing happens only when this order is already guided and the destination has a
            // location. Otherwise the ride starts anew, possibly with a null target.
            if (navigation.isGuidingOrder(id) && ride != null) {
                // The line colour is a static field, set before the route changes so the new line
                // is drawn in it.
                NavigationMapLayer.lineColor = OrderUi.rideLine();
                navigation.syncOrder(id, title(context, order, true), ride, state.name(), false);
            } else {
                NavigatorChoice.startWithRide(context, ride, () -> builtIn(context, order, true));
            }
        }
    }

    /** Leads to the client or to the destination through the navigator choice. */
    public static void lead(Context context, ActiveOrder order, boolean toDestination) {
        NavigatorChoice.lead(context, target(order, toDestination),
                () -> builtIn(context, order, toDestination));
    }

    /** The built-in guiding of the order without the choice of the navigator. */
    public static void builtIn(Context context, ActiveOrder order, boolean toDestination) {
        NavCoordinate target = target(order, toDestination);
        // Without a usable location no guidance starts, and guidedOrder keeps its earlier value.
        if (target == null) {
            return;
        }
        NavigationMapLayer.lineColor = toDestination ? OrderUi.rideLine() : OrderUi.toClient();
        // The id is recorded before starting, so stopOrder can later stop exactly this guidance.
        guidedOrder = order.getId();
        TripNavigation.get(context).startOrder(order.getId(),
                title(context, order, toDestination), target, order.getState().name());
    }

    /** Opens the target in an external navigator. */
    public static void external(Context context, ActiveOrder order, boolean toDestination) {
        NavigatorChoice.openExternal(context, target(order, toDestination));
    }

    /** Whether the built-in driving is on for this order now. */
    public static boolean guiding(Context context, ActiveOrder order) {
        return order != null && TripNavigation.get(context).isGuidingOrder(order.getId());
    }

    /** Stop the built-in driving. */
    public static void stop(Context context) {
        TripNavigation.get(context).stop();
    }

    private static void stopOrder(TripNavigation navigation) {
        // Guidance is stopped only if it still belongs to the recorded order. The record is
        // cleared in any case.
        if (guidedOrder != 0 && navigation.isGuidingOrder(guidedOrder)) {
            navigation.stop();
        }
        guidedOrder = 0;
    }

    /**
     * The target is null when there is no order, no address, no location or an empty location. The
     * destination is the last stop.
     */
    static NavCoordinate target(ActiveOrder order, boolean toDestination) {
        if (order == null) {
            return null;
        }
        GeoAddress address = toDestination ? OrderTexts.last(order) : order.getFrom();
        if (address == null || !address.hasLocation()) {
            return null;
        }
        Location location = address.getLocation();
        if (location == null || LocationUtils.isLocationEmpty(location)) {
            return null;
        }
        return new NavCoordinate(location.getLatitude(), location.getLongitude());
    }

    private static String title(Context context, ActiveOrder order, boolean toDestination) {
        return context.getString(toDestination ? R.string.order_ride_title : R.string.order_to_client_title)
                + " · " + OrderTexts.address(context, toDestination ? OrderTexts.last(order) : order.getFrom());
    }
}
