/*
 * Builds a request that names one markup on one order to remove, sending both ids with the tag as
 * request id and expecting a SuccessResponse. The protobuf type here is Packages.RemoveMarkup, and
 * getOperationCode reads its option from that same type so the code matches the payload.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class RemoveMarkupRequest extends RequestWithResponseBase<SuccessResponse>
{
    private final int _orderId;
    private final int _markupId;

    public RemoveMarkupRequest(int orderId, int markupId)
    {
        _orderId = orderId;
        _markupId = markupId;
    }

    @Override
    public Class<SuccessResponse> getResponseClass() { return SuccessResponse.class; }

    @Override
    protected Message createMessage(String accessToken, int tag)
    {
        Packages.RemoveMarkup.Builder builder = Packages.RemoveMarkup.newBuilder()
            .setRequestId(tag);
        builder
            .setOrderId(_orderId)
            .setMarkupId(_markupId);
        return builder.build();
    }
    @Override
    public short getOperationCode() { return (short) Packages.RemoveMarkup.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
