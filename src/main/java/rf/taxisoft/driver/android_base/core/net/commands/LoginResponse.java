/*
 * Decodes the server's answer to a login and keeps the session id, the driver name and an optional
 * bank list. parse copies those fields from the protobuf message and returns its request id. The
 * bank accessors are marked deprecated. The operation code comes from the objectTypeId option on
 * the message descriptor.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class LoginResponse extends ResponseBase {
    private String _sid;
    private String _driverName;
    private Packages.Banks _banks;

    public String getSessionId() {
        return _sid;
    }

    public String getDriverName() {
        return _driverName;
    }

    @Deprecated
    public Packages.Banks getBanks() {
        return _banks;
    }

    @Deprecated
    public boolean hasBanks() {
        // True only when banks were present in the message and hold at least one item; an absent
        // field and an empty list both give false.
        return _banks != null && _banks.getBankItemsCount() > 0;
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.LoginResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short) o.getNumber();
    }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        Packages.LoginResponse msg = Packages.LoginResponse.parseFrom(data);
        logObj(this, msg);
        _sid = msg.getSessionId();
        _driverName = msg.getDriverName();
        // Presence is checked explicitly so that _banks stays null when the field is missing,
        // instead of holding the default empty instance that getBanks would return.
        if (msg.hasBanks()) {
            _banks = msg.getBanks();
        } else {
            _banks = null;
        }
        return msg.getRequestId();
    }

}
