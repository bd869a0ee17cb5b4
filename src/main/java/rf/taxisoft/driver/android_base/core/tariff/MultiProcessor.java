/*
 * Passes each way point to child processors that subclasses supply through makeProcessors.
 */
package rf.taxisoft.driver.android_base.core.tariff;

import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.taximeter.IWayPointProcessor;
import rf.taxisoft.driver.android_base.core.taximeter.ProcessorParamsLostException;
import rf.taxisoft.driver.android_base.core.taximeter.WayPoint;

public abstract class MultiProcessor implements IWayPointProcessor<ActiveOrder> {
    private IWayPointProcessor<ActiveOrder>[] _processors;
    /**
     * Only stored and returned here. Nothing in this class reads it.
     */
    private int _processedIndex;

    public int getProcessedIndex(){
        return _processedIndex;
    }

    public void setProcessedIndex(int v){
        _processedIndex = v;
    }

    private void init(){
        _processors = makeProcessors();
    }

    @Override
    public void process(WayPoint point, ActiveOrder order) throws ProcessorParamsLostException {
        // The child array is rebuilt on every point, so children keep state across points only if
        // makeProcessors returns the same instances.
        init();
        // Children run in array order. An exception from one skips the rest for that point.
        for (IWayPointProcessor<ActiveOrder> p : _processors)
            p.process(point, order);
    }

    protected abstract IWayPointProcessor<ActiveOrder>[] makeProcessors();
}
