/*
 * Maps a numeric episode status to its next-step label, and decides whether that step can be
 * taken.
 */
package rf.taxisoft.driver.android_base.shifts;

/** Next-action policy for an episode's status. */
public final class EpisodeRules {
    private EpisodeRules() {}

    public static String nextLabel(int status) {
        switch (status) {
            case 7:
                return "Leave for client";
            case 8:
                return "Arrived at client";
            case 9:
                return "Start episode";
            case 10:
                return "Complete episode";
            default:
                // Used for any status outside 7 to 10, where canAdvance is false.
                return "Continue episode";
        }
    }

    public static boolean canSubmit(int status, boolean busy, boolean locationPending) {
        // Submission also waits until no request is busy and no location fix is pending.
        return canAdvance(status) && !busy && !locationPending;
    }

    public static boolean canAdvance(int status) {
        // Only statuses 7, 8, 9 and 10 have a next step.
        return status >= 7 && status <= 10;
    }
}
