package rf.taxisoft.driver.android_base.core.net;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Failures of a request that come from the connection rather than from the server.
 */
public final class NetErrors {
    private NetErrors() {
    }

    /**
     * The connection closed while the request waited for its answer.
     */
    public static class ConnectionLostException extends Exception {
        public ConnectionLostException() {
            super("Connection lost");
        }
    }

    /**
     * The request could not be written before its deadline.
     */
    public static class NotSentException extends Exception {
        public NotSentException() {
            super("Request not sent");
        }
    }

    /**
     * The request was written but no answer came before its deadline.
     */
    public static class NoAnswerException extends TimeoutException {
        public NoAnswerException() {
            super("No answer");
        }
    }

    /**
     * True when the error, or one of its causes, is a connection failure.
     */
    public static boolean isConnection(Throwable ex) {
        for (Throwable e = ex; e != null; e = e.getCause() == e ? null : e.getCause()) {
            if (e instanceof ConnectionLostException
                    || e instanceof NotSentException
                    || e instanceof NoAnswerException
                    || e instanceof IOException)
                return true;
        }
        return false;
    }
}
