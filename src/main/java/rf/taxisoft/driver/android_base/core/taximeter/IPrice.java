/*
 * Read-only view of a computed price: figures for cost, time, distance, waiting, pileup and
 * in-city or out-of-city path, flags for the charging mode, and a text log. PriceCache in this
 * package implements it over a keyed map.
 */
package rf.taxisoft.driver.android_base.core.taximeter;

public interface IPrice {
    double getCost();

    double getTime();

    double getWaitTime();

    double getDistance();

    double getPathCost();

    double getWaitCost();

    double getMarkupCost();

    double getDiscountSum();

    double getWaitBeforeRide();
    double getWaitAfterRide();
    double getWaitBeforeRideCost();
    double getWaitAfterRideCost();
    double getTotalTimeBeforeRide();
    double getTotalTimeAfterRide();
    double getTotalPathBeforeRide();
    double getTotalPathAfterRide();
    int getStopCountAfterRide();

    boolean isByTime();

    double getTimeCost();

    String log();

    boolean isByPileupTime();
    double getPileupTime();
    double getPileupCost();

    double getMainCost();

    boolean isSupportOutOfCity();
    double getPathInCity();
    double getPathInCityCost();
    double getPathOutOfCity();
    double getPathOutOfCityCost();
}
