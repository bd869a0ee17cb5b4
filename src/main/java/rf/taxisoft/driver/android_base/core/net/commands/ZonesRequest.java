/*
 * Asks for the zone list with a Packages.ZoneRequest message that carries only the tag as request
 * id, and expects a ZonesResponse in reply. The protobuf type name is singular, and
 * getOperationCode reads the code from that same type.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ZonesRequest extends RequestWithResponseBase<ZonesResponse>
{
    @Override
    protected Message createMessage(String accessToken, int tag)
    {
        Packages.ZoneRequest.Builder builder = Packages.ZoneRequest.newBuilder()
            .setRequestId(tag);
        return builder.build();
    }
    @Override
    public short getOperationCode()
    {
        return (short) Packages.ZoneRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    public Class<ZonesResponse> getResponseClass() { return ZonesResponse.class; }
}
