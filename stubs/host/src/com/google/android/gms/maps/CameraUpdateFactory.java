// Stand-in for Google's map engine (Play services maps), which can't run under Robolectric (it needs
// Google Play services): loaded ahead of the real library in the tests and the start; only what the
// app calls, keeping what it is given, drawing nothing (the model classes, LatLng..., are the real ones).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** The camera updates the app builds. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(target, zoom, map.getCameraPosition().tilt,
                map.getCameraPosition().bearing));
    }

    /** The bounds inside the map's view less the map's padding and this one. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> fit(map, bounds,
                map.width() - map.padding[0] - map.padding[2] - 2 * padding,
                map.height() - map.padding[1] - map.padding[3] - 2 * padding));
    }

    /** The bounds inside an area of the given size less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> fit(map, bounds, width - 2 * padding, height - 2 * padding));
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, double w, double h) {
        double dx = Math.abs(GoogleMap.x(bounds.northeast) - GoogleMap.x(bounds.southwest));
        double dy = Math.abs(GoogleMap.y(bounds.southwest) - GoogleMap.y(bounds.northeast));
        double scale = Math.min(dx == 0 ? Double.MAX_VALUE : Math.max(1, w) / dx,
                dy == 0 ? Double.MAX_VALUE : Math.max(1, h) / dy);
        double zoom = scale == Double.MAX_VALUE ? map.getCameraPosition().zoom
                : Math.log(scale / (256 * map.density())) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), (float) Math.max(2, Math.min(21, zoom)), 0, 0);
    }
}
