// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android.maps;

/** The map's own controls; only their switches are kept. */
public final class UiSettings {
    boolean logoEnabled;
    boolean attributionEnabled;
    boolean compassEnabled;

    UiSettings(MapLibreMapOptions options) {
        logoEnabled = options.logoEnabled;
        attributionEnabled = options.attributionEnabled;
        compassEnabled = options.compassEnabled;
    }

    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }

    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
