/*
 * Serves as the process-wide hub between the driver screens and the background taxi core.
 * connectService starts and binds TaxiCoreService, and the binder's core goes through setCore and
 * attachCore, which subscribe to its events. Those events become popups on a shared stack,
 * navigation calls, notices and re-raised state changes; detachCore cancels the subscriptions.
 * Most public methods hand straight on to the bound core and throw IllegalStateException while
 * none is bound. The class also saves sign-in data, reacts to server-ended sessions, keeps the FCM
 * push token registered, restarts after crashes and drives card payments through external apps.
 */
package rf.taxisoft.driver.android_base;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.sozv.chatkit.call.SozvTenantCall;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.chats.CallTransport;
import rf.taxisoft.driver.android_base.chats.ClientCall;
import rf.taxisoft.driver.android_base.chats.NativeCallStartActivity;
import rf.taxisoft.driver.android_base.controls.ClickBehavior;
import rf.taxisoft.driver.android_base.controls.UiLanguage;
import rf.taxisoft.driver.android_base.core.AccountTransaction;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.Address;
import rf.taxisoft.driver.android_base.core.AddressTag;
import rf.taxisoft.driver.android_base.core.ApproveState;
import rf.taxisoft.driver.android_base.core.ArrivalTime;
import rf.taxisoft.driver.android_base.core.AutoLogin;
import rf.taxisoft.driver.android_base.core.CancelReason;
import rf.taxisoft.driver.android_base.core.CoreError;
import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.GeoArea;
import rf.taxisoft.driver.android_base.core.GeoZone;
import rf.taxisoft.driver.android_base.core.ITaxiCorePrensenter;
import rf.taxisoft.driver.android_base.core.LocalSettings;
import rf.taxisoft.driver.android_base.core.LocationService;
import rf.taxisoft.driver.android_base.core.Logger.FileLogger;
import rf.taxisoft.driver.android_base.core.Logger.LogRedactor;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.Message;
import rf.taxisoft.driver.android_base.core.NewOrder;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.PaymentInfo;
import rf.taxisoft.driver.android_base.core.Question;
import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.StaticConfig;
import rf.taxisoft.driver.android_base.core.TaxiCore;
import rf.taxisoft.driver.android_base.core.TaxiCoreService;
import rf.taxisoft.driver.android_base.core.Workday;
import rf.taxisoft.driver.android_base.core.ZoneStatistic;
import rf.taxisoft.driver.android_base.core.net.NetErrors;
import rf.taxisoft.driver.android_base.core.net.ServerException;
import rf.taxisoft.driver.android_base.core.net.commands.AccountBalanceResponse;
import rf.taxisoft.driver.android_base.core.net.commands.DriverOptionsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.ReferralsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.TodayStatisticsResponse;
import rf.taxisoft.driver.android_base.core.tasks.Event;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskFactory;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.SoundManager;
import rf.taxisoft.driver.android_base.core.utils.StateChangedArg;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;
import rf.taxisoft.driver.android_base.order.OrderGuidance;
import rf.taxisoft.driver.android_base.order.OrderMessages;
import rf.taxisoft.driver.android_base.order.OrderOfferPopup;
import rf.taxisoft.driver.android_base.push.MessageNotice;
import rf.taxisoft.driver.android_base.push.PushNavigation;
import rf.taxisoft.driver.android_base.push.PushNotifier;
import rf.taxisoft.driver.android_base.push.PushTokenCheck;
import rf.taxisoft.driver.android_base.shifts.SessionEnd;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.shifts.ShiftNotices;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.shifts.WorkerCapabilities;
import rf.taxisoft.driver.android_base.utils.WebWarmUpManager;
import rf.taxisoft.driver.android_base.views.ApproveEnterPopupView;
import rf.taxisoft.driver.android_base.views.AutoNavOfferPopup;
import rf.taxisoft.driver.android_base.views.EnableGPSPopupView;
import rf.taxisoft.driver.android_base.views.ErrorPopupView;
import rf.taxisoft.driver.android_base.views.ISuccesPayListener;
import rf.taxisoft.driver.android_base.views.MessageInputPopupView;
import rf.taxisoft.driver.android_base.views.MessagePopupView;
import rf.taxisoft.driver.android_base.views.NewOrderPopupView;
import rf.taxisoft.driver.android_base.views.OrderAssignedView;
import rf.taxisoft.driver.android_base.views.QuestionPopupView;
import rf.taxisoft.driver.android_base.views.SelectArrivalTimeView;
import rf.taxisoft.driver.android_base.views.SelectCancelReasonView;
import rf.taxisoft.driver.android_base.views.SelectLocationPopup;
import rf.taxisoft.driver.android_base.views.SelectView;
import rf.taxisoft.driver.android_base.views.ServerQuestionPopup;
import rf.taxisoft.driver.android_base.views.WaitApprovePopupView;
import rf.taxisoft.driver.android_base.views.WaitCallbackPopupView;

public class TaxiSoftApp extends Application {

    /**
     * Returned by getCoreState while no core is bound. detachCore also raises it through the state
     * event, so screens can tell "no service" apart from the core's own states.
     */
    public static final int CORE_STATE_NOT_CONNECTED = -1;

    private static final Logger logger = Logger.getForCurrentClass();
    public Address Address;
    public boolean handledAfterCrash;

    /**
     * Receives the binder of TaxiCoreService. Only a binder that implements ITaxiCorePrensenter
     * yields a core. Each branch ends by clearing _serviceStarting, so a later connectService call
     * can try to start and bind again.
     */
    class TaxiServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.debug("onServiceConnected");

