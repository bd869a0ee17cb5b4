/*
 * Compares two lists as unordered collections, and copies the values of a SparseArray into a list.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {
    public static <E> boolean ListItemEquals(List<E> lst1, List<E> lst2) {
        if (lst1 == null) {
            throw new IllegalArgumentException("First list is null");
        }
        if (lst2 == null) {
            throw new IllegalArgumentException("Second list is null");
        }
        // Two empty lists are equal; if only one is empty, they are not.
        if (lst1.isEmpty() || lst2.isEmpty()) {
            return lst1.isEmpty() && lst2.isEmpty();
        }

        if (lst1.size() != lst2.size()) {
            return false;
        }
        // Membership uses equals, so order is ignored and duplicate counts are not checked: [a, a,
        // b] and [a, b, b] compare equal.
        for (E e : lst1) {
            if (!lst2.contains(e)) {
                return false;
            }
        }
        return true;
    }

    public static <E>List<E> ListFromSparseArray(SparseArray<E> arr) {
        List<E> lst = new ArrayList<>(arr.size());
        // A SparseArray's index order is ascending key order; the keys themselves are dropped.
        for (int i = 0; i < arr.size(); i++) {
            lst.add(arr.valueAt(i));
        }
        return lst;
    }
}
