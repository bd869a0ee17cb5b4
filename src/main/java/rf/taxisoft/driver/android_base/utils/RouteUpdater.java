/*
 * Finds the first route point within 50 meters of the current location and passes its index to
 * route.remove, returning whether it did.
 */
package rf.taxisoft.driver.android_base.utils;

import android.location.Location;

import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;

public class RouteUpdater {
    private static float MAX_DIST = 50;

    public static boolean update(Location currentLocation, Route route) {
        if (route == null || currentLocation == null) {
            return false;
        }

        // Example: points 120 m, 30 m and 10 m away give index 1; if none is closer than 50 m, the
        // index equals the point count and nothing is removed.
        int selected = 0;
        for (Location location : route.points()) {
            float dist = LocationUtils.getDistanceInMeters(currentLocation, location);
            if (dist < MAX_DIST) {
                break;
            }
            selected++;
        }

        if (route.size() == selected) {
            return false;
        }

        route.remove(selected);
        return true;
    }
}
