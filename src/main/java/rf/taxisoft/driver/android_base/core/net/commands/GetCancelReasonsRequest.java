/*
 * Builds the cancel-reasons request. createMessage fills only the request id into an otherwise
 * empty protobuf GetCancelReasonsRequest, and getResponseClass ties the request to
 * GetCancelReasonsResponse. getOperationCode reads the objectTypeId option declared on the message
 * type, so the wire code comes from the protobuf schema and not from a constant here.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetCancelReasonsRequest extends RequestWithResponseBase<GetCancelReasonsResponse> {
    @Override
    public Class<GetCancelReasonsResponse> getResponseClass(){
        return GetCancelReasonsResponse.class;
    }

    @Override
    protected Message createMessage(String logId, int requestId) {
        final Packages.GetCancelReasonsRequest.Builder b = Packages.GetCancelReasonsRequest.newBuilder().setRequestId(requestId);

        return b.build();
    }

    @Override
    public short getOperationCode() {
        // The option's enum number is narrowed to short, so only its low 16 bits reach the wire
        // code.
        return (short)Packages.GetCancelReasonsRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
