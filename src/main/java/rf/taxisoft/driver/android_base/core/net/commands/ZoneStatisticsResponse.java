/*
 * Decodes the reply to ZoneStatisticsRequest. parse reads the message, logs it and keeps its list
 * of zone statistics as it is, then returns the request id. getStatistics returns null until parse
 * has run.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ZoneStatisticsResponse extends ResponseBase
{
    private List<Objects.ZoneStatistic> _zoneStatistics;

    public List<Objects.ZoneStatistic> getStatistics() { return _zoneStatistics; }

    @Override
    protected int parse(byte[] msg) throws InvalidProtocolBufferException
    {
        Packages.ZoneStatisticsResponse statistics = Packages.ZoneStatisticsResponse.parseFrom(msg);
        logObj(this, statistics);
        // The stored list is the parsed message's own, which protobuf exposes as unmodifiable, so
        // callers must copy it before adding or removing entries. It is empty, not null, when the
        // reply lists no zones.
        _zoneStatistics = statistics.getStatisticsList();

        return statistics.getRequestId();
    }
    @Override
    public short getOperationCode() {
        return (short) Packages.ZoneStatisticsResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
