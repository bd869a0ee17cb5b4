/*
 * Back-action hook returning a boolean; INavigationItem implements it but leaves handleBack to
 * subclasses.
 */
package rf.taxisoft.driver.android_base;

public interface IBackHandler {
  boolean handleBack();
}
