/*
 * Decodes a notification carrying a single new message and wraps it in the app's Message type for
 * callers. parse reads the message, converts it and returns the request id, so getMessage returns
 * null until parse has run. The operation code is read from the objectTypeId option of the message
 * descriptor.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.Message;
import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class NewMessageNotification extends NotificationBase {
    private Message _message;

    public Message getMessage() {
        return _message;
    }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        Packages.NewMessageNotification msg = Packages.NewMessageNotification.parseFrom(data);
        logObj(this, msg);
        // If the field is absent, protobuf yields its default instance, so a Message is still
        // built, not null.
        _message = new Message(msg.getMessage());
        return msg.getRequestId();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.NewMessageNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
