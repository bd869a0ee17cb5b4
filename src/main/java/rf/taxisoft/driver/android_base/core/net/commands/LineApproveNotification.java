/*
 * Decodes a server-pushed notification that carries a remaining time and a list of line-approval
 * results, and exposes both through getters. parse fills the fields from the raw bytes and returns
 * the message's request id, so the getters give zero and null until parse has run.
 * getOperationCode ties the class to its wire type through an option on the message descriptor.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class LineApproveNotification extends NotificationBase {
    private int _remainTime;
    private List<Objects.LineApproveResult> _photos;

    public int getRemainTime(){
        return _remainTime;
    }

    public List<Objects.LineApproveResult> getPhotos() {
        return _photos;
    }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        Packages.LineApproveNotification msg = Packages.LineApproveNotification.parseFrom(data);
        logObj(this, msg);
        _remainTime = msg.getRemainTime();
        // The list is the message's repeated field itself; protobuf returns an empty list, not
        // null, when no results are sent.
        _photos = msg.getResultsList();
        return msg.getRequestId();
    }

    @Override
    public short getOperationCode() {
        // The type id is read from the objectTypeId option of the descriptor, and the cast to
        // short keeps only the low 16 bits of the enum number.
        ObjectIds.ObjectTypeId o = Packages.LineApproveNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
