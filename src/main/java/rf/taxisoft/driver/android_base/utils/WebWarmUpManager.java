/*
 * Preloads a support-chat WebView in the background so that its page and cookies are ready before
 * they are shown. One shared instance posts all of its work to the main-thread handler, so every
 * field is read and written on that thread only. scheduleWarmUp queues tryWarmUp, which needs a
 * live MainActivity. Each failed attempt to build the support URL queues another try, with a
 * longer delay each time. reset is queued on the same handler, so it runs after any work already
 * posted, destroys the views and clears the flags and counters.
 */
package rf.taxisoft.driver.android_base.utils;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.chats.Chats;
import rf.taxisoft.driver.android_base.views.SupportView;

public class WebWarmUpManager {
    static final boolean PORTAL_WARM_UP = false;
    /**
     * Number of delayed retries allowed while the support URL cannot be built; the counter goes
     * back to zero on success or reset.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static WebWarmUpManager instance;
    private final TaxiSoftApp app;
    /**
     * The handler is tied to the main looper, because WebViews must be created and used on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int portalAttempts;
    private int supportAttempts;
    private WebView portalWebView;
    private boolean portalWarmed;
    private WebView supportWebView;
    private boolean supportWarmed;

    private WebWarmUpManager(TaxiSoftApp app) {
        this.app = app;
    }

    /**
     * Returns a singleton instance of WebWarmUpManager.
     *
     * @param app TaxiSoftApp reference
     * @return singleton
     */
    public static WebWarmUpManager getInstance(TaxiSoftApp app) {
        // The first caller's app is kept, and the app passed on any later call is ignored.
        if (instance == null)
            instance = new WebWarmUpManager(app);
        return instance;
    }

    /**
     * Schedules WebView warming.
     */
    public void scheduleWarmUp() {
        handler.post(this::tryWarmUp);
    }

    /**
     * Frees resources and resets state.
     */
    public void reset() {
        handler.post(() -> {
            if (portalWebView != null) {
                portalWebView.destroy();
                portalWebView = null;
            }
            if (supportWebView != null) {
                supportWebView.destroy();
                supportWebView = null;
            }
            portalWarmed = false;
            supportWarmed = false;
            portalAttempts = 0;
            supportAttempts = 0;
        });
    }

    private void tryWarmUp() {
        MainActivity main = app.getMainActivity();
        // With no activity, nothing is retried, so a later scheduleWarmUp call is needed.
        if (main == null)
            return;

        warmPortal(main);
        warmSupport(main);
    }

    private void warmPortal(MainActivity main) {
    }

    private void pausePortal(WebView webView) {
        if (portalWebView != webView || webView == null)
            return;

        webView.onPause();
        CookieManager.getInstance().flush();
    }

    private void warmSupport(MainActivity main) {
        // Warm-up is skipped when it has already succeeded, when chat is turned off, or when
        // Chats.isSupported reports true.
        if (supportWarmed || !ChatConfig.isEnabled(main) || Chats.isSupported(main))
            return;
        ChatConfig.initialize(main);
        String url = null;
        try {
            url = SupportView.makeUrl(app, null);
        } catch (IllegalStateException e) {
            // support URL is not available yet, retried below
        }
        if (url == null) {
            // Retries are queued 1, 2 and 3 seconds after the first, second and third failures;
            // after the third, nothing more is queued until reset clears the counter.
            if (supportAttempts < MAX_ATTEMPTS) {
                supportAttempts++;
                // The retry goes through tryWarmUp, so it checks again for a live activity before
                // trying the support URL.
                handler.postDelayed(this::tryWarmUp, 1_000L * supportAttempts);
            }
            return;
        }
        // The flag is set before the view is built, so a retry that is already queued returns at
        // once.
        supportWarmed = true;
        supportAttempts = 0;
        supportWebView = new WebView(main);
        SupportView.configureWebViewSettings(supportWebView);
        supportWebView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldBlock(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldBlock(request == null ? null : request.getUrl().toString());
            }

            // Only a null URL is blocked. Returning false for every other URL keeps each
            // navigation inside this view rather than handing it to another app.
            private boolean shouldBlock(String url) {
                return url == null;
            }
        });
        supportWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        supportWebView.loadUrl(url);
        WebView warmedView = supportWebView;
        // After 1.5 seconds the view is paused and cookies are flushed to storage. The identity
        // check skips this if reset destroyed the view or a newer view replaced it in the
        // meantime.
        handler.postDelayed(() -> {
            if (supportWebView == warmedView && warmedView != null) {
                warmedView.onPause();
                CookieManager.getInstance().flush();
            }
        }, 1_500L);
    }
}
