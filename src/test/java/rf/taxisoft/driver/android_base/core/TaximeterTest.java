/*
 * Checks the prices ActiveOrder computes from the rate and the way points for the taximeter,
 * precalculated, fixed and combined tariff types, and checks the order's steps. setUp copies the
 * server's data file with two test rates appended, starts a TaxiServer on it, and signs a TaxiCore
 * in until the cities and both rates are loaded. Each price test builds an order with a server
 * price of 500 through order. It restores that order's taximeter from state, a paid order state
 * whose way points come from a trip table. The last test takes an order that the dispatcher
 * assigns over HTTP through each step to payment.
 */
package rf.taxisoft.driver.android_base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects.CalcType;
import rf.taxisoft.driver.android_base.core.taximeter.IPrice;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.standin.TaxiServer;

/**
 * The price of the active order from the rate and the recorded way points, for each tariff type,
 * and the order's steps. The rate is the test's own (TEST_RATE, added to the stand-in's data); the
 * way points come as the server restores a taximeter (full snapshot in an order state).
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
    /**
     * Driver login; the step test's dispatcher call assigns its order to it.
     */
    private static final String LOGIN = "79001234567";
    /**
     * Must match the [rate 7] header in TEST_RATE, or getRateById finds nothing.
     */
    private static final int RATE = 7;
    /**
     * Appended to the server's data file. The two stop_price lines charge the first and second
     * stops, 30 + 20 = 50. Waiting 3 min with 2 free at 10 gives 10, idle 3 min with 1 free at 6
     * gives 12, and cost_round 10 with ROUND takes 782.2 to 780.
     */
    private static final String TEST_RATE = "\n[rate 7]\nname = Test\ncurrency = 1|R|true|100\n"
            + "markups = 1|Baggage|50|FixedPrice|false\n"
            + "jam_enabled = true\njam_on_speed = 10\njam_on_seconds = 60\njam_off_speed = 20\njam_off_seconds = 30\n"
            + "jam_time_price = 12\nod_error_positive = 20\n"
            + "pickup_price = 100\nwait_price = 10\nwait_free = 2\nidle_price = 6\nidle_free = 1\n"
            + "stop_price = 30\nstop_price = 20\n"
            + "distance_enabled = true\ndistance_measure = KM\ndistance_free = 1\ndistance_round = 0.5\n"
            + "distance_round_type = CEIL\ndistance_in_price = 20\ndistance_out_enabled = true\ndistance_out_price = 40\n"
            + "discount_type = EXCEPT_MIN\ncost_round = 10\ncost_round_type = ROUND\n";
    /** The test rate without stop prices and with no cost rounding. */
    private static final int RATE_PLAIN = 8;
    /**
     * Built by exact text replacement: if TEST_RATE's wording of these lines changes, the
     * replacements match nothing, and this rate keeps the stops and the rounding.
     */
    private static final String TEST_RATE_PLAIN = TEST_RATE.replace("[rate 7]", "[rate " + RATE_PLAIN + "]")
            .replace("stop_price = 30\nstop_price = 20\n", "")
            .replace("cost_round = 10\ncost_round_type = ROUND", "cost_round = 0\ncost_round_type = UNIT");
    /**
     * The trip's first waiting point falls at T0 + 120, before the order's time, and the next one
     * at T0 + 180.
     */
    private static final long T0 = 1_700_000_000L;   // s; the order is for T0 + 150
    /**
     * Order state ids written into each way point.
     */
    private static final int LEFT = OrderState.Left.getId(), SPOT = OrderState.OnSpot.getId(), RIDE = OrderState.Ride.getId();
    /**
     * state, waiting (1), seconds since the previous point, latitude (longitude 37.6; the city ends
     * at 55.91, 0.009 degrees are 1000 m), speed m/s (-1: none).
     */
    private static final double[][] TRIP = {
            {LEFT, 0, 0, 55.700, -1}, {LEFT, 0, 60, 55.709, -1},     // 1 km to the client, not charged
            {SPOT, 1, 60, 55.709, -1},                               // waiting before the order's time: free
            {SPOT, 1, 60, 55.709, -1}, {SPOT, 1, 60, 55.709, -1}, {SPOT, 1, 60, 55.709, -1}, // 3 min, 2 free
            {RIDE, 0, 10, 55.709, -1}, {RIDE, 0, 300, 55.745, 15},  // 4.0 km in the city
            {RIDE, 0, 30, 55.745, 1}, {RIDE, 0, 30, 55.745, 1},     // slow for 60 s: still by path
            {RIDE, 0, 30, 55.745, 1}, {RIDE, 0, 30, 55.745, 1},     // slow on: jam time 30 + 30 s
            {RIDE, 0, 20, 55.745, 10}, {RIDE, 0, 20, 55.745, 10},   // fast 20 s: jam + 20 s; 40 s: by path again
            {RIDE, 1, 60, 55.745, -1}, {RIDE, 1, 60, 55.745, -1},   // stop 1, 2 min
            {RIDE, 0, 10, 55.745, -1}, {RIDE, 0, 600, 55.905, -1},  // 17.8 km in the city
            {RIDE, 0, 300, 55.9499, -1},                            // 4.99 km out of the city
            {RIDE, 1, 30, 55.9499, -1}, {RIDE, 1, 30, 55.9499, -1}, // stop 2, 1 min
    };
    private TaxiServer server;
    private TaxiCore core;

    @Before
    public void setUp() throws Exception {
        // A temporary copy, so the data file under stubs stays as it is.
        Path data = Files.createTempFile("taxi-server", ".txt");
        Files.write(data, (new String(Files.readAllBytes(Paths.get("stubs/server/data/taxi-server.txt")),
                StandardCharsets.UTF_8) + TEST_RATE + TEST_RATE_PLAIN).getBytes(StandardCharsets.UTF_8));
        server = new TaxiServer(0, 0, data).start();
        core = new TaxiCore(RuntimeEnvironment.getApplication());
        core.authorize(LOGIN, "12345", server.tcpAddress(), "driver");
        // order() uses zone city 1 and both test rates, so the price tests need them loaded first.
        AppHost.waitFor("rates and cities", 20000, () -> core.getState() == TaxiCore.STATE_AUTHORIZED_ONLINE
                && core.getCities().hasValue() && core.getCities().getValue().get(1) != null
                && core.getRateById(RATE) != null && core.getRateById(RATE_PLAIN) != null);
    }

    @After
    public void tearDown() {
        // Logs out before the server goes away.
        core.logout();
        server.close();
    }

    @Test
    public void taximeterChargesWaitStopsDistanceJamMarkupsLessDiscount() {
        IPrice price = order(9001, CalcType.TAXIMETER, TRIP).getPrices();
        assertEquals("waiting from the order's time", 180, price.getWaitBeforeRide(), 1e-6);
        assertEquals(180, price.getWaitAfterRide(), 1e-6);
        assertEquals(2, price.getStopCountAfterRide());
        assertEquals("21.78 km - 1 free, by 0.5 up, at 20", 420, price.getPathInCityCost(), 1e-6);
        assertEquals("4.99 km by 0.5 up, at 40", 200, price.getPathOutOfCityCost(), 1e-6);
        assertEquals("80 s at 12 a minute", 16, price.getPileupCost(), 1e-6);
        assertFalse("by path at the end", price.isByPileupTime());
        assertEquals(50, price.getMarkupCost(), 1e-6);
        // 100 pickup + 10 wait + 12 idle + 50 stops + 620 distance + 16 jam + 50 markup = 858;
        // 10% off all but the pickup = 75.8; 782.2 to tens
        assertEquals(75.8, price.getDiscountSum(), 1e-6);
        assertEquals(780, price.getCost(), 1e-6);
    }

    @Test
    public void jamSwitchesOnlyAfterAFullSlowOrFastRunSinceTheLastSwitch() {
        double[][] trip = {
                {LEFT, 0, 0, 55.700, -1}, {RIDE, 0, 10, 55.700, -1},
                {RIDE, 0, 30, 55.700, 1}, {RIDE, 0, 30, 55.700, 1}, {RIDE, 0, 30, 55.700, 1}, // jam 30 s
                {RIDE, 0, 20, 55.700, 10}, {RIDE, 0, 20, 55.700, 10}, // jam + 20 s; by path again
                {RIDE, 0, 30, 55.700, 1}, {RIDE, 0, 30, 55.700, 1},   // slow for 60 s since the switch: still by path
                {RIDE, 0, 30, 55.700, 1},                              // 90 s: jam + 30 s
                {RIDE, 0, 20, 55.700, 10},                             // one fast point: still jam, + 20 s
        };
        // Jam time adds 30 + 20 + 30 + 20 = 100 s, charged at 12 a minute.
        IPrice price = order(9006, CalcType.TAXIMETER, trip).getPrices();
        assertEquals("100 s at 12 a minute", 20, price.getPileupCost(), 1e-6);
        assertTrue("by jam time at the end", price.isByPileupTime());
    }

    @Test
    public void precalculatedAndFixedPricesStayTheServersPrice() {
        // The server price of 500 comes from order(); the wait and idle costs are still worked out
        // from the trip.
        IPrice precalc = order(9002, CalcType.PRELIMINARY, TRIP).getPrices();
        assertEquals(500, precalc.getCost(), 0.01);
        assertEquals("1 min over the free wait at 10", 10, precalc.getWaitBeforeRideCost(), 1e-6);
        assertEquals("2 min over the free idle at 6", 12, precalc.getWaitAfterRideCost(), 1e-6);

        IPrice fixed = order(9003, CalcType.FIXED, TRIP).getPrices();
        assertEquals(500, fixed.getCost(), 1e-6);
        // The ride's 21.78 km in the city plus 4.99 km out of it, about 26.77 km, checked in
        // metres within half a metre.
        assertEquals("the ride is still measured", 26768.8, fixed.getTotalPathAfterRide(), 0.5);
    }

    @Test
    public void taximeterCostWithoutCostRoundingIsNotRaised() {
        IPrice price = order(9006, RATE_PLAIN, CalcType.TAXIMETER, TRIP).getPrices();
        // 858 less the 50 for stops = 808; 10% off all but the pickup = 70.8; not rounded
        assertEquals(737.2, price.getCost(), 1e-6);
    }

    @Test
    public void precalculatedRateWithoutStopPricesChargesNoStops() {
        IPrice precalc = order(9007, RATE_PLAIN, CalcType.PRELIMINARY, TRIP).getPrices();
        assertEquals(500, precalc.getCost(), 0.01);
        assertEquals("10 wait + 12 idle, the 2 stops free", 22, precalc.getWaitCost(), 1e-6);
    }

    @Test
    public void combinedTurnsToTheTaximeterOnlyForTheOrderThatRanOver() {
        ActiveOrder over = order(9004, CalcType.COMBINED, TRIP);
        assertEquals("620 by distance is over 500 + 20%; the switch shows from the next count", 500, over.getPrice(), 0.01);
        // Restoring the same state again is the next count, where the switch shows: 780, as in the
        // taximeter test.
        over.updateFromOrderState(state(9004, CalcType.COMBINED, TRIP));
        assertEquals(780, over.getPrice(), 1e-6);
        over.close();

        // Only the two approach points, so nothing has been ridden yet and the previous order's
        // switch must not carry over.
        ActiveOrder next = order(9005, CalcType.COMBINED, Arrays.copyOf(TRIP, 2));
        assertEquals("a new order starts precalculated", 500, next.getPrice(), 0.01);
    }

    @Test
    public void orderStepsToPaymentAndWaitsOnlyOnSpot() throws Exception {
        // Creates an order through the server's HTTP dispatcher with rate 7 for this driver; the
        // core receives it in the Confirm state.
        HttpURLConnection http = (HttpURLConnection) new URL(server.httpUrl()
                + "dispatcher/order?from=place/kremlin&to=airport/svo&rate_id=" + RATE + "&driver=" + LOGIN).openConnection();
        http.setRequestMethod("POST");
        assertEquals(200, http.getResponseCode());
        AppHost.waitFor("the assigned order", 20000, () -> core.getCurrentOrder().getValue() != null
                && core.getCurrentOrder().getValue().getState() == OrderState.Confirm);
        ActiveOrder order = core.getCurrentOrder().getValue();
        for (OrderState step : new OrderState[]{OrderState.Left, OrderState.OnSpot, OrderState.Ride, OrderState.Payment}) {
            // Each step's task must finish complete before the next step starts; only OnSpot
            // counts as waiting.
            ITask<Void> done = order.nextState(0);
            AppHost.waitFor(step.name(), 20000, done::hasResult);
            assertTrue(step.name(), done.getResult().isComplete());
            assertEquals(step, order.getState());
            assertEquals(step.name(), step == OrderState.OnSpot, order.isWaiting());
        }
        // Payment is the last step before the final state.
        assertTrue(order.getState().getNext().isLastState());
    }

    /** An order of the test rate, restored with the trip as the server would send it. */
    private ActiveOrder order(int id, CalcType type, double[][] trip) {
        return order(id, RATE, type, trip);
    }

    /**
     * Server price 500, city 1, and the time in seconds cast to int; the taximeter comes only from
     * the restored state.
     */
    private ActiveOrder order(int id, int rate, CalcType type, double[][] trip) {
        Order order = new Order(Objects.Order.newBuilder().setId(id).setRateId(rate).setPrice(500)
                .setZoneCityId(1).setTime((int) (T0 + 150)).build(), core);
        ActiveOrder active = new ActiveOrder(order, core);
        active.updateFromOrderState(state(id, rate, type, trip));
        return active;
    }

    /** Paid already, so no timer adds points; 10% discount; the baggage markup applied. */
    private static Objects.OrderState state(int id, CalcType type, double[][] trip) {
        return state(id, RATE, type, trip);
    }

    private static Objects.OrderState state(int id, int rate, CalcType type, double[][] trip) {
        Objects.WayPointsPart.Builder points = Objects.WayPointsPart.newBuilder().setStartFrom(0);
        // Datetime runs in milliseconds from T0, and each point's time is the gap since the
        // previous point, also in milliseconds.
        long time = T0 * 1000;
        for (double[] p : trip) {
            time += (long) (p[2] * 1000);
            Objects.Location.Builder location = Objects.Location.newBuilder().setLatitude(p[3]).setLongitude(37.6);
            // A speed is set only where the table gives one, so the other points carry none.
            if (p[4] >= 0) location.setSpeed((float) p[4]);
            // isWait comes from column 1 and the state id from column 0.
            points.addPoints(Objects.WayPoint.newBuilder().setState((int) p[0]).setIsWait(p[1] == 1)
                    .setTime((int) (p[2] * 1000)).setDatetime(time).setLocation(location));
        }
        // Markup id 1 is TEST_RATE's Baggage markup, a fixed 50.
        return Objects.OrderState.newBuilder().setOrderId(id).setState(Objects.OrderStates.STATE_PAYMENT)
                .setTariffType(type).setRateId(rate).setDiscount(10)
                .setTaximeterState(Objects.TaximeterState.newBuilder().setRevision(-1).addAppliedMarkupIds(1)
                        .setWayPoints(points)).build();
    }
}
