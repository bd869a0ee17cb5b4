// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android.maps;

/** The options the app sets on a new map; kept, not drawn. */
public class MapLibreMapOptions {
    boolean compassEnabled = true;
    boolean logoEnabled = true;
    boolean attributionEnabled = true;
    boolean textureMode;

    public MapLibreMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public MapLibreMapOptions logoEnabled(boolean enabled) {
        logoEnabled = enabled;
        return this;
    }

    public MapLibreMapOptions attributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
        return this;
    }

    public MapLibreMapOptions textureMode(boolean enabled) {
        textureMode = enabled;
        return this;
    }
}
