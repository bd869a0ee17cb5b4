/*
 * Computes an order's taximeter price from its rate. A WayPointProcessor kept in the order's
 * PriceCache accumulates time, waiting, distance in and out of the home city, and traffic totals.
 * Each call feeds it only the way points after its saved index, so repeated recalculation is
 * incremental. When the params report lost processor state, the cached processor is dropped and
 * the calculation starts again. The price is then built in order: base fees, waiting and idle,
 * stops, distance, time, traffic, markups, discount and final rounding, and each part and total is
 * written back into the cache.
 */
package rf.taxisoft.driver.android_base.core;

import java.util.List;

import rf.taxisoft.driver.android_base.core.tariff.MarkupProcessor;
import rf.taxisoft.driver.android_base.core.tariff.MultiProcessor;
import rf.taxisoft.driver.android_base.core.tariff.PathProcessWithCities;
import rf.taxisoft.driver.android_base.core.tariff.PileupProcessor;
import rf.taxisoft.driver.android_base.core.tariff.TotalTimeProcessor;
import rf.taxisoft.driver.android_base.core.tariff.WaitTimeProcessor;
import rf.taxisoft.driver.android_base.core.taximeter.ITaximeterParams;
import rf.taxisoft.driver.android_base.core.taximeter.IWayPointProcessor;
import rf.taxisoft.driver.android_base.core.taximeter.PriceCache;
import rf.taxisoft.driver.android_base.core.taximeter.ProcessorParamsLostException;

class NewCalc extends TariffCalcBase {

  @Override
  public void reCalc(ActiveOrder order) {
    reCalc(order, order.getPriceCache());
  }

