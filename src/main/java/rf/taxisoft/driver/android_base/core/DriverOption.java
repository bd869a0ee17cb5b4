/*
 * Read-only copy of a protobuf driver option: id, name and enabled flag.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class DriverOption {

    public DriverOption(Objects.DriverOption rsp){
        idOption = rsp.getId();
        nameOption = rsp.getName();
        enabled = rsp.getEnabled();
    }

    public String getNameOption() {
        return nameOption;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public int getIdOption() {
        return idOption;
    }

    /**
     * These defaults are always overwritten by the only constructor.
     */
    String nameOption = null;
    boolean enabled = false;
    int idOption;
}
