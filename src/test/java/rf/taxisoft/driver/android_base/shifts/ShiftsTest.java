/*
 * Robolectric tests that sign a driver in through the ModernHost helpers and drive the main,
 * shift, plan, goal and home-care screens by their visible texts. Each step that changes the
 * driver's state is confirmed twice: on screen with see, and through a condition handed to server
 * that reads the driver, worker or dispatcher state records for the same driver number. Some tests
 * change the state from the dispatcher side first and then check that the app shows it. setUp
 * starts a fresh host for each test; tearDown closes it and restores the JVM-wide default time
 * zone, which one test replaces. One test calls EpisodeWindows.validationError directly, with no
 * screen involved.
 */
package rf.taxisoft.driver.android_base.shifts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.dispatcher;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.driver;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.pass;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.see;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.server;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.swipe;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tapStarting;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.toggle;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.worker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;

/** Shifts, availability and their notices on the modern screens, against the stand-in's Worker API. */
@RunWith(RobolectricTestRunner.class)
public class ShiftsTest {
    private static final String IVAN = "79001234567";
    /**
     * Captured before any test runs so that tearDown can put back the zone that the reminder test
     * sets as the JVM default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private AppHost host;
    private MainActivity app;

    @Before
    public void setUp() throws Exception {
        host = ModernHost.start();
    }

    /** Signs in; the main screen shows the home header's work chip, the link pill and the sheet. */
    private void signIn() {
        app = ModernHost.signIn(host, "9001234567", "12345");
        see(app, "Off shift");
        see(app, "GPS");
        see(app, "No shift");
    }

    @After
    public void tearDown() {
        // Closed after each test because setUp starts a new host every time.
        host.close();
        // Without this, the zone set by the reminder test would stay in force for every test that
        // runs after it in the same JVM.
        TimeZone.setDefault(zone);
    }

    private void workday(String status) {
        // The condition compares the driver record's workday field with the expected status, so it
        // holds only when the server's state itself has changed, not just the screen.
        server(app, "workday " + status, () -> status.equals(driver(host, IVAN).getString("workday")));
    }

    @Test
    public void theMainScreenShowsTheHomeHeaderLinkPillAndSheet() {
        signIn();
        see(app, "Next: R-7001");   // the sheet's next run
        tap(app, "GPS");            // the link pill opens its sheet
        see(app, "Connected");
    }

    @Test
    public void aSessionTheWorkerApiNoLongerTakesEnds() throws Exception {
        signIn();
        dispatcher(host, "revoke", "driver", IVAN);
        tap(app, "Plan");           // its next call answers 401
        see(app, "Session ended");
        // Checking for null before isShown keeps the condition from throwing while the sign-in
        // fragment's view is not yet in the layout.
        ModernHost.waitFor("the sign-in screen", 20000, () -> app.findViewById(R.id.frg_auth_enter) != null
                && app.findViewById(R.id.frg_auth_enter).isShown(), app);
    }

    @Test
    public void startPauseResumeAndEndAShiftWithItsReport() {
        signIn();
        pass(6000);                 // the shift notices take the first state as it is
        swipe(app, () -> ModernHost.shows(app, "New shift"));  // home: start a shift → its sheet
        see(app, "Conditions");     // loaded: the swipe is the sheet's, not home's under it
        swipe(app);                 // its swipe: plan, confirm, start
        // Each UI step in this test is followed by a server check, so the next tap acts on a
        // workday the server already holds: WORKS, then PAUSE, then WORKS, then ENDED.
        workday("WORKS");
        see(app, "On shift");
        tap(app, "Paused");
        workday("PAUSE");
        see(app, "Shift paused");
        tap(app, "Resume");
        workday("WORKS");
        tapStarting(app, "On shift ");  // the work chip: its sheet leads to the shifts screen
        tap(app, "Shifts");
        tap(app, "End");
        see(app, "End shift #");
        swipe(app);
        workday("ENDED");
        see(app, "ended");          // the end-of-shift report
        see(app, "Report");
    }

