/*
 * Callback applied to one WayPoint with a caller's state object; it may throw
 * ProcessorParamsLostException.
 */
package rf.taxisoft.driver.android_base.core.taximeter;

public interface IWayPointProcessor<T> {
    void process(WayPoint point, T stateObject) throws ProcessorParamsLostException;
}
