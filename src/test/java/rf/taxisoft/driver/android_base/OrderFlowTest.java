/*
 * Tests the app's order handling end to end, driving the dispatcher side of the test server over
 * HTTP and checking both sides. Each test starts a host, signs in through the app's own screens,
 * sends dispatcher commands (order, cancel, goodbye, the state dump) through dispatcher, and then
 * polls. It polls the server's records through record and the screen's texts through shows. step
 * puts the pattern together: it picks a menu item, waits for the server's state, then waits for
 * the screen's title, so the next item is only picked once the order has really moved. The host
 * and activity fields hold what one test shares.
 */
package rf.taxisoft.driver.android_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import rf.taxisoft.driver.android_base.controls.BaseGoogleMapView;
import rf.taxisoft.driver.android_base.controls.map.MapLibreSurface;
import rf.taxisoft.driver.android_base.controls.map.MapLine;
import rf.taxisoft.driver.android_base.controls.map.MapProviders;
import rf.taxisoft.driver.android_base.views.CurrentOrderView2;
import rf.taxisoft.driver.android_base.views.NewOrder2;


/**
 * The classic order jobs (no WorkerApiUrl) from the app's own screens, with the stand-in taxi
 * server's dispatcher side making the orders: offer, accept, the states to payment, finish,
 * refusal, a preliminary order from the list, waiting, markups, a new destination, the client's cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
    /**
     * The same login as Drive.DRIVER; QuestionTest reads it from here for its dispatcher form.
     */
    static final String DRIVER = "79001234567";
    /**
     * Form fields for an order from the pickup to the destination at rate 1; tests append
     * &driver=, &comment= or &in= to it.
     */
    private static final String TRIP = "from=place/kremlin&to=station/kievsky&rate_id=1";
    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh host and signs in, so each one begins on the main screen with no
        // order.
        host = AppHost.start(0, 0);
        activity = signIn(host);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Signs in with the data file's driver on the start screen and waits for the main screen. */
    static MainActivity signIn(AppHost host) {
        // Drive.signIn reads the activity through the host, so launch has to come first.
        MainActivity a = host.launch();
        Drive.signIn(host);
        return a;
    }

    /** A dispatcher command of the stand-in server; its JSON answer. */
    static JSONObject dispatcher(AppHost host, String command, String form) {
        try {
            // A command such as "state" becomes the server's address plus "dispatcher/state".
            HttpURLConnection c = (HttpURLConnection) new URL(host.server.httpUrl() + "dispatcher/" + command).openConnection();
            // With no form the request stays a GET; setDoOutput(true) turns it into a POST that
            // carries the url-encoded form.
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The command's name is the failure message, so a wrong answer shows which command
            // failed.
            assertEquals(command, 200, c.getResponseCode());
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Every failure, network or JSON, becomes an AssertionError, so lambdas passed to
            // AppHost.waitFor can call this without checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The server's record of a driver or an order ("drivers" by login, "orders" by id). */
    static JSONObject record(AppHost host, String list, String key, Object value) {
        // Each lookup fetches a fresh state dump, so polling it always sees the server's current
        // records.
        JSONArray all = dispatcher(host, "state", null).optJSONArray(list);
        for (int i = 0; i < all.length(); i++)
            if (String.valueOf(value).equals(all.optJSONObject(i).opt(key).toString())) return all.optJSONObject(i);
        throw new AssertionError("no " + key + " " + value + " in " + list);
    }

    private JSONObject order(int id) {
        return record(host, "orders", "id", id);
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Drive.find matches the whole text of a visible TextView, so a label that only contains the
     * text does not count.
     */
    static boolean shows(View root, String text) {
        return Drive.find(root, text) != null;
    }

    private void waitShown(String text) {
        AppHost.waitFor(text, 15000, () -> shows(root(), text));
    }

    private void waitState(int id, String state) {
        // Reads the order's state from the server, not the screen, so it proves the app's request
        // arrived.
        AppHost.waitFor(state, 15000, () -> state.equals(order(id).optString("state")));
    }

    /** Opens the order screen's round menu and picks the item. */
    private void menu(String item) {
        // idle lets the round menu open before its item is looked up by text.
        activity.findViewById(R.id.open).performClick();
        AppHost.idle();
        Drive.tap(root(), item);
    }

    /** The menu item moves the order to the state the server records and the title shows. */
    private void step(int id, String item, String state, String title) {
        menu(item);
        waitState(id, state);
        waitShown(title);
    }

    /** An order the dispatcher gives to the driver; the order screen shows it on the way. */
    private int assigned() {
        // With driver= the dispatcher gives the order straight to the driver, with no offer to
        // accept; the answer's "order" field is the new id.
        return assigned(dispatcher(host, "order", TRIP + "&driver=" + DRIVER).optInt("order"));
    }

    private int assigned(int id) {
        waitState(id, "STATE_LEFT");
        waitShown("On the way");
        // Closes the dialog that appears once the order is on the way, so later taps reach the
        // order screen.
        Drive.tapInDialog("Cancel");
        return id;
    }

    @Test
    public void offerIsAcceptedSteppedToPaymentAndFinishedForCash() {
        // Without driver= the order comes as an offer that has Accept and Decline.
        JSONObject made = dispatcher(host, "order", TRIP);
        int id = made.optInt("order");
        waitShown("Accept");
        assertTrue(shows(root(), "Red Square") && shows(root(), "Kievsky station"));
        // The price is rounded to a whole number to match the screen, e.g. 239.6 becomes "240".
        assertTrue(shows(root(), String.valueOf(Math.round(made.optDouble("price")))));
        Drive.tap(root(), "Accept");
        waitState(id, "STATE_LEFT");
        waitShown("On the way");
        Drive.tapInDialog("Cancel");
        step(id, "Arrived", "STATE_ON_SPOT", "On the spot");
        step(id, "Client on board", "STATE_RIDE", "Ride");
        step(id, "Finish", "STATE_PAYMENT", "Finish order");
        Drive.tap(root(), "Finish order");
        // The server's outcome stays null until the app finishes the order.
        AppHost.waitFor("the finish", 15000, () -> !order(id).isNull("outcome"));
        // Accepts any amount, e.g. "finished, 240.00 by CASH".
        assertTrue(order(id).optString("outcome"), order(id).optString("outcome").matches("finished, [0-9.]+ by CASH"));
        AppHost.waitFor("no current order", 15000, () -> !TaxiSoftApp.getApp(activity).getCurrentOrder().hasValue()
                && !shows(root(), "Finish order"));
        // The driver's record counts this single finished ride.
        assertEquals(1, record(host, "drivers", "login", DRIVER).optInt("rides_today"));
    }

    @Test
    public void comfortOrderIsFinishedAtThePriceOfItsRate() {
        JSONObject made = dispatcher(host, "order", "from=place/kremlin&to=station/kievsky&rate_id=2&driver=" + DRIVER);
        // the app's rule (NewCalc, rate card "360 ₽/h"): 149 + 26 ₽/km × (4.69 − 2 free) km + 360 ₽/h × (4.69 km
        // at 30 km/h − 0.1 free h) = 239.2, to 10 up
        assertEquals(240, made.optDouble("price"), 0);
        int id = assigned(made.optInt("order"));
        step(id, "Arrived", "STATE_ON_SPOT", "On the spot");
        step(id, "Client on board", "STATE_RIDE", "Ride");
        step(id, "Finish", "STATE_PAYMENT", "Finish order");
        Drive.tap(root(), "Finish order");
        AppHost.waitFor("the finish", 15000, () -> !order(id).isNull("outcome"));
        // The outcome carries the price with two decimals, e.g. 240 gives "finished, 240.00 by
        // CASH".
        assertEquals(String.format("finished, %.2f by CASH", made.optDouble("price")), order(id).optString("outcome"));
    }

    /** The second order the dispatcher gives the driver during his current one, at the arrival time chosen. */
    private int assignedDuring() {
        int next = dispatcher(host, "order", "from=place/arbat&to=airport/svo&driver=" + DRIVER).optInt("order");
        AppHost.waitFor("the arrival times", 15000, () -> {
            // The assignment's notices come first as OK dialogs and are closed as they appear,
            // until the arrival-time choice shows up.
            if (AppHost.dialogTexts().contains("OK")) Drive.tapInDialog("OK");   // the notices of the assignment
            return AppHost.dialogTexts().contains("5 min");
        });
        Drive.tapInDialog("5 min");
        // Picking an arrival time puts the second order on the way on the server, even though the
        // first one is still current.
        waitState(next, "STATE_LEFT");
        return next;
    }

    /** The order (from Arbat street) is the current one, on its screen. */
    private boolean nextShown(int next) {
        // Both the app's current order and the screen must have switched to the second order.
        return TaxiSoftApp.getApp(activity).getCurrentOrder().hasValue()
                && TaxiSoftApp.getApp(activity).getCurrentOrder().getValue().getId() == next && shows(root(), "Arbat street 10");
    }

    @Test
    public void orderAssignedDuringAnotherIsTheNextOneAtTheArrivalTimeChosen() {
        int first = assigned();
        int next = assignedDuring();
        AppHost.idle();
        // After one arrival time is picked, the choice must not come back.
        assertFalse("one arrival-time choice per assignment", AppHost.dialogTexts().contains("5 min"));
        // The second order waits its turn; the first stays current until it is finished.
        assertEquals(first, TaxiSoftApp.getApp(activity).getCurrentOrder().getValue().getId());
        step(first, "Arrived", "STATE_ON_SPOT", "On the spot");
        step(first, "Client on board", "STATE_RIDE", "Ride");
        step(first, "Finish", "STATE_PAYMENT", "Finish order");
        Drive.tap(root(), "Finish order");
        AppHost.waitFor("the next order assigned", 15000, () -> {
            // The navigator question can come up before the assignment dialog; Cancel dismisses
            // it.
            if (AppHost.dialogTexts().contains("Navigate")) Drive.tapInDialog("Cancel");   // its navigator question
            return AppHost.dialogTexts().containsAll(List.of("Order assigned", "Arbat street 10"));
        });
        Drive.tapInDialog("OK");
        AppHost.waitFor("the next order's screen", 15000, () -> nextShown(next));
    }

    @Test
    public void declinedOfferIsRefusedAndTheOrderStaysFree() {
        int id = dispatcher(host, "order", TRIP).optInt("order");
        waitShown("Decline");
        Drive.tap(root(), "Decline");
        // The refusal shows up only as an event line, e.g. "order 5 refused by 79001234567", so
        // the whole events array is searched as text.
        AppHost.waitFor("the refusal", 15000, () -> dispatcher(host, "state", null).optJSONArray("events").toString()
                .contains("order " + id + " refused by " + DRIVER));
        AppHost.waitFor("the offer gone", 15000, () -> !shows(root(), "Accept"));
        // A refused order has no driver on the server.
        assertTrue(order(id).isNull("driver"));
        assertTrue(!TaxiSoftApp.getApp(activity).getCurrentOrder().hasValue());
    }

    @Test
    public void offerOnTheSecondNewOrderScreenShowsItsComment() throws Exception {
        // The form encodes the comment, so Entrance+3 reaches the server and the screen as
        // "Entrance 3".
        int id = dispatcher(host, "order", TRIP + "&comment=Entrance+3").optInt("order");
        waitShown("Accept");
        NewOrder2 offer = open(NewOrder2.class);
        // The screen opened by reflection starts empty; it gets the offer the app holds under this
        // id.
        offer.setNewOrder(TaxiSoftApp.getApp(activity).getNewOrder(id));
        AppHost.idle();
        assertTrue(AppHost.texts(offer.requireView()).toString(), shows(offer.requireView(), "Entrance 3"));
    }

    @Test
    public void offerOnTheSecondNewOrderScreenDrawsItsRouteOnOsm() throws Exception {
        // The provider is chosen before the order arrives, so the offer's map is built on OSM.
        MapProviders.choose(activity, null, MapProviders.OSM);
        int id = dispatcher(host, "order", TRIP).optInt("order");
        waitShown("Accept");
        NewOrder2 offer = open(NewOrder2.class);
        offer.setNewOrder(TaxiSoftApp.getApp(activity).getNewOrder(id));
        AppHost.idle();
        BaseGoogleMapView map = (BaseGoogleMapView) offer.getChildFragmentManager().findFragmentById(R.id.frg_current_order_view_map);
        AppHost.waitFor("the map", 15000, map::isReady);
        assertEquals(MapProviders.OSM, map.provider());
        // the client's route, from the pickup through the destination, is drawn on the map
        java.lang.reflect.Field field = MapLibreSurface.class.getDeclaredField("lines");
        field.setAccessible(true);
        List<?> lines = (List<?>) field.get(map.surface());
        // The list is fetched once and then polled, so the poll only sees lines that the surface
        // adds to this same list object; a line with two or more points is the route.
        AppHost.waitFor("the client's route", 15000, () -> lines.stream().anyMatch(l -> ((MapLine) l).getPoints().size() > 1));
    }

    @Test
    public void anAssignedOrderWithoutArrivalTimeShowsOnTheSecondCurrentOrderScreen() throws Exception {
        // assigned skips the arrival-time choice, so this order has no arrival time.
        assigned();
        CurrentOrderView2 current = open(CurrentOrderView2.class);
        AppHost.idle();
        assertTrue(AppHost.texts(current.requireView()).toString(), shows(current.requireView(), "Kievsky station"));
    }

    /** Nothing in the app opens the second order screens yet; the navigation controller shows them as it shows the first. */
    private <T> T open(Class<T> screen) throws Exception {
        // navigateTo(Class) is private and is reached by reflection; it returns the fragment it
        // shows, which is cast to the screen type asked for.
        java.lang.reflect.Method navigateTo = MainNavigationController.class.getDeclaredMethod("navigateTo", Class.class);
        navigateTo.setAccessible(true);
        return screen.cast(navigateTo.invoke(TaxiSoftApp.getApp(activity).getMainNavigationController(), screen));
    }

    @Test
    public void waitingInTheRideIsSwitchedOnAndOff() {
        int id = assigned();
        step(id, "Arrived", "STATE_ON_SPOT", "On the spot");
        step(id, "Client on board", "STATE_RIDE", "Ride");
        // The ride stage opens a dialog that would cover the menu; Cancel closes it.
        Drive.tapInDialog("Cancel");
        menu("Start waiting");
        // The server's boolean "waiting" flag follows each menu item.
        AppHost.waitFor("waiting on", 15000, () -> order(id).optBoolean("waiting"));
        waitShown("Waiting time");
        menu("Stop waiting");
        AppHost.waitFor("waiting off", 15000, () -> !order(id).optBoolean("waiting"));
    }

    @Test
    public void markupPickedOnTheOrderIsAppliedByTheServer() {
        int id = assigned();
        step(id, "Arrived", "STATE_ON_SPOT", "On the spot");
        activity.findViewById(R.id.orders_list_item_open_markups).performClick();
        waitShown("Extras");
        ListView list = activity.findViewById(R.id.frg_order_markups_list);
        // The test server's first markup is Baggage; the row's title is checked before it is
        // clicked.
        assertEquals("Baggage", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The server's markups array becomes exactly [1] once the row is picked.
        AppHost.waitFor("the markup", 15000, () -> "[1]".equals(order(id).optJSONArray("markups").toString()));
        Drive.tap(root(), "Done");
        // After Done the order screen lists the picked markup and keeps its stage.
        waitShown("Baggage");
        assertTrue(shows(root(), "On the spot"));
    }

    @Test
    public void orderTheClientCancelsLeavesTheOrderScreenWithTheReason() {
        int id = assigned();
        // The reason is form-encoded, so Changed+plans arrives as "Changed plans".
        dispatcher(host, "cancel", "order=" + id + "&reason=Changed+plans");
        AppHost.waitFor("no current order", 15000, () -> !TaxiSoftApp.getApp(activity).getCurrentOrder().hasValue()
                && !shows(root(), "On the way"));
        // The dialog texts are joined, so the reason is found even inside a longer message.
        AppHost.waitFor("the reason", 15000, () -> String.join(" ", AppHost.dialogTexts()).contains("Changed plans"));
    }

    @Test
    public void orderTheClientCancelsIsFollowedByTheNextOne() {
        int first = assigned();
        int next = assignedDuring();
        // No reason is given here; the wait below only expects the next order.
        dispatcher(host, "cancel", "order=" + first);
        // The wait is longer than 15 s because the cancellation and the assignment each bring a
        // dialog before the next order's screen.
        AppHost.waitFor("the next order's screen", 30000, () -> {
            if (AppHost.dialogTexts().contains("OK")) Drive.tapInDialog("OK");   // the cancellation, the assignment
            if (AppHost.dialogTexts().contains("Navigate")) Drive.tapInDialog("Cancel");
            return nextShown(next);
        });
    }

    @Test
    public void destinationReplacedFromTheAddressBookKeepsThePickup() {
        int id = assigned();
        menu("Edit order");
        AppHost.waitFor("the order popup", 15000, () -> AppHost.dialogTexts().contains("Cancel order"));
        // change_route is a view inside the popup dialog, so it is found through the dialog and
        // not the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.change_route).performClick();
        waitShown("Add destination");
        // Tapping the current destination in the address book opens the choice that replaces it.
        Drive.tap(root(), "Kievsky station");
        waitShown("Vnukovo airport");
        Drive.tap(root(), "Vnukovo airport");
        waitShown("Apply");
        Drive.tap(root(), "Apply");
        AppHost.waitFor("the new route", 15000, () -> shows(root(), "On the way") && shows(root(), "Vnukovo airport"));
        // The server records the pickup by its name and keeps it after the new route.
        assertEquals("Red Square", order(id).optString("from"));
        // The screen must drop the old destination while keeping the pickup.
        assertTrue(shows(root(), "Red Square") && !shows(root(), "Kievsky station"));
    }

    @Test
    public void preliminaryOrderIsTakenFromTheScheduledList() {
        // An order with in= is not offered on the main screen; it is reached through the Scheduled
        // list.
        int id = dispatcher(host, "order", TRIP + "&in=7200").optInt("order");
        menu("Scheduled");
        waitShown("Preliminary");
        // the tabs before a workday: Current, Preliminary; a swipe brings the second
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        waitShown("Red Square");
        Drive.tap(root(), "Red Square");
        waitShown("Accept");
        Drive.tap(root(), "Accept");
        // Accepting a preliminary order puts it in STATE_CONFIRM with this driver, not on the way.
        waitState(id, "STATE_CONFIRM");
        assertEquals(DRIVER, order(id).optString("driver"));
        waitShown("Confirm the order");
    }

    @Test
    public void activeOrderIsBackAfterSigningInAgain() {
        int id = assigned();
        step(id, "Arrived", "STATE_ON_SPOT", "On the spot");
        // goodbye ends the driver's session on the server, and the app goes back to sign-in.
        dispatcher(host, "goodbye", "driver=" + DRIVER);
        // The sign-in button only exists once that screen is back, so it is null-checked before
        // isShown.
        AppHost.waitFor("the sign-in screen", 15000, () -> activity.findViewById(R.id.frg_auth_enter) != null
                && activity.findViewById(R.id.frg_auth_enter).isShown());
        Drive.signIn(host);
        waitShown("On the spot");
        // The order comes back from the server with its stage after signing in again.
        assertEquals(id, TaxiSoftApp.getApp(activity).getCurrentOrder().getValue().getId());
    }
}
