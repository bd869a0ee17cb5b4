/*
 * Builds a request that moves an order to a given state with an extra integer parameter and
 * expects a SuccessResponse. The constructor converts the app's OrderState to its protobuf enum at
 * once. createMessage then puts the order id, state and parameter into the message together with
 * the request id.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class NextOrderStateRequest extends RequestWithResponseBase<SuccessResponse> {
    private int _orderId;
    private Objects.OrderStates _state;
    private int _param;

    public NextOrderStateRequest(int orderId, OrderState state, int param) {
        _orderId = orderId;
        // Converting here means a null state fails at construction, not later when the message is
        // built.
        _state = state.getProtoObject();
        _param = param;
    }

    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    protected Message createMessage(String sid, int requestId) {
        Packages.NextOrderStateRequest.Builder builder = Packages.NextOrderStateRequest.newBuilder().setRequestId(requestId);
        // The parameter is always set, so zero is sent rather than left out.
        builder.setOrderId(_orderId).setStateId(_state).setParam(_param);
        return builder.build();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.NextOrderStateRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
