/*
 * Decodes an arrival time reply into minimum, maximum and estimate values, which the getters
 * return as ints.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ArrivalTimeResponse extends ResponseBase {
    private int _min;
    private int _max;
    private int _eta;

    public int getMin() {
        return _min;
    }

    public int getMax() {
        return _max;
    }

    public int getETA() {
        return _eta;
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.ArrivalTimeResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected int parse(byte[] bytes) throws InvalidProtocolBufferException {
        Packages.ArrivalTimeResponse proto = Packages.ArrivalTimeResponse.parseFrom(bytes);
        logObj(this, proto);
        _min = proto.getMin();
        _max = proto.getMax();
        // The estimate defaults to the minimum and is only replaced when the reply carries one:
        // min 5, max 12 and no eta gives getETA() 5, while an eta of 8 gives 8.
        _eta = _min;
        if (proto.hasEta()) {
            _eta = proto.getEta();
        }

        return proto.getRequestId();
    }

}
