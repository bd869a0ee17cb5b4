/*
 * Sends an action on one workday, identified by its id, and expects a WorkdayResponse carrying the
 * resulting workday. createMessage fills in the request id from the tag, then the workday id and
 * the action, in one builder chain.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class WorkdayActionRequest extends RequestWithResponseBase<WorkdayResponse>
{
    private int _workdayId;
    private Objects.WorkdayAction _action;
    
    public WorkdayActionRequest(int workdayId, Objects.WorkdayAction action)
    {
        _workdayId = workdayId;
        // The action is stored as given; a null action would make setAction throw a
        // NullPointerException when createMessage runs, not here.
        _action = action;
    }

    @Override
    public Class<WorkdayResponse> getResponseClass()
    {
        return WorkdayResponse.class;
    }

    @Override
    protected Message createMessage(String accessToken, int tag)
    {
        return Packages.WorkdayActionRequest.newBuilder()
            .setRequestId(tag)
            .setWorkdayId(_workdayId)
            .setAction(_action)
            .build();
    }

    @Override
    public short getOperationCode()
    {
        return (short) Packages.WorkdayActionRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
