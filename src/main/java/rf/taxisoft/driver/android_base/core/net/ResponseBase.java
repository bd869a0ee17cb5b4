package rf.taxisoft.driver.android_base.core.net;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.StaticConfig;

/**
 * Reply to a request. Subclasses parse the payload and return the request id found in it.
 * Subclasses keep a public no-argument constructor: ResponseFactory creates them by reflection.
 */
public abstract class ResponseBase implements IResponse {
    private static final Logger logger = Logger.getForCurrentClass();

    private int _requestId = -1;

    /**
     * Returns the request id carried by the message.
     */
    protected abstract int parse(byte[] data) throws InvalidProtocolBufferException;

    @Override
    public abstract short getOperationCode();

    @Override
    public boolean isResponse() {
        return true;
    }

    @Override
    public int getRequestId() {
        return _requestId;
    }

    @Override
    public boolean load(byte[] data) {
        try {
            _requestId = parse(data == null ? new byte[0] : data);
            return true;
        } catch (Exception e) {
            logger.error(e, "%s: parse error", getClass().getSimpleName());
            return false;
        }
    }

    protected static void logObj(Object self, MessageOrBuilder msg) {
        if (StaticConfig.LOG_INPUT_PACKAGES)
            logger.debug("%s: %s", self == null ? "null" : self.getClass().getSimpleName(),
                    TextFormat.shortDebugString(msg));
    }

    /**
     * Operation code of a response class, read from a fresh instance.
     */
    public static short getResponseOperationCode(Class<? extends IResponse> clazz) throws Exception {
        return clazz.newInstance().getOperationCode();
    }
}
