/*
 * Planning is permitted only for status codes 1 and 2.
 */
package rf.taxisoft.driver.android_base.shifts;

public final class ShiftServiceRules {
    private ShiftServiceRules() {}
    public static boolean canPlan(int status) {
        return status == 1 || status == 2;
    }
}
