/*
 * Package-private contract for a queued send: its request, resend preparation, timeout check,
 * completion or failure, identity and response flag.
 */
package rf.taxisoft.driver.android_base.core.net;

interface ISendJob {
    IRequest getRequest();

    boolean prepareForResend();

    boolean isTimeout(long currentTime);

    void complete(Object response);

    void failed(Exception ex);

    String getIdentity();

    boolean hasResponse();
}
