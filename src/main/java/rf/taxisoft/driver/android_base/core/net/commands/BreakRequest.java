/*
 * Sends a BreakRequest whose enabled field takes the flag passed to the constructor, and reads the
 * answer as a SuccessResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class BreakRequest extends RequestWithResponseBase<SuccessResponse> {
    private final boolean _enable;

    public BreakRequest(boolean enable) {
        _enable = enable;
    }

    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    public short getOperationCode() {
        return (short) Packages.BreakRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected Message createMessage(String sessionId, int requestId) {
        Packages.BreakRequest.Builder builder = Packages.BreakRequest.newBuilder().setRequestId(requestId);
        // The flag is set on every build, so false is sent explicitly rather than left out.
        builder.setEnabled(_enable);
        return builder.build();
    }
}
