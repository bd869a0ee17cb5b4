// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

/** A camera change, worked out against the map it is applied to. */
public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap map);
}
