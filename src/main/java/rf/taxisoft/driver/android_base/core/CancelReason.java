/*
 * Copies a cancel reason's id and name from its protobuf message and records whether a message is
 * required.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class CancelReason {
    private final int _id;
    private final String _name;
    private final boolean _messageRequired;

    public CancelReason(Objects.CancelReason reason)
    {
        _id = reason.getId();
        _name = reason.getName();

        // The field is checked with hasMessageRequired first, so an absent field counts as false
        // whatever getMessageRequired would report.
        _messageRequired = reason.hasMessageRequired() && reason.getMessageRequired();
    }

    public int getId(){
        return _id;
    }

    public String name() {
        return _name;
    }

    public boolean isMessageRequired() { return _messageRequired; }
}
