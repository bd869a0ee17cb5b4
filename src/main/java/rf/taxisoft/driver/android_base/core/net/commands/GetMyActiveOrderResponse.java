/*
 * Decodes the active-order reply, keeping the raw protobuf Order as it is instead of wrapping it,
 * and returns the reply's request id.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetMyActiveOrderResponse extends ResponseBase {

    private Objects.Order _order;

    public Objects.Order getOrder() { return _order; }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        final Packages.GetMyActiveOrderResponse r = Packages.GetMyActiveOrderResponse.parseFrom(data);

        logObj(this, r);

        // An absent order becomes null rather than the protobuf default instance, so callers must
        // null-check getOrder. The else branch also clears any order left from an earlier parse on
        // the same object.
        if (r.hasOrder()){
            _order = r.getOrder();
        } else
            _order = null;

        return r.getRequestId();
    }

    @Override
    public short getOperationCode(){
        return (short)Packages.GetMyActiveOrderResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
