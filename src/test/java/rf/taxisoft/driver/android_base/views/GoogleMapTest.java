/*
 * Runs the app's maps under Robolectric and checks which engine draws them and what they show: the
 * home map, the current order's map, order lists, trip and journey details, and the layout of the
 * map's menu. Helpers wait for a screen's map fragment to be ready, reach its GoogleMap through
 * the Google surface or through a MapView's getMapAsync, and count visible markers at exact
 * coordinates. Other tests remove Play services, cut the network or write an offline tile, which
 * drives the switch to OSM and the provider choice that follows it. Each test starts its own host,
 * and tearDown closes it if one was started.
 */
package rf.taxisoft.driver.android_base.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.Drive;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.BaseGoogleMapView;
import rf.taxisoft.driver.android_base.controls.map.GoogleSurface;
import rf.taxisoft.driver.android_base.controls.map.MapLine;
import rf.taxisoft.driver.android_base.controls.map.MapLibreSurface;
import rf.taxisoft.driver.android_base.controls.map.MapProviders;
import rf.taxisoft.driver.android_base.offline.OfflineMap;
import rf.taxisoft.driver.android_base.shifts.ModernHost;

/**
 * The maps on Google's engine (the stand-in of stubs/host), first as the app's providers list it, on a
 * phone with Play services; without them the app draws on OSM.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapTest {
    /**
     * Order query posted to dispatcher/order, with a pickup, a destination and rate 1; tests
     * append "&driver=" to make it that driver's current order.
     */
    private static final String TRIP = "from=place/kremlin&to=station/kievsky&rate_id=1";
    /**
     * Where the pickup pin of that order is expected.
     */
    private static final LatLng KREMLIN = new LatLng(55.7539, 37.6208);
    private AppHost host;
    private MainActivity activity;

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    /**
     * Starts the classic host, launches the activity and signs in through Drive; tests that need
     * the modern host start it themselves.
     */
    private void signIn() throws Exception {
        host = AppHost.start(0, 0);
        activity = host.launch();
        Drive.signIn(host);
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Every wait in this class uses a 20000 timeout and is handed this activity.
     */
    private void until(String what, BooleanSupplier condition) {
        ModernHost.waitFor(what, 20000, condition, activity);
    }

    /** The map of the screen's map fragment, once its engine is up. */
    private BaseGoogleMapView map(Class<? extends Fragment> screen, int id) {
        // Looked up again on each poll, since the screen or its map fragment may not exist yet;
        // the supplier gives null until the screen is resumed.
        Supplier<Fragment> map = () -> Drive.resumed(host, screen) == null ? null
                : Drive.resumed(host, screen).getChildFragmentManager().findFragmentById(id);
        // The map counts as ready only when the child fragment is a BaseGoogleMapView and its own
        // isReady answers true.
        until("the map of " + screen.getSimpleName(),
                () -> map.get() instanceof BaseGoogleMapView && ((BaseGoogleMapView) map.get()).isReady());
        return (BaseGoogleMapView) map.get();
    }

    private static GoogleMap google(BaseGoogleMapView map) {
        // Fails on a map of any other provider before the cast to GoogleSurface is tried.
        assertEquals(MapProviders.GOOGLE, map.provider());
        return ((GoogleSurface) map.surface()).google();
    }

    /** The map of the first map view on screen, as it hands it out. */
    private GoogleMap google() {
        until("a map view", () -> Drive.find(root(), MapView.class) != null);
        // One-slot array, so the callback can store the map it is given.
        GoogleMap[] map = new GoogleMap[1];
        Drive.find(root(), MapView.class).getMapAsync(ready -> map[0] = ready);
        // getMapAsync may answer later, so the test waits for the slot to fill.
        until("its map", () -> map[0] != null);
        return map[0];
    }

    /** The visible markers at the point. */
    private static long pins(GoogleMap map, double latitude, double longitude) {
        // A marker counts only if it is visible and lies within 1e-6 degree of the point in both
        // latitude and longitude.
        return map.markers().stream().filter(m -> m.isVisible()
                && Math.abs(m.getPosition().latitude - latitude) < 1e-6
                && Math.abs(m.getPosition().longitude - longitude) < 1e-6).count();
    }

    @Test
    public void homeMapRunsOnGoogleWithTheDriversAndTheFreeOrdersPinsAndAPinOpensThePreview() throws Exception {
        signIn();
        Drive.fix(55.7520, 37.6175);
        // on a break no offer covers the map (an order the driver declines leaves his free list)
        Drive.tap(Drive.openDrawer(host), "Break");
        until("the break", () -> TaxiSoftApp.getApp(activity).getIsBreakEnabled().getValue());
        // Posted without a driver, so the order reaches the free list while the driver is on
        // break.
        Drive.post(host, "dispatcher/order", TRIP);
        BaseGoogleMapView home = map(HomeMap4.class, R.id.frg_orders_map_map);
        GoogleMap map = google(home);
        // One pin at the driver's fix and one at the order's pickup.
        until("the driver's and the order's pins", () -> pins(map, 55.7520, 37.6175) == 1
                && pins(map, KREMLIN.latitude, KREMLIN.longitude) == 1);
        // Converts the pickup to screen pixels with the map's own projection, so the touch lands
        // on its pin.
        Point at = map.getProjection().toScreenLocation(KREMLIN);
        View view = home.getChildFragmentManager().findFragmentById(R.id.map).requireView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point form a tap on the view of the inner map
        // fragment.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0));
        until("the order's preview", () -> Drive.resumed(host, NewOrder.class) != null);
    }

    @Test
    public void moreOpensTheMapSettingsItsRowNames() throws Exception {
        host = ModernHost.start();
        // Plans a one-hour shift for Drive.DRIVER before sign-in, so the home screen shows it as
        // planned for today.
        Drive.post(host, "dispatcher/plan", "driver=" + Drive.DRIVER + "&hours=1");   // a shift planned from now
        activity = ModernHost.signIn(host, "9001234567", "12345");
        map(HomeMap4.class, R.id.frg_orders_map_map);
        ModernHost.see(activity, "Planned for today");
        // "More" is found by its content description; one of its rows opens the map settings,
        // where the pins option is shown.
        ModernHost.tapDescribed(activity, "More");
        ModernHost.see(activity, "Show my orders on the map");
        ModernHost.tap(activity, "Map settings");
        ModernHost.see(activity, "Scheduled and current orders as pins on the map");
    }

    @Test
    public void classicCurrentOrderShowsItsPinsAndTheClientsPosition() throws Exception {
        signIn();
        Drive.post(host, "dispatcher/order", TRIP + "&driver=" + Drive.DRIVER);
        until("the order", () -> Drive.find(root(), "On the way") != null);
        // The current order's map must run on Google.
        GoogleMap map = google(map(CurrentOrderView.class, R.id.frg_current_order_view_map));
        // the pickup's pin and the client's, whom the stand-in places at the pickup; the destination's
        until("the pins", () -> pins(map, KREMLIN.latitude, KREMLIN.longitude) == 2
                && pins(map, 55.7430, 37.5665) == 1);
    }

    @Test
    public void classicRideKeepsRebuildingItsRouteAfterTheOrdersMapTurnedOfflineToOsm() throws Exception {
        signIn();
        // The driver is fixed at the pickup before the order arrives.
        Drive.fix(KREMLIN.latitude, KREMLIN.longitude);
        Drive.post(host, "dispatcher/order", TRIP + "&driver=" + Drive.DRIVER);
        until("the order", () -> Drive.find(root(), "On the way") != null);
        // Dismisses the dialog that comes with the order by its Cancel button.
        Drive.tapInDialog("Cancel");
        // Each step opens the order's actions with R.id.open, lets the looper idle, taps the
        // action and waits for the next status: "Arrived" leads to "On the spot", then "Client on
        // board" leads to "Ride".
        for (String[] step : new String[][] {{"Arrived", "On the spot"}, {"Client on board", "Ride"}}) {
            activity.findViewById(R.id.open).performClick();
            AppHost.idle();
            Drive.tap(root(), step[0]);
            until(step[1], () -> Drive.find(root(), step[1]) != null);
        }
        // the phone sleeps and wakes offline in a downloaded region: the order's map draws on OSM
        downloaded(KREMLIN.latitude, KREMLIN.longitude);
        // Pause and stop, clear the network, then restart and resume, so the screen comes back
        // with no active network.
        host.activity.pause().stop();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        host.activity.restart().resume();
        BaseGoogleMapView order = map(CurrentOrderView.class, R.id.frg_current_order_view_map);
        until("OSM", () -> MapProviders.OSM.equals(order.provider()) && order.isReady());
        // The network is given back only after the switch to OSM has been seen.
        shadowOf(cm).setActiveNetworkInfo(online);
        // Reads the private "lines" list of MapLibreSurface by reflection; the list read once here
        // is then polled as the routes are drawn.
        Field field = MapLibreSurface.class.getDeclaredField("lines");
        field.setAccessible(true);
        List<?> lines = (List<?>) field.get(order.surface());
        // off the route twice (a second fix at a spot passes the speed filter), each time a route from there
        for (LatLng at : new LatLng[] {new LatLng(55.7600, 37.6208), new LatLng(55.7650, 37.6400)}) {
            Drive.fix(at.latitude, at.longitude);
            Drive.fix(at.latitude, at.longitude);
            // A route from the new spot is a line whose first point matches that spot within 1e-6
            // degree.
            until("the route from " + at, () -> lines.stream().map(l -> ((MapLine) l).getPoints())
                    .anyMatch(p -> !p.isEmpty() && Math.abs(p.get(0).latitude - at.latitude) < 1e-6
                    && Math.abs(p.get(0).longitude - at.longitude) < 1e-6));
        }
    }

    @Test
    public void theMapsMenuLaysOutTheItemsAfterItsMapSettingsItem() throws Exception {
        // No sign-in: only the inflated layout of the map view is checked.
        host = AppHost.start(0, 0);
        activity = host.launch();
        View map = activity.getLayoutInflater().inflate(R.layout.base_google_map_view, null);
        // Measured and laid out at exactly 1080 by 1920 pixels, outside any window.
        map.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 1080, 1920);
        // the map-settings item comes first in the menu; the items stacked above the button follow it
        for (int id : new int[] {R.id.fab_menu_show_path, R.id.fab_menu_switch_ext_navigator,
                R.id.fab_menu_switch_locate, R.id.fab_menu_fullscreen})
            assertTrue(activity.getResources().getResourceEntryName(id), map.findViewById(id).getHeight() > 0);
    }

    @Test
    public void orderListRowsShowTheirRoutesOnAMap() throws Exception {
        signIn();
        activity.findViewById(R.id.open).performClick();
        AppHost.idle();
        // Opens the scheduled orders, then moves the pager to its second page, index 1.
        Drive.tap(root(), "Scheduled");
        until("the lists", () -> activity.findViewById(R.id.pager) != null);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        GoogleMap map = google();   // the data file's trip from Tverskaya street to Sheremetyevo
        until("its pins", () -> pins(map, 55.7590, 37.6120) == 1 && pins(map, 55.9726, 37.4146) == 1);
    }

    @Test
    public void tripDetailShowsTheRunsStopsOnAMap() throws Exception {
        host = ModernHost.start();
        activity = ModernHost.signIn(host, "9001234567", "12345");
        ModernHost.tapDescribed(activity, "Menu");
        ModernHost.tap(activity, "Trips");
        ModernHost.tap(activity, "Upcoming");
        // The upcoming trip is opened by its route text.
        ModernHost.tap(activity, "Leningradsky station → Sheremetyevo airport");
        GoogleMap map = google();
        // One pin for each of the run's three stops.
        until("the run's stops", () -> pins(map, 55.7764, 37.6553) == 1 && pins(map, 55.7590, 37.6120) == 1
                && pins(map, 55.9726, 37.4146) == 1);
    }

    @Test
    public void doctorJourneyShowsItsVisitsOnAMap() throws Exception {
        host = ModernHost.start();
        // Signs in with another phone and code, then taps the row whose text starts with "Pickup
        // Clinic No. 5".
        activity = ModernHost.signIn(host, "9007654321", "54321");
        ModernHost.tapStarting(activity, "Pickup Clinic No. 5");
        GoogleMap map = google();
        until("the visits", () -> pins(map, 55.7505, 37.5962) == 1 && pins(map, 55.7298, 37.6010) == 1);
    }

    @Test
    public void withoutPlayServicesTheHomeMapRunsOnOsm() throws Exception {
        host = AppHost.start(0, 0);
        // The Play services package is removed before launch, so the app must pick OSM from the
        // start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        activity = host.launch();
        Drive.signIn(host);
        BaseGoogleMapView home = map(HomeMap4.class, R.id.frg_orders_map_map);
        assertEquals(MapProviders.OSM, home.provider());
        assertTrue(home.surface() instanceof MapLibreSurface);
    }

    @Test
    public void offlineInADownloadedRegionTheMapSwitchesToOsmWithANoticeOpeningTheChoiceThatSticks() throws Exception {
        host = AppHost.start(0, 0);
        // The tile is written before launch, so the region counts as downloaded from the start.
        downloaded(55.7520, 37.6175);
        activity = host.launch();
        Drive.signIn(host);
        Drive.fix(55.7520, 37.6175);
        BaseGoogleMapView home = map(HomeMap4.class, R.id.frg_orders_map_map);
        // While online, the home map starts on Google.
        assertEquals(MapProviders.GOOGLE, home.provider());
        // the network is lost
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Besides clearing the active network, every registered network callback is told that a
        // network was lost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onLost(ShadowNetwork.newInstance(1));
        // The notice is the map_switched_offline format filled in with the OSM name.
        String notice = activity.getString(R.string.map_switched_offline, activity.getString(R.string.map_osm));
        until("the notice", () -> Drive.find(root(), notice) != null);
        assertEquals(MapProviders.OSM, home.provider());
        Drive.tap(root(), notice);
        until("the provider screen", () -> Drive.resumed(host, MapProviderView.class) != null);
        // Choosing OSM on the provider screen must make it the current provider, so the choice
        // holds after the notice is gone.
        Drive.tap(Drive.resumed(host, MapProviderView.class).requireView(), activity.getString(R.string.map_osm));
        assertEquals(MapProviders.OSM, MapProviders.current(activity));
    }

    /**
     * A region of the offline map as its download leaves it: a z14 tile over the spot in its storage,
     * counted by a new OfflineMap as a new process would make it.
     */
    private static void downloaded(double latitude, double longitude) throws Exception {
        // Tile numbers follow the Web Mercator scheme at zoom 14, with 1 << 14 = 16384 tiles a
        // side. For longitude 37.6175, (37.6175 + 180) / 360 × 16384 ≈ 9904.0, so x is 9904; y
        // comes from the latitude's Mercator projection and is counted from the north edge.
        double lat = Math.toRadians(latitude);
        int x = (int) Math.floor((longitude + 180) / 360 * (1 << 14));
        int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << 14));
        File tile = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "offline-map/14/" + x + "/" + y + ".webp");
        // mkdirs answers false when the folders could not be made or already exist, and either
        // case fails the test here.
        assertTrue(tile.getParentFile().mkdirs());
        // The tile holds a single byte; only its place in the folder tree is set up here.
        Files.write(tile.toPath(), new byte[] {1});
        // Clears OfflineMap's static "instance", so the next use builds a new one that sees the
        // tile.
        Field instance = OfflineMap.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
