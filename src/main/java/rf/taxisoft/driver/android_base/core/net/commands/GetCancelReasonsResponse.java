/*
 * Decodes the cancel-reasons reply. parse reads the protobuf GetCancelReasonsResponse, logs it,
 * and wraps each protobuf CancelReason in the app's CancelReason, keeping the server's order. It
 * then returns the reply's request id, and getReasons exposes the built list.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.CancelReason;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetCancelReasonsResponse extends ResponseBase {
    /**
     * Null until parse has run, and an empty list when the reply carries no reasons.
     */
    private List<CancelReason> _reasons;

    public List<CancelReason> getReasons(){
        return _reasons;
    }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        final Packages.GetCancelReasonsResponse r = Packages.GetCancelReasonsResponse.parseFrom(data);

        logObj(this, r);

        // The list is sized to the reason count, so it never grows while the items are copied.
        _reasons = new ArrayList<>(r.getReasonsCount());
        for (Objects.CancelReason item: r.getReasonsList()){
            _reasons.add(new CancelReason(item));
        }

        return r.getRequestId();
    }

    @Override
    public short getOperationCode(){
        return (short)Packages.GetCancelReasonsResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
