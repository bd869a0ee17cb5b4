/*
 * Decodes the plain acknowledgement that many requests in this package declare as their reply.
 * parse reads the message, logs it and returns only its request id, storing nothing, so this reply
 * carries no data beyond that id.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class SuccessResponse extends ResponseBase
{
    @Override
    protected int parse(byte[] msg) throws InvalidProtocolBufferException
    {
        Packages.SuccessResponse response = Packages.SuccessResponse.parseFrom(msg);
        logObj(this, response);
        return response.getRequestId();
    }

    @Override
    public short getOperationCode() { return (short) Packages.SuccessResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
