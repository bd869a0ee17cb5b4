/*
 * Decodes the order-state reply, storing the protobuf OrderState as it is and returning the
 * reply's request id.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetOrderStateResponse extends ResponseBase {

    private Objects.OrderState _state;

    public Objects.OrderState getState() { return _state; }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        final Packages.GetOrderStateResponse r = Packages.GetOrderStateResponse.parseFrom(data);

        logObj(this, r);

        // A protobuf getter for an unset message field returns the default instance, not null, so
        // _state is non-null once parse has run.
        _state = r.getOrderState();

        return r.getRequestId();
    }

    @Override
    public short getOperationCode(){
        return (short)Packages.GetOrderStateResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
