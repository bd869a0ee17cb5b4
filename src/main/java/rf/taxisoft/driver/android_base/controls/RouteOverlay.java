/*
 * Draws a Route on an osmdroid map as one stroked polyline. Route locations are converted once
 * into projected coordinates and cached in _points. Each draw first syncs that cache with the
 * route's current size, then converts the cached points to screen pixels and builds a Path,
 * leaving gaps where runs of segments fall outside the visible rectangle. setRoute drops the cache
 * so the next draw rebuilds it, and boundingBox reports the extent of the whole route.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.OverlayWithIW;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeometryMath;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.utils.BoundingBoxE6Ext;

public class RouteOverlay extends OverlayWithIW
{
    protected Paint _paint;
    private Route _route;
    /**
     * Cached projected coordinates of the route, in route order; null means the next draw must
     * rebuild them.
     */
    private ArrayList<Point> _points;
    /**
     * Route size when _points was last synced, compared on each draw to detect points added or
     * removed.
     */
    private int _lastSize = 0;
    /**
     * Bounds of the projected points walked since the last drawn vertex, used to skip off-screen
     * runs before any pixel conversion.
     */
    private final Rect _lineBounds = new Rect();
    private final Path _path = new Path();
    private final Point _tmpPoint1 = new Point();
    private final Point _tmpPoint2 = new Point();

    public RouteOverlay(ResourceProxy pResourceProxy)
    {
        super(pResourceProxy);
        _paint = new Paint();
        _paint.setColor(Color.BLACK);
        _paint.setStrokeWidth(10);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setAntiAlias(true);
        _points = null;
    }

    public RouteOverlay(Context context)
    {
        this(new DefaultResourceProxyImpl(context));
    }

    public void setColor(int color)
    {
        _paint.setColor(color);
    }

	/**
	 * Only clears the cache; nothing is reprojected until the next draw rebuilds _points from the
	 * new route.
	 */
	public void setRoute(Route route)
    {
        _points = null;
        _route = route;
    }

    public Route getRoute()
    {
        return _route;
    }

    /**
     * Brings _points in line with the route: a full rebuild when the cache is null or the route
     * grew, and a trim from the front when it shrank, which keeps the remaining cached points
     * without reprojecting them. A null route leaves the cache untouched.
     */
    private void precomputePoints(Projection projection)
    {
        if (_route != null)
        {
            if (_points == null)
            {
                _points = new ArrayList<Point>(_route.size());
                for (Location location : _route.points())
                {
                    Point screenPoint = new Point();
                    // Coordinates go in as integer microdegrees, truncated by the cast, so
                    // latitude 55.7512345 becomes 55751234.
                    projection.toProjectedPixels((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6), screenPoint);
                    _points.add(screenPoint);
                }
                _lastSize = _route.size();
            }
            else
            {
                if (_lastSize != _route.size())
                {
                    // Growth reprojects every point: _points is set to null so the recursive call
                    // takes the rebuild branch and returns after one pass.
                    if (_lastSize < _route.size())
                    {
                        // size increased
                        _points = null;
                        precomputePoints(projection);
                    }
                    else
                    {
                        // size decreased
                        int change = _lastSize - _route.size();
                        // Example: a cache of 10 and a route of 7 give change 3, so the first
                        // three cached points are removed and 7 remain.
                        _lastSize = _route.size();
                        // trim points from the beggining
                        for (int i = 0; i < change && _points.size() > 0; ++i)
                        {
                            _points.remove(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Skips the shadow pass. The polyline is walked from the last point back to the first, and a
     * run of points is converted to screen pixels only once its accumulated bounds touch the
     * visible rectangle.
     */
    @Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if (shadow)
            return;

        Projection projection = mapView.getProjection();

        precomputePoints(projection);

        if (_points == null)
        {
            return;
        }

        final int size = _points.size();

        if (size < 2)
        {
            // nothing to paint
            return;
        }

        // Visible area in projected pixels
        final BoundingBoxE6 boundingBox = projection.getBoundingBox();
        final Point leftTop = projection.toProjectedPixels(boundingBox.getLatNorthE6(), boundingBox.getLonWestE6(), null);
        final Point rightBottom = projection.toProjectedPixels(boundingBox.getLatSouthE6(), boundingBox.getLonEastE6(), null);
        final Rect screenRect = new Rect(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y); // Rect uses (left,top,right,bottom)
        // On a rotated map the rectangle is widened to the axis-aligned box around the rotated
        // view, so segments near its corners are not dropped.
        if (mapView.getMapOrientation() != 0)
            GeometryMath.getBoundingBoxForRotatatedRectangle(screenRect, mapView.getMapOrientation(), screenRect);

        _path.rewind();

        {
            Point previousProjectedPoint = _points.get(size - 1);

            // Quick test to eliminate planes outside of view:
            _lineBounds.set(previousProjectedPoint.x, previousProjectedPoint.y, previousProjectedPoint.x, previousProjectedPoint.y);

            Point tempPoint1 = null;

            for (int i = size - 2; i >= 0; i--)
            {
                Point currentProjectedPoint = _points.get(i);

                // Update the segment bounds:
                _lineBounds.union(currentProjectedPoint.x, currentProjectedPoint.y);

                // If the segment bounds don't intersect the screen bounds, create a hole between the two path
                // segments:
                if (!Rect.intersects(screenRect, _lineBounds))
                {
                    // Segment is offscreen
                    previousProjectedPoint = currentProjectedPoint;
                    // Clearing tempPoint1 makes the next visible segment start with a moveTo, so
                    // the path leaves a gap instead of a line across the skipped region.
                    tempPoint1 = null;

                    // Created a "hole" to leave next pixel moveTo
                    continue;
                }

                // At least a portion of the segment is on screen
                if (tempPoint1 == null)
                {
                    // Restore the "hole"
                    tempPoint1 = projection.toPixelsFromProjected(previousProjectedPoint, _tmpPoint1);
                    _path.moveTo(tempPoint1.x, tempPoint1.y);
                }

                // Draw connection between previous and current projected points
                Point tempPoint2 = projection.toPixelsFromProjected(currentProjectedPoint, _tmpPoint2);
                // Make sure that lines; 1px in dimension are drawn:
                if (Math.abs(tempPoint2.x - tempPoint1.x) + Math.abs(tempPoint2.y - tempPoint1.y) > 1)
                {
                    // Add a line from previous point to this point:
                    _path.lineTo(tempPoint2.x, tempPoint2.y);
                    // Shift temporary point 2 to temporary point 1:
                    tempPoint1.x = tempPoint2.x;
                    // Only reached when the x plus y screen distance exceeds 1 px; otherwise the
                    // point is dropped, tempPoint1 stays at the last drawn vertex and _lineBounds
                    // keeps growing from it.
                    tempPoint1.y = tempPoint2.y;

                    // Reset segment bounds:
                    _lineBounds.set(currentProjectedPoint.x, currentProjectedPoint.y, currentProjectedPoint.x, currentProjectedPoint.y);
                    previousProjectedPoint = currentProjectedPoint;
                }
            }

            canvas.drawPath(_path, _paint);
        }
    }

    /**
     * Extent of every route location regardless of the visible area, or null when no route is set.
     */
    public BoundingBoxE6 boundingBox()
    {
        if (_route == null)
        {
            return null;
        }
        return BoundingBoxE6Ext.fromLocations(_route.points());
    }
}
