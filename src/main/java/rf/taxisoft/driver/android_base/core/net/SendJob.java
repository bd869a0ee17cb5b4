package rf.taxisoft.driver.android_base.core.net;

import android.os.SystemClock;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.StaticConfig;

/**
 * A request that expects no answer. The deadline covers both waiting in the queue and, for jobs
 * with an answer, waiting for it; a resend starts a new deadline.
 */
class SendJob<TRequest extends IRequest> implements ISendJob {
    private static final Logger logger = Logger.getForCurrentClass();

    private final TRequest _request;
    private int _resendCount = 0;
    private long _deadline;

    /**
     * messageTime is the timeout in milliseconds; a negative value takes
     * StaticConfig.NET_DEFAULT_COMMAND_TIMEOUT.
     */
    SendJob(TRequest request, int messageTime) {
        _request = request;
        _deadline = SystemClock.elapsedRealtime()
                + (messageTime < 0 ? StaticConfig.NET_DEFAULT_COMMAND_TIMEOUT : messageTime);
    }

    @Override
    public TRequest getRequest() {
        return _request;
    }

    /**
     * Allows up to StaticConfig.NET_RESEND_PROBE_COUNT resends.
     */
    @Override
    public synchronized boolean prepareForResend() {
        if (_resendCount >= StaticConfig.NET_RESEND_PROBE_COUNT)
            return false;
        _resendCount++;
        _deadline = SystemClock.elapsedRealtime() + StaticConfig.NET_RESEND_COMMAND_TIMEOUT;
        logger.debug("resend %d for %s", _resendCount, getIdentity());
        return true;
    }

    @Override
    public synchronized boolean isTimeout(long currentTime) {
        return currentTime > _deadline;
    }

    @Override
    public void complete(Object response) {
    }

    @Override
    public void failed(Exception ex) {
        logger.error(ex, "%s failed", getIdentity());
    }

    @Override
    public String getIdentity() {
        return String.format("%s(op:%d id:%d)", _request.getClass().getSimpleName(),
                _request.getOperationCode(), _request.getRequestId());
    }

    @Override
    public boolean hasResponse() {
        return false;
    }
}
