/*
 * Turns a TaskResult into display decisions for profile sections: whether there is usable data,
 * which exception to show, and a one-line error text.
 */
package rf.taxisoft.driver.android_base.lk;

import rf.taxisoft.driver.android_base.core.net.ServerException;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;

/**
 * Помогает показывать загрузку и ошибки в разделах профиля.
 */
public final class ProfileLoadState {

    public static final String PLACEHOLDER = "—";

    private ProfileLoadState() { }

    public static <T> boolean hasResult(TaskResult<T> result) {
        // Only a completed task with a non-null result counts; a failed task or a task still
        // running gives false.
        return result != null && result.isComplete() && result.getResult() != null;
    }

    public static <T> Exception failureOf(TaskResult<T> result) {
        return result == null ? null : result.getException();
    }

    public static String failureDetails(Exception exception) {
        if (exception == null) {
            return null;
        }
        String details;
        if (exception instanceof ServerException) {
            ServerException server = (ServerException) exception;
            // For a server error, its description is preferred and its message is the fallback.
            details = isBlank(server.getDescription())
                    ? server.getMessage()
                    : server.getDescription();
        } else {
            details = exception.getLocalizedMessage();
            if (isBlank(details)) {
                // When there is no text, the simple class name is shown instead, for example
                // "SocketTimeoutException".
                details = exception.getClass().getSimpleName();
            }
        }
        return isBlank(details) ? null : details.trim();
    }

    public static String failureMessage(String base, Exception exception) {
        String details = failureDetails(exception);
        // Example: base "Could not load" with details "timeout" gives "Could not load: timeout";
        // without details, only the base is shown.
        return details == null ? base : base + ": " + details;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
