/*
 * Adapts a GoogleMap to the provider-neutral MapSurface contract. The constructor wipes the map,
 * re-attaches the offline overlay, turns off the zoom buttons and the map toolbar, and routes
 * camera, click and marker events to one replaceable Listener. Pins and lines wrap Google markers
 * and polylines, and each marker carries its Pin as its tag so a click maps back to the handle.
 * After every camera stop the style is decided again: while the offline map covers the camera
 * target, Google's labels are hidden (on top of the night style when night mode is on), and
 * attribution() reports the offline map's credit.
 */
package rf.taxisoft.driver.android_base.controls.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.MapStyle;
import rf.taxisoft.driver.android_base.offline.OfflineMap;

/**
 * Map surface backed by Google Maps.
 */
public final class GoogleSurface implements MapSurface {

    /** Style rules that hide all map labels; appended to the night style when needed. */
    private static final String NO_LABELS =
        "[{\"elementType\":\"labels\",\"stylers\":[{\"visibility\":\"off\"}]}]";

    private final GoogleMap map;
    private final Context context;
    /**
     * Read once at construction, so a change of night mode only takes effect on a new surface.
     */
    private final boolean night;
    /**
     * One descriptor per bitmap, so giving the same bitmap to many pins builds it once; the weak
     * keys let an entry go once its bitmap is no longer referenced elsewhere.
     */
    private final Map<Bitmap, BitmapDescriptor> icons = new WeakHashMap<>();
    /**
     * While null, events are dropped; destroy() sets it back to null.
     */
    private Listener listener;

    /** Last decision pushed to the map, so the style is only reassigned when coverage changes. */
    private Boolean offlineStyled;

    public GoogleSurface(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
        this.night = MapStyle.night(context);

        // The map is cleared before the offline overlay is attached, so the overlay is not wiped;
        // clear() keeps the same order.
        map.clear();
        OfflineMap.get(context).attach(map);

        UiSettings ui = map.getUiSettings();
        ui.setZoomControlsEnabled(false);
        ui.setMapToolbarEnabled(false);

        // Only moves started by a finger count as gestures; camera moves from moveTo, animateTo or
        // fit never raise onGesture.
        map.setOnCameraMoveStartedListener(reason -> {
            if (reason == GoogleMap.OnCameraMoveStartedListener
                    .REASON_GESTURE && listener != null) {
                listener.onGesture();
            }
        });
        map.setOnCameraMoveListener(() -> {
            if (listener != null) {
                listener.onMove();
            }
        });
        // The style is decided before onIdle runs, so a listener reading attribution() sees the
        // decision for the new camera position.
        map.setOnCameraIdleListener(() -> {
            updateOfflineStyle();
            if (listener != null) {
                listener.onIdle();
            }
        });
        map.setOnMapClickListener(pos -> {
            if (listener != null) {
                listener.onMapClick();
            }
        });
        // Returning true marks the click as consumed. False, when there is no listener, the marker
        // carries no Pin or onPinClick declines, lets the map apply its default marker behaviour.
        map.setOnMarkerClickListener(marker -> {
            Object tag = marker.getTag();
            return listener != null && tag instanceof Pin
                    && listener.onPinClick((Pin) tag);
        });

        // Decides the first style at once instead of waiting for the first camera idle.
        updateOfflineStyle();
    }

    /** The underlying provider map, for provider-specific behaviour. */
    public GoogleMap google() {
        return map;
    }

    @Override
    public String provider() {
        return MapProviders.GOOGLE;
    }

    @Override
    public boolean hasLogo() {
        return true;
    }

    @Override
    public void setListener(Listener l) {
        this.listener = l;
    }

