/*
 * Asks for per-zone statistics with a message that holds nothing but the tag as request id; the
 * reply is decoded as a ZoneStatisticsResponse. The class has no fields, so instances differ only
 * in the tag passed to createMessage.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ZoneStatisticsRequest extends RequestWithResponseBase<ZoneStatisticsResponse>
{
    @Override
    protected Message createMessage(String accessToken, int tag)
    {
        Packages.ZoneStatisticsRequest.Builder builder = Packages.ZoneStatisticsRequest.newBuilder()
            .setRequestId(tag);
        return builder.build();
    }
    @Override
    public short getOperationCode() {
        return (short) Packages.ZoneStatisticsRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    public Class<ZoneStatisticsResponse> getResponseClass() { return ZoneStatisticsResponse.class; }
}
