/*
 * Sends an AddMarkup message for one order; the order id and markup id are fixed at construction
 * and copied into the message with the request id, and the reply is read as a plain
 * SuccessResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class AddMarkupRequest extends RequestWithResponseBase<SuccessResponse> {
    private final int _orderId;
    private final int _markupId;

    public AddMarkupRequest(int orderId, int markupId) {
        _orderId = orderId;
        _markupId = markupId;
    }

    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    public short getOperationCode() {
        return (short) Packages.AddMarkup.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected Message createMessage(String sessionId, int requestId) {
        Packages.AddMarkup.Builder builder = Packages.AddMarkup.newBuilder().setRequestId(requestId);
        // Both ids are set on every build, whatever their value, unlike the optional fields that
        // the address search request leaves out.
        builder.setOrderId(_orderId).setMarkupId(_markupId);
        return builder.build();
    }
}
