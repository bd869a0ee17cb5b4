/*
 * Asks the server where the client of a given order is; the reply is decoded as
 * ClientLocationResponse. The message carries only the request id and the order id set in the
 * constructor.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ClientLocationRequest extends RequestWithResponseBase<ClientLocationResponse> {
    private final int _orderId;

    public ClientLocationRequest(int orderId) {
        super();
        _orderId = orderId;
    }

    @Override
    public Class<ClientLocationResponse> getResponseClass() {
        return ClientLocationResponse.class;
    }

    @Override
    protected Message createMessage(String commonTag, int requestId) {
        Packages.ClientLocationRequest.Builder builder = Packages.ClientLocationRequest.newBuilder()
                .setRequestId(requestId);
        builder.setOrderId(_orderId);
        return builder.build();
    }

    @Override
    public short getOperationCode() {
        // The code comes from objectTypeId on the ClientLocationRequest descriptor, cast to short,
        // which keeps its low 16 bits.
        return (short)Packages.ClientLocationRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
