/*
 * A request that also names the response class expected in reply.
 */
package rf.taxisoft.driver.android_base.core.net;

public interface IRequestWithResponse<TResponse extends IResponse> extends IRequest {
    Class<TResponse> getResponseClass();
}