    @Override
    public MapPin addPin(MapPin.Options o) {
        // The icon is applied after creation through the descriptor cache, and only when one is
        // given.
        Marker marker =
                map.addMarker(new MarkerOptions()
                        .position(o.at)
                        .anchor(o.anchorU, o.anchorV)
                        .flat(o.flat)
                        .rotation(o.rotation)
                        .zIndex(o.zIndex)
                        .alpha(o.alpha)
                        .visible(o.visible)
                        .title(o.title));
        // A null marker yields a null pin, so callers must check the result.
        if (marker == null) {
            return null;
        }
        Pin pin = new Pin(marker);
        // The marker's tag holds the Pin for the click listener, while the caller's own tag lives
        // in Pin.tag, so the two never overwrite each other.
        marker.setTag(pin);
        if (o.icon != null) {
            pin.setIcon(o.icon);
        }
        return pin;
    }

    @Override
    public MapLine addLine(MapLine.Options o) {
        PolylineOptions options = new PolylineOptions()
                .color(o.color)
                .width(o.width)
                .zIndex(o.zIndex)
                .visible(o.visible)
                .jointType(com.google.android.gms.maps.model.JointType.ROUND)
                .geodesic(false)
                .clickable(false);
        if (o.points.isEmpty()) {
            // A placeholder point keeps the polyline non-empty.
            options.add(new LatLng(0, 0));
        } else {
            options.addAll(o.points);
        }
        // Every polyline gets round joints, straight rather than geodesic segments and no click
        // events, whatever the options say.
        return new Line(map.addPolyline(options));
    }

    @Override
    public void clear() {
        map.clear();
        // Re-attach the offline overlay after clearing.
        OfflineMap.get(context).attach(map);
    }

    @Override
    public LatLng target() {
        return map.getCameraPosition().target;
    }

    @Override
    public float bearing() {
        return map.getCameraPosition().bearing;
    }

