/*
 * Builds a help request that carries only the request id. It expects a generic SuccessResponse
 * instead of a type of its own, and its operation code comes from the objectTypeId option of the
 * protobuf HelpRequest type.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class HelpRequest extends RequestWithResponseBase<SuccessResponse> {
    @Override
    public Class<SuccessResponse> getResponseClass(){
        return SuccessResponse.class;
    }

    @Override
    protected Message createMessage(String logId, int requestId) {
        final Packages.HelpRequest.Builder b = Packages.HelpRequest.newBuilder().setRequestId(requestId);

        return b.build();
    }

    @Override
    public short getOperationCode() {
        // The option number is cast to short, which keeps its low 16 bits.
        return (short)Packages.HelpRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
