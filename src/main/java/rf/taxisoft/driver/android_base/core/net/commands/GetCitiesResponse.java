/*
 * Decodes the cities reply into the reply's timestamp and a SparseArray of City objects keyed by
 * each GeoArea id, then returns the reply's request id. Both getters return 0 or null until parse
 * has run.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import android.util.SparseArray;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.City;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetCitiesResponse extends ResponseBase {
    private int _timestamp;
    private SparseArray<City> _cities;

    public int getTimestamp() { return  _timestamp; }

    public SparseArray<City> getCities() { return _cities; }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        final Packages.GetCitiesResponse r = Packages.GetCitiesResponse.parseFrom(data);

        logObj(this, r);

        _timestamp = r.getTimestamp();

        // Capacity comes from the city count. append is cheapest when ids arrive in increasing
        // order and otherwise behaves like put, so a repeated id keeps the last City.
        final SparseArray<City> cities = new SparseArray<>(r.getCitiesCount());

        for (Objects.GeoArea c : r.getCitiesList()) {
            cities.append(c.getId(), new City(c));
        }

        // The field is assigned only after the loop ends, so if a City constructor throws, the
        // previous map stays in place while _timestamp has already changed.
        _cities = cities;

        return r.getRequestId();
    }

    @Override
    public short getOperationCode(){
        return (short)Packages.GetCitiesResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
