// Stand-in for Google's map engine (Play services maps), which can't run under Robolectric (it needs
// Google Play services): loaded ahead of the real library in the tests and the start; only what the
// app calls, keeping what it is given, drawing nothing (the model classes, LatLng..., are the real ones).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Icons from what the app hands over, read by nothing since nothing is drawn. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
