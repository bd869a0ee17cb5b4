/*
 * Builds a settings request that carries only the request id, expects a GetSettingsResponse, and
 * reads its operation code from the objectTypeId option of the protobuf GetSettingsRequest type.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetSettingsRequest extends RequestWithResponseBase<GetSettingsResponse> {
    @Override
    public Class<GetSettingsResponse> getResponseClass(){
        return GetSettingsResponse.class;
    }

    @Override
    protected Message createMessage(String logId, int requestId) {
        final Packages.GetSettingsRequest.Builder b = Packages.GetSettingsRequest.newBuilder().setRequestId(requestId);

        return b.build();
    }

    @Override
    public short getOperationCode() {
        // Narrowed to short, so only the low 16 bits of the option's number are kept.
        return (short)Packages.GetSettingsRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
