// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android.module.http;

import okhttp3.Call;

/** Keeps the HTTP client the app hands over; the stand-in renderer loads no tiles with it. */
public final class HttpRequestUtil {
    private static Call.Factory client;

    private HttpRequestUtil() {
    }

    public static void setOkHttpClient(Call.Factory factory) {
        client = factory;
    }
}
