// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android;

import android.content.Context;

/** The library's entry point: no native library to load, only the connectivity flag is kept. */
public final class MapLibre {
    private static MapLibre instance;
    private static Boolean connected;

    private MapLibre() {
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }

    public static synchronized void setConnected(Boolean value) {
        connected = value;
    }
}
