/*
 * Decodes a goodbye notification, a server-pushed message handled through NotificationBase rather
 * than as a reply to a request. parse logs it, keeps its optional text, and returns the request id
 * field.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GoodbyeNotification extends NotificationBase {

    private String _message;

    public String getMessage() { return _message; }
    /**
     * Reports whether parse found a message field in the notification.
     */
    public boolean hasMessage() { return _message != null; }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        final Packages.GoodbyeNotification r = Packages.GoodbyeNotification.parseFrom(data);

        logObj(this, r);

        // When the field is absent, _message stays null and hasMessage reports false, instead of
        // holding the field's default value.
        if (r.hasMessage()){
            _message = r.getMessage();
        }

        return r.getRequestId();
    }

    @Override
    public short getOperationCode(){
        return (short)Packages.GoodbyeNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }


}
