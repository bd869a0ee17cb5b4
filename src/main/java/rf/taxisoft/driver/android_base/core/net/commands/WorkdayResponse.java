/*
 * Decodes the reply to WorkdayActionRequest. parse reads the message, logs it, keeps its embedded
 * workday and returns the request id. The workday accessor returns that protobuf object directly
 * and gives null before parse has run.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class WorkdayResponse extends ResponseBase
{
    private Objects.Workday _workday;

    public Objects.Workday workday() { return _workday; }

    @Override
    public short getOperationCode()
    {
        return (short) Packages.WorkdayResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected int parse(byte[] msg) throws InvalidProtocolBufferException
    {
        Packages.WorkdayResponse wd = Packages.WorkdayResponse.parseFrom(msg);
        logObj(this, wd);
        _workday = wd.getWorkday();
        return wd.getRequestId();
    }
}
