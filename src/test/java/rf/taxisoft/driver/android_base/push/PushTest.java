package rf.taxisoft.driver.android_base.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.Drive;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.MessagingService;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.shifts.ModernHost;

/** Pushes from FCM: the notification each kind shows, and where its tap leads. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(0, 0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Delivers a data push as FCM hands it to the app's service. */
    private static void push(String... keyValues) {
        Bundle data = new Bundle();
        // Arguments are read as key, value pairs, so ("order_id", "42") puts one entry; an odd
        // count fails with an index error on the last key.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // A new service is built for each push, so nothing kept in a service field carries from
        // one push to the next.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        AppHost.idle();
    }

    /** The push notifications shown (the core service's own is left out). */
    private List<Notification> shown() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Drops every notification on another channel, such as the core service's foreground one,
        // so counts and lookups see only pushes.
        all.removeIf(n -> !PushNotifier.CHANNEL.equals(n.getChannelId()));
        return all;
    }

    /** Taps the notification: the intent it starts. */
    private Intent tap(Notification n) throws Exception {
        n.contentIntent.send();
        // Robolectric removes the intent it returns, so each tap reads the intent its own send
        // started.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static String text(Notification n, String key) {
        CharSequence s = n.extras.getCharSequence(key);
        return s == null ? null : s.toString();
    }

    /** The push notification showing the text as its title or body. */
    private Notification showing(String text) {
        for (Notification n : shown())
            if (text.equals(text(n, Notification.EXTRA_TITLE)) || text.equals(text(n, Notification.EXTRA_TEXT)))
                return n;
        // Fails here instead of returning null, so a missing notification is reported by its text.
        throw new AssertionError("no notification shows " + text);
    }

    @Test
    public void eachKindShowsItsNotificationWithItsTarget() throws Exception {
        push("title", "Trip 42", "body", "The client waits", "order_id", "42");
        push("message", "Office closes at 18:00");
        push("room_id", "7", "message_id", "9", "title", "Dispatcher", "body", "Where are you?");
        // Three kinds, one notification each: an order push, a plain message and a chat message; a
        // count of 3 means none replaced another.
        assertEquals(3, shown().size());
        assertEquals("The client waits", text(showing("Trip 42"), Notification.EXTRA_TEXT));
        assertEquals("trips", tap(showing("Trip 42")).getStringExtra(PushNavigation.EXTRA_TARGET));
        // A plain message carries no target, so its tap only opens the app.
        assertNull(tap(showing("Office closes at 18:00")).getStringExtra(PushNavigation.EXTRA_TARGET));
        Intent chat = tap(showing("Where are you?"));
        assertEquals("chat", chat.getStringExtra(PushNavigation.EXTRA_TARGET));
        assertEquals("7", chat.getStringExtra(PushNavigation.EXTRA_CHAT_ROOM));
    }

    @Test
    public void silentPushesShowNothing() {
        // The first two pushes are silent because of their content alone; permission is denied
        // only before the third, titled order push.
        push("type", "push_token_check", "check_id", "c1", "title", "Check");
        push("order_id", "42");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push("title", "Trip 43", "order_id", "43");
        assertTrue(shown().isEmpty());
    }

    @Test
    public void locationRequestIsAnsweredWithThePositionUnseen() throws Exception {
        host.close();
        // Replaced by the modern host, whose Worker API receives the location answer.
        host = ModernHost.start();
        MainActivity main = ModernHost.signIn(host, Drive.DRIVER.substring(1), "12345");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7539);
        fix.setLongitude(37.6208);
        fix.setTime(System.currentTimeMillis());
        // This simulated fix gives the coordinates that the dispatcher's state must report for
        // request 5.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        push("type", "location_request", "request_id", "5", "title", "Where?");
        ModernHost.waitFor("the answer", 20000, ModernHost.holds(() -> ModernHost.dispatcher(host, "state")
                .contains("answered location request 5: 55.7539, 37.6208")), main);
        // The request is answered without posting any notification.
        assertTrue(shown().isEmpty());
    }

    /** Android hands a tap's intent to the running MainActivity (singleTask) and brings it to the front. */
    private void deliver(Intent tap) {
        host.activity.newIntent(tap);
        // A stopped activity has no window focus, so it is started and resumed as Android would
        // bring it to the front.
        if (!host.activity.get().hasWindowFocus()) host.activity.start().resume();
        AppHost.idle();
    }

    @Test
    public void tripPushTapOpensTheTrips() throws Exception {
        host.launch();
        TaxiSoftApp taxi = Drive.signIn(host);
        push("title", "Trip 42", "body", "The client waits", "order_id", "42");
        deliver(tap(shown().get(0)));
        AppHost.waitFor("the trips", 10000, () -> taxi.getMainNavigationController().isOrders2());
    }

    @Test
    public void tripPushTappedBeforeSignInOpensTheTripsAfterIt() throws Exception {
        host.launch();
        push("title", "Trip 42", "order_id", "42");
        // The tap arrives before sign-in; the trips must still open once sign-in completes.
        deliver(tap(shown().get(0)));
        TaxiSoftApp taxi = Drive.signIn(host);
        AppHost.waitFor("the trips", 10000, () -> taxi.getMainNavigationController().isOrders2());
    }

    @Test
    public void dispatcherMessageWhileAwayShowsANoticeThatLeadsBackToIt() throws Exception {
        host.launch();
        Drive.signIn(host);
        host.activity.pause().stop();
        // Android now counts the process as cached: no screen of it shows.
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        // Marking the process cached makes Android report that none of its screens is showing, the
        // case in which a message becomes a notice.
        me.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(me));
        // Runs a second of main-looper time so delayed work after the stop has run before the
        // message arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Drive.post(host, "dispatcher/message", "driver=" + Drive.DRIVER + "&title=Airport&text=Queue+is+long");
        AppHost.waitFor("the notice", 20000, () -> !shown().isEmpty());
        deliver(tap(showing("Queue is long")));
        // After the tap the message shows as a dialog inside the app.
        AppHost.waitFor("the message", 10000, () -> String.join("\n", AppHost.dialogTexts()).contains("Queue is long"));
    }
}
