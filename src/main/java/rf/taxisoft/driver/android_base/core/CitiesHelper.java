/*
 * Static helpers tied to the storage that a TaxiCore provides for cities.
 */
package rf.taxisoft.driver.android_base.core;

import android.util.SparseArray;

import rf.taxisoft.driver.android_base.core.Logger.Logger;

class CitiesHelper {
    private static final Logger logger = Logger.getForCurrentClass();
    private static final String KEY_CITIES = "CITIES";
    private static final String KEY_TIMESTAMP = "TIMESTAMP";


    /**
     * Reads the int stored under the timestamp key, passing 0 as the fallback value.
     */
    public static int getCitiesTimestamp(TaxiCore core){
        return core.getStorageForCities().getInt(KEY_TIMESTAMP, 0);
    }
    public static void saveCities(TaxiCore core, SparseArray<City> cities, int timestamp){
    }

    public static SparseArray<City> loadCities(TaxiCore core){
        return new SparseArray<>(0);
    }

}
