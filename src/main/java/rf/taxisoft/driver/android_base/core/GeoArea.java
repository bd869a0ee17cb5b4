/*
 * Wraps a protobuf area as a zone container. Each child zone is stored by its id in a SparseArray
 * and tagged with this area's id. Area statistics are looked up in the same statistics map as
 * zones, under a key derived by ZoneStatistic.makeAreaId rather than the raw id.
 */
package rf.taxisoft.driver.android_base.core;

import android.util.SparseArray;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class GeoArea implements IZone {
    public GeoArea(Objects.Area area) {
        _id = area.getId();
        _name = area.getName();

        _zones = new SparseArray<GeoZone>(area.getZonesCount());
        for(Objects.Zone z : area.getZonesList()) {
            // Each zone gets this area's id. Zones with a repeated id keep only the last one.
            _zones.put(z.getId(), new GeoZone(z, _id));
        }
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public ZoneStatistic getStatistic(SparseArray<ZoneStatistic> statistics) {
        // Null or empty statistics give null rather than a failed lookup.
        if(statistics == null || statistics.size() == 0) {
            return null;
        }

        // Uses the derived area key, not the raw id that GeoZone uses for its own lookup.
        return statistics.get(ZoneStatistic.makeAreaId(getId()));
    }

    public SparseArray<GeoZone> getZones() {
        return _zones;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoArea)) return false;

        GeoArea geoArea = (GeoArea) o;

        if (_id != geoArea._id) return false;
        if (!_name.equals(geoArea._name)) return false;
        return _zones != null ? _zones.equals(geoArea._zones) : geoArea._zones == null;
    }

    @Override
    public int hashCode() {
        int result = _id;
        result = 31 * result + _name.hashCode();
        result = 31 * result + (_zones != null ? _zones.hashCode() : 0);
        return result;
    }

    private String _name;
    private int _id;
    private SparseArray<GeoZone> _zones;
}
