/*
 * Shows a support chat page in a WebView inside a navigation screen, with an address built from
 * the current driver's details and an optional order id. onCreateView inflates the layout and
 * calls init, which sets up the WebView and loads the URL only on a fresh start; otherwise
 * restoreState brings back the saved history. The chrome client sends file picks from the page
 * through MainActivity.showIntent to the _result handler. Two shared callback fields hold pending
 * uploads, and each is cleared once it has been answered. A layout listener is added in onResume
 * and removed in onPause, and it lifts the WebView above the soft keyboard.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.utils.ChatConfig;

public class SupportView extends INavigationItem {
    private static final Logger logger = Logger.getForCurrentClass();
    /**
     * onActivityResult answers uploadCallback only for results with this request code, while the
     * choosers opened in init pass _result to showIntent.
     */
    private final static int RequestCode = 123;
    private WebView _webView;
    private TaxiSoftApp _app;
    private Integer _orderId;
    private View _root;
    /**
     * Last visible-frame height seen by the keyboard listener; starting at 0 means the first
     * layout pass is always handled.
     */
    private int _prevHeight = 0;
    /**
     * Pending callback for the single-Uri openFileChooser forms; the array form below is used by
     * onShowFileChooser.
     */
    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> uploadCallbackArray;
    /**
     * Read in _result as the fallback URI when a successful pick comes back with no Intent; when
     * null, the array callback gets null.
     */
    private String cameraCapturePath;

    public void setOrderId(Integer orderId) {
        _orderId = orderId;
    }

    @Override
    public int getViewMode() {
        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _app = TaxiSoftApp.getApp(this);
        View view = inflater.inflate(R.layout.drivers_portal_view, null);
        // isNewInstance is true only without saved state, so a restored screen reuses its saved
        // history instead of reloading the URL.
        init(view, savedInstanceState == null);
        if (savedInstanceState != null)
            _webView.restoreState(savedInstanceState);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root is the first child of the activity's content frame; the listener is removed in
        // onPause, so repeated resumes do not stack listeners.
        ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
        _root = viewGroup.getChildAt(0);
        _root.getViewTreeObserver().addOnGlobalLayoutListener(_keyboardObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(_root != null) {
            _root.getViewTreeObserver().removeGlobalOnLayoutListener(_keyboardObserver);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RequestCode) {
            if (null == uploadCallback) return;
            // A null Uri tells the page the pick was cancelled; this happens on a missing Intent
            // or any result other than OK.
            Uri result = intent == null || resultCode != MainActivity.RESULT_OK ? null : intent.getData();
            uploadCallback.onReceiveValue(result);
            // Cleared so a later result cannot answer an already used callback a second time.
            uploadCallback = null;
        }
    }

    // Shrinks the web view by the keyboard height when the soft keyboard is shown
    private final ViewTreeObserver.OnGlobalLayoutListener _keyboardObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            _root.getWindowVisibleDisplayFrame(r);
            // Despite the name, this is the height of the visible window area, not a coordinate.
            int visibleTopY = r.bottom - r.top;

            // Skipping unchanged heights stops the requestLayout calls below from setting off
            // endless layout passes.
            if (visibleTopY == _prevHeight) {
                return;
            }

            final View view = _root;
            int screenHeight = view.getRootView().getHeight();
            int keyboardHeight = screenHeight - visibleTopY;

            // A gap larger than a quarter of the screen is treated as a keyboard; for example,
            // screen 2000 and visible 1200 give 800 > 500, so with a 100 px navigation bar the
            // margin becomes 700, while visible 1900 gives 100 and resets the margin to 0.
            if (keyboardHeight > screenHeight / 4) {
                // Looks up the system navigation bar dimension by name; if it is not found, the
                // height stays 0 and the full gap is used.
                int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                int navigationBarHeight = 0;
                if (resourceId > 0) {
                    navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                ((LinearLayout.LayoutParams) _webView.getLayoutParams()).bottomMargin = keyboardHeight - navigationBarHeight;
                _webView.requestLayout();
            } else {
                ((LinearLayout.LayoutParams) _webView.getLayoutParams()).bottomMargin = 0;
                _webView.requestLayout();
            }
            _root.requestLayout();
            _prevHeight = visibleTopY;
        }
    };

    /**
     * Static so other screens can reuse it: it turns on JavaScript and DOM storage, allows file
     * access but stops file URLs from reaching other files or origins, and lets media play without
     * a tap.
     */
    public static void configureWebViewSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
    }

    private void init(View view, boolean isNewInstance) {
        _webView = (WebView) view.findViewById(R.id.lk_view_webview);
        configureWebViewSettings(_webView);
        if (isNewInstance) {
            String url = makeUrl(_app, _orderId);
            logger.debug("Load url: %s", url);
            _webView.loadUrl(url);
        }
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to an external browser.
        _webView.setWebViewClient(new WebViewClient());
        _webView.setWebChromeClient(new WebChromeClient() {
            // These openFileChooser overloads have no @Override; each stores its callback in
            // uploadCallback and opens a chooser whose result goes to _result, while acceptType
            // and capture are ignored.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                ((MainActivity) getActivity()).showIntent(Intent.createChooser(i, "File Chooser"), _result);
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Unlike the other two overloads, this form allows any file type.
                i.setType("*/*");
                ((MainActivity) getActivity()).showIntent(Intent.createChooser(i, "File Chooser"), _result);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadCallback = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                ((MainActivity) getActivity()).showIntent(Intent.createChooser(intent, "File Chooser"), _result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A still pending earlier request is answered with null first, so it ends as
                // cancelled before its callback is replaced.
                if (uploadCallbackArray != null) {
                    uploadCallbackArray.onReceiveValue(null);
                    uploadCallbackArray = null;
                }

                uploadCallbackArray = filePathCallback;
                // The intent is built from the page's own chooser parameters, such as its accepted
                // types.
                Intent intent = fileChooserParams.createIntent();
                try {
                    ((MainActivity) getActivity()).showIntent(Intent.createChooser(intent, "File Chooser"), _result);
                    return true;
                } catch (ActivityNotFoundException e) {
                    uploadCallbackArray = null;
                    return false;
                }
            }
        });
    }

    /**
     * Answers whichever callback is pending, so one handler serves both the legacy and the array
     * upload paths.
     */
    private MainActivity.IOnActivityResult _result = new MainActivity.IOnActivityResult() {
        @Override
        public void onResult(int resultCode, Intent data) {
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(data == null || resultCode != MainActivity.RESULT_OK ? null : data.getData());
                uploadCallback = null;
            }
            Uri[] results = null;

            // On OK, the Intent's data string becomes a one-element array; without an Intent,
            // cameraCapturePath is used if it is set.
            if (resultCode == MainActivity.RESULT_OK) {
                if (uploadCallbackArray == null) return;
                if (data == null) {
                    if (cameraCapturePath != null) {
                        results = new Uri[]{Uri.parse(cameraCapturePath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // For any result other than OK, results stays null, so the page sees the pick as
            // cancelled.
            if (uploadCallbackArray == null) return;
            uploadCallbackArray.onReceiveValue(results);
            uploadCallbackArray = null;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the back and forward history that onCreateView restores when savedInstanceState is
        // not null.
        if (_webView != null)
            _webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean handleBack() {
        // Returning true means the back press was used for web history; false lets the caller
        // handle it.
        if (_webView.canGoBack()) {
            _webView.goBack();
            return true;
        }
        return false;
    }


    public static String makeUrl(TaxiSoftApp app, Integer orderId) {
        // Defaults used when driver info is missing: name "none", an empty email and no driver
        // part in the title.
        String driver = "";
        String driverName = "none";
        String email = "";
        try {
            if (app.getDriverInfo().hasValue()) {
                DriverInfo driverInfo = app.getDriverInfo().getValue();
                if (driverInfo != null) {
                    driverName = driverInfo.getName();
                    email = driverInfo.getEmail() == null ? "" : driverInfo.getEmail();
                    // The trailing space lets the optional "(order-N)" suffix follow directly.
                    driver = driverInfo.getName() + " (driver-" + driverInfo.getDriverId() + ") ";
                }
            }
        }catch (IllegalStateException ignored){}
        // Values are URL-encoded. For example, prefix "Support", driver "Ann" with id
        // 42, and order 7 give a widget title of "Support Ann (driver-42) (order-7)".
        return ChatConfig.getChatUrl() + "?" +
                "tiledesk_projectid=" + ChatConfig.getChatProjectId() +
                "&tiledesk_isopen=true" +
                "&tiledesk_fullscreenMode=true" +
                "&tiledesk_hideHeaderCloseButton=true" +
                "&tiledesk_userFullname=" + Uri.encode(driverName) +
                "&tiledesk_userEmail=" + Uri.encode(email) +
                "&tiledesk_wellcomeTitle=" + Uri.encode(app.getString(R.string.tech_support)) +
                "&tiledesk_wellcomeMsg=" + Uri.encode(app.getString(R.string.how_can_we_help_you)) +
                "&tiledesk_widgetTitle=" + Uri.encode(ChatConfig.getChatWidgetTitlePrefix() + " " + driver +
                (orderId != null ? "(order-" + orderId + ")" : "")) +
                "&tiledesk_themeColor=" + Uri.encode("#ffffff") +
                "&tiledesk_themeForegroundColor=rgb(0,0,0)" +
                "&tiledesk_showAvailableAgents=false" +
                "&tiledesk_showLogoutOption=false" +
                "&tiledesk_showWidgetNameInConversation=true" +
                "&tiledesk_allowTranscriptDownload=false" +
                "&tiledesk_preChatForm=true";
    }

}
