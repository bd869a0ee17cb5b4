/*
 * Builds a request to reject one order, carrying the order id and a flags value, and expects a
 * SuccessResponse. Both values are fixed at construction and copied into the message, next to the
 * tag as request id, each time createMessage runs.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class RejectOrderRequest extends RequestWithResponseBase<SuccessResponse>
{
    private final int _orderId;
    private final int _flags;

    /**
     * Passes 0 for flags, so this form sends exactly what the two-argument form sends when called
     * with 0.
     */
    public RejectOrderRequest(int orderId) { this(orderId, 0); }
    public RejectOrderRequest(int orderId, int flags)
    {
        _orderId = orderId;
        _flags = flags;
    }
    @Override
    public Class<SuccessResponse> getResponseClass() { return SuccessResponse.class; }
    @Override
    protected Message createMessage(String accessToken, int tag)
    {
        Packages.RejectOrderRequest.Builder builder = Packages.RejectOrderRequest.newBuilder()
            .setRequestId(tag);
        builder.setOrderId(_orderId);
        builder.setFlags(_flags);
        return builder.build();
    }

    @Override
    public short getOperationCode() { return (short) Packages.RejectOrderRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
