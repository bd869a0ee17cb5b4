package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.TaxiCore;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

/**
 * Общее состояние связи для {@link LinkPill} и {@link LinkSheet}: возраст фикса, сеть, связь с
 * сервером и заряд. Пока есть подписчики, обновляется по таймеру и при смене состояния ядра.
 */
public final class LinkState {

    /** Фикс не старше этого считается свежим. */
    public static final long FRESH_MS = 30_000;
    /** Фикс старше этого считается потерянным. */
    public static final long STALE_MS = 180_000;

    private static final long TICK_MS = 2_000;

    private static LinkState instance;

    private final TaxiSoftApp app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final List<Runnable> listeners = new ArrayList<>();
    private ITask<Void> coreState;
    private Snapshot last;

    public static LinkState get(TaxiSoftApp app) {
        // Lazily created on first call. Later calls ignore their argument and reuse the first app.
        if (instance == null) instance = new LinkState(app);
        return instance;
    }

    private LinkState(TaxiSoftApp app) {
        this.app = app;
    }

    /** Подписаться на обновления. Первый подписчик запускает таймер {@link #TICK_MS} и слежение
     *  за сменой состояния ядра; последующие сразу получают вызов. */
    public void addListener(Runnable listener) {
        // A duplicate subscription is ignored, so each listener runs once per tick.
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        // Only the first subscriber starts the timer and the core-state subscription. Later
        // subscribers get an immediate run against the current snapshot.
        if (listeners.size() == 1) {
            coreState = app.getOnCoreStateChangedEvent().NextOnUI(new TaskRunnable<TaskResult<Integer>, Void>() {
                @Override
                protected Void run(TaskResult<Integer> input) {
                    tick();
                    return null;
                }
            });
            tick();
        } else {
            listener.run();
        }
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
        // The last unsubscribe stops both the timer and the core-state subscription. `last` is
        // kept, but now() stops returning it.
        if (listeners.isEmpty()) {
            handler.removeCallbacks(tick);
            if (coreState != null) {
                coreState.cancel();
                coreState = null;
            }
        }
    }

    /** Последний снимок, пока есть подписчики; иначе — только что прочитанный. */
    public Snapshot now() {
        // Without subscribers nothing refreshes `last`, so a fresh read is returned instead.
        if (last != null && !listeners.isEmpty()) return last;
        return read();
    }

    private void tick() {
        // Drop any pending tick first. Otherwise a tick triggered by a core-state change would
        // start a second timer chain.
        handler.removeCallbacks(tick);
        last = read();
        // Iterate over a copy so listeners can subscribe or unsubscribe from inside the callback.
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
        // The timer reschedules itself only while someone is listening.
        if (!listeners.isEmpty()) handler.postDelayed(tick, TICK_MS);
    }

    /** Последний известный фикс любого качества или {@code null}. */
    public Location lastFix() {
        try {
            return app.getLocationService().getAnyQualityLastLocation();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Возраст фикса в мс по монотонным часам; {@link Long#MAX_VALUE}, если фикса нет. */
    public static long ageOf(Location location) {
        if (location == null) return Long.MAX_VALUE;
        // Both values come from the monotonic boot clock, so wall-clock changes do not affect the
        // age. Nanoseconds are divided down to milliseconds.
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000;
    }

    private Snapshot read() {
        Location location = lastFix();
        long age = ageOf(location);
        boolean satellite = true;
        // With no fix, satellite stays true. Only a fix from another provider clears it.
        if (location != null && !LocationManager.GPS_PROVIDER.equals(location.getProvider())) satellite = false;
        String network = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    network = "Wi-Fi";
                } else {
                    // Mobile networks show their subtype name, such as "LTE". An empty or missing
                    // name falls back to the generic mobile string.
                    network = info.getSubtypeName() == null || info.getSubtypeName().isEmpty()
                            ? app.getString(R.string.home_net_mobile) : info.getSubtypeName();
                }
            }
        } catch (RuntimeException ignored) {
        }
        int battery = -1;
        // Registering a null receiver only returns the last sticky battery broadcast and keeps
        // nothing registered.
        Intent status = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status != null) {
            int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Charge is scaled to percent, for example level 50 on scale 200 gives 25. A missing
            // level leaves -1.
            if (level >= 0 && scale > 0) battery = Math.round(100f * level / scale);
        }
        /* Состояние ядра 30 и выше считается связью с сервером. */
        boolean server = app.getCoreState() >= TaxiCore.STATE_AUTHORIZED_ONLINE;
        return new Snapshot(age, satellite, network, server, battery);
    }

    public static final class Snapshot {
        /** Мс с фикса; {@link Long#MAX_VALUE} — фикса не было вовсе. */
        public final long geoAge;
        public final boolean satellite;
        /** {@code null} — сети нет. */
        public final String network;
        public final boolean server;
        /** 0..100 либо {@code -1}, если заряд неизвестен. */
        public final int battery;

        Snapshot(long geoAge, boolean satellite, String network, boolean server, int battery) {
            this.geoAge = geoAge;
            this.satellite = satellite;
            this.network = network;
            this.server = server;
            this.battery = battery;
        }

        public boolean online() {
            return network != null;
        }

        public boolean geoFresh() {
            // Bounds are inclusive: exactly 30,000 ms is still fresh, and exactly 180,000 ms is
            // not yet lost.
            return geoAge <= FRESH_MS;
        }

        public boolean geoLost() {
            return geoAge > STALE_MS;
        }

        /** Нет сети или нет связи с сервером. */
        public boolean broken() {
            return !online() || !server;
        }

        /** Общий цвет состояния: красный при обрыве или потере фикса, иначе по свежести фикса. */
        public int color() {
            return broken() || geoLost() ? Ui.RED : geoFresh() ? Ui.GREEN : Ui.YELLOW;
        }

        /** Цвет по свежести фикса: зелёный, жёлтый или красный. */
        public int geoColor() {
            return geoFresh() ? Ui.GREEN : geoLost() ? Ui.RED : Ui.YELLOW;
        }

        /** Главная неполадка связи или {@code null}, если её нет. */
        public String problem(Context context) {
            if (!online()) return context.getString(R.string.link_no_network);
            if (!server) return context.getString(R.string.link_connecting);
            return null;
        }

        /** Состояние связи одной строкой. */
        public String line(Context context) {
            StringBuilder sb = new StringBuilder(geoLost() ? context.getString(R.string.link_line_no_geo)
                    : satellite ? "GPS" : "GEO");
            if (!geoLost() && !geoFresh()) sb.append(' ').append(age(context, geoAge));
            sb.append(" · ").append(online() ? network : context.getString(R.string.home_net_offline));
            sb.append(" · ").append(context.getString(
                    server ? R.string.link_line_server_ok : R.string.link_line_server_down));
            return sb.toString();
        }

        public static String age(Context context, long millis) {
            long seconds = millis / 1000;
            // Values are floored: 59 s is shown in seconds, and 119 s is shown as 1 minute.
            return seconds < 60
                    ? context.getString(R.string.link_age_seconds, seconds)
                    : context.getString(R.string.link_age_minutes, seconds / 60);
        }
    }
}
