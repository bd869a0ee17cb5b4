/*
 * Hosts a driver map that runs on one of two engines, the Google Maps SDK or MapLibre, and
 * rebuilds itself when the wanted provider changes. The preferred provider comes from
 * MapProviders; the view swaps to "osm" when the device is offline inside offline-map coverage.
 * attachEngine builds or reuses the child map fragment, and each engine's async callback hands a
 * MapSurface to ready, which runs initMap to wire listeners, add the car pin and navigation layer,
 * and replay the saved route and stops. Location fixes pass through updateMyLocation, which slides
 * and turns the car sprite, follows the driver and retries a deferred switch. onStart subscribes
 * to location and network events, onStop cancels them and drops pending main-thread work, and most
 * drawing methods do nothing or return null until _map is set.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.SupportMapFragment;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.UiSettings;
import rf.taxisoft.driver.android_base.controls.map.GoogleSurface;
import rf.taxisoft.driver.android_base.controls.map.MapLibreSurface;
import rf.taxisoft.driver.android_base.controls.map.MapLine;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.controls.map.MapPlace;
import rf.taxisoft.driver.android_base.controls.map.MapProviders;
import rf.taxisoft.driver.android_base.controls.map.MapSurface;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.OrderTypesHelper;
import rf.taxisoft.driver.android_base.navigation.NavMiniMap;
import rf.taxisoft.driver.android_base.navigation.NavigationMapLayer;
import rf.taxisoft.driver.android_base.navigation.TripNavigation;
import rf.taxisoft.driver.android_base.navigation.VehicleSprite;
import rf.taxisoft.driver.android_base.offline.OfflineMap;
import rf.taxisoft.driver.android_base.utils.OrdersOnMapHelper;
import rf.taxisoft.driver.android_base.utils.ViewUtils;
import rf.taxisoft.driver.android_base.views.MapProviderView;
import rf.taxisoft.driver.android_base.views.MapSettingsDialog;
import rf.taxisoft.driver.android_base.views.SettingDialogBase;

public class BaseGoogleMapView extends FixedFragment implements OnMapReadyCallback {

	private static final Logger logger = Logger.getForCurrentClass();

    /**
     * Static bitmap cache shared by every instance, keyed as name@pixelSize, so a different screen
     * density gets its own entry instead of reusing a wrongly sized bitmap.
     */
    private static final Map<String, Bitmap> _sprites = new HashMap<>();

    // map provider the view is currently built on
    private String _provider;
    // backing fragment: Google SupportMapFragment / MapLibre SupportMapFragment
    private Fragment _mapFragment;
    /**
     * Null until an engine delivers its surface and again after teardown; the drawing methods
     * check it before use.
     */
    private MapSurface _map;
    /**
     * Rebuilt for each new surface in initMap and detached whenever the engine is replaced or the
     * view is destroyed, because it draws on one specific surface.
     */
    private NavigationMapLayer _navLayer;
    // trips must not be interrupted: an automatic provider switch
    // waits until the trip ends
    private boolean _deferred;
    /**
     * Off by default: checkProvider(true) returns at once unless a host has called
     * setAutoSwitch(true).
     */
    private boolean _autoSwitch;
    /**
     * Non-null exactly while a default-network callback is registered; watchNetwork uses it as its
     * registered flag.
     */
    private ConnectivityManager.NetworkCallback _network;
    private TextView _osm;
    private NavMiniMap _mini;
    /**
     * Attached to the activity's content view, not to this fragment's layout, so it has to be
     * removed explicitly; removeNotice does that, including from onDestroyView.
     */
    private android.view.View _notice;
    /**
     * Main-looper handler for the delayed provider checks; onStop drops everything still pending
     * on it.
     */
    private final Handler _main = new Handler(android.os.Looper.getMainLooper());
    /**
     * Runs when the offline map data changes, letting the current surface react and then
     * refreshing the attribution text.
     */
    private final Runnable _osmChanged = () -> { if (_map != null) _map.offlineChanged(); updateOsmAttribution(); };
    private TaxiSoftApp _app;
    private FloatingActionMenu _menu;
    private ImageButton _pathMode;
    private ImageButton _externalNav;
    private ImageButton _locate;
    private MapPin _myLocation;
    private ImageButton _fullscreen;
    private Location _lastLocation;
	/**
	 * Live location subscription, held between onStart and onStop.
	 */
	private ITask<Void> _locationHandler;
	private ImageButton _settings;
    private OrdersOnMapHelper _myOrders;
    private OnMapListener _listener;
	/**
	 * Heading in degrees from north, updated only from a moving fix or through setCourse.
	 */
	private float _course;
	/**
	 * Name of the sprite frame currently on the car pin; null forces the next updateSprite to set
	 * an icon.
	 */
	private String _spriteFrame;

	/**
	 * While true, each new fix recentres the camera; gestures and fits clear it, and the locate
	 * actions set it again.
	 */
	private boolean _followMe = true;
    // insets set by the host over the map
    private int _insetTop, _insetBottom;
	private static final int MINI_DP = 108;
    private static final int MINI_GAP_DP = 10;
    /**
     * Bottom gap for the mini-map when the engine draws its own logo, or when no engine exists
     * yet.
     */
    private static final int GOOGLE_LOGO_DP = 30;
    // pins of the numbered stop marks
    private final List<MapPin> _stops = new ArrayList<>();
    /**
     * Signature of the stops last drawn; empty means nothing is drawn, so any non-empty list
     * triggers a build.
     */
    private String _stopsKey = "";
    // last requested route/stops, so a provider switch can redraw them.
    private List<com.google.android.gms.maps.model.LatLng> _routePoints;
    private List<StopMark> _stopMarks;
    /**
     * The route line on the current engine; it is nulled whenever the engine is rebuilt or
     * cleared, because the line belongs to that engine.
     */
    private MapLine _route;
    private Boolean _offlineStyled;
    /**
     * Posts to the main looper before checking, so a switch started by a place change always runs
     * on the main thread.
     */
    private final Runnable _placeChanged = () -> _main.post(() -> checkProvider(true));

    /** A numbered stop mark for {@link #showStops}. */
    public static final class StopMark {
        /**
         * The state drives colour, size, alpha and z-order of the pin drawn in showStops.
         */
        public static final int PASSED = 0, CURRENT = 1, AHEAD = 2;
        public final com.google.android.gms.maps.model.LatLng at;
        public final int number, state;
        public final String title;
        public StopMark(com.google.android.gms.maps.model.LatLng at, int number, int state, String title) {
            this.at = at; this.number = number; this.state = state; this.title = title;
        }
    }
	
	/**
	 * Callbacks to the host screen. onClick fires for both gestures and plain map taps, and its
	 * boolean result is ignored here; afterInit fires at the end of every initMap, so also after
	 * each engine switch.
	 */
	public interface OnMapListener {
    	public void onExternalNavigatorClick();
    	public void onTrackingClick();
    	public boolean onClick();
    	public void OnMenuState(boolean isFabMenuOpened);
		public void onMarkerClick(MapPin marker);
		public void afterInit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// init needs the inflated layout, including the R.id.map container that attachEngine fills
		// with the engine fragment.
		View view = inflater.inflate(R.layout.base_google_map_view, container, false);

        init(view);
        
        return view;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (_navLayer != null) { _navLayer.detach(); _navLayer = null; }
		// Drops the listeners that init registered, so the shared OfflineMap and MapPlace objects
		// stop calling into a fragment whose view is gone.
		OfflineMap.get(getContext()).removeListener(_osmChanged);
		MapPlace.get(getContext()).removeListener(_placeChanged);
		if (_map != null) _map.destroy();
		_map = null;
		removeNotice();
	}

	private void init(View view) {

        // Must run first: attachEngine calls wanted, which reads the last location through _app.
        _app = TaxiSoftApp.getApp(this);

		// build the engine for the wanted provider (Google or MapLibre)
		attachEngine(wanted());

		// Place changes can trigger an automatic provider switch; onDestroyView removes this
		// listener.
		MapPlace.get(getContext()).addListener(_placeChanged);

		// map attribution + navigation mini-map overlays
		ViewGroup root = (ViewGroup) view;
		// Both overlays are inserted right after the map child, so they stack directly above the
		// map in this layout.
		addOsmAttribution(root);
		addMiniMap(root);

        _menu         = view.findViewById(R.id.fam);
		_pathMode     = view.findViewById(R.id.fab_menu_show_path);

		logger.debug("_pathMode button initialized");

		_externalNav  = view.findViewById(R.id.fab_menu_switch_ext_navigator);
		_locate       = view.findViewById(R.id.fab_menu_switch_locate);
		_fullscreen   = view.findViewById(R.id.fab_menu_fullscreen);
		_settings     = view.findViewById(R.id.fab_menu_map_view);
		
		// Forwards every open or close of the FAB menu to the host listener.
		_menu.setListener(new FloatingActionMenu.IFloatingActionMenuListener() {
			@Override
			public void OnStateChanged() {

				if (_listener != null)
					_listener.OnMenuState(_menu.isOpened());
			}	
		});
			 
		_pathMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				logger.debug("_pathMode onClick triggered");

				if (_listener != null) {
					logger.debug("Calling onTrackingClick");
					_listener.onTrackingClick();
				}
				else
				{
					logger.debug("_listener is null");
				}
			}
		});


         // Turns following back on and replays the last fix so the camera jumps at once; unlike
         // locateMe it leaves the navigation layer's own follow mode alone.
         _locate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_followMe = true;
				updateMyLocation(_lastLocation);
			}
		});

		_externalNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (_listener != null)
            		_listener.onExternalNavigatorClick();
            	_menu.close();
            }
        });

		_fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	fullscreen();
            	_menu.close();
            }
        });

        _settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the settings dialog completes, the show-scheduled-trips setting is applied
                // again.
                _app.addPopupView(new MapSettingsDialog()
                        .setListener(new SettingDialogBase.ISettingDialogListener() {
                            @Override
                            public void onComplete() {
                                updateSettings();
                            }
        	}));

                _menu.close();
            }
        });

        // If the app state throws IllegalStateException, _myOrders stays null and order pins,
        // order previews and the trips setting are all skipped.
        try {
        	_myOrders = new OrdersOnMapHelper(this, TaxiSoftApp.getApp(this).getOrders(), OrderTypesHelper.MyAny);
        }
        catch (IllegalStateException ex) {
        	_myOrders = null;
        }
 
        updateFullscreen();

    }

    /**
     * Builds the map fragment for the given provider, reusing the present one when it
     * already is of the right kind, and wires the resulting surface via {@link #ready}.
     */
    private void attachEngine(String provider) {
        // Reuse happens only when the existing child fragment matches the provider's engine
        // family. For example, when the child is a Google SupportMapFragment and the new provider
        // is a MapLibre one, reuse is false and a new MapLibre fragment replaces it.
        Fragment existing = getChildFragmentManager().findFragmentById(R.id.map);
        boolean mapLibre = MapProviders.mapLibre(provider);
        boolean reuse = existing != null && (mapLibre ? existing instanceof SupportMapFragment
                : existing instanceof com.google.android.gms.maps.SupportMapFragment);
        // The old surface and navigation layer are torn down even when the fragment is reused,
        // because initMap builds every engine object anew.
        if (_map != null) { _map.destroy(); _map = null; }
        if (_navLayer != null) { _navLayer.detach(); _navLayer = null; }
        // The car pin belonged to the old surface; updateMyLocation returns early until initMap
        // adds a new one.
        _myLocation = null;
        _provider = provider;
        if (reuse) {
            _mapFragment = existing;
        } else if (mapLibre) {
            MapLibreSurface.init(getContext());
            // The engine's own compass, logo and attribution are turned off; attribution is shown
            // by the _osm label from _map.attribution() instead.
            _mapFragment = SupportMapFragment.newInstance(new MapLibreMapOptions()
                    .compassEnabled(false)
                    .logoEnabled(false)
                    .attributionEnabled(false)
                    .textureMode(false));
            getChildFragmentManager().beginTransaction().replace(R.id.map, _mapFragment).commit();
        } else {
            _mapFragment = new com.google.android.gms.maps.SupportMapFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.map, _mapFragment).commit();
        }
        // Both callbacks check _mapFragment == fragment, so a map that arrives after another
        // attachEngine call is ignored.
        if (mapLibre) {
            SupportMapFragment fragment = (SupportMapFragment) _mapFragment;
            fragment.getMapAsync(libreMap -> {
                // ignore a map that arrives after another engine was attached
                if (_mapFragment == fragment && getContext() != null && fragment.getView() != null) {
                    // Surface creation is also asynchronous, so the guard is repeated; a surface
                    // that lost the race is destroyed instead of being installed.
                    MapLibreSurface.create(getContext(), (MapView) fragment.getView(), libreMap, provider, surface -> {
                        if (_mapFragment == fragment && getContext() != null) {
                            ready(surface);
                            return;
                        }
                        surface.destroy();
                    });
                }
            });
            return;
        }
        ((com.google.android.gms.maps.SupportMapFragment) _mapFragment).getMapAsync(this);
    }
	
	/**
	 * Google path. A callback that arrives after a switch to MapLibre fails the instanceof check
	 * and is dropped.
	 */
	@Override
	public void onMapReady(GoogleMap gmap) {
        logger.debug("onMapReady");
        // the provider may have switched while the map was loading
        if (getContext() != null && _mapFragment instanceof com.google.android.gms.maps.SupportMapFragment)
            ready(new GoogleSurface(getContext(), gmap));
    }

    /**
     * _map must be set before initMap, which draws through it.
     */
    private void ready(MapSurface surface) {
        _map = surface;
        initMap();
    }

    /** True when the map engine is usable. */
    public boolean isReady() { return _map != null; }

    /** The engine-agnostic surface (consumers should draw through this). */
    public MapSurface surface() { return _map; }

    /** The provider currently rendered. */
    public String provider() { return _provider; }

    /** Opt this instance into live provider auto-switching (connectivity/place). */
    public void setAutoSwitch(boolean on) { _autoSwitch = on; }

    /** The provider that should be rendered given user prefs + where we are. */
    private String wanted() {
        // With no fix stored yet, falls back to the location service's last location; a null
        // location always keeps the preference.
        Context ctx = getContext();
        String pref = MapProviders.current(ctx);
        Location at = _lastLocation != null ? _lastLocation : lastLocation();

        // Example: the preference is a non-osm provider, osm data is ready, the device is offline
        // and the fix lies inside coverage, so "osm" is returned; once online again, the
        // preference wins and checkProvider switches back.
        if (!"osm".equals(pref) && MapProviders.ready(ctx, "osm") &&
                !MapProviders.online(ctx) && at != null &&
                OfflineMap.get(ctx).covers(at.getLatitude(), at.getLongitude()))
            return "osm";   // offline, inside an area the offline map covers
        return pref;
    }

    /**
     * Re-attaches the engine when the wanted provider changed.
     * Called on start, place changes and connectivity transitions.
     */
    public void checkProvider(boolean auto) {
        // A null _provider means no engine was ever attached, so there is nothing to compare or
        // replace.
        if (getContext() == null || _provider == null) return;
        // A manual check (auto false, as from onStart) ignores both the auto-switch opt-in and a
        // running trip.
        if (auto && !_autoSwitch) return;
        // never interrupt a running trip
        if (auto && TripNavigation.get(getContext()).isRunning()) { _deferred = true; return; }
        // Clearing the flag here means updateMyLocation stops retrying once a check gets past the
        // trip guard.
        _deferred = false;
        // When the wanted provider is the current one, nothing is rebuilt.
        String want = wanted();
        if (want.equals(_provider)) return;
        attachEngine(want);
        // Only automatic switches tell the driver; a switch from onStart happens silently.
        if (auto) {
            String label = getString(MapProviders.title(want));
            String text;
            if (!MapProviders.online(getContext()))
                text = getString(R.string.map_switched_offline, label);
            else {
                MapPlace.Place place = MapPlace.get(getContext()).current();
                // The "other" place, or no place, leaves zone empty, so the generic message is
                // used. Example: online in a named place gives map_switched_place with the zone
                // and provider title.
                String zone = place != null && !place.other() ? place.name : "";
                text = zone.isEmpty() ? getString(R.string.map_switched, label)
                        : getString(R.string.map_switched_place, zone, label);
            }
            showNotice(want, text);
        }
    }

    /** Shows a small non-modal notice over the map; tap opens map-provider settings. */
    private void showNotice(String provider, String text) {
        // Returns without showing anything when the fragment has no context, view or activity.
        Context ctx = getContext();
        View root = getView();
        ViewGroup host = getActivity() == null ? null : getActivity().findViewById(android.R.id.content);
        if (ctx == null || root == null || host == null) return;
        // Removes a previous notice first, so at most one is shown.
        if (_notice != null && _notice.getParent() instanceof ViewGroup)
            ((ViewGroup) _notice.getParent()).removeView(_notice);
        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(Ui.shape(ctx, Ui.CHIP, 14));
        bar.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
        bar.addView(MapProviderView.logo(ctx, provider), new LinearLayout.LayoutParams(Ui.dp(ctx, 26), Ui.dp(ctx, 26)));
        TextView label = Ui.text(ctx, text, 14, Ui.TEXT, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = Ui.dp(ctx, 10);
        bar.addView(label, lp);
        // position the notice at the top of the map, below the host inset
        int[] loc = new int[2], hl = new int[2];
        root.getLocationInWindow(loc);
        host.getLocationInWindow(hl);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // The top margin is the map's offset inside the content view plus the top inset plus
        // Ui.dp(ctx, 8). Example: map at y=200 in the window, content at y=80 and a 48 px inset
        // gives 120 + 48 plus that amount.
        flp.topMargin = (loc[1] - hl[1]) + _insetTop + Ui.dp(ctx, 8);
        flp.leftMargin = flp.rightMargin = Ui.dp(ctx, 12);
        host.addView(bar, flp);
        bar.setOnClickListener(v -> {
            removeNotice();
            _app.getMainNavigationController().showMapProvider();
        });
        _notice = bar;
        // The identity check lets a newer notice outlive the older one's 4-second timer.
        bar.postDelayed(() -> { if (_notice == bar) removeNotice(); }, 4000);
    }

    private void removeNotice() {
        if (_notice != null && _notice.getParent() instanceof ViewGroup)
            ((ViewGroup) _notice.getParent()).removeView(_notice);
        _notice = null;
    }

    /** Toggles the default-network callback (api24+) to flip online/offline engine. */
    private void watchNetwork(boolean active) {
        // Callbacks exist only from API 24; on older devices connectivity never triggers a switch.
        ConnectivityManager cm = getContext() == null ? null
                : (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || android.os.Build.VERSION.SDK_INT < 24) return;
        try {
        // Registers only once and unregisters only what was registered. If either call throws,
        // _network is reset so the next onStart tries again.
        if (active && _network == null) {
            // Each network gain or loss schedules a check 1.5 s later on the main handler, so the
            // switch runs on the main thread; onStop drops any still pending.
            _network = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) { _main.postDelayed(() -> checkProvider(true), 1500); }
                @Override
                public void onLost(Network network) { _main.postDelayed(() -> checkProvider(true), 1500); }
            };
            cm.registerDefaultNetworkCallback(_network);
        } else if (!active && _network != null) {
            cm.unregisterNetworkCallback(_network);
            _network = null;
        }
        } catch (RuntimeException ex) { _network = null; }
    }

    private void initMap() {
		logger.debug("initMap");
        // Per-engine state is reset, because stop pins and the route line belonged to the previous
        // surface and must not be removed through it.
        _offlineStyled = null;
        _stops.clear();
        _stopsKey = "";
		_route = null;

		_map.setListener(new MapSurface.Listener() {
            // A user drag stops following both here and in the navigation layer, so neither
            // recentres the camera against the driver's pan.
            @Override public void onGesture() {
                _followMe = false;
                if (_navLayer != null) _navLayer.userMovedMap();
                if (_listener != null) _listener.onClick();
            }

            // Rotation and tilt change the on-screen heading, so the sprite frame is picked again
            // on each move and at idle.
            @Override public void onMove() {
                updateSprite();
            }

            @Override public void onIdle() {
                updateSprite();
                updateOsmAttribution();
            }

            @Override public void onMapClick() {
                if (_listener != null) _listener.onClick();
            }

            // Returning true consumes the tap for assigned orders; other pins return false and are
            // passed to the host.
            @Override public boolean onPinClick(MapPin pin) {
                // assigned-order pins open a preview; any other pin goes to the listener
                Order order = _myOrders == null ? null : _myOrders.getOrder(pin);
                if (order != null) {
                    _app.getMainNavigationController().showOrderPreview(order);
                    return true;
                }
                if (_listener != null) _listener.onMarkerClick(pin);
                return false;
            }
        });

        // pad the engine for the host insets
        _map.setPadding(_insetTop, _insetBottom);

        // Reset so updateSprite sets a frame icon on the new pin.
        _spriteFrame = null;
        // Added hidden; it appears on the first non-null fix. z-index 10 keeps it above stop pins
        // (6 and 8) and the route (4).
        _myLocation = _map.addPin(new MapPin.Options()
                .icon(sprite("car_map"))
                .anchor(0.5f, 0.62f)
                .zIndex(10)
                .visible(false)
                .live(true));

		updateSprite();

        // in-app GPS navigation layer; its course updates turn the car sprite
        if (_navLayer != null) _navLayer.detach();
        // The one-element array lets the lambda name this exact layer instance, so a later
        // replacement of _navLayer cannot redirect its course updates.
        final NavigationMapLayer[] nav = new NavigationMapLayer[1];
        nav[0] = new NavigationMapLayer(getContext(), _map);
        _navLayer = nav[0];
        _navLayer.onCourse = () -> setCourse(nav[0].course());

        // restore route/stops across a provider switch (they were added to the old engine)
        if (_routePoints != null) showRoute(_routePoints, false);
        if (_stopMarks != null) showStops(_stopMarks);
        // Uses the service's last location, so a freshly built engine shows the car without
        // waiting for the next fix.
        updateMyLocation(lastLocation());
       
        updateSettings();
        updateOsmAttribution();
        updateMiniMap();
        if (_listener != null) _listener.afterInit();
    }

	@Override
	public void onStart() {
		super.onStart();
		logger.debug("onStart");

        // The subscription delivers on the UI thread. An IllegalStateException from the app state
        // leaves no live updates, and onStop skips the cancel.
        try {
		_locationHandler = _app.getLocationService().getAnyQualityLocationChangedEvent().NextOnUI(new TaskRunnable<TaskResult<Location>, Void>() {
			@Override protected Void run(TaskResult<Location> result) throws Exception {
				updateMyLocation(result.getResult());
				return null;
			}
        });}
        catch (IllegalStateException ex) { _locationHandler = null; }

        updateMyLocation(lastLocation());
		updateSettings();

		if (_myOrders != null) _myOrders.onStart();
		// Applies a provider preference changed while the view was stopped, without a notice and
		// even during a trip.
		checkProvider(false);
		watchNetwork(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		logger.debug("onStop");

        if (_locationHandler != null) {
        	_locationHandler.cancel();
        	_locationHandler = null;
        }

		if (_myOrders != null) _myOrders.onStop();
		watchNetwork(false);
		// Drops provider checks still queued from network, place or deferred-trip posts, so none
		// runs while stopped.
		_main.removeCallbacksAndMessages(null);
	}

    @Override
    public void onResume() {
		super.onResume();
		logger.debug("onResume");

        updateMyLocation(lastLocation());
    }

    /**
     * Returns null when the location service throws IllegalStateException.
     */
    private Location lastLocation() {
		try
		{
	    	return _app.getLocationService().getAnyQualityLastLocation();
		}
		catch (IllegalStateException ex)
		{
	    	return null;
		}
    }
    
    private void updateSettings() {
    	
    	UiSettings settings = new UiSettings(getActivity());

        if (_myOrders == null)
            return;

		// show followed by updateNow forces an immediate refresh rather than waiting for the
		// helper's next update.
		if (settings.hasShowScheduledTripsOnMpa()) {
			_myOrders.show();
			_myOrders.updateNow();
		} else {
			_myOrders.hide();
		}
    }
    
    public void setMapListener(OnMapListener listener) {
    	this._listener = listener;
    }

    /**
     * The path and external-navigator buttons are enabled together, only when a route exists.
     */
    public void setHasRoute(boolean hasRoute) {
    	_pathMode.setEnabled(hasRoute);
    	_externalNav.setEnabled(hasRoute);
    }

    public void setTrackingIcon(int icon) {
    	_pathMode.setImageResource(icon);
    }

	public void enabledFollowMe() {
		_followMe = true;
	}
	
	public void disableFollowMe() {
		_followMe = false;
	}
    
	/**
	 * Unlike zoomTo, this stops following, always animates and swallows engine exceptions; both
	 * use 50 dp padding.
	 */
	public void fit(LatLngBounds bounds) {
		if (_map == null) return;
		_followMe = false;
		try {
			_map.fit(bounds, (int) ViewUtils.DpToPx(getContext(), 50), true);
		} catch (RuntimeException ex) {
			// keep the current view if the engine rejects the fit
		}
    }

	/**
	 * Keeps the follow flag, so the next fix can pull the camera back; an engine exception reaches
	 * the caller.
	 */
	public void zoomTo(LatLngBounds bounds, boolean animate) {
		if (_map == null) return;
		_map.fit(bounds, (int) ViewUtils.DpToPx(getContext(), 50), animate);
	}

	/**
	 * Takes a new heading only when the fix has a bearing and speed above 1 m/s (about 3.6 km/h),
	 * so a car at a standstill keeps its last heading instead of jittering.
	 */
	private void updateMyLocation(Location loc) {

        logger.debug("updateMyLocation %f %f",
            loc == null ? 0.0 : loc.getLatitude(),
            loc == null ? 0.0 : loc.getLongitude());

    	// remember the latest fix so a map (re)build can restore "my location"
    	_lastLocation = loc;

    	// The fix is already stored above, so a later engine build or locate press can still use
    	// it.
    	if (_map == null || _myLocation == null)
    		return;

		// A null fix hides the car but leaves the camera and place as they are.
		if (loc == null) {
			setHasMyLocation(false);
			return;
		}

		// take the course only from a moving fix
		if (loc.hasBearing() && loc.hasSpeed() && loc.getSpeed() > 1.0f)
			_course = loc.getBearing();

		// refresh the sprite frame for the course and the map bearing
		updateSprite();

        // A visible pin slides to the new fix; a hidden one jumps there so its first appearance
        // doesn't glide from a stale spot.
        if (_myLocation.isVisible())
            animatePin(_myLocation, loc);
        else
            _myLocation.setPosition(new LatLng(loc.getLatitude(), loc.getLongitude()));
		
    	// While the navigation layer follows, it owns the camera, and this view does not move it
    	// to zoom 15.
    	if (_followMe && (_navLayer == null || !_navLayer.isFollowing())) {
			_map.moveTo(new LatLng(loc.getLatitude(), loc.getLongitude()), 15f);
		}
    	
        setHasMyLocation(true);

        MapPlace.get(getContext()).update(loc);    // update the current place as the driver moves
        // A switch deferred during a trip is retried on the first fix after the trip stops
        // running.
        if (_deferred && !TripNavigation.get(getContext()).isRunning())
            _main.post(() -> checkProvider(true));
    }
	
	private void setHasMyLocation(boolean value) {
        logger.debug("setHasMyLocation %b", value);
        _myLocation.setVisible(value);
	}
	
	/**
	 * Flips the controller's fullscreen state and then syncs the button icon to it.
	 */
	private void fullscreen() {
    	_app.getMainNavigationController().setFullscreen(!_app.getMainNavigationController().isFullscreen());
		updateFullscreen();
    }
	
	private void updateFullscreen() {
		if (_app.getMainNavigationController().isFullscreen())
			_fullscreen.setImageResource(R.drawable.fam_fullscreen_exit);
		else
			_fullscreen.setImageResource(R.drawable.fam_fullscreen);
	}
	
	/**
	 * Works only on the Google engine; returns null on MapLibre or before the map is ready. A null
	 * location places the marker at 0,0.
	 */
	public Marker createMarker(Location loc) {
		if (!(_map instanceof GoogleSurface)) return null;
		return ((GoogleSurface) _map).google().addMarker(new MarkerOptions().position(loc == null ? new LatLng(0, 0) :  new LatLng(loc.getLatitude(), loc.getLongitude())));
	}

	/**
	 * Google-only like createMarker: the polyline starts hidden with one placeholder point, for
	 * the caller to fill.
	 */
	public Polyline createPolyline() {
		if (!(_map instanceof GoogleSurface)) return null;
		return ((GoogleSurface) _map).google().addPolyline(new PolylineOptions().add(new LatLng(0,  0)).visible(false).clickable(false));
	}

	/** Engine-agnostic pin; callers manage position/icon/remove. */
	public MapPin addPin(MapPin.Options options) {
		return _map == null ? null : _map.addPin(options);
	}

	/** Engine-agnostic line, added hidden. */
	public MapLine addLine() {
		// Returns null before the map is ready; the caller sets the points and shows the line.
		return _map == null ? null : _map.addLine(new MapLine.Options().visible(false));
	}

	/** Sets the course of the my-location sprite (degrees from north). */
	public void setCourse(float course) {
		// Redraws straight away so the sprite turns without waiting for the next fix.
		_course = course;
		updateSprite();
	}

	/**
	 * Picks the car sprite frame for the course as it appears on screen: the course
	 * relative to the map bearing, refined by projecting a point a step ahead.
	 */
	private void updateSprite() {
		// Needs both the surface and the car pin; before initMap this does nothing.
		if (_map == null || _myLocation == null || getContext() == null) return;
		com.google.android.gms.maps.model.LatLng fix = _myLocation.getPosition();
		// Fallback heading: the course minus the map bearing, which ignores tilt. It is used when
		// the projection throws or the step is too short on screen.
		double screen = _course - _map.bearing();
		// project a point a short step ahead along the course and take the on-screen
		// heading from the pixel delta, so map tilt and rotation are accounted for
		try {
			android.graphics.Point p0 = _map.toScreen(fix);
			final double d = 3.1392246115209545e-06; // ≈20 m on a 6371 km earth radius
			double b = Math.toRadians(_course);
			double la = Math.toRadians(fix.latitude);
			double lo = Math.toRadians(fix.longitude);
			// Great-circle destination formula: from latitude la and longitude lo, moving angular
			// distance d on bearing b gives the new latitude here and the new longitude on the
			// next statement.
			double dLat = Math.asin(Math.sin(la) * Math.cos(d) +
					Math.cos(la) * Math.sin(d) * Math.cos(b));
			double dLon = lo + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(la),
					Math.cos(d) - Math.sin(la) * Math.sin(dLat));
			android.graphics.Point p1 = _map.toScreen(
					new LatLng(Math.toDegrees(dLat), Math.toDegrees(dLon)));
			// Screen y grows downward, so atan2(dx, -dy) measures clockwise from screen-up.
			// Example: a step straight up gives dx 0, dy < 0, which is 0°; a step to the right
			// gives dx > 0, dy 0, which is 90°.
			double dx = p1.x - p0.x, dy = p1.y - p0.y;
			if (Math.hypot(dx, dy) > 0.5)   // 0.5px: below this is numeric noise
				screen = Math.toDegrees(Math.atan2(dx, -dy));
		} catch (RuntimeException ignore) {
		}
        // pick the sprite frame for the on-screen heading
        String frame = VehicleSprite.resource(VehicleSprite.current(),
                VehicleSprite.direction(screen));
        // The frame is replaced only when the chosen name changes, so repeated calls on move and
        // idle don't reset the icon.
        if (!frame.equals(_spriteFrame)) {
            // frame missing from this build → KEEP the current one rather than wiping the icon
            android.graphics.Bitmap b = sprite(frame);
            if (b != null) {
                _spriteFrame = frame;
                _myLocation.setIcon(b);
            }
        }
	}

	/**
	 * Loads a drawable by name, scales it to a 60 dp square and caches it. Example: at 3 px per dp
	 * the key is "car_map@180".
	 */
	private android.graphics.Bitmap sprite(String name) {
		int px = (int) ViewUtils.DpToPx(getContext(), 60);
		String key = name + "@" + px;
		android.graphics.Bitmap cached = _sprites.get(key);
		if (cached != null) return cached;
		int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
		// A missing drawable returns null and is not cached, so the lookup runs again on every
		// call with that name.
		if (id == 0) return null;
		android.graphics.Bitmap raw = android.graphics.BitmapFactory.decodeResource(getResources(), id);
		if (raw == null) return null;
		android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(raw, px, px, true);
		_sprites.put(key, scaled);
		return scaled;
	}

    /** Hide driver chrome (FAB cluster) when the host screen provides its own. */
    public void setChromeless(boolean value) {
        // Only the FAB cluster is hidden; the overlays stay.
        if (_menu != null) _menu.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    /** Host chrome over the map: pad the engine, move the attribution and mini-map clear. */
    public void setInsets(int top, int bottom) {
        // Stored so initMap can pad a newly built engine and the overlays can keep clear of the
        // host chrome.
        _insetTop = top;
        _insetBottom = bottom;
        if (_map != null) _map.setPadding(top, bottom);
        updateOsmAttribution();
        updateMiniMap();
    }

    /** Adds the map attribution line at the bottom-right, just above the map. */
    private void addOsmAttribution(ViewGroup root) {
        _osm = new TextView(getContext());
        _osm.setTextSize(10);
        _osm.setTextColor(Ui.GRAY);
        _osm.setBackgroundColor(Ui.CHIP);
        int px = Ui.dp(getContext(), 3);
        // Uses px * 2 horizontally and px / 3 vertically, where px is Ui.dp(getContext(), 3); the
        // division is integer division.
        _osm.setPadding(px * 2, px / 3, px * 2, px / 3);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(_osm, root.indexOfChild(root.findViewById(R.id.map)) + 1, lp);
        // Removed in onDestroyView.
        OfflineMap.get(getContext()).addListener(_osmChanged);
        updateOsmAttribution();
    }

    private void updateOsmAttribution() {
        if (_osm == null || getContext() == null) return;
        // With no engine, or an engine that reports no attribution, the label is hidden.
        String copy = _map == null ? null : _map.attribution();
        _osm.setVisibility(copy == null ? View.GONE : View.VISIBLE);
        // Text and layout are set only when they differ, because this runs on every map idle.
        if (copy != null && !copy.contentEquals(_osm.getText()))
            _osm.setText(copy);
        // keep above the host inset
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _osm.getLayoutParams();
        if (lp.bottomMargin != _insetBottom) {
            lp.bottomMargin = _insetBottom;
            _osm.setLayoutParams(lp);
        }
    }

    /** Adds the navigation mini-map panel (bottom-left). */
    private void addMiniMap(ViewGroup root) {
        // Placed at the bottom-left; updateMiniMap keeps its bottom margin and room flag in step
        // with the insets.
        _mini = new NavMiniMap(getContext());
        int size = Ui.dp(getContext(), MINI_DP);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.leftMargin = Ui.dp(getContext(), MINI_GAP_DP);
        root.addView(_mini, root.indexOfChild(root.findViewById(R.id.map)) + 1, lp);
        // Posted so the first sizing runs after layout, when the parent height is known.
        root.post(this::updateMiniMap);
    }

    /**
     * Parks the mini-map above the bottom inset and the map logo (a taller gap when the
     * engine shows a logo), and tells it whether the area above leaves it enough room.
     */
    private void updateMiniMap() {
        if (_mini == null || getContext() == null) return;
        int gap = Ui.dp(getContext(), MINI_GAP_DP);
        // The taller GOOGLE_LOGO_DP gap is used when the engine shows a logo, and also before any
        // engine exists.
        int logo = Ui.dp(getContext(), _map == null || _map.hasLogo() ? GOOGLE_LOGO_DP : MINI_GAP_DP);
        int bottom = _insetBottom + logo;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _mini.getLayoutParams();
        if (lp.bottomMargin != bottom) {
            lp.bottomMargin = bottom;
            _mini.setLayoutParams(lp);
        }
        View parent = (View) _mini.getParent();
        // Before layout the height is 0, and that case counts as roomy.
        int area = parent == null ? 0 : parent.getHeight();
        // Example in pixels: parent 1000, top inset 200, bottom 400, mini-map 300 and gap 30 gives
        // 1000 - 200 - 400 = 400 ≥ 330, so the mini-map is roomy.
        _mini.setRoomy(area == 0 || area - _insetTop - bottom >= lp.height + gap);
    }

	/** Focus the in-app map on the current location (the recenter button). */
	public void locateMe() {
		_followMe = true;
		// The navigation layer follows first, so updateMyLocation leaves the camera to it instead
		// of jumping to zoom 15.
		if (_navLayer != null) _navLayer.follow();
		updateMyLocation(_lastLocation);
	}

    /** Opens the map settings dialog. */
    public void showMapSettings() { _settings.performClick(); }

    /**
     * Draws a solid navigation route, replacing the previous one; fewer than two points
     * only removes it. {@code fitAfter} frames the whole route.
     */
    public void showRoute(List<com.google.android.gms.maps.model.LatLng> points, boolean fitAfter) {
        // Stored even before the engine exists, so initMap can draw it later and every provider
        // switch replays it.
        _routePoints = points;
        if (_map == null) return;
        // The old line is removed before any check, so fewer than two points only erases the
        // current route.
        if (_route != null) { _route.remove(); _route = null; }
        if (points == null || points.size() < 2) return;
        // Purple or its softer night variant, 5 dp wide, at z-index 4, below all pins.
        _route = _map.addLine(new MapLine.Options()
                .points(points)
                .color(MapStyle.night(getContext()) ? Ui.PURPLE_SOFT : Ui.PURPLE)
                .width(ViewUtils.DpToPx(getContext(), 5))
                .zIndex(4));
        // Frames every route point with 40 dp padding and stops following so the next fix doesn't
        // undo the framing.
        if (fitAfter) {
            com.google.android.gms.maps.model.LatLngBounds.Builder b =
                    new com.google.android.gms.maps.model.LatLngBounds.Builder();
            for (com.google.android.gms.maps.model.LatLng p : points) b.include(p);
            _followMe = false;
            try {
                _map.fit(b.build(), (int) ViewUtils.DpToPx(getContext(), 40), true);
            } catch (RuntimeException ignore) {
                // keep the current view if the engine rejects the fit
            }
        }
    }

    /** Numbered service-stop marks ({@code state}: PASSED grey / CURRENT purple / AHEAD orange). */
    public void showStops(List<StopMark> stops) {
        // Stored before the map check so initMap can replay the stops after a rebuild.
        _stopMarks = stops;
        if (_map == null || getContext() == null) return;
        // only rebuild the pins when the stops really changed
        StringBuilder key = new StringBuilder();
        // Example key for stop 1, current, at 55.75,37.61: "1:1:55.75,37.61;". An empty or null
        // list gives "".
        if (stops != null) for (StopMark st : stops)
            key.append(st.number).append(':').append(st.state).append(':')
                    .append(st.at.latitude).append(',').append(st.at.longitude).append(';');
        // The size check also catches a previous build where addPin returned null for some stops,
        // so a partial set is rebuilt.
        if (key.toString().equals(_stopsKey) && _stops.size() == (stops == null ? 0 : stops.size()))
            return;
        _stopsKey = key.toString();
        for (MapPin v : _stops) v.remove();
        _stops.clear();
        if (stops == null) return;
        for (StopMark st : stops) {
            // CURRENT is purple, 34 dp and at z 8; PASSED is grey at 55% alpha and z 6; AHEAD is
            // orange at z 6.
            int fill = st.state == StopMark.CURRENT ? Ui.PURPLE :
                    (st.state == StopMark.PASSED ? Color.rgb(120, 120, 128) : Ui.ORANGE);
            MapPin pin = _map.addPin(new MapPin.Options()
                    .at(st.at)
                    .title(st.number + ". " + st.title)
                    .icon(stopBitmap(st.number, fill, st.state == StopMark.CURRENT))
                    .anchor(0.5f, 0.5f)
                    .alpha(st.state == StopMark.PASSED ? 0.55f : 1f)
                    .zIndex(st.state == StopMark.CURRENT ? 8 : 6));
            // Only pins the engine actually created are tracked, which keeps the size check in
            // step with what is drawn.
            if (pin != null) _stops.add(pin);
        }
    }

    private android.graphics.Bitmap stopBitmap(int number, int fill, boolean current) {
        // The current stop gets a larger badge, 34 dp against 28 dp.
        int px = (int) ViewUtils.DpToPx(getContext(), current ? 34 : 28);
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(
                px, px, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(out);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(px / 2f, px / 2f, px / 2f, paint);
        paint.setColor(fill);
        // The coloured disc is 2 dp smaller than the white one, which leaves a white ring around
        // the edge.
        canvas.drawCircle(px / 2f, px / 2f, px / 2f - ViewUtils.DpToPx(getContext(), 2), paint);
        paint.setColor(current ? Ui.ON_ACCENT : Color.WHITE);
        // Text height is 45% of the side. Example: a 56 px badge gets 25.2 px text.
        paint.setTextSize(px * 0.45f);
        paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        // The baseline is moved by half of ascent plus descent, which centres the glyphs
        // vertically on the disc.
        canvas.drawText(String.valueOf(number), px / 2f, px / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        return out;
    }

    public void clear() {
        // The engine drops every object it holds, so the local pin and line references are cleared
        // without calling remove().
        if (_map != null) _map.clear();
        _stops.clear();   // the engine dropped them
        _stopsKey = "";
        _route = null;
        // Clearing the saved route and stops stops initMap from drawing them again after a
        // provider switch.
        _routePoints = null;
        _stopMarks = null;
        if (_navLayer != null) _navLayer.mapCleared();   // route/nav state is gone with clear
    }
    
    private void animatePin(final MapPin pin, final Location location) {
        // The Handler binds to the calling thread's looper, so the animation runs on that thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final LatLng from = pin.getPosition();
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override public void run() {
                // Linear slide over 500 ms in roughly 16 ms steps. Example: at 250 ms, t is 0.5
                // and the pin sits halfway between the old and new position.
                float t = interpolator.getInterpolation((SystemClock.uptimeMillis() - start) / 500f);
                if (t > 1) t = 1;
                pin.setPosition(new LatLng(
                        t * location.getLatitude() + (1 - t) * from.latitude,
                        t * location.getLongitude() + (1 - t) * from.longitude));
                // Stops once t reaches 1, which leaves the pin exactly on the fix.
                if (t < 1) handler.postDelayed(this, 16);
            }
        });
    }

	public void animateMarker(final Marker marker, final Location location) {
        // Same 500 ms linear slide as animatePin, here for a Google Marker from createMarker.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final LatLng startLatLng = marker.getPosition();
        @SuppressWarnings("unused")
		final float startRotation = marker.getRotation();
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Latitude and longitude are blended separately, so the path is straight in
                // degrees, not a great-circle arc.
                float t = interpolator.getInterpolation((float) elapsed / 500);
                if (t > 1) t = 1;

                double lng = t * location.getLongitude() + (1 - t) * startLatLng.longitude;
                double lat = t * location.getLatitude() + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

	public void VisibleMenu(boolean state)
	{
		
	}
}
