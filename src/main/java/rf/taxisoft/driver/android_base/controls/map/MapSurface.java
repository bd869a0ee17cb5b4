package rf.taxisoft.driver.android_base.controls.map;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * What the rest of the app may ask of the map, independent of the
 * provider behind it.
 */
public interface MapSurface {

    interface Listener {
        void onGesture();

        void onIdle();

        void onMapClick();

        void onMove();

        /**
         * Return true when the click is handled, so the provider's default reaction is skipped.
         */
        boolean onPinClick(MapPin pin);
    }

    /** Provider id - see {@link MapProviders}. */
    String provider();

    /** Whether this surface draws the provider's logo itself. */
    boolean hasLogo();

    void setListener(Listener listener);

    MapPin addPin(MapPin.Options options);

    MapLine addLine(MapLine.Options options);

    /** Drop everything the surface put on the map. */
    void clear();

    LatLng target();

    float bearing();

    void moveTo(LatLng at, float zoom);

    /**
     * Zero or a negative duration leaves the animation length to the provider.
     */
    void animateTo(LatLng at, float zoom, float tilt, float bearing, int durationMs);

    void fit(LatLngBounds bounds, int padding, boolean animate);

    /** Screen position of a coordinate. */
    Point toScreen(LatLng at);

    /** Top/bottom padding of the map. */
    void setPadding(int top, int bottom);

    /** The attribution line for the backdrop showing right now, or null. */
    String attribution();

    /** Re-decide the backdrop after the offline maps changed. */
    void offlineChanged();

    /**
     * Afterwards no listener callbacks are delivered.
     */
    void destroy();
}
