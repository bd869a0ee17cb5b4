package rf.taxisoft.driver.android_base.core.utils;

/**
 * Pure freshness decisions between GPS and network fixes, driven by {@code Location.getElapsedRealtimeNanos()}
 * (the monotonic clock). While GPS is fresh it is used regardless of how stale a network fix is.
 */
public final class LocationFreshness {

    /** A GPS fix older than this (by elapsed-realtime) is treated as stale and eligible for network fallback. */
    private static final long FRESH_GPS_NANOS = 30_000_000_000L;

    private LocationFreshness() {
    }

    /** True when the GPS fix is no older than the freshness window. */
    public static boolean isGpsFresh(long gpsArrivalElapsedNanos, long nowElapsedNanos) {
        // A negative timestamp means there is no GPS fix.
        if (gpsArrivalElapsedNanos < 0) {
            return false;
        }
        // Inclusive: a GPS fix exactly 30 s old is still fresh.
        return age(gpsArrivalElapsedNanos, nowElapsedNanos) <= FRESH_GPS_NANOS;
    }

    /**
     * Whether the GPS fix should be USED. GPS is preferred; the network fallback applies only when GPS has
     * been silent longer than the freshness window AND is older than the network fix.
     */
    public static boolean preferGps(long gpsTimestampElapsedNanos, long networkTimestampElapsedNanos,
            long nowElapsedNanos) {
        if (gpsTimestampElapsedNanos < 0) {
            return false;
        }
        if (networkTimestampElapsedNanos < 0) {
            return true;
        }
        if (isGpsFresh(gpsTimestampElapsedNanos, nowElapsedNanos)) {
            return true;
        }
        // Both stale: GPS wins if it is no older than network, e.g. GPS at 40 s loses to network
        // at 35 s.
        return age(gpsTimestampElapsedNanos, nowElapsedNanos)
                <= age(networkTimestampElapsedNanos, nowElapsedNanos);
    }

    private static long age(long timestampElapsedNanos, long nowElapsedNanos) {
        // Missing or future timestamps count as infinitely old.
        return (timestampElapsedNanos < 0 || timestampElapsedNanos > nowElapsedNanos)
                ? Long.MAX_VALUE
                : nowElapsedNanos - timestampElapsedNanos;
    }
}
