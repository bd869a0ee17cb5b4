/*
 * Decodes a server push that lists cities, keeping its timestamp and turning each GeoArea into a
 * City keyed by area id in a SparseArray. Both fields are filled only by parse, so the getters
 * return 0 and null until a notification has been decoded.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import android.util.SparseArray;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.City;
import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class CitiesChangedNotification extends NotificationBase {

    private int _timestamp;

    private SparseArray<City> _cities;

    public int getTimestamp() {
        return _timestamp;
    }

    public SparseArray<City> getCities() {
        return _cities;
    }

    @Override
    protected int parse(byte[] buffer) throws InvalidProtocolBufferException {
        Packages.CitiesChangedNotification cities
                = Packages.CitiesChangedNotification.parseFrom(buffer);

        logObj(this, cities);

        _timestamp = cities.getTimestamp();
        // The array gets a capacity equal to the city count, so it need not grow while filling.
        SparseArray<City> cityList = new SparseArray<City>(cities.getCitiesCount());
        for (Objects.GeoArea area : cities.getCitiesList()) {
            // append is fastest when ids arrive in ascending order but still places out-of-order
            // ids correctly; if two areas share an id, the later one replaces the earlier.
            cityList.append(area.getId(), new City(area));
        }

        // The field is replaced in one step once the loop has built the whole array.
        _cities = cityList;

        return cities.getRequestId();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.CitiesChangedNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
