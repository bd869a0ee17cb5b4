/*
 * Decodes an order assignment that arrives as a notification rather than as a reply to a request.
 * The protobuf Order is kept as it is, without conversion to an app-level type.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class AssignOrderNotification extends NotificationBase {
    private Objects.Order _order;

    /**
     * Null until parse has run.
     */
    public Objects.Order getOrder() {
        return _order;
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.AssignOrderNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected int parse(byte[] bytes) throws InvalidProtocolBufferException {
        Packages.AssignOrderNotification proto = Packages.AssignOrderNotification.parseFrom(bytes);
        logObj(this, proto);
        _order = proto.getOrder();

        // Like the response classes, it returns the request id field of the parsed message.
        return proto.getRequestId();
    }
}
