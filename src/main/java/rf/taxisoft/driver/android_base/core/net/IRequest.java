/*
 * Outgoing message: operation code, request id, payload bytes and a session-id setter.
 */
package rf.taxisoft.driver.android_base.core.net;

public interface IRequest {

    short getOperationCode();

    int getRequestId();

    byte[] getData();

    void setSID(String identifier);
}
