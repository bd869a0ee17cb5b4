/*
 * Decodes a notification that lists line-approval results reported as errors and exposes them
 * through getPhotoErrors. parse stores the list straight from the message and returns its request
 * id, so the getter returns null before parse runs. The operation code is read from the
 * objectTypeId option of the message descriptor.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class LineApproveResultNotification extends NotificationBase {
    private List<Objects.LineApproveResult> _errors;

    public List<Objects.LineApproveResult> getPhotoErrors() {
        return _errors;
    }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        Packages.LineApproveResultNotification msg = Packages.LineApproveResultNotification.parseFrom(data);
        logObj(this, msg);
        // When the server sends no errors, protobuf yields an empty list here, not null.
        _errors = msg.getErrorsList();
        return msg.getRequestId();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.LineApproveResultNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
