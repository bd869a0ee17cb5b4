/*
 * Hosts the driver app's main screen and picks its root fragment from the core state: the auth
 * screen, the approval camera, or the main view. updateState is the hub. onStart, core state
 * events, permission grants and the settings-screen return all lead to it, and it does nothing
 * while _waitPermissions is set. onStart subscribes UI-thread handlers to app events, and onStop
 * cancels them. Login links, push taps, photo requests and navigation steps are parked on the app
 * object and opened once the main state is reached. The activity also recreates itself when the
 * night mode differs from the one its context was built with, and waits while the screen is busy.
 */
package rf.taxisoft.driver.android_base;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rf.taxisoft.driver.android_base.chats.CallStrip;
import rf.taxisoft.driver.android_base.chats.CallTransport;
import rf.taxisoft.driver.android_base.chats.IncomingCalls;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiScale;
import rf.taxisoft.driver.android_base.controls.UiTheme;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.PaymentInfo;
import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.TaxiCore;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.TryParsers;
import rf.taxisoft.driver.android_base.lk.PhotoRequests;
import rf.taxisoft.driver.android_base.navigation.NavigationBanner;
import rf.taxisoft.driver.android_base.order.Preorder;
import rf.taxisoft.driver.android_base.push.PushNavigation;
import rf.taxisoft.driver.android_base.push.PushNotifier;
import rf.taxisoft.driver.android_base.update.AppUpdate;
import rf.taxisoft.driver.android_base.utils.TouchCounter;
import rf.taxisoft.driver.android_base.views.AuthFragment;
import rf.taxisoft.driver.android_base.views.CameraView;
import rf.taxisoft.driver.android_base.views.HomeSheet;
import rf.taxisoft.driver.android_base.views.MainView;
import rf.taxisoft.driver.android_base.views.NeedPermissionsPopupView;

public class MainActivity extends FragmentActivity {

