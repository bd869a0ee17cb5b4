/*
 * Requests the list of driver options; the message carries only the request id. The reply is
 * decoded as DriverOptionsResponse into a SparseArray keyed by option id.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class DriverOptionsRequest extends RequestWithResponseBase<DriverOptionsResponse> {

    @Override
    public Class<DriverOptionsResponse> getResponseClass() {
        return DriverOptionsResponse.class;
    }

    @Override
    protected Message createMessage(String commonTag, int requestId) {

        // Only the request id is set; every other field of DriverOptionsRequest stays at its
        // default.
        Packages.DriverOptionsRequest.Builder builder
                = Packages.DriverOptionsRequest.newBuilder()
                .setRequestId(requestId);

        return builder.build();
    }

    @Override
    public short getOperationCode() {
        // The code is the objectTypeId option of DriverOptionsRequest, narrowed to short.
        return (short)Packages.DriverOptionsRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
