/*
 * Sends a CallOperatorRequest that carries only the request id, and reads the reply as a
 * SuccessResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class CallOperatorRequest extends RequestWithResponseBase<SuccessResponse> {
    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    public short getOperationCode() {
        // The operation code comes from the objectTypeId option on the CallOperatorRequest
        // descriptor and is narrowed to short.
        return (short) Packages.CallOperatorRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected Message createMessage(String sessionId, int requestId) {
        Packages.CallOperatorRequest.Builder builder = Packages.CallOperatorRequest.newBuilder().setRequestId(requestId);
        return builder.build();
    }
}
