/*
 * Downloads map tiles around a point into the app's files directory and serves them back to map
 * tile overlays. start() sets RUNNING and spawns a thread that looks up the region id from the
 * server's region list, keeps only the tiles from plan() that are not yet on disk, and has four
 * worker threads take indices from a shared counter and fetch each tile with retries. Progress
 * counters and disk statistics are shared under the instance lock. changed() tells listeners on
 * the main thread, at most once per 250 ms unless forced. When a download ends or the store is
 * cleared, the final state is set and refreshOverlays() clears the tile caches of live overlays.
 * get() lazily creates one shared instance.
 */
package rf.taxisoft.driver.android_base.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.BuildConfig;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.MapStyle;
import rf.taxisoft.driver.android_base.core.LocationService;
import rf.taxisoft.driver.android_base.utils.ConfigHelper;

/**
 * <b>Офлайн-карта</b>: скачивание тайлов вокруг точки и выдача их слою карты.
 * Один тайл — один файл {@code z/x/y.webp}.
 *
 * <p>Зоны:
 *
 * <pre>
 *  z11–z15  обзор          весь радиус
 *  z16      детализация    только {@value #DETAIL_KM} км вокруг точки
 * </pre>
 *
 * <p>После {@value #PAUSE_AFTER} неудач подряд закачка встаёт на паузу. Скачанное
 * остаётся на диске, повторный запуск берёт только то, чего не хватает.
 */
public final class OfflineMap {
    // попыток на тайл
    private static final int ATTEMPTS = 3;
    /**
     * Радиус по умолчанию.
     */
    public static final int DEFAULT_RADIUS_KM = 7;

    /**
     * Радиусы на выбор.
     */
    public static final int[] RADII_KM = {3, 7, 15, 25};

    /**
     * Средний тайл до появления статистики.
     */
    private static final long DEFAULT_TILE_BYTES = 14_000L;
    /**
     * Inclusive zoom range walked by plan(); covers() checks zoom MAX_ZOOM - 2, which is 14.
     */
    static final int MIN_ZOOM = 11;
    static final int MAX_ZOOM = 16;
    /**
     * Радиус для {@link #MAX_ZOOM}.
     */
    static final int DETAIL_KM = 7;
    /**
     * Number of worker threads each download() creates.
     */
    private static final int THREADS = 4;
    /**
     * Столько неудач подряд — и закачка встаёт на паузу.
     */
    private static final int PAUSE_AFTER = 8;

    private static OfflineMap instance;

    /**
     * Set by stop() and clear() and reset by start(). Worker loops, fetch() retries and
     * download()'s choice of final state all read it.
     */
    private volatile boolean cancel;

    private final Context ctx;
    private final SharedPreferences prefs;
    private final File root;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs countStored, estimate() and clear() in the order they are submitted. Because
     * countStored is queued first, estimates see the counted statistics.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write, so the main-thread loop in changed() can iterate while other threads add or
     * remove listeners.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Weak references, so an overlay that is gone from the map can be collected. Its own monitor
     * also guards nightTiles and dayTiles.
     */
    private final List<WeakReference<TileOverlay>> overlays = new ArrayList<>();
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Providers for tile(), created lazily and set back to null by refreshOverlays() so the next
     * call builds fresh ones.
     */
    private OfflineTileProvider nightTiles, dayTiles;
    /**
     * Volatile so running() and the polling loop in clear() can read it without the lock.
     */
    private volatile State state = State.IDLE;
    /**
     * by sync(this)
     */
    private int done, total;
    /**
     * Счётчики тайлов на диске посчитаны.
     */
    private volatile boolean statsReady;
    /**
     * Set by countStored(), adjusted by save() and zeroed by clear(). status() and tileBytes()
     * read them under the lock.
     */
    private long storedTiles, storedBytes;
    /**
     * by sync(this)
     */
    private long lastNotify;
    /**
     * by sync(this)
     */
    private boolean notifyPosted;

    private OfflineMap(Context c) {
        ctx = c;
        // Keys used: "radius" is the largest completed radius, "at" the completion time in ms,
        // "style" the region id, and "selected" the user's choice.
        prefs = c.getSharedPreferences("offline_map", Context.MODE_PRIVATE);
        root = new File(c.getFilesDir(), "offline-map");
        // Until this count finishes, statsReady stays false and hasTiles() answers true.
        bg.execute(this::countStored);
    }

