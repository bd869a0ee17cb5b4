/*
 * Sends JSON requests through ShiftHttpTransport to the worker API at the origin read from the
 * WorkerApiUrl manifest meta-data, passing the current session id and the language. request runs
 * calls one at a time on a single-thread executor; requestParallel uses a pool of four threads.
 * Both post success or error back to the main thread. requestBlocking runs on the caller's thread
 * and throws instead of calling back. close sets a flag that is checked before queuing, before
 * running and before delivery, so callbacks that arrive after close are dropped.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;

 public final class ShiftsApi {
  public interface Callback { void onSuccess(JSONObject response); void onError(String message); }

  private final TaxiSoftApp app;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final ExecutorService parallel = Executors.newFixedThreadPool(4);
  private final OkHttpClient client;
  private final String baseUrl;
  /**
   * Volatile because worker threads and the main thread both read it.
   */
  private volatile boolean closed;

  public ShiftsApi(TaxiSoftApp app) {
   this.app = app;
   baseUrl = configuredUrl(app);
   // The client retries nothing on connection failure and follows no redirects.
   client = new OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(25, TimeUnit.SECONDS)
    .callTimeout(35, TimeUnit.SECONDS)
    .retryOnConnectionFailure(false)
    .followRedirects(false)
    .followSslRedirects(false)
    .build();
  }

  public static boolean isAvailable(Context context) {
   return !configuredUrl(context).isEmpty();
  }

  // Accepts only a plain https origin without credentials, query, fragment or path.
  public static String configuredUrl(Context context) {
   try {
    ApplicationInfo info = context.getPackageManager()
     .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    if (info.metaData == null) return "";
    HttpUrl url = HttpUrl.parse(info.metaData.getString("WorkerApiUrl", ""));
    if (url == null || !"https".equals(url.scheme()) || !url.username().isEmpty()
     || !url.password().isEmpty() || url.query() != null || url.fragment() != null
     || !"/".equals(url.encodedPath())) return "";
    return url.toString().replaceAll("/$", "");
   } catch (PackageManager.NameNotFoundException ignored) {
    return "";
   }
  }

  /**
   * Uses the trimmed nav_language resource when it is non-blank, otherwise the default locale's
   * language.
   */
  private String language() {
   try {
    String value = app.getString(R.string.nav_language);
    if (value != null && !value.trim().isEmpty()) return value.trim();
   } catch (RuntimeException ignored) {}
   return Locale.getDefault().getLanguage();
  }

  public void request(String method, String path, JSONObject body, Callback callback) {
   request(executor, method, path, body, callback);
  }

  public void requestParallel(String method, String path, JSONObject body, Callback callback) {
   request(parallel, method, path, body, callback);
  }

  private void request(ExecutorService service, String method, String path, JSONObject body, Callback callback) {
   if (closed) return;
   service.execute(new Runnable() {
    public void run() {
     if (closed) return;
     try {
      // A missing base URL reaches the callback as an error rather than escaping the task.
      if (baseUrl.isEmpty()) throw new ShiftHttpTransport.ApiException("Modern shifts are not configured for this application.");
      JSONObject response = ShiftHttpTransport.execute(
       client, baseUrl, app.getCurrentSID(), language(), method, path, body);
      main.post(new Runnable() { public void run() { if (!closed) callback.onSuccess(response); } });
     } catch (ShiftHttpTransport.ApiException e) {
      report(callback, e.getMessage());
     } catch (IOException e) {
      report(callback, "NETWORK: Could not connect. Check your Internet connection and retry.");
     } catch (RuntimeException e) {
      report(callback, "Reconnect to your account and retry.");
     }
    }
   });
  }

  /**
   * Runtime failures are wrapped in IOException, so callers handle one checked type.
   */
  public JSONObject requestBlocking(String method, String path, JSONObject body) throws IOException {
   if (closed) throw new IOException("Worker API is closed.");
   if (baseUrl.isEmpty()) throw new ShiftHttpTransport.ApiException("Modern shifts are not configured for this application.");
   try {
    return ShiftHttpTransport.execute(client, baseUrl, app.getCurrentSID(), language(), method, path, body);
   } catch (RuntimeException e) {
    throw new IOException("Reconnect to your account and retry.", e);
   }
  }

  private void report(final Callback callback, final String message) {
   main.post(new Runnable() { public void run() { if (!closed) callback.onError(message); } });
  }

  /**
   * shutdownNow interrupts running tasks and drops queued ones. Cancelling OkHttp calls and
   * evicting pooled connections run on a separate thread, so close returns without waiting for
   * them.
   */
  public void close() {
   closed = true;
   executor.shutdownNow();
   parallel.shutdownNow();
   main.removeCallbacksAndMessages(null);
   new Thread(new Runnable() { public void run() { client.dispatcher().cancelAll(); client.connectionPool().evictAll(); } }, "shift-api-cleanup").start();
  }
 }
