/*
 * Decodes the server's reply about a client's position, converting the protobuf location into an
 * Android Location through LocationUtils.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import android.location.Location;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;

public class ClientLocationResponse extends ResponseBase {

    /**
     * Stays null when the reply carries no location, so callers must check before use.
     */
    private Location _location = null;

    public Location getClientLocation() {
        return _location;
    }

    @Override
    protected int parse(byte[] buffer) throws InvalidProtocolBufferException {

        Packages.ClientLocationResponse response = Packages.ClientLocationResponse.parseFrom(buffer);

        logObj(this, response);

        // hasLocation tells an absent location from a present one; without the check an empty
        // default location would still be converted and returned.
        if (response.hasLocation()) {
            _location = LocationUtils.convertMessagesLocationToLocation(response.getLocation());
        }

        return response.getRequestId();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.ClientLocationResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
