/*
 * Signs in by hand on the start screen against the test server, with a good and a bad password. A
 * small helper types the phone and password and taps the enter button. One test waits for the same
 * main-screen condition that Drive.signIn uses. The other waits for the server's refusal in a
 * dialog and checks that the core state stays at 0 and the sign-in button is still shown.
 */
package rf.taxisoft.driver.android_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rf.taxisoft.driver.android_base.views.MainView;

/** Sign-in from the start screen against the stand-in taxi server (classic mode). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(0, 0);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static void signIn(MainActivity activity, String phone, String password) {
        ((EditText) activity.findViewById(R.id.frg_auth_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.frg_auth_pass)).setText(password);
        activity.findViewById(R.id.frg_auth_enter).performClick();
    }

    @Test
    public void accountOfTheDataFileReachesTheMainScreen() {
        MainActivity activity = host.launch();
        // The phone is typed without its first digit, just as Drive.signIn types
        // DRIVER.substring(1).
        signIn(activity, "9001234567", "12345");
        AppHost.waitFor("main screen", 20000, () -> TaxiSoftApp.getApp(activity).getCoreState() >= 30
                && activity.getSupportFragmentManager().findFragmentById(R.id.act_main_frame) instanceof MainView);
    }

    @Test
    public void wrongPasswordStaysOnSignInWithTheServersReason() {
        MainActivity activity = host.launch();
        signIn(activity, "9001234567", "wrong");
        AppHost.waitFor("the server's reason", 20000,
                () -> AppHost.dialogTexts().contains("Wrong login or password"));
        // A refused sign-in leaves the core state at 0.
        assertEquals(0, TaxiSoftApp.getApp(activity).getCoreState());
        assertTrue(activity.findViewById(R.id.frg_auth_enter).isShown());
    }
}
