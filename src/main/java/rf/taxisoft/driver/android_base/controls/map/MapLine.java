/*
 * A handle for one drawn polyline, plus the Options builder that describes it before a surface's
 * addLine turns it into a handle.
 */
package rf.taxisoft.driver.android_base.controls.map;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline on the map.
 */
public interface MapLine {

    List<LatLng> getPoints();

    void setPoints(List<LatLng> points);

    int getColor();

    void setColor(int color);

    void setWidth(float width);

    void setZIndex(float z);

    void setVisible(boolean visible);

    boolean isVisible();

    void remove();

    final class Options {
        /**
         * Never null through points(): null becomes a new empty list, which the Google surface
         * still draws by adding a placeholder point.
         */
        public List<LatLng> points = new ArrayList<>();
        /**
         * ARGB, so opaque black.
         */
        public int color = 0xFF000000;
        public float width = 10f;
        public float zIndex;
        public boolean visible = true;

        public Options points(List<LatLng> points) {
            this.points = points == null ? new ArrayList<>() : points;
            return this;
        }

        public Options color(int color) {
            this.color = color;
            return this;
        }

        public Options width(float width) {
            this.width = width;
            return this;
        }

        public Options zIndex(float zIndex) {
            this.zIndex = zIndex;
            return this;
        }

        public Options visible(boolean visible) {
            this.visible = visible;
            return this;
        }
    }
}
