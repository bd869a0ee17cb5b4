/*
 * Decodes the account balance reply into a text plus balance, bonuses and credits figures, which
 * the getters hand out as strings rather than numbers.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class AccountBalanceResponse extends ResponseBase {
    private String _text;
    private float balance;
    private float bonuses;
    private float credits;

    public String getText() {
        return _text;
    }

    /**
     * Each figure getter formats the stored float with String.valueOf, so a balance of 150 comes
     * out as "150.0" and a missing field as "0.0".
     */
    public String getBalance() {
        return String.valueOf(balance);
    }

    public String getCredits() {
        return String.valueOf(credits);
    }

    public String getBonuses() {
        return String.valueOf(bonuses);
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.AccountBalanceResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected int parse(byte[] bytes) throws InvalidProtocolBufferException {
        Packages.AccountBalanceResponse proto = Packages.AccountBalanceResponse.parseFrom(bytes);
        logObj(this, proto);
        // The text is only overwritten when the reply has it, so a reply without it keeps the
        // earlier value, which is null on a fresh object; the three numbers instead fall back to 0
        // when absent.
        if(proto.hasText()) {
            _text = proto.getText();
        }
        if(proto.hasBalance()) {
            balance = proto.getBalance();
        } else {
            balance = 0;
        }
        if(proto.hasBonuses()) {
            bonuses = proto.getBonuses();
        } else {
            bonuses = 0;
        }
        if(proto.hasCredits()) {
            credits = proto.getCredits();
        } else {
            credits = 0;
        }

        // The request id carried in the reply is what parse returns to its caller.
        return proto.getRequestId();
    }
}
