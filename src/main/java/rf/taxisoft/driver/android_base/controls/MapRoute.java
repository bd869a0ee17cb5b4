/*
 * Draws a Route on a map as a coloured line, with an optional wider outline line beneath it. init
 * receives the line objects and styles them. setRoute then converts the route's Location points to
 * LatLng and shows or hides both lines. bounds and mergedBounds derive camera bounds from the
 * points the lines currently hold. init has to run before setRoute for anything to be drawn.
 */
package rf.taxisoft.driver.android_base.controls;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.controls.map.GoogleSurface;
import rf.taxisoft.driver.android_base.controls.map.MapLine;
import rf.taxisoft.driver.android_base.core.Route;

public class MapRoute {
    private Route _route;
    private MapLine _polyline;
    private MapLine _under;
    private final int _color;
    /**
     * Outline colour; 0 means no outline line is kept.
     */
    private final int _outline;

    public MapRoute(int color){
        this(color, 0);
    }

    public MapRoute(int color, int outline){
        _color = color;
        _outline = outline;
    }

    public void init(Polyline polyline) {
        // Wraps a Google Maps Polyline with no outline line.
        init(new GoogleSurface.Line(polyline), null);
    }

    public void init(MapLine polyline, MapLine under) {
        _polyline = polyline;
        _polyline.setColor(_color);
        _polyline.setWidth(10f);
        // An outline line is kept only with a nonzero outline colour; if colour is 0 and a line
        // was passed, it is removed from the map and _under stays null.
        _under = _outline == 0 ? null : under;
        if(_under == null && under != null) under.remove();

        if(_under != null) {
            // Z indices keep the main line (1) above the outline (0.5); at widths 16 and 10 the
            // outline shows 3 px on each side.
            _polyline.setZIndex(1);
            _under.setColor(_outline);
            _under.setWidth(16);
            _under.setZIndex(0.5f);
        }
    }

    public Route getRoute() {
        return _route;
    }

    public LatLngBounds bounds() {
        // Precondition: init has run and the line holds at least one point, since
        // LatLngBounds.Builder.build throws when nothing was included.
        LatLngBounds.Builder b = LatLngBounds.builder();

        for (LatLng point : _polyline.getPoints()){
            b.include(point);
        }

        return b.build();
    }

    public void setRoute(Route route) {
        // Without a line the route is only stored; init does not draw it afterwards, so setRoute
        // has to follow init to show the route.
        _route = route;
        if(_polyline != null) {
            if (_route == null){
                _polyline.setVisible(false);
                if(_under != null)
                    _under.setVisible(false);
            } else {
                List<LatLng> points = convert(_route.points());
                _polyline.setPoints(points);
                _polyline.setVisible(true);
                if(_under != null){
                    // The outline gets the same point list, so it traces the main line exactly.
                    _under.setPoints(points);
                    _under.setVisible(true);
                }
            }
        }
    }

    private List<LatLng> convert(List<Location> path) {
        // Only latitude and longitude are carried over; the other Location fields are dropped.
        List<LatLng> ll = new ArrayList<>(path.size());
        for (Location l : path)
            ll.add(new LatLng(l.getLatitude(), l.getLongitude()));

        return ll;
    }

    /**
     * A route contributes the points of its line only when it has both a Route and a line. The
     * result is null when no point was included, which avoids build() throwing.
     */
    public static LatLngBounds mergedBounds(MapRoute first, MapRoute second){
        LatLngBounds.Builder b = LatLngBounds.builder();
        boolean valid = false;

        // A route whose Route is null is skipped even though its hidden line may still hold
        // earlier points.
        if(first != null && first.getRoute() != null && first._polyline != null) {
            for (LatLng point : first._polyline.getPoints()){
                b.include(point);
                valid = true;
            }
        }

        if(second != null && second.getRoute() != null && second._polyline != null) {
            for (LatLng point : second._polyline.getPoints()){
                b.include(point);
                valid = true;
            }
        }


        return valid? b.build(): null;
    }
}
