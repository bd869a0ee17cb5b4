/*
 * Wraps one server account transaction as a read-only comment, amount and timestamp.
 */
package rf.taxisoft.driver.android_base.core;

import org.joda.time.DateTime;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class AccountTransaction {
    private String _comment;
    private float _amount;
    private DateTime _time;

    public AccountTransaction(Objects.AccountTransaction transaction) {
        _comment = transaction.getComment();
        _amount = transaction.getAmount();
        // The server time is in seconds; multiplying by 1000L turns it into epoch milliseconds in
        // long arithmetic.
        _time = new DateTime(transaction.getTime() * 1000L);
    }

    public DateTime getTime() {
        return _time;
    }

    public String getComment() {
        return _comment;
    }

    public float getAmount() {
        return _amount;
    }
}
