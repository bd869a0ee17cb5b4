/*
 * Drives the side drawer of the main screen under Robolectric, in the classic layout
 * (AppHost.start(0, 0)) and in the modern one (ModernHost.start()), after signing in with the same
 * phone and code. The open helper steps back to the home map and opens the drawer the way each
 * layout offers it. The opens helper then taps a row and returns the screen that resumed. Effects
 * on the server are checked in the driver record or in the dispatcher's event log read from the
 * host, and tearDown closes whatever host a test started.
 */
package rf.taxisoft.driver.android_base.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.back;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.dispatcher;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.driver;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.pass;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.server;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tapDescribed;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.Drive;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.chats.ChatsView;
import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.navigation.NavigatorChoice;
import rf.taxisoft.driver.android_base.shifts.ModernHost;

/** The side drawer on both kinds of screens: each row opens its screen or asks the taxi server. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Key of the driver record read through driver(host, IVAN), and the prefix searched for in
     * event log texts.
     */
    private static final String IVAN = "79001234567";
    private AppHost host;
    private MainActivity app;

    /**
     * Also runs when a test failed before any host was started, hence the null check.
     */
    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    /**
     * Starts the classic host and signs in; app is the MainActivity the sign-in returns, and every
     * later helper works on it.
     */
    private void classic() throws Exception {
        host = AppHost.start(0, 0);
        app = ModernHost.signIn(host, "9001234567", "12345");
    }

    private void modern() throws Exception {
        host = ModernHost.start();
        app = ModernHost.signIn(host, "9001234567", "12345");
    }

    /** Opens the drawer as a driver does, from home: the title bar's logo (classic) or the Menu button (modern). */
    private void open() {
        DrawerLayout drawer = app.findViewById(R.id.frg_main_drawer);
        View panel = app.findViewById(R.id.frg_main_left_drawer);
        // Each call of the check takes at most one step and answers false unless the panel already
        // shows its Settings row, so the wait keeps going. Off the home map it goes back; with the
        // drawer open but Settings not yet shown it only waits; otherwise it clicks the classic
        // title-bar logo or taps the modern Menu button.
        waitFor("the drawer", 20000, () -> {
            if (panel.isShown() && Drive.find(panel, "Settings") != null) return true;
            if (!TaxiSoftApp.getApp(app).getMainNavigationController().isHomeMap()) back(app);
            else if (drawer.isDrawerOpen(GravityCompat.START)) return false;
            else if (app.findViewById(R.id.title_bar_logo) != null) app.findViewById(R.id.title_bar_logo).performClick();
            else tapDescribed(app, "Menu");
            return false;
        }, app);
    }

    /** Taps the drawer's row and waits for its screen. */
    private <T> T opens(String row, Class<T> screen) {
        open();
        tap(app, row);
        // Waits until a resumed instance of the class is found, then looks it up again to hand it
        // back; the row text only decides what is tapped.
        waitFor(screen.getSimpleName(), 20000, () -> Drive.resumed(host, screen) != null, app);
        return Drive.resumed(host, screen);
    }

    private String events() throws Exception {
        // Fetches the dispatcher's "state" as JSON and turns its "events" array back into one
        // string, so checks can search it with contains or split.
        return new JSONObject(dispatcher(host, "state")).getJSONArray("events").toString();
    }

    @Test
    public void classicRowsOpenTheirScreensAndTheMessageHistory() throws Exception {
        classic();
        // The message is sent before any screen opens, so the history opened last must already
        // hold it.
        dispatcher(host, "message", "driver", IVAN, "title", "Fuel", "text", "Fuel is cheaper at the depot");
        opens("Orders", Orders2.class);
        opens("Trip history", TripHistory.class);
        opens("Promotions", PromotionsView.class);
        MessagesView messages = opens("Messages", MessagesView.class);
        waitFor("the dispatcher's message in the history", 20000,
                () -> AppHost.texts(messages.requireView()).contains("Fuel is cheaper at the depot"), app);
    }

    @Test
    public void classicActionsReachTheTaxiServer() throws Exception {
        classic();
        Drive.fix(55.7520, 37.6175);      // in Kremlin
        // The check runs on the server's driver record; zone 11 is what the server stores for this
        // fix.
        server(app, "the driver in Kremlin", () -> driver(host, IVAN).getInt("zone") == 11);
        Drive.fix(55.7370, 37.6175);      // out of every zone: the server drops him, the app keeps Kremlin
        Drive.fix(55.7370, 37.6175);      // the filter drops the jump there; the next fix at the place passes
        server(app, "the driver in no zone", () -> driver(host, IVAN).getInt("zone") == 0);
        open();
        tap(app, "Zone registration");
        tap(app, "Yes");
        // The log string ends with the array's closing bracket, so split never drops a trailing
        // piece, and a length of 3 means at least two mentions. For example, "a in zone 11 b in
        // zone 11 c]" splits into three pieces; here they come from the automatic placing above
        // and from the registration by hand.
        server(app, "the registration by hand", () -> events().split("in zone 11").length >= 3);

        open();
        tap(app, "Break");
        server(app, "the break", () -> driver(host, IVAN).getBoolean("break"));
        open();
        tap(app, "Help");
        // The help request carries the latitude of the last fix, 55.737, the spot outside every
        // zone.
        server(app, "the call for help", () -> events().contains(IVAN + " asks for help at 55.737"));
        open();
        tap(app, "Call the operator");
        // Takes the intent the app started from the application's shadow; joining action and data
        // into one string lets one assertion show both on failure.
        Intent call = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+74950000000", call.getAction() + " " + call.getDataString());
        open();
        tap(app, "Promised payment");
        tap(app, "Yes");
        server(app, "the promised payment", () -> events().contains(IVAN + ": Promised payment 500"));
        open();
        tap(app, "From the curb");
        tap(app, "Yes");
        server(app, "an order from the curb", () -> !driver(host, IVAN).isNull("order"));
    }

    @Test
    public void classicProfileCameraGetsAFileProviderUriAndItsShotBecomesThePhoto() throws Exception {
        classic();
        // Camera permission and mounted external storage are set up before the profile opens and
        // before the camera button is pressed.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LkView2 lk = opens("Ivan Petrov", LkView2.class);   // the drawer's head
        ImageView photo = lk.requireView().findViewById(R.id.lk_avatar_driver);
        lk.DialogSetAvatar(app, photo);   // nothing in the app opens the photo dialog yet
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_set_avatar_btnCamera).performClick();
        // The capture is started for a result, and its EXTRA_OUTPUT Uri must carry the app's own
        // FileProvider authority, which is the package name plus ".fileprovider".
        Intent capture = shadowOf(app).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://" + app.getPackageName() + ".fileprovider", output.getScheme() + "://" + output.getAuthority());
        // the camera app's shot, in the file the provider's "camera" path names
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "CameraTest/" + output.getLastPathSegment()))) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns the capture as RESULT_OK with no data, so the photo can only come from the file
        // written above.
        shadowOf(app).receiveResult(capture, Activity.RESULT_OK, null);
        // A 300 by 200 shot squared on its shorter side gives a width of 200.
        assertEquals(200, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());   // cut to a square
    }

    @Test
    public void classicGpsSwitchedOnAfterTheStartPlacesTheDriverInHisZone() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is off when the app starts and is turned on only after sign-in, so the zone must
        // come from a fix that arrives after the switch.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);   // off as the core starts
        classic();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Drive.fix(55.7520, 37.6175);      // in Kremlin
        server(app, "the driver in Kremlin", () -> driver(host, IVAN).getInt("zone") == 11);
    }

    @Test
    public void modernDrawerShowsTheDriversPhotoFromTheStandIn() throws Exception {
        // Asserted before modern() starts the host.
        assertEquals("read at the app's start", "https://127.0.0.1:4443/files/", DriverInfo.getBaseImageUrl());
        modern();
        server(app, "the photo sent", () -> events().contains("file sent: avatars\\/101.png"));   // as JSON writes it
        open();
        // Finds the DriverAvatar inside the opened drawer panel, then waits until its second child
        // is shown.
        DriverAvatar avatar = Drive.find(app.findViewById(R.id.frg_main_left_drawer), DriverAvatar.class);
        waitFor("the driver's photo", 20000, () -> avatar.getChildAt(1).isShown(), app);
    }

    @Test
    public void modernRowsOpenTheirScreens() throws Exception {
        modern();
        opens("Shifts", ShiftsView.class);
        opens("Working time", EpisodesView.class);
        opens("Trips", TripsView.class);
        opens("Support chat", ChatsView.class);
        opens("Navigation", NavigatorView.class);
        // Once the Navigation screen is open, picking "Ask every time" must store
        // NavigatorChoice.ASK as the selected choice.
        tap(app, "Ask every time");
        assertEquals(NavigatorChoice.ASK, NavigatorChoice.selected(app));
        open();
        // "Sign out" is tapped twice: first the drawer row, then, once the "Sign out?" question
        // shows, the confirming button with the same text.
        tap(app, "Sign out");
        ModernHost.see(app, "Sign out?");
        tap(app, "Sign out");
        // Success means the sign-in screen's phone field is both present and shown.
        waitFor("the sign-in screen", 20000, () -> app.findViewById(R.id.frg_auth_phone) != null
                && app.findViewById(R.id.frg_auth_phone).isShown(), app);
    }
}
