/*
 * Runs four start-up paths of the driver app against the host's taxi server under Robolectric. The
 * paths are an offer while MainActivity is stopped, a remembered sign-in restored first by
 * BootReceiver and then by a CoreGuard alarm, the classic support chat's page, and a bank-transfer
 * finish. Each test puts a classic AppHost or a ModernHost into the shared host field, and
 * tearDown closes it. Waits go through until, and server state is read fresh through order. The
 * boot test drains the recorded service starts before each new start, so that startedService reads
 * the start it expects.
 */
package rf.taxisoft.driver.android_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import rf.taxisoft.driver.android_base.core.CoreGuard;
import rf.taxisoft.driver.android_base.core.ITaxiCorePrensenter;
import rf.taxisoft.driver.android_base.core.TaxiCore;
import rf.taxisoft.driver.android_base.core.TaxiCoreService;
import rf.taxisoft.driver.android_base.shifts.ModernHost;
import rf.taxisoft.driver.android_base.utils.ChatConfig;
import rf.taxisoft.driver.android_base.utils.WebWarmUpManager;
import rf.taxisoft.driver.android_base.views.SupportView;

/**
 * Jobs from the start that each stopped on one slip: an offer while the app is in the background,
 * the remembered sign-in after a reboot and a guard tick, the classic support chat, and a
 * bank-transfer finish.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Trip query shared by the background offer and the bank-transfer order; the bank test appends
     * its pay type and driver to it.
     */
    private static final String TRIP = "from=place/kremlin&to=station/kievsky&rate_id=1";
    /**
     * The application's shadow records every started activity and service, which the tests pop one
     * by one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned at the start of each test and closed in tearDown.
     */
    private AppHost host;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Polls the condition with a fixed limit of 20000 and no activity passed as waitFor's last
     * argument.
     */
    private static void until(String what, BooleanSupplier condition) {
        ModernHost.waitFor(what, 20000, condition, null);
    }

    /**
     * Reads the server's order record with this id anew on each call, so a polled condition sees
     * state changes as they happen.
     */
    private JSONObject order(int id) {
        return OrderFlowTest.record(host, "orders", "id", id);
    }

    /** MainActivity goes to the background, an order is offered: PopupActivity shows it, Accept there takes it. */
    private void offerInTheBackgroundIsTakenFromThePopup() {
        // Pausing and stopping MainActivity puts the app in the background, the state in which an
        // offer has to go through PopupActivity.
        host.activity.pause().stop();
        // The dispatcher's JSON reply carries the new order's id in its "order" field.
        int id = OrderFlowTest.dispatcher(host, "order", TRIP).optInt("order");
        Intent[] started = new Intent[1];
        // Each poll pops one started intent, so earlier starts are consumed until PopupActivity's
        // intent turns up; it is kept in started[0] for building the activity.
        until("the popup activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(PopupActivity.class.getName()));
        // Robolectric records activity starts but does not run them, so the popup is built from
        // the captured intent with its extras.
        Robolectric.buildActivity(PopupActivity.class, started[0]).setup();
        View[] button = new View[1];
        // The offer is shown in a dialog; the wait ends only once the latest dialog is showing and
        // holds a view that accept finds.
        until("the offer in the popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (button[0] = accept(ShadowDialog.getLatestDialog().getWindow().getDecorView())) != null);
        button[0].performClick();
        // Acceptance is checked on the server side: the order's driver field becomes Drive.DRIVER.
        until("the order taken", () -> Drive.DRIVER.equals(order(id).optString("driver")));
        // Brings MainActivity back to the foreground before the test ends.
        host.activity.restart().resume();
    }

    /** The shown view whose text or (the modern accept button) description starts with "Accept". */
    private static View accept(View view) {
        // TextViews are matched by their text, and any other view by its content description,
        // which covers icon buttons.
        CharSequence shown = view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText()
                : view.getContentDescription();
        // Depth-first, with the view tested before its children, so the first shown match in tree
        // order wins.
        if (view.isShown() && shown != null && shown.toString().startsWith("Accept")) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = accept(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        // Null when nothing in the tree matches; the caller keeps polling until a match appears.
        return null;
    }

    @Test
    public void offerInTheBackgroundShowsThroughThePopupActivityOnTheClassicScreens() throws Exception {
        // Classic screens: the host launches MainActivity and Drive signs in through it.
        host = AppHost.start(0, 0);
        host.launch();
        Drive.signIn(host);
        offerInTheBackgroundIsTakenFromThePopup();
    }

    @Test
    public void offerInTheBackgroundShowsThroughThePopupActivityOnTheModernScreens() throws Exception {
        host = ModernHost.start();
        // Modern screens sign in with Drive.DRIVER minus its first character.
        ModernHost.signIn(host, Drive.DRIVER.substring(1), "12345");
        offerInTheBackgroundIsTakenFromThePopup();
    }

    /** The core a started TaxiCoreService (the one the last start asked for) brings up. */
    private ServiceController<TaxiCoreService> startedService() {
        // Pops the next recorded service start; callers drain older starts first, so this is the
        // one the last trigger asked for.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TaxiCoreService.class.getName(), started.getComponent().getClassName());
        // create runs the service's onCreate only; the core is reached through onBind in core.
        return Robolectric.buildService(TaxiCoreService.class, started).create();
    }

    private static TaxiCore core(ServiceController<TaxiCoreService> service) {
        // The binder returned by onBind is cast to ITaxiCorePrensenter to reach the TaxiCore; each
        // call binds anew, so a polled condition always reads the current core.
        return ((ITaxiCorePrensenter) service.get().onBind(service.getIntent())).getCore();
    }

    @Test
    public void rememberedSignInComesBackByItselfAfterABootAndAGuardTick() throws Exception {
        host = AppHost.start(0, 0);
        // the shipped setup: nothing in the server dialog, the manifest's Server names the taxi server
        AppHost.metaData().putString("Server", host.server.tcpAddress());
        AppHost.metaData().putString("AuthServer", host.server.httpUrl());
        new UiSettings(app).setServer("");
        MainActivity activity = host.launch();
        // The Remember me control is clicked only once it is enabled, which marks the sign-in
        // fields as ready.
        until("the sign-in fields", () -> activity.findViewById(R.id.frg_auth_save).isEnabled());
        activity.findViewById(R.id.frg_auth_save).performClick();   // Remember me
        Drive.signIn(host);
        // the process ends: its screen goes and its connection closes
        host.activity.pause().stop().destroy();
        // Clearing the host's activity keeps anything later from driving the destroyed screen.
        host.activity = null;
        TaxiSoftApp.getApp(activity).logout();

        while (shadowOf(app).getNextStartedService() != null) ;
        // The receiver is called directly with the boot action, as the system would deliver it.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ServiceController<TaxiCoreService> booted = startedService();
        // Reaching STATE_AUTHORIZED_ONLINE without any screen shows that the remembered
        // credentials were used.
        until("signed in after the boot", () -> core(booted).getState() == TaxiCore.STATE_AUTHORIZED_ONLINE);

        // the process ends again; the guard's next tick starts the core
        until("the guard armed", () -> tick() != null);
        booted.destroy();
        // Destroying the service and logging its core out together play the end of the process.
        core(booted).logout();
        // Fires the guard's alarm now instead of moving the clock up to its trigger time.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(tick());
        // Running the main looper lets CoreGuard's handling post the service start that
        // startedService then reads.
        AppHost.idle();
        ServiceController<TaxiCoreService> guarded = startedService();
        until("signed in by the guard", () -> core(guarded).getState() == TaxiCore.STATE_AUTHORIZED_ONLINE);
        // Logs out so the guarded core's connection does not outlive the test.
        core(guarded).logout();
    }

    @Test
    public void classicSupportChatLoadsTheWidgetPageForTheDriver() throws Exception {
        host = AppHost.start(0, 0);
        // The chat page that the support view must open lives on the host's HTTP server and is
        // fetched again below.
        AppHost.metaData().putString("ChatUrl", host.server.httpUrl() + "chat/index.html");
        // as in a fresh process: no support configuration read and no warm-up bound to an earlier app
        ChatConfig.resetCache();
        // The private static instance is cleared by reflection, so the next use builds a
        // WebWarmUpManager for this test's application.
        Field warmUp = WebWarmUpManager.class.getDeclaredField("instance");
        warmUp.setAccessible(true);
        warmUp.set(null, null);
        MainActivity activity = host.launch();
        Drive.signIn(host);
        // Tapping the title bar logo opens the classic main screen's drawer.
        activity.findViewById(R.id.title_bar_logo).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.frg_main_drawer);
        until("the drawer", () -> {
            drawer.computeScroll();   // what a drawn frame does while it slides in
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // The drawer's "Support chat" item opens SupportView.
        Drive.tap(activity.findViewById(R.id.frg_main_left_drawer), "Support chat");
        until("the support chat", () -> Drive.resumed(host, SupportView.class) != null);
        // Gives the resumed support view time to hand its URL to the web view.
        ModernHost.pass(500);
        WebView web = Drive.resumed(host, SupportView.class).getView().findViewById(R.id.lk_view_webview);
        // The shadow WebView only records the URL it was asked to load, so the page itself is
        // fetched below.
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must be the chat page with a query carrying the driver's full name,
        // percent-encoded, and "(driver-101)".
        assertTrue(url, url.startsWith(host.server.httpUrl() + "chat/index.html?")
                && url.contains("tiledesk_userFullname=Ivan%20Petrov") && url.contains("(driver-101)"));
        // the page as the web view requests it
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        assertEquals(200, c.getResponseCode());
        // The served page echoes the driver's name, which proves the query reached the server
        // intact.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<p>Ivan Petrov</p>"));
    }

    @Test
    public void bankTransferFinishShowsTheBanksOfTheSignInAndTheQrOfThePickedOne() throws Exception {
        host = AppHost.start(0, 0);
        MainActivity activity = OrderFlowTest.signIn(host);
        View root = activity.getWindow().getDecorView();
        // The order is created already assigned to the driver and marked for payment by bank
        // transfer.
        JSONObject made = OrderFlowTest.dispatcher(host, "order", TRIP + "&pay_type=BANK_TRANSFER&driver=" + Drive.DRIVER);
        int id = made.optInt("order");
        // Each step pairs the menu item to tap with the server state it must lead to; the last
        // one, STATE_PAYMENT, is where the bank list appears.
        String[][] steps = {{"Arrived", "STATE_ON_SPOT"}, {"Client on board", "STATE_RIDE"}, {"Finish", "STATE_PAYMENT"}};
        until("on the way", () -> OrderFlowTest.shows(root, "On the way"));
        for (String[] step : steps) {
            // The round menu is opened and the looper idled so its items are laid out before the
            // tap.
            activity.findViewById(R.id.open).performClick();
            AppHost.idle();
            Drive.tap(root, step[0]);
            // step is a fresh variable each turn, so the lambda compares against this step's
            // expected state.
            until(step[1], () -> step[1].equals(order(id).optString("state")));
        }
        // Both banks from the sign-in must be listed before one can be picked.
        until("the banks", () -> OrderFlowTest.shows(root, "Demo Bank") && OrderFlowTest.shows(root, "Second Bank"));
        Drive.tap(root, "Second Bank");
        // The transfer link expected for Second Bank, which must appear among the dialog's texts.
        String link = "https://pay.second-bank.example/to/40702810900000000002";
        assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(link));
        // The first ImageView in the dialog holds the QR code, which must be a bitmap.
        ImageView qr = Drive.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        // The dialog is dismissed so that taps on the root screen reach the payment controls.
        ShadowDialog.getLatestDialog().dismiss();
        Drive.tap(root, "Payment received by transfer");
        Drive.tap(root, "Finish order");
        until("the finish", () -> !order(id).isNull("outcome"));
        // The outcome formats the order's price with two decimals; for example, a price of 350.0
        // gives "finished, 350.00 by BANK_TRANSFER".
        assertEquals(String.format("finished, %.2f by BANK_TRANSFER", made.optDouble("price")), order(id).optString("outcome"));
    }
    /**
     * Scans the scheduled alarms and returns the last one whose PendingIntent targets CoreGuard,
     * or null when there is none; alarms without a PendingIntent are skipped.
     */
    private ShadowAlarmManager.ScheduledAlarm tick() {
        ShadowAlarmManager.ScheduledAlarm tick = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(CoreGuard.class.getName())) tick = alarm;
        return tick;
    }
}