    @Test
    public void scheduleAShiftAndConfirmIt() {
        signIn();
        tap(app, "Plan");
        tap(app, "Plan a shift");
        tap(app, "Schedule");
        swipe(app);
        server(app, "a pending plan", () -> plan("PENDING") != null);
        tap(app, "Not confirmed");
        tap(app, "Confirm");
        // Both parts must hold, so the check fails if the confirmed plan exists but a pending one
        // with an id from 5000 up is still present.
        server(app, "the plan confirmed", () -> plan("CONFIRMED") != null && plan("PENDING") == null);
    }

    /** The newest plan the driver made (ids from 5000 on) with the status, or null. */
    private JSONObject plan(String status) throws Exception {
        // Scans the planned array in its stored order and returns the first match; JSONException
        // is thrown if the worker record has no planned array.
        JSONArray plans = worker(host, IVAN).getJSONArray("planned");
        for (int i = 0; i < plans.length(); i++)
            if (plans.getJSONObject(i).getInt("id") >= 5000 && status.equals(plans.getJSONObject(i).getString("status")))
                return plans.getJSONObject(i);
        return null;
    }

    /**
     * Sets the default zone to GMT plus 11 minus the current UTC hour, so local time reads 11. At
     * 08 UTC the offset is +3 and the format gives GMT+03:00; at 20 UTC it is -9 and gives
     * GMT-09:00. The offset always stays between -12 and +11.
     */
    @Test
    public void aShiftTooEarlyToStartOffersAReminder() throws Exception {
        // a zone where it is 11 o'clock, so that the planned shift falls on the same day
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00",
                11 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        // The shift is planned before signing in, so the first screen shown after sign-in is
        // expected to list it as planned for today.
        dispatcher(host, "plan", "driver", IVAN, "start", "2700", "hours", "4");
        app = ModernHost.signIn(host, "9001234567", "12345");
        see(app, "Planned for today");
        swipe(app, () -> ModernHost.shows(app, "The shift opens at"));
        toggle(app);                // remind me
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only alarms whose saved intent targets the ShiftReminder component are fired; any other
        // alarms the app has scheduled are left alone.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (ShiftReminder.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                alarm.operation.send();     // the alarm goes off
        pass(300);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        boolean reminded = false;
        // The flag is OR-ed over all posted notifications, so the test passes if any one of them
        // has the reminder title, whatever else is posted.
        for (Notification n : shadowOf(notifications).getAllNotifications())
            reminded |= "Shift reminder".equals(n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(reminded);
    }

    @Test
    public void aGoalForTheRunningShift() throws Exception {
        signIn();
        dispatcher(host, "workday", "driver", IVAN, "action", "start");
        tapStarting(app, "On shift ·"); // unfolds the shift card
        tap(app, "Set a goal");
        see(app, "Goal");
        // Each forward scroll of the first slider is expected to add one order, so five scrolls
        // must give a saved goal_orders of 5.
        for (int i = 0; i < 5; i++) scrollFirstSlider();
        tap(app, "Save");
        server(app, "the goal", () -> worker(host, IVAN).getJSONObject("goal").getInt("goal_orders") == 5);
        see(app, "5 orders");
    }

    private void scrollFirstSlider() {
        // Roots are searched in the order ModernHost.roots returns them, and only the first slider
        // found is scrolled, once per call.
        for (android.view.View root : ModernHost.roots(app)) {
            rf.taxisoft.driver.android_base.controls.Slider slider = first(root);
            if (slider != null) {
                slider.performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
                return;
            }
        }
        throw new AssertionError("no slider");
    }

    /**
     * Depth-first, pre-order search: a view is checked before its children, and children are
     * checked from index 0 up. Returns null when no Slider is in the tree.
     */
    private static rf.taxisoft.driver.android_base.controls.Slider first(android.view.View view) {
        if (view instanceof rf.taxisoft.driver.android_base.controls.Slider)
            return (rf.taxisoft.driver.android_base.controls.Slider) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                rf.taxisoft.driver.android_base.controls.Slider found = first(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void availableUnavailableAndASnooze() {
        signIn();
        tap(app, "Home care");
        see(app, "Not available");
        toggle(app);
        server(app, "available", () -> available());
        see(app, "Available");
        tap(app, "Pause for an hour");
        server(app, "not available", () -> !available());
        see(app, "Paused until");
        tap(app, "Resume");
        server(app, "available again", () -> available());
    }

    private boolean available() throws Exception {
        // Reads the flag under the availability key "21"; getJSONObject and getBoolean throw if
        // that entry or field is missing.
        return worker(host, IVAN).getJSONObject("availability").getJSONObject("21").getBoolean("availability_enabled");
    }

    @Test
    public void workTimeWindowsAndAServiceOrder() throws Exception {
        signIn();
        tap(app, "Home care");
        tap(app, "Hours");          // the working time of the service
        tap(app, "Edit hours");
        tapStarting(app, "Add another window");
        tapStarting(app, "Save: ");
        tap(app, "Save");           // confirms
        // Two windows are expected because one was added to the service's hours before saving.
        server(app, "two windows", () -> worker(host, IVAN).getJSONObject("availability")
                .getJSONObject("21").getJSONArray("windows").length() == 2);
        // The dispatcher's reply to the order call is JSON whose order field holds the new order's
        // id; the id is then used to find the order's row in the current list.
        int order = new JSONObject(dispatcher(host, "order", "from", "place/kremlin", "to", "airport/svo",
                "client", "7|Olga|+79005550199", "rate_id", "2", "in", "86400", "driver", IVAN)).getInt("order");
        tap(app, "Work history");   // the service's orders
        tap(app, "Current");
        tapStarting(app, "#" + order + " ·");
        tap(app, "Leave for client");
        tap(app, "Continue");
        server(app, "on the way", () -> {
            // Returns false when the order is not in the dispatcher's list yet. optString returns
            // an empty string when state is absent, so a missing state does not throw.
            JSONArray orders = new JSONObject(dispatcher(host, "state")).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++)
                if (orders.getJSONObject(i).getInt("id") == order)
                    return "STATE_LEFT".equals(orders.getJSONObject(i).optString("state"));
            return false;
        });
    }

    @Test
    public void aSlotWindowOverMidnightTakesASlotThatFits() throws Exception {
        // 23:00 to 02:00 holds three hours, so a two-hour slot fits
        JSONArray windows = new JSONArray().put(new JSONObject().put("pattern_mode", "SLOT")
                .put("range_start_minute", 1380).put("range_end_minute", 120)
                .put("slot_minutes", 120).put("break_minutes", 0));
        // The window wraps midnight: 1440 - 1380 + 120 = 180 minutes, which covers one 120-minute
        // slot with no break.
        String error = EpisodeWindows.validationError(windows);
        // Passing error as the message makes a failure show the validation text that was returned.
        assertTrue(error, error == null);
    }

    @Test
    public void noticesOfAShiftTheDispatcherChanges() throws Exception {
        signIn();
        pass(6000);                 // the notices take the first state as it is
        dispatcher(host, "workday", "driver", IVAN, "action", "start");
        // The shift is started and paused only from the dispatcher side, so each notice on screen
        // has to come from the app picking up the server's change.
        see(app, "started");
        dispatcher(host, "workday", "driver", IVAN, "action", "pause");
        see(app, "paused");
        tap(app, "Resume");
        workday("WORKS");
    }

    @Test
    public void theShiftsListOpensAReport() throws Exception {
        signIn();
        dispatcher(host, "workday", "driver", IVAN, "action", "start");
        // The reply to the end action carries the workday id, which is used to find the ended
        // shift's row in History.
        long id = new JSONObject(dispatcher(host, "workday", "driver", IVAN, "action", "end")).getLong("workday");
        tap(app, "Plan");
        see(app, "Plan a shift");   // loaded
        tap(app, "History");
        tapStarting(app, "Shift #" + id);
        see(app, "Shift #" + id + " ended");
    }
}
