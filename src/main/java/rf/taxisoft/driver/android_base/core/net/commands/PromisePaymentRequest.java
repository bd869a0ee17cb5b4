/*
 * Builds a promise-payment request that carries nothing but the request id and expects a
 * SuccessResponse. createMessage builds the protobuf message, and getOperationCode reads its wire
 * type from the objectTypeId option on the descriptor, keeping the low 16 bits.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class PromisePaymentRequest extends RequestWithResponseBase<SuccessResponse> {

    @Override
    protected Message createMessage(String sid, int requestId) {
        return Packages.PromisePaymentRequest.newBuilder().setRequestId(requestId).build();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.PromisePaymentRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }

    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }
}
