package rf.taxisoft.driver.android_base.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.back;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.dispatcher;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.see;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.server;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tapDescribed;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.toggle;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.type;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.waitFor;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.worker;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.Drive;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.PopupActivity;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.UiSettings;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiTheme;
import rf.taxisoft.driver.android_base.core.utils.SignalSound;
import rf.taxisoft.driver.android_base.shifts.ModernHost;
import rf.taxisoft.driver.android_base.utils.FontSizes;

/** The settings screen: each row changes what it names; theme, language and scale are in UiSettingsChangeTest. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String IVAN = "79001234567";
    private AppHost host;
    private MainActivity app;

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    /** Signs in on the modern screens and opens the settings from the profile, as the drawer's head leads there. */
    private void modern() throws Exception {
        host = ModernHost.start();
        app = ModernHost.signIn(host, "9001234567", "12345");
        tapDescribed(app, "Menu");
        tap(app, "Ivan Petrov");
        tap(app, "Settings");
        waitFor("the settings", 20000, () -> Drive.resumed(host, SettingsView.class) != null, app);
    }

    /** The Back key on the sheet on top. */
    private static void closeSheet() {
        ShadowDialog.getLatestDialog().onBackPressed();
        ModernHost.pass(300);
    }

    @Test
    public void orderAndMessageSoundsAreChosen() throws Exception {
        modern();
        tap(app, "Order sound");
        tap(app, "Siren");
        assertEquals(SignalSound.SIREN, SignalSound.ORDERS.selected(app));
        back(app);
        see(app, "Siren · 100%");
        tap(app, "Message sound");
        tap(app, "Sound");
        assertFalse(SignalSound.MESSAGES.enabled(app));
    }

    @Test
    public void theOverlayBubbleIsAllowedAndCallChannelsAreSaved() throws Exception {
        modern();
        tap(app, "Over other apps");
        toggle(app);
        // Android's own screen asks the driver; he allows it and comes back.
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        waitFor("the bubble allowed", 20000, () -> new UiSettings(app).hasShowOverlay(), app);
        tap(app, "OK");

        tap(app, "Call channels");
        tapDescribed(app, "Sozvon");
        server(app, "Sozvon among the channels", () -> worker(host, IVAN).getJSONObject("call_channels")
                .getJSONArray("channels").toString().contains("sozvon"));
    }

    @Test
    public void theDarkThemeIsTakenOnTheModernScreens() throws Exception {
        modern();
        tap(app, "Theme");
        tap(app, "Dark");
        tap(app, "Done");
        waitFor("the screens rebuilt dark", 20000, () -> host.activity.get() != app && Ui.DARK, app);
        assertEquals(3, UiTheme.mode(app));
    }

    @Test
    public void theOtherRowsOpenTheirSheetsAndScreens() throws Exception {
        modern();
        // the font groups reach no popup the modern screens build
        assertFalse(ModernHost.shows(app, "Font sizes"));
        tap(app, "Notifications");
        see(app, "Notification settings");
        tap(app, "OK");
        tap(app, "Offline map");
        see(app, "Download");
        closeSheet();
        tap(app, "Work in background");
        see(app, "Battery optimization");
        closeSheet();
        tap(app, "Share the app");
        waitFor("the share screen", 20000, () -> Drive.resumed(host, ShareAppView.class) != null, app);
    }

    @Test
    public void theLogsArePostedToTheServer() throws Exception {
        modern();
        AppHost.metaData().putString("LogsUrl", host.server.httpUrl() + "sendLogs");
        tap(app, "Send log");
        type(app, "What went wrong?", "The map froze");
        tap(app, "Send");
        Matcher sent = Pattern.compile("logs received: (/files/logs/[-0-9a-f]+)").matcher("");
        server(app, "the logs", () -> sent.reset(new JSONObject(dispatcher(host, "state"))
                .getJSONArray("events").toString().replace("\\/", "/")).find());
        String body = new String(new URL(host.server.httpUrl() + sent.group(1).substring(1)).openStream().readAllBytes(),
                StandardCharsets.ISO_8859_1);
        assertTrue(body, body.contains("The map froze") && body.contains(IVAN) && body.contains("PK\u0003\u0004"));
    }

    @Test
    public void classicNavigationAndOrderListSwitchesAreSaved() throws Exception {
        host = AppHost.start(0, 0);
        app = ModernHost.signIn(host, "9001234567", "12345");
        Drive.openSettings(host);
        UiSettings ui = new UiSettings(app);
        boolean preliminary = ui.showPreliminaryInFree();
        tap(app, "Navigate to client automatically");
        tap(app, "Preliminary orders among free ones");
        assertTrue(ui.autonavToClient() && !ui.autonavToClientQuestion());
        assertEquals(!preliminary, ui.showPreliminaryInFree());
    }

    /** The dispatcher's message to the driver. */
    private void message(String text) throws Exception {
        Drive.post(host, "dispatcher/message", "driver=" + Drive.DRIVER + "&text=" + text);
    }

    private static float size(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getTextSize();
    }

    private static boolean dialogHas(int id) {
        return ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null;
    }

    /** Moves the slider of the font group named so on the sheet the steps (10% each) up. */
    private static void larger(String group, int steps) {
        View head = (View) Drive.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), group).getParent();
        ViewGroup well = (ViewGroup) head.getParent();
        for (int i = 0; i < steps; i++)
            well.getChildAt(well.indexOfChild(head) + 1)
                    .performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
    }

    @Test
    public void aFontSizeSetHereSizesTheNextPopupsText() throws Exception {
        host = AppHost.start(0, 0);
        app = ModernHost.signIn(host, "9001234567", "12345");
        Drive.openSettings(host);
        tap(app, "Font sizes");
        // "Main text", the group of texts without their own, one step up: 110%; buttons 130%, order info 150%
        larger("Main text", 1);
        larger("Buttons", 3);
        larger("Order info", 5);
        tap(app, "Done");
        // The main screen takes no font sizes; the popup screen (FontSizes.setup) does, as Android starts
        // it for the popups that wait while the main screen is away.
        message("Gate+1");
        see(app, "Gate 1");
        float unsized = size(android.R.id.message);
        tap(app, "OK");
        // the log popup, left open as the main screen goes away, waits under the message
        tap(app, "Send log");
        waitFor("the log popup", 20000, () -> dialogHas(R.id.log_sending_view_send), app);
        float unsizedButton = size(R.id.log_sending_view_send);
        host.activity.pause().stop();
        message("Gate+2");
        waitFor("the message waiting", 20000, () -> TaxiSoftApp.getApp(app).getPopup() instanceof MessagePopupView, app);
        ActivityController<PopupActivity> popup = Robolectric.buildActivity(PopupActivity.class).setup();
        float sized = size(android.R.id.message);
        tap(app, "OK");
        waitFor("the log popup on the popup screen", 20000, () -> dialogHas(R.id.log_sending_view_send), app);
        float button = size(R.id.log_sending_view_send);
        Drive.post(host, "dispatcher/order", "from=place/kremlin&to=station/kievsky&rate_id=1");
        waitFor("the offer", 20000, () -> dialogHas(R.id.new_order_popup_view_price), app);
        float from = size(R.id.new_order_popup_view_from), price = size(R.id.new_order_popup_view_price);
        DisplayMetrics metrics = popup.get().getResources().getDisplayMetrics();
        popup.pause().stop().destroy();
        for (FontSizes.FontSizesGroups group : FontSizes.FontSizesGroups.CONFIGURABLE)
            FontSizes.setGroupMultiplier(group, 1f);
        assertEquals(unsized * 1.1f, sized, 0.5f);
        assertEquals(unsizedButton * 1.3f, button, 0.5f);
        // the offer's pickup address (16sp) and price (20sp), inflated at whole pixels
        assertEquals(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, metrics)) * 1.5f, from, 0.1f);
        assertEquals(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, metrics)) * 1.5f, price, 0.1f);
    }
}
