/*
 * Sends a CallClientRequest for the order given at construction, with the order id and the request
 * id, and reads the reply as a SuccessResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class CallClientRequest extends RequestWithResponseBase<SuccessResponse> {
    private final int _orderId;

    public CallClientRequest(int orderId) {
        _orderId = orderId;
    }

    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    public short getOperationCode() {
        return (short) Packages.CallClientRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected Message createMessage(String sessionId, int requestId) {
        Packages.CallClientRequest.Builder builder = Packages.CallClientRequest.newBuilder().setRequestId(requestId);
        // The order id is set on every build, so the same request object always targets the same
        // order.
        builder.setOrderId(_orderId);
        return builder.build();
    }
}
