/*
 * Reports whether an array holds a given item by reference identity, so an equal but distinct
 * object does not count; a null or empty array gives false.
 */
package rf.taxisoft.driver.android_base.core.utils;

final public class ArrayUtils {

    static public <E> boolean containt(E array[], E item) {
        if (array == null || array.length == 0) {
            return false;
        }
        for (E element : array) {
            if (element == item) {
                return true;
            }
        }
        return false;
    }
}
