/*
 * Hosts an osmdroid map inside a fragment, together with a floating action menu, a location
 * overlay that draws a car bitmap, and a nested State that carries the map center, zoom and follow
 * flag across instance-state bundles. onCreateView inflates the layout, wires the buttons and uses
 * the configured map mode to choose what starts visible. onActivityCreated then runs initMap,
 * which creates the overlays, restores or defaults the State, applies it to the map and notifies
 * the host through afterInit. onSaveInstanceState copies the live map values back into State
 * before writing them out. onPause, onResume, applyState, updateState and
 * enableFollowSelfLocation/disableFollowSelfLocation dereference _myLocationOverlay or _state, so
 * they rely on initMap having run first.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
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
import rf.taxisoft.driver.android_base.views.MapSettingsDialog;

public class BaseMapView2 extends FixedFragment implements FloatingActionMenu.OnMenuItemClickListener {
    /**
     * Zoom level used when no saved state exists; State.initDefault applies it.
     */
    private static final int DEFAULT_LEVEL = 13;
    private ImageButton _pathMode;
    private ImageButton _externalNav;
    private ImageButton _locate;
    private ImageButton _fullscreen;
    private MapView _map;
    private SizeChangeNotifier _sizeNotifier;
    private FloatingActionMenu _menu;
    private View _showMap;
    /**
     * Created once in initMap; updateState fills it from the map before saving and applyState
     * pushes it back onto the map.
     */
    private State _state;
    private LocationOverlay _myLocationOverlay;

    /**
     * Set through setMapListener; every call site null-checks it, so the host may leave it unset.
     */
    private OnMapListener _listener;

    public interface OnMapListener {
        boolean onClick(IGeoPoint p);

        void onTrackingClick();

        void afterInit();
    }

    public BaseMapView2() {
        super();
    }

    @Override
    public void onMenuItemClick(FloatingActionMenu mainFab, int selectedIndex, FloatingActionButton selectedFab) {
        // Only menu index 4 reacts, by opening MapSettingsDialog as an app popup; every other
        // index is ignored.
        if (4 == selectedIndex) {
            TaxiSoftApp.getApp(BaseMapView2.this).addPopupView(new MapSettingsDialog());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it itself.
        final View view = inflater.inflate(R.layout.base_map_view2, container, false);
        _map = (MapView) view.findViewById(R.id.map);
        _sizeNotifier = (SizeChangeNotifier) view.findViewById(R.id.size_change_notifier);
        _sizeNotifier.setOnSizeChangedListener(new SizeChangeNotifier.OnSizeChangedListener() {
            @Override
            public void onSizeChanged() {

            }
        });

        _map.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {
                return false;
            }
        });
        _menu = (FloatingActionMenu) view.findViewById(R.id.fam);
        _pathMode = (ImageButton) view.findViewById(R.id.fab_menu_show_path);
        _externalNav = (ImageButton) view.findViewById(R.id.fab_menu_switch_ext_navigator);
        _locate = (ImageButton) view.findViewById(R.id.fab_menu_switch_locate);
        _fullscreen = (ImageButton) view.findViewById(R.id.fab_menu_fullscreen);
        _showMap = view.findViewById(R.id.map_show);

        // The path-mode button forwards to the host's onTrackingClick and does nothing when no
        // listener is set.
        _pathMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != _listener)
                    _listener.onTrackingClick();
            }
        });
        _locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        _externalNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        _fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        _menu.setOnMenuItemClickListener(this);

        // In on-demand mode, tapping this trigger is what makes the map visible.
        _showMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMap();
            }
        });

        // The map mode comes from UiSettings combined with the company settings. Disabled leaves
        // the views as laid out, on-demand reveals the show-map trigger, and always shows the map
        // at once. Any other value matches no case and changes nothing.
        UiSettings uiSettings = new UiSettings(getActivity());
        final int mapMode = uiSettings.getMapMode(TaxiSoftApp.getApp(this).getCompanySettings());
        switch (mapMode) {
            case UiSettings.MAP_DISABLED: {
                break;
            }
            case UiSettings.MAP_ON_DEMAND: {
                _showMap.setVisibility(View.VISIBLE);
                break;
            }
            case UiSettings.MAP_ALWAYS: {
                createMap();
                break;
            }
        }

        return view;
    }

    /**
     * true hides the menu with GONE, so it also takes no layout space; false shows it.
     */
    public void VisibleMenu(boolean value) {
        if (value) {
            _menu.setVisibility(View.GONE);
        } else
            _menu.setVisibility(View.VISIBLE);
    }

    /**
     * Only changes visibility; initMap sets up the overlays and state whatever the map mode is.
     */
    private void createMap() {
        _map.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // Stops location updates while paused; onResume starts them again.
        _myLocationOverlay.disableMyLocation();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard stops the provider from being enabled twice on the first resume, when initMap
        // has already enabled it.
        if (!_myLocationOverlay.isMyLocationEnabled())
            _myLocationOverlay.enableMyLocation();
        // The MAPNIK tile source is set on every resume; an IllegalArgumentException is swallowed,
        // so the map keeps its previous source.
        try {
            _map.setTileSource(TileSourceFactory.MAPNIK);
        } catch (IllegalArgumentException e) {
            //TODO: log exception
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initMap needs getActivity() and the saved bundle, so it runs here and not in
        // onCreateView.
        initMap(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the current center, zoom and follow flag into _state first, so the bundle holds
        // what is on screen and not the values from the last applyState.
        updateState();
        if (null != _state) {
            _state.saveToBundle(outState);
        }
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

    /**
     * Zooms to the span only once the projection has a nonzero extent, meaning the map has been
     * laid out. Before that, only the center is moved to the box center.
     */
    public void zoomToBoundingBox(BoundingBoxE6 boundingBox) {
        BoundingBoxE6 mapViewDimensions = _map.getProjection().getBoundingBox();
        if (mapViewDimensions.getLatitudeSpanE6() > 0
                && mapViewDimensions.getLongitudeSpanE6() > 0) {
            _map.getController().zoomToSpan(
                    boundingBox.getLatitudeSpanE6(), boundingBox.getLongitudeSpanE6());
        }
        _map.getController().setCenter(boundingBox.getCenter());
    }

    public void enableFollowSelfLocation() {
        // Stores the flag in _state as well, so the next save and applyState keep it.
        _state.setFollowLocation(true);
        if (null != _myLocationOverlay)
            _myLocationOverlay.enableFollowLocation();
    }

    public void disableFollowSelfLocation() {
        _state.setFollowLocation(false);
        if (null != _myLocationOverlay)
            _myLocationOverlay.disableFollowLocation();
    }

    /**
     * Order matters: the location overlay is created, added and enabled first, then a no-op tap
     * overlay is added after it. Next the State is loaded or defaulted and applied, and only then
     * is the host's afterInit called, so the host sees a configured map.
     */
    private void initMap(Bundle savedInstanceState) {
        final Context context = getActivity();
        _myLocationOverlay = new LocationOverlay(context, _map);

        _map.setFocusable(true);
        _map.setClickable(true);

        _map.setBuiltInZoomControls(false);
        _map.setMultiTouchControls(true);

        _map.getOverlays().add(_myLocationOverlay);
        _myLocationOverlay.enableMyLocation();

        // Has an empty draw and returns false from onSingleTapConfirmed, so single taps are not
        // consumed here.
        Overlay nextOverlay = new Overlay(getActivity()) {
            @Override
            protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                return false;
            }
        };
        _map.getOverlays().add(nextOverlay);

        // An existing State is kept as is; only a fresh one is loaded from the bundle or filled
        // with defaults.
        if (null == _state) {
            _state = new State();
            _state.loadOrInit(savedInstanceState);
        }
        applyState();
        if (null != _listener)
            _listener.afterInit();
    }

    private void updateState() {
        // Returns without changes when the map view was never inflated.
        if (null == _map)
            return;

        IGeoPoint mapCenter = _map.getMapCenter();
        _state.setLatitude(mapCenter.getLatitude());
        _state.setLongitude(mapCenter.getLongitude());
        _state.setZoomLevel(_map.getZoomLevel());

        _state.setFollowLocation(_myLocationOverlay.isFollowLocationEnabled());
    }

    private void applyState() {
        // Copies the zoom, the center as a GeoPoint and the follow flag from State onto the map
        // controller and the location overlay.
        _map.getController().setZoom(_state.getZoomLevel());
        _map.getController().setCenter(new GeoPoint(_state.getLatitude(), _state.getLongitude()));
        if (_state.getFollowLocation()) {
            _myLocationOverlay.enableFollowLocation();
        } else {
            _myLocationOverlay.disableFollowLocation();
        }
    }

    public void setTrackingIcon(int value) {


    }

    /**
     * Holds the map view state in memory. Follow defaults to true, and zoom stays 0 until
     * initDefault or a bundle sets it.
     */
    class State {
        private static final String STATE_KEY_CENTER_LAT = "STATE_KEY_CENTER_LAT";
        private static final String STATE_KEY_CENTER_LON = "STATE_KEY_CENTER_LON";
        private static final String STATE_KEY_ZOOM = "STATE_KEY_ZOOM";
        private static final String STATE_KEY_FOLLOW = "STATE_KEY_FOLLOW";

        private double _lat;
        private double _lon;
        private int _zoom;
        private boolean _followLocation;
        /**
         * true only after initDefault; a successful loadFromBundle sets it to false.
         */
        private boolean _isInit;

        public State() {
            _followLocation = true;
        }

        public boolean isInit() {
            return _isInit;
        }

        public void setLatitude(double latitude) {
            _lat = latitude;
        }

        public void setLongitude(double longitude) {
            _lon = longitude;
        }

        public void setZoomLevel(int zoomLevel) {
            _zoom = zoomLevel;
        }

        public void setFollowLocation(boolean isFollow) {
            _followLocation = isFollow;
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

        public void loadOrInit(Bundle savedInstanceState) {
            if (!loadFromBundle(savedInstanceState))
                initDefault();
        }

        /**
         * A bundle counts as saved state only if it has the longitude key. After that check, a
         * missing latitude or zoom reads as 0 and a missing follow flag reads as true.
         */
        public boolean loadFromBundle(Bundle savedInstanceState) {
            if (null == savedInstanceState)
                return false;

            if (!savedInstanceState.containsKey(State.STATE_KEY_CENTER_LON))
                return false;

            _isInit = false;
            _lat = savedInstanceState.getDouble(State.STATE_KEY_CENTER_LAT, 0);
            _lon = savedInstanceState.getDouble(State.STATE_KEY_CENTER_LON, 0);
            _zoom = savedInstanceState.getInt(State.STATE_KEY_ZOOM, 0);

            _followLocation = savedInstanceState.getBoolean(State.STATE_KEY_FOLLOW, true);
            return true;
        }

        /**
         * Writes under the same four keys that loadFromBundle reads.
         */
        public void saveToBundle(Bundle outState) {
            Bundle bundle = outState == null ? new Bundle() : outState;
            bundle.putDouble(State.STATE_KEY_CENTER_LAT, _lat);
            bundle.putDouble(State.STATE_KEY_CENTER_LON, _lon);
            bundle.putInt(State.STATE_KEY_ZOOM, _zoom);

            bundle.putBoolean(State.STATE_KEY_FOLLOW, _followLocation);
        }

    }

    /**
     * Replaces the default location marker with the map_car bitmap, drawn centered on the fix at
     * its own pixel size whatever the canvas scale.
     */
    class LocationOverlay extends MyLocationNewOverlay {
        /**
         * Projected position of the last fix, computed in setLocation and turned into screen
         * pixels on each draw.
         */
        private final Point _mapCoordsProjected = new Point();
        private final Point _mapCoordsTranslated = new Point();

        private final Matrix _matrix = new Matrix();
        private final float[] _matrixValues = new float[9];
        private final Bitmap _image;
        private final float _imageCenterX;
        private final float _imageCenterY;

        public LocationOverlay(Context context, MapView mapView) {
            super(context, new GpsMyLocationProvider(context), mapView);

            _image = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_car);
            // Pixel-center offset: a 41px-wide image gives 41/2 - 0.5 = 20.0, which is the index
            // of its middle pixel.
            _imageCenterX = _image.getWidth() / 2.0f - 0.5f;
            _imageCenterY = _image.getHeight() / 2.0f - 0.5f;
        }

        @Override
        protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix) {
            // Turns the cached projected point into current screen pixels for this frame.
            mapView.getProjection().toPixelsFromProjected(_mapCoordsProjected, _mapCoordsTranslated);

            // Undo the canvas scale so the bitmap is drawn at its own size
            canvas.getMatrix(_matrix);
            _matrix.getValues(_matrixValues);

            // Scale is the length of the matrix's first column, so rotation does not change it.
            // Scale 2 rotated by 90° gives values[MSCALE_X]=0 and values[MSKEW_Y]=2, so scaleX=2.
            final float scaleX = (float) Math.sqrt(_matrixValues[Matrix.MSCALE_X] * _matrixValues[Matrix.MSCALE_X] + _matrixValues[Matrix.MSKEW_Y] * _matrixValues[Matrix.MSKEW_Y]);
            // Same method for Y, using the matrix's second column (MSKEW_X, MSCALE_Y).
            final float scaleY = (float) Math.sqrt(_matrixValues[Matrix.MSCALE_Y] * _matrixValues[Matrix.MSCALE_Y] + _matrixValues[Matrix.MSKEW_X] * _matrixValues[Matrix.MSKEW_X]);

            canvas.save();
            // Scales about the car's own pixel point, so that point stays fixed while the inverse
            // scale cancels the canvas scale; a canvas scale of 2 is undone by 0.5.
            canvas.scale(1 / scaleX, 1 / scaleY, _mapCoordsTranslated.x, _mapCoordsTranslated.y);
            // Offsets by the image center so the bitmap is centered on the location.
            canvas.drawBitmap(_image, _mapCoordsTranslated.x - _imageCenterX, _mapCoordsTranslated.y - _imageCenterY, mPaint);
            canvas.restore();
        }

        @Override
        protected void setLocation(Location location) {
            // Converts degrees to microdegrees (E6) for toProjectedPixels and caches the result,
            // so drawMyLocation only has to translate it.
            this.mMapView.getProjection().toProjectedPixels((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6), _mapCoordsProjected);
            super.setLocation(location);
        }

    }
}
