/*
 * Keeps an ordered list of locations and its total path length, which is computed on first request
 * and then cached. Trimming points from the front adjusts the cached length instead of recomputing
 * it.
 */
package rf.taxisoft.driver.android_base.core;

import android.location.Location;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.utils.LocationUtils;

public class Route {
    /**
     * Marks the length as not yet computed.
     */
    private static final float NO_DIST = -1.0f;

    private final LinkedList<Location> _points;
    private float _distance = NO_DIST;

    public Route(List<Location> points) {
        _points = new LinkedList<>(points);
    }

    public Route(Location[] points) {
        this(Arrays.asList(points));
    }

    public int size() {
        return _points.size();
    }

    public List<Location> points() {
        return _points;
    }

    /**
     * Removes up to count points from the front, subtracting the removed segments plus the link to
     * the new first point. For A, B, C with AB 100 and BC 50 the length is 150, and removing one
     * point leaves 50. A length not yet computed is left alone.
     */
    public void remove(int count) {
        if (0 == count) {
            return;
        }
        Location lp = null;
        float dist = 0.0f;
        int i = 0;
        while (i < count && _points.size() > 0) {
            Location ll = _points.remove();
            i++;
            if (NO_DIST != _distance && null != lp) {
                dist += LocationUtils.getDistanceInMeters(lp, ll);
            }
            lp = ll;
        }
        if (NO_DIST != _distance) {
            if (_points.size() > 0) {
                dist += LocationUtils.getDistanceInMeters(lp, _points.element());
            }
            _distance -= dist;
        }
    }

    public float distance() {
        if (NO_DIST == _distance) {
            _distance = calcDistance();
        }
        return _distance;
    }

    private float calcDistance() {
        float dist = 0.0f;
        Location lp = null;
        for (Location l : _points) {
            if (null != lp) {
                dist += LocationUtils.getDistanceInMeters(lp, l);
            }
            lp = l;
        }
        return dist;
    }

}
