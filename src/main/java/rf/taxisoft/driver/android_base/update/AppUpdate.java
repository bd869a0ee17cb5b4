/*
 * Runs the app's self-update as one app-wide instance. check reads the release JSON on a single
 * worker thread and stores it in latest on the main thread. start downloads and verifies the
 * package, and install streams it into a PackageInstaller session whose outcome returns through
 * installResult. State, progress and error are volatile: the worker writes them and the screens
 * read them, and changed re-posts itself so listeners always run on the main thread. The usual
 * path is IDLE, DOWNLOADING, VERIFYING, READY, INSTALLING; NEED_PERMISSION waits for the install
 * permission, FAILED keeps a reason, and cancelDownload goes back to IDLE. A per-version Later
 * mark in shared preferences stops automatic offers for a day unless the release is forced.
 */
package rf.taxisoft.driver.android_base.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.Logger.Logger;

/**
 * The app's own update: asks the update server for the latest release, downloads and verifies
 * the package, and hands it to the system installer through a PackageInstaller session
 * ({@link InstallResult} receives the outcome).
 *
 * The server address is the manifest meta-data "UpdateUrl". A GET of
 * {@code <UpdateUrl>?package=<id>&version_code=<n>} answers JSON:
 * {@code {"version_code": int, "version_name": str, "url": apk (absolute, or relative to
 * UpdateUrl), "size": bytes, "sha256": hex, "notes": str, "force": bool, "share_url": str}};
 * an empty body, 204 or 404 means there is no release.
 *
 * MainActivity checks on start (at most every {@link #CHECK_EVERY_MS}) and offers an update
 * through {@link UpdateSheet}, unless the user put this version off with Later today.
 * All listener calls run on the main thread.
 */
public final class AppUpdate {

    private static final Logger logger = Logger.getForCurrentClass();

    public enum State {IDLE, DOWNLOADING, VERIFYING, READY, NEED_PERMISSION, INSTALLING, FAILED}

    public interface Listener {
        void changed();
    }

    /** The answer of one check. */
    public interface Checked {
        /** {@code found}: a newer release exists; {@code error}: why the check failed, else null. */
        void checked(boolean found, String error);
    }

    /** A release as the server describes it. */
    public static final class Release {
        public final int versionCode;
        public final String name;
        public final String url;
        public final String shareUrl;
        public final long size;
        public final String sha256;
        public final String notes;
        public final boolean force;

        Release(int versionCode, String name, String url, String shareUrl, long size, String sha256,
                String notes, boolean force) {
            this.versionCode = versionCode;
            this.name = name;
            this.url = url;
            this.shareUrl = shareUrl;
            this.size = size;
            this.sha256 = sha256;
            this.notes = notes;
            this.force = force;
        }
    }

    public static final String META_URL = "UpdateUrl";
    /**
     * Six hours between automatic checks.
     */
    static final long CHECK_EVERY_MS = 6 * 60 * 60_000L;
    /**
     * A Later choice lasts 24 hours for that version.
     */
    private static final long LATER_MS = 24 * 60 * 60_000L;
    private static final String PREFS = "app_update";

    /**
     * Holds the application context, so the single instance outlives every activity.
     */
    private static AppUpdate instance;

