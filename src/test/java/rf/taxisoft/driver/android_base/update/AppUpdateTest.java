/*
 * Robolectric tests of the app's own update. A release is posted to the host server's
 * update/release endpoint, the activity is launched, the update sheet is awaited in the dialog
 * texts, and its buttons are tapped. HeldSession replaces the PackageInstaller session shadow and
 * keeps the IntentSender from commit; installer then sends the installer's status through that
 * sender, so each test chooses when and how the install ends. setUp resets this captured sender
 * and AppUpdate's static instance, points the update URL at the host server and allows package
 * installs. A test that needs install permission denied turns it off itself.
 */
package rf.taxisoft.driver.android_base.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.Drive;
import rf.taxisoft.driver.android_base.R;

/** The app's own update, from MainActivity's start against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUpdateTest.HeldSession.class)
public class AppUpdateTest {
    /** Robolectric's session answers its commit at once without a status; this one waits for the test. */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so the test can reach the sender that the shadow captured. It is null until
         * commit is called and is cleared again in setUp.
         */
        static IntentSender committed;

        @Implementation
        @Override
        protected void commit(IntentSender sender) {
            // Storing the sender without calling super means no status is sent until a test calls
            // installer.
            committed = sender;
        }
    }

    private AppHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // handOver waits for this field to become non-null, so a sender left over from an earlier
        // test would let it pass before the new commit.
        HeldSession.committed = null;
        host = AppHost.start(0, 0);
        app = RuntimeEnvironment.getApplication();
        // One AppUpdate lives per process; each test is a process of its own here.
        Field instance = AppUpdate.class.getDeclaredField("instance");
        // getDeclaredField together with setAccessible allows the static field to be set by
        // reflection whatever its declared access.
        instance.setAccessible(true);
        instance.set(null, null);
        // The update URL is the host server's base URL plus "update", the same server that offer
        // posts releases to at update/release.
        AppHost.metaData().putString(AppUpdate.META_URL, host.server.httpUrl() + "update");
        // Allowed by default so that Update now goes straight to the install session; the
        // permission test turns this off itself.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void offer(String form) throws Exception {
        Drive.post(host, "update/release", form);
    }

    private void tap(int text) {
        Drive.tapInDialog(app.getString(text));
    }

    private List<PackageInstaller.SessionInfo> sessions() {
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    private void waitForSheet(String text) {
        AppHost.waitFor("update sheet with " + text, 10000,
                () -> AppHost.dialogTexts().contains(text));
    }

    /** Taps Update now on the sheet and waits until the package is committed to an install session. */
    private int handOver() {
        tap(R.string.update_now);
        AppHost.waitFor("a committed install session", 10000, () -> HeldSession.committed != null);
        // The first session returned must belong to this app's package; get(0) assumes the commit
        // created at least one session.
        assertEquals(app.getPackageName(), sessions().get(0).getAppPackageName());
        return sessions().get(0).getSessionId();
    }

    /** The installer's answer, as the system sends it to the committed session's receiver. */
    private void installer(int session, int status, Intent prompt) throws Exception {
        // Uses request code 0 with no completion callback or handler; the extras carry the session
        // id, the status and the optional prompt intent.
        HeldSession.committed.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, prompt), null, null);
        // Idling lets the app's receiver handle the status before the caller checks the activity
        // started, the state or the sheet.
        AppHost.idle();
    }

    @Test
    public void offeredUpdateIsFoundAndHandedToTheInstaller() throws Exception {
        offer("version_code=2&version_name=2.0&notes=Faster+map");
        host.launch();
        waitForSheet("Faster map");
        // The sheet pairs the app's current version 1.0 with the offered 2.0; the offer gives no
        // size, so 0.0 MB is shown.
        assertTrue(AppHost.dialogTexts().contains("1.0 → 2.0 · 0.0 MB"));
        int session = handOver();
        waitForSheet(app.getString(R.string.update_installing));

        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending user action must make the app start the prompt intent that the status carried.
        installer(session, PackageInstaller.STATUS_PENDING_USER_ACTION, prompt);
        assertEquals(prompt.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        installer(session, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(AppUpdate.State.IDLE, AppUpdate.get(app).state());
        // After success the update returns to IDLE and the cached package for the offered version
        // is expected to be deleted.
        assertFalse(new java.io.File(app.getCacheDir(), "update/update-2.apk").exists());
    }

    @Test
    public void installersRefusalShowsItsReason() throws Exception {
        offer("version_code=2");
        host.launch();
        waitForSheet(app.getString(R.string.update_now));
        installer(handOver(), PackageInstaller.STATUS_FAILURE_CONFLICT, null);
        waitForSheet(app.getString(R.string.update_install_signature));
    }

    @Test
    public void damagedDownloadIsNotInstalled() throws Exception {
        // The offered sha256 cannot match the downloaded file, so the sheet must report damage and
        // no install session may be created.
        offer("version_code=2&sha256=00ff");
        host.launch();
        waitForSheet(app.getString(R.string.update_now));
        tap(R.string.update_now);
        waitForSheet(app.getString(R.string.update_failed_damaged));
        assertTrue(sessions().isEmpty());
    }

    @Test
    public void withoutInstallPermissionTheSheetAsksAndInstallsOnReturn() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        offer("version_code=2");
        host.launch();
        waitForSheet(app.getString(R.string.update_now));
        tap(R.string.update_now);
        waitForSheet(app.getString(R.string.update_permission_open));
        assertTrue(sessions().isEmpty());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The pause, stop, start and resume cycle stands for the user coming back from the
        // settings screen after the permission was granted.
        host.activity.pause().stop().start().resume();
        AppHost.waitFor("an install session", 10000, () -> !sessions().isEmpty());
    }

    @Test
    public void laterPutsTheOfferOffUntilTheSettingsAskAgain() throws Exception {
        offer("version_code=2");
        host.launch();
        waitForSheet(app.getString(R.string.update_now));
        tap(R.string.update_later);
        // The same lifecycle cycle follows Later, so a resume on its own must not offer the update
        // again.
        host.activity.pause().stop().start().resume();
        AppHost.idle();
        assertFalse(AppHost.dialogTexts().contains(app.getString(R.string.update_now)));

        Drive.signIn(host);
        // An explicit check from the settings screen asks again and brings the sheet back.
        Drive.tap(Drive.openSettings(host).requireView(), app.getString(R.string.settings_check_update));
        waitForSheet(app.getString(R.string.update_now));
    }

    @Test
    public void settingsCheckWithoutAReleaseSaysTheAppIsLatest() throws Exception {
        host.launch();
        Drive.signIn(host);
        Drive.tap(Drive.openSettings(host).requireView(), app.getString(R.string.settings_check_update));
        // With no release posted, the only answer is a toast with the up-to-date text, so the
        // condition reads the latest toast.
        AppHost.waitFor("the answer", 10000,
                () -> app.getString(R.string.update_latest).equals(ShadowToast.getTextOfLatestToast()));
    }
}