  public void reCalc(ActiveOrder order, PriceCache cache) {
    ITaximeterParams params = order.getTaximeterParams();
    Rate rate = order.getRate();
    WayPointProcessor processor = cache.getCacheValue(WayPointProcessor.class);
    if(processor == null) {
      processor = new WayPointProcessor();
      cache.setCacheValue(processor);
    }

    // processPoints starts from the saved index and returns the index to resume from next time.
    try {
      int from = params.processPoints(processor.getProcessedIndex(), order, processor);
      processor.setProcessedIndex(from);
    }
    catch (ProcessorParamsLostException e) {
      // With the cached value set to null, the recursive call creates and stores a new processor
      // before recomputing.
      cache.setCacheValue(null);
      reCalc(order, cache);
      return;
    }

    // minCost gathers only the fixed charges (the preliminary or immediate fee, pickup, minimum
    // distance and minimum time prices), which EXCEPT_MIN discounts leave out.
    double minCost = 0;
    double sum = 0;

    // Preliminary orders get the Pa fee and others the Od fee, each only when enabled.
    if(order.isPreliminary()) {
      if(rate.Rate().getPaEnabled()) {
        sum += rate.Rate().getPaPrice();
        minCost += rate.Rate().getPaPrice();
      }
    }
    else {
      if(rate.Rate().getOdEnabled()) {
        sum += rate.Rate().getOdPrice();
        minCost += rate.Rate().getOdPrice();
      }
    }
    if(rate.Rate().hasPickupPrice()) {
      sum += rate.Rate().getPickupPrice();
      minCost += rate.Rate().getPickupPrice();
    }

    // Waiting is counted in seconds while the free allowance is in minutes: 600 s waited with 5
    // free minutes leaves 600 - 300 = 300 s, which is 5 minutes at the per-minute price.
    if(rate.Rate().hasWaitPrice()) {
      double waitTime = Math.max(
          processor._waitTime.getWaitBeforeRide() - rate.Rate().getWaitFree() * 60f, 0.0);
      double waitCost = waitTime / 60 * rate.Rate().getWaitPrice();
      waitCost = roundCost(waitCost);
      if(waitCost > 0)
        sum += waitCost;
    }

    // Idle time after the ride starts follows the same seconds-versus-minutes rule with its own
    // allowance and price.
    if(rate.Rate().hasIdlePrice()) {
      double waitTime = Math.max(
          processor._waitTime.getWaitAfterRide() - rate.Rate().getIdleFree() * 60f, 0.0);
      double waitCost = waitTime / 60 * rate.Rate().getIdlePrice();
      waitCost = roundCost(waitCost);
      if(waitCost > 0)
        sum += waitCost;
    }

    //////////////////////////////////////////////////
    //STOP PRICE
    List<Double> stopPrices = rate.Rate().getStopPriceList();
    // Each stop after the ride starts is charged at the price for its position, and stops past the
    // end of the list reuse the last price: prices [50, 30] with 4 stops give 50 + 30 + 30 + 30 =
    // 140.
    if(stopPrices != null && stopPrices.size() > 0) {
      double lastStopPrice = stopPrices.get(stopPrices.size() - 1);
      double stopCost = 0;
      double stopsCount = processor._waitTime.getStopsCountAfterRide();
      for(int i = 0; i < stopsCount; ++i) {
        stopCost += stopPrices.size() > i ? stopPrices.get(i) : lastStopPrice;
      }

      if(stopCost > 0) {
        sum += stopCost;
      }
    }

    double distanceCost = 0;

    // The minimum distance price is a fixed charge that counts toward minCost, added on top of the
    // per-unit cost below.
    if(rate.Rate().getDistanceEnabled()) {
      if(rate.Rate().hasDistanceMinPrice()) {
        distanceCost = rate.Rate().getDistanceMinPrice();
        minCost += distanceCost;
        sum += distanceCost;
      }

      double inHomeDist = toDistanceUnit(processor._pathProcessor.getAfterInHomeCity(),
          rate.Rate().getDistanceMeasure());
      double outHomeDist = toDistanceUnit(processor._pathProcessor.getAfterOutOfCity(),
          rate.Rate().getDistanceMeasure());

      // The cache gets the distances converted to rate units and back, before the free distance is
      // taken off.
      cache.setPathInCity(fromDistanceUnit(inHomeDist, rate.Rate().getDistanceMeasure()));
      cache.setPathOutOfCity(fromDistanceUnit(outHomeDist, rate.Rate().getDistanceMeasure()));

      // free distance is taken first from the part where the ride started
      if(processor._pathProcessor.getStartInHomeCity()) {
        inHomeDist -= rate.Rate().getDistanceFree();
        // Any shortfall moves to the other part: starting in the city with 3 units there and 5
        // free, in-city becomes -2 and out-of-city drops by 2. A value still not above zero after
        // rounding is not charged.
        if(inHomeDist < 0) {
          outHomeDist += inHomeDist;
        }
      }
      else {
        outHomeDist -= rate.Rate().getDistanceFree();
        if(outHomeDist < 0) {
          inHomeDist += outHomeDist;
        }
      }

      inHomeDist = roundCustom(inHomeDist, rate.Rate().getDistanceRound(),
          rate.Rate().getDistanceRoundType());
      outHomeDist = roundCustom(outHomeDist, rate.Rate().getDistanceRound(),
          rate.Rate().getDistanceRoundType());

      if(inHomeDist > 0) {
        double pathCost = rate.Rate().getDistanceInPrice() * inHomeDist;
        pathCost = roundCost(pathCost);
        cache.setPathInCityCost(pathCost);
        if(pathCost > 0) {
          sum += pathCost;
          distanceCost += pathCost;
        }
      }

      // Out-of-city distance uses the out price when it is enabled, otherwise the in-city price.
      if(outHomeDist > 0) {
        double pathCost = outHomeDist;
        if(rate.Rate().getDistanceOutEnabled())
          pathCost *= rate.Rate().getDistanceOutPrice();
        else
          pathCost *= rate.Rate().getDistanceInPrice();
        pathCost = roundCost(pathCost);
        cache.setPathOutOfCityCost(pathCost);

        if(pathCost > 0) {
          distanceCost += pathCost;
          sum += pathCost;
        }
      }
    }

    double timeCost = 0;

    if(rate.Rate().getTimeEnabled()) {
      if(rate.Rate().hasTimeMinPrice()) {
        timeCost = rate.Rate().getTimeMinPrice();
        minCost += timeCost;
        sum += timeCost;
      }

      // Ride time arrives in milliseconds and becomes hours before the free hours are taken off:
      // 5400000 ms is 1.5 h, and with 0.5 free, 1 h is rounded and charged.
      double orderTime = Math.max(processor._totalTime.getAfterRide() / 1000.0 / 3600.0
          - rate.Rate().getTimeFree(), 0.0);
      orderTime = roundCustom(orderTime, rate.Rate().getTimeRound(), rate.Rate().getTimeRoundType());
      double timeTimePrice = orderTime * rate.Rate().getTimePrice();
      timeTimePrice = roundCost(timeTimePrice);
      if(timeTimePrice > 0) {
        sum += timeTimePrice;
        timeCost += timeTimePrice;
      }

      // Time mode also charges distance, less a free allowance per charged hour: 12 units over 1 h
      // with 10 free per hour leaves 2 units at the time-mode distance price.
      double orderDistance = processor._pathProcessor.getAfterRide();
      if(orderDistance > 0) {
        orderDistance = toDistanceUnit(orderDistance, rate.Rate().getDistanceMeasure());
        orderDistance -= orderTime * rate.Rate().getTimeFreeDistance();
        orderDistance = roundCustom(orderDistance, rate.Rate().getDistanceRound(),
            rate.Rate().getDistanceRoundType());

        double timeDistCost = orderDistance * rate.Rate().getTimePriceDistance();
        timeDistCost = roundCost(timeDistCost);
        if(timeDistCost > 0) {
          timeCost += timeDistCost;
          sum += timeDistCost;
        }
      }
    }

    // доплата за пробки, если включена
    if(
        rate.Rate().hasJamEnabled()
            && rate.Rate().getJamEnabled()
            && rate.Rate().hasJamTimePrice()
        ) {
      // пробка считается по времени, если не засечена по пути
      cache.setIsByPileupTime(!processor._pileupProcessor.isByPath());

      // Traffic time is in milliseconds and the jam price is per minute, so 120000 ms at 6 per
      // minute gives 120 * 0.1 = 12. This charge is not rounded and is not part of minCost.
      cache.setPileupTime(processor._pileupProcessor.getPileupTimeAfterRide() / 1000.0);
      double priceTraffic = processor._pileupProcessor.getPileupTimeAfterRide() / 1000.0
          * (rate.Rate().getJamTimePrice() / 60.0);

      cache.setPileupCost(priceTraffic);
      sum += priceTraffic;
    }

    // Markups are passed from index 0 on each call rather than from a saved index.
    params.processMarkups(0, order, processor._markupProcessor);
    double markupSum = processor._markupProcessor.getTotal();
    markupSum = roundCost(markupSum);

    sum += markupSum;

    // FULL_COST discounts the whole sum, EXCEPT_MIN only the part above the fixed charges, and any
    // other type gives no discount.
    double discount = 0;
    switch (rate.Rate().getDiscountType()) {
      case FULL_COST:
        discount = sum;
        break;
      case EXCEPT_MIN:
        discount = sum - minCost;
        break;
      default:
        break;
    }

    // округление скидки
    discount = roundCost(discount * order.getDiscount() / 100.0);

    // обрезка цены, чтобы не была < 0 учитывая скидку
    discount = Math.min(discount, sum);

    // A discount that is zero or negative is stored as 0 and nothing is subtracted.
    if(discount > 0) {
      sum -= discount;
    }
    else
      discount = 0;

    // The rate's cost rounding applies only after the discount is taken off.
    sum = roundCustom(sum, rate.Rate().getCostRound(), rate.Rate().getCostRoundType());

    // The main cost stored is the params' origin price, not the computed sum.
    cache.setMainCost(params.getOriginPrice());

    cache.taximeter(processor._totalTime.getBeforeRide(),
        processor._totalTime.getAfterRide(),
        processor._waitTime.getWaitBeforeRide(),
        processor._waitTime.getWaitAfterRide(),
        processor._waitTime.getStopsCountAfterRide(),
        processor._pathProcessor.getBeforeRide(),
        processor._pathProcessor.getAfterRide());

    // The markup total passed here is unrounded, while sum used the rounded one.
    cache.set(sum, processor._markupProcessor.getTotal(), discount,
        processor._totalTime.getAfterRide() / 1000.0,
        processor._waitTime.getWaitAfterRide(),
        processor._pathProcessor.getAfterRide(),
        timeCost,
        distanceCost);
  }

  /**
   * Bundles the processors whose totals reCalc reads. The markup processor is held here but is not
   * among the entries from makeProcessors, so it only receives data through processMarkups.
   */
  class WayPointProcessor extends MultiProcessor {

    private final MarkupProcessor _markupProcessor = new MarkupProcessor();
    private final TotalTimeProcessor _totalTime = new TotalTimeProcessor();
    private final WaitTimeProcessor _waitTime = new WaitTimeProcessor();
    private final PathProcessWithCities _pathProcessor = new PathProcessWithCities();
    private final PileupProcessor _pileupProcessor = new PileupProcessor();

    @Override
    protected IWayPointProcessor[] makeProcessors() {
      return new IWayPointProcessor[]{
          _totalTime,
          _waitTime,
          _pathProcessor,
          _pileupProcessor
      };
    }
  }
}
