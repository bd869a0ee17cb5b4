package rf.taxisoft.driver.android_base.shifts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;


import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.SwipeButton;
import rf.taxisoft.driver.android_base.views.MainView;
import rf.taxisoft.standin.WorkerApi;

/**
 * The modern mode for a test: the stand-in server's Worker API (https, free port) becomes the
 * app's manifest meta-data WorkerApiUrl (and the files host BaseImageUrl), its certificate goes
 * into the trust store this JVM's TLS uses (javax.net.ssl.trustStore, which the JDK and Conscrypt
 * both read when an HTTP client is built), and the app's static API clients, which a new process
 * would not have, are dropped.
 */
public final class ModernHost {
    private ModernHost() {
    }

    /** AppHost.start on free ports, with the modern screens pointed at its worker API. */
    public static AppHost start() throws Exception {
        return start(0, 0, 0);
    }

    /** The same on the given ports (the start runs on the manifest's). */
    public static AppHost start(int tcpPort, int httpPort, int workerPort) throws Exception {
        AppHost host = AppHost.start(tcpPort, httpPort, workerPort);
        trust();
        Bundle meta = AppHost.metaData();
        meta.putString("WorkerApiUrl", host.server.worker.url());
        AppHost.baseImageUrl(host.server.worker.url() + "files/");
        forgetStatics();
        return host;
    }

    /** A PKCS12 trust store with the stand-in's certificate, made the JVM's default one (HTTP clients and HttpsURLConnection). */
    private static synchronized void trust() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("worker-api-stand-in", WorkerApi.certificate());
        File file = File.createTempFile("worker-api-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        // HttpsURLConnection (the app's image loads) keeps the default context made before
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** Static clients and caches bound to an earlier test's server, as a fresh process has none. */
    private static void forgetStatics() throws Exception {
        clear("rf.taxisoft.driver.android_base.shifts.ShiftNotices", "instance");
        clear("rf.taxisoft.driver.android_base.chats.Chats", "api");
        clear("rf.taxisoft.driver.android_base.views.WorkChip", "api");
        clear("rf.taxisoft.driver.android_base.views.WorkChip", "workday");
        clear("rf.taxisoft.driver.android_base.views.FilesHost", "origin");
        clear("rf.taxisoft.driver.android_base.views.DriverProfile", "cached");
        SessionEnd.clear();
    }

    private static void clear(String type, String name) throws Exception {
        Field f = Class.forName(type).getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        if (old instanceof ShiftsApi) ((ShiftsApi) old).close();
        f.set(null, null);
    }

    /** Signs in through the sign-in screen's own views and waits for the main screen. */
    public static MainActivity signIn(AppHost host, String phone, String password) {
        MainActivity activity = host.launch();
        topActivity = activity;
        // a driver types once the fields take input (they are locked while the core is busy)
        AppHost.waitFor("the sign-in fields", 20000, () -> activity.findViewById(R.id.frg_auth_phone).isEnabled());
        ((EditText) activity.findViewById(R.id.frg_auth_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.frg_auth_pass)).setText(password);
        activity.findViewById(R.id.frg_auth_enter).performClick();
        long end = System.currentTimeMillis() + 30000;
        while (!(TaxiSoftApp.getApp(activity).getCoreState() >= 30
                && activity.getSupportFragmentManager().findFragmentById(R.id.act_main_frame) instanceof MainView)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no main screen, core state " + TaxiSoftApp.getApp(activity).getCoreState()
                        + ", screen: " + screen(activity));
            pass(20);
        }
        return activity;
    }

