/*
 * Drives the dialogs that the host's dispatcher endpoints cause on the classic main screen: a
 * message, a photo approval that goes through the camera, and an order cancel whose reason needs
 * text. Each test posts to the server, waits for dialog texts and taps in the dialog. Where it
 * matters, it then reads the server's dispatcher/state over HTTP. PhoneCamera replaces
 * Robolectric's camera shadow for the whole class, so the camera screen gets a JPEG quality,
 * instant focus and a picture of fixed size.
 */
package rf.taxisoft.driver.android_base.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.Drive;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.ActionMenu2;

/** Popups the dispatcher causes on the main screen (classic mode, stand-in taxi server). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PopupsTest.PhoneCamera.class)
public class PopupsTest {
    /** Robolectric's camera has no JPEG quality and takes empty pictures; a phone's has and does not. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Sets quality 90 only when none is set, keeping any value already there.
            if (parameters.get("jpeg-quality") == null) parameters.setJpegQuality(90);
            return parameters;
        }

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports success at once, so a shot that waits for focus goes on.
            callback.onAutoFocus(true, null);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            byte[] photo = new byte[20000];   // a JPEG of two whole upload parts of 10000 bytes
            // Only the two bytes at each end are set; the zeros between keep the picture at
            // exactly 20000 bytes, which the server's state is later checked for.
            photo[0] = (byte) 0xFF;
            photo[1] = (byte) 0xD8;
            photo[19998] = (byte) 0xFF;
            photo[19999] = (byte) 0xD9;
            // Neither the shutter callback nor the raw one is called; only the jpeg callback gets
            // the picture.
            jpeg.onPictureTaken(photo, null);
        }
    }

    private static final String DRIVER = Drive.DRIVER;
    private AppHost host;
    private TaxiSoftApp app;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(0, 0);
        host.launch();
        app = Drive.signIn(host);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Object screen() {
        return Drive.screen(host);
    }

    /**
     * Joins all dialog texts with newlines, so a text is found in any of them.
     */
    private static boolean dialogShows(String text) {
        return String.join("\n", AppHost.dialogTexts()).contains(text);
    }

    @Test
    public void dispatcherMessagePopsUp() throws Exception {
        Drive.post(host, "dispatcher/message", "driver=" + DRIVER + "&title=Airport&text=Queue+is+long");
        AppHost.waitFor("the message", 20000, () -> dialogShows("Queue is long"));
        // The message's title must be the dialog's first text.
        assertEquals("Airport", AppHost.dialogTexts().get(0));
        Drive.tapInDialog(app.getString(R.string.ok));
        // Checked right after the tap, with no wait.
        assertFalse(dialogShows("Queue is long"));
    }

    @Test
    public void photoApprovalWaitShowsUntilTheResult() throws Exception {
        Drive.post(host, "dispatcher/approve", "driver=" + DRIVER + "&photo=Front+of+the+car");
        AppHost.waitFor("the approval invite", 20000, () -> dialogShows("Front of the car"));
        Drive.tapInDialog(app.getString(R.string.approve_start));
        // Starting the approval must open the camera screen.
        AppHost.waitFor("the camera", 20000, () -> screen() instanceof CameraView);
        // The stand-in answers nothing while the test holds it, so the wait is seen before the result.
        String waiting = app.getString(R.string.wait_approve_title);
        // Inside this block the shot is taken and the wait dialog must appear; leaving the block
        // lets the server answer, after which the wait must go away and the main screen return.
        synchronized (host.server) {
            host.activity.get().findViewById(R.id.frg_camera_shot).performClick();
            AppHost.waitFor("the wait", 20000, () -> dialogShows(waiting));
        }
        AppHost.waitFor("the result", 20000, () -> !dialogShows(waiting) && screen() instanceof MainView);
        // The app's core state must be 30 after the approval.
        assertEquals(30, app.getCoreState());
        String state = new String(new java.net.URL(host.server.httpUrl() + "dispatcher/state").openStream().readAllBytes());
        // The server's state must record the upload at its full 20000 bytes.
        assertTrue(state, state.contains("(20000 bytes)"));
    }

    @Test
    public void cancelReasonThatNeedsTextAsksForItAndSendsIt() throws Exception {
        Drive.post(host, "dispatcher/order", "from=place/kremlin&to=airport/vko&driver=" + DRIVER);
        AppHost.waitFor("the current order", 20000, () -> app.getCurrentOrder().getValue() != null
                && AppHost.texts(host.activity.get().getWindow().getDecorView()).contains("Vnukovo airport"));
        ActionMenu2 menu = Drive.find(host.activity.get().getWindow().getDecorView(), ActionMenu2.class);
        menu.open();
        // The edit item opens the order popup, whose cancel button leads to the list of reasons.
        Drive.tap(menu, app.getString(R.string.edit_order));
        AppHost.waitFor("the order popup", 10000, () -> app.getPopup() instanceof OrderInfoPopup);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        AppHost.waitFor("the reasons", 10000, () -> dialogShows("Other"));
        Drive.tapInDialog("Other");
        AppHost.waitFor("the question", 10000, () -> dialogShows(app.getString(R.string.cancel_reason_message_title)));
        String send = app.getString(R.string.cancel_reason_message_button);
        Drive.tapInDialog(send);
        // Sending with an empty text must keep the question open.
        assertTrue("an empty text is not sent", dialogShows(app.getString(R.string.cancel_reason_message_title)));
        Drive.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Flat tyre");
        Drive.tapInDialog(send);
        AppHost.waitFor("the order given back", 20000, () -> app.getCurrentOrder().getValue() == null);
        String state = new String(new java.net.URL(host.server.httpUrl() + "dispatcher/state").openStream().readAllBytes());
        // The server must record the given-back order with the reason and the typed text in
        // brackets.
        assertTrue(state, state.contains("given back by " + DRIVER + ": Other (Flat tyre)"));
    }
}
