package rf.taxisoft.driver.android_base;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.core.ITaxiCorePrensenter;
import rf.taxisoft.driver.android_base.core.TaxiCoreService;
import rf.taxisoft.standin.TaxiServer;

/**
 * The part of Android that Robolectric leaves to the caller: the core service is created and
 * bound as the system would, permissions are granted, and the stand-in taxi server runs on this
 * machine, with the app's server setting pointed at it.
 */
public final class AppHost implements AutoCloseable {
    public final TaxiServer server;
    /** An exception a thread of the app did not catch: Android would end the process, the test fails. */
    private static volatile Throwable crash;
    public ActivityController<MainActivity> activity;
    /** The core service this host created, and its binder: close() ends both as Android would. */
    private ServiceController<TaxiCoreService> service;
    private ITaxiCorePrensenter core;

    private AppHost(TaxiServer server) {
        this.server = server;
    }

    /** Starts the stand-in server on the given ports (0 = free ones) and prepares the app. */
    public static AppHost start(int tcpPort, int httpPort) throws Exception {
        return start(tcpPort, httpPort, 0);
    }

    /**
     * As above, with the worker API on workerPort. The app runs its classic screens: the shipped
     * manifest's WorkerApiUrl is taken out (shifts.ModernHost puts it back for the modern ones).
     */
    public static AppHost start(int tcpPort, int httpPort, int workerPort) throws Exception {
        TaxiServer server = new TaxiServer(tcpPort, httpPort);
        if (workerPort != 0) server.worker.port(workerPort);
        AppHost host = new AppHost(server.start());
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = metaData();
        meta.remove("WorkerApiUrl");
        baseImageUrl(host.server.httpUrl() + "files/");
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // a phone with Google Play services, whose package Robolectric's lacks (a test may delete it)
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // a device where the driver allowed work in the background (no daily reminder sheet)
        shadowOf((android.os.PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        new UiSettings(app).setServer(host.server.tcpAddress());
        host.service = Robolectric.buildService(TaxiCoreService.class).create();
        host.core = (ITaxiCorePrensenter) host.service.get().onBind(new Intent(app, TaxiCoreService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TaxiCoreService.class), (android.os.IBinder) host.core);
        return host;
    }

    /**
     * The manifest's BaseImageUrl, read again as the app does once at its start: this test's app
     * started before its stand-in had a port.
     */
    public static void baseImageUrl(String url) {
        metaData().putString("BaseImageUrl", url);
        baseImageUrlRead(null);
        DriverInfo.initializeBaseImageUrl(RuntimeEnvironment.getApplication());
    }

    /** Sets the app's once-per-process reading of BaseImageUrl (null: not read yet). */
    private static void baseImageUrlRead(String value) {
        try {
            java.lang.reflect.Field read = DriverInfo.class.getDeclaredField("baseImageUrl");
            read.setAccessible(true);
            read.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's manifest meta-data as the package manager hands it out; a test may change it at run time. */
    public static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        return info.metaData;
    }

    /** Launches MainActivity from the launcher, as Android does. */
    public MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Android connects a bound connection once; Robolectric calls onServiceConnected again on every
        // bindService, which the app repeats on each core change: later binds are refused instead.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TaxiCoreService.class));
        idle();
        return activity.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (crash != null) throw new AssertionError("uncaught in the app", crash);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the dialog on screen, if one shows. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return new ArrayList<>();
        return texts(dialog.getWindow().getDecorView());
    }

    /** The texts of the visible text views under the root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    @Override
    public void close() {
        if (activity != null) activity.pause().stop().destroy();
        // the core's client would reconnect to the closed server at once, on and on: it is closed
        // as on sign-out, and the service ends
        core.getCore().logout();
        service.destroy();
        server.close();
        baseImageUrlRead(null);   // the next test's app is a new process, which reads it at its start
    }
}
