/*
 * Runs the driver core as a long-lived Android service. onCreate builds the TaxiCore, moves the
 * service to the foreground, subscribes to core state changes to arm or disarm CoreGuard, and then
 * tries an automatic login from saved preferences. Bound clients reach that same core through the
 * binder from onBind. A static flag reports whether an instance is alive between onCreate and
 * onDestroy, and onDestroy cancels the state subscription.
 */
package rf.taxisoft.driver.android_base.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import rf.taxisoft.driver.android.core.R;
import rf.taxisoft.driver.android_base.core.Logger.LogRedactor;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.StateChangedArg;
import rf.taxisoft.driver.android_base.core.utils.StringUtils;

public class TaxiCoreService extends Service {
    /**
     * Every bind creates a new binder, but each one returns the same _core built in onCreate.
     */
    class TaxiCoreServiceBinder extends Binder implements ITaxiCorePrensenter {
        @Override
        public TaxiCore getCore() {
            return _core;
        }
    }

    private static final String CHANNEL_ID = "default";
    private static final Logger logger = Logger.getForCurrentClass();

    /**
     * Any failure here is only logged, so onCreate carries on even if the service never reaches
     * the foreground.
     */
    private void startForeground() {
        int SDK_INT = Build.VERSION.SDK_INT;


        try {
            // N_MR1 is API 25, so below Oreo nothing happens at all. From Oreo on, the channel is
            // created before the notification that refers to it is built.
            if (SDK_INT > Build.VERSION_CODES.N_MR1) {
                initChannels(this);
                NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("");
                Notification n = b.build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int fgsType = 0;
                    // From Q on, the location type is added only when CoreGuard.hasLocation
                    // reports it.
                    if (CoreGuard.hasLocation(this)) {
                        fgsType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                    }
                    // на API 34+ без типа сервиса запуск не выполняется
                    if (fgsType != 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(NOTIFY_ID, n, fgsType);
                    }
                } else {
                    startForeground(NOTIFY_ID, n);
                }
            }
        } catch (Exception e)
        {
            logger.error(e, "startForeground");
        }
    }

    private static final int NOTIFY_ID = 1001;
    private static final String AUTH_PREFS_NAME = "AuthPrefs";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_AUTOLOGIN = "autologin";

    @Override
    public Resources getResources (){
        // getBaseContext is checked first because ContextWrapper.getApplicationContext delegates
        // to the base context and fails before one is attached. Resources then come from the
        // application context whenever it differs from this service.
        Context outer = getBaseContext() != null ? getApplicationContext() : null;
        if (outer != null && outer != this) {
            return outer.getResources();
        }
        return super.getResources();
    }

    private TaxiCore _core;
    /**
     * Static and volatile, so isRunning can be read from any thread without a service reference;
     * it is true from onCreate until onDestroy.
     */
    private static volatile boolean _running;

    /**
     * Handle of the state-change subscription, kept so onDestroy can cancel it.
     */
    private ITask<Void> _guardState;
    public static boolean isRunning() {
        return _running;
    }


    public void initChannels(Context context) {
        // NotificationChannel exists only from API 26, hence the early return.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Channel",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel");
        notificationManager.createNotificationChannel(channel);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        logger.debug("onBind");
        return new TaxiCoreServiceBinder();
    }

    @Override
    public void onCreate() {
        logger.debug("onCreate");

        // The core must exist before the subscription and the auto-login below, since both use it.
        _core = new TaxiCore(this);

        new NotificationCompat.Builder(this)
                .setContentTitle("Водитель.Пример").build();

        //run in foreground
        startForeground();

        _running = true;

        _guardState = _core.getOnStateChangedEvent()
                .Next(new TaskRunnable<TaskResult<StateChangedArg>, Void>() {
                    @Override
                    protected Void run(TaskResult<StateChangedArg> arg) throws Exception {
                        // Only the two branches act: any state below STATE_AUTHORIZED_OFFLINE
                        // other than STATE_NEED_AUTHORIZE leaves the guard as it is.
                        int state = arg.getResult().getCurrent();
                        // с кода 20 и выше охрана включается, при коде 0 снимается
                        if (state >= TaxiCore.STATE_AUTHORIZED_OFFLINE) {
                            CoreGuard.arm(TaxiCoreService.this);
                        } else if (state == TaxiCore.STATE_NEED_AUTHORIZE) {
                            CoreGuard.disarm(TaxiCoreService.this);
                        }
                        return null;
                    }
                });

        // Попытка автоматического входа при запуске сервиса
        tryAutoLogin();
    }

    /**
     * Попытка автоматического входа в систему, если есть сохраненные данные и включен автоматический вход
     */
    private void tryAutoLogin() {
        // Every failure is caught and logged, so a bad preference never aborts onCreate.
        try {
            logger.debug("Starting auto-login process");

            SharedPreferences prefs = getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE);

            // These three reads only feed the debug log; the actual decision is
            // AutoLogin.isEnabled on the same preferences.
            boolean hasLogin = prefs.contains(KEY_LOGIN);
            boolean hasPassword = prefs.contains(KEY_PASSWORD);
            boolean autoLoginEnabled = prefs.getBoolean(KEY_AUTOLOGIN, false);

            logger.debug("Auth data check - hasLogin: %b, hasPassword: %b, autologinEnabled: %b",
                hasLogin, hasPassword, autoLoginEnabled);

            if (AutoLogin.isEnabled(prefs)) {
                String login = prefs.getString(KEY_LOGIN, "");
                String password = prefs.getString(KEY_PASSWORD, "");
                String phoneCode = prefs.getString("phoneCode", "");

                String server = "";
                String app_id = "";
                String defServer = "";
                String defAppId = "";
                try {
                    // Server and app id resolve in two steps: manifest meta-data gives the
                    // defaults, and non-empty PREF_SERVER and PREF_APPID values in the UI
                    // preferences override them. For example, an empty PREF_SERVER falls back to
                    // the manifest value.
                    defServer = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(StaticConfig.META_DATA_SERVER_PROPERTY, "");
                    defAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(StaticConfig.META_DATA_APPID_PROPERTY, "");

                    SharedPreferences uiPrefs = getSharedPreferences("UI", MODE_PRIVATE);
                    String uiServer = uiPrefs != null ? uiPrefs.getString("PREF_SERVER", defServer) : defServer;
                    server = TextUtils.isEmpty(uiServer) ? defServer : uiServer;

                    String uiAppId = uiPrefs != null ? uiPrefs.getString("PREF_APPID", defAppId) : defAppId;
                    app_id = TextUtils.isEmpty(uiAppId) ? defAppId : uiAppId;

                    logger.debug("Auth server info - manifest: %s, resolved server: %s, appId: %s", defServer, server, app_id);
                } catch (Exception e) {
                    logger.error(e, "Error getting auth server info");
                    // берём значения из манифеста, прочитанные до ошибки
                    server = defServer;
                    app_id = defAppId;
                }

                String cleanedLogin;
                // A stored phone code is prefixed to the login before cleaning; if cleaning yields
                // nothing, the raw stored login is kept.
                if (!TextUtils.isEmpty(phoneCode)) {
                    cleanedLogin = StringUtils.getCleanPhone(phoneCode + login);
                } else {
                    cleanedLogin = StringUtils.getCleanPhone(login);
                }
                if (!TextUtils.isEmpty(cleanedLogin)) {
                    login = cleanedLogin;
                }

                logger.debug("Auto-login will use login=%s (code=%s)", LogRedactor.maskLogin(login), phoneCode);

                // Login, password and server must be non-empty, but the app id may be empty. If
                // the manifest read failed before defServer was set, server stays empty and the
                // attempt is skipped here.
                if (!TextUtils.isEmpty(login) &&
                    !TextUtils.isEmpty(password) &&
                    !TextUtils.isEmpty(server)) {

                    logger.debug("Attempting auto-login");
                    _core.authorize(login, password, server, app_id);
                } else {
                    logger.debug("Auto-login skipped - missing required data (login=%s, password empty=%b, server=%s)",
                        LogRedactor.maskLogin(login), TextUtils.isEmpty(password), server);
                }
            } else {
                logger.debug("Auto-login skipped - no saved credentials or autologin disabled");
            }
        } catch (Exception e) {
            logger.error(e, "Error during auto-login");
        }
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");
        _running = false;

        // Cancelling stops later state changes from reaching CoreGuard, and nulling the handle
        // makes a repeated onDestroy do nothing here.
        if (_guardState != null) {
            _guardState.cancel();
            _guardState = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logger.debug("onTaskRemoved");
        CoreGuard.soon(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onRebind(Intent intent) {
        logger.debug("onRebind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("onStartCommand (%d)", startId);
        // With START_STICKY the system recreates the service after killing its process, possibly
        // passing a null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        logger.debug("onStart (%d)", startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug("onUnbind");
        return super.onUnbind(intent);
    }

}
