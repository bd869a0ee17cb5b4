/*
 * Decodes the transactions reply by wrapping each protobuf transaction in an AccountTransaction,
 * keeping the order the server sent them in.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.AccountTransaction;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class AccountTransactionsResponse extends ResponseBase{
    private List<AccountTransaction> _transactions;

    /**
     * Null until parse has run; after that it is a list that is empty when the reply has no
     * transactions.
     */
    public List<AccountTransaction> getTransactions() {
        return _transactions;
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.AccountTransactionsResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected int parse(byte[] bytes) throws InvalidProtocolBufferException {
        Packages.AccountTransactionsResponse proto = Packages.AccountTransactionsResponse.parseFrom(bytes);
        logObj(this, proto);

        // The list is sized up front from the repeated field count and rebuilt on every parse, so
        // a second parse replaces the list rather than appending to it.
        _transactions = new ArrayList<>(proto.getTransactionsCount());
        for(Objects.AccountTransaction transaction : proto.getTransactionsList()) {
            _transactions.add(new AccountTransaction(transaction));
        }
        return proto.getRequestId();
    }

}
