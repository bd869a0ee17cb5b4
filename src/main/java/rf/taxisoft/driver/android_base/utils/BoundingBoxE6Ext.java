/*
 * Builds and combines osmdroid BoundingBoxE6 boxes in integer microdegrees: a box around a list of
 * locations, the union of two boxes, and a containment test.
 */
package rf.taxisoft.driver.android_base.utils;

import android.location.Location;

import java.util.List;

import org.osmdroid.util.BoundingBoxE6;

public class BoundingBoxE6Ext {
    public static BoundingBoxE6 fromLocations(List<Location> locations) {
        int latNorthE6 = Integer.MIN_VALUE;
        int lonWestE6 = Integer.MAX_VALUE;
        int latSouthE6 = Integer.MAX_VALUE;
        int lonEastE6 = Integer.MIN_VALUE;


        for (Location location : locations) {
            // Scales degrees by one million and casts toward zero; for example, latitude 55.75
            // becomes 55750000.
            int latE6 = (int) (location.getLatitude() * 1E6);
            int lonE6 = (int) (location.getLongitude() * 1E6);

            latNorthE6 = Math.max(latNorthE6, latE6);
            lonWestE6 = Math.min(lonWestE6, lonE6);
            latSouthE6 = Math.min(latSouthE6, latE6);
            lonEastE6 = Math.max(lonEastE6, lonE6);
        }

        // The constructor takes north, east, south and west in that order.
        return new BoundingBoxE6(latNorthE6, lonEastE6, latSouthE6, lonWestE6);
    }

    /**
     * If exactly one box is null, the other box object itself is returned; if both are null, the
     * result is null.
     */
    public static BoundingBoxE6 merge(BoundingBoxE6 box1, BoundingBoxE6 box2) {
        if (null == box1 && null == box2) {
            return null;
        }

        if (null == box1) {
            return box2;
        }

        if (null == box2) {
            return box1;
        }

        int latNorth = Math.max(box1.getLatNorthE6(), box2.getLatNorthE6());
        int latSouth = Math.min(box1.getLatSouthE6(), box2.getLatSouthE6());
        int lonWest = Math.min(box1.getLonWestE6(), box2.getLonWestE6());
        int lonEast = Math.max(box1.getLonEastE6(), box2.getLonEastE6());

        return new BoundingBoxE6(latNorth, lonEast, latSouth, lonWest);
    }

    public static boolean contains(BoundingBoxE6 outer, BoundingBoxE6 inner) {
        // Every comparison is strict, so an inner box that equals outer or touches one of its
        // edges gives false.
        return outer.getLatNorthE6() > inner.getLatNorthE6()
                && outer.getLatSouthE6() < inner.getLatSouthE6()
                && outer.getLonEastE6() > inner.getLonEastE6()
                && outer.getLonWestE6() < inner.getLonWestE6();
    }
}
