/*
 * Wraps a protobuf address as a name plus an optional android Location. Equality and hashing are
 * defined on both fields.
 */
package rf.taxisoft.driver.android_base.core;

import android.location.Location;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;

public class GeoAddress {
    public GeoAddress(Objects.Address addr) {
        _name = addr.getName();
        if(addr.hasLocation()) {
            // Only set when the message carries a location, so hasLocation() reflects the source
            // message.
            _location = LocationUtils.convertMessagesLocationToLocation(addr.getLocation());
        }
        else {
            _location = null;
        }
    }

    public String getName() {
        return _name;
    }

    public boolean hasLocation() {
        return _location != null;
    }

    public Location getLocation()
    {
        return  _location;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof GeoAddress))
            return false;
        GeoAddress geoAddress = (GeoAddress) obj;
       // Names are compared null-safely: two null names count as equal.
       if(this._name != null ? !this._name.equals(geoAddress._name) : geoAddress._name != null)
           return false;
       // Location comparison goes through LocationUtils with its third argument set to false.
       if(LocationUtils.isLocationsEquals(this._location,  geoAddress._location, false) == false)
           return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = (_name != null) ? _name.hashCode(): 0;
        // Combines the name hash and location hash with the usual 31 multiplier; a null field
        // contributes 0.
        result = result * 31 + ((_location != null) ? _location.hashCode(): 0);
        return result;
    }

    private String _name;
    private Location _location;
}
