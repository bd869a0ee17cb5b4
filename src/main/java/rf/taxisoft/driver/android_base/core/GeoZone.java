/*
 * One zone within an area: its id, its name and the id of the owning area. It reads its statistics
 * from a map keyed by the raw zone id.
 */
package rf.taxisoft.driver.android_base.core;

import android.util.SparseArray;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class GeoZone implements IZone {
    public GeoZone(Objects.Zone z, int areaId) {
        _id = z.getId();
        _name = z.getName();
        _areaId = areaId;
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    public int getAreaId() {
        return _areaId;
    }

    @Override
    public ZoneStatistic getStatistic(SparseArray<ZoneStatistic> statistics) {
        // Null or empty statistics give null.
        if(statistics == null || statistics.size() == 0) {
            return null;
        }
        return statistics.get(getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoZone)) return false;

        GeoZone geoZone = (GeoZone) o;

        // The area id takes part, so zones with the same id in different areas are not equal.
        if (_areaId != geoZone._areaId) return false;
        if (_id != geoZone._id) return false;
        return _name != null ? _name.equals(geoZone._name) : geoZone._name == null;
    }

    @Override
    public int hashCode() {
        int result = _id;
        // Hash includes the same three fields as equals, with a null name contributing 0.
        result = 31 * result + (_name != null ? _name.hashCode() : 0);
        result = 31 * result + _areaId;
        return result;
    }

    private String _name;
    private int _id;
    private int _areaId;
}
