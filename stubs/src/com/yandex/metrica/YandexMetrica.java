/*
 * Stand-in for the AppMetrica (YandexMetrica) analytics SDK, which no package registry reachable here serves.
 * It holds the two calls TaxiSoftApp makes; it sends nothing anywhere and keeps only what it was given.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    private static String apiKey;
    private static boolean autoTracking;

    private YandexMetrica() {}

    public static void activate(Context context, String key) {
        apiKey = key;
    }

    public static void enableActivityAutoTracking(Application application) {
        autoTracking = apiKey != null;
    }
}
