/*
 * Decodes the arrival-times reply into ArrivalTime objects, one for each protobuf entry.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.ArrivalTime;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetArrivalTimesResponse extends ResponseBase {
    /**
     * Null until parse runs; each parse then stores a new list, which may be empty.
     */
    private List<ArrivalTime> _times;

    public List<ArrivalTime> getTimes() {
        return _times;
    }

    @Override
    protected int parse(byte[] buffer) throws InvalidProtocolBufferException {
        Packages.GetArrivalTimesResponse resp = Packages.GetArrivalTimesResponse.parseFrom(buffer);

        logObj(this, resp);

        // Pre-sized to the entry count; an empty reply yields an empty list, not null.
        _times = new ArrayList<ArrivalTime>(resp.getTimesCount());

        // The server's order is kept, so entry i of the message becomes element i of the list.
        for (Objects.ArrivalTime at : resp.getTimesList()){
            _times.add(new ArrivalTime(at));
        }

        return resp.getRequestId();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.GetArrivalTimesResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
