package rf.taxisoft.driver.android_base;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The workday from the classic main screen's round menu, as the stand-in taxi server records it. */
@RunWith(RobolectricTestRunner.class)
public class WorkdayTest {
    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(0, 0);
        activity = OrderFlowTest.signIn(host);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Picks the menu item; the server's workday and the title follow. */
    private void pick(String item, String workday, String title) {
        activity.findViewById(R.id.open).performClick();
        AppHost.idle();
        Drive.tap(activity.getWindow().getDecorView(), item);
        AppHost.waitFor(workday, 15000, () -> workday.equals(
                OrderFlowTest.record(host, "drivers", "login", OrderFlowTest.DRIVER).optString("workday")));
        AppHost.waitFor(title, 15000, () -> OrderFlowTest.shows(activity.getWindow().getDecorView(), title));
    }

    @Test
    public void workdayStartsPausesResumesAndEnds() {
        pick("Start", "WORKS", "Working");
        pick("Pause", "PAUSE", "Pause");
        pick("Resume", "WORKS", "Working");
        pick("End the day", "ENDED", "Ready");
    }
}
