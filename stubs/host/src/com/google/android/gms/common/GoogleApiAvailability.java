// Stand-in for Google Play services' availability check, whose real one verifies Google's own
// signature on the services package, which no device under Robolectric has: loaded ahead of the
// real library in the tests and the start; only what the app calls.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/** Play services count as available when the device has their package installed. */
public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
