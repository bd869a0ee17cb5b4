/*
 * Confirms one order by id; the message holds only the request id and that order id, and the
 * expected reply is a SuccessResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ConfirmOrderRequest extends RequestWithResponseBase<SuccessResponse> {

    private final int _orderId;

    public ConfirmOrderRequest(int orderId) {
        super();
        _orderId = orderId;
    }

    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    protected Message createMessage(String commonTag, int requestId) {
        // The request id is passed in on each call, while the order id was fixed at construction.
        Packages.ConfirmOrder.Builder builder
                = Packages.ConfirmOrder.newBuilder()
                .setRequestId(requestId);
        builder.setOrderId(_orderId);

        return builder.build();
    }

    @Override
    public short getOperationCode() {
        // The operation code is the objectTypeId option of ConfirmOrder, narrowed to short.
        return (short)Packages.ConfirmOrder.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
