package rf.taxisoft.driver.android_base.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import org.junit.After;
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

/**
 * A dispatcher message is a notice only while no screen of the app shows, as ProcessLifecycleOwner (started by
 * the manifest's androidx.startup provider) tells; the core service in the foreground keeps the process
 * "visible" to Android all the while.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageNoticeTest {
    private AppHost host;

    @After
    public void tearDown() {
        host.close();
    }

    private static List<Notification> notices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        all.removeIf(n -> !PushNotifier.CHANNEL.equals(n.getChannelId()));
        return all;
    }

    private void message(String text) throws Exception {
        Drive.post(host, "dispatcher/message", "driver=" + Drive.DRIVER + "&text=" + text.replace(' ', '+'));
    }

    private static String shown() {
        return notices().isEmpty() ? null : notices().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aMessageWhileTheAppIsAwayIsANoticeThatOpensIt() throws Exception {
        host = AppHost.start(0, 0);
        // Android creates the manifest's providers as the process starts; Robolectric leaves them out.
        Robolectric.setupContentProvider(InitializationProvider.class);
        host.launch();
        Drive.signIn(host);
        message("Gate 1 is closed");
        AppHost.waitFor("the popup", 20000, () -> AppHost.dialogTexts().toString().contains("Gate 1 is closed"));
        assertTrue(notices().isEmpty());
        host.activity.pause().stop();
        // ProcessLifecycleOwner counts the app away 700 ms after its last screen stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        message("Queue is long");
        AppHost.waitFor("the notice", 20000, () -> "Queue is long".equals(shown()));
        message("Queue is short");
        AppHost.waitFor("the notice replaced", 20000, () -> "Queue is short".equals(shown()));
        Notification notice = notices().get(0);
        assertEquals(1, notices().size());
        assertEquals("Message", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        notice.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
