/*
 * Reports an order's new state to the server by wrapping a prebuilt Objects.OrderState in a
 * Packages.UpdateOrderStateRequest, with the tag as request id. The reply is expected as a
 * SuccessResponse, and the state object is fixed at construction and sent as given.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class UpdateOrderStateRequest extends RequestWithResponseBase<SuccessResponse>
{
    private final Objects.OrderState _state;

    public UpdateOrderStateRequest(Objects.OrderState state)
    {
        _state = state;
    }

    @Override
    public Class<SuccessResponse> getResponseClass() { return SuccessResponse.class; }

    @Override
    protected Message createMessage(String accessToken, int tag)
    {
        Packages.UpdateOrderStateRequest.Builder builder = Packages.UpdateOrderStateRequest.newBuilder()
            .setRequestId(tag);
        // The protobuf builder rejects null here with a NullPointerException, so constructing with
        // a null state fails only when the message is built.
        builder.setOrderState(_state);
        return builder.build();
    }

    @Override
    public short getOperationCode() { return (short) Packages.UpdateOrderStateRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
