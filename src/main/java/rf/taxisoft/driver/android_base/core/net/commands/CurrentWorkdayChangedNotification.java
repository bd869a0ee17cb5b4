/*
 * Decodes a server push saying that the current workday changed, and keeps the protobuf Workday as
 * sent. The getter workday() has no get prefix and returns null until parse has run.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class CurrentWorkdayChangedNotification extends NotificationBase {

    private Objects.Workday _workday;

    public Objects.Workday workday() {
        return _workday;
    }

    @Override
    protected int parse(byte[] buffer) throws InvalidProtocolBufferException {
        Packages.CurrentWorkdayChangedNotification cwn = Packages.CurrentWorkdayChangedNotification.parseFrom(buffer);
        logObj(this, cwn);
        // If the notification has no workday, the protobuf getter yields the default empty
        // Workday, not null.
        _workday = cwn.getWorkday();
        return cwn.getRequestId();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.CurrentWorkdayChangedNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