    public static synchronized AppUpdate get(Context context) {
        if (instance == null) instance = new AppUpdate(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread: check, download with verify, and install run one at a time in the order
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Null before a successful check, and set back to null when a successful check finds no
     * release.
     */
    private volatile Release latest;
    private volatile State state = State.IDLE;
    private volatile String error;
    /**
     * Bytes written so far and the expected total, for progress; total is 0 when the size is
     * unknown.
     */
    private volatile long done;
    private volatile long total;
    private volatile boolean checking;
    /**
     * 0 until the first successful check, so the first onStart always checks.
     */
    private volatile long checkedAt;
    /**
     * The download call in flight, kept so cancelDownload can abort it; null otherwise.
     */
    private volatile Call download;
    /**
     * The downloaded package that install hands to the installer; null when there is none.
     */
    private File file;
    /**
     * The id of the open installer session, or -1.
     */
    private int session = -1;
    /** Offer the sheet when the running check finds an update. */
    private boolean offer;

    private AppUpdate(Context context) {
        this.context = context;
    }

    // ----- listeners -----

    public void addListener(Listener listener) {
        // A listener is added at most once; null is ignored.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void changed() {
        // Calls from the worker re-post here, so listeners only ever run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::changed);
            return;
        }
        for (Listener listener : listeners) {
            try {
                listener.changed();
            } catch (RuntimeException e) {
                logger.error(e, "update listener");
            }
        }
    }

    // ----- what the screens read -----

    /** The latest release the server named, or null before a successful check. */
    public Release latest() {
        return latest;
    }

    public State state() {
        return state;
    }

    /** Why the update failed, for the FAILED state. */
    public String error() {
        // Falls back to the generic install-failed text when no reason was stored.
        return error == null ? context.getString(R.string.update_install_failed) : error;
    }

    public long done() {
        return done;
    }

    public long total() {
        return total;
    }

    public boolean checking() {
        return checking;
    }

    /** Whether the latest release is newer than the installed app. */
    public boolean hasUpdate() {
        Release release = latest;
        // For example, server 42 with installed 41 is an update; 42 with 42 is not.
        return release != null && release.versionCode > currentCode();
    }

    /** The link to share the app with: the release's share page, else its package; "" before a release is known. */
    public String shareUrl() {
        Release release = latest;
        if (release == null) return "";
        // Falls back to the package address when the release has no share page.
        return release.shareUrl != null && !release.shareUrl.isEmpty() ? release.shareUrl : release.url;
    }

    /** The installed version name, or "" when unknown. */
    public String currentName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The app's name as the launcher shows it. */
    public static String label(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info.loadLabel(context.getPackageManager());
        return label == null ? context.getString(R.string.app_name) : label.toString();
    }

    // ----- activity hooks -----

    /** Checks now and then, offers an update, and notices an install permission granted meanwhile. */
    public void onStart(Activity activity) {
        // The install permission was granted while the app was away, so the waiting install
        // resumes.
        if (state == State.NEED_PERMISSION && canInstall()) {
            state = State.READY;
            install();
        }
        // Checks only when no check is running and the last successful check is over six hours
        // old; failed checks leave checkedAt alone, so the next start retries. Otherwise a known
        // update is offered again unless it was put off.
        if (!checking && System.currentTimeMillis() - checkedAt > CHECK_EVERY_MS) {
            offer = true;
            check(false, null);
        } else if (hasUpdate() && !parked()) {
            offerSheet();
        }
    }

    /**
     * Clearing offer makes a check still running for this activity finish without showing the
     * sheet.
     */
    public void onStop(Activity activity) {
        // A check started for this activity no longer offers anything; downloads go on.
        offer = false;
    }

    // ----- check -----

    /**
     * Asks the server for the latest release. {@code manual} checks offer the update even when
     * it was put off.
     */
    public void check(boolean manual, Checked callback) {
        final String url = updateUrl();
        // With no update server configured, the caller is told at once and no state changes.
        if (url.isEmpty()) {
            if (callback != null) callback.checked(false, context.getString(R.string.update_check_failed));
            return;
        }
        if (manual) {
            // A manual check clears the Later mark, so the update is offered even if it was put
            // off.
            offer = true;
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("later_version").apply();
        }
        // Set before the worker runs, so onStart does not start a second check meanwhile.
        checking = true;
        changed();
        worker.execute(() -> {
            String failure = null;
            Release found = null;
            try {
                // Any failure, whether network, HTTP status or bad JSON, becomes the same
                // check-failed text.
                found = fetch(url);
            } catch (Exception e) {
                logger.error(e, "update check");
                failure = context.getString(R.string.update_check_failed);
            }
            final Release release = found;
            final String fail = failure;
            main.post(() -> {
                checking = false;
                // A failed check keeps the previous release and the previous check time.
                if (fail == null) {
                    checkedAt = System.currentTimeMillis();
                    latest = release;
                }
                boolean newer = hasUpdate();
                changed();
                // Offers only if offer is still set, that is, not cleared by onStop or an earlier
                // sheet. A manual check or a forced release overrides a Later mark.
                if (newer && offer && (manual || !parked() || latest.force)) offerSheet();
                // The callback runs after the listeners, with found false whenever the check
                // failed.
                if (callback != null) callback.checked(newer, fail);
            });
        });
    }

    private Release fetch(String url) throws IOException {
        // An address OkHttp cannot parse counts as a failed check.
        HttpUrl base = HttpUrl.parse(url);
        if (base == null) throw new IOException("bad update url");
        HttpUrl query = base.newBuilder()
                .addQueryParameter("package", context.getPackageName())
                .addQueryParameter("version_code", String.valueOf(currentCode()))
                .build();
        try (Response response = http.newCall(new Request.Builder().url(query).get().build()).execute()) {
            // 204 and 404 mean no release; the check still succeeds and latest becomes null.
            if (response.code() == 204 || response.code() == 404) return null;
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string().trim();
            if (text.isEmpty()) return null;
            JSONObject json = new JSONObject(text);
            int code = json.optInt("version_code", 0);
            String apk = json.optString("url", "");
            // A release without a positive version code or a package address is treated as no
            // release.
            if (code <= 0 || apk.isEmpty()) return null;
            // A relative address such as "files/a.apk" resolves against the UpdateUrl; when it
            // cannot be resolved, the raw text is kept.
            HttpUrl resolved = base.resolve(apk);
            String share = json.optString("share_url", "");
            HttpUrl shareResolved = share.isEmpty() ? null : base.resolve(share);
            return new Release(code, json.optString("version_name", String.valueOf(code)),
                    resolved == null ? apk : resolved.toString(),
                    shareResolved == null ? share : shareResolved.toString(),
                    json.optLong("size", 0), json.optString("sha256", "").toLowerCase(Locale.ROOT),
                    json.optString("notes", ""), json.optBoolean("force", false));
        } catch (org.json.JSONException e) {
            throw new IOException("bad update answer", e);
        }
    }

    private void offerSheet() {
        // Cleared first, so one check shows the sheet at most once.
        offer = false;
        // Only the app class can host popups; any other context shows nothing.
        if (!(context instanceof TaxiSoftApp)) return;
        TaxiSoftApp app = (TaxiSoftApp) context;
        // A sheet already on screen is not added again.
        if (!app.popupViewExists(UpdateSheet.class)) app.addPopupView(new UpdateSheet());
    }

    // ----- later -----

    /** Puts the latest release off for a day. */
    public void later() {
        Release release = latest;
        // Nothing to put off before a release is known.
        if (release == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("later_version", release.versionCode)
                .putLong("later_at", System.currentTimeMillis()).apply();
    }

    private boolean parked() {
        Release release = latest;
        if (release == null) return false;
        if (release.force) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Put off only for the same version and for under 24 hours since Later; for example, Later
        // on version 42 does not hide version 43.
        return prefs.getInt("later_version", 0) == release.versionCode
                && System.currentTimeMillis() - prefs.getLong("later_at", 0) < LATER_MS;
    }

    // ----- download -----

    /** Downloads the latest release, verifies it and installs it. */
    public void start() {
        final Release release = latest;
        // Ignored while a download or verification is running.
        if (release == null || state == State.DOWNLOADING || state == State.VERIFYING) return;
        File dir = new File(context.getCacheDir(), "update");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // One file per version; a new download overwrites a partial one.
        final File target = new File(dir, "update-" + release.versionCode + ".apk");
        file = target;
        error = null;
        done = 0;
        // Starts from the declared size; the response's length replaces it when known.
        total = release.size;
        state = State.DOWNLOADING;
        changed();
        worker.execute(() -> {
            String failure = download(release, target);
            // Skips verification when cancelDownload moved the state away from DOWNLOADING
            // meanwhile.
            if (failure == null && state == State.DOWNLOADING) {
                state = State.VERIFYING;
                changed();
                failure = verify(release, target);
            }
            final String fail = failure;
            main.post(() -> {
                // A cancelled run, now IDLE, ends here without failing or installing.
                if (state != State.DOWNLOADING && state != State.VERIFYING) return;   // cancelled
                if (fail != null) {
                    // A failed download or check removes the file, so it is never installed.
                    fail(fail);
                    //noinspection ResultOfMethodCallIgnored
                    target.delete();
                    return;
                }
                // A verified package goes straight on to install.
                state = State.READY;
                changed();
                install();
            });
        });
    }

    /** Null when the file arrived whole, else the reason. */
    private String download(Release release, File target) {
        Request request = new Request.Builder().url(release.url).get().build();
        Call call = http.newCall(request);
        // Published so cancelDownload can cancel it from the main thread.
        download = call;
        try (Response response = call.execute()) {
            if (!response.isSuccessful() || response.body() == null)
                return context.getString(R.string.update_failed_http);
            ResponseBody body = response.body();
            long length = body.contentLength();
            // A positive Content-Length overrides the declared size; -1, meaning unknown, keeps
            // it.
            if (length > 0) total = length;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                long lastTick = 0;
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is reported at most about four times a second, not after every 64
                    // KiB chunk.
                    if (now - lastTick > 250) {
                        lastTick = now;
                        changed();
                    }
                }
            }
            return null;
        } catch (IOException e) {
            // A cancelled call deletes the partial file. Both paths return the network text, but
            // start drops the result because the state is no longer DOWNLOADING.
            if (call.isCanceled()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                return context.getString(R.string.update_failed_network);
            }
            logger.error(e, "update download");
            return context.getString(R.string.update_failed_network);
        } finally {
            // Cleared on every exit, so cancelDownload never cancels a finished call.
            download = null;
        }
    }

