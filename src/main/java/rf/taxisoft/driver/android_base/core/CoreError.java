/*
 * Carries an error from the core as an action code, its cause and a message.
 */
package rf.taxisoft.driver.android_base.core;

public final class CoreError {
    public final int action;
    public final Throwable cause;
    public final String message;

    CoreError(int action, Throwable cause, String message) {
        this.action = action;
        this.cause = cause;
        this.message = message;
    }
}
