/*
 * Builds an address search query from a tag, a location, an optional text query, a result count
 * and an optional start id. The four constructors all funnel into the first, passing null for
 * whatever they omit, and createMessage copies only the non-null values into the protobuf builder.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import android.location.Location;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;

public class AddressSearchRequest extends RequestWithResponseBase<AddressSearchResponse> {
    private String _tag_id;
    private Location _location;
    private String _start_id;
    private String _query;
    private int _count;

    /**
     * Null for any argument other than count means that field is left out of the message entirely.
     */
    public AddressSearchRequest(String tag_id, Location location, String query, int count, String start_id) {
        _tag_id = tag_id;
        _location = location;
        _start_id = start_id;
        _query = query;
        _count = count;
    }

    public AddressSearchRequest(String tag_id, Location location, String query, int count) {
        this(tag_id, location, query, count, null);
    }

    /**
     * With no query, a call such as (tag, location, 20, startId) sends the tag, the location, a
     * count of 20 and the start id, with no query field.
     */
    public AddressSearchRequest(String tag_id, Location location, int count, String start_id) {
        this(tag_id, location, null, count, start_id);
    }

    public AddressSearchRequest(String tag_id, Location location, int count) {
        this(tag_id, location, null, count, null);
    }

    @Override
    public Class<AddressSearchResponse> getResponseClass() {
        return AddressSearchResponse.class;
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.AddressSearchRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected Message createMessage(String sessionId, int requestId) {
        Packages.AddressSearchRequest.Builder builder = Packages.AddressSearchRequest.newBuilder().setRequestId(requestId);
        // The Android Location is converted to the protobuf location type only when one was given.
        if(_location != null) {
            builder.setLocation(LocationUtils.convertLocationToMessagesLocation(_location));
        }
        if(_tag_id != null) {
            builder.setTagId(_tag_id);
        }
        if(_query != null) {
            builder.setQuery(_query);
        }
        if(_start_id != null) {
            builder.setStartId(_start_id);
        }
        // Count is set unconditionally, so 0 is sent as is.
        builder.setCount(_count);
        return builder.build();
    }
}
