/*
 * Decodes the order-list reply, keeps the list of protobuf Order objects from getOrdersList, and
 * returns the reply's request id.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetOrdersResponse extends ResponseBase {

    /**
     * Null before parse, and an empty list when the reply has no orders.
     */
    private List<Objects.Order> _orders;

    public List<Objects.Order> getOrders() { return _orders; }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        final Packages.GetOrdersResponse r = Packages.GetOrdersResponse.parseFrom(data);

        logObj(this, r);

        _orders = r.getOrdersList();

        return r.getRequestId();
    }

    @Override
    public short getOperationCode(){
        return (short)Packages.GetOrdersResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
