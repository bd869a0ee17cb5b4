/*
 * Decodes the address tags reply by wrapping each protobuf tag in an AddressTag, and exposes them
 * through getAddressTags in the order the server sent them.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.AddressTag;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class AddressTagsResponse extends ResponseBase {
    private List<AddressTag> _addressTag;

    /**
     * Null until parse has run; each parse replaces the list with a new one, which is empty when
     * the reply carries no tags.
     */
    public List<AddressTag> getAddressTags() {
        return _addressTag;
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.AddressTagsResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected int parse(byte[] bytes) throws InvalidProtocolBufferException {
        Packages.AddressTagsResponse proto = Packages.AddressTagsResponse.parseFrom(bytes);
        logObj(this, proto);
        _addressTag = new ArrayList<>(proto.getTagsCount());
        for(Objects.AddressTag tag : proto.getTagsList()) {
            _addressTag.add(new AddressTag(tag));
        }
        return proto.getRequestId();
    }

}
