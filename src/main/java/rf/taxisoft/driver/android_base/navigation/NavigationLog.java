package rf.taxisoft.driver.android_base.navigation;

import android.util.Log;

/**
 * Navigation diagnostics: every spoken phrase is mirrored into the log
 * under the tag {@code OGGONav}.
 */
final class NavigationLog {
    private static final String TAG = "OGGONav";

    private NavigationLog() {
    }

    /** One line per spoken announcement. */
    static void voice(String phrase) {
        // android.util.Log can throw outside a device runtime, as in plain JVM unit tests.
        // Catching keeps a voice announcement from failing there.
        try {
            Log.i(TAG, "[Voice] " + phrase);
        } catch (RuntimeException ignored) {
            // Android log unavailable: fall back to stdout
            System.out.println("[Voice] " + phrase);
        }
    }
}
