/*
 * Opens the URL passed in the intent built by show() in a full-screen WebView, pads it for the
 * system bars, and serves file uploads from web pages. Each file-chooser entry stores the page's
 * callback and starts a system chooser through showIntent. onActivityResult forwards the result to
 * _result, which answers the stored callback once and clears it. showInBrowser sends a URL to an
 * external app instead.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.UiScale;

public class WebActivity extends Activity {

    /**
     * Extra key shared by show(), which writes the URL, and onCreate(), which reads it.
     */
    private static final String K_URL = "URL";

    private String _url;
    private WebView _webView;
    private TaxiSoftApp _app;
    /**
     * Handler for the one outstanding chooser; each showIntent call replaces it.
     */
    private MainActivity.IOnActivityResult pendingResult;
    /**
     * Single-URI callback used by the openFileChooser overloads.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Used only as the fallback result when an OK result comes back without an intent.
     */
    private String cameraUri;
    /**
     * Multi-URI callback from onShowFileChooser. It is answered before a new one is stored.
     */
    private ValueCallback<Uri[]> uploadMessageArray;


    /**
     * Each stored callback gets exactly one onReceiveValue call and is then cleared. For example,
     * an OK result whose intent has a data string yields a one-element array, while a canceled
     * result delivers null.
     */
    private MainActivity.IOnActivityResult _result = new MainActivity.IOnActivityResult() {
        @Override
        public void onResult(int resultCode, Intent intent) {
            if (uploadMessage != null) {
                // Null is delivered on cancel or when the result has no intent.
                uploadMessage.onReceiveValue(resultCode == RESULT_OK && intent != null ? intent.getData() : null);
                uploadMessage = null;
            }
            if (uploadMessageArray == null) return;
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                if (uploadMessageArray == null) return;
                if (intent == null) {
                    if (cameraUri != null) {
                        results = new Uri[]{Uri.parse(cameraUri)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            uploadMessageArray.onReceiveValue(results);
            uploadMessageArray = null;
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Applies the app's UI scale to the context before any layout is inflated.
        UiScale.apply(this, newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _url = getIntent().getStringExtra(K_URL);
        _app = TaxiSoftApp.getApp(this);
        Window w = this.getWindow();
        // The content draws behind the system bars, so the insets listener below adds their sizes
        // to the root's padding.
        WindowCompat.setDecorFitsSystemWindows(w, false);
        this.setContentView(R.layout.drivers_portal_view);
        View root = findViewById(R.id.lk_view_container);
        if (root != null) {
            // The original padding is captured once so repeated inset passes add the bars to the
            // base padding instead of piling up.
            final int padL = root.getPaddingLeft();
            final int padT = root.getPaddingTop();
            final int padR = root.getPaddingRight();
            final int padB = root.getPaddingBottom();
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
                Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(padL + bars.left, padT + bars.top, padR + bars.right, padB + bars.bottom);
                return windowInsets;
            });
            // Asks for insets now so the padding is applied on first layout.
            ViewCompat.requestApplyInsets(root);
        }
        // The URL is loaded only on a fresh start. After recreation, restoreState restores the
        // saved pages instead.
        init(savedInstanceState == null);
        _webView.restoreState(savedInstanceState);
    }

    private void init(boolean load) {
        _webView = (WebView) findViewById(R.id.lk_view_webview);
        WebSettings webSettings = _webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        if (load) {
            _webView.loadUrl(_url);
        }
        // A plain WebViewClient makes links open inside this WebView instead of being handed to
        // another app.
        _webView.setWebViewClient(new WebViewClient() {});
        _webView.setWebChromeClient(new WebChromeClient() {
            // These overloads have no @Override. They set the single-URI callback and always ask
            // for images.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                uploadMessage = valueCallback;
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                pickIntent.setType("image/*");
                Intent chooser = Intent.createChooser(pickIntent, "File Chooser");
                showIntent(chooser, _result);
            }

            // Asks for any file type and ignores the accept value.
            public void openFileChooser(ValueCallback valueCallback, String accept) {
                uploadMessage = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                Intent chooser = Intent.createChooser(i, "File Chooser");
                showIntent(chooser, _result);
            }

            // Asks for images whatever acceptType and capture say.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                uploadMessage = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                Intent chooser = Intent.createChooser(i, "File Chooser");
                showIntent(chooser, _result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A callback left unanswered is answered with null first, so the page is not left
                // waiting.
                if (uploadMessageArray != null) {
                    uploadMessageArray.onReceiveValue(null);
                    uploadMessageArray = null;
                }
                uploadMessageArray = filePathCallback;
                Intent chooser;
                // The chooser intent is built from the page's own accept settings.
                Intent i = fileChooserParams.createIntent();
                chooser = Intent.createChooser(i, "File Chooser");
                try {
                    showIntent(chooser, _result);
                } catch (ActivityNotFoundException e) {
                    uploadMessageArray = null;
                    return false;
                }
                return true;
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (_webView != null) {
            // Saves the page history that onCreate later passes to restoreState.
            _webView.saveState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 155, the one showIntent uses, are forwarded.
        if (requestCode == 155) {
            if (pendingResult != null) pendingResult.onResult(resultCode, data);
        }
    }

    public void showIntent(Intent intent, MainActivity.IOnActivityResult result) {
        // Only one result handler is kept; a second call before a result replaces the first.
        pendingResult = result;
        startActivityForResult(intent, 155);
    }

    /**
     * Only builds the intent; the caller starts it.
     */
    public final static Intent show(String url, Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(K_URL, url);
        return intent;
    }

    public final static void showInBrowser(String url, Context context) {
        // Hands the URL to whichever app handles ACTION_VIEW for that URI.
        Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intentBrowser);
    }

}
