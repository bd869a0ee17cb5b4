/*
 * Common view of areas and zones: id, name and statistics lookup.
 */
package rf.taxisoft.driver.android_base.core;

import android.util.SparseArray;

public interface IZone {
    int getId();

    String getName();

    ZoneStatistic getStatistic(SparseArray<ZoneStatistic> statistics);
}
