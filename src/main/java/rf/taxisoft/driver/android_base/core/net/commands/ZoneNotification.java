/*
 * Decodes a pushed list of zones into a SparseArray keyed by area id, wrapping each protobuf area
 * in a GeoArea so callers can look zones up by id. Each parse builds a fresh array, replacing
 * whatever an earlier call stored.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import android.util.SparseArray;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.GeoArea;
import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ZoneNotification extends NotificationBase
{
    private SparseArray<GeoArea> _areas;
    public SparseArray<GeoArea> getAreas() { return _areas; }
    @Override
    protected int parse(byte[] msg) throws InvalidProtocolBufferException
    {
        Packages.ZoneNotification response = Packages.ZoneNotification.parseFrom(msg);
        logObj(this, response);
        _areas = new SparseArray<>(response.getAreasCount());
        // put replaces entries with equal keys. If two areas share id 5, only the later one in the
        // message stays, and the array then holds fewer entries than getAreasCount.
        for (Objects.Area area : response.getAreasList())
            _areas.put(area.getId(), new GeoArea(area));

        return response.getRequestId();
    }

    @Override
    public short getOperationCode() { return (short) Packages.ZoneNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
