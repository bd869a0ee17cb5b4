/*
 * Copies an arrival-time option's numeric id and name from its protobuf message and exposes them
 * through getters.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class ArrivalTime {
    private int _id;
    private String _name;

    public ArrivalTime(Objects.ArrivalTime time) {
        _id = time.getId();
        _name = time.getName();
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }
}