    /** Null when the checksum and the package fit, else the reason. */
    private String verify(Release release, File target) {
        try {
            // An empty checksum skips the check; a mismatch or an unreadable file counts as
            // damaged.
            if (!release.sha256.isEmpty() && !release.sha256.equals(sha256(target)))
                return context.getString(R.string.update_failed_damaged);
        } catch (Exception e) {
            return context.getString(R.string.update_failed_damaged);
        }
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(target.getPath(), 0);
        // A package that parses but names another application is rejected; a null archive info is
        // not checked here.
        if (archive != null && !context.getPackageName().equals(archive.packageName))
            return context.getString(R.string.update_failed_package);
        return null;
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) >= 0) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, so 32 digest bytes give 64 characters.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    public void cancelDownload() {
        Call call = download;
        // Aborting the call makes the worker's read fail; the state reset below is what makes
        // start's result be ignored.
        if (call != null) call.cancel();
        // Only download and verify are cancellable; READY, INSTALLING and FAILED are left as they
        // are.
        if (state == State.DOWNLOADING || state == State.VERIFYING) {
            state = State.IDLE;
            file = null;
            done = 0;
            changed();
        }
    }

    private void fail(String why) {
        error = why;
        state = State.FAILED;
        changed();
    }

    // ----- install -----

    private boolean canInstall() {
        // Before Android 8 there is no per-app install permission to ask for.
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    /** Opens the system page that lets this app install packages. */
    public void openInstallSettings(Activity activity) {
        if (Build.VERSION.SDK_INT < 26) return;
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
        try {
            // Without an activity, starting from the application context needs a new task.
            if (activity != null) activity.startActivity(intent);
            else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            logger.error(e, "update install settings");
        }
    }

    /** Hands the downloaded package to the system installer. */
    public void install() {
        final File apk = file;
        // With no file on disk, it resets to IDLE and restarts the download, which calls install
        // again when ready.
        if (apk == null || !apk.isFile()) {
            // Nothing downloaded (yet): download first.
            state = State.IDLE;
            start();
            return;
        }
        if (!canInstall()) {
            // onStart resumes the install once the permission has been granted.
            state = State.NEED_PERMISSION;
            changed();
            return;
        }
        state = State.INSTALLING;
        changed();
        worker.execute(() -> {
            try {
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(context.getPackageName());
                // The declared size lets the installer reserve space before the bytes are written.
                params.setSize(apk.length());
                int id = installer.createSession(params);
                session = id;
                try (PackageInstaller.Session s = installer.openSession(id)) {
                    try (InputStream in = new FileInputStream(apk);
                         OutputStream out = s.openWrite("update.apk", 0, apk.length())) {
                        byte[] buffer = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
                        // The written bytes are synced before the stream closes and the session
                        // commits.
                        s.fsync(out);
                    }
                    // An explicit broadcast to InstallResult; using the session id as the request
                    // code gives each session its own PendingIntent.
                    Intent result = new Intent(InstallResult.ACTION).setClass(context, InstallResult.class)
                            .setPackage(context.getPackageName());
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                    PendingIntent sender = PendingIntent.getBroadcast(context, id, result, flags);
                    s.commit(sender.getIntentSender());
                } catch (Exception e) {
                    // Any failure after the session is created abandons it, then rethrows to the
                    // outer handler, which marks FAILED.
                    installer.abandonSession(id);
                    throw e;
                }
            } catch (Exception e) {
                logger.error(e, "update install");
                // The failure is reported on the main thread like every other state change.
                main.post(() -> fail(context.getString(R.string.update_install_failed)));
            }
        });
    }

    /** The installer's answer, from {@link InstallResult}. */
    void installResult(int sessionId, int status, String message) {
        main.post(() -> {
            switch (status) {
                // The user is being asked to confirm, so the state stays INSTALLING until the next
                // status.
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The confirmation prompt is up; the final status follows.
                    return;
                case PackageInstaller.STATUS_SUCCESS:
                    // After a successful install, the package file is deleted and the state
                    // returns to IDLE.
                    state = State.IDLE;
                    if (file != null) //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    file = null;
                    break;
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                    // The user declined; the package stays ready.
                    state = State.READY;
                    break;
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                    // A conflict or incompatible package gets the signature message.
                    error = context.getString(R.string.update_install_signature);
                    state = State.FAILED;
                    break;
                case PackageInstaller.STATUS_FAILURE_INVALID:
                    error = context.getString(R.string.update_failed_package);
                    state = State.FAILED;
                    break;
                default:
                    // Other statuses add the installer's message in brackets when it has one.
                    error = context.getString(R.string.update_install_failed)
                            + (message == null || message.isEmpty() ? "" : " (" + message + ")");
                    state = State.FAILED;
                    break;
            }
            // Every final status closes the tracked session.
            session = -1;
            changed();
        });
    }

    // ----- the installed app -----

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private int currentCode() {
        PackageInfo info = packageInfo();
        // An unknown installed version counts as 0, so any positive server version is newer.
        return info == null ? 0 : info.versionCode;
    }

    /** The update server from the manifest meta-data "UpdateUrl"; empty when not set. */
    private String updateUrl() {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data, the server is treated as unset.
            if (info.metaData == null) return "";
            String url = info.metaData.getString(META_URL, "");
            return url == null ? "" : url.trim();
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return "";
        }
    }
}
