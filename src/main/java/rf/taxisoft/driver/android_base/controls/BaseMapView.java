/*
 * A map fragment built on osmdroid: it shows the map with find-me and zoom buttons, draws the
 * device location as a car bitmap, and keeps the map center, zoom and follow mode across
 * instance-state saves. onCreateView inflates the layout and wires the buttons. Depending on the
 * map mode from UiSettings, it either shows the map at once or waits for a tap on the show-map
 * view. onActivityCreated then runs initMap, which adds the overlays, loads State from the saved
 * bundle or from defaults, applies it, and calls the listener's afterInit. onResume and onPause
 * start and stop location updates, and onSaveInstanceState copies the live map values into State
 * and then into the bundle.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.UiSettings;

public class BaseMapView extends FixedFragment {

    /**
     * Zoom level State uses when nothing was restored from a bundle; applyState passes it to the
     * map controller.
     */
    private static final int DEFAULT_LEVEL = 13;

    private View _buttonsContiner;
    private ImageButton _findMe;
    private ImageButton _zoomIn;
    private ImageButton _zoomOut;
    private View _showMap;
    private SizeChangeNotifier _sizeNotifier;

    private MapView _map;
    /**
     * May be null; every call site checks it before use.
     */
    private OnMapListener _listener;

    /**
     * Set in initMap, so it is null until onActivityCreated; onResume, onPause and the follow
     * methods check for that.
     */
    private LocationOverlay _myLocationOverlay;
    /**
     * Created only when null in initMap, so a later initMap keeps the state already held.
     */
    private State _state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.base_map_view, container, false);

        _map = (MapView) result.findViewById(R.id.map);
        _sizeNotifier = (SizeChangeNotifier) result.findViewById(R.id.size_change_notifier);

        _sizeNotifier.setOnSizeChangedListener(new SizeChangeNotifier.OnSizeChangedListener() {
            @Override
            public void onSizeChanged() {
            }
        });
        _map.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                // INVISIBLE rather than GONE keeps the buttons' layout space, so the other button
                // does not shift when one hides at a zoom limit.
                _zoomIn.setVisibility(_map.canZoomIn() ? View.VISIBLE : View.INVISIBLE);
                _zoomOut.setVisibility(_map.canZoomOut() ? View.VISIBLE : View.INVISIBLE);
                return false;
            }
        });

        _buttonsContiner = result.findViewById(R.id.map_btn_container);
        _findMe = (ImageButton) result.findViewById(R.id.find_me);
        _zoomIn = (ImageButton) result.findViewById(R.id.zoom_in);
        _zoomOut = (ImageButton) result.findViewById(R.id.zoom_out);
        _showMap = result.findViewById(R.id.map_show);

        _findMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onTrackingClick();
                }
            }
        });
        _zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _map.getController().zoomIn();
            }
        });
        _zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _map.getController().zoomOut();
            }
        });

        // The map and its buttons stay hidden until createMap runs; in on-demand mode this tap is
        // what reveals them.
        _showMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMap();
            }
        });

        final UiSettings uiSettings = new UiSettings(getActivity());
        final int mapsLoadMode = uiSettings.getMapMode(TaxiSoftApp.getApp(this).getCompanySettings());
        // Any other mode value matches neither case, so the map, buttons and show-map view keep
        // their layout visibility.
        switch (mapsLoadMode) {
            case UiSettings.MAP_ON_DEMAND:
                // Map is shown on demand
                _showMap.setVisibility(View.VISIBLE);
                break;
            case UiSettings.MAP_ALWAYS:
                // Map is shown on start
                createMap();
                break;
        }

        return result;
    }

    /**
     * Only changes visibility; the map is configured in initMap whatever the mode.
     */
    private void createMap() {
        _map.setVisibility(View.VISIBLE);
        _buttonsContiner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the location updates that onPause stopped.
        if (_myLocationOverlay != null) {
            _myLocationOverlay.enableMyLocation();
        }

        // The tile source is set again on every resume; an IllegalArgumentException is swallowed
        // so resume still completes.
        try {
            OnlineTileSourceBase tileSource = TileSourceFactory.MAPNIK;
            _map.setTileSource(tileSource);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onPause() {
        // Stops location updates before the base pause while the fragment is not in the
        // foreground.
        if (_myLocationOverlay != null) {
            _myLocationOverlay.disableMyLocation();
        }

        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here, after onCreateView has assigned _map, because initMap uses both _map and the
        // activity.
        initMap(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reads the live center, zoom and follow mode into _state first, so the bundle holds what
        // is on screen rather than the values from the last applyState.
        updateState();
        if (_state != null) {
            _state.saveToBundle(outState);
        }
    }

    public void setTrackingIcon(int resourceId) {
        _findMe.setImageResource(resourceId);
    }

    public void setMapListener(OnMapListener listener) {
        _listener = listener;
    }

    public void addOverlay(Overlay overlay) {
        _map.getOverlays().add(overlay);
    }

    public void removeOverlay(Overlay overlay) {
        _map.getOverlays().remove(overlay);
    }

    public void zoomToBoundingBox(BoundingBoxE6 boundingBox) {
        final BoundingBoxE6 currentBounds = _map.getProjection().getBoundingBox();
        // The span-based zoom runs only while the current visible box has a non-zero latitude and
        // longitude span; centering always happens.
        if (currentBounds.getLatitudeSpanE6() > 0 && currentBounds.getLongitudeSpanE6() > 0) {
            _map.getController().zoomToSpan(boundingBox.getLatitudeSpanE6(), boundingBox.getLongitudeSpanE6());
        }
        _map.getController().setCenter(boundingBox.getCenter());
    }

    public void enableFollowSelfLocation() {
        // The flag goes into _state too, so applyState restores it after a save and restore.
        _state.setFollowLocation(true);
        if (_myLocationOverlay != null) {
            _myLocationOverlay.enableFollowLocation();
        }
    }

    public void disableFollowSelfLocation() {
        _state.setFollowLocation(false);
        if (_myLocationOverlay != null) {
            _myLocationOverlay.disableFollowLocation();
        }
    }

    private void initMap(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        // A new overlay is built on each initMap call and added to the map's overlay list below.
        _myLocationOverlay = new LocationOverlay(activity, _map);
        _map.setFocusable(true);
        _map.setClickable(true);
        _map.setBuiltInZoomControls(false);
        _map.setMultiTouchControls(true);

        _map.getOverlays().add(_myLocationOverlay);
        // Starts location updates at once; onResume enables them again later.
        _myLocationOverlay.enableMyLocation();

        // Draws nothing, and it returns false from the tap callback, so a tap is not consumed
        // here.
        _map.getOverlays().add(new Overlay(getActivity()) {
            @Override
            protected void draw(Canvas c, MapView osmv, boolean shadow) {
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                return false;
            }
        });

        // Only the first init reads the bundle: a saved longitude key restores the values,
        // otherwise defaults apply.
        if (_state == null) {
            _state = new State();
            _state.loadOrInit(savedInstanceState);
        }
        applyState();

        // afterInit fires only after the state has been applied, so the listener sees the restored
        // center and zoom.
        if (_listener != null) {
            _listener.afterInit();
        }
    }

    private void updateState() {
        // _map is set in onCreateView; the lines below also use _state and _myLocationOverlay,
        // which initMap creates.
        if (_map == null) return;

        final IGeoPoint center = _map.getMapCenter();

        _state.setLatitude(center.getLatitude());
        _state.setLongitude(center.getLongitude());
        _state.setZoomLevel(_map.getZoomLevel());
        _state.setFollowLocation(_myLocationOverlay.isFollowLocationEnabled());
    }

    private void applyState() {
        _map.getController().setZoom(_state.getZoomLevel());
        _map.getController().setCenter(new GeoPoint(_state.getLatitude(), _state.getLongitude()));
        // Follow mode comes from the state, which defaults to true, so a fresh map follows the
        // device.
        if (_state.getFollowLocation()) {
            _myLocationOverlay.enableFollowLocation();
        } else {
            _myLocationOverlay.disableFollowLocation();
        }
    }

    public interface OnMapListener {
        boolean onClick(IGeoPoint p);
        void onTrackingClick();
        void afterInit();
    }

    /**
     * Replaces the default location icon with a car bitmap. The bitmap is turned by the fix
     * bearing and kept at its pixel size whatever scale the canvas carries.
     */
    class LocationOverlay extends MyLocationNewOverlay {

        private final float _imageCenterX;
        private final float _imageCenterY;
        private final Bitmap _image;

        /**
         * setLocation fills the projected point, and drawMyLocation turns it into screen pixels.
         * Both Points and the matrix are reused so that drawing allocates nothing.
         */
        private final Point _mapCoordsProjected = new Point();
        private final Point _mapCoordsTranslated = new Point();

        private final Matrix _matrix = new Matrix();
        private final float[] _matrixValues = new float[9];

        public LocationOverlay(final Context context, final MapView mapView) {
            super(context, new GpsMyLocationProvider(context), mapView);

            _image = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_car);
            // Offset from the bitmap's corner to its middle pixel: a 64-pixel-wide image gives
            // 31.5, so drawing at x minus 31.5 centers it on the fix.
            _imageCenterX = (_image.getWidth() / 2.0f) - 0.5f;
            _imageCenterY = (_image.getHeight() / 2.0f) - 0.5f;
        }

        @Override
        protected void drawMyLocation(final Canvas canvas, final MapView mapView, final Location lastFix) {
            // Converts the projected point stored by setLocation into pixels for the current view.
            mapView.getProjection().toPixelsFromProjected(_mapCoordsProjected, _mapCoordsTranslated);

            // Get current matrix
            canvas.getMatrix(_matrix);

            // Extract OpenGL style x-scale and y-scale from 2D matrix
            _matrix.getValues(_matrixValues);
            // Each axis scale is the length of a matrix column, which stays correct under
            // rotation: scale 2 turned 90 degrees gives MSCALE_X 0 and MSKEW_Y 2, so sqrt(0+4) is
            // 2.
            final float scaleXLength = (float)Math.sqrt(_matrixValues[Matrix.MSCALE_X] * _matrixValues[Matrix.MSCALE_X] + _matrixValues[Matrix.MSKEW_Y] * _matrixValues[Matrix.MSKEW_Y]);
            final float scaleYLength = (float)Math.sqrt(_matrixValues[Matrix.MSCALE_Y] * _matrixValues[Matrix.MSCALE_Y] + _matrixValues[Matrix.MSKEW_X] * _matrixValues[Matrix.MSKEW_X]);

            // Draw bitmap rotated by bearing and counter-scaled
            canvas.save();
            // Rotating by bearing plus 180 degrees around the fix turns the bitmap's bottom edge
            // toward the direction of travel.
            canvas.rotate(lastFix.getBearing() + 180.0f, _mapCoordsTranslated.x, _mapCoordsTranslated.y);
            // Dividing by the canvas scale cancels zoom scaling: a scale of 2 becomes 0.5 here, so
            // the car keeps its pixel size.
            canvas.scale(1.0f / scaleXLength, 1.0f / scaleYLength, _mapCoordsTranslated.x, _mapCoordsTranslated.y);
            canvas.drawBitmap(_image, _mapCoordsTranslated.x - _imageCenterX, _mapCoordsTranslated.y - _imageCenterY, mPaint);
            canvas.restore();
        }

        @Override
        protected void setLocation(final Location location) {
            // Degrees become integer microdegrees before projection: 55.75 becomes 55750000, and
            // the cast drops any remainder. The point is stored before the base call so it is
            // ready for the next draw.
            mMapView.getProjection().toProjectedPixels((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6), _mapCoordsProjected);
            super.setLocation(location);
        }
    }

    class State {
        private static final String STATE_KEY_CENTER_LAT = "STATE_KEY_CENTER_LAT";
        private static final String STATE_KEY_CENTER_LON = "STATE_KEY_CENTER_LON";
        private static final String STATE_KEY_ZOOM = "STATE_KEY_ZOOM";
        private static final String STATE_KEY_FOLLOW = "STATE_KEY_FOLLOW";
        private double _lat;
        private double _lon;
        private int _zoom;
        /**
         * Defaults to true, so fresh state, and bundles without the follow key, follow the device.
         */
        private boolean _followLocation = true;
        /**
         * True only after initDefault; loadFromBundle clears it.
         */
        private boolean _isInit;

        /**
         * Init in this case = not loaded from saved state
         * @return isInit
         */
        public boolean isInit() {
            return _isInit;
        }

        public void setLatitude(double v) {
            _lat = v;
        }

        public void setLongitude(double v) {
            _lon = v;
        }

        public void setZoomLevel(int v) {
            _zoom = v;
        }

        public void setFollowLocation(boolean v) {
            _followLocation = v;
        }

        public double getLatitude() {
            return _lat;
        }

        public double getLongitude() {
            return _lon;
        }

        public int getZoomLevel() {
            return _zoom;
        }

        public boolean getFollowLocation() {
            return _followLocation;
        }

        public void initDefault() {
            _isInit = true;
            setZoomLevel(DEFAULT_LEVEL);
        }

        public void loadOrInit(Bundle bundle) {
            if (!loadFromBundle(bundle)) {
                initDefault();
            }
        }

        public boolean loadFromBundle(Bundle bundle) {
            if (bundle == null) return false;
            // A longitude key marks a saved state. Once it is present, missing keys fall back to 0
            // for latitude and zoom and to true for follow.
            if (!bundle.containsKey(STATE_KEY_CENTER_LON)) return false;

            _isInit = false;
            _lat = bundle.getDouble(STATE_KEY_CENTER_LAT, 0.0);
            _lon = bundle.getDouble(STATE_KEY_CENTER_LON, 0.0);
            _zoom = bundle.getInt(STATE_KEY_ZOOM, 0);
            _followLocation = bundle.getBoolean(STATE_KEY_FOLLOW, true);
            return true;
        }

        public void saveToBundle(Bundle bundle) {
            // With a null argument the values go into a local bundle that the caller never sees.
            if (bundle == null) bundle = new Bundle();

            bundle.putDouble(STATE_KEY_CENTER_LAT, _lat);
            bundle.putDouble(STATE_KEY_CENTER_LON, _lon);
            bundle.putInt(STATE_KEY_ZOOM, _zoom);
            bundle.putBoolean(STATE_KEY_FOLLOW, _followLocation);
        }
    }
}
