/*
 * Requests arrival time figures for one order. The order id is fixed at construction and written
 * into the message with the request id, and ArrivalTimeResponse parses the reply.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ArrivalTimeRequest extends RequestWithResponseBase<ArrivalTimeResponse> {
    private final int _orderId;

    public ArrivalTimeRequest(int orderId) {
        _orderId = orderId;
    }

    @Override
    public Class<ArrivalTimeResponse> getResponseClass() {
        return ArrivalTimeResponse.class;
    }

    @Override
    public short getOperationCode() {
        return (short) Packages.ArrivalTimeRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected Message createMessage(String sessionId, int requestId) {
        Packages.ArrivalTimeRequest.Builder builder = Packages.ArrivalTimeRequest.newBuilder().setRequestId(requestId);
        // The order id is set on every build, so two requests for the same order differ only in
        // their request id.
        builder.setOrderId(_orderId);
        return builder.build();
    }
}
