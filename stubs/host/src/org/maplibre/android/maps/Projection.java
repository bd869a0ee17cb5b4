// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

/** Web Mercator from the map's camera and view size (512 dp tiles, as MapLibre), bearing and tilt left out. */
public class Projection {
    private final MapLibreMap map;

    Projection(MapLibreMap map) {
        this.map = map;
    }

    public PointF toScreenLocation(LatLng at) {
        CameraPosition camera = map.getCameraPosition();
        LatLng target = camera.target == null ? new LatLng(0, 0) : camera.target;
        double scale = MapLibreMap.worldSize(camera.zoom, map.density());
        int[] pad = map.padding;
        float cx = (map.width() + pad[0] - pad[2]) / 2f;
        float cy = (map.height() + pad[1] - pad[3]) / 2f;
        return new PointF((float) (cx + (MapLibreMap.x(at) - MapLibreMap.x(target)) * scale),
                (float) (cy + (MapLibreMap.y(at) - MapLibreMap.y(target)) * scale));
    }
}