    @Override
    public void moveTo(LatLng at, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(at, zoom));
    }

    @Override
    public void animateTo(LatLng at, float zoom, float tilt, float bearing, int durationMs) {
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(
                new CameraPosition(at, zoom, tilt, bearing));
        // A zero or negative duration falls back to the map's default animation length.
        if (durationMs > 0) {
            map.animateCamera(update, durationMs, null);
        } else {
            map.animateCamera(update);
        }
    }

    @Override
    public void fit(LatLngBounds bounds, int padding, boolean animate) {
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    @Override
    public Point toScreen(LatLng at) {
        return map.getProjection().toScreenLocation(at);
    }

    @Override
    public void setPadding(int top, int bottom) {
        // Left and right padding are always zero.
        map.setPadding(0, top, 0, bottom);
    }

    @Override
    public String attribution() {
        // Non-null only while the last decision hid labels because the offline map covers the
        // camera target.
        return Boolean.TRUE.equals(offlineStyled)
                ? context.getString(R.string.offline_map_attribution)
                : null;
    }

    @Override
    public void offlineChanged() {
        // Forgetting the last decision forces the style to be applied again even when coverage is
        // unchanged, so new offline data is reflected at once.
        offlineStyled = null;
        updateOfflineStyle();
    }

    @Override
    public void destroy() {
        // Only detaches the listener; the map callbacks stay installed, and a camera idle still
        // decides the style.
        listener = null;
    }

    // ----------------- offline base --------------------------------------

    /**
     * Hide Google's own labels while the offline map covers the camera
     * target; outside the coverage only the night style (if any) applies.
     */
    private void updateOfflineStyle() {
        // Coverage is tested at the camera target only, not across the whole visible area.
        LatLng c = map.getCameraPosition().target;
        boolean covered = OfflineMap.get(context).covers(c.latitude, c.longitude);
        // The boxed Boolean is unboxed for the comparison; null means no decision has been made
        // yet, so the style is applied.
        if (offlineStyled != null && offlineStyled == covered) {
            return;
        }
        offlineStyled = covered;

        try {
            // Example: night on and covered gives the night rules followed by the no-labels rule;
            // night off and covered gives only the no-labels rule; night off and not covered gives
            // null, which restores Google's default style.
            String json = night ? nightJson() : null;
            if (covered) {
                json = json == null ? NO_LABELS : concat(json, NO_LABELS);
            }
            map.setMapStyle(json == null ? null : new MapStyleOptions(json));
        } catch (RuntimeException ignored) {
            // A style change is cosmetic; never break the map over it.
        }
    }

    /**
     * Cached once per process and shared by every surface; it stays null after a read failure, so
     * the next call reads the resource again.
     */
    private static String nightJson;

    /**
     * Reads the raw night style in 4 KB chunks and decodes it as UTF-8. An I/O error returns null,
     * which leaves the map without night rules.
     */
    private String nightJson() {
        if (nightJson != null) {
            return nightJson;
        }
        try (InputStream in = context.getResources().openRawResource(R.raw.map_night)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return nightJson = out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Append the rules of style array b to those of a; falls back to b on bad JSON. */
    private static String concat(String a, String b) {
        // Example: a = [{A},{B}] and b = [{C}] give [{A},{B},{C}], with b's rules always last.
        try {
            JSONArray left = new JSONArray(a);
            JSONArray right = new JSONArray(b);
            for (int i = 0; i < right.length(); i++) {
                left.put(right.get(i));
            }
            return left.toString();
        } catch (JSONException e) {
            // Invalid night JSON drops the night rules and keeps only the label rule.
            return b;
        }
    }

    private BitmapDescriptor descriptor(Bitmap bitmap) {
        BitmapDescriptor cached = icons.get(bitmap);
        if (cached == null) {
            cached = BitmapDescriptorFactory.fromBitmap(bitmap);
            icons.put(bitmap, cached);
        }
        return cached;
    }

    // ----------------- handles -------------------------------------------

    private final class Pin implements MapPin {
        /**
         * Inner rather than static so that setIcon can reach the surface's descriptor cache.
         */
        private final Marker marker;
        /**
         * Caller data only, separate from the marker's tag, which holds this Pin.
         */
        private Object tag;

        Pin(Marker marker) {
            this.marker = marker;
        }

        @Override
        public LatLng getPosition() {
            return marker.getPosition();
        }

        @Override
        public void setPosition(LatLng at) {
            marker.setPosition(at);
        }

        @Override
        public void setIcon(Bitmap icon) {
            // Goes through the shared cache, so reusing one bitmap across pins or updates does not
            // rebuild its descriptor.
            marker.setIcon(descriptor(icon));
        }

        @Override
        public void setRotation(float degrees) {
            marker.setRotation(degrees);
        }

        @Override
        public void setVisible(boolean v) {
            marker.setVisible(v);
        }

        @Override
        public boolean isVisible() {
            return marker.isVisible();
        }

        @Override
        public void setAlpha(float a) {
            marker.setAlpha(a);
        }

        @Override
        public void setTag(Object t) {
            tag = t;
        }

        @Override
        public Object getTag() {
            return tag;
        }

        @Override
        public void remove() {
            marker.remove();
        }
    }

    /** Route geometry handle wrapping a Google polyline. */
    public static final class Line implements MapLine {
        /**
         * Static, unlike Pin, because it needs nothing from the surface; each call passes straight
         * to the wrapped polyline.
         */
        private final Polyline polyline;

        public Line(Polyline polyline) {
            this.polyline = polyline;
        }

        @Override
        public List<LatLng> getPoints() {
            return polyline.getPoints();
        }

        @Override
        public void setPoints(List<LatLng> points) {
            polyline.setPoints(points);
        }

        @Override
        public int getColor() {
            return polyline.getColor();
        }

        @Override
        public void setColor(int color) {
            polyline.setColor(color);
        }

        @Override
        public void setWidth(float width) {
            polyline.setWidth(width);
        }

        @Override
        public void setZIndex(float z) {
            polyline.setZIndex(z);
        }

        @Override
        public void setVisible(boolean v) {
            polyline.setVisible(v);
        }

        @Override
        public boolean isVisible() {
            return polyline.isVisible();
        }

        @Override
        public void remove() {
            polyline.remove();
        }
    }
}