    /** A dispatcher command of the stand-in server (HttpSide /dispatcher/...): input at run time. */
    public static String dispatcher(AppHost host, String command, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2)
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.httpUrl() + "dispatcher/" + command).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        byte[] reply = (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        if (c.getResponseCode() >= 400)
            throw new AssertionError("dispatcher " + command + ": " + new String(reply, StandardCharsets.UTF_8));
        return new String(reply, StandardCharsets.UTF_8);
    }

    // ---------- the screen as a user sees and touches it ----------

    /**
     * Runs the app for ms of real time, its clock (animations, delayed work) going at the same pace,
     * so the core's ping watch sees no more time pass than the server does.
     */
    public static void pass(long ms) {
        long start = System.nanoTime(), synced = start;
        while (System.nanoTime() - start < ms * 1_000_000L) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - synced));
            synced = now;
            AppHost.idle();
            // what a drawn frame does for scrollers (a drawer sliding open): Robolectric draws none
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && dialog.getWindow() != null) computeScroll(dialog.getWindow().getDecorView());
            Activity top = topActivity;
            if (top != null && top.getWindow() != null) computeScroll(top.getWindow().getDecorView());
        }
    }

    private static Activity topActivity;

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) computeScroll(((ViewGroup) view).getChildAt(i));
    }

    /** The roots on screen, the topmost first: showing dialogs (newest first), then the activity. */
    public static List<View> roots(Activity activity) {
        List<View> out = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && dialogs.get(i).getWindow() != null)
                out.add(dialogs.get(i).getWindow().getDecorView());
        out.add(activity.getWindow().getDecorView());
        return out;
    }

    /** Whether a visible text on screen holds the given text. */
    public static boolean shows(Activity activity, String text) {
        for (View root : roots(activity))
            for (String shown : AppHost.texts(root))
                if (shown.contains(text)) return true;
        return false;
    }

    public static String screen(Activity activity) {
        List<String> all = new ArrayList<>();
        for (View root : roots(activity)) all.addAll(AppHost.texts(root));
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        return all + (toast == null ? "" : ", last toast: " + toast);
    }

    /** Runs the app until the text shows. */
    public static void see(Activity activity, String text) {
        waitFor("\"" + text + "\" in " + "the screen", 20000, () -> shows(activity, text), activity);
    }

    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition, Activity activity) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + (activity == null ? "" : "; screen: " + screen(activity)));
            pass(30);
        }
    }

    /** Taps what shows the text (its clickable parent when the text itself is not), topmost first. */
    public static void tap(Activity activity, String text) {
        tap(activity, text, false);
    }

    /** Taps what shows a text starting with the given one. */
    public static void tapStarting(Activity activity, String text) {
        tap(activity, text, true);
    }

    /** Waits up to 20 s for the text to show, then taps it. */
    private static void tap(Activity activity, String text, boolean prefix) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (View root : roots(activity)) {
                View view = find(root, text, TextView.class, prefix);
                if (view == null) continue;
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
                pass(200);
                return;
            }
            pass(30);
        }
        throw new AssertionError("no \"" + text + "\" on screen: " + screen(activity));
    }

    /** Taps the topmost view with the content description (an icon button). */
    public static void tapDescribed(Activity activity, String description) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (View root : roots(activity)) {
                View view = described(root, description);
                if (view == null) continue;
                view.performClick();
                pass(300);
                return;
            }
            pass(30);
        }
        throw new AssertionError("nothing described \"" + description + "\" on screen: " + screen(activity));
    }

    private static View described(View view, String description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.isClickable() && description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        return null;
    }

    /** Swipes the topmost enabled swipe button (as accessibility services do). */
    public static void swipe(Activity activity) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (View root : roots(activity)) {
                SwipeButton swipe = find(root, null, SwipeButton.class, false);
                if (swipe == null) continue;
                swipe.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
                pass(1500);
                return;
            }
            pass(30);
        }
        throw new AssertionError("no swipe button on screen: " + screen(activity));
    }

    /** Types into the topmost text field that shows the text (or hint). */
    public static void type(Activity activity, String shown, String text) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (View root : roots(activity)) {
                EditText field = field(root, shown);
                if (field == null) continue;
                field.setText(text);
                pass(100);
                return;
            }
            pass(30);
        }
        throw new AssertionError("no field \"" + shown + "\" on screen: " + screen(activity));
    }

    private static EditText field(View view, String shown) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText && (shown.contentEquals(((EditText) view).getText())
                || ((EditText) view).getText().length() == 0 && shown.contentEquals(String.valueOf(((EditText) view).getHint()))))
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), shown);
                if (found != null) return found;
            }
        return null;
    }

    /** The Back key. */
    public static void back(Activity activity) {
        activity.onBackPressed();
        pass(300);
    }

    /** Flips the topmost switch (a CompoundButton) on screen, as a tap does. */
    public static void toggle(Activity activity) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (View root : roots(activity)) {
                android.widget.CompoundButton button = find(root, null, android.widget.CompoundButton.class, false);
                if (button == null) continue;
                button.performClick();
                pass(300);
                return;
            }
            pass(30);
        }
        throw new AssertionError("no switch on screen: " + screen(activity));
    }

    /** Waits until the condition on the stand-in server's side holds. */
    public static void server(Activity activity, String what, Check check) {
        waitFor(what, 20000, () -> {
            try {
                return check.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, activity);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** The check as a condition to run the app until. */
    public static BooleanSupplier holds(Check check) {
        return () -> {
            try {
                return check.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /**
     * Swipes until the condition holds: a panel that is rebuilt by fresh data while the swipe
     * settles drops it (the button cancels its animation when detached), so it is swiped again.
     */
    public static void swipe(Activity activity, BooleanSupplier until) {
        for (int attempt = 0; attempt < 3; attempt++) {
            swipe(activity);
            long end = System.currentTimeMillis() + 4000;
            while (System.currentTimeMillis() < end) {
                if (until.getAsBoolean()) return;
                pass(30);
            }
        }
        throw new AssertionError("the swipe did nothing: " + screen(activity));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, String text, Class<T> type, boolean prefix) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && view.isEnabled() && (text == null
                || (prefix ? ((TextView) view).getText().toString().startsWith(text)
                : text.contentEquals(((TextView) view).getText())))) return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text, type, prefix);
                if (found != null) return found;
            }
        return null;
    }

    // ---------- the stand-in server's side ----------

    /** A driver's line of the dispatcher's state (workday, balance, ...). */
    public static JSONObject driver(AppHost host, String login) throws Exception {
        JSONArray drivers = new JSONObject(dispatcher(host, "state")).getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++)
            if (drivers.getJSONObject(i).getString("login").equals(login)) return drivers.getJSONObject(i);
        throw new AssertionError("no driver " + login);
    }

    /** The driver's worker state of the Worker API stand-in. */
    public static JSONObject worker(AppHost host, String login) throws Exception {
        return new JSONObject(new JSONObject(dispatcher(host, "worker_state", "driver", login)).getString("state"));
    }
}
