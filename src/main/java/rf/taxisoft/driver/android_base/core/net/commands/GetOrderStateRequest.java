/*
 * Builds an order-state query for one order id and one revision, both fixed at construction.
 * createMessage copies them, together with the request id, into the protobuf message, and the
 * reply is parsed as GetOrderStateResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetOrderStateRequest extends RequestWithResponseBase<GetOrderStateResponse> {

    private final int _orderId;
    private final int _revision;

    /**
     * Neither argument is checked, so any int values are sent as given.
     */
    public GetOrderStateRequest(int orderId, int revision){
        _orderId = orderId;
        _revision = revision;
    }

    @Override
    public Class<GetOrderStateResponse> getResponseClass(){
        return GetOrderStateResponse.class;
    }

    @Override
    protected Message createMessage(String logId, int requestId) {
        final Packages.GetOrderStateRequest.Builder b = Packages.GetOrderStateRequest.newBuilder().setRequestId(requestId);

        b.setOrderId(_orderId);
        // The revision is written to the message's taximeterRevision field.
        b.setTaximeterRevision(_revision);

        return b.build();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.GetOrderStateRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
