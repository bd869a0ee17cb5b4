/*
 * Robolectric tests of runs and trips on the app's screens: each test signs a driver in through
 * ModernHost, goes through the menu, the trips tabs or the home sheet's actions, and checks the
 * texts shown. Changes made from the app are checked by reading the worker record's run 7001,
 * found with the run helper, through conditions passed to server or to swipe. Setup on the server
 * side, such as orders, a started run or another device, goes through dispatcher calls. setUp
 * starts a fresh host for each test and tearDown closes it.
 */
package rf.taxisoft.driver.android_base.trips;

import static rf.taxisoft.driver.android_base.shifts.ModernHost.dispatcher;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.driver;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.see;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.server;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.swipe;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tapDescribed;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.worker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.shifts.ModernHost;

/** Runs (pooling trips) on the modern screens, against the stand-in's Worker API. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    private static final String IVAN = "79001234567";
    private AppHost host;
    private MainActivity app;

    @Before
    public void setUp() throws Exception {
        host = ModernHost.start();
    }

    private void signIn() {
        app = ModernHost.signIn(host, "9001234567", "12345");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Linear search of the worker record's runs for id 7001. It fails the test with an
     * AssertionError instead of returning null, so the callers' lambdas can read fields without
     * null checks.
     */
    private JSONObject run() throws Exception {
        org.json.JSONArray runs = worker(host, IVAN).getJSONArray("runs");
        for (int i = 0; i < runs.length(); i++)
            if (runs.getJSONObject(i).getInt("id") == 7001) return runs.getJSONObject(i);
        throw new AssertionError("no run 7001");
    }

    @Test
    public void theTripsListShowsFreeUpcomingAndPastTrips() throws Exception {
        signIn();
        tapDescribed(app, "Menu");
        tap(app, "Break");          // no offers of the free orders over the list
        // The break must be confirmed on the server before the orders are created, so no offer of
        // them covers the trips list.
        server(app, "the break", () -> driver(host, IVAN).getBoolean("break"));
        // Both orders are created from the dispatcher side; the trips list is only opened after
        // both exist.
        dispatcher(host, "order", "from", "place/gorky-park", "to", "airport/vko", "client", "8|Anna|+79005550123");
        dispatcher(host, "order", "from", "place/arbat", "to", "airport/svo");  // a second one, untimed too
        tap(app, "Trips");
        see(app, "Gorky park → Vnukovo airport");  // free orders of the taxi server
        see(app, "Arbat street 10 → Sheremetyevo airport");
        tap(app, "Upcoming");
        see(app, "Assigned");       // R-7001 is coming
        tap(app, "History");
        see(app, "Completed");      // R-7000 is done
    }

    @Test
    public void aRunsMapNamesItsRoadRoute() throws Exception {
        signIn();
        tapDescribed(app, "Menu");
        tap(app, "Trips");
        tap(app, "Upcoming");
        tap(app, "Assigned");       // R-7001: no geometry of its own, so the road preview draws it
        see(app, "Road route via 1 stop");
    }

    @Test
    public void aRunIsSteppedFromTheHomeSheetAndItsSalesClosed() throws Exception {
        // The run is started before signing in, so the home sheet shown right after sign-in is
        // expected to carry it.
        dispatcher(host, "run", "driver", IVAN, "run", "7001", "start", "600");
        signIn();
        see(app, "Leningradsky");   // the run takes the sheet
        tapDescribed(app, "More");  // its actions
        tap(app, "Close sales");
        server(app, "sales closed", () -> run().getBoolean("sales_closed"));
        // The two swipes must come in this order: the first must bring the run to IN_PROGRESS
        // before the second has to set at_stop in the run's state.
        swipe(app, ModernHost.holds(() -> "IN_PROGRESS".equals(run().getString("status"))));   // Start
        swipe(app, ModernHost.holds(() -> run().getJSONObject("state").getBoolean("at_stop"))); // Arrived
    }

    @Test
    public void aRunIsCancelledFromItsActions() throws Exception {
        dispatcher(host, "run", "driver", IVAN, "run", "7001", "start", "600");
        signIn();
        see(app, "Leningradsky");
        tapDescribed(app, "More");
        tap(app, "Cancel the trip");
        tap(app, "Cancel the trip");  // the confirmation's button
        // The status is read from the worker record again, so the check holds only once the server
        // has recorded the cancellation.
        server(app, "the run cancelled", () -> "CANCELED".equals(run().getString("status")));
    }

    @Test
    public void workIsTakenOverFromAnotherDevice() throws Exception {
        signIn();
        // A second device is registered for the same driver before the trips list is opened, so
        // the Upcoming tab offers to take the work over.
        dispatcher(host, "device", "driver", IVAN, "name", "Pixel 7");
        tapDescribed(app, "Menu");
        tap(app, "Trips");
        tap(app, "Upcoming");
        tap(app, "Use this device");
        see(app, "Assigned");       // the list loads once the work is here
    }
}
