package rf.taxisoft.driver.android_base.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.dispatcher;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.pass;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.see;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.waitFor;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.Drive;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.shifts.ModernHost;

/**
 * Built-in guidance of an order and of a run against the stand-in's Worker API routes: the
 * notification with the next maneuver, fixes of the device's GPS moving it on and the voice (the
 * device's text-to-speech) announcing, its Mute and Exit buttons, and the other navigators.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private AppHost host;
    private MainActivity app;
    private TextToSpeech tts;

    @Before
    public void setUp() throws Exception {
        // a fresh process: no navigation yet (its one instance would keep an earlier test's voice)
        Field instance = TripNavigation.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        host = ModernHost.start();
    }

    private void signIn() {
        app = ModernHost.signIn(host, "9001234567", "12345");
        // the device's speech engine: English voices, bound
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TripNavigation.get(app);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Drive.fix(55.7639, 37.6208);      // 1.1 km north of Red Square
    }

    @After
    public void tearDown() {
        if (app != null) TripNavigation.get(app).stop();
        host.close();
    }

    private Notification note() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NavigationService.NOTIFICATION_ID);
    }

    private String noteTitle() {
        Notification n = note();
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private boolean spoke(String text) {
        return shadowOf(tts).getSpokenTextList().contains(text);
    }

    /** Taps the notification's button as the system does: its intent delivered to the service. */
    private void press(String button) {
        for (Notification.Action action : note().actions)
            if (button.contentEquals(action.title)) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                Robolectric.buildService(NavigationService.class, intent).create().startCommand(0, 1);
                pass(300);
                return;
            }
        throw new AssertionError("no " + button + " on the notification");
    }

    private String buttons() {
        StringBuilder out = new StringBuilder();
        for (Notification.Action action : note().actions) out.append(action.title).append(';');
        return out.toString();
    }

    /** The "More" button of the screen on top. */
    private void more() {
        ArrayList<View> found = new ArrayList<>();
        app.getWindow().getDecorView().findViewsWithText(found, "More", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(found.size() - 1).performClick();
        pass(300);
    }

    /** Navigation that has begun shows the next maneuver, then moves on and speaks with the fixes. */
    private void guides(String destination, double nearLatitude, double nearLongitude) {
        waitFor("the next maneuver on the notification", 20000, () -> noteTitle().endsWith(
                " km · You have arrived at " + destination + "."), app);
        // the voice first waits (up to 3.5 s) for the server's clips of the route's phrases
        waitFor("the first maneuver spoken", 20000, () -> spoke("Drive to " + destination + "."), app);
        Drive.fix(nearLatitude, nearLongitude);
        waitFor("30 m left on the notification", 20000, () -> noteTitle().startsWith("30 m · "), app);
        waitFor("the arrival spoken", 20000, () -> spoke("You have arrived at " + destination + "."), app);
        press("Mute");
        assertTrue(TripNavigation.get(app).isMuted());
        assertTrue(buttons().startsWith("Unmute;"));
        press("Exit");
        assertFalse(TripNavigation.get(app).isRunning());
    }

    /** "Other navigator": the driver picks Waze (installed) and it opens at the target. */
    private void handsOverToWaze(String target) {
        PackageInfo waze = new PackageInfo();
        waze.packageName = "com.waze";
        waze.applicationInfo = new ApplicationInfo();
        waze.applicationInfo.packageName = "com.waze";
        shadowOf(app.getPackageManager()).installPackage(waze);
        more();
        tap(app, "Other navigator");
        see(app, "Navigate with");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if ("Waze".equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        pass(300);
        Intent opened = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals("waze://?ll=" + target + "&navigate=yes", opened.getDataString());
    }


    @Test
    public void acceptedOrderIsGuidedInTheAppOrInAnotherNavigator() throws Exception {
        signIn();
        dispatcher(host, "order", "from", "place/kremlin", "to", "station/kievsky", "driver", "79001234567");
        see(app, "Order assigned");
        tap(app, "OK");
        guides("Red Square", 55.75417, 37.6208);
        handsOverToWaze("55.753900,37.620800");
    }

    @Test
    public void runIsGuidedInTheAppOrInAnotherNavigator() throws Exception {
        dispatcher(host, "run", "driver", "79001234567", "run", "7001", "start", "-60", "status", "IN_PROGRESS");
        signIn();
        see(app, "R-7001 · In progress");
        tap(app, "Navigate");
        see(app, "R-7001 · Navigating");
        guides("Leningradsky station", 55.77626, 37.65490);
        see(app, "R-7001 · In progress");
        handsOverToWaze("55.776400,37.655300");
    }
}
