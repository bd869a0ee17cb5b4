/*
 * Gives access to the running TaxiCore instance.
 */
package rf.taxisoft.driver.android_base.core;

public interface ITaxiCorePrensenter {
    TaxiCore getCore();
}
