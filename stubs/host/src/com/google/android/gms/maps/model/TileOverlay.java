// Stand-in for Google's map engine (Play services maps), which can't run under Robolectric (it needs
// Google Play services): loaded ahead of the real library in the tests and the start; only what the
// app calls, keeping what it is given, drawing nothing (the model classes, LatLng..., are the real ones).
package com.google.android.gms.maps.model;

/** A tile overlay as the map keeps it, with its provider; no tiles are fetched, so none are cached. */
public final class TileOverlay {
    private final TileProvider provider;

    public TileOverlay(TileOverlayOptions options) {
        provider = options.getTileProvider();
    }

    public void clearTileCache() {
    }
}
