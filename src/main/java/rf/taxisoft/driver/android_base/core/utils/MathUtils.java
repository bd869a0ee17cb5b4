/*
 * Null-tolerant equality for boxed Integer and Double values, plus percentage decrease and
 * increase.
 */
package rf.taxisoft.driver.android_base.core.utils;

public class MathUtils {
    /**
     * Two nulls are equal, and a null against a non-null is not, whichever side holds the null.
     */
    public static boolean IntegerEquals(Integer a, Integer b){
        if(a == null && b == null)
            return true;
        if(a != null)
            return  a.equals(b);
        return false;
    }
    public static boolean DoubleEquals(Double a, Double b){
        if(a == null && b == null)
            return true;
        if(a != null)
            return  a.equals(b);
        return false;
    }

    /**
     * For example, minusPercent(200, 15) gives 200 - 0.15 * 200 = 170, and plusPercent(200, 15)
     * gives 230.
     */
    public static double minusPercent(double value, double percent){
        return value - percent / 100.0 * value;
    }
    public static double plusPercent(double value, double percent){
        return value + percent / 100.0 * value;
    }
}
