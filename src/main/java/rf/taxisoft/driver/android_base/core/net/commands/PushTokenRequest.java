/*
 * Sends a push token to the server and expects a SuccessResponse. The token is fixed at
 * construction and copied into the protobuf message together with the request id when
 * createMessage runs. The operation code is read from the message descriptor.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class PushTokenRequest extends RequestWithResponseBase<SuccessResponse> {
    private final String _token;

    public PushTokenRequest(String token){
        _token = token;
    }

    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    protected Message createMessage(String sid, int requestId) {
        Packages.PushTokenRequest.Builder builder = Packages.PushTokenRequest.newBuilder().setRequestId(requestId);
        // A null token makes the protobuf setter throw, so it fails when the message is built, not
        // in the constructor.
        builder.setToken(_token);
        return builder.build();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.PushTokenRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
