/*
 * Decodes the driver-options reply into DriverOptions objects keyed by their option id. The array
 * is rebuilt on every parse and is null before the first one.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import android.util.SparseArray;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.DriverOptions;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class DriverOptionsResponse extends ResponseBase {

    private SparseArray<DriverOptions> driverOptions;

    public SparseArray<DriverOptions> getDriverOptions() {
        return driverOptions;
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.DriverOptionsResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected int parse(byte[] buffer) throws InvalidProtocolBufferException {
        Packages.DriverOptionsResponse serverOrNull = Packages.DriverOptionsResponse.parseFrom(buffer);

        logObj(this, serverOrNull);

        // Sized to the option count so it need not grow while filling; an empty options list
        // yields an empty array, not null.
        driverOptions = new SparseArray<DriverOptions>(serverOrNull.getOptionsCount());
        // put replaces on equal keys, so if two options share id 3, the one later in the list is
        // kept.
        for (Objects.DriverOption option : serverOrNull.getOptionsList())
            driverOptions.put(option.getId(), new DriverOptions(option));

        return serverOrNull.getRequestId();
    }
}