    public static synchronized OfflineMap get(Context c) {
        // The application context is kept, so the singleton holds no activity. location() casts it
        // to TaxiSoftApp.
        if (instance == null) instance = new OfflineMap(c.getApplicationContext());
        return instance;
    }

    // --- состояние -------------------------------------------------------------------------

    public Status status() {
        synchronized (this) {
            // Taking a snapshot under the lock keeps done, total and the stored counts consistent
            // with each other.
            return new Status(state, done, total, prefs.getInt("radius", 0), storedTiles, storedBytes,
                    prefs.getLong("at", 0L), statsReady);
        }
    }

    public boolean running() {
        return state == State.RUNNING;
    }

    public int selectedRadiusKm() {
        return prefs.getInt("selected", DEFAULT_RADIUS_KM);
    }

    public void selectRadiusKm(int radiusKm) {
        prefs.edit().putInt("selected", radiusKm).apply();
    }

    public void addListener(Runnable l) {
        // The contains check keeps a listener from being added twice, so it runs once per
        // notification.
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Runnable l) {
        listeners.remove(l);
    }

    /**
     * Оповещает слушателей в главном потоке: с {@code now} — сразу, иначе не чаще раза в 250 мс.
     */
    private void changed(boolean now) {
        long wait;
        synchronized (this) {
            // If a notification is already queued, this call joins it, even when now is true.
            if (notifyPosted) return;
            // Example: the last notification was 100 ms ago and now is false, so wait = 250 - 100
            // = 150 ms.
            wait = now ? 0 : Math.max(0, 250 - (SystemClock.elapsedRealtime() - lastNotify));
            notifyPosted = true;
        }
        main.postDelayed(() -> {
            // The flag is cleared before listeners run, so a change made during delivery schedules
            // a new post.
            synchronized (this) {
                notifyPosted = false;
                lastNotify = SystemClock.elapsedRealtime();
            }
            for (Runnable l : listeners) l.run();
        }, wait);
    }

