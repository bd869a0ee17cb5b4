package rf.taxisoft.driver.android_base.shifts;

/**
 * Reports the end of a session once per SID, whichever channel reports it first, and hands the
 * reason to the installed handler if there is one.
 */
public final class SessionEnd {

    public interface Handler {
        void onSessionEnded(String reason);
    }

    private static final Object LOCK = new Object();
    private static volatile Handler handler;
    private static String endedSid;

    private SessionEnd() {
    }

    public static void install(Handler h) {
        handler = h;
    }

    /**
     * Returns true when this call ended the session; false when it was already reported or the
     * SID is blank.
     */
    public static boolean report(String sid, String reason) {
        if (sid == null || sid.trim().isEmpty()) {
            return false;
        }
        synchronized (LOCK) {
            if (sid.equals(endedSid)) {
                return false;
            }
            endedSid = sid;
        }
        Handler h = handler;
        if (h != null) {
            try {
                h.onSessionEnded(reason);
            } catch (RuntimeException ignored) {
                // A failing handler must not undo the report.
            }
        }
        return true;
    }

    public static boolean isEnded(String sid) {
        synchronized (LOCK) {
            return sid != null && sid.equals(endedSid);
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            endedSid = null;
        }
    }
}
