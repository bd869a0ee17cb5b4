/*
 * Robolectric tests that start a local host, sign in, and open the driver's profile from the
 * drawer before each test. Each test then acts on the profile screen and checks the result on the
 * server. The server side is read through worker(host, IVAN) or the dispatcher's "worker_state"
 * reply, and the portal pages through the last URL a WebView loaded. The helpers find and text
 * walk the view tree depth-first to reach views the tap helpers don't return.
 */
package rf.taxisoft.driver.android_base.views;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.dispatcher;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.pass;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.see;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.server;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tapDescribed;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tapStarting;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.type;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.worker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.shifts.ModernHost;

/** The driver's profile, vehicles, documents, privacy and screen settings on the modern screens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The server keys the driver by this number: the country digit 7 followed by the ten digits
     * typed at sign-in.
     */
    private static final String IVAN = "79001234567";
    private AppHost host;
    private MainActivity app;

    @Before
    public void setUp() throws Exception {
        host = ModernHost.start();
        app = ModernHost.signIn(host, "9001234567", "12345");
        tapDescribed(app, "Menu");
        tap(app, "Ivan Petrov");    // the drawer's head: the profile
        // Seeing a document row confirms the profile screen is built before any test starts acting
        // on it.
        see(app, "Medical certificate");
    }

    @After
    public void tearDown() {
        // The host is closed after every test, so each test's server and app start fresh.
        host.close();
    }

    /**
     * Parses the dispatcher's "worker_state" reply for this driver as JSON;
     * anotherCarBecomesTheWorkingOne reads current_car_id from it.
     */
    private JSONObject state() throws Exception {
        return new JSONObject(dispatcher(host, "worker_state", "driver", IVAN));
    }

    @Test
    public void theProfileShowsTheDriversWorkAndMoney() {
        see(app, "ID 101");
        see(app, "Ready to work");  // every required document valid
        see(app, "1,500.00 ₽");     // the balance of the finance summary
        see(app, "Earnings · this week");
        see(app, "A123BC 77 · working vehicle");
    }

    @Test
    public void theDriversPortalOpensSignedIn() {
        tap(app, "Settings");
        tap(app, "Drivers portal");
        // The session id is read from the running app, so the check requires the portal URL to
        // carry the session the app holds now, followed by further parameters after "&".
        String sid = TaxiSoftApp.getApp(app).getCurrentSID();
        ModernHost.waitFor("the portal page", 20000, () -> {
            WebView web = find(app.getWindow().getDecorView());
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            return url != null && url.startsWith(host.server.worker.url() + "auth/token?token=" + sid + "&");
        }, app);
    }

    @Test
    public void personalDetailsAreSaved() {
        tap(app, "Personal details");
        type(app, "Ivan", "Ioann");
        tap(app, "Save");
        server(app, "the new name", () -> "Ioann".equals(worker(host, IVAN).getJSONObject("profile").optString("first_name")));
    }

    @Test
    public void aProfilePhotoIsUploaded() throws Exception {
        tapDescribed(app, "Change photo");
        tap(app, "Choose from gallery");
        // The picture is written before the picker's result is delivered, so the file exists when
        // the app reads the returned URI: a 200 by 200 bitmap saved as JPEG at quality 90.
        File picture = File.createTempFile("avatar", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Takes the gallery request the app just started and answers it with RESULT_OK and the
        // file's URI, as if the driver had picked it.
        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        tap(app, "Use");
        // The upload counts as done once the server's profile holds an image_uuid object.
        server(app, "the photo", () -> worker(host, IVAN).getJSONObject("profile").optJSONObject("image_uuid") != null);
    }

    @Test
    public void anotherCarBecomesTheWorkingOne() {
        tap(app, "Vehicles");
        tapStarting(app, "Skoda Octavia");
        // Tapping the second car's row must switch the server's working car, so the test waits for
        // current_car_id to become 2.
        server(app, "car 2", () -> state().getInt("current_car_id") == 2);
    }

    @Test
    public void aDocumentOpensInTheDriversPortal() {
        tap(app, "Medical certificate");
        ModernHost.waitFor("the portal page", 20000, () -> {
            WebView web = find(app.getWindow().getDecorView());
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            // The document path reaches the portal URL-encoded, with each "/" as "%2F", so the
            // check looks for the encoded form "documents%2Fdocument%2F2".
            return url != null && url.startsWith(host.server.worker.url()) && url.contains("documents%2Fdocument%2F2");
        }, app);
    }

    /**
     * Returns the first WebView in depth-first order, or null when the tree has none.
     */
    private static WebView find(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void aPrivacyRequestIsSent() {
        tap(app, "Delete");
        tap(app, "Chats");
        tapStarting(app, "Request deletion");
        tap(app, "Send");
        server(app, "the request", () -> "REQUESTED".equals(worker(host, IVAN).getJSONObject("privacy").getString("status")));
    }

    @Test
    public void aHiddenBlockIsKeptOnTheServer() {
        android.view.View docs = null;
        for (android.view.View root : ModernHost.roots(app)) if (docs == null) docs = text(root, "Medical certificate");
        while (!docs.isLongClickable()) docs = (android.view.View) docs.getParent();
        docs.performLongClick();
        // Lets the long click's popup menu appear before the latest one is read.
        pass(200);
        // Performs the menu's first item.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId(), 0);
        // Passes once the profile screen's hidden list stored on the server mentions "docs".
        server(app, "docs hidden", () -> worker(host, IVAN).getJSONObject("screens").getJSONObject("profile")
                .getJSONArray("hidden").toString().contains("docs"));
    }

    private static android.view.View text(android.view.View view, String text) {
        // contentEquals compares the text's characters, so styled text counts as a match too.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = text(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