    private static final Logger logger = Logger.getForCurrentClass();
    /**
     * Fed every touch in dispatchTouchEvent; null unless the company settings give a positive
     * period, count and lock time (see applyCompanySettings).
     */
    private TouchCounter _touchCounter;
    /**
     * The popup whose dialog this activity showed last; updatePopups and onStop call reshow on it
     * before replacing or dropping it.
     */
    private PopupViewBase _currentDialog;
    /**
     * These subscriptions are made in onStart and cancelled and nulled in onStop, so each start
     * registers a fresh set.
     */
    private ITask<Void> _coreStateChangedHandler;
    private ITask<Void> _onPopupsChangedHandler;
    private ITask<Void> _onRestartHandler;
    private ITask<Void> _onRunIntent;
    /**
     * Set once checkPermissions finds a missing permission, cleared when all are granted. While
     * set, updateState returns early, so no screen change, service connect or pending token and
     * push is applied.
     */
    private boolean _waitPermissions = false;
    /**
     * Created by attachSettingsWatcher once the core is connected and cancelled in onStop; its
     * null check keeps one subscription per start.
     */
    private ITask<Void> _onCompanySettingsChanged;
    /**
     * Last seen orientation, compared in onConfigurationChanged to decide on a recreate.
     */
    int orientation = 0;
    /**
     * Maps each permission to its explanation string. The keys are what checkPermissions requests,
     * and all the values feed NeedPermissionsPopupView after a denial.
     */
    private final static Map<String, Integer> _permissions = new HashMap<>();
    private NavigationBanner navigationBanner;
    private CallStrip callStrip;
    static {
        _permissions.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permissions_location);
        _permissions.put(Manifest.permission.CALL_PHONE, R.string.permission_call_phone);
        // Below API 29 (Q) the storage write permission is requested too; from Q on it is left
        // out.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            _permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_write_storage);
        }
    }

    /**
     * Used when the manifest meta-data has no non-empty AuthScheme.
     */
    private static final String AUTH_SCHEME = "blackcoachdriver";
    private static final String AUTH_HOST = "auth";
    private static final String EXTRA_AUTH_TOKEN = "auth_token";
    /**
     * Marker extras are written onto an intent once it is consumed, so a later pass over the same
     * intent object, such as getIntent in onCreate after a recreate, skips it.
     */
    private static final String EXTRA_AUTH_HANDLED = "auth_handled";
    private static final String EXTRA_PUSH_HANDLED = "push_handled";

    /**
     * Static, so notifications are asked for at most once per process, even across recreated
     * activities.
     */
    private static boolean _notificationsAsked = false;

    // Retry delay for a theme change while the screen is busy.
    private static final long THEME_RETRY_MS = 10000;

    // Process-wide, so it outlives the activity that recreate() tears down: the night mode the last
    // theme recreate was done for, or -1.
    private static int sRecreatedForNight = -1;

    /**
     * Only the theme checks use this main-thread handler; every scheduling path removes
     * _themeCheck first, so at most one check is queued.
     */
    private final Handler _themeHandler = new Handler(Looper.getMainLooper());
    private final Runnable _themeCheck = this::checkTheme;

    // The night mode the activity's context was built with.
    private boolean _builtNight;

    // Whether the activity is between onResume and onPause.
    private boolean _resumed;

    // A theme recreate is postponed until the screen is no longer busy.
    private boolean _themeWaiting;

    // A finger is on the screen.
    private boolean _touching;

    /**
     * _resumed is set before checkTheme, so themeBusy's focus test applies. The app overlay is
     * hidden while this screen is in front, then call state and the push token are refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();

        _resumed = true;
        checkTheme();
        TaxiSoftApp.getApp(this).overlay().hide();
        IncomingCalls.sayIfMissedWithoutNotifications(this);
        CallTransport.refresh(this);
        TaxiSoftApp.getApp(this).resendPushToken("foreground");
    }

    /**
     * The overlay is shown again once the activity leaves the foreground; with _resumed false,
     * themeBusy no longer counts lost focus as busy.
     */
    @Override
    public void onPause() {
        super.onPause();
        _resumed = false;
        TaxiSoftApp.getApp(this).overlay().show(true);
    }

    /**
     * Callback for showIntent, given the result code and data of the started activity.
     */
    public interface IOnActivityResult {
        void onResult(int resultCode, Intent data);
    }

    private IOnActivityResult pendingActivityResult;

    /**
     * Starts the intent under request code 155 and keeps only the latest callback; a second call
     * before the first result arrives replaces it.
     */
    public void showIntent(Intent intent, IOnActivityResult callback) {
        pendingActivityResult = callback;
        startActivityForResult(intent, 155);
    }

    /**
     * Dispatches by request code. 0x1F4 is a payment result turned into a PaymentInfo,
     * AR_PERMISSIONS is the return from the app settings screen, and 155 goes to the showIntent
     * callback; anything else goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (0x1F4 == requestCode) {

            if (Activity.RESULT_OK == resultCode) {

                try {
                    logger.debug("Dump ibox result");
                    // A null data or extras bundle throws here and lands in the catch, which
                    // cancels the payment with a data error.
                    Bundle bundle = data.getExtras();
                    for(String key: bundle.keySet()) {
                        Object value = bundle.get(key);
                        logger.debug("%s %s (%s)", key, String.valueOf(value), value == null ? "null" : value.getClass().getName());
                    }
                    int orderId;
                    String product = data.getStringExtra("Product");
                    // Without a Product extra the payment is tied to the current order, and only
                    // if that order has reached the Payment state or later; otherwise it is
                    // cancelled with a data error.
                    if (null == product) {
                        ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
                        if (null == order) {
                            TaxiSoftApp.getApp(this).cancelPaymentCallback(getResources().getString(R.string.response_data_error));
                            return;
                        }
                        if (!order.getState().isGreatOrEquals(OrderState.Payment)) {
                            TaxiSoftApp.getApp(this).cancelPaymentCallback(getResources().getString(R.string.response_data_error));
                            return;
                        }
                        orderId = order.getId();
                    } else {
                        // Product holds the order id: "1234" gives order 1234, while "abc" parses
                        // to the -1 default and cancels.
                        orderId = TryParsers.parseInt(product, -1);
                        if (-1 == orderId) {
                            TaxiSoftApp.getApp(this).cancelPaymentCallback(getResources().getString(R.string.response_data_error));
                            return;
                        }
                    }
                    PaymentInfo paymentInfo = new PaymentInfo(orderId);

                    // Created arrives in milliseconds and is stored in whole seconds, so 5999
                    // becomes 5; a missing extra gives 0.
                    paymentInfo.setCreated((int) (data.getLongExtra("Created", 0) / 1000));
                    paymentInfo.setAmount(data.getDoubleExtra("Amount", 0));
                    paymentInfo.setNumber(data.getStringExtra("TransactionId"));
                    paymentInfo.setApproval(data.getStringExtra("ApprovalCode"));
                    paymentInfo.setPan(data.getStringExtra("PAN"));
                    TaxiSoftApp.getApp(this).onPaymentCallback(paymentInfo);
                } catch (Exception e) {
                    logger.error(e, "Process ibox callback error");
                    TaxiSoftApp.getApp(this).cancelPaymentCallback(getResources().getString(R.string.response_data_error));
                }
            } else {
                // Any result other than RESULT_OK, including backing out, cancels with the
                // payment-canceled message.
                TaxiSoftApp.getApp(this).cancelPaymentCallback(getResources().getString(R.string.payment_canceled));
            }
        } else if (TaxiSoftApp.AR_PERMISSIONS == requestCode) {
            // Returning from the app details screen re-runs the permission check; if everything is
            // granted now, the flow continues in updateState.
            checkPermissionsAndNext();
        } else if (requestCode == 155 && pendingActivityResult != null) {
            pendingActivityResult.onResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Records the night mode the base context was built with, before any resources are read;
        // checkTheme compares against it for the rest of this instance.
        _builtNight = UiTheme.night(base);
        UiScale.apply(this, base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Resolve the theme before super.onCreate also inflates our layouts.
        Ui.apply(this);
        // A mismatch between the requested and the applied night mode is only logged here; the
        // decision to recreate is left to checkTheme.
        if (UiTheme.enabled(this)) {
            if (Ui.DARK != _builtNight) {
                logger.warning("theme: asked night=%b, the phone applied night=%b", _builtNight, Ui.DARK);
            }
        }

        super.onCreate(savedInstanceState);

        // super.onCreate restores the fragments of the destroyed activity; drop them while there is no core.
        if (savedInstanceState != null)
            dropScreensWithoutCore();
        PhotoRequests.install(this, this::openPhotoProfile);
        TaxiSoftApp.getApp(this).applyThemeSettings(this);
        TaxiSoftApp.getApp(this).overlay().setupActivity(this);
        EdgeToEdge.enable(this);
        // With the app theme enabled, the bar icons and the window background follow Ui's colours,
        // so no default background shows under the edge-to-edge content.
        if (UiTheme.enabled(this)) {
            Ui.barIcons(getWindow());
            getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        }
        // requestWindowFeature must run before setContentView adds content, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        orientation = getResources().getConfiguration().orientation;

        // The result is ignored. A missing permission sets _waitPermissions, and the grant path
        // later resumes through updateState.
        checkPermissions();

        // Capture push intent early and handle notification-tap deep links
        handlePushIntent(getIntent());
        // Each handler parks what it finds on the app, so running before the layout exists is
        // fine; a target is opened now only if the main state is already reached.
        handleAuthIntent(getIntent());
        handleSheetPreview(getIntent());
        handleStepIntent(getIntent());
        handleDriveSim(getIntent());

        setContentView(R.layout.act_main);

        // Keep the layout's own padding and add the system insets.
        View rootView = findViewById(R.id.rootView);
        // The layout paddings are captured once, outside the listener, so repeated inset passes
        // add to the layout values instead of piling up.
        if (rootView != null) {
            int left = rootView.getPaddingLeft();
            int top = rootView.getPaddingTop();
            int right = rootView.getPaddingRight();
            int bottom = rootView.getPaddingBottom();
            // The display cutout and the gesture insets count as well as the system bars.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, win) -> {
                Insets bars = win.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cut = win.getInsets(WindowInsetsCompat.Type.displayCutout());
                Insets gestures = win.getInsets(WindowInsetsCompat.Type.systemGestures());
                // Each side takes the largest inset. With a 24px status bar, an 80px cutout and no
                // top gesture area, the top padding becomes the layout top plus 80.
                v.setPadding(left + Math.max(bars.left, cut.left),
                        top + Math.max(bars.top, Math.max(cut.top, gestures.top)),
                        right + Math.max(bars.right, cut.right),
                        bottom + Math.max(bars.bottom, Math.max(cut.bottom, gestures.bottom)));
                // Returning the insets unconsumed lets child views still receive them.
                return win;
            });
            // Asks for an inset pass now, so the listener runs even if insets were dispatched
            // before it was set.
            ViewCompat.requestApplyInsets(rootView);
            // The navigation banner needs a RelativeLayout root. The call strip below is attached
            // whatever findViewById returned.
            if (rootView instanceof RelativeLayout) {
                navigationBanner = NavigationBanner.attach(this, (RelativeLayout) rootView,
                        findViewById(R.id.act_main_frame));
            }
        }
        callStrip = CallStrip.attach(this, rootView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so later getIntent calls see this intent; the same handlers as in
        // onCreate then run on it.
        setIntent(intent);
        handlePushIntent(intent);
        handleAuthIntent(intent);
        handleSheetPreview(intent);
        handleStepIntent(intent);
        handleDriveSim(intent);
    }

    // A navigation step requested from outside: hand it to the home sheet and show the map.
    private void handleStepIntent(Intent intent) {
        // A missing intent or extra gives 0, and any value of 0 or less is ignored. The extra is
        // removed so another pass over the intent does not request the step again.
        long serverId = intent == null ? 0 : intent.getLongExtra("rf.taxisoft.driver.navigation.STEP_RUN", 0);
        if (serverId <= 0)
            return;
        intent.removeExtra("rf.taxisoft.driver.navigation.STEP_RUN");
        HomeSheet.requestStep(serverId);
        try {
            TaxiSoftApp.getApp(this).getMainNavigationController().showHomeMap();
        } catch (RuntimeException e) {
            // No core yet; the requested step stays pending.
        }
    }

    /**
     * The auth link scheme from the "AuthScheme" manifest meta-data, or the default one.
     */
    private String authScheme() {
        try {
            android.content.pm.ApplicationInfo info = getPackageManager().getApplicationInfo(
                    getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String scheme = meta != null ? meta.getString("AuthScheme") : null;
            // A null meta-data bundle, a missing key or an empty value all fall back to the
            // default scheme.
            return scheme == null || scheme.isEmpty() ? AUTH_SCHEME : scheme;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return AUTH_SCHEME;
        }
    }

    // Handles login links of the form <scheme>://auth?token=... or an auth_token extra.
    private void handleAuthIntent(Intent intent) {
        if (intent == null)
            return;

        if (intent.getBooleanExtra(EXTRA_AUTH_HANDLED, false))
            return;

        Uri data = intent.getData();
        String token = null;
        // The link counts only when both scheme and host match. Otherwise, or with a blank token
        // parameter, the auth_token extra is tried.
        if (data != null && authScheme().equals(data.getScheme()) &&
                AUTH_HOST.equals(data.getHost())) {
            token = data.getQueryParameter("token");
        }

        if (token == null || token.trim().isEmpty()) {
            token = intent.getStringExtra(EXTRA_AUTH_TOKEN);
        }

        if (token == null || token.trim().isEmpty())
            return;

        // The intent is marked handled and the token extra removed before use, so one intent
        // applies its token at most once.
        intent.putExtra(EXTRA_AUTH_HANDLED, true);
        intent.removeExtra(EXTRA_AUTH_TOKEN);

        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        // The token is parked on the app; if it is not applied below, updateState applies it once
        // permissions are granted and the service is connected.
        app.setPendingAuthToken(token);
        logger.debug("auth intent: token login requested, state=%d", app.getCoreState());

        // Apply the token now unless permissions are pending or the service is not connected.
        if (!_waitPermissions && app.getCoreState() != TaxiSoftApp.CORE_STATE_NOT_CONNECTED) {
            app.applyPendingAuthToken();
        }
    }

    // Intentionally empty.
    private void handleDriveSim(Intent intent) {
    }

    // Intentionally empty.
    private void handleSheetPreview(Intent intent) {
    }

    // Asks for POST_NOTIFICATIONS once per process.
    private void requestNotificationsPermissionOnce() {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission. It is also held back while
        // the main permission request is pending, and skipped when posting is already allowed.
        if (android.os.Build.VERSION.SDK_INT < 33 || _notificationsAsked || _waitPermissions)
            return;
        if (PushNotifier.canPost(this))
            return;
        // Set before the request, so even a request that throws is not retried in this process.
        _notificationsAsked = true;
        try {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, TaxiSoftApp.AR_NOTIFICATIONS);
        } catch (Exception e) {
            logger.error(e, "request notifications permission");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkTheme();
        // An orientation change recreates the activity, unless the core state is 20 or 30 and the
        // support screen is showing.
        if (newConfig.orientation != this.orientation) {
            Toast.makeText(this, "Changed", Toast.LENGTH_SHORT).show();
            int st = TaxiSoftApp.getApp(this).getCoreState();
            if ((20 == st || 30 == st) && TaxiSoftApp.getApp(this).getMainNavigationController().isShowSupport()) {
                //do nothing
            } else {
                recreate();
            }
        }
        // Updated after the comparison, so the next change is compared with this one.
        this.orientation = newConfig.orientation;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Each event goes to the touch counter first when one is configured.
        if (_touchCounter != null) {
            _touchCounter.dispatchTouchEvent(e);
        }
        // _touching feeds themeBusy. A second finger lifting (ACTION_POINTER_UP) does not clear
        // it; only the last finger up or a cancel does.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _touching = false;
                break;
        }
        return super.dispatchTouchEvent(e);
    }

    // Recreates the activity when the night mode no longer matches the one it was built with,
    // postponed while the screen is busy and done at most once per change.
    private void checkTheme() {
        // Clears any queued check and the waiting flag first, so each entry starts fresh and only
        // one check stays queued.
        _themeHandler.removeCallbacks(_themeCheck);
        _themeWaiting = false;

        if (isFinishing())
            return;
        boolean night = UiTheme.night(this);
        if (night == _builtNight) {
            // The modes match, so the guard resets and a later change may recreate again.
            sRecreatedForNight = -1;
        } else if (sRecreatedForNight == (night ? 1 : 0)) {
            // Already recreated for this night mode and it still does not match: do not loop.
            logger.warning("theme: night=%b again after a recreate for it, not recreating", night);
        } else if (_themeWaiting = themeBusy()) {
            _themeHandler.postDelayed(_themeCheck, THEME_RETRY_MS);
            return;
        } else {
            logger.debug("theme: night=%b, recreate", night);
            // Stored before recreate, so the new instance, which shares this static, can detect a
            // loop.
            sRecreatedForNight = night ? 1 : 0;
            recreate();
            return;
        }

        // Check again when the theme is due to change next.
        long next = UiTheme.nextCheck(this);
        if (next > 0)
            _themeHandler.postDelayed(_themeCheck, Math.max(1000, next - System.currentTimeMillis() + 1000));
    }

    // A postponed theme check runs soon after the window gets its focus back.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only when a busy postponement is pending and the activity is resumed; the pending
        // 10-second retry is replaced by one 400 ms away.
        if (hasFocus && _resumed && _themeWaiting) {
            _themeHandler.removeCallbacks(_themeCheck);
            _themeHandler.postDelayed(_themeCheck, 400);
        }
    }

    /**
     * Busy means a recreate would interrupt the driver: a finger down, lost window focus while
     * resumed, an app popup, or, in the main state, an order that is not a waiting preorder or a
     * screen showing the current order, an offer or one that holds the theme.
     */
    private boolean themeBusy() {
        if (_touching)
            return true;
        // Focus, not visibility: a popup or a dialog over the window takes its focus.
        if (_resumed && !hasWindowFocus())
            return true;
        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        if (app.getPopup() != null)
            return true;
        // The auth and approval screens are busy only through the touch, focus and popup checks
        // above.
        if (!isMainState(app.getCoreState()))
            return false;
        // A missing core makes the navigation calls throw; that counts as not busy.
        try {
            ActiveOrder order = app.getCurrentOrder().getValue();
            if (order != null && !Preorder.waiting(app, order))
                return true;
            MainNavigationController nav = app.getMainNavigationController();
            return nav != null
                    && (nav.isShowCurrentOrder() || nav.isShowOrderOffer() || nav.currentHoldsTheme());
        } catch (RuntimeException e) {
            // No core.
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches what onCreate attached and removes the photo request hook installed there.
        if (navigationBanner != null)
            navigationBanner.detach();
        if (callStrip != null)
            callStrip.detach();
        PhotoRequests.uninstall(this);
        super.onDestroy();
    }

    // Opens the profile for a photo request once the main screen is up.
    private void openPhotoProfile() {
        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        // Ignored until permissions are granted and the main screen is up; when a request is still
        // pending then, updateState calls this again.
        if (_waitPermissions || !isMainState(app.getCoreState()))
            return;
        MainNavigationController nav = app.getMainNavigationController();
        // When the photo screen is already open, it is left as it is.
        if (nav != null && !nav.isShowPhotoScreen())
            nav.showLk();
    }

    // Undoes what onStart set up.
    @Override
    public void onStop() {
        super.onStop();
        // A queued theme check is dropped while stopped; onResume's checkTheme schedules again.
        _themeHandler.removeCallbacks(_themeCheck);
        AppUpdate.get(this).onStop(this);
        TaxiSoftApp.getApp(this).setMainActivity(null);
        // reshow is called on the shown popup and the reference is dropped, so the next start's
        // updatePopups handles it afresh.
        if(null != _currentDialog){
            _currentDialog.reshow();
            _currentDialog = null;
        }
        if(null != _onRunIntent) {
            _onRunIntent.cancel();
            _onRunIntent = null;
        }
        if(null != _onRestartHandler) {
            _onRestartHandler.cancel();
            _onRestartHandler = null;
        }
        if(null != _onPopupsChangedHandler) {
            _onPopupsChangedHandler.cancel();
            _onPopupsChangedHandler = null;
        }
        if(null != _coreStateChangedHandler) {
            _coreStateChangedHandler.cancel();
            _coreStateChangedHandler = null;
        }
        if (null != _onCompanySettingsChanged) {
            _onCompanySettingsChanged.cancel();
            _onCompanySettingsChanged = null;
        }
        // If the core never got past the authorize stage, the service is stopped when the activity
        // stops.
        if (TaxiSoftApp.getApp(this).getCoreState() <= TaxiCore.STATE_NEED_AUTHORIZE) {
            TaxiSoftApp.getApp(this).stopService();
        }
    }

    @Override
    public void onStart() {
        // Runs before super.onStart, so fragments restored without a connected core are removed
        // before they start.
        dropScreensWithoutCore();
        super.onStart();
        TaxiSoftApp.getApp(this).setMainActivity(this);
        TaxiSoftApp.getApp(this).activityStarted();
        // NextOnUI runs each handler on the UI thread; the returned tasks are kept so onStop can
        // cancel them.
        _coreStateChangedHandler = TaxiSoftApp.getApp(this).getOnCoreStateChangedEvent().NextOnUI(new OnCoreStateChangedHandler());
        _onPopupsChangedHandler = TaxiSoftApp.getApp(this).getPopupsChangedEvent().NextOnUI(new OnPopupsChangedHandler());
        // The app's restart event recreates this activity.
        _onRestartHandler = TaxiSoftApp.getApp(this).getOnNeedRestart().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> result) throws Exception {
                MainActivity.this.recreate();
                return null;
            }
        });
        _onRunIntent = TaxiSoftApp.getApp(this).onRunIntent().NextOnUI(new TaskRunnable<TaskResult<Intent>, Void>() {
            @Override
            protected Void run(TaskResult<Intent> result) throws Exception {
                try {
                    // A failure to start the intent, such as no matching activity, is only logged.
                    MainActivity.this.startActivity(result.getResult());
                } catch (Exception e) {
                    logger.error(e, "onRunIntent");
                }
                return null;
            }
        });

        // The current state and popup are applied at once instead of waiting for the next event.
        updateState(TaxiSoftApp.getApp(this).getCoreState());
        updatePopups();
        AppUpdate.get(this).onStart(this);
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.act_main_frame);
        boolean handled = false;

        // A fragment that implements IBackHandler gets the first chance at the back press.
        if (f instanceof IBackHandler) {
            handled = ((IBackHandler) f).handleBack();
        }

        // If not handled by the fragment (or no fragment at all), allow default behaviour (such as finishing the Activity).
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than 24 and 25 (volume up and volume down) go to the superclass.
        if (25 != keyCode && 24 != keyCode) {
            return super.onKeyDown(keyCode, event);
        }
        // The volume keys always adjust the media stream.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Key 25 lowers and key 24 raises STREAM_MUSIC by one step, with the volume UI shown
            // (flag 1); returning true keeps the system from applying its own change.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, 25 == keyCode ? -1 : 1, 1);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == TaxiSoftApp.AR_PERMISSIONS) {
            // Granted only if every result is granted. An empty array, as an interrupted request
            // returns, counts as denied, so [GRANTED, DENIED] and [] both give false.
            boolean result = grantResults.length > 0;
            for (int i : grantResults) {
                result = result && i == PackageManager.PERMISSION_GRANTED;
            }
            if (result) {
                _waitPermissions = false;
                updateState(TaxiSoftApp.getApp(this).getCoreState());
            } else {
                // On a denial the popup lists the explanation of every permission in _permissions,
                // not only the denied ones. Cancel finishes the activity, try again re-runs the
                // check, and settings opens the app details screen, whose return onActivityResult
                // catches.
                TaxiSoftApp.getApp(this).addPopupView(new NeedPermissionsPopupView(_permissions.values().toArray(new Integer[0]),
                        new NeedPermissionsPopupView.IListener() {
                            @Override
                            public void onCancel() {
                                MainActivity.this.finish();
                            }

                            @Override
                            public void onTryAgain() {
                                MainActivity.this.checkPermissionsAndNext();
                            }

                            @Override
                            public void onSettings() {
                                final String myPackageName = getPackageName();
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + myPackageName));
                                startActivityForResult(intent, TaxiSoftApp.AR_PERMISSIONS);
                            }
                        }));
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void checkPermissionsAndNext() {
        // If something is still missing, checkPermissions has already started a new request or the
        // disclosure, and _waitPermissions stays set.
        if (checkPermissions()) {
            _waitPermissions = false;
            updateState(TaxiSoftApp.getApp(this).getCoreState());
        }
    }

    private boolean checkPermissions() {
        // Runtime permissions start at API 23; below that everything counts as granted.
        if (android.os.Build.VERSION.SDK_INT < 23)
            return true;
        List<String> permittedNeeded = new ArrayList<>();
        for (String s : _permissions.keySet()) {
            if (checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                permittedNeeded.add(s);
            }
        }
        if (permittedNeeded.isEmpty())
            return true;

        _waitPermissions = true;
        // The location disclosure comes before the system permission dialog.
        if (!_locationDisclosureShown && requiresLocationDisclosure(permittedNeeded)) {
            _pendingPermissions = permittedNeeded.toArray(new String[0]);
            showLocationDisclosure();
            return false;
        }
        requestPermissions(permittedNeeded.toArray(new String[0]), TaxiSoftApp.AR_PERMISSIONS);
        return false;
    }

    private boolean _locationDisclosureShown = false;
    private String[] _pendingPermissions;

    private boolean requiresLocationDisclosure(List<String> needed) {
        // Background location was introduced in API 29; below it the disclosure is moot.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return false;
        }
        for (String permission : needed) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                    || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
                    || Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    private void showLocationDisclosure() {
        // The dialog cannot be cancelled, so the only ways out are accept, which requests the
        // pending permissions, or decline, which finishes the activity.
        if (isFinishing()) return;
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.location_disclosure_title)
                .setMessage(R.string.location_disclosure_message)
                .setCancelable(false)
                .setPositiveButton(R.string.location_disclosure_positive, (dialog, which) -> {
                    _locationDisclosureShown = true;
                    String[] pending = _pendingPermissions;
                    if (pending != null) {
                        requestPermissions(pending, TaxiSoftApp.AR_PERMISSIONS);
                    }
                    _pendingPermissions = null;
                })
                .setNegativeButton(R.string.location_disclosure_negative, (dialog, which) -> {
                    _pendingPermissions = null;
                    _locationDisclosureShown = false;
                    finish();
                })
                .show();
    }

    private void attachSettingsWatcher() {
        // Subscribes to company settings changes and applies the current value at once, so the
        // touch counter matches the settings before the next change.
        if (_onCompanySettingsChanged != null) return; // already attached
        _onCompanySettingsChanged = TaxiSoftApp.getApp(this).getCompanySettings().getEvent().NextOnUI(new TaskRunnable<TaskResult<Settings>, Void>() {
            @Override
            protected Void run(TaskResult<Settings> result) throws Exception {
                applyCompanySettings(result.getResult());
                return null;
            }
        });
        // Sync with any current value.
        applyCompanySettings(TaxiSoftApp.getApp(this).getCompanySettings().getValue());
    }

    /**
     * Each call builds a new TouchCounter or clears it, so counts made under earlier settings are
     * dropped. A null setting, or any of period, count or lock time at 0, leaves no counter.
     */
    private void applyCompanySettings(Settings s) {
        if (s == null) {
            _touchCounter = null;
            return;
        }
        if (s.getTouchCounterPeriod() > 0 && s.getTouchCounterCount() > 0 && s.getTouchCounterLockTime() > 0) {
            _touchCounter = new TouchCounter(TaxiSoftApp.getApp(this), s.getTouchCounterPeriod(),
                    s.getTouchCounterCount(), s.getTouchCounterLockTime());
        } else {
            _touchCounter = null;
        }
    }

    private void updateState(int state) {
        logger.debug("updateState");
        // Nothing below runs until the permissions are granted; the grant paths call this method
        // again with the current state.
        if (_waitPermissions) {
            return;
        }

        if (TaxiSoftApp.CORE_STATE_NOT_CONNECTED == state) {
            TaxiSoftApp.getApp(this).connectService();
        }

        // Attach the watcher once the service is connected.
        if (TaxiSoftApp.CORE_STATE_NOT_CONNECTED != state) {
            // The watcher and a pending login token both wait for a connected core.
            attachSettingsWatcher();
        }

        // Apply a pending login token once the service is connected.
        if (TaxiSoftApp.CORE_STATE_NOT_CONNECTED != state && TaxiSoftApp.getApp(this).hasPendingAuthToken()) {
            TaxiSoftApp.getApp(this).applyPendingAuthToken();
        }

        // Up to STATE_TEST_AUTHORIZE the auth screen shows and keep-screen-on is cleared (setFlags
        // with 0 and the mask clears only that flag). STATE_NEED_APPROVE shows the camera, and any
        // other state shows the main view; both of those keep the screen on.
        if (state <= TaxiCore.STATE_TEST_AUTHORIZE) {
            getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            replace(AuthFragment.class);
        } else if (state == TaxiCore.STATE_NEED_APPROVE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            replace(CameraView.class);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // replace skips a class that is already the requested root, so repeated state events
            // do not rebuild the main view, while the steps below run on each of them.
            replace(MainView.class);
            // Open the screen a tapped push asked for.
            applyPendingPushTarget();
            // A pending photo request opens the profile.
            if (PhotoRequests.hasPending(this))
                openPhotoProfile();

            // Ask for notifications once the main screen is shown.
            requestNotificationsPermissionOnce();

            // Runs on every update that reaches the main branch.
            BackgroundWork.remindDaily(TaxiSoftApp.getApp(this));
        }
    }

    /**
     * The root screen class last passed to replace. A null value lets replace adopt a fragment the
     * system restored instead of creating one.
     */
    private Class<?> _requestedRootFragment = null;

    /*
     * Removes the restored fragments while the core is not connected.
     */
    private void dropScreensWithoutCore() {
        // With a connected core, restored screens are kept.
        if (TaxiSoftApp.getApp(this).getCoreState() != TaxiSoftApp.CORE_STATE_NOT_CONNECTED)
            return;
        List<Fragment> restored = getSupportFragmentManager().getFragments();
        if (restored.isEmpty())
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment f : restored) {
            ft.remove(f);
        }
        // Committed now, also after onSaveInstanceState, so later lookups already see the removal.
        ft.commitNowAllowingStateLoss();
        // The screen replace() remembers is gone now.
        _requestedRootFragment = null;
    }

    /** Shows a fragment of the given class as the root screen. */
    private <T extends Fragment> void replace(Class<T> fragmentClass) {
        try {
            // Classes are compared, not instances, so asking again for the current screen does
            // nothing.
            if (_requestedRootFragment != fragmentClass) {

                // A fragment in the frame that is not a FixedFragment makes the cast throw, and
                // the catch leaves the screen unchanged.
                FixedFragment existing = (FixedFragment) getSupportFragmentManager().findFragmentById(R.id.act_main_frame);

                // After a restore the system has already re-created the fragment; reuse it
                // instead of creating a new one.
                if (_requestedRootFragment == null && existing != null && existing.getClass() == fragmentClass) {
                    _requestedRootFragment = fragmentClass;   // lock onto it and stop
                    return;
                }

                // Recorded before commit, which runs later, so another call in the same pass
                // already sees the new request and is skipped.
                _requestedRootFragment = fragmentClass;

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // newInstance needs a public no-argument constructor on the fragment class.
                Fragment fr = fragmentClass.newInstance();
                ft.replace(R.id.act_main_frame, fr);
                ft.commit();
            }
        } catch (Exception e) {
        }
    }

    private void updatePopups() {
        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        PopupViewBase popupView = app.getPopup();
        logger.debug("Show popup : %s", popupView == null ? "null" : popupView.getClass().getCanonicalName());
        // With no popup, _currentDialog stays as it was. Otherwise the previous popup gets reshow
        // and the new one shows its dialog, or gets reshow itself when showDialog returns null.
        if(null != popupView) {
            try {
                if(null != _currentDialog) {
                    _currentDialog.reshow();
                }
                Dialog dialog;
                _currentDialog = popupView;
                if(null != (dialog = popupView.showDialog(app, this))) {
                    dialog.show();
                } else
                    popupView.reshow();
            } catch (Exception e) {
                logger.error(e, "Show dialog error");
            }
        }
    }

    private static boolean isMainState(int state) {
        // True for every state past STATE_TEST_AUTHORIZE except STATE_NEED_APPROVE, the same split
        // as updateState's main view branch.
        return state > TaxiCore.STATE_TEST_AUTHORIZE && state != TaxiCore.STATE_NEED_APPROVE;
    }

    // Reads the navigation target of a tapped push from the intent extras, once per intent.
    private void handlePushIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || extras.getBoolean(EXTRA_PUSH_HANDLED, false))
            return;

        // PushNavigation works on string values.
        Map<String, String> push = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            Object v = extras.get(key);
            // Each non-null extra becomes its string form, so an Integer 42 becomes "42"; null
            // values are skipped.
            if (v != null)
                push.put(key, String.valueOf(v));
        }
        PushNavigation.Target target = PushNavigation.targetOf(push);
        logger.debug("push intent target=%s trip=%s", target, PushNavigation.tripId(push));
        if (target == PushNavigation.Target.NONE)
            return;
        // Marked only when a target was found, so an intent without one is scanned again on a
        // later pass.
        intent.putExtra(EXTRA_PUSH_HANDLED, true);

        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        // Parked on the app; updateState's main branch opens it if it cannot be opened now.
        app.setPendingPushTarget(target);
        if (target == PushNavigation.Target.CHAT)
            app.setPendingChatRoom(PushNavigation.chatRoom(push));
        // If the main screen is already up, open the target now.
        if (!_waitPermissions && isMainState(app.getCoreState()))
            applyPendingPushTarget();
    }

    // Takes the pending push target and opens its screen.
    private void applyPendingPushTarget() {
        // TRIPS opens the order list and CHAT opens the chat room parked alongside it; any other
        // target opens nothing here.
        PushNavigation.Target t = TaxiSoftApp.getApp(this).takePendingPushTarget();
        if (t == PushNavigation.Target.TRIPS)
            TaxiSoftApp.getApp(this).getMainNavigationController().showOrders2();
        else if (t == PushNavigation.Target.CHAT)
            TaxiSoftApp.getApp(this).getMainNavigationController()
                    .showChat(TaxiSoftApp.getApp(this).takePendingChatRoom());
    }

    /**
     * Passes each new core state to updateState; onStart subscribes it to run on the UI thread.
     */
    class OnCoreStateChangedHandler extends TaskRunnable<TaskResult<Integer>, Void> {
        @Override
        protected Void run(TaskResult<Integer> result) throws Exception {
            MainActivity.this.updateState(result.getResult().intValue());
            return null;
        }
    }

    /**
     * Re-runs updatePopups whenever the app reports a change in its popups.
     */
    class OnPopupsChangedHandler extends TaskRunnable<TaskResult<Void>, Void> {
        @Override
        protected Void run(TaskResult<Void> result) throws Exception {
            MainActivity.this.updatePopups();
            return null;
        }
    }
}
