/*
 * Decodes an error reply into a numeric code and a description, and can render both as one string.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ErrorResponse extends ResponseBase {

    private int _errorCode;
    private String _errorDescription;

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorDescription() {
        return _errorDescription;
    }

    /**
     * Writes the code, then the description; for example, code 12 with "Busy" gives "Error 12:
     * Busy".
     */
    public String getFormatedError() {
        return String.format("Error %d: %s", _errorCode, _errorDescription);
    }

    @Override
    protected int parse(byte[] buffer) throws InvalidProtocolBufferException {
        Packages.ErrorResponse error =
                Packages.ErrorResponse.parseFrom(buffer);

        logObj(this, error);

        // Protobuf string getters never return null, so after parse the formatted text never shows
        // "null"; before parse the description is null and would print as "null".
        _errorCode = error.getError();
        _errorDescription = error.getErrorDescription();
        return error.getRequestId();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.ErrorResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
