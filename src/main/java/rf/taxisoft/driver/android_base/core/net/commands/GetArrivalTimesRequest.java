/*
 * Asks for arrival times; the message carries only the request id, and GetArrivalTimesResponse
 * decodes the reply into a list of ArrivalTime.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetArrivalTimesRequest extends RequestWithResponseBase<GetArrivalTimesResponse> {
    @Override
    public Class<GetArrivalTimesResponse> getResponseClass() {
        return GetArrivalTimesResponse.class;
    }

    @Override
    protected Message createMessage(String commonTag, int requestId) {
        // Built in a single chain because the request id is the only field set.
        return Packages.GetArrivalTimesRequest.newBuilder()
                .setRequestId(requestId)
                .build();
    }

    @Override
    public short getOperationCode() {
        // The narrowing cast keeps the low 16 bits of the objectTypeId number set on
        // GetArrivalTimesRequest.
        return (short)Packages.GetArrivalTimesRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
