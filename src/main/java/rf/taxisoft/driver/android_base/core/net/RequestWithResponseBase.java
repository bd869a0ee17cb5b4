package rf.taxisoft.driver.android_base.core.net;

/**
 * Command whose reply is parsed as TResponse.
 */
public abstract class RequestWithResponseBase<TResponse extends IResponse> extends RequestBase
        implements IRequestWithResponse<TResponse> {

    @Override
    public abstract Class<TResponse> getResponseClass();
}
