/*
 * Builds the command that cancels one order, carrying a reason id and an optional free-text
 * message, and names SuccessResponse as the reply type. The operation code is read from the
 * protobuf schema, not stored in the class.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class CancelOrderRequest extends RequestWithResponseBase<SuccessResponse> {

    private final int _orderId;
    private final int _reasonId;
    private final String _message;

    public CancelOrderRequest(int orderId, int reasonId, String message) {
        super();

        _orderId = orderId;
        _reasonId = reasonId;
        _message = message;
    }

    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    protected Message createMessage(String commonTag, int requestId) {
        Packages.CancelOrder.Builder builder
                = Packages.CancelOrder.newBuilder()
                .setRequestId(requestId);

        builder.setOrderId(_orderId)
                .setReasonId(_reasonId);

        // Protobuf builders throw on a null string, so the message is set only when one was given;
        // with null the field is left unset in the sent CancelOrder.
        if (_message != null)
            builder.setMessage(_message);

        return builder.build();
    }

    @Override
    public short getOperationCode() {
        // The code is the objectTypeId option on the CancelOrder descriptor; the cast to short
        // keeps only the low 16 bits, so a number like 70000 would become 4464.
        return (short)Packages.CancelOrder.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
