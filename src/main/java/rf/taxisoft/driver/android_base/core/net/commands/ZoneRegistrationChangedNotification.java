/*
 * Decodes a pushed notice that the driver's zone registration changed, keeping only the zone id
 * from the message. getZoneId returns 0 both before parse and when the message leaves the field
 * unset, so 0 alone cannot tell those cases apart.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ZoneRegistrationChangedNotification extends NotificationBase
{
    private int _zoneId;
    public int getZoneId() { return _zoneId; }
    @Override
    protected int parse(byte[] msg) throws InvalidProtocolBufferException
    {
        Packages.ZoneRegistrationChangedNotification notification =
            Packages.ZoneRegistrationChangedNotification.parseFrom(msg);
        logObj(this, notification);
        _zoneId = notification.getZoneId();

        return notification.getRequestId();
    }

    @Override
    public short getOperationCode()
    {
        return (short) Packages.ZoneRegistrationChangedNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
