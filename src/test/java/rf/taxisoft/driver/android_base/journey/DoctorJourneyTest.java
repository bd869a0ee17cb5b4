/*
 * Drives the app through one doctor's visit round, from signing in to finishing the visit, using
 * ModernHost helpers. Each tap is followed by a check that the server's worker record changed as
 * expected.
 */
package rf.taxisoft.driver.android_base.journey;

import static rf.taxisoft.driver.android_base.shifts.ModernHost.server;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tapStarting;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.worker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.shifts.ModernHost;

/** A doctor's visit round from the home card on, against the stand-in's Worker API. */
@RunWith(RobolectricTestRunner.class)
public class DoctorJourneyTest {
    @Test
    public void visitsAreStartedAndFinishedOnTheJourneyScreen() throws Exception {
        // The host is closed when the block ends, even if a step fails.
        try (AppHost host = ModernHost.start()) {
            MainActivity app = ModernHost.signIn(host, "9007654321", "54321");
            tapStarting(app, "Pickup Clinic No. 5"); // the journey card
            tapStarting(app, "Start visit");
            server(app, "the visit started", () -> "STARTED".equals(patient(host).optString("appointment_status")));
            tapStarting(app, "Finish visit");
            server(app, "the visit done", () -> patient(host).optBoolean("done"));
        }
    }

    /**
     * Reads the first patient of the first run's visit from the worker record for 79007654321, the
     * signed-in number with a leading 7.
     */
    private static JSONObject patient(AppHost host) throws Exception {
        return worker(host, "79007654321").getJSONArray("runs").getJSONObject(0)
                .getJSONObject("visit").getJSONArray("patients").getJSONObject(0);
    }
}
