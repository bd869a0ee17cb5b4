package rf.taxisoft.driver.android_base.views;

// Pure numbers of the sheet and fold motion: snap targets, fold fraction, settle
// direction and duration, chevron angle. No android.* imports.
final class SheetMotion {

    private SheetMotion() { }

    // How far ahead a fling velocity projects the resting point.
    private static final float FLING_PROJECTION = 0.16f;

    static float clamp(float value, int lo, int hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    // Index of the stop nearest to where the motion is heading, with the velocity
    // projected ahead and the result clamped to the outer stops.
    static int target(float heightDp, float velocityDp, int[] stops) {
        // Stops at 0 and 400 with a height of 150 and a velocity of 1000 give a heading of 310, so
        // stop 1 is chosen. Stops must be ascending and non-empty.
        float heading = clamp(heightDp + FLING_PROJECTION * velocityDp,
                              stops[0], stops[stops.length - 1]);
        int best = 0;
        for (int i = 1; i < stops.length; i++) {
            // The strict comparison sends ties to the lower index.
            if (Math.abs(stops[i] - heading) < Math.abs(stops[best] - heading)) best = i;
        }
        return best;
    }

    // ===== Fold =====

    // One finger step expressed in the fraction, clamped to [0, 1]; unchanged when
    // there is no range to travel.
    static float foldFraction(float fraction, float deltaPx, int rangePx) {
        // A fraction of 0.5, a step of +100 and a range of 400 give 0.75.
        return rangePx <= 0 ? fraction : clamp(fraction + deltaPx / rangePx, 0, 1);
    }

    // Which end of the fold the gesture comes to rest on: a fast enough fling decides
    // by its direction, otherwise the nearer end after projecting the velocity.
    static boolean foldSettlesUnfolded(float fraction, float velocityPx,
                                       int rangePx, float minFlingPx) {
        // Positive velocity means unfolding, matching SheetFold's up-is-positive sign.
        if (Math.abs(velocityPx) >= minFlingPx) return velocityPx > 0;
        // A range of 400, a fraction of 0.3 and a velocity of 500 give a heading of 200, an exact
        // tie that settles folded. Without a range, 0.5 settles unfolded.
        return rangePx <= 0 ? fraction >= 0.5f
                            : target(fraction * rangePx, velocityPx, new int[] { 0, rangePx }) == 1;
    }

    // 140 ms plus up to 110 ms in proportion to the distance left.
    static long foldDuration(float from, float to) {
        // Full travel takes 250 ms and half takes 195 ms.
        return Math.round(140f + 110f * Math.min(1f, Math.abs(to - from)));
    }

    // Chevron angle: -90 degrees when folded, 90 when unfolded.
    static float foldChevron(float foldFraction) {
        // 0.5 gives 0 degrees.
        return foldFraction * 180f - 90f;
    }
}
