/*
 * Requests the current workday; the message carries only the request id, and the reply is decoded
 * as WorkdayResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class CurrentWorkdayRequest extends RequestWithResponseBase<WorkdayResponse> {
    @Override
    public Class<WorkdayResponse> getResponseClass() {
        return WorkdayResponse.class;
    }

    @Override
    protected Message createMessage(String commonTag, int requestId) {
        // Built in a single chain because the request id is the only field set.
        return Packages.CurrentWorkdayRequest.newBuilder()
                .setRequestId(requestId)
                .build();
    }

    @Override
    public short getOperationCode() {
        // The operation code comes from the CurrentWorkdayRequest descriptor's objectTypeId
        // option, cast to short.
        return (short)Packages.CurrentWorkdayRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
