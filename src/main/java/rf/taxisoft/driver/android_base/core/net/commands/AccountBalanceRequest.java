/*
 * Builds the outgoing account balance query, which carries nothing but the request id, and names
 * AccountBalanceResponse as the class its reply is read into.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class AccountBalanceRequest extends RequestWithResponseBase<AccountBalanceResponse> {
    @Override
    public Class<AccountBalanceResponse> getResponseClass() {
        return AccountBalanceResponse.class;
    }

    @Override
    public short getOperationCode() {
        // The operation code is read from the objectTypeId option attached to the protobuf message
        // descriptor, and the cast to short keeps only its low 16 bits.
        return (short)Packages.AccountBalanceRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();

    }

    @Override
    protected Message createMessage(String sessionId, int requestId) {
        Packages.AccountBalanceRequest.Builder builder= Packages.AccountBalanceRequest.newBuilder().setRequestId(requestId);
        return builder.build();
    }
}
