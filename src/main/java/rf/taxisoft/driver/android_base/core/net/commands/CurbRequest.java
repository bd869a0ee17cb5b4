/*
 * Sends a CurbRequest that carries nothing besides the request id, and expects a CurbResponse that
 * holds an order.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class CurbRequest extends RequestWithResponseBase<CurbResponse> {
    @Override
    public Class<CurbResponse> getResponseClass() {
        return CurbResponse.class;
    }

    @Override
    protected Message createMessage(String commonTag, int requestId) {

        // No other fields are set, so every instance yields the same message except for the
        // request id.
        Packages.CurbRequest.Builder builder = Packages.CurbRequest.newBuilder()
                .setRequestId(requestId);

        return builder.build();
    }

    @Override
    public short getOperationCode() {
        // The short cast keeps the low 16 bits of the schema's objectTypeId number.
        return (short) Packages.CurbRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
