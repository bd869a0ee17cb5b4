/*
 * Holds an address as a name, a protobuf location, an id and details. It is built from a
 * GeoAddress or a protobuf Objects.Address and turned back into a protobuf message by toAddress.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;

public class Address {
    private String name;
    private Objects.Location location;
    private String id;
    private String details;

    /**
     * Only the name and the converted location are filled here; id and details stay null, so
     * toAddress leaves them unset.
     */
    public Address(GeoAddress address) {
        name = address.getName();
        location = LocationUtils.convertLocationToMessagesLocation(address.getLocation());
    }

    public Address(Objects.Address address) {
        name = address.getName();
        location = address.getLocation();
        id = address.getId();
        details = address.getDetail();
    }

    /**
     * Optional fields are copied only when non-null, because protobuf builder setters reject null;
     * the name is always set, so it must not be null.
     */
    public Objects.Address toAddress() {
        Objects.Address.Builder ab = Objects.Address.newBuilder();
        if (id != null) {
            ab.setId(id);
        }
        if (details != null) {
            ab.setDetail(details);
        }
        if (location != null) {
            ab.setLocation(location);
        }

        ab.setName(name);
        return ab.build();
    }

    public String getName() {
        return name;
    }

    public Objects.Location getLocation() {
        return location;
    }

    public String getId() {
        return id;
    }

    public String getDetails() {
        return details;
    }
}
