// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * The map as the app drives it: the camera moves at once (animations included) and reports to the
 * camera listeners as the library does for moves made through the API; the style loads without
 * network on the next pass of the main loop; taps on the view reach the click listeners, and
 * queryRenderedFeatures finds the points of the layers' GeoJSON sources near the tap.
 */
public final class MapLibreMap {
    private final MapView view;
    private final UiSettings uiSettings;
    private final Projection projection = new Projection(this);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnCameraMoveStartedListener> moveStarted = new ArrayList<>();
    private final List<OnCameraMoveListener> moves = new ArrayList<>();
    private final List<OnCameraIdleListener> idles = new ArrayList<>();
    private final List<OnMapClickListener> clicks = new ArrayList<>();
    final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private Style style;

    MapLibreMap(MapView view, MapLibreMapOptions options) {
        this.view = view;
        uiSettings = new UiSettings(options);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStarted.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        moves.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idles.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clicks.add(listener);
    }

    public void moveCamera(CameraUpdate update) {
        move(update);
    }

    public void animateCamera(CameraUpdate update) {
        move(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        move(update);
    }

    private void move(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        if (next == null || next.equals(camera)) return;
        for (OnCameraMoveStartedListener l : new ArrayList<>(moveStarted)) {
            l.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        camera = next;
        for (OnCameraMoveListener l : new ArrayList<>(moves)) l.onCameraMove();
        main.post(() -> {
            for (OnCameraIdleListener l : new ArrayList<>(idles)) l.onCameraIdle();
        });
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** The camera that shows the bounds inside the view less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] pad) {
        double dx = Math.abs(x(bounds.getNorthEast()) - x(bounds.getSouthWest()));
        double dy = Math.abs(y(bounds.getSouthWest()) - y(bounds.getNorthEast()));
        double w = Math.max(1, width() - pad[0] - pad[2] - padding[0] - padding[2]);
        double h = Math.max(1, height() - pad[1] - pad[3] - padding[1] - padding[3]);
        double scale = Math.min(dx == 0 ? Double.MAX_VALUE : w / dx, dy == 0 ? Double.MAX_VALUE : h / dy);
        double zoom = scale == Double.MAX_VALUE ? camera.zoom
                : Math.log(scale / (512 * density())) / Math.log(2);
        return new CameraPosition.Builder(camera).target(bounds.getCenter())
                .zoom(Math.max(0, Math.min(25.5, zoom))).build();
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style loading = new Style(builder);
        style = loading;
        main.post(() -> {
            if (style != loading) return;
            loading.fullyLoaded = true;
            if (callback != null) callback.onStyleLoaded(loading);
        });
    }

    /** The features of the layers' GeoJSON sources whose point lies within 24 dp of the screen point. */
    public List<Feature> queryRenderedFeatures(PointF at, String... layerIds) {
        List<Feature> out = new ArrayList<>();
        if (style == null) return out;
        List<String> seen = new ArrayList<>();
        float radius = 24 * density();
        for (String id : layerIds) {
            Layer layer = style.getLayer(id);
            if (layer == null || seen.contains(layer.getSourceId())) continue;
            seen.add(layer.getSourceId());
            Source source = style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (!(feature.geometry() instanceof Point)) continue;
                Point p = (Point) feature.geometry();
                PointF s = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                if (Math.hypot(s.x - at.x, s.y - at.y) <= radius) out.add(feature);
            }
        }
        return out;
    }

    /** A tap on the view, as the library's gesture detector reports it. */
    void click(PointF at) {
        CameraPosition c = camera;
        double scale = worldSize(c.zoom, density());
        LatLng target = c.target == null ? new LatLng(0, 0) : c.target;
        double wx = x(target) + (at.x - (width() + padding[0] - padding[2]) / 2f) / scale;
        double wy = y(target) + (at.y - (height() + padding[1] - padding[3]) / 2f) / scale;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        LatLng point = new LatLng(lat, wx * 360 - 180);
        for (OnMapClickListener l : new ArrayList<>(clicks)) if (l.onMapClick(point)) return;
    }

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    static double worldSize(double zoom, float density) {
        return 512 * Math.pow(2, zoom) * density;
    }

    /** Web Mercator x of the point, 0..1 across the world. */
    static double x(LatLng p) {
        return (p.getLongitude() + 180) / 360;
    }

    /** Web Mercator y of the point, 0 at the top, 1 at the bottom. */
    static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.getLatitude()))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }
}
