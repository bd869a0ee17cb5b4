/*
 * Decodes a built route: each protobuf location in the reply is converted back to an Android
 * Location, in order, and the resulting list is wrapped in a Route.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import android.location.Location;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;

import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;

public class BuildRouteResponse extends ResponseBase{
    private Route _route;

    /**
     * Null until parse has run.
     */
    public Route getRoute() {
        return _route;
    }

    @Override
    protected int parse(byte[] bytes) throws InvalidProtocolBufferException {
        Packages.BuildRouteResponse proto = Packages.BuildRouteResponse.parseFrom(bytes);
        logObj(this, proto);
        // The points are collected first and handed to Route in one go; for a reply with three
        // points, the Route receives a three-element list in the same order.
        ArrayList<Location> points = new ArrayList<>(proto.getPointsCount());
        for(Objects.Location location : proto.getPointsList()) {
            points.add(LocationUtils.convertMessagesLocationToLocation(location));
        }
        _route = new Route(points);
        return proto.getRequestId();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.BuildRouteResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();

    }
}
