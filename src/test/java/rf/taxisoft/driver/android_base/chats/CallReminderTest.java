/*
 * Places an outgoing call from a modern order sheet that the server's chat ends unanswered, then
 * taps Remind me on the resulting call screen. It then checks the alarm that SozvCallReminder
 * schedules and the notification posted once that alarm fires. The due time is compared with
 * DELAY_MS on the elapsed-realtime clock, and the alarm is fired directly rather than waited for.
 * Call-screen helpers come from CallsTest, and see, tap and waitFor come from ModernHost.
 */
package rf.taxisoft.driver.android_base.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rf.taxisoft.driver.android_base.chats.CallsTest.press;
import static rf.taxisoft.driver.android_base.chats.CallsTest.screen;
import static rf.taxisoft.driver.android_base.chats.CallsTest.started;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.see;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.waitFor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import one.sozv.chatkit.call.NativeCallActivity;
import one.sozv.chatkit.call.SozvCallReminder;
import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.shifts.ModernHost;

/** An outgoing call nobody answers, and the reminder its screen offers (a class of its own: a fresh process). */
@RunWith(RobolectricTestRunner.class)
public class CallReminderTest {
    /**
     * Driver key the order is dispatched to.
     */
    private static final String IVAN = "79001234567";
    private AppHost host;

    @After
    public void tearDown() {
        // Skipped when the test failed before a host was started.
        if (host != null)
            host.close();
    }

    @Test
    public void callReminderFiresAfterItsDelay() throws Exception {
        host = ModernHost.start();
        host.server.chat.ringMs = 5000;   // the stand-in ends the call nobody answers (no_answer)
        MainActivity app = ModernHost.signIn(host, "9001234567", "12345");
        ModernHost.dispatcher(host, "order", "from", "place/kremlin", "to", "airport/svo", "driver", IVAN,
                "client", "12|Anna|+79005550101");
        see(app, "Order assigned");
        tap(app, "OK");
        press(app, "Unfold");
        press(app, "Call the client");
        // The first call consumes the start of the screen opened on dialling; the second waits for
        // the next start of the same activity, which shows the unanswered call.
        started(NativeCallActivity.class);
        NativeCallActivity unanswered = started(NativeCallActivity.class);
        see(unanswered, "No answer");
        see(unanswered, "Anna");
        tap(unanswered, "Remind me");
        // The call store holding no current screen, together with the activity finishing, shows
        // that Remind me closed the call.
        waitFor("the screen closed", 20000, () -> screen() == null && unanswered.isFinishing(), null);
        // The alarm is checked and fired, not waited for: running the clock 10 minutes on leaves the
        // app's static state ahead of the next tests' clock, which starts again at 0.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The reminder is the first alarm whose saved intent carries EXTRA_NAME; orElseThrow fails
        // the test if none was scheduled.
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getScheduledAlarms().stream()
                .filter(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().hasExtra(SozvCallReminder.EXTRA_NAME))
                .findFirst().orElseThrow();
        // Milliseconds left until the alarm, measured on the same elapsed-realtime clock the alarm
        // uses.
        long due = reminder.triggerAtTime - SystemClock.elapsedRealtime();
        // Allows up to 20000 ms to have passed since scheduling; for example, an alarm set 3 s
        // before this check gives due = DELAY_MS - 3000, which is inside the range.
        assertTrue(due + "", due > SozvCallReminder.DELAY_MS - 20000 && due <= SozvCallReminder.DELAY_MS);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Supplier<List<Notification>> reminders = () -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> SozvCallReminder.CHANNEL_ID.equals(n.getChannelId())).collect(Collectors.toList());
        // No reminder notification may exist before the alarm fires.
        assertEquals(0, reminders.get().size());
        alarms.fireAlarm(reminder);
        // Running the main looper lets the fired alarm's handling post its notification.
        shadowOf(Looper.getMainLooper()).idle();
        // The title pairs "Call back" with the client's name taken from the order.
        assertEquals("Call back Anna", reminders.get().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
