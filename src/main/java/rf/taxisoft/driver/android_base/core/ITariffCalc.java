/*
 * Recomputes an active order's price from its state.
 */
package rf.taxisoft.driver.android_base.core;

public interface ITariffCalc {
    void reCalc(ActiveOrder context);
}
