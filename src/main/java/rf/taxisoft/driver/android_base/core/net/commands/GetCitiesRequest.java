/*
 * Builds the cities request, which carries a caller-supplied timestamp next to the request id. The
 * reply is parsed as GetCitiesResponse, and the operation code comes from the objectTypeId option
 * on the protobuf GetCitiesRequest type.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetCitiesRequest extends RequestWithResponseBase<GetCitiesResponse> {

    /**
     * Set once in the constructor and written into every message this request builds; any int is
     * sent as given.
     */
    private int _timestamp;

    public GetCitiesRequest(int timestamp){
        _timestamp = timestamp;
    }


    @Override
    public Class<GetCitiesResponse> getResponseClass() {
        return GetCitiesResponse.class;
    }

    @Override
    protected Message createMessage(String logId, int requestId) {
        final Packages.GetCitiesRequest.Builder b = Packages.GetCitiesRequest.newBuilder().setRequestId(requestId);

        b.setTimestamp(_timestamp);

        return b.build();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.GetCitiesRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
