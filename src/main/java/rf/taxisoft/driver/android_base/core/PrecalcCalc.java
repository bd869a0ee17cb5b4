/*
 * Recalculates the running price of an active order under a precalculated tariff. The trip price
 * stays the taximeter's origin price, while paid waiting, stops and markups go into a separate
 * additional cost. Waypoint processors live in the order's PriceCache, so each call feeds them
 * only the points added since the last call. The waiting and stop totals are then priced with the
 * rate, and all figures are written back into the cache.
 */
package rf.taxisoft.driver.android_base.core;

import java.util.List;

import rf.taxisoft.driver.android_base.core.tariff.MarkupProcessor;
import rf.taxisoft.driver.android_base.core.tariff.MultiProcessor;
import rf.taxisoft.driver.android_base.core.tariff.PathProcessWithCities;
import rf.taxisoft.driver.android_base.core.tariff.TotalTimeProcessor;
import rf.taxisoft.driver.android_base.core.tariff.WaitTimeProcessor;
import rf.taxisoft.driver.android_base.core.taximeter.ITaximeterParams;
import rf.taxisoft.driver.android_base.core.taximeter.IWayPointProcessor;
import rf.taxisoft.driver.android_base.core.taximeter.PriceCache;
import rf.taxisoft.driver.android_base.core.taximeter.ProcessorParamsLostException;

class PrecalcCalc extends TariffCalcBase {

    /**
     * Bundles the time, waiting and path processors that run over waypoints; the markup processor
     * is held here too but is fed separately through processMarkups.
     */
    class WayPointProcessor extends MultiProcessor {

        private final MarkupProcessor _markupProcessor = new MarkupProcessor();
        private final TotalTimeProcessor _totalTime = new TotalTimeProcessor();
        private final WaitTimeProcessor _waitTime = new WaitTimeProcessor();
        private final PathProcessWithCities _pathProcessor = new PathProcessWithCities();

        @Override
        protected IWayPointProcessor[] makeProcessors() {
            return new IWayPointProcessor[]{
                    _totalTime,
                    _waitTime,
                    _pathProcessor,
            };
        }
    }

    @Override
    public void reCalc(ActiveOrder order) {
        reCalc(order, order.getPriceCache());
    }

    public void reCalc(ActiveOrder order, PriceCache cache) {
        ITaximeterParams taximeter = order.getTaximeterParams();
        Rate r = order.getRate();

        // Processors are cached per PriceCache by class, so processing resumes from the stored
        // index instead of the first point.
        WayPointProcessor processors = cache.getCacheValue(WayPointProcessor.class);
        if (null == processors) {
            processors = new WayPointProcessor();
            cache.setCacheValue(processors);
        }

        try {
            int processedIdx = processors.getProcessedIndex();
            processedIdx = taximeter.processPoints(processedIdx, order, processors);
            processors.setProcessedIndex(processedIdx);
        } catch (ProcessorParamsLostException ignore) {
            cache.setCacheValue(null);
            reCalc(order, cache);
            return;
        }

        // Paid wait is the wait minus the free allowance times 60, priced at the rate divided by
        // 60 and never below zero; for example, wait 600, free 5 and price 6 give (600 − 300) ×
        // 0.1 = 30.
        double beforeRide = processors._waitTime.getWaitBeforeRide() - r.Rate().getWaitFree() * 60.0;
        double waitBeforeRideCost = Math.max(0.0, beforeRide) * (r.Rate().getWaitPrice() / 60.0);

        double afterRide = processors._waitTime.getWaitAfterRide() - r.Rate().getIdleFree() * 60.0;
        double waitAfterRideCost = Math.max(0.0, afterRide) * (r.Rate().getIdlePrice() / 60.0);

        cache.setWaitBeforeRideCost(waitBeforeRideCost);
        cache.setWaitAfterRideCost(waitAfterRideCost);
        double billableWaitTimeBeforeRide = beforeRide;
        double billableWaitTimeAfterRide = afterRide;
        // From the Ride state on, positive overtime before the ride is merged with the after-ride
        // value, so 300 and 120 give 420 for both. A negative after-ride value replaces it only
        // while the taximeter is waiting. Before Ride, the after-ride figure copies the
        // before-ride one.
        if (OrderState.Ride.isLessOrEquals(order.getState())) {
            if (beforeRide > 0.0) {
                if (afterRide < 0.0) {
                    if (taximeter.isWaiting()) {
                        billableWaitTimeBeforeRide = afterRide;
                    }
                } else {
                    billableWaitTimeBeforeRide += afterRide;
                }
                billableWaitTimeAfterRide = billableWaitTimeBeforeRide;
            }
        } else {
            billableWaitTimeAfterRide = billableWaitTimeBeforeRide;
        }

        double waitCost = waitBeforeRideCost + waitAfterRideCost;
        List<Double> stopPriceList = r.Rate().getStopPriceList();
        // An empty stop price list means stops cost nothing.
        double stopPriceLast = stopPriceList.isEmpty() ? 0.0 : stopPriceList.get(stopPriceList.size() - 1);
        double stopCost = 0.0;
        // Stop i is priced at the i-th list entry, and stops beyond the list reuse the last price;
        // prices [10, 5] with 4 stops cost 10 + 5 + 5 + 5 = 25.
        for (int i = 0; i < processors._waitTime.getStopsCountAfterRide(); ++i) {
            stopCost += (stopPriceList.size() > i ? stopPriceList.get(i) : stopPriceLast);
        }
        double dynamicCost = stopCost > 0.0 ? waitCost + stopCost : waitCost;

        cache.setMainCost(taximeter.getOriginPrice());
        taximeter.processMarkups(0, order, processors._markupProcessor);

        // Waiting, stops and markups are scaled by the order's discount taken as a percentage, so
        // a dynamic cost of 30 plus markups of 20 with discount 100 gives 50.
        double addCost = (dynamicCost + processors._markupProcessor.getTotal()) * (order.getDiscount() / 100.0);
        double sum = taximeter.getOriginPrice();

        cache.taximeter(processors._totalTime.getBeforeRide(),
                processors._totalTime.getAfterRide(),
                processors._waitTime.getWaitBeforeRide(),
                processors._waitTime.getWaitAfterRide(),
                processors._waitTime.getStopsCountAfterRide(),
                processors._pathProcessor.getBeforeRide(),
                processors._pathProcessor.getAfterRide());
        // The stored price is the origin price passed through applyRound with step 0.01.
        cache.set(applyRound(sum, 0.01f),
                processors._markupProcessor.getTotal(),
                addCost,
                processors._totalTime.getAfterRide() / 1000.0, // miliseconds to seconds
                billableWaitTimeAfterRide,
                processors._pathProcessor.getAfterRide(),
                dynamicCost,
                0.0);
    }
}
