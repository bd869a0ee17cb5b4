/*
 * Asks for the driver's statistics for today. The message carries nothing but the tag as request
 * id, and the reply is decoded as a TodayStatisticsResponse. The constructor takes no arguments,
 * so every instance sends the same payload apart from the tag.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class TodayStatisticsRequest extends RequestWithResponseBase<TodayStatisticsResponse>
{
    public TodayStatisticsRequest()
    {
    }
    @Override
    public Class<TodayStatisticsResponse> getResponseClass() { return TodayStatisticsResponse.class; }
    @Override
    protected Message createMessage(String accessToken, int tag)
    {
        Packages.TodayStatisticsRequest.Builder builder = Packages.TodayStatisticsRequest.newBuilder()
            .setRequestId(tag);
        return builder.build();
    }

    @Override
    public short getOperationCode() { return (short) Packages.TodayStatisticsRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
