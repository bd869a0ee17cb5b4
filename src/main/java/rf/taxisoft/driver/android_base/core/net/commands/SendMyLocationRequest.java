/*
 * Sends the driver's location as a Packages.MyLocation message stamped with the tag. Unlike the
 * other requests here, it extends RequestBase and declares no response class.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class SendMyLocationRequest extends RequestBase
{
    private Objects.Location _location;
    public SendMyLocationRequest(Objects.Location location)
    {
        // The location is kept by reference and only placed in the message when createMessage
        // runs. A null location makes the protobuf builder's setLocation throw a
        // NullPointerException at that point, not here.
        _location = location;
    }
    @Override
    protected Message createMessage(String accessToken, int tag)
    {
        Packages.MyLocation.Builder builder = Packages.MyLocation.newBuilder()
            .setRequestId(tag)
            .setLocation(_location);
        return builder.build();
    }
    @Override
    public short getOperationCode() { return (short) Packages.MyLocation.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
