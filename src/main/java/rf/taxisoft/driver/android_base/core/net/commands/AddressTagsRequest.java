/*
 * Builds the address tags query, which carries only the request id, and names AddressTagsResponse
 * as the parser for the reply.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class AddressTagsRequest extends RequestWithResponseBase<AddressTagsResponse> {
    @Override
    public Class<AddressTagsResponse> getResponseClass() {
        return AddressTagsResponse.class;
    }

    @Override
    public short getOperationCode() {
        // The operation code comes from the objectTypeId option on the protobuf descriptor and is
        // cast to short.
        return (short)Packages.AddressTagsRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected Message createMessage(String sessionId, int requestId) {
        Packages.AddressTagsRequest.Builder builder = Packages.AddressTagsRequest.newBuilder().setRequestId(requestId);
        return builder.build();
    }
}
