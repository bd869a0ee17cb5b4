/*
 * Decodes a notification that offers a new order, keeping the order as a protobuf object together
 * with a timeout value. parse copies both fields and returns the request id, so the getters return
 * null and zero before parse has run. The operation code comes from the objectTypeId option of the
 * message descriptor.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class NewOrderNotification extends NotificationBase {
    private Objects.Order _order;
    private int _timeout;

    public Objects.Order getOrder() {
        return _order;
    }

    public int getTimeout() {
        return _timeout;
    }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        Packages.NewOrderNotification msg = Packages.NewOrderNotification.parseFrom(data);
        logObj(this, msg);
        _order = msg.getOrder();
        // The timeout is stored as the raw integer the server sent, with no unit conversion.
        _timeout = msg.getTimeout();
        return msg.getRequestId();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.NewOrderNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
