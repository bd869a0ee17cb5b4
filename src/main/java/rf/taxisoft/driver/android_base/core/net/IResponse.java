/*
 * Incoming message: operation code, response flag, request id, and loading from payload bytes.
 */
package rf.taxisoft.driver.android_base.core.net;

public interface IResponse {
    short getOperationCode();

    boolean isResponse();

    int getRequestId();

    boolean load(byte[] data);
}