            if (service instanceof ITaxiCorePrensenter) {
                ITaxiCorePrensenter presenter = (ITaxiCorePrensenter) service;

                if (null != presenter) {
                    TaxiCore core = presenter.getCore();
                    // A binder without a core leaves _core unchanged. Calls guarded by checkCore
                    // then log, or throw IllegalStateException.
                    if (null == core) {
                        logger.error("Service binder return null");
                        _serviceStarting = false;
                        return;
                    }

                    // setCore cancels the previous core's subscriptions before it subscribes to
                    // this one, so handlers never hear two cores at once.
                    setCore(core);

                    _serviceStarting = false;
                    return;
                }
            } else {
                logger.error("Service binder is not instance of ITaxiCorePrensenter");
                _serviceStarting = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.debug("onServiceDisconnected");

            // Dropping the core makes detachCore cancel every stored subscription and raise
            // CORE_STATE_NOT_CONNECTED to listeners of getOnCoreStateChangedEvent.
            setCore(null);

            _serviceStarting = false;
        }
    }

    /**
     * Subscribed with Next rather than NextOnUI, so it runs on whatever thread raises the core's
     * state event; any UI work is posted through TaskFactory.RunOnUI. After its own handling it
     * re-raises the new state on _onCoreStateChanged for the screens.
     */
    class OnCoreStateChangedHandler extends TaskRunnable<TaskResult<StateChangedArg>, Void> {
        @Override
        protected Void run(TaskResult<StateChangedArg> result) throws Exception {
            switch (result.getResult().getCurrent()) {
                case TaxiCore.STATE_NEED_AUTHORIZE:
                    if (workerServices != null) workerServices.reset();

                    // A requested logout also lands here, so it is kept apart from
                    // a drop to offline that nobody asked for.
                    boolean logoutRequested = _logoutRequested;
                    // The flag is consumed here, so a logout request covers only the first drop to
                    // STATE_NEED_AUTHORIZE that follows it.
                    _logoutRequested = false;

                    // A working session that dropped to offline without a logout request
                    // is treated as ended by the server: the saved sign-in is forgotten.
                    if (!logoutRequested && result.getResult().getPrevious() > TaxiCore.STATE_TEST_AUTHORIZE) {
                        // The check above treats any previous state above STATE_TEST_AUTHORIZE as
                        // a live session; onSessionEndedByServer and applyPendingAuthToken use the
                        // same comparison.
                        _sessionEndedNotice = true;
                        forgetSavedSignIn();
                    }

                    // The flag may also come from onSessionEndedByServer. Trace: the server ends
                    // the session while the driver is online, so that method sets the flag,
                    // forgets the token sign-in and calls logout. The core then drops here with
                    // logoutRequested true, and the branch above is skipped. The flag still picks
                    // this path: navigation is reset and the notice shown, and
                    // showSessionEndedNotice clears the flag so the notice appears once.
                    if (_sessionEndedNotice) {
                        TaskFactory.RunOnUI(new TaskRunnable<Void, Void>() {
                            @Override
                            protected Void run(Void param) {
                                _mainNavigationController.resetState();
                                showSessionEndedNotice();
                                return null;
                            }
                        });
                    } else if (result.getResult().getPrevious() == TaxiCore.STATE_TEST_AUTHORIZE) {
                        // A failed login attempt: the server's reason is shown, if it gave one.
                        if (_core != null) {
                            // Only a drop straight out of STATE_TEST_AUTHORIZE reaches this
                            // branch: an authorization attempt that ended offline.
                            String authError = _core.getLastAuthError();
                            // With a null or empty server reason nothing is shown, and unlike the
                            // other branches navigation is not reset.
                            if (authError != null && !authError.isEmpty()) {
                                showError(getString(R.string.error_title_login), authError);
                            }
                        }
                    } else {
                        // Any other drop, such as one requested by logout, only returns navigation
                        // to its starting state, with no notice.
                        TaskFactory.RunOnUI(new TaskRunnable<Void, Void>() {
                            @Override
                            protected Void run(Void param) throws Exception {
                                _mainNavigationController.resetState();
                                return null;
                            }
                        });
                    }
                    break;
                case TaxiCore.STATE_AUTHORIZED_ONLINE:
                    // Errors of an earlier failed login are no longer relevant.
                    dropLoginErrors();
                    // Coming from STATE_TEST_AUTHORIZE marks a fresh login, not a reconnect. Only
                    // then are the stored session-end record and any session-ended notice cleared.
                    if (result.getResult().getPrevious() == TaxiCore.STATE_TEST_AUTHORIZE) {
                        SessionEnd.clear();
                        dropSessionEndedNotice();
                    }
                    // The shared worker capabilities are refreshed on every entry to the online
                    // state, including reconnects.
                    if (workerServices != null)
                        workerServices.refresh(false);
                    // Pre-login fields become the confirmed login and password only after a
                    // successful login, so credentials that failed are never copied into the
                    // confirmed settings.
                    if (result.getResult().getPrevious() == TaxiCore.STATE_TEST_AUTHORIZE)
                        saveLoginAndPass();
                    // Attempt 0 lets sendPushTokenForSession first replace the token on the first
                    // login of an installation.
                    sendPushTokenForSession(0);
                    // The reason passed to CallTransport tells a fresh login ("login") from a
                    // restored session ("session").
                    CallTransport.refreshNow(TaxiSoftApp.this,
                            result.getResult().getPrevious() == TaxiCore.STATE_TEST_AUTHORIZE ? "login" : "session");
                    break;
                case TaxiCore.STATE_NEED_APPROVE:
                    // With null, runApprove reads the core's current approve state itself.
                    runApprove(null);
                    break;
                default:
                    break;
            }

            // Raised for every state, including those the switch ignores, after the branches above
            // have queued their work.
            _onCoreStateChanged.raise(result.getResult().getCurrent());
            return null;
        }
    }

    /**
     * Guards connectService against a second startService/bindService while one bind is still
     * pending. It is cleared by the connection callbacks and by a failed connect.
     */
    private boolean _serviceStarting = false;
    private TaxiCore _core;
    /**
     * Screen-facing copy of the core state: attachCore raises the core's state at once, this
     * handler raises each change, and detachCore raises CORE_STATE_NOT_CONNECTED.
     */
    private Event<Integer> _onCoreStateChanged = new Event<Integer>();

    /**
     * Each subscription handle is kept so that detachCore can cancel it when the core goes away or
     * is replaced.
     */
    private ITask<Void> _onOrderAssignHandler;
    private ITask<Void> _onCurrentOrderChangedHandler;
    private ITask<Void> _onCoreStateChangedHandler;
    private ITask<Void> _onCoreErrorHandler;
    private ITask<Void> _onNewOrderHandler;
    private ITask<Void> _onNewMessageHandler;
    private ITask<Void> _onApproveStateChangedHandler;
    private ITask<Void> _onCompanySettingsChangedHandler;
    private ITask<Void> _onGPSNoProvidedErrorHandler;
    private ITask<Void> _onNewMyOrderHandler;
    private ITask<Void> _onQuestionHandler;
    /**
     * _onNeedRestart is raised by restartViews, _popupsChanged on every change to the popup stack,
     * and _onRunIntent carries intents for the main activity to start.
     */
    private Event<Void> _onNeedRestart = new Event<>(true);
    private Event<Void> _popupsChanged = new Event<>(true);
    private Event<Intent> _onRunIntent = new Event<>(true);

    /**
     * Popups waiting to be shown; getPopup returns the top one. dismissDialog may remove one from
     * anywhere in the stack. It is a plain Stack, shared by the UI thread and any core-thread
     * handler that adds popups.
     */
    private Stack<PopupViewBase> _popups = new Stack<PopupViewBase>();
    /**
     * Waiting popups of card payments, keyed by order id, kept until onPaymentCallback or
     * cancelPaymentCallback takes them out. SparseArray keeps the keys sorted.
     */
    private SparseArray<WaitCallbackPopupView> _waitCallbacks = new SparseArray<>();

    /**
     * Mirrors whether setMainActivity holds an activity. When false, forced popups open
     * PopupActivity instead and runIntent drops intents.
     */
    private boolean _hasMainActivity = false;
    private MainActivity _mainActivity = null;
    /**
     * Set while an external payment app is in front, so forced popups do not start PopupActivity
     * over it. It is cleared by a payment callback, a cancel, or a failed start.
     */
    private boolean _popupActivityDisabled = false;
    private OverlayHelper _overlay = null;
    private Intent _serviceIntent;
    private ServiceConnection _serviceConnection;

    /**
     * The last current order seen by the current-order handler, used to tell a newly assigned
     * order from a state change of the same order. Both are reset before each authorization.
     */
    private int _lastOrderId = 0;
    private OrderState _lastOrderState;
    /**
     * Defaults, which onCreate replaces with the DayTheme and NightTheme manifest meta-data when
     * present.
     */
    private int _dayTheme = R.style.AppTheme_Day;
    private int _nightTheme = R.style.AppTheme_Night;

    private MainNavigationController _mainNavigationController;

    /**
     * Set by push, chat or deep-link entry points and consumed once by takePendingChatRoom,
     * takePendingPushTarget and applyPendingAuthToken.
     */
    private String _pendingChatRoom;
    private PushNavigation.Target _pendingPushTarget = PushNavigation.Target.NONE;
    private String _pendingAuthToken = null;
    // One instance is shared by every screen.
    private volatile WorkerCapabilities workerServices;
    /**
     * Set when the server ended the session and cleared by showSessionEndedNotice or
     * dropSessionEndedNotice. It is volatile because the core-thread state handler and UI-thread
     * code both read and write it.
     */
    private volatile boolean _sessionEndedNotice;
    /**
     * Set by logout just before the core is told, and consumed by the next STATE_NEED_AUTHORIZE in
     * OnCoreStateChangedHandler.
     */
    private volatile boolean _logoutRequested;
    /**
     * Created lazily on the first server check in resendPushToken and reused afterwards.
     */
    private ShiftsApi sessionApi;
    /**
     * One main-looper handler carries both the FCM retries and the periodic keeper.
     * schedulePushTokenKeeper removes only pushTokenKeeper, so retry lambdas posted here stay
     * queued.
     */
    private final Handler pushTokenRetry = new Handler(Looper.getMainLooper());
    /**
     * Passes the reason "periodic", the only reason that bypasses the PUSH_TOKEN_MIN_GAP_MS
     * throttle in resendPushToken.
     */
    private final Runnable pushTokenKeeper = () -> resendPushToken("periodic");

    // Delay of the next token check after the token went out to the session.
    static final long PUSH_TOKEN_FIRST_RESEND_MS = 45_000;
    private volatile long pushTokenSentAt;
    /**
     * elapsedRealtime of the last replacement attempt, or 0 when there was none or it failed.
     * replacePushToken uses it to allow one replacement per PUSH_TOKEN_REPLACE_GAP_MS.
     */
    private volatile long pushTokenReplacedAt;
    /**
     * elapsedRealtime of the last server check. Non-periodic checks closer than
     * PUSH_TOKEN_MIN_GAP_MS to it are skipped.
     */
    private volatile long pushTokenCheckedAt;

    public OverlayHelper overlay() { return _overlay; }

    /**
     * The cast holds only when this class is the process's Application; otherwise it throws
     * ClassCastException.
     */
    public static TaxiSoftApp getApp(Activity context) {
        return (TaxiSoftApp) context.getApplication();
    }

    /**
     * getActivity returns null for a detached fragment, so this must be called while the fragment
     * is attached.
     */
    public static TaxiSoftApp getApp(Fragment context) {
        return (TaxiSoftApp) context.getActivity().getApplication();
    }

    /**
     * Exceptions, but not Errors, from the handler are logged and turned into an app error popup.
     * showError(Throwable) picks the text by exception type.
     */
    public void unsafe(Runnable handler) {
        try {
            handler.run();
        } catch (Exception ex) {
            logger.error(ex, "unsafe");
            showError(getString(R.string.error_title_app), ex);
        }
    }

    @Override
    public void onCreate() {
        // Installed first so every resource lookup below, including getResources, already sees the
        // chosen app language.
        UiLanguage.install(this);
        installSessionEnd();
        // Call components need API 24. A failed call-service install is only logged, so start-up
        // continues without it.
        if (Build.VERSION.SDK_INT >= 24) {
            try { SozvTenantCall.install(this); }
            catch (Throwable installFailed) { Log.w("OGGOChats", "ongoing call service", installFailed); }
            NativeCallStartActivity.install(this);
        }

        YandexMetrica.activate(getApplicationContext(), "YOUR_APPMETRICA_API_KEY");
        YandexMetrica.enableActivityAutoTracking(this);

        FileLogger.setDirectory(getFilesDir().toString());
        secureLog();
        DriverInfo.initializeBaseImageUrl(this);

        // A do-nothing default handler stays in place until realHandler is installed below.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Ignored until the handler below replaces this one.
            }
        });

        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        // Whatever default handler is present right after Firebase initialization is captured
        // here, and realHandler passes each crash to it before doing anything else.
        final Thread.UncaughtExceptionHandler crashlyticsHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler realHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Order on a crash: report, schedule the restart, log and flush, then kill the
                // process. Each step has its own try, so a failure in one does not skip the next.
                if (null != crashlyticsHandler)
                    crashlyticsHandler.uncaughtException(t, e);

                try {
                    // afterCrash adds the AFTER_CRASH extra. showActivity also schedules an alarm
                    // to start MainActivity one second later; the alarm is held by the system
                    // AlarmManager, so it can still fire after this process is killed below.
                    showActivity(MainActivity.class, true);
                } catch (Exception ex) {
                    logger.error(ex, "uncaughtException handler restart");
                }

                try {
                    logger.error(e, "UncaughtException on thread %d:%s", t.getId(), t.getName());
                    Logger.flush();
                } catch (Exception ex) {
                    logger.error(ex, "uncaughtException handler logging");
                }

                try {
                    // killProcess normally ends the process at once; System.exit(10) is reached
                    // only if it returns.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                } catch (Exception ex) {
                    logger.error(ex, "uncaughtException kill");
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(realHandler);

        super.onCreate();

        try {
            // A manifest without meta-data leaves metaData null; the exception is caught and
            // logged, and the default day and night themes stay.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData.containsKey("DayTheme"))
                _dayTheme = ai.metaData.getInt("DayTheme");
            if (ai.metaData.containsKey("NightTheme"))
                _nightTheme = ai.metaData.getInt("NightTheme");
        } catch (Exception e) {
            logger.error(e, "Get themes error");
        }

        // The connection and intent are built once here and reused by every connectService and
        // stopService call.
        _serviceConnection = new TaxiServiceConnection();
        _serviceIntent = new Intent(this, TaxiCoreService.class);

        _mainNavigationController = new MainNavigationController(this);

        _overlay = new OverlayHelper(this);
        // The notification channel is created at start, before any push notice may be posted.
        PushNotifier.ensureChannel(this);
    }

    /**
     * Only the day and night modes call setTheme; any other mode leaves the activity's manifest
     * theme. Activity.setTheme affects only views inflated after the call.
     */
    public void applyThemeSettings(Activity activity) {
        UiSettings settings = new UiSettings(this);
        switch (settings.getThemeMode()) {
            case UiSettings.THEME_DAY:
                activity.setTheme(_dayTheme);
                break;

            case UiSettings.THEME_NIGHT:
                activity.setTheme(_nightTheme);
                break;
        }
    }

    public MainActivity getMainActivity() {
        return _mainActivity;
    }

    /**
     * A null activity marks the main screen as gone: forced popups then go through PopupActivity,
     * runIntent drops intents, and web warm-up is reset rather than scheduled.
     */
    public void setMainActivity(MainActivity activity) {
        _mainActivity = activity;
        _hasMainActivity = activity != null;
        if (_hasMainActivity) {
            WebWarmUpManager.getInstance(this).scheduleWarmUp();
        } else {
            WebWarmUpManager.getInstance(this).reset();
        }
    }

    /**
     * Listeners of getOnNeedRestart are expected to rebuild their views, for example after
     * applyLanguage.
     */
    public void restartViews() {
        _onNeedRestart.raise(null);
    }

    // Resources in the language chosen in the app.

    private Locale _langLocale;
    private Resources _langResources;

    /**
     * Returns resources in the app-chosen language instead of the system one. The result is cached
     * per locale: picking the same language again reuses it, and a new language builds fresh
     * resources on the next call.
     */
    @Override
    public Resources getResources() {
        Locale lang = UiLanguage.current();
        Context ctx = getBaseContext();
        // No chosen language, or a call made before the base context is attached, falls back to
        // the platform resources.
        if (lang == null || ctx == null) return super.getResources();

        // The resources are cached per language.
        if (_langResources != null && lang.equals(_langLocale)) return _langResources;

        _langResources = UiLanguage.resources(ctx, lang);
        _langLocale = lang;
        return _langResources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applied because a configuration change can bring back the system locale.
        UiLanguage.install(this);
    }

    // Applies a changed app language to the shift texts, the server session and the views.
    public void applyLanguage() {
        // Order: language first, then shift texts and notices, then a relogin so the server
        // session follows the new language, and finally the views are rebuilt.
        UiLanguage.install(this);
        ShiftClock.init(this);
        ShiftNotices notices = ShiftNotices.get();
        if (notices != null) notices.languageChanged();

        // The relogin is only logged when the core reports that it started one; without a core the
        // views still restart.
        if (_core != null && _core.relogin()) {
            logger.debug("language: relogin");
        }

        restartViews();
    }

    /**
     * Screens can poll this without a bound core; it gives CORE_STATE_NOT_CONNECTED instead of
     * throwing.
     */
    public int getCoreState() {
        return _core == null ? CORE_STATE_NOT_CONNECTED : _core.getState();
    }

    public ITask<Integer> getOnCoreStateChangedEvent() {
        return _onCoreStateChanged;
    }

    /**
     * login is what goes to the server, while savedLogin is what gets stored for next time.
     * Nothing happens without a core, apart from an error being logged.
     */
    public void authorize(String login, String savedLogin, String password, boolean saveLoginAndPass, String phoneCode, String server, String appId) {
        if (!checkCore()) return;

        if (null != workerServices) workerServices.reset();

        // Reset so that the first current order after this login counts as new in the
        // current-order handler.
        _lastOrderId = 0;
        _lastOrderState = OrderState.Unknown;

        // With saving off, the stored login, password and phone code are removed and autologin is
        // set to false before the attempt.
        if (saveLoginAndPass) {
            preSaveLoginAndPass(savedLogin, password, phoneCode);
        } else {
            preSaveLoginAndPass(null, null, null);
        }

        // The outcome comes back only through the core's state event: online means success, and a
        // drop from STATE_TEST_AUTHORIZE means failure.
        _core.authorize(login, password, server, appId);
    }

    public String getLogin() {
        if (!checkCore()) return "";

        return _core.getLogin();
    }

    /**
     * The flag is set before the core is told, so the resulting STATE_NEED_AUTHORIZE is not taken
     * for a session ended by the server.
     */
    public void logout() {
        if (!checkCore()) return;

        // The next drop to offline is the user's own, not an ending.
        _logoutRequested = true;

        if (null != workerServices) workerServices.reset();

        // The state change that follows runs OnCoreStateChangedHandler, which resets navigation.
        _core.logout();
    }

    // A logout by the user also turns off automatic login.
    public void logoutByUser() {
        // Disabling autologin first keeps the next start from signing in again on its own.
        AutoLogin.disable(this);
        logout();
    }

    private void installSessionEnd() {
        // SessionEnd may report from any thread; the handling is moved to the UI thread because it
        // shows popups and can log out.
        SessionEnd.install(reason -> TaskFactory.RunOnUI(new TaskRunnable<Void, Void>() {
            @Override protected Void run(Void p) {
                onSessionEndedByServer(reason);
                return null;
            }
        }));
    }

    // The server ended the session: the saved sign-in is forgotten and the notice is shown,
    // after a logout if the session is still up.
    private void onSessionEndedByServer(String apiError) {
        logger.warning("session ended by server: %s", apiError);
        _sessionEndedNotice = true;

        forgetSavedSignIn();

        // With a live session the notice waits until the logout has brought the core offline;
        // OnCoreStateChangedHandler then shows it because _sessionEndedNotice is set.
        if (getCoreState() > TaxiCore.STATE_TEST_AUTHORIZE) {
            logout();
            return;
        }

        showSessionEndedNotice();
    }

    /**
     * Login sent with a sign-in by session token; the password carries the token after
     * TOKEN_LOGIN_PASSWORD_PREFIX.
     */
    public static final String TOKEN_LOGIN_LOGIN = "token";
    // Password prefix of a sign-in by session token.
    public static final String TOKEN_LOGIN_PASSWORD_PREFIX = "tok:";

    // Only token passwords are cleared; a login and an ordinary password stay.
    private void forgetSavedSignIn() {
        // Example: a saved password "tok:abc" is removed, while an ordinary password stays. Any
        // RuntimeException, such as getSettings without a core, is only logged.
        try {
            AutoLogin.disable(this);

            // commit writes synchronously, so the token is gone before an autologin could read it.
            SharedPreferences prefs = getSharedPreferences("AuthPrefs", MODE_PRIVATE);
            String saved = prefs.getString("password", null);
            if (null != saved && saved.startsWith(TOKEN_LOGIN_PASSWORD_PREFIX))
                prefs.edit().remove("password").commit();

            // The core's settings are checked only while a core is bound, since getSettings throws
            // without one.
            if (null != _core) {
                LocalSettings settings = getSettings();
                String confirmed = settings.getPassword();
                if (null != confirmed && confirmed.startsWith(TOKEN_LOGIN_PASSWORD_PREFIX))
                    settings.setPassword(null);
                String pending = settings.getPrePassword();
                if (null != pending && pending.startsWith(TOKEN_LOGIN_PASSWORD_PREFIX))
                    settings.setPrePassword(null);
            }
        } catch (RuntimeException failed) {
            logger.error(failed, "session ended: forget saved sign-in");
        }
    }

    private void showSessionEndedNotice() {
        // The flag is cleared first so a session end is announced once. addErrorPopup skips the
        // popup if one with the same title and message is already stacked.
        _sessionEndedNotice = false;
        addErrorPopup(getString(R.string.session_ended_title), getString(R.string.session_ended_message), null);
    }

    public MainNavigationController getMainNavigationController() {
        return _mainNavigationController;
    }

    public void setPendingPushTarget(PushNavigation.Target target) {
        // Null is stored as NONE, so takePendingPushTarget never returns null.
        _pendingPushTarget = target != null ? target : PushNavigation.Target.NONE;
    }

    public void setPendingChatRoom(String roomId) { _pendingChatRoom = roomId; }

    /**
     * Take-and-clear, so a chat room from a push is opened at most once.
     */
    public String takePendingChatRoom() {
        String roomId = _pendingChatRoom;
        _pendingChatRoom = null;
        return roomId;
    }

    public PushNavigation.Target takePendingPushTarget() {
        PushNavigation.Target target = _pendingPushTarget;
        _pendingPushTarget = PushNavigation.Target.NONE;
        return target;
    }

    public void setPendingAuthToken(String token) {
        // Example: "  abc " is stored as "abc"; null or blank input clears the pending token.
        _pendingAuthToken = token != null && !token.trim().isEmpty() ? token.trim() : null;
    }

    public boolean hasPendingAuthToken() {
        return _pendingAuthToken != null;
    }

    // Signs in with the pending session token when the core is offline; an active session
    // is logged out first and the token is kept for the next attempt.
    public boolean applyPendingAuthToken() {
        // Returns true only when an authorization was actually sent. Without a core the token
        // stays pending.
        if (_pendingAuthToken == null || _core == null) return false;

        int state = getCoreState();
        // The token is used only while the core is offline and waiting for a login.
        if (state == TaxiCore.STATE_NEED_AUTHORIZE) {
            // Offline: the authorization request goes out with the token.
        } else if (state > TaxiCore.STATE_TEST_AUTHORIZE) {
            // An active session is logged out first. The token stays pending, so a later call made
            // once the core is offline can sign in with it.
            logger.debug("token login: active session found, logging out first");
            logout();
            return false;
        } else {
            // Any other state, such as an authorization already in progress, leaves the token
            // pending and sends nothing.
            return false;
        }

        // The token is cleared before the request, so a failed sign-in does not reuse it on its
        // own.
        String token = _pendingAuthToken;
        _pendingAuthToken = null;

        String serverAddr = null, appId = null;
        try {
            ApplicationInfo ai = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            serverAddr = ai.metaData.getString("Server");
            appId = ai.metaData.getString("AppId");
        } catch (Exception e) {
            // Missing meta-data leaves the server and app id null, and UiSettings then supplies
            // its own values for them.
            logger.error("token login: manifest meta-data unavailable", e);
        }

        // Locally chosen server and app id settings are used with the manifest values as defaults,
        // as in an ordinary login.
        UiSettings settings = new UiSettings(this);
        String server = settings.getServer(serverAddr);
        String app = settings.getAppId(appId);

        // Only the length of the token is logged.
        logger.debug("token login: authorize by session token, len=%d, server=%s",
                token.length(), server);

        // The same resets as in authorize, without touching the saved login data.
        if (null != workerServices) workerServices.reset();
        _lastOrderId = 0;
        _lastOrderState = OrderState.Unknown;

        // The "tok:" prefix is how forgetSavedSignIn later recognizes and removes a saved token
        // password.
        _core.authorize(TOKEN_LOGIN_LOGIN, TOKEN_LOGIN_PASSWORD_PREFIX + token, server, app);
        return true;
    }

    // Called when the FCM token changes. Before the session is open it is only cached.
    public void onPushTokenRefreshed(String token) {
        // Null or empty tokens are ignored and do not replace the cached one.
        if (token == null || token.isEmpty()) return;

        // Cached together with the install time, so sendCachedPushToken can use it later.
        rememberPushToken(token);

        // Sent only while online; otherwise sendPushTokenForSession sends it after the next login.
        if (_core != null && getCoreState() == TaxiCore.STATE_AUTHORIZED_ONLINE) {
            _core.sendPushToken(token);
        } else {
            logger.debug("push token refreshed before authorization; it will be sent after login");
        }
    }

    /**
     * Attempt 0 is the entry right after login. Retries come back through sendPushTokenFromFcm and
     * skip the first-install check.
     */
    private void sendPushTokenForSession(int attempt) {
        // On the first login of an installation the token is replaced before it is sent.
        if (attempt == 0) {
            // The decision uses the install time, the last update time and the install time
            // recorded after the last successful replacement, which is -1 if none was ever
            // recorded.
            boolean once = PushTokenCheck.replaceOnFirstLogin(installTime(), updateTime(),
                    getSharedPreferences(PUSH_TOKEN_PREFS, MODE_PRIVATE)
                            .getLong(PUSH_TOKEN_REPLACED_KEY, -1L));
            if (once) {
                // After a successful replacement the new token is sent inside replacePushToken.
                // The fallback sending the current token runs only when the replacement is skipped
                // within the gap or fails.
                replacePushToken("first login of this installation",
                        () -> sendPushTokenFromFcm(0));
                return;
            }
        }
        // Reached on every retry, and on attempt 0 when no replacement is due.
        sendPushTokenFromFcm(attempt);
    }

    // Sends the current FCM token, or the cached one if FCM gives none; retries twice.
    private void sendPushTokenFromFcm(int attempt) {
        // GetToken finishes asynchronously; the result is handled in this callback.
        MessagingService.GetToken().Next(new TaskRunnable<TaskResult<String>, Void>() {
            @Override
            protected Void run(TaskResult<String> result) throws Exception {
                // A token counts as fresh only when the task completed with a non-empty value;
                // otherwise the cached token, which may be null, is used.
                boolean fresh = result.isComplete()
                        && result.getResult() != null && !result.getResult().isEmpty();
                String token = fresh ? result.getResult() : cachedPushToken();

                if (fresh) rememberPushToken(token);
                else logger.error(result.getException() != null ? result.getException()
                                : new IllegalStateException("empty FCM token"),
                        "push token — FCM getToken failed, attempt "
                                + attempt + (token != null ? ", sending the cached one" : ", nothing cached"));

                // Nothing is sent when the core went offline while FCM was answering. The keeper
                // is then armed for its first check PUSH_TOKEN_FIRST_RESEND_MS later.
                if (token != null && _core != null && getCoreState() == TaxiCore.STATE_AUTHORIZED_ONLINE) {
                    logger.debug("push token sent to the session, attempt %d, fresh %b", attempt, fresh);
                    _core.sendPushToken(token);
                    pushTokenSentAt = SystemClock.elapsedRealtime();
                    schedulePushTokenKeeper(PUSH_TOKEN_FIRST_RESEND_MS);
                }

                // Retries only follow an FCM failure, even when a cached token was sent. Attempt 0
                // waits 30 s, attempt 1 waits 60 s, and attempt 2 is the last. A retry runs only
                // if the core is still online.
                if (!fresh && attempt < 2) {
                    pushTokenRetry.postDelayed(() -> {
                        if (getCoreState() == TaxiCore.STATE_AUTHORIZED_ONLINE)
                            sendPushTokenFromFcm(attempt + 1);
                    }, (attempt + 1) * 30_000L);
                } else if (!fresh && token == null) {
                    // After the last failed attempt with nothing cached, the keeper still checks
                    // the server again later.
                    schedulePushTokenKeeper(PUSH_TOKEN_FIRST_RESEND_MS);
                }
                return null;
            }
        });
    }

    /**
     * Removing first leaves at most one keeper queued; the new delay replaces any earlier one.
     */
    private void schedulePushTokenKeeper(long delayMs) {
        pushTokenRetry.removeCallbacks(pushTokenKeeper);
        pushTokenRetry.postDelayed(pushTokenKeeper, delayMs);
    }

    // Checks with the server whether the push token is registered and fixes it if not.
    // Checks not triggered by the periodic keeper are throttled.
    public void resendPushToken(String reason) {
        // Offline stops the periodic chain; the next send after login arms it again.
        if (_core == null || getCoreState() != TaxiCore.STATE_AUTHORIZED_ONLINE) {
            pushTokenRetry.removeCallbacks(pushTokenKeeper);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: a check ran 70 s ago and another reason asks again. 70 s is below the 2-minute
        // gap, so it returns without re-arming the keeper. The periodic keeper always gets
        // through.
        if (!"periodic".equals(reason) && pushTokenCheckedAt > 0
                && now - pushTokenCheckedAt < PUSH_TOKEN_MIN_GAP_MS) return;

        // Stamped before the request, so failed checks count against the gap too. The keeper is
        // re-armed for the five-minute period.
        pushTokenCheckedAt = now;
        schedulePushTokenKeeper(PUSH_TOKEN_RESEND_MS);

        // Without the shifts API there is no session endpoint to ask, so the token is simply
        // resent.
        if (!ShiftsApi.isAvailable(this)) {
            sendCachedPushToken(reason + ": no session check");
            return;
        }
        if (null == sessionApi) sessionApi = new ShiftsApi(this);
        // The server's view of the active session decides: a token FCM refused is replaced, a
        // registered one is left alone, and a missing one is replaced with a resend as fallback.
        // If the server does not say, the token is resent.
        sessionApi.request("GET", "/api/session/active", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject active) {
                if (PushTokenCheck.invalid(active)) {
                    replacePushToken(reason + ": FCM refused the token", null);
                    return;
                }
                Boolean registered = PushTokenCheck.registered(active);
                if (Boolean.TRUE.equals(registered)) {
                    logger.debug("push token is on the server (%s)", reason);
                    return;
                }
                // If the replacement is skipped or fails, the fallback resends the current token
                // instead.
                if (Boolean.FALSE.equals(registered)) {
                    replacePushToken(reason + ": server has none",
                            () -> sendCachedPushToken(reason + ": server has none"));
                    return;
                }
                // A null answer from PushTokenCheck.registered means the server gave no verdict.
                sendCachedPushToken(reason + ": server does not say");
            }
            @Override public void onError(String error) {
                sendCachedPushToken(reason + ": check failed");
            }
        });
    }

    // Resends the token quietly: a fresh one if FCM gives it, else the cached one.
    private void sendCachedPushToken(String reason) {
        // Does nothing offline, since the send needs a live session.
        if (_core == null || getCoreState() != TaxiCore.STATE_AUTHORIZED_ONLINE) return;
        String cached = cachedPushToken();
        // With nothing cached, the full FCM path with its retries runs instead.
        if (cached == null) { sendPushTokenFromFcm(0); return; }

        // A fresh token from FCM is still preferred, because the cached one may be stale.
        MessagingService.GetToken().Next(new TaskRunnable<TaskResult<String>, Void>() {
            @Override
            protected Void run(TaskResult<String> result) throws Exception {
                boolean fresh = result.isComplete()
                        && result.getResult() != null && !result.getResult().isEmpty();
                // If FCM fails, the cached token captured above is sent instead.
                String token = fresh ? result.getResult() : cached;
                if (fresh) rememberPushToken(token);

                if (_core != null && getCoreState() == TaxiCore.STATE_AUTHORIZED_ONLINE) {
                    pushTokenSentAt = SystemClock.elapsedRealtime();
                    _core.sendPushTokenQuietly(token);
                    logger.debug("push token resent (%s, %s)", reason, fresh ? "fresh" : "cached");
                }
                return null;
            }
        });
    }

    // Minimal gap between two token replacements.
    static final long PUSH_TOKEN_REPLACE_GAP_MS = 600_000;

    // Asks FCM for a new token and sends it. Within the gap after a replacement only the
    // fallback runs; after a failed replacement the fallback is posted.
    private void replacePushToken(String why, Runnable afterServer) {
        // Replacement only makes sense with a live session to receive the new token.
        if (_core == null || getCoreState() != TaxiCore.STATE_AUTHORIZED_ONLINE) return;

        long now = SystemClock.elapsedRealtime();
        // Example: replaced at 100 s and asked again at 400 s. 300 s is below the 600 s gap, so no
        // new token is requested and the fallback runs at once.
        if (pushTokenReplacedAt > 0 && now - pushTokenReplacedAt < PUSH_TOKEN_REPLACE_GAP_MS) {
            logger.debug("push token replace skipped (%s): replaced %d s ago", why, (now - pushTokenReplacedAt) / 1000);
            if (afterServer != null) afterServer.run();
            return;
        }
        // Stamped before the asynchronous request, so a second call arriving meanwhile is held
        // back by the gap.
        pushTokenReplacedAt = now;
        logger.debug("push token replace (%s)", why);
        // ReplaceToken runs asynchronously; success and failure are both handled in this callback.
        MessagingService.ReplaceToken(this).Next(new TaskRunnable<TaskResult<String>, Void>() {
            @Override
            protected Void run(TaskResult<String> result) throws Exception {
                // Any incomplete task or empty value counts as a failed replacement.
                String token = result.isComplete() ? result.getResult() : null;
                if (token == null || token.isEmpty()) {
                    logger.error(result.getException() != null ? result.getException()
                                    : new IllegalStateException("empty FCM token"),
                            "push token — FCM replace failed (" + why + ")");
                    // On failure the stamp is reset so the next request may try at once. The
                    // keeper is armed for a check in 45 s, and the fallback is posted to the main
                    // looper rather than run here.
                    pushTokenReplacedAt = 0;
                    schedulePushTokenKeeper(PUSH_TOKEN_FIRST_RESEND_MS);
                    if (afterServer != null) pushTokenRetry.post(afterServer);
                    return null;
                }
                rememberPushToken(token);
                // Recording the install time under the replaced key tells replaceOnFirstLogin that
                // this installation already had its token replaced.
                getSharedPreferences(PUSH_TOKEN_PREFS, MODE_PRIVATE)
                        .edit()
                        .putLong(PUSH_TOKEN_REPLACED_KEY, installTime())
                        .apply();

                if (_core != null && getCoreState() == TaxiCore.STATE_AUTHORIZED_ONLINE) {
                    pushTokenSentAt = SystemClock.elapsedRealtime();
                    _core.sendPushTokenQuietly(token);
                    logger.debug("push token replaced and sent (%s)", why);
                    schedulePushTokenKeeper(PUSH_TOKEN_FIRST_RESEND_MS);
                }
                return null;
            }
        });
    }

    /**
     * Cache file holding the last token, the install time it belongs to, and the install time of
     * the last replacement.
     */
    private static final String PUSH_TOKEN_PREFS = "push_token_cache";
    private static final String PUSH_TOKEN_KEY = "fcm_token";
    // Install time of the installation the cached token belongs to.
    private static final String PUSH_TOKEN_INSTALL_KEY = "install_time";
    // Install time of the installation whose token was already replaced.
    private static final String PUSH_TOKEN_REPLACED_KEY = "replaced_for_install";

    /**
     * The install time is stored with the token so that a cache restored onto another installation
     * can be recognized.
     */
    private void rememberPushToken(String token) {
        getSharedPreferences(PUSH_TOKEN_PREFS, MODE_PRIVATE)
                .edit()
                .putString(PUSH_TOKEN_KEY, token)
                .putLong(PUSH_TOKEN_INSTALL_KEY, installTime())
                .apply();
    }

    // A token cached by another installation is not used.
    private String cachedPushToken() {
        // A missing or empty token yields null, and callers then fall back to asking FCM.
        SharedPreferences prefs = getSharedPreferences(PUSH_TOKEN_PREFS, MODE_PRIVATE);
        String token = prefs.getString(PUSH_TOKEN_KEY, null);
        if (token == null || token.isEmpty()) return null;
        // The stored install time, or -1 if absent, is compared with the current one by
        // PushTokenCheck.cacheFits.
        if (!PushTokenCheck.cacheFits(prefs.getLong(PUSH_TOKEN_INSTALL_KEY, -1L), installTime())) {
            logger.debug("push token cache of another installation — not used");
            return null;
        }
        return token;
    }

    /**
     * Install time of this package in milliseconds, as reported by PackageManager.
     */
    private long installTime() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // If the own package cannot be looked up, 0 is used, both when writing the cache and
            // when comparing it.
            return 0;
        }
    }

    /**
     * Last update time, used only for the first-login replacement decision.
     */
    private long updateTime() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
    /**
     * Five minutes between periodic server checks.
     */
    static final long PUSH_TOKEN_RESEND_MS = 5 * 60_000;
    /**
     * Two minutes between two checks not started by the keeper.
     */
    static final long PUSH_TOKEN_MIN_GAP_MS = 2 * 60_000;

    /**
     * Request codes for startActivityForResult; AR_IBOXPRO_PAY is used by cashless_ibox.
     */
    public static final int AR_PERMISSIONS = 600;
    public static final int AR_NOTIFICATIONS = 601;
    public static final int AR_IBOXPRO_PAY = 500;


    public ITask<Void> getPopupsChangedEvent() {
        return _popupsChanged;
    }

    public ITask<Void> getOnNeedRestart() {
        return _onNeedRestart;
    }

    public ITask<Intent> onRunIntent() {
        return _onRunIntent;
    }

    /**
     * Returns null on an empty stack; the top popup is the one to show next.
     */
    public PopupViewBase getPopup() {
        return _popups.isEmpty() ? null : _popups.peek();
    }

    /**
     * Removes by equality from any position and raises the change event even if the dialog was not
     * in the stack.
     */
    public void dismissDialog(PopupViewBase dialog) {
        _popups.remove(dialog);
        _popupsChanged.raise(null);
    }

    /**
     * Picks a destination by order state. Past OnSpot it uses the drop-off: none does nothing, one
     * is used directly, several open a picker. Before that it uses the pickup location.
     */
    public void runExternalNavigator(ActiveOrder order) {
        if (null == order) return;

        Location orderDest;
        // isGreat marks states strictly after OnSpot, when the driver heads to a drop-off.
        if (order.getState().isGreat(OrderState.OnSpot)) {
            if (order.getTo().isEmpty()) return;
            // The picker is a non-forced popup; a chosen entry without a location starts nothing.
            if (order.getTo().size() != 1) {
                addPopupView(new SelectLocationPopup(order.getTo()).setListener(new SelectLocationPopup.ISelectLocationPopupListener() {
                    @Override
                    public void onLocation(GeoAddress location) {
                        if (null != location && null != location.getLocation()) {
                            runIntent(OrderUtils.externalNavigator(location.getLocation()));
                        }
                    }
                }));
                return;
            }

            // Exactly one drop-off is used without asking.
            orderDest = order.getTo().get(0).getLocation();
        } else {
            // A pickup without an address or location passes null on; runIntent drops a null
            // intent.
            orderDest = (null != order.getFrom() && null != order.getFrom().getLocation()) ?
                    order.getFrom().getLocation() : null;
        }

        // Hands over to the Location overload, which builds the navigator intent.
        runExternalNavigator(orderDest);
    }

    public void runExternalNavigator(Location destination) {
        runIntent(OrderUtils.externalNavigator(destination));
    }

    /**
     * Intents are delivered through the event only while the main activity exists; without it they
     * are dropped, not queued.
     */
    public void runIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        // Dropped rather than queued, since only the main activity listens for these intents.
        if (!_hasMainActivity) {
            return;
        }

        _onRunIntent.raise(intent);
    }

    /**
     * Picks a reason from the core's list. Reasons that need a message open a text input before
     * cancelling, and both popups are non-forced. Without a core getCancelReasons throws.
     */
    public void cancelOrder(ActiveOrder order) {
        // The current cancel reasons are read when the picker opens; later changes to the list do
        // not reach this picker.
        addPopupView(new SelectCancelReasonView((List<CancelReason>) getCancelReasons().getValue()).setListener(new SelectView.IItemSelected<CancelReason>() {
            @Override
            public void itemSelected(CancelReason reason) {
                // Reasons without a required message cancel at once, with a null message.
                if (!reason.isMessageRequired()) {
                    cancelOrder(order, reason, null);
                    return;
                }

                addPopupView(new MessageInputPopupView(R.string.cancel_reason_message_title,
                        R.string.cancel_reason_message_subtitle,
                        R.string.cancel_reason_message_button, true).setListener(new MessageInputPopupView.IMessageInputPopupViewListener() {
                    @Override
                    public void onMessage(String message) {
                        cancelOrder(order, reason, message);
                    }
                }), false);
            }
        }), false);
    }

    /**
     * A null order is ignored. Errors from the core, or a null reason, end as an error popup
     * through unsafe.
     */
    public void cancelOrder(final ActiveOrder order, final CancelReason reason, final String message) {
        if (null == order) return;

        // Exceptions from the cancel request are caught by unsafe and shown instead of crashing.
        unsafe(new Runnable() {
            @Override
            public void run() {
                order.cancel(reason.getId(), message);
            }
        });
    }

    public String getCoreVersion() {
        return TaxiCore.getVersion();
    }

    /**
     * Like most accessors below, this throws IllegalStateException while no core is bound. Callers
     * can check getCoreState against CORE_STATE_NOT_CONNECTED first.
     */
    public LocalSettings getSettings() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getSettings();
    }

    public WatchableValue.IReader<List<Order>> getOrders() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getOrders();
    }

    public WatchableValue.IReader<ActiveOrder> getCurrentOrder() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getCurrentOrder();
    }

    public WatchableValue.IReader<List<ArrivalTime>> getArrivalTimes() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getArrivalTimes();
    }

    public WatchableValue.IReader<List<CancelReason>> getCancelReasons() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getCancelReasons();
    }

    public ITask<AccountBalanceResponse> getAccountBalance() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getAccountBalance();
    }

    public ITask<ReferralsResponse> getReferrals() {
        if (!checkCore()) throw new IllegalStateException("Core not connected");
        return _core.getReferrals();
    }

    public ITask<TodayStatisticsResponse> getTodayStatistics() {
        if (!checkCore()) throw new IllegalStateException("Core not connected");
        return _core.getTodayStatistics();
    }

    public ITask<DriverOptionsResponse> getDriverOptions() {
        if (!checkCore()) throw new IllegalStateException("Core not connected");
        return _core.getDriverOptions();
    }

    public ITask<Void> updateDriverOption(int optionId, boolean enabled) {
        if (!checkCore()) throw new IllegalStateException("Core not connected");
        return _core.updateDriverOption(optionId, enabled);
    }

    /**
     * Unlike its neighbours, this does nothing without a core, beyond logging.
     */
    public void requestDriverInfo() {
        if (checkCore()) _core.requestDriverInfo();
    }

    public WatchableValue.IReader<DriverInfo> getDriverInfo() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getDriverInfo();
    }

    public Workday workday() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.workday();
    }

    public ITask<List<AddressTag>> getAddressTags() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getAddressTags();
    }

    public ITask<List<Address>> searchAddress(String city, Location near, String query, int limit) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.searchAddress(city, near, query, limit);
    }

    public WatchableValue.IReader<SparseArray<GeoArea>> getAreas() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getAreas();
    }

    public WatchableValue.IReader<SparseArray<GeoZone>> getZones() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getZones();
    }

    public GeoZone getZoneById(int id) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getZoneById(id);
    }

    public WatchableValue.IReader<SparseArray<ZoneStatistic>> getZoneStatistics() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getZoneStatistics();
    }

    public WatchableValue.IReader<GeoZone> getCurrentZone() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getCurentZone();
    }

    public boolean canConfirmOrder(Order order) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.canConfirmOrder(order);
    }

    /**
     * Always goes to the server; confirmOrder decides first whether that is needed.
     */
    private ITask<Boolean> coreConfirmOrder(Order order) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");

        return _core.confirmOrder(order);
    }

    /**
     * A null order gives a completed task with false. Confirming the order that is already current
     * makes no server call: it navigates to the current-order screen and resolves true on the UI
     * thread.
     */
    public ITask<Boolean> confirmOrder(Order order) {
        if (null == order) return TaskFactory.ReturnAsTask(false);

        final ActiveOrder current = getCurrentOrder().getValue();
        // The current order is read here, so this throws when no core is bound.
        if (null != current && current.getId() == order.getId()) {
            return TaskFactory.RunOnUI(new TaskRunnable<Object, Boolean>() {
                @Override
                protected Boolean run(Object param) throws Exception {
                    getMainNavigationController().showCurrentOrder();
                    return true;
                }
            });
        }

        return coreConfirmOrder(order);
    }

    /**
     * The confirmation result is discarded; the returned task completes with null on the UI thread
     * after confirmation finishes.
     */
    public ITask<Object> TrySetOrder(Order order) {
        ITask<Boolean> task = confirmOrder(order);

        return task.NextOnUI(new TaskRunnable<TaskResult<Boolean>, Object>() {
            @Override
            protected Object run(TaskResult<Boolean> param) throws Exception {
                return null;
            }
        });
    }

    public ITask<Void> updateOrderAddresses(Order order, List<Address> to) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.UpdateOrderAddresses(order, to);
    }

    /**
     * With an operator phone in the company settings the call is placed directly; otherwise the
     * request goes to the core.
     */
    public void callOperator() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");

        WatchableValue.IReader<Settings> companySettings = getCompanySettings();
        // Settings may not have arrived yet; hasValue then routes the request to the core.
        if (companySettings.hasValue() && companySettings.getValue().hasOperatorPhone()) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + companySettings.getValue().getOperatorPhone()));
            // ACTION_CALL dials at once and needs the CALL_PHONE permission. NEW_TASK is required
            // because the activity is started from an Application context.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        } else {
            _core.callOperator();
        }
    }

    /**
     * Asks for confirmation first; only a positive answer calls the core.
     */
    public void curb() {
        addPopupView(new QuestionPopupView(getString(R.string.curb_dialog_title), getString(R.string.curb_dialog_text), getString(R.string.yes), getString(R.string.no), true).setListener(new QuestionPopupView.IQuestionPopupViewListener() {
            @Override
            public void onPositive() {
                // The core is checked again when the answer comes, since it may have been unbound
                // while the popup was open.
                if (!checkCore())
                    throw new IllegalStateException("Core not connected");
                _core.curb();
            }

            @Override
            public void onNegative() {
            }
        }), false);
    }

    public ITask<Void> help() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.help();
    }

    public void promisePayment() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        _core.promisePayment();
    }

    public ITask<List<AccountTransaction>> getTransactions(boolean forceRefresh) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getTransactions(forceRefresh);
    }

    public ITask<Float> getBalance(boolean requestServerSend) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getBalance(requestServerSend);
    }

    public LocationService getLocationService() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getLocationService();
    }

    public Location getCurrentLocation() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getCurrentLocation();
    }

    public void setBreak(boolean isBreak) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        _core.setBreak(isBreak);
    }

    public ITask<Void> registrateInZone(GeoZone zone) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.registerInZone(zone);
    }

    public WatchableValue.IReader<Settings> getCompanySettings() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getCompanySettings();
    }

    public WatchableValue.IReader<Boolean> getIsBreakEnabled() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getIsBreakEnabled();
    }

    public WatchableValue.IReader<ApproveState> getApproveState() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getApproveState();
    }

    public void requestBalance() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        _core.requestBalance();
    }

    public ITask<Route> buildRoute(Location[] points) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");

        return _core.buildRoute(points);
    }

    public ITask<List<Message>> getMessages(int minutes) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.GetMessages(minutes);
    }

    public ITask<List<Message>> getMessages(int first, int last) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.GetMessages(first, last);
    }

    public void checkGPS() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        _core.checkGPS();
    }

    public SoundManager getSoundManager() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getSoundManager();
    }

    // One shared instance, created on first use.
    public synchronized WorkerCapabilities workerServices() {
        // Synchronized, so two threads asking at once still get one instance. The volatile field
        // lets the state handler read it without the lock.
        if (null == workerServices) workerServices = new WorkerCapabilities(this);
        return workerServices;
    }
    public String getCurrentSID() {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getCurrentSID();
    }

    // Shows or updates the approval popups for the given (or current) approve state.
    public void runApprove(ApproveState state) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");

        // With null the core's current approve state is used; the state event passes its own
        // value.
        if (state == null) {
            state = _core.getApproveState().getValue();
        }

        // если стейт не получен, ничего не делаем
        if (null == state)
            return;

        // The two popups are handled independently. Example: a state that is waiting and not
        // started shows both the waiting and the entry popup.
        if (state.isWaitApprove()) {
            if (null == findPopupView(WaitApprovePopupView.class)) {
                addPopupView(new WaitApprovePopupView(), false);
            }
        } else {
            // When waiting ends, the popup is reshown and then dismissed.
            WaitApprovePopupView waitApprove = (WaitApprovePopupView) findPopupView(WaitApprovePopupView.class);
            if (null != waitApprove) {
                waitApprove.reshow();
                waitApprove.dismiss();
            }
        }

        // Only a single entry popup is kept: an existing visible one is reshown and the stack
        // listeners are told, instead of a second one being added.
        if (!state.isStarted()) {
            ApproveEnterPopupView approveEnter = (ApproveEnterPopupView) findPopupView(ApproveEnterPopupView.class);
            if (null == approveEnter) {
                addPopupView(new ApproveEnterPopupView(_core.getApproveState()), false);
            } else {
                if (approveEnter.isShow()) {
                    approveEnter.reshow();
                    _popupsChanged.raise(null);
                }
            }
        }
    }

    public void callOrderClient(ActiveOrder activeOrder) {
        // Picking the call route and placing the call are left to ClientCall.
        ClientCall.call(this, this, activeOrder);
    }

    public NewOrder getNewOrder(int id) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        return _core.getNewOrder(id);
    }

    public Order getOrder(int id) {
        if (!checkCore())
            throw new IllegalStateException("Core not connected");
        // Linear search over the core's current list; null when no order has that id.
        for (Order order : _core.getOrders().getValue()) {
            if (id == order.getId()) return order;
        }
        return null;
    }

    /**
     * The same log line is written for every caller, whatever it was doing.
     */
    private boolean checkCore() {
        if (null == _core) {
            logger.error("authorize error service not connected");
            return false;
        }
        return true;

    }

    /**
     * Starts the service and then binds to it. The result arrives later in TaxiServiceConnection,
     * which installs the core.
     */
    public void connectService() {
        logger.debug("connectService started");

        try {
            // A start or bind already in progress makes this call do nothing.
            if (!_serviceStarting) {
                _serviceStarting = true;

                // startService returns null when the service component cannot be found.
                if (startService(_serviceIntent) == null) {
                    throw new RuntimeException("Service not found");
                }

                // Flags 0 omit BIND_AUTO_CREATE, so the binding relies on the service started just
                // above.
                if (!bindService(_serviceIntent, _serviceConnection, 0)) {
                    throw new RuntimeException("Bind to service error");
                }
            }
        } catch (Exception e) {
            logger.error(e, "connectService error");
            // Cleared on failure so a later call can try again.
            _serviceStarting = false;
        }
    }

    public void stopService() {
        logger.debug("stopService started");

        try {
            // stopService returns false when the service was not running; that is logged as an
            // error. The binding stays as it is.
            if (!stopService(_serviceIntent))
                throw new RuntimeException("stopService error");
        } catch (Exception e) {
            logger.error(e, "stopService error");
        }
    }

    /**
     * Non-null replaces the core after detaching the old one; null only detaches.
     */
    private void setCore(TaxiCore core) {
        if (null != core) {
            // The very first call detaches from null. Listeners then see CORE_STATE_NOT_CONNECTED
            // followed at once by the real state from attachCore.
            detachCore(_core);
            _core = core;
            attachCore(_core);
        } else {
            detachCore(_core);
            _core = null;
        }
    }

    /**
     * Subscribes to every core event that the app turns into UI. Handlers attached with NextOnUI
     * run on the UI thread; the state and company-settings handlers use Next and run on the
     * raising thread.
     */
    private void attachCore(TaxiCore core) {
        // Web warm-up is reset whenever the core changes, and scheduled again on the next
        // company-settings update.
        WebWarmUpManager.getInstance(this).reset();

        // The error handler is subscribed next, before the current state is raised.
        _onCoreStateChangedHandler = core.getOnStateChangedEvent().Next(new OnCoreStateChangedHandler());
        _onCoreErrorHandler = core.getOnErrorEvent().NextOnUI(new TaskRunnable<TaskResult<CoreError>, Void>() {
            @Override
            protected Void run(TaskResult<CoreError> param) throws Exception {
                CoreError error = param.getResult();
                // An error with a cause is described by exception type; one without is parsed as
                // server text by showError(String).
                if (error.cause != null)
                    showError(getString(error.action), error.cause); // If cause is ServerException, description is generated automatically
                else
                    showError(getString(error.action), error.message);

                return null;
            }
        });

        // Tells screens the new core's state at once, without waiting for its next change.
        _onCoreStateChanged.raise(core.getState());

        // A null order hides the current-order view. Otherwise the view is updated with a flag
        // saying whether this is a different order from the last one seen.
        _onCurrentOrderChangedHandler = core.getCurrentOrder().getEvent().NextOnUI(new TaskRunnable<TaskResult<ActiveOrder>, Void>() {
            @Override
            protected Void run(TaskResult<ActiveOrder> param) throws Exception {
                ActiveOrder order = param.getResult();
                boolean shiftsOn = ShiftsApi.isAvailable(TaxiSoftApp.this);

                if (order == null) {
                    _mainNavigationController.hideCurrentOrder();
                    if (shiftsOn) OrderGuidance.changed(TaxiSoftApp.this, null, false, false);
                } else {
                    // Example: the last id is 0 after login and order 57 arrives, so it counts as
                    // new. A later update of order 57 with another state counts as a state change
                    // only.
                    _mainNavigationController.updateCurrentOrderView(order, _lastOrderId != order.getId());

                    // With the shifts API the guidance gets both flags; without it the navigator
                    // offer is tried on a new order or a state change.
                    if (shiftsOn) {
                        OrderGuidance.changed(TaxiSoftApp.this, order,
                                _lastOrderId != order.getId(), _lastOrderState != order.getState());
                    } else if (_lastOrderId != order.getId()) {
                        // Offer a navigator when a new order is assigned to the driver
                        AutoNavOfferPopup.TryShow(TaxiSoftApp.this, order);
                    } else if (_lastOrderState != order.getState()) {
                        AutoNavOfferPopup.TryShow(TaxiSoftApp.this, order);
                    }

                    // Remembered only for non-null orders, so an order that returns after a gap is
                    // not treated as new.
                    _lastOrderId = order.getId();
                    _lastOrderState = order.getState();
                }

                return null;
            }
        });

        // Forced, so the popup activity opens even when the main screen is not up.
        _onOrderAssignHandler = core.getOnOrderAssignedEvent().NextOnUI(new TaskRunnable<TaskResult<Order>, Void>() {
            @Override
            protected Void run(TaskResult<Order> param) throws Exception {
                addPopupView(new OrderAssignedView(param.getResult()), true);
                return null;
            }
        });

        // With the main screen up the offer opens there; otherwise a forced popup is used, and its
        // kind depends on whether the shifts API is available.
        _onNewOrderHandler = core.getOnNewOrderEvent().NextOnUI(new TaskRunnable<TaskResult<NewOrder>, Void>() {
            @Override
            protected Void run(TaskResult<NewOrder> param) throws Exception {
                if (_hasMainActivity) {
                    getMainNavigationController().showNewOrder(param.getResult());
                } else {
                    boolean shiftsOn = ShiftsApi.isAvailable(TaxiSoftApp.this);
                    addPopupView(shiftsOn
                            ? new OrderOfferPopup(param.getResult())
                            : new NewOrderPopupView(param.getResult()), true);
                }
                return null;
            }
        });

        // ShiftNotices is attached to each new core only when the shifts API is available.
        if (ShiftsApi.isAvailable(this)) ShiftNotices.attach(this);

        // Filter order: server shift texts are dropped. Chat notices are dropped when the chat SDK
        // carries calls. Other chat notices are dropped if already taken, or else shown without
        // their link. Everything left becomes a forced message popup.
        _onNewMessageHandler = core.getOnNewMessageEvent().NextOnUI(new TaskRunnable<TaskResult<Message>, Void>() {
            @Override
            protected Void run(TaskResult<Message> param) throws Exception {
                Message message = param.getResult();
                // Server shift texts are not shown as messages.
                if (message != null && ShiftsApi.isAvailable(TaxiSoftApp.this)
                        && ShiftNotices.isServerShiftText(message.getText())) return null;
                // Chat notices are consumed silently when the chat SDK is used.
                if (message != null && OrderMessages.isChatNotice(message.getText())
                        && CallTransport.sdk(TaxiSoftApp.this)) {
                    OrderMessages.takeNotice();
                    return null;
                }
                // Otherwise a chat notice is shown without its link, unless already taken.
                if (message != null && OrderMessages.isChatNotice(message.getText())) {
                    // takeNotice returning true means the notice was already taken, so it is not
                    // shown again.
                    if (OrderMessages.takeNotice()) return null;
                    message = new Message(message.getTitle(), message.getDate(), OrderMessages.withoutLink(message.getText()));
                }
                // A system notice is posted only while the app is not on screen; the popup is
                // added in both cases.
                if (message != null && !MessageNotice.appOnScreen()) {
                    MessageNotice.show(TaxiSoftApp.this, message.getText());
                }
                addPopupView(new MessagePopupView(message), true);
                return null;
            }
        });

        // Each approve-state change updates the approval popups through runApprove.
        _onApproveStateChangedHandler = core.getApproveState().getEvent().NextOnUI(new TaskRunnable<TaskResult<ApproveState>, Void>() {
            @Override
            protected Void run(TaskResult<ApproveState> param) throws Exception {
                runApprove(param.getResult());
                return null;
            }
        });

        // Runs on the raising thread. The new click delay is applied and saved, and web warm-up is
        // scheduled again.
        _onCompanySettingsChangedHandler = core.getCompanySettings().getEvent().Next(new TaskRunnable<TaskResult<Settings>, Void>() {
            @Override
            protected Void run(TaskResult<Settings> result) throws Exception {
                final int ms = result.getResult().getMainClickDelay();
                ClickBehavior.setDelay(ms);
                ClickBehavior.save(TaxiSoftApp.this);

                WebWarmUpManager.getInstance(TaxiSoftApp.this).scheduleWarmUp();
                return null;
            }
        });
        // Non-forced: the GPS prompt waits until a screen shows the popup stack.
        _onGPSNoProvidedErrorHandler = core.getGPSNoProvidedErrorEvent().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> param) throws Exception {
                addPopupView(new EnableGPSPopupView(), false);
                return null;
            }
        });

        // Asks for an arrival time for another new order of this driver. Example: with current
        // order 10, order 12 shows the picker, while order 10 or any preliminary order is ignored.
        // With no current order nothing is shown.
        _onNewMyOrderHandler = core.getOnNewMyOrderEvent().NextOnUI(new TaskRunnable<TaskResult<Order>, Void>() {
            @Override
            protected Void run(final TaskResult<Order> orderResult) throws Exception {
                // Both a missing current order and the current order itself end here without a
                // popup.
                if (!_core.getCurrentOrder().hasValue() || _core.getCurrentOrder().getValue().getId() == orderResult.getResult().getId())
                    return null;
                // Preliminary orders need no arrival time now.
                if (orderResult.getResult().isPreliminary()) return null;

                // The chosen arrival time is sent with setOrderLeft for that order.
                addPopupView(new SelectArrivalTimeView(getArrivalTimes().getValue())
                        .setListener(new SelectArrivalTimeView.OnArrivalTimeSelected() {
                            @Override
                            public void itemSelected(ArrivalTime item) {
                                _core.setOrderLeft(orderResult.getResult(), item.getId());
                            }
                        }), true);
                return null;
            }
        });
        // Server questions are shown as non-forced popups.
        _onQuestionHandler = core.getOnQuestion().NextOnUI(new TaskRunnable<TaskResult<Question>, Void>() {
            @Override
            protected Void run(TaskResult<Question> param) throws Exception {
                addPopupView(new ServerQuestionPopup(param.getResult()));
                return null;
            }
        });
    }

    /**
     * Cancels every handle set by attachCore and nulls it, so a repeated detach does nothing
     * extra.
     */
    private void detachCore(TaxiCore core) {
        WebWarmUpManager.getInstance(this).reset();

        if (null != _onOrderAssignHandler) {
            _onOrderAssignHandler.cancel();
            _onOrderAssignHandler = null;
        }

        if (null != _onCurrentOrderChangedHandler) {
            _onCurrentOrderChangedHandler.cancel();
            _onCurrentOrderChangedHandler = null;
        }

        if (null != _onCoreStateChangedHandler) {
            _onCoreStateChangedHandler.cancel();
            _onCoreStateChangedHandler = null;
        }

        if (null != _onCoreErrorHandler) {
            _onCoreErrorHandler.cancel();
            _onCoreErrorHandler = null;
        }

        if (null != _onNewOrderHandler) {
            _onNewOrderHandler.cancel();
            _onNewOrderHandler = null;
        }

        if (null != _onNewMessageHandler) {
            _onNewMessageHandler.cancel();
            _onNewMessageHandler = null;
        }

        if (null != _onApproveStateChangedHandler) {
            _onApproveStateChangedHandler.cancel();
            _onApproveStateChangedHandler = null;
        }

        if (null != _onQuestionHandler) {
            _onQuestionHandler.cancel();
            _onQuestionHandler = null;
        }

        if (null != _onCompanySettingsChangedHandler) {
            _onCompanySettingsChangedHandler.cancel();
            _onCompanySettingsChangedHandler = null;
        }

        if (null != _onGPSNoProvidedErrorHandler) {
            _onGPSNoProvidedErrorHandler.cancel();
            _onGPSNoProvidedErrorHandler = null;
        }

        if (null != _onNewMyOrderHandler) {
            _onNewMyOrderHandler.cancel();
            _onNewMyOrderHandler = null;
        }

        // Raised even when no core was attached, so listeners always end in a known state.
        _onCoreStateChanged.raise(CORE_STATE_NOT_CONNECTED);
    }

    /**
     * Non-forced: the popup waits for a screen instead of opening the popup activity.
     */
    public void addPopupView(PopupViewBase view) {
        addPopupView(view, false);
    }

    /**
     * Pushes and notifies. With the main screen up, its listeners show the popup. Without it, only
     * a forced popup starts PopupActivity, and not while a payment app is in front.
     */
    public void addPopupView(PopupViewBase view, boolean force) {
        _popups.push(view);
        _popupsChanged.raise(null);

        // With the main screen up, its listeners of the popup event show the popup instead.
        if (!_hasMainActivity) {
            if (force && !_popupActivityDisabled)
                showPopupActivity();
        }
    }
    /**
     * Compares exact classes, so subclasses of the given class do not count.
     */
    public boolean popupViewExists(Class<? extends PopupViewBase> clazz) {
        for (PopupViewBase dialog : _popups) {
            if (dialog.getClass() == clazz)
                return true;
        }

        return false;
    }

    private void showPopupActivity() {
        showActivity(PopupActivity.class);
    }

    public void showMainActivity() {
        showActivity(MainActivity.class);
    }

    /**
     * Shared between showActivity, which sets the backup alarm, and activityStarted, which cancels
     * it.
     */
    public static PendingIntent pendingIntent;

    private void showActivity(Class<?> clazz) {
        showActivity(clazz, false);
    }

    /**
     * Starts the activity in a new task that leaves no history entry. An exact alarm one second
     * later is a backup start; the activity cancels it through activityStarted once it runs.
     */
    private void showActivity(Class<?> clazz, boolean afterCrash) {
        Intent intent = new Intent(this, clazz);
        // NEW_TASK is needed from an Application context; NO_HISTORY keeps the activity out of the
        // back stack once left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        if (afterCrash)
            intent.putExtra("AFTER_CRASH", true);

        // Backup start by alarm; cancelled in activityStarted.
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (null != alarmManager) {
                // The same request code with FLAG_CANCEL_CURRENT replaces any earlier backup, so
                // only the latest one stays scheduled.
                pendingIntent = PendingIntent.getActivity(this, 12, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // RTC_WAKEUP fires even if the device is asleep.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
            }
        } catch (Exception ex) {
            logger.error(ex, "AlarmManager setExact");
        }

        startActivity(intent);
    }

    /**
     * Takes and clears the shared PendingIntent before cancelling it, so the backup alarm cannot
     * start a second copy.
     */
    public void activityStarted() {
        try {
            // Copied to a local first so the static field is cleared even if cancelling throws.
            PendingIntent pi = pendingIntent;
            pendingIntent = null;

            if (null != pi) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (null != alarmManager) {
                    alarmManager.cancel(pi);
                    logger.debug("Alarm canceled");
                }
            }
        } catch (Exception ex) {
            logger.error(ex, "AlarmManager cancel error");
        }
    }

    /**
     * Stack iterates from the bottom, so the oldest popup of exactly that class is returned.
     */
    private PopupViewBase findPopupView(Class<? extends PopupViewBase> clazz) {
        for (PopupViewBase dialog : _popups) {
            if (dialog.getClass() == clazz)
                return dialog;
        }
        return null;
    }

    /**
     * Returns false until onCreate has created the navigation controller.
     */
    public boolean handleBack() {
        return (null != _mainNavigationController) && _mainNavigationController.handleBack();
    }

    public void acceptCashlessForCurrentOrder(Activity activity, ISuccesPayListener listener) {
        ActiveOrder order = getCurrentOrder().getValue();

        acceptCashlessForOrder(activity, order, listener);
    }

    /**
     * The provider is chosen from the local settings together with the company settings. Any value
     * other than LifePay or iBox only shows an error.
     */
    public void acceptCashlessForOrder(Activity activity, final ActiveOrder order, ISuccesPayListener listener) {
        UiSettings settings = new UiSettings(activity);

        logger.debug("Start cashless for order %d", order.getId());

        // getCompanySettings throws when no core is bound.
        switch (settings.getRealCashless(getCompanySettings())) {
            case UiSettings.CASHLESS_LIFEPAY:
                cashless_lifepay(activity, order, listener);
                break;

            case UiSettings.CASHLESS_IBOX:
                cashless_ibox(activity, order, listener);
                break;

            default:
                showError(getString(R.string.error_title_card_payment), getString(R.string.error_card_payment_unavailable));
                break;


        }

    }

    /**
     * Builds the iBox payment intent with amount, description and the order id as product, then
     * logs its extras. The waiting popup is registered before the app starts; the outcome arrives
     * through onPaymentCallback or cancelPaymentCallback.
     */
    public void cashless_ibox(Activity activity, final ActiveOrder order, ISuccesPayListener listener) {
        if (null == order) throw new IllegalArgumentException("order");

        try {
            logger.debug("Start ibox cashless for order %d", order.getId());

            // An action-only intent; the system resolves which installed app handles it.
            Intent intent = new Intent("ru.ibox.pro.acceptpayment");
            intent.putExtra("Amount", order.getPrice());
            intent.putExtra("Description", String.format("Заказ №%d от %s", order.getId(), order.getTime().toString(OrderUtils.getDateTimeFormatter())));
            intent.putExtra("Product", Integer.toString(order.getId()));

            // getExtras returns a copy of the extras, used here only for the log dump.
            Bundle extras = intent.getExtras();
            logger.debug("Dump ibox intent ( %s, %d)", intent.getAction(), intent.getFlags());
            for (String key : extras.keySet()) {
                Object oo = extras.get(key);
                logger.debug("%s %s (%s)", key, oo.toString(), oo.getClass().getName());
            }

            // The waiting popup is registered under the order id before the payment app starts, so
            // a callback finds it.
            WaitCallbackPopupView wait = new WaitCallbackPopupView().setListener(listener);
            _popupActivityDisabled = true;
            addPopupView(wait);
            _waitCallbacks.put(order.getId(), wait);

            // The result comes back with request code AR_IBOXPRO_PAY.
            activity.startActivityForResult(intent, AR_IBOXPRO_PAY);
        } catch (Exception ex) {
            _popupActivityDisabled = false;
            logger.error(ex, "acceptCashlessForOrder error");
            // A failed start goes through cancelPaymentCallback, which also removes a waiting
            // popup.
            if (ex instanceof ActivityNotFoundException) {
                cancelPaymentCallback("Приложение iBoxPro не найдено.");
            } else {
                cancelPaymentCallback(String.format("Ошибка : %s", ex.getMessage()));
            }
        }
    }

    public void cashless_lifepay(Activity context, final ActiveOrder order, ISuccesPayListener listener) {
        if (null == order) throw new IllegalArgumentException("order");

        try {
            logger.debug("Start lifepay cashless for order %d", order.getId());

            // currency=643 starts the query string; appendQueryParameter adds the rest after it.
            Uri lifepayUri = Uri.parse("lifepay://?currency=643");
            // Example: a price of 349.6 is sent as amount "350", since %.0f rounds to whole units.
            lifepayUri = lifepayUri.buildUpon()
                    .appendQueryParameter("description", String.format("Заказ №%d от %s", order.getId(), order.getTime().toString(OrderUtils.getDateTimeFormatter())))
                    .appendQueryParameter("amount", String.format("%.0f", order.getPrice()))
                    .appendQueryParameter("app_id", APP_ID)
                    .appendQueryParameter("additional_data", Integer.toString(order.getId()))
                    .build();

            logger.debug("LIFEPAY:%s", lifepayUri.toString());

            // A missing LifePay app throws ActivityNotFoundException here, before any popup is
            // added.
            context.startActivity(new Intent(Intent.ACTION_VIEW, lifepayUri));

            // Registered only after a successful start, keyed by order id for onPaymentCallback.
            WaitCallbackPopupView wait = new WaitCallbackPopupView().setListener(listener);
            _popupActivityDisabled = true;
            addPopupView(wait);
            _waitCallbacks.put(order.getId(), wait);
        } catch (Exception ex) {
            _popupActivityDisabled = false;
            logger.error(ex, "acceptCashlessForOrder error");
            if (ex instanceof ActivityNotFoundException) {
                showError(getString(R.string.error_title_card_payment), "Приложение LifePay не найдено.");
            } else {
                showError(getString(R.string.error_title_card_payment), ex);
            }
        }
    }

    private static final String APP_ID = "YOUR_LIFEPAY_APP_ID";

    /**
     * The popup flag is cleared for any callback. Only a payment whose order id has a waiting
     * popup reaches that popup, and it is removed first so it is notified once.
     */
    public void onPaymentCallback(PaymentInfo pi) {
        _popupActivityDisabled = false;
        // Unknown order ids are ignored.
        WaitCallbackPopupView callback = _waitCallbacks.get(pi.getOrderId());
        if (null != callback) {
            _waitCallbacks.remove(pi.getOrderId());
            callback.onSuccessPay(pi);
        }
    }

    /**
     * Clears the popup flag. With no waiting payments it returns without showing anything.
     * Otherwise it dismisses the waiting popup with the lowest order id, since SparseArray keeps
     * keys sorted, and shows the reason.
     */
    public void cancelPaymentCallback(String reason) {
        _popupActivityDisabled = false;
        // Returns before the error popup, so a cancel with nothing waiting shows nothing.
        if (_waitCallbacks.size() == 0) return;

        // valueAt(0) belongs to the smallest key, not necessarily the payment just started.
        WaitCallbackPopupView callback = _waitCallbacks.valueAt(0);
        if (null != callback) {
            _waitCallbacks.removeAt(0);
            callback.dismiss();
            dismissDialog(callback);
        }

        showError(getString(R.string.error_title_card_payment), reason);
    }

    /**
     * Connection failures get fixed texts. A ServerException shows its trimmed description, or a
     * fixed text when empty, plus its code as description. Anything else shows a generic text with
     * the class name and message.
     */
    public void showError(String title, final Throwable ex) {
        String message = null;
        String description = null;

        // The order of these checks matters: the more specific network cases come before the
        // general connection test and the server case.
        if (ex instanceof NetErrors.NotSentException) {
            message = getString(R.string.error_net_not_sent);
        } else if (ex instanceof TimeoutException) {
            message = getString(R.string.error_net_no_answer);
        } else if (NetErrors.isConnection(ex)) {
            message = getString(R.string.error_net_lost);
        } else if (ex instanceof ServerException) {
            ServerException sex = (ServerException) ex;

            String desc = sex.getDescription();
            // A blank description falls back to a generic "no reason" text.
            if (desc == null || desc.trim().isEmpty())
                message = getString(R.string.error_server_no_reason);
            else
                message = desc.trim();

            // The code goes into the description line, below the main message.
            description = getString(R.string.error_server_code, sex.getCode());
        } else {
            message = getString(R.string.error_app_text);
            if (ex != null)
                description = ex.getClass().getSimpleName() + (ex.getMessage() == null ? "" : (": " + ex.getMessage()));
        }

        addErrorPopup(title, message, description);
    }

    /**
     * Example: "Error 42: Order taken" becomes the message "Order taken" with code 42 in the
     * description. Anything else goes through coreError; a null error yields a popup with a null
     * message.
     */
    public void showError(String title, String error) {
        // Up to nine digits keeps Integer.parseInt within int range. DOTALL lets the message span
        // several lines.
        Matcher sm = error == null ? null : Pattern.compile("^Error (\\d{1,9}): *(.+)$", Pattern.DOTALL).matcher(error.trim());
        if (null != sm && sm.matches()) {
            addErrorPopup(title, sm.group(2).trim(), getString(R.string.error_server_code, Integer.parseInt(sm.group(1))));
        } else {
            // Transport errors are mapped to one timeout text by coreError; other strings are
            // shown as they are.
            addErrorPopup(title, coreError(error), null);
        }
    }

    /**
     * Closes every error popup that carries the login-error title. It runs on the UI thread and
     * iterates over a copy, so popups can leave the stack during the loop.
     */
    private void dropLoginErrors() {
        TaskFactory.RunOnUI(new TaskRunnable<Void, Void>() {
            @Override
            protected Void run(Void p) {
                String title = getString(R.string.error_title_login);
                // Copied so closing a popup can change the stack during the loop.
                for (PopupViewBase popup : new ArrayList<>(_popups)) {
                    if (popup instanceof ErrorPopupView) {
                        ErrorPopupView error = (ErrorPopupView) popup;
                        if (error.hasTitle(title)) error.close(TaxiSoftApp.this);
                    }
                }
                return null;
            }
        });
    }

    /**
     * The flag is cleared at once; the popups are closed on the UI thread.
     */
    private void dropSessionEndedNotice() {
        _sessionEndedNotice = false;

        TaskFactory.RunOnUI(new TaskRunnable<Void, Void>() {
            @Override
            protected Void run(Void p) {
                String title = getString(R.string.session_ended_title);
                for (PopupViewBase popup : new ArrayList<>(_popups)) {
                    if (popup instanceof ErrorPopupView) {
                        ErrorPopupView error = (ErrorPopupView) popup;
                        if (error.hasTitle(title)) error.close(TaxiSoftApp.this);
                    }
                }
                return null;
            }
        });
    }

    /**
     * A popup with the same title and message already stacked suppresses a duplicate. New error
     * popups are non-forced.
     */
    private void addErrorPopup(String title, String message, String description) {
        for (PopupViewBase popup : _popups) {
            if (popup instanceof ErrorPopupView && ((ErrorPopupView) popup).same(title, message))
                return;
        }

        addPopupView(new ErrorPopupView(title, message, description), false);
    }

    /**
     * Timeouts and connection failures reported as text become one shared message; other text and
     * null pass through unchanged.
     */
    private String coreError(String error) {
        if (null == error) return null;
        // "Timeout on " is matched as a prefix; the other messages must match exactly.
        if (error.startsWith("Timeout on ") || "Write or read error".equals(error)
                || "Connecting error".equals(error) || "Ping timeout".equals(error))
            return getString(R.string.error_core_timeout);

        return error;
    }

    // Package dumps are logged only in debuggable builds; log files of earlier versions
    // are purged once.
    private void secureLog() {
        // Request and response payloads are written to the log only when the app is debuggable.
        boolean devBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        StaticConfig.LOG_OUTPUT_PACKAGES = devBuild;
        StaticConfig.LOG_INPUT_PACKAGES = devBuild;

        try {
            // The purged flag is stored only after purgeFiles returns, so a failed purge is tried
            // again on the next start.
            SharedPreferences hygiene = getSharedPreferences("log_hygiene", MODE_PRIVATE);
            if (!hygiene.getBoolean(LOG_PURGED_KEY, false)) {
                Logger.purgeFiles();
                hygiene.edit().putBoolean(LOG_PURGED_KEY, true).apply();
                logger.debug("log: files of earlier versions purged (secrets)");
            }
        } catch (RuntimeException e) {
            logger.error(e, "log purge");
        }
    }

    /**
     * Key in the "log_hygiene" preferences that marks the one-time purge as done.
     */
    private static final String LOG_PURGED_KEY = "log_secrets_purged_v1";

    /**
     * Stores credentials in the "AuthPrefs" preferences and in the core's pre-login fields;
     * saveLoginAndPass makes them the confirmed ones after a successful login. Null login or
     * password clears both stores and turns autologin off.
     */
    public void preSaveLoginAndPass(String login, String password, String phoneCode) {
        try {
            logger.debug("Saving login data - login: %s, phoneCode: %s",
                    LogRedactor.maskLogin(login), phoneCode);

            SharedPreferences prefs = getSharedPreferences("AuthPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Both values are needed to save. getSettings throws without a core; the editor
            // changes are then never committed, so the preferences stay as they were.
            if (login != null && password != null) {
                // Сохраняем в обычные настройки
                editor.putString("login", login);
                editor.putString("password", password);
                editor.putString("phoneCode", phoneCode);
                editor.putBoolean("autologin", true);

                logger.debug("Login data saved to SharedPreferences");

                // Сохраняем во временные поля
                LocalSettings settings = getSettings();
                settings.setPreLogin(login);
                settings.setPrePassword(password);
                settings.setPrePhoneCode(phoneCode);

                logger.debug("Login data saved to PreLogin fields");
            } else {
                // Очищаем данные
                editor.remove("login");
                editor.remove("password");
                editor.remove("phoneCode");
                editor.putBoolean("autologin", false);

                logger.debug("Login data cleared from SharedPreferences");

                // Очищаем временные поля
                LocalSettings settings = getSettings();
                settings.setPreLogin(null);
                settings.setPrePassword(null);
                settings.setPrePhoneCode(null);

                logger.debug("Login data cleared from PreLogin fields");
            }

            // Применяем изменения
            boolean saved = editor.commit();
            logger.debug("SharedPreferences commit result: %b", saved);

        } catch (Exception e) {
            logger.error(e, "Save login/pass error: %s", e.getMessage());
        }
    }

    /**
     * Copies the pre-login fields into the confirmed settings. It is called from
     * OnCoreStateChangedHandler when the core goes online from STATE_TEST_AUTHORIZE.
     */
    private void saveLoginAndPass() {
        LocalSettings settings = getSettings();
        String login = settings.getPreLogin();
        String password = settings.getPrePassword();
        String phoneCode = settings.getPrePhoneCode();

        logger.debug("saveLoginAndPass: login=%s, phoneCode=%s",
                LogRedactor.maskLogin(login), phoneCode);

        // Nothing is copied when the attempt was made without saving, since the pre-login fields
        // were cleared then.
        if (login == null || password == null) {
            logger.debug("Нет временных учетных данных для сохранения");
            return;
        }

        // Сохраняем в постоянные настройки
        settings.setLogin(login);
        // The phone code is copied even when null.
        settings.setPassword(password);
        settings.setPhoneCode(phoneCode);

        logger.debug("Учетные данные сохранены в настройках");
    }

    public int getProject() {
        return 0;
    }

    public boolean isSupportCurb() {
        return true;
    }

    public void previewSheet(String url) {
    }

    /**
     * Checks only whether the device reports telephony hardware.
     */
    private boolean isCanMakeCall() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
