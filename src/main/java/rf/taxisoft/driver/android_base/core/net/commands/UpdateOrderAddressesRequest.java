/*
 * Sends a new address list for one order. createMessage writes the order id, then converts each
 * core Address with toAddress into the protobuf form, keeping list order. The reply is expected as
 * a SuccessResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import java.util.List;

import rf.taxisoft.driver.android_base.core.Address;
import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class UpdateOrderAddressesRequest extends RequestWithResponseBase<SuccessResponse>
{
    private List<Address> _addresses;
    private int _orderId;

    public UpdateOrderAddressesRequest(int orderId, List<Address> addresses)
    {
        // The list is held by reference, not copied, so whatever it contains when createMessage
        // runs is what gets sent. A null list throws a NullPointerException in that loop.
        _addresses = addresses;
        _orderId = orderId;
    }
    @Override
    public Class<SuccessResponse> getResponseClass() { return SuccessResponse.class; }
    @Override
    protected Message createMessage(String accessToken, int tag)
    {
        Packages.UpdateOrderAddressesRequest.Builder builder = Packages.UpdateOrderAddressesRequest.newBuilder()
            .setRequestId(tag);
        builder.setOrderId(_orderId);
        // An empty list adds no addresses, so the message then carries only the order id and the
        // request id.
        for (Address address : _addresses)
        {
            builder.addAddresses(address.toAddress());
        }
        return builder.build();
    }

    @Override
    public short getOperationCode() { return (short) Packages.UpdateOrderAddressesRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
