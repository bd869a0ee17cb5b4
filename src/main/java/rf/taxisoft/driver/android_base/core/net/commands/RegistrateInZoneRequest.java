/*
 * Builds the request that asks the server to register the driver in one zone. createMessage stamps
 * the caller's tag as the request id and adds the zone id fixed by the constructor, and the reply
 * is expected as a SuccessResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class RegistrateInZoneRequest extends RequestWithResponseBase<SuccessResponse>
{
    private final int _zoneId;
    public RegistrateInZoneRequest(int zoneId)
    {
        _zoneId = zoneId;
    }
    @Override
    public Class<SuccessResponse> getResponseClass() { return SuccessResponse.class; }
    @Override
    protected Message createMessage(String accessToken, int tag)
    {
        Packages.RegistrateInZoneRequest.Builder builder = Packages.RegistrateInZoneRequest.newBuilder()
            .setRequestId(tag);
        builder.setZoneId(_zoneId);
        return builder.build();
    }

    /**
     * Reads the objectTypeId option attached to the message type in the protobuf descriptor and
     * casts its enum number to short, so a number above 32767 would wrap: for example, 32768
     * becomes -32768.
     */
    @Override
    public short getOperationCode() { return (short) Packages.RegistrateInZoneRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
