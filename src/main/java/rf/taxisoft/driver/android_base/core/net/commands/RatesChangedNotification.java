/*
 * Decodes a notification with changed rates and indexes them by rate id in a SparseArray. parse
 * converts each protobuf rate into the app's Rate, stores it under its own id and returns the
 * request id. getRates returns null before parse runs.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import android.util.SparseArray;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.Rate;
import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class RatesChangedNotification extends NotificationBase {
    private SparseArray<Rate> _rates;

    public SparseArray<Rate> getRates() {
        return _rates;
    }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        Packages.RatesChangedNotification msg = Packages.RatesChangedNotification.parseFrom(data);
        logObj(this, msg);
        // The count only sets the starting capacity; the array still grows if more entries are
        // put.
        _rates = new SparseArray<>(msg.getRatesCount());
        for (Objects.Rate r : msg.getRatesList()) {
            Rate rr = new Rate(r);
            // put replaces an existing key, so with duplicate ids the last one wins; e.g. ids 3,
            // 7, 3 leave two entries, with 3 holding the later rate.
            _rates.put(rr.getId(), rr);
        }
        return msg.getRequestId();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.RatesChangedNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
