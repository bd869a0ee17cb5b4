/*
 * Asks the server to build a route through a sequence of points. The Android locations given at
 * construction are converted one by one into protobuf locations in array order, and
 * BuildRouteResponse decodes the result.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import android.location.Location;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;

public class BuildRouteRequest extends RequestWithResponseBase<BuildRouteResponse>{
    private final Location[] _points;

    /**
     * The array is kept by reference, so any change made to it before the message is built shows
     * up in the message.
     */
    public BuildRouteRequest(Location[] points) {
        _points = points;
    }

    @Override
    public Class<BuildRouteResponse> getResponseClass() {
        return BuildRouteResponse.class;
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.BuildRouteRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected Message createMessage(String sessionId, int requestId) {
        Packages.BuildRouteRequest.Builder builder = Packages.BuildRouteRequest.newBuilder().setRequestId(requestId);
        // An empty array yields a message with no points, and a null array fails here with a
        // NullPointerException.
        for(Location location : _points) {
            builder.addPoints(LocationUtils.convertLocationToMessagesLocation(location));
        }
        return builder.build();
    }
}
