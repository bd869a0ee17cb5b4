/*
 * Decodes the reply to TodayStatisticsRequest into four fields. parse reads the message, logs it
 * and copies rides, distance, time and earned, then returns the request id. Until parse runs, each
 * getter returns 0.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class TodayStatisticsResponse extends ResponseBase
{
    /**
     * parse writes these fields straight from the message with no conversion, so time and distance
     * keep whatever units the server uses.
     */
    private int rides;
    private int time;
    private float distance;
    private float earned;

    public int getRides() { return rides; }
    
    public int getTime() { return time; }
    
    public float getDistance() { return distance; }
    
    public float getEarned() { return earned; }
    
    
    @Override
    public short getOperationCode() { return (short) Packages.TodayStatisticsResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
    @Override
    protected int parse(byte[] msg) throws InvalidProtocolBufferException
    {
        Packages.TodayStatisticsResponse response = Packages.TodayStatisticsResponse.parseFrom(msg);
        logObj(this, response);
        rides = response.getRides();
        distance = response.getDistance();
        time = response.getTime();
        earned = response.getEarned();
        return response.getRequestId();
    }
}
