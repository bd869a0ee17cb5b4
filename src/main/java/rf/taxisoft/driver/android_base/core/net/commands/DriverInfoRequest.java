/*
 * Asks for the driver's info with a message that holds only the request id; the answer is decoded
 * as DriverInfoResponse, which wraps it in a DriverInfo.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class DriverInfoRequest extends RequestWithResponseBase<DriverInfoResponse> {
    @Override
    public Class<DriverInfoResponse> getResponseClass() {
        return DriverInfoResponse.class;
    }

    @Override
    protected Message createMessage(String commonTag, int requestId) {
        return Packages.DriverInfoRequest.newBuilder().setRequestId(requestId).build();
    }

    @Override
    public short getOperationCode() {
        // The short cast keeps the low 16 bits of the objectTypeId number set on
        // DriverInfoRequest.
        return (short)Packages.DriverInfoRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
