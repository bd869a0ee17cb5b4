/*
 * Builds the account transactions query, which carries only the request id, and ties it to
 * AccountTransactionsResponse as the class that parses the reply.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class AccountTransactionsRequest extends RequestWithResponseBase<AccountTransactionsResponse>{
    @Override
    public Class<AccountTransactionsResponse> getResponseClass() {
        return AccountTransactionsResponse.class;
    }

    @Override
    public short getOperationCode() {
        // The operation code is read from the objectTypeId descriptor option of the protobuf
        // message and narrowed to short.
        return (short)Packages.AccountTransactionsRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected Message createMessage(String sessionId, int requestId) {
        Packages.AccountTransactionsRequest.Builder builder= Packages.AccountTransactionsRequest.newBuilder().setRequestId(requestId);
        return builder.build();
    }
}
