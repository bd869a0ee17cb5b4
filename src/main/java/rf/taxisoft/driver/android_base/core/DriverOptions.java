/*
 * Copy of a protobuf driver option whose enabled flag can be changed later while id and name stay
 * fixed.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class DriverOptions {
    public DriverOptions(Objects.DriverOption option) {
        _id = option.getId();
        _name = option.getName();
        _enabled = option.getEnabled();
    }

    public boolean enabled() {
        return _enabled;
    }

    /**
     * Sets the flag locally only; nothing here sends the change anywhere.
     */
    public void enabled(boolean val) {
        _enabled = val;
    }

    public String name() {
        return _name;
    }

    public int id() {
        return _id;
    }

    private final int _id;
    private final String _name;
    private boolean _enabled;
}
