/*
 * Builds a rates request that carries only the request id, expects a GetRatesResponse, and takes
 * its operation code from the objectTypeId option of the protobuf GetRatesRequest type.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetRatesRequest extends RequestWithResponseBase<GetRatesResponse> {
    @Override
    public Class<GetRatesResponse> getResponseClass(){
        return GetRatesResponse.class;
    }

    @Override
    protected Message createMessage(String logId, int requestId) {
        final Packages.GetRatesRequest.Builder b = Packages.GetRatesRequest.newBuilder().setRequestId(requestId);

        return b.build();
    }

    @Override
    public short getOperationCode() {
        // The option number is cast to short, which keeps only its low 16 bits.
        return (short)Packages.GetRatesRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
