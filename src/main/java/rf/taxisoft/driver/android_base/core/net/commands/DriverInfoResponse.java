/*
 * Decodes the driver-info reply and hands the whole protobuf message to DriverInfo, which maps its
 * fields; parse returns the request id.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class DriverInfoResponse extends ResponseBase {
    /**
     * Null until parse has run.
     */
    private DriverInfo _info;

    public DriverInfo getInfo() {
        return _info;
    }

    @Override
    public short getOperationCode() {
        return (short) Packages.DriverInfoResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected int parse(byte[] buffer) throws InvalidProtocolBufferException {
        Packages.DriverInfoResponse resp = Packages.DriverInfoResponse.parseFrom(buffer);
        logObj(this, resp);

        // The whole message, not one sub-field, goes to DriverInfo, so every field of the reply is
        // available to it.
        _info = new DriverInfo(resp);

        return resp.getRequestId();
    }
}
