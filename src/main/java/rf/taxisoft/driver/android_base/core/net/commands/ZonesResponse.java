/*
 * Decodes a protobuf zone response into geographic areas keyed by area id and returns the request
 * id it answers. parse fills the map that getAreas returns, so getAreas gives null until parse has
 * run.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import android.util.SparseArray;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.GeoArea;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ZonesResponse extends ResponseBase {
    private SparseArray<GeoArea> _areas;
    public SparseArray<GeoArea> getAreas(){
        return _areas;
    }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {

        Packages.ZoneResponse pkg = Packages.ZoneResponse.parseFrom(data);

        logObj(this, pkg);

        _areas = new SparseArray<>(pkg.getAreasCount());
        for (Objects.Area g : pkg.getAreasList()){
            // If an id repeats in the list, put replaces the earlier area, so the last area with
            // that id is kept.
            _areas.put(g.getId(), new GeoArea(g));
        }

        return pkg.getRequestId();
    }

    @Override
    public short getOperationCode() {
        // The code is the number of the objectTypeId option on the ZoneResponse descriptor,
        // narrowed to short.
        return (short)Packages.ZoneResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
