/*
 * Copies an address tag's string id and name from its protobuf message at construction and exposes
 * them through getters.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class AddressTag {
    private int id;
    private String _id;
    private String _name;

    public AddressTag(Objects.AddressTag tag) {
        _id = tag.getId();
        _name = tag.getName();
    }

    public String getName() {
        return _name;
    }

    public String getId() {
        return _id;
    }

}
