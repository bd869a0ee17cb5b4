/*
 * Switches one driver option on or off. The constructor fixes the option id and the new state,
 * createMessage writes both plus the tag as request id into a Packages.UpdateDriverOptionRequests
 * message, and the reply is expected as a SuccessResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class UpdateDriverOptionRequest extends RequestWithResponseBase<SuccessResponse>
{
    private final int _optionId;
    private final boolean _enabled;

    public UpdateDriverOptionRequest(int optionId, boolean enabled)
    {
        _optionId = optionId;
        _enabled = enabled;
    }
    @Override
    public Class<SuccessResponse> getResponseClass() { return SuccessResponse.class; }
    @Override
    protected Message createMessage(String accessToken, int tag)
    {
        // The protobuf type name is plural, and getOperationCode reads its code from this same
        // type; changing one without the other would send this payload under another type's code.
        Packages.UpdateDriverOptionRequests.Builder builder = Packages.UpdateDriverOptionRequests.newBuilder()
            .setRequestId(tag);
        builder.setOptionId(_optionId);
        builder.setEnabled(_enabled);
        return builder.build();
    }

    @Override
    public short getOperationCode() { return (short) Packages.UpdateDriverOptionRequests.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
