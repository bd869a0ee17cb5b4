// Stand-in for Google's map engine (Play services maps), which can't run under Robolectric (it needs
// Google Play services): loaded ahead of the real library in the tests and the start; only what the
// app calls, keeping what it is given, drawing nothing (the model classes, LatLng..., are the real ones).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Web Mercator from the map's camera, padding and view size; bearing and tilt left out. */
public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng at) {
        CameraPosition camera = map.getCameraPosition();
        double scale = GoogleMap.worldSize(camera.zoom, map.density());
        return new Point((int) Math.round(centreX() + (GoogleMap.x(at) - GoogleMap.x(camera.target)) * scale),
                (int) Math.round(centreY() + (GoogleMap.y(at) - GoogleMap.y(camera.target)) * scale));
    }

    /** The point under the screen location (for the map's taps). */
    LatLng fromScreen(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double scale = GoogleMap.worldSize(camera.zoom, map.density());
        double wx = GoogleMap.x(camera.target) + (x - centreX()) / scale;
        double wy = GoogleMap.y(camera.target) + (y - centreY()) / scale;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
    }

    private float centreX() {
        return (map.width() + map.padding[0] - map.padding[2]) / 2f;
    }

    private float centreY() {
        return (map.height() + map.padding[1] - map.padding[3]) / 2f;
    }
}
