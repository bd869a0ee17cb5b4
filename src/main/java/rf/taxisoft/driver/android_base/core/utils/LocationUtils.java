/*
 * Converts between Android Location objects and the protobuf Objects.Location message, writes
 * locations to a pipe-separated string and parses them back, compares two locations field by field
 * and measures the distance between them. The protobuf message carries time in whole seconds,
 * while Location uses milliseconds, so both converters scale by 1000. LocationToString and
 * parseFromString form a pair: the string holds latitude, longitude, altitude, bearing, speed and
 * time in that order, with "0" standing for a missing optional field. getDistanceInMeters calls
 * isLocationsEquals first, so identical points return 0 without any trigonometry.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.location.Location;

import java.util.List;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public class LocationUtils {
    /**
     * Provider name given to each Location made through createLocation, which both the protobuf
     * converter and parseFromString use.
     */
    public static final String APP_LOCATION_PROVIDER = "TaxiSoftApp";
    public static Location createLocation(){
        return new Location(APP_LOCATION_PROVIDER);
    }
    public static Location convertMessagesLocationToLocation(Objects.Location src){
        Location loc = LocationUtils.createLocation();
        loc.setLatitude(src.getLatitude());
        loc.setLongitude(src.getLongitude());
        if(src.hasAltitude())
            loc.setAltitude(src.getAltitude());
        if(src.hasBearing())
            loc.setBearing(src.getBearing());
        if(src.hasSpeed())
            loc.setSpeed(src.getSpeed());
        if(src.hasTime())
            loc.setTime(src.getTime() * 1000L);
        return loc;
    }
    public static Objects.Location convertLocationToMessagesLocation(Location src){
        Objects.Location.Builder b = Objects.Location.newBuilder();
        b.setLatitude(src.getLatitude());
        b.setLongitude(src.getLongitude());
        if(src.hasAltitude())
            b.setAltitude(src.getAltitude());
        if(src.hasBearing())
            b.setBearing(src.getBearing());
        if(src.hasSpeed())
            b.setSpeed(src.getSpeed());
        // A time of 0 is treated as unset and left out of the message; otherwise milliseconds are
        // truncated to whole seconds, so 90,999 ms is sent as 90.
        if(src.getTime() > 0)
            b.setTime((int)(src.getTime() / 1000));
        return b.build();
    }
    /**
     * Produces "lat|lon|alt|bearing|speed|time". Absent optional fields are written as "0", which
     * parseFromString reads back as absent. A null location gives "NULL", which parseFromString
     * turns back into null.
     */
    public static String LocationToString(Location location){
        if(location == null)
            return "NULL";
        StringBuilder sb = new StringBuilder();

        sb.append(Double.toString(location.getLatitude()));
        sb.append("|");
        sb.append(Double.toString(location.getLongitude()));
        sb.append("|");
        if(location.hasAltitude())
            sb.append(Double.toString(location.getAltitude()));
        else
            sb.append("0");
        sb.append("|");
        if(location.hasBearing())
            sb.append(Float.toString(location.getBearing()));
        else
            sb.append("0");
        sb.append("|");
        if(location.hasSpeed())
            sb.append(Float.toString(location.getSpeed()));
        else
            sb.append("0");
        sb.append("|");
        sb.append(Long.toString(location.getTime()));
        return sb.toString();
    }
    public static Location parseFromString(String value){
        if(value == null || value.isEmpty() || value.equals("NULL"))
            return null;
        List<String> s = StringUtils.splitString(value,"|");
        // Fewer than six fields yields null. Any fields after the sixth are ignored.
        if(s.size() < 6)
            return null;
        Location loc = createLocation();
        double d = TryParsers.parseDouble(s.get(0),0);
        // A latitude that parses to 0 rejects the whole string, and 0 is also the default passed
        // to the parser. The same holds for longitude, so a point on the equator or the prime
        // meridian does not survive a round trip.
        if(d == 0)
            return null;
        loc.setLatitude(d);
        d = TryParsers.parseDouble(s.get(1),0);
        if(d == 0)
            return null;
        loc.setLongitude(d);
        d = TryParsers.parseDouble(s.get(2),0);
        // A zero altitude, bearing or speed is left unset, which matches the "0" placeholders that
        // LocationToString writes for absent fields.
        if(d != 0)
            loc.setAltitude(d);
        float f = TryParsers.parseFloat(s.get(3),0);
        if(f != 0)
            loc.setBearing(f);
        f = TryParsers.parseFloat(s.get(4),0);
        if(f != 0)
            loc.setSpeed(f);
        long l = TryParsers.parseLong(s.get(5),0);
        // Time is set even when it is 0.
        loc.setTime(l);
        return loc;

    }
    /**
     * Two nulls are equal, and a single null is not. Coordinates are compared exactly. Time counts
     * only when checkTime is true. For speed, bearing, altitude and accuracy, the values are
     * compared when both sides have them; otherwise the locations differ only if just one side has
     * the field.
     */
    public static boolean isLocationsEquals(Location l1, Location l2, boolean checkTime){
        if(l1 != null && l2 != null){
            if(l1.equals(l2)){
                return true;
            }
            if(l1.getLatitude() != l2.getLatitude())
                return false;
            if(l1.getLongitude() != l2.getLongitude())
                return false;
            if(checkTime && l1.getTime() != l2.getTime())
                return  false;
            if(l1.hasSpeed() && l2.hasSpeed() ? l1.getSpeed() != l2.getSpeed() : l1.hasSpeed() != l2.hasSpeed())
                return false;
            if(l1.hasBearing() && l2.hasBearing() ? l1.getBearing() != l2.getBearing() : l1.hasBearing() != l2.hasBearing())
                return false;
            if(l1.hasAltitude() && l2.hasAltitude() ? l1.getAltitude() != l2.getAltitude() : l1.hasAltitude() != l2.hasAltitude())
                return false;
            if(l1.hasAccuracy() && l2.hasAccuracy() ? l1.getAccuracy() != l2.getAccuracy() : l1.hasAccuracy() != l2.hasAccuracy())
                return false;
            return true;
        }
        if(l1 == null && l2 == null)
            return true;
        return false;
    }
    /**
     * Degrees-to-radians factor, equal to pi/180.
     */
    final static double deg2rad = 0.017453292519943295;
    /**
     * Clamps the value to [-1, 1]. For very close points, rounding can push the cosine sum
     * slightly past 1, and acos would then return NaN.
     */
    private static double acosMinMaxFilter(final double value){
        return Math.min(1,Math.max(-1,value));
    }
    /**
     Вычисляет расстояние между 2 геоточками

     @param loc1 Location
     точка 1
     @param loc2 Location
     точка 2
     @return float
     кол-во метров
     @throws IllegalArgumentException loc1 = null или loc2 = null
     */
    public static float getDistanceInMeters(Location loc1, Location loc2){
        if(loc1 == null || loc2 == null)
            throw new IllegalArgumentException("Argument is null");
        if(isLocationsEquals(loc1,loc2,false))
            return 0;

        // Uses the spherical law of cosines. The central angle is turned into degrees, then
        // multiplied by 60 arc-minutes (nautical miles) and by 1852 metres each, so one degree of
        // arc is 111,120 m.
        return  (float)(acos(acosMinMaxFilter(sin(loc1.getLatitude()* deg2rad) * sin(loc2.getLatitude()* deg2rad) + cos(loc1.getLatitude()* deg2rad) * cos(loc2.getLatitude()* deg2rad) * cos((loc2.getLongitude()* deg2rad) - (loc1.getLongitude()* deg2rad))))/deg2rad*60*1852);
    }

    public static boolean isLocationEmpty(Location loc){
        if(loc == null)
            return true;
        // A location counts as empty when either coordinate is exactly 0, the same rule
        // parseFromString uses to reject input.
        return loc.getLatitude() == 0 || loc.getLongitude() == 0;
    }
}
