/*
 * Decodes a notification that describes changes to the order list: orders added or changed, ids of
 * removed orders, and state updates. parse stores the three lists from the message and returns the
 * request id. isEmpty lets callers tell whether the notification carries any order additions or
 * removals.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class OrdersChangedNotification extends NotificationBase {
    private List<Objects.Order> _added_or_updated;
    private List<Integer> _removed;
    private List<Objects.OrderState> _orderStates;

    public List<Objects.Order> getAddedOrUpdated() {
        return _added_or_updated;
    }

    public List<Integer> getRemoved() {
        return _removed;
    }

    public List<Objects.OrderState> getOrderStates() {
        return _orderStates;
    }

    public boolean isEmpty() {
        // State updates are not counted, so a notification with only state changes is empty; e.g.
        // removed [5] with nothing added gives false. Null lists, as before parse, also count as
        // empty.
        return (_added_or_updated == null || _added_or_updated.isEmpty()) &&
                (_removed == null || _removed.isEmpty());
    }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        Packages.OrdersChangedNotification msg = Packages.OrdersChangedNotification.parseFrom(data);
        logObj(this, msg);
        _added_or_updated = msg.getAddedOrChangedList();
        // Removed orders arrive as ids only, not as full order objects.
        _removed = msg.getRemovedList();
        _orderStates = msg.getUpdateStatesList();
        return msg.getRequestId();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.OrdersChangedNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
