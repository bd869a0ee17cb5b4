package rf.taxisoft.driver.android_base.core.net;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.StaticConfig;

/**
 * Outgoing command. The request id is taken once, when the request is created, so a resent
 * request keeps it and its reply still finds the waiting job.
 */
public abstract class RequestBase implements IRequest {
    private static final Logger logger = Logger.getForCurrentClass();

    private static int _lastRequestId = 0;

    private final int _requestId;
    private String _sid;

    public RequestBase() {
        _requestId = nextRequestId();
    }

    /**
     * Ids run from 1 upwards and wrap back to 1, so they are never 0 or -1 (-1 marks a message that
     * answers no request).
     */
    private static synchronized int nextRequestId() {
        if (_lastRequestId == Integer.MAX_VALUE)
            _lastRequestId = 0;
        return ++_lastRequestId;
    }

    protected abstract Message createMessage(String sid, int requestId);

    @Override
    public abstract short getOperationCode();

    @Override
    public int getRequestId() {
        return _requestId;
    }

    @Override
    public byte[] getData() {
        final Message message = createMessage(_sid, _requestId);
        if (StaticConfig.LOG_OUTPUT_PACKAGES)
            logger.debug("%s: %s", getClass().getSimpleName(), TextFormat.shortDebugString(message));
        return message.toByteArray();
    }

    @Override
    public void setSID(String identifier) {
        _sid = identifier;
    }
}
