/*
 * Builds a request that carries only the request id and expects a GetMyActiveOrderResponse. Its
 * operation code is taken from the objectTypeId option of the protobuf GetMyActiveOrderRequest
 * type and narrowed to short.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetMyActiveOrderRequest extends RequestWithResponseBase<GetMyActiveOrderResponse> {

    @Override
    public Class<GetMyActiveOrderResponse> getResponseClass(){
        return GetMyActiveOrderResponse.class;
    }

    @Override
    protected Message createMessage(String logId, int requestId) {
        // No other fields are set, so the message holds the request id alone.
        final Packages.GetMyActiveOrderRequest.Builder b = Packages.GetMyActiveOrderRequest.newBuilder().setRequestId(requestId);
        return b.build();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.GetMyActiveOrderRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
