/*
 * Checked exception that carries an ErrorType. HttpClient uses Connection for transport and status
 * errors, and the resolver uses Unknown for unusable responses.
 */
package rf.taxisoft.driver.android_base.core.net;

public class HttpClientException extends Exception {

    private ErrorType _errorType;

    public HttpClientException(ErrorType type, String message) {
        super(message);
        _errorType = type;
    }

    public HttpClientException(ErrorType type, String message, Throwable ex) {
        super(message, ex);
        _errorType = type;
    }

    public ErrorType getErrorType() {
        return _errorType;
    }

    public enum ErrorType {
        Connection,
        Unknown
    }
}
