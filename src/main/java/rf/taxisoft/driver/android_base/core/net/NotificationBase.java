package rf.taxisoft.driver.android_base.core.net;

/**
 * Message the server sends on its own; it answers no request and goes to every listener.
 */
public abstract class NotificationBase extends ResponseBase {
    @Override
    public boolean isResponse() {
        return false;
    }
}
