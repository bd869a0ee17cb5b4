/*
 * Bit flags packed into an order's type: bit 0 marks the driver's own order, bit 1 a preliminary
 * one and bit 2 a cashless one. Free means bit 0 is absent, so type 3 is an own preliminary order
 * and type 2 a free preliminary one.
 */
package rf.taxisoft.driver.android_base.core;

public class OrderTypes {

    /**
     * Zero sets no bit; isFree tests for a missing MY bit rather than equality with this value.
     */
    public static final int ORDER_TYPE_FREE = 0;
    public static final int ORDER_TYPE_MY = 1;
    public static final int ORDER_TYPE_PRELIMINARY = 1 << 1;
    public static final int ORDER_TYPE_CASHLESS = 1 << 2;

    public static boolean isFree(int type) {
        return  !isMy(type);
    }

    public static boolean isMyPreliminary(int type) {
        return  isMy(type) && isPreliminary(type);
    }

    public static boolean isFreePreliminary(int type) {
        return isFree(type) && isPreliminary(type);
    }

    public static boolean isCashless(int type) {
        return (type & ORDER_TYPE_CASHLESS) == ORDER_TYPE_CASHLESS;
    }

    public static boolean isMy(int type) {
        return (type & ORDER_TYPE_MY) == ORDER_TYPE_MY;
    }

    public static boolean isPreliminary(int type) {
        return (type & ORDER_TYPE_PRELIMINARY) == ORDER_TYPE_PRELIMINARY;
    }

    public static int makeMy(int type) {
        return type | ORDER_TYPE_MY;
    }

}
