/*
 * A fixed-price tariff calculator. The point-based processors are cached in the order's PriceCache
 * and fed only the way points not yet handled, so each reCalc continues from the last processed
 * index. Markups are run from index 0 on every call. The price is the tariff's origin price plus
 * the markup total. Time, waiting and distance are recorded only as taximeter figures.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.tariff.MarkupProcessor;
import rf.taxisoft.driver.android_base.core.tariff.MultiProcessor;
import rf.taxisoft.driver.android_base.core.tariff.PathProcessor;
import rf.taxisoft.driver.android_base.core.tariff.TotalTimeProcessor;
import rf.taxisoft.driver.android_base.core.tariff.WaitTimeProcessor;
import rf.taxisoft.driver.android_base.core.taximeter.ITaximeterParams;
import rf.taxisoft.driver.android_base.core.taximeter.IWayPointProcessor;
import rf.taxisoft.driver.android_base.core.taximeter.PriceCache;
import rf.taxisoft.driver.android_base.core.taximeter.ProcessorParamsLostException;

class FixedCalc extends TariffCalcBase {
    @Override
    public void reCalc(ActiveOrder context) {
        PriceCache cache = context.getPriceCache();
        ITaximeterParams params = context.getTaximeterParams();
        context.getRate();

        // The processor keeps its processed index between calls, so reusing the cached one avoids
        // re-reading earlier points.
        WayPointProcessor processor = cache.getCacheValue(WayPointProcessor.class);

        if (processor == null) {
            processor = new WayPointProcessor();
            cache.setCacheValue(processor);
        }

        try {
            int lastProcessedPoint = processor.getProcessedIndex();
            lastProcessedPoint = params.processPoints(lastProcessedPoint, context, processor);
            processor.setProcessedIndex(lastProcessedPoint);
        }
        catch (ProcessorParamsLostException e) {
            // When the processors' parameters are lost, the cached value is reset. The recursive
            // call then creates a fresh processor when the cache yields none and reprocesses
            // points from the start.
            cache.setCacheValue(null);
            reCalc(context);
            return;
        }

        cache.setMainCost(params.getOriginPrice());

        // The markup processor is not in makeProcessors(), so it is fed only here, from index 0
        // each time.
        params.processMarkups(0, context, processor._markupProcessor);

        cache.taximeter(
                processor._totalTime.getBeforeRide(),
                processor._totalTime.getAfterRide(),
                processor._waitTime.getWaitBeforeRide(),
                processor._waitTime.getWaitAfterRide(),
                processor._waitTime.getStopsCountAfterRide(),
                processor._pathProcessor.getBeforeRide(),
                processor._pathProcessor.getAfterRide());

        cache.set(
                params.getOriginPrice(),
                processor._markupProcessor.getTotal(),
                0,
                processor._totalTime.getAfterRide()/1000.0,
                processor._waitTime.getWaitAfterRide(),
                processor._pathProcessor.getAfterRide(),
                0,
                0);
    }

    /**
     * Bundles the processors that consume way points. The markup processor also lives here so it
     * is cached together with them.
     */
    class WayPointProcessor extends MultiProcessor
    {
        @Override
        protected IWayPointProcessor[] makeProcessors() {
            // Only these three receive points through processPoints().
            return new IWayPointProcessor[] {
                    _totalTime, _waitTime, _pathProcessor
            };
        }

        private final MarkupProcessor _markupProcessor = new MarkupProcessor();
        private final TotalTimeProcessor _totalTime = new TotalTimeProcessor();
        private final WaitTimeProcessor _waitTime = new WaitTimeProcessor();
        private final PathProcessor _pathProcessor = new PathProcessor();
    }

}
