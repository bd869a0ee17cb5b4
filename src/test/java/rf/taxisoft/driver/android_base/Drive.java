package rf.taxisoft.driver.android_base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import rf.taxisoft.driver.android_base.shifts.ModernHost;
import rf.taxisoft.driver.android_base.views.MainView;
import rf.taxisoft.driver.android_base.views.SettingsView;

/** What a user and a dispatcher do in the tests of the jobs: tap by text, post to the stand-in. */
public final class Drive {
    private Drive() {
    }

    /** POSTs the form to the stand-in's HTTP side ("dispatcher/message", ...); fails unless 200. */
    public static void post(AppHost host, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.httpUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new AssertionError(path + " answered " + c.getResponseCode());
    }

    /** The first visible view under the root showing the text. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps what shows the text under the root: its clickable parent, or its row in a list. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no " + text + " in " + AppHost.texts(root));
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                AppHost.idle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    /** Taps the text in the dialog on screen. */
    public static void tapInDialog(String text) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The driver of the data file that the jobs' tests sign in. */
    public static final String DRIVER = "79001234567";

    /** Signs DRIVER in on the sign-in screen of the running MainActivity and waits for the main screen. */
    public static TaxiSoftApp signIn(AppHost host) {
        MainActivity activity = host.activity.get();
        // a driver types once the fields take input (they are locked while the core is busy)
        AppHost.waitFor("the sign-in fields", 20000, () -> activity.findViewById(R.id.frg_auth_phone).isEnabled());
        ((EditText) activity.findViewById(R.id.frg_auth_phone)).setText(DRIVER.substring(1));
        ((EditText) activity.findViewById(R.id.frg_auth_pass)).setText("12345");
        activity.findViewById(R.id.frg_auth_enter).performClick();
        TaxiSoftApp app = TaxiSoftApp.getApp(activity);
        AppHost.waitFor("main screen", 180000, () -> app.getCoreState() >= 30 && screen(host) instanceof MainView);
        return app;
    }

    /** The root screen MainActivity shows. */
    public static Fragment screen(AppHost host) {
        return host.activity.get().getSupportFragmentManager().findFragmentById(R.id.act_main_frame);
    }

    /** A resumed fragment of the type anywhere in MainActivity's fragment tree, else null. */
    public static <T> T resumed(AppHost host, Class<T> type) {
        return resumed(host.activity.get().getSupportFragmentManager(), type);
    }

    private static <T> T resumed(androidx.fragment.app.FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
            T inner = resumed(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** The first shown view of the type under the root, else null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Opens the drawer by the title bar's logo (classic screens) and there the settings. */
    public static SettingsView openSettings(AppHost host) {
        tap(openDrawer(host), host.activity.get().getString(R.string.menu_settings));
        AppHost.waitFor("the settings", 10000, () -> resumed(host, SettingsView.class) != null);
        return resumed(host, SettingsView.class);
    }

    /** Opens the drawer by the title bar's logo (classic screens); returns its panel. */
    public static View openDrawer(AppHost host) {
        MainActivity activity = host.activity.get();
        activity.findViewById(R.id.title_bar_logo).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.frg_main_drawer);
        // Android draws frames while the drawer slides in, each running its scroll; Robolectric draws none.
        for (int frame = 0; frame < 60 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return activity.findViewById(R.id.frg_main_left_drawer);
    }

    /** A GPS fix, a little over the location request's 1 s interval after the last one. */
    public static void fix(double latitude, double longitude) {
        ModernHost.pass(1100);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        ModernHost.pass(300);
    }
}
