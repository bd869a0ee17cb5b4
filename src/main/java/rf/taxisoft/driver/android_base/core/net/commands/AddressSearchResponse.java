/*
 * Decodes the address search reply into a list of Address objects, one per protobuf address, in
 * the order received.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.Address;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class AddressSearchResponse extends ResponseBase {
    private List<Address> _addresses;

    /**
     * Null before parse; each parse produces a fresh list, which is empty when the reply has no
     * addresses.
     */
    public List<Address> getAddresses() {
        return _addresses;
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.AddressSearchResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected int parse(byte[] bytes) throws InvalidProtocolBufferException {
        Packages.AddressSearchResponse proto = Packages.AddressSearchResponse.parseFrom(bytes);
        logObj(this, proto);
        // The capacity comes from the repeated field count, so the loop fills the list without
        // resizing.
        _addresses = new ArrayList<>(proto.getAddressesCount());
        for(Objects.Address address : proto.getAddressesList()) {
            _addresses.add(new Address(address));
        }
        return proto.getRequestId();
    }
}
