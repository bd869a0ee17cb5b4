/*
 * Sends a boolean wait state for one order under the request id passed in, and expects a
 * SuccessResponse back. The order id and state are fixed at construction, so an instance yields
 * the same payload apart from the request id.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ChangeWaitStateRequest extends RequestWithResponseBase<SuccessResponse> {

    private final int _orderId;
    private final boolean _state;

    public ChangeWaitStateRequest(int orderId, boolean state) {

        super();
        _orderId = orderId;
        _state = state;
    }
    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    protected Message createMessage(String commonTag, int requestId) {
        Packages.ChangeWaitStateRequest.Builder builder
                = Packages.ChangeWaitStateRequest.newBuilder()
                .setRequestId(requestId);

        builder.setOrderId(_orderId);
        builder.setState(_state);

        return builder.build();
    }

    @Override
    public short getOperationCode() {
        // The operation code is the objectTypeId option declared on the ChangeWaitStateRequest
        // message type, narrowed to short.
        return (short)Packages.ChangeWaitStateRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
