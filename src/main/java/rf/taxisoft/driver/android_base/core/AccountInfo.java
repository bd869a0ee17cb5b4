/*
 * Keeps the balance and optional credit from a server account record and sums them as the money
 * the client can spend. The static update reuses an existing instance when one is given, so one
 * object lasts across refreshes. save writes a sentinel for a null instance, and tryLoad reads
 * that sentinel back as no data.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.store.IStore;

class AccountInfo {
    private final static String KEY_CREDIT = "KEY_ACCOUNT_INFO_CREDIT";
    private final static String KEY_BALANCE = "KEY_ACCOUNT_INFO_BALANCE";
    /**
     * Marks an absent stored value. Double.MIN_VALUE is the smallest positive double, so tryLoad
     * reads a stored balance equal to it as absent.
     */
    private final static double NO_DATA = Double.MIN_VALUE;

    private double _balance;
    private double _credit;

    private AccountInfo() {

    }

    public AccountInfo(Objects.AccountInfo accountInfo) {
        update(accountInfo);
    }

    public double getAvailableMoney() {
        return _balance + _credit;
    }

    private void update(Objects.AccountInfo accountInfo) {
        _balance = accountInfo.getBalance();
        // When the record has no credit, credit is reset to zero rather than keeping the previous
        // value.
        if (accountInfo.hasCredit()) {
            _credit = accountInfo.getCredit();
        } else {
            _credit = 0.0;
        }
    }

    public static AccountInfo update(Objects.AccountInfo accountInfo, AccountInfo old) {
        if (old == null) {
            return new AccountInfo(accountInfo);
        }
        old.update(accountInfo);
        return old;
    }

    public static void save(IStore storage, AccountInfo info) {
        if (info == null) {
            storage.putDouble(KEY_BALANCE, NO_DATA);
            storage.putDouble(KEY_CREDIT, NO_DATA);
            return;
        }
        storage.putDouble(KEY_BALANCE, info._balance);
        storage.putDouble(KEY_CREDIT, info._credit);
    }

    public static AccountInfo tryLoad(IStore storage, AccountInfo accountInfo) {
        double balance = storage.getDouble(KEY_BALANCE, NO_DATA);
        if (NO_DATA == balance) {
            return null;
        }

        if (accountInfo == null) {
            accountInfo = new AccountInfo();
        }
        accountInfo._balance = balance;
        accountInfo._credit = storage.getDouble(KEY_CREDIT, 0.0);
        return accountInfo;
    }
}
