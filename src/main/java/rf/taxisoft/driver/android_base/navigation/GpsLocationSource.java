/*
 * Adapts Android's LocationManager to the navigation library's location source.
 * getLastKnownLocation returns the newer cached fix from GPS or network. startUpdates subscribes
 * this object to GPS fixes once a second on the main looper. Each fix goes to DriveMotion and,
 * converted by toNav, to the registered callback. stopUpdates clears the callback and
 * unsubscribes, and startUpdates calls it first so only one callback is active.
 */
package rf.taxisoft.driver.android_base.navigation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.lansania.navigation.NavCoordinate;
import org.lansania.navigation.NavLocation;
import org.lansania.navigation.NavigationLocationSource;

import rf.taxisoft.driver.android_base.core.utils.DriveMotion;

/** Feeds the navigation session from the device's own GPS. */
final class GpsLocationSource implements NavigationLocationSource, LocationListener {

    private final LocationManager manager;
    private Function1<? super NavLocation, Unit> handler;

    GpsLocationSource(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Missing accuracy, bearing or speed is reported as -1.0.
     */
    static NavLocation toNav(Location location) {
        return new NavLocation(
                new NavCoordinate(location.getLatitude(), location.getLongitude()),
                location.hasAccuracy() ? location.getAccuracy() : -1.0,
                location.hasBearing() ? location.getBearing() : -1.0,
                location.hasSpeed() ? location.getSpeed() : -1.0,
                location.getTime());
    }

    @Override
    public NavLocation getLastKnownLocation() {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                final Location location = manager.getLastKnownLocation(provider);
                // The newer fix wins; on equal times the GPS fix, checked first, is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // Provider missing or permission not granted.
            }
        }
        return best != null ? toNav(best) : null;
    }

    @Override
    public void startUpdates(Function1<? super NavLocation, Unit> onLocation) {
        stopUpdates();
        handler = onLocation;
        try {
            // Requests every 1000 ms with no minimum distance; if the request throws, the callback
            // stays set but no fixes arrive.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    @Override
    public void stopUpdates() {
        handler = null;
        try {
            manager.removeUpdates(this);
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // DriveMotion receives every fix, even when no callback is registered.
        DriveMotion.onLocation(location);
        // The field is read once, so the null check and the call use the same callback.
        final Function1<? super NavLocation, Unit> target = handler;
        if (target != null) {
            target.invoke(toNav(location));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
