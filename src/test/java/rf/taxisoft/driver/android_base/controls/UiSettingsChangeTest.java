/*
 * Changes the theme, the language and the UI scale in the settings screen, and checks that
 * MainActivity is rebuilt with each change. setUp starts a host, signs in and opens the settings.
 * Each test taps a settings row, waits for its popup with sheetWith, and picks an option. It then
 * waits in recreatedFrom for a new MainActivity whose screen is resumed. tearDown closes the host
 * and puts the process's language back to the phone's.
 */
package rf.taxisoft.driver.android_base.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.back;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.see;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.Drive;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.map.MapProviders;
import rf.taxisoft.driver.android_base.views.SettingsView;

/** Theme, language and UI scale, changed in the settings the drawer opens, change the running screens. */
@RunWith(RobolectricTestRunner.class)
public class UiSettingsChangeTest {
    private AppHost host;
    /**
     * The application, used for its strings and to reset the language.
     */
    private TaxiSoftApp app;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(0, 0);
        host.launch();
        app = Drive.signIn(host);
        Drive.openSettings(host);
    }

    @After
    public void tearDown() {
        host.close();
        // The language is the process's: the next test starts with the phone's again.
        UiLanguage.choose(app, "");
        UiLanguage.install(app);
    }

    /**
     * The resumed SettingsView's view; requireView throws when it has none.
     */
    private View settings() {
        return Drive.resumed(host, SettingsView.class).requireView();
    }

    /** Waits until the popup a settings row opened shows, with the text. */
    private static View sheetWith(String text) {
        // Polls AppHost.dialogTexts() with a 10000 timeout, then takes the latest dialog as that
        // popup.
        AppHost.waitFor(text, 10000, () -> AppHost.dialogTexts().contains(text));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits until MainActivity was built anew after the change. */
    private MainActivity recreatedFrom(MainActivity before) {
        // A new instance alone isn't enough: the screen must also be resumed before the test reads
        // its views.
        AppHost.waitFor("the screens rebuilt", 20000, () -> host.activity.get() != before
                && Drive.screen(host) != null && Drive.screen(host).isResumed());
        return host.activity.get();
    }

    @Test
    public void themeChangesTheRunningScreens() {
        MainActivity before = host.activity.get();
        Drive.tap(settings(), app.getString(R.string.settings_theme));
        View dialog = sheetWith("Dark");
        View row = Drive.find(dialog, "Dark");
        while (row.findViewById(R.id.check) == null) row = (View) row.getParent();
        row.findViewById(R.id.check).performClick();
        dialog.findViewById(R.id.btnOk).performClick();
        MainActivity after = recreatedFrom(before);
        // The classic screens take the manifest's NightTheme: its background is the night one.
        TypedValue background = new TypedValue();
        // Resolving windowBackground through its references gives the color the theme ends on.
        after.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(app.getColor(R.color.def_bkg_color_night), background.data);
    }

    @Test
    public void languageChangesTheRunningScreens() {
        MainActivity before = host.activity.get();
        Drive.tap(settings(), app.getString(R.string.language_title));
        sheetWith("Russian");
        Drive.tapInDialog("Russian");
        MainActivity after = recreatedFrom(before);
        assertEquals(new Locale("ru"), after.getResources().getConfiguration().getLocales().get(0));
        assertEquals(MapProviders.GOOGLE, MapProviders.current(after));   // the map engine stays
        see(after, "Тема");                                     // the settings
        back(after);
        see(after, "Готов");                                    // the main screen
        assertTrue(AppHost.texts(Drive.openDrawer(host)).contains("Акции"));   // the drawer
        tap(after, "Выйти");
        see(after, "Выйти?");
        tap(after, "Выйти");
        see(host.activity.get(), "Войти");                      // the sign-in screen
        Drive.signIn(host);
        Drive.openSettings(host);
        // Taken after signing in again, so the next change waits for an instance newer than this
        // one.
        before = host.activity.get();
        Drive.tap(settings(), "Язык");
        sheetWith("Georgian");
        Drive.tapInDialog("Georgian");
        // before now holds the Georgian activity, so switching back to the system language waits
        // for yet another rebuild.
        before = recreatedFrom(before);
        see(before, "თემა");                                     // Georgian
        Drive.tap(settings(), "ენა");
        // The system-language option, named in Georgian.
        sheetWith("სისტემის ენა");
        Drive.tapInDialog("სისტემის ენა");
        after = recreatedFrom(before);
        // Back on the system language, the screens read English again.
        assertEquals(UiLanguage.system(app), after.getResources().getConfiguration().getLocales().get(0));
        see(after, "Theme");
    }

    @Test
    public void uiScaleChangesTheRunningScreens() {
        MainActivity before = host.activity.get();
        int dpi = before.getResources().getConfiguration().densityDpi;
        Drive.tap(settings(), app.getString(R.string.ui_scale_title));
        View dialog = sheetWith(app.getString(R.string.ui_scale_done));
        // One forward accessibility step on the slider raises the scale by one step.
        Drive.find(dialog, Slider.class).performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        Drive.tapInDialog(app.getString(R.string.ui_scale_done));
        MainActivity after = recreatedFrom(before);
        int device = Resources.getSystem().getDisplayMetrics().densityDpi;
        // The expected density is the device's scaled by UiScale.current as a percent: at 160 dpi
        // and 110, round(160 * 110 / 100) = 176.
        assertEquals(Math.round(device * (UiScale.current(app)) / 100f), after.getResources().getConfiguration().densityDpi);
        assertTrue(after.getResources().getConfiguration().densityDpi > dpi);
    }
}