    /**
     * null, если позиции нет.
     */
    public Location location() {
        try {
            // Any RuntimeException here, such as a failed cast, falls through to LocationManager.
            LocationService svc = ((TaxiSoftApp) ctx).getLocationService();
            Location loc = svc.getLastLocation(false);
            // The service's last location is accepted only if recent; the any-quality fallback is
            // accepted whenever it is non-null.
            if (recent(loc)) return loc;
            loc = svc.getAnyQualityLastLocation();
            if (loc != null) return loc;
        } catch (RuntimeException ignored) {
        }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            // getLastKnownLocation throws SecurityException, a RuntimeException, without
            // permission; that provider is then skipped.
            try {
                Location loc = lm.getLastKnownLocation(p);
                // GPS берём сразу, только если он свежий
                if (LocationManager.GPS_PROVIDER.equals(p) && recent(loc)) return loc;
                // иначе самый свежий из всех
                if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
            } catch (RuntimeException ignored) {
            }
        }
        return best;
    }

    private static boolean recent(Location loc) {
        // Fifteen minutes in nanoseconds on the elapsed-realtime clock, so changes to the wall
        // clock do not matter.
        return loc != null && SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos() < 15 * 60_000_000_000L;
    }

    // --- хранилище -------------------------------------------------------------------------

    private File file(int z, int x, int y) {
        // Tile path layout is root/z/x/y.webp.
        return new File(root, z + "/" + x + "/" + y + ".webp");
    }

    boolean has(int z, int x, int y) {
        return file(z, x, y).isFile();
    }

    /**
     * Пока статистики нет, считаем, что тайлы есть.
     */
    boolean hasTiles() {
        return !statsReady || storedTiles > 0;
    }

    byte[] read(int z, int x, int y) {
        File f = file(z, x, y);
        // A missing file and a read error both give null.
        if (!f.isFile()) return null;
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] out = new byte[(int) in.length()];
            in.readFully(out);
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    public boolean covers(double lat, double lon) {
        if (!hasTiles()) return false;
        // Coverage is judged by the single zoom-14 tile that contains the point.
        return has(MAX_ZOOM - 2, tileX(lon, MAX_ZOOM - 2), tileY(lat, MAX_ZOOM - 2));
    }

    /**
     * Считает тайлы на диске; листинг без замка, счётчики пишутся под ним.
     */
    private void countStored() {
        // Walks root/z/x/y. Entries that are not directories list as null and are skipped, and
        // leftover .part files fail the suffix check.
        File[] zs = root.listFiles();
        long tiles = 0, bytes = 0;
        if (zs != null) for (File z : zs) {
            File[] xs = z.listFiles();
            if (xs == null) continue;
            for (File x : xs) {
                File[] ys = x.listFiles();
                if (ys == null) continue;
                for (File y : ys) if (y.getName().endsWith(".webp")) {
                    tiles++;
                    bytes += y.length();
                }
            }
        }
        // All three values are published together, so status() never sees statsReady true with
        // stale counts.
        synchronized (this) {
            storedTiles = tiles;
            storedBytes = bytes;
            statsReady = true;
        }
        changed(true);
    }

    /**
     * Средний размер тайла на диске.
     */
    private long tileBytes() {
        synchronized (this) {
            // Below 50 stored tiles the default is used. Example: 200 tiles totalling 3,000,000
            // bytes gives 15,000 bytes per tile.
            return storedTiles >= 50 ? storedBytes / storedTiles : DEFAULT_TILE_BYTES;
        }
    }

    private static int tileX(double lon, int z) {
        // Web Mercator column. Example: lon 0 at z=11 gives 180/360·2048 = 1024.
        return (int) Math.floor((lon + 180.0) / 360.0 * (1 << z));
    }

    private static int tileY(double lat, int z) {
        // Latitude is clamped to ±85 degrees because tan and 1/cos blow up toward the poles.
        double lat_ = Math.max(-85.0, Math.min(85.0, lat));
        double r = Math.toRadians(lat_);
        // Mercator row, counted from the north. Example: lat 0 at z=11 gives log(1) = 0, so (1 -
        // 0)/2·2048 = 1024.
        return (int) Math.floor((1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * (1 << z));
    }

    // --- план закачки ----------------------------------------------------------------------

    /**
     * Тайлы квадрата со стороной 2·radiusKm вокруг точки на всех масштабах; на
     * {@link #MAX_ZOOM} — не больше {@link #DETAIL_KM}. Квадрат считается в километрах,
     * а не в градусах. Тайлы упакованы в long.
     */
    static List<Long> plan(double lat, double lon, int radiusKm) {
        List<Long> out = new ArrayList<>();
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            // Example: radius 25 covers 25 km at zooms 11–15 but only 7 km at zoom 16.
            int km = z == MAX_ZOOM ? Math.min(radiusKm, DETAIL_KM) : radiusKm;
            double dLat = km / 111.32;
            // One degree of latitude is about 111.32 km; a degree of longitude shrinks by
            // cos(lat). At lat 60 with 7 km, dLat ≈ 0.0629° and dLon ≈ 0.1258°.
            double dLon = km / (111.32 * Math.cos(Math.toRadians(lat)));
            int x0 = tileX(lon - dLon, z), x1 = tileX(lon + dLon, z);
            // y0 comes from the northern edge because tile rows grow southward.
            int y0 = tileY(lat + dLat, z), y1 = tileY(lat - dLat, z);
            // Both ranges are inclusive. Keys are added zoom by zoom, so lower zooms come first in
            // the list.
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) out.add(key(z, x, y));
        }
        return out;
    }

    public interface Callback<T> {
        void done(T result);
    }

    /**
     * Считает в фоновом потоке, результат отдаёт в главном.
     */
    public void estimate(double lat, double lon, int radiusKm, Callback<Estimate> cb) {
        bg.execute(() -> {
            List<Long> plan = plan(lat, lon, radiusKm);
            int missing = 0;
            // Only tiles not yet on disk are counted. Bytes = missing × average tile size; for
            // example 1,200 × 14,000 = 16.8 MB.
            for (long k : plan) if (!has(zoomFromKey(k), tileXFromKey(k), tileYFromKey(k))) missing++;
            Estimate e = new Estimate(radiusKm, missing, plan.size(), missing * tileBytes());
            main.post(() -> cb.done(e));
        });
    }

    // --- загрузка --------------------------------------------------------------------------

    public synchronized void start(double lat, double lon, int radiusKm) {
        // The method is synchronized, so only one concurrent start() can begin a download. A call
        // made while running is ignored along with its arguments.
        if (state == State.RUNNING) return;
        state = State.RUNNING;
        // Resetting the flag here means a stop() issued before start() has no effect.
        cancel = false;
        done = 0;
        total = 0;
        changed(true);
        // A separate thread keeps the bg executor free for estimate() and clear(); clear() waits
        // until the state leaves RUNNING.
        new Thread(() -> download(lat, lon, radiusKm), "offline-map").start();
    }

    /**
     * Уже скачанное не пропадает.
     */
    public void stop() {
        cancel = true;
    }

    private void download(double lat, double lon, int radiusKm) {
        final String style;
        try {
            // A failure to load the region list ends in OFFLINE, and a point outside every region
            // ends in NO_REGION. Neither case plans any tiles.
            style = region(lat, lon);
        } catch (IOException e) {
            finish(State.OFFLINE);
            return;
        }
        if (style == null) {
            finish(State.NO_REGION);
            return;
        }

        List<Long> plan = new ArrayList<>();
        // Only missing tiles are planned, so a rerun resumes, and total counts just these.
        for (long k : plan(lat, lon, radiusKm))
            if (!has(zoomFromKey(k), tileXFromKey(k), tileYFromKey(k))) plan.add(k);
        synchronized (this) {
            total = plan.size();
        }
        changed(true);

        String url = tilesUrl() + "/styles/" + style + "/";
        // Shared index, so each plan entry is taken by exactly one worker.
        final AtomicInteger next = new AtomicInteger();
        // неудачи подряд: успех сбрасывает счёт
        final AtomicInteger streak = new AtomicInteger();
        // Counts every failure and, unlike streak, is never reset.
        final AtomicInteger fails = new AtomicInteger();
        Thread[] pool = new Thread[THREADS];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Thread(() -> {
                // A worker stops on cancel, when the shared streak reaches 8, or when the plan
                // runs out. Failures from all workers add to one streak.
                while (!cancel && streak.get() < PAUSE_AFTER) {
                    int n = next.getAndIncrement();
                    if (n >= plan.size()) break;
                    long k = plan.get(n);
                    boolean ok = fetch(url, zoomFromKey(k), tileXFromKey(k), tileYFromKey(k));
                    if (ok) streak.set(0);
                    else {
                        streak.incrementAndGet();
                        fails.incrementAndGet();
                    }
                    synchronized (OfflineMap.this) {
                        // Failed tiles count too, so done measures tiles attempted.
                        done++;
                    }
                    changed(false);
                }
            }, "offline-map-" + i);
            pool[i].start();
        }
        for (Thread t : pool)
            try {
                // The final state is chosen only after the workers have been joined.
                t.join();
            } catch (InterruptedException ignored) {
            }

        // Cancel wins and gives IDLE. Otherwise any failure gives PAUSED, which a rerun resumes.
        // Only a run with no failures records the result and gives DONE.
        if (cancel) finish(State.IDLE);
        else if (streak.get() >= PAUSE_AFTER || fails.get() > 0) finish(State.PAUSED);
        else {
            // Keeping the maximum means a later, smaller download does not shrink the recorded
            // radius.
            prefs.edit().putInt("radius", Math.max(radiusKm, prefs.getInt("radius", 0)))
                    .putLong("at", System.currentTimeMillis())
                    .putString("style", style).apply();
            finish(State.DONE);
        }
    }

    private void finish(State s) {
        synchronized (this) {
            state = s;
        }
        changed(true);
        // refreshOverlays() touches map objects, so it is posted to the main thread.
        main.post(this::refreshOverlays);
    }

    /**
     * id региона, в границы которого попадает точка, или null.
     */
    private String region(double lat, double lon) throws IOException {
        final JSONArray regions;
        try (Response r = http.newCall(request(tilesUrl() + "/regions.json")).execute()) {
            ResponseBody body = r.body();
            // A non-2xx reply or a missing body becomes an IOException, which download() turns
            // into OFFLINE.
            if (!r.isSuccessful() || body == null) throw new IOException("regions " + r.code());
            regions = new JSONArray(body.string());
        } catch (JSONException e) {
            // Bad JSON is also reported as IOException, giving OFFLINE.
            throw new IOException(e);
        }
        for (int i = 0, n = regions.length(); i < n; i++) {
            JSONObject o = regions.optJSONObject(i);
            JSONArray b = o == null ? null : o.optJSONArray("bounds");
            if (b == null || b.length() < 4) continue;
            // Bounds are read as [west, south, east, north] with inclusive edges. The first match
            // wins, and entries with fewer than four values are skipped.
            if (lon >= b.optDouble(0) && lat >= b.optDouble(1) && lon <= b.optDouble(2) && lat <= b.optDouble(3))
                return o.optString("id");
        }
        return null;
    }

    /** The tiles server from the manifest meta-data "OfflineTilesUrl", else {@link BuildConfig#OFFLINE_TILES_URL}. */
    private String tilesUrl() {
        return ConfigHelper.metaData(ctx, "OfflineTilesUrl", BuildConfig.OFFLINE_TILES_URL);
    }

    private Request request(String url) {
        return new Request.Builder()
                .url(url)
                .header("User-Agent", "FleetClient/" + versionName() + " (" + ctx.getPackageName() + ")")
                .build();
    }

    private String versionName() {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    private boolean fetch(String base, int z, int x, int y) {
        // Up to three attempts, ending early on cancel. The wait is 1 s before the second attempt
        // and 2 s before the third.
        for (int attempt = 0; attempt < ATTEMPTS && !cancel; attempt++) {
            if (attempt > 0) SystemClock.sleep(1000L * attempt);
            try (Response r = http.newCall(request(base + z + "/" + x + "/" + y + "@2x.webp")).execute()) {
                // Nothing is saved here, so has() stays false and a later run asks for the tile
                // again; the streak is still reset.
                if (r.code() == 404 || r.code() == 204)
                    return true; // тайла нет на сервере — это не ошибка
                ResponseBody body = r.body();
                // A non-success reply, or an empty body just below, leads to another attempt.
                if (!r.isSuccessful() || body == null) continue;
                byte[] b = body.bytes();
                if (b.length == 0) continue;
                // An IOException from save() is caught below, and the tile is tried again.
                save(z, x, y, b);
                return true;
            } catch (IOException ignored) {
                // повтор с паузой
            }
        }
        return false;
    }

    /**
     * Пишет через {@code .part}, чтобы под именем тайла не остался обрезок.
     */
    private void save(int z, int x, int y, byte[] data) throws IOException {
        File file = file(z, x, y);
        File dir = file.getParentFile();
        // The second isDirectory check covers another worker creating the same directory at the
        // same moment.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
            throw new IOException("mkdirs " + dir);
        // The temporary file sits in the same directory, so renameTo only replaces the name.
        File tmp = new File(dir, y + ".part");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        // Size and existence are read before the rename so the statistics change by the
        // difference. Example: 12,000 bytes replaced by 15,000 adds 3,000 bytes and no tile.
        long had = file.length();
        boolean existed = file.isFile();
        // If the rename fails, the temporary file is removed and the error propagates to fetch(),
        // which retries.
        if (!tmp.renameTo(file)) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw new IOException("rename " + file);
        }
        synchronized (this) {
            if (!existed) storedTiles++;
            storedBytes += data.length - (existed ? had : 0);
        }
    }

    /**
     * Останавливает закачку и удаляет все тайлы.
     */
    public void clear() {
        // The flag is set at once. Deletion runs on bg, after any earlier estimate and after the
        // download thread leaves RUNNING.
        cancel = true;
        bg.execute(() -> {
            while (state == State.RUNNING)
                // ждём, пока закачка заметит отмену
                SystemClock.sleep(100);
            delete(root);
            // The "selected" key is kept, so the user's chosen radius survives.
            prefs.edit().remove("radius").remove("at").remove("style").apply();
            synchronized (this) {
                storedTiles = 0;
                storedBytes = 0;
                state = State.IDLE;
            }
            changed(true);
            main.post(this::refreshOverlays);
        });
    }

    private static void delete(File f) {
        File[] c = f.listFiles();
        // Children are deleted first because a directory must be empty before it can be removed.
        if (c != null) for (File it : c) delete(it);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    // --- карта ------------------------------------------------------------------------------

    /**
     * Слой офлайн-тайлов под остальными слоями карты.
     */
    public TileOverlay attach(GoogleMap map) {
        TileOverlay to = map.addTileOverlay(new TileOverlayOptions()
                .tileProvider(new OfflineTileProvider(this, MapStyle.night(ctx))).zIndex(-1).fadeIn(false));
        // Stored weakly so refreshOverlays() can clear this overlay's cache after the store
        // changes.
        synchronized (overlays) {
            WeakReference<TileOverlay> ref = new WeakReference<>(to);
            overlays.add(ref);
            return to;
        }
    }

    /**
     * Serves tile bytes through a cached provider for the given mode, or null if the provider
     * returns null or NO_TILE.
     */
    public byte[] tile(int z, int x, int y, boolean night) {
        OfflineTileProvider p;
        synchronized (overlays) {
            if (night) {
                if (nightTiles == null) nightTiles = new OfflineTileProvider(this, true);
                p = nightTiles;
            } else {
                if (dayTiles == null) dayTiles = new OfflineTileProvider(this, false);
                p = dayTiles;
            }
        }
        Tile t = p.getTile(z, x, y);
        return t == null || t == TileProvider.NO_TILE ? null : t.data;
    }

    /**
     * Сбрасывает кэш слоёв; слои, которых уже нет, убирает из списка.
     */
    private void refreshOverlays() {
        synchronized (overlays) {
            // Dropping the cached providers makes the next tile() call build new ones.
            nightTiles = dayTiles = null;
            Iterator<WeakReference<TileOverlay>> it = overlays.iterator();
            while (it.hasNext()) {
                TileOverlay o = it.next().get();
                if (o == null) it.remove();
                else try {
                    // Clearing the cache makes the map request its tiles again. An overlay that
                    // throws is dropped from the list.
                    o.clearTileCache();
                } catch (RuntimeException ignored) {
                    it.remove();
                }
            }
        }
    }

    // --- типы ------------------------------------------------------------------------------

    public enum State {IDLE, RUNNING, PAUSED, OFFLINE, NO_REGION, DONE}

    // --- упаковка тайла ---------------------------------------------------------------------

    /**
     * z с 58-го бита, x — 29 бит с 29-го, y — младшие 29 бит.
     */
    static long key(int z, int x, int y) {
        // Example: z=16, x=1, y=2 gives (16<<58)|(1<<29)|2. Zoom 16 indices go up to 65,535, which
        // fits in 29 bits.
        return ((long) z << 58) | ((long) x << 29) | y;
    }

    private static int tileXFromKey(long k) {
        // 0x1fffffff masks 29 bits.
        return (int) (k >>> 29 & 0x1fffffffL);
    }

    private static int tileYFromKey(long k) {
        return (int) (k & 0x1fffffffL);
    }

    private static int zoomFromKey(long k) {
        // The unsigned shift leaves just the six top bits.
        return (int) (k >>> 58);
    }

    // --- результаты -------------------------------------------------------------------------

    public static final class Estimate {
        public final int radiusKm;
        /**
         * ещё не скачано
         */
        public final int pending;
        /**
         * весь охват
         */
        public final int all;
        /**
         * Pending tiles × average tile size from tileBytes().
         */
        public final long bytes;

        Estimate(int radiusKm, int pending, int all, long bytes) {
            this.radiusKm = radiusKm;
            this.pending = pending;
            this.all = all;
            this.bytes = bytes;
        }
    }

    public static final class Status {
        public final State state;
        public final int done, total;
        /**
         * Largest completed radius, or 0 if no download has completed.
         */
        public final int radiusKm;
        public final long storedTiles, storedBytes;
        /**
         * 0 — ещё не качали
         */
        public final long downloadedAt;
        /**
         * false, пока считают
         */
        public final boolean statsReady;

        Status(State state, int done, int total, int radiusKm,
               long storedTiles, long storedBytes, long at, boolean statsReady) {
            this.state = state;
            this.done = done;
            this.total = total;
            this.radiusKm = radiusKm;
            this.storedTiles = storedTiles;
            this.storedBytes = storedBytes;
            this.downloadedAt = at;
            this.statsReady = statsReady;
        }

        public int percent() {
            // Example: 37 of 120 gives 30. The 100L keeps the product in long, the result is
            // capped at 100, and a total of 0 gives 0.
            return total <= 0 ? 0 : (int) Math.min(100, 100L * done / total);
        }
    }
}
