/*
 * Turns a server ErrorResponse into an exception, keeping its numeric code and description as
 * separate values next to the formatted message.
 */
package rf.taxisoft.driver.android_base.core.net;

import rf.taxisoft.driver.android_base.core.net.commands.ErrorResponse;

/**
 * A request answered with ErrorResponse. The message is ErrorResponse.getFormatedError(), e.g.
 * "Error 5: timeout".
 */
public class ServerException extends Exception {
    private final int _code;
    private final String _description;

    public ServerException(ErrorResponse error) {
        super(error.getFormatedError());
        _code = error.getErrorCode();
        _description = error.getErrorDescription();
    }

    public int getCode() {
        return _code;
    }

    public String getDescription() {
        return _description;
    }
}
