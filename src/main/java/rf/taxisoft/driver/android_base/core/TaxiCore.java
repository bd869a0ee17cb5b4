/*
 * Runs a session with the server through an integer state machine (the STATE_ constants), and
 * setState performs the work tied to each state. authorize obtains a host list, either the given
 * connection string or one resolved from the AuthServer manifest entry, and initClient builds the
 * Client whose state changes, filtered by OnClientStateChanged, drive setState. Entering the test
 * state subscribes to server notifications, first reaching online or approval loads reference data
 * and the active order and starts the periodic tasks, and returning to the unauthorized state runs
 * cleanUp. Most public methods send one request and chain a TaskRunnable that stores, returns or
 * reports its outcome.
 */
package rf.taxisoft.driver.android_base.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import rf.taxisoft.driver.android.core.R;
import rf.taxisoft.driver.android_base.core.Logger.LogRedactor;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.net.Client;
import rf.taxisoft.driver.android_base.core.net.ConnectionStringResolver;
import rf.taxisoft.driver.android_base.core.net.HttpClientException;
import rf.taxisoft.driver.android_base.core.net.IRequest;
import rf.taxisoft.driver.android_base.core.net.IRequestWithResponse;
import rf.taxisoft.driver.android_base.core.net.IResponse;
import rf.taxisoft.driver.android_base.core.net.NetErrors;
import rf.taxisoft.driver.android_base.core.net.ResponseFactory;
import rf.taxisoft.driver.android_base.core.net.ServerException;
import rf.taxisoft.driver.android_base.core.net.commands.AccountBalanceRequest;
import rf.taxisoft.driver.android_base.core.net.commands.AccountBalanceResponse;
import rf.taxisoft.driver.android_base.core.net.commands.AccountTransactionsRequest;
import rf.taxisoft.driver.android_base.core.net.commands.AccountTransactionsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.AddressSearchRequest;
import rf.taxisoft.driver.android_base.core.net.commands.AddressSearchResponse;
import rf.taxisoft.driver.android_base.core.net.commands.AddressTagsRequest;
import rf.taxisoft.driver.android_base.core.net.commands.AddressTagsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.ArrivalTimeRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ArrivalTimeResponse;
import rf.taxisoft.driver.android_base.core.net.commands.AssignOrderNotification;
import rf.taxisoft.driver.android_base.core.net.commands.BreakRequest;
import rf.taxisoft.driver.android_base.core.net.commands.BuildRouteRequest;
import rf.taxisoft.driver.android_base.core.net.commands.BuildRouteResponse;
import rf.taxisoft.driver.android_base.core.net.commands.CallOperatorRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ConfirmOrderRequest;
import rf.taxisoft.driver.android_base.core.net.commands.CurbRequest;
import rf.taxisoft.driver.android_base.core.net.commands.CurbResponse;
import rf.taxisoft.driver.android_base.core.net.commands.CurrentWorkdayChangedNotification;
import rf.taxisoft.driver.android_base.core.net.commands.DriverInfoRequest;
import rf.taxisoft.driver.android_base.core.net.commands.DriverInfoResponse;
import rf.taxisoft.driver.android_base.core.net.commands.DriverOptionsRequest;
import rf.taxisoft.driver.android_base.core.net.commands.DriverOptionsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetArrivalTimesRequest;
import rf.taxisoft.driver.android_base.core.net.commands.GetArrivalTimesResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetCancelReasonsRequest;
import rf.taxisoft.driver.android_base.core.net.commands.GetCancelReasonsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetCitiesRequest;
import rf.taxisoft.driver.android_base.core.net.commands.GetCitiesResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetMyActiveOrderRequest;
import rf.taxisoft.driver.android_base.core.net.commands.GetMyActiveOrderResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetOrdersRequest;
import rf.taxisoft.driver.android_base.core.net.commands.GetOrdersResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetPhrasesRequest;
import rf.taxisoft.driver.android_base.core.net.commands.GetPhrasesResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetRatesRequest;
import rf.taxisoft.driver.android_base.core.net.commands.GetRatesResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetSettingsRequest;
import rf.taxisoft.driver.android_base.core.net.commands.GetSettingsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GoodbyeNotification;
import rf.taxisoft.driver.android_base.core.net.commands.HelpRequest;
import rf.taxisoft.driver.android_base.core.net.commands.LineApproveNotification;
import rf.taxisoft.driver.android_base.core.net.commands.LineApproveResultNotification;
import rf.taxisoft.driver.android_base.core.net.commands.LoginResponse;
import rf.taxisoft.driver.android_base.core.net.commands.MessagesRequest;
import rf.taxisoft.driver.android_base.core.net.commands.MessagesResponse;
import rf.taxisoft.driver.android_base.core.net.commands.NewMessageNotification;
import rf.taxisoft.driver.android_base.core.net.commands.NewOrderNotification;
import rf.taxisoft.driver.android_base.core.net.commands.NextOrderStateRequest;
import rf.taxisoft.driver.android_base.core.net.commands.OrdersChangedNotification;
import rf.taxisoft.driver.android_base.core.net.commands.PromisePaymentRequest;
import rf.taxisoft.driver.android_base.core.net.commands.PushTokenRequest;
import rf.taxisoft.driver.android_base.core.net.commands.RatesChangedNotification;
import rf.taxisoft.driver.android_base.core.net.commands.ReferralsRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ReferralsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.RegistrateInZoneRequest;
import rf.taxisoft.driver.android_base.core.net.commands.SendMyLocationRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ShowQuestionNotification;
import rf.taxisoft.driver.android_base.core.net.commands.SuccessResponse;
import rf.taxisoft.driver.android_base.core.net.commands.TodayStatisticsRequest;
import rf.taxisoft.driver.android_base.core.net.commands.TodayStatisticsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.UpdateDriverOptionRequest;
import rf.taxisoft.driver.android_base.core.net.commands.UpdateOrderAddressesRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ZoneNotification;
import rf.taxisoft.driver.android_base.core.net.commands.ZoneRegistrationChangedNotification;
import rf.taxisoft.driver.android_base.core.net.commands.ZoneStatisticsRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ZoneStatisticsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.ZonesRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ZonesResponse;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.driver.android_base.core.store.IStore;
import rf.taxisoft.driver.android_base.core.store.SharedPreferencesStore;
import rf.taxisoft.driver.android_base.core.tasks.Event;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskFactory;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.CachedValue;
import rf.taxisoft.driver.android_base.core.utils.DeviceMetadata;
import rf.taxisoft.driver.android_base.core.utils.ExpirableValue;
import rf.taxisoft.driver.android_base.core.utils.LocationFilter;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;
import rf.taxisoft.driver.android_base.core.utils.PhrasePlayer;
import rf.taxisoft.driver.android_base.core.utils.SignalSound;
import rf.taxisoft.driver.android_base.core.utils.SoundManager;
import rf.taxisoft.driver.android_base.core.utils.StateChangedArg;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public class TaxiCore {
    /**
     * The values are ordered and the code compares them with < and >. For example, getState() >
     * STATE_TEST_AUTHORIZE holds for offline (20), online (30) and approval (40), and getState()
     * >= STATE_AUTHORIZED_ONLINE holds only for online and approval.
     */
    public static final int STATE_NEED_AUTHORIZE = 0;
    public static final int STATE_TEST_AUTHORIZE = 10;
    public static final int STATE_AUTHORIZED_OFFLINE = 20;
    public static final int STATE_AUTHORIZED_ONLINE = 30;
    public static final int STATE_NEED_APPROVE = 40;
    private static final Logger logger = Logger.getForCurrentClass();
    /**
     * Static, so getVersion works without an instance. Each constructor call overwrites it, so the
     * last TaxiCore built decides the value.
     */
    private static String _version;
    private Context _context;
    /**
     * Starts at -1 so that the constructor's setState(STATE_NEED_AUTHORIZE) differs from the old
     * value and runs cleanUp. That call is what first creates the watchable fields declared below;
     * with an initial 0 they would stay null.
     */
    private int _state = -1;
    private String _login;
    private String _password;
    private List<String> _hosts;
    private Client _client;
    /**
     * These WatchableValue fields are assigned in setDefalutValues, not at declaration. They exist
     * only once the constructor has run cleanUp, and each later cleanUp replaces them.
     */
    private WatchableValue<Settings> _companySettings;
    private WatchableValue<SparseArray<GeoArea>> _areas;
    private WatchableValue<SparseArray<ZoneStatistic>> _statistics;
    private WatchableValue<SparseArray<GeoZone>> _zones;
    private WatchableValue<ActiveOrder> _current_order;
    private Event<CoreError> _onErrorEvent = new Event<>();
    private Event<Order> _onOrderAssigned = new Event<>(true);
    private Event<NewOrder> _onNewOrder = new Event<>(true);
    private Event<Message> _onMessageEvent = new Event<>(true);
    private Event<Void> _onGPSNoProvidedErrorEvent = new Event<>(true);
    private Event<Order> _onNewMyOrder = new Event<>(true);
    private Event<Question> _onQuestion = new Event<>(true);
    private ITask<Void> _gpsStateHandler;
    private ITask<Object> _clientStateChangedHandler;
    private WatchableValue<SparseArray<Rate>> _rates;
    private ExpirableValue<ITask<Void>> _loadRatesRequest;
    private CachedValue<List<AccountTransaction>> _accountTransactions;
    private CachedValue<Float> _accountBalance;
    private IntervalTask<Void, Void> _sendMyLocation;
    private IntervalTask<Void, Void> _updateOrdersInterval;
    private IntervalTask<Void, Void> _updateZoneStatisticsInterval;
    private WatchableValue<List<Order>> _orders;
    private WatchableValue<List<CancelReason>> _cancelReasons;
    private WatchableValue<List<ArrivalTime>> _arrivalTimes;
    /**
     * Holds the offers raised by NewOrderNotification, keyed by order id, until removeNewOrder
     * drops them; getNewOrder looks them up.
     */
    private SparseArray<NewOrder> _newOrderTimers;
    /**
     * Set when updateOrders sends its request and cleared first thing in the response handler,
     * whether the request succeeded or failed. While it is set, further updateOrders calls return
     * without sending.
     */
    private boolean _isUpdatingOrders = false;
    private WatchableValue<Boolean> _isBreakEnabled;
    private WatchableValue<ApproveState> _approveState;
    private WatchableValue<GeoZone> _currentZone;
    private LocalSettings _settings;
    private SoundManager _soundManager;
    private Event<StateChangedArg> _onStateChanged;
    private NotificationRouter _notificationRouter;
    private LocationService _locationService;
    private final Workday _workday;
    private String _appId;
    private WatchableValue<SparseArray<City>> _cities;
    /**
     * Keyed by the question id from ShowQuestionNotification. removeQuestion deletes by whatever
     * key it is given.
     */
    private SparseArray<Question> _questions;
    private WatchableValue<DriverInfo> _driverInfo;
    private final DeviceMetadata _metadata;

    /**
     * Id of the order whose disappearance checkActiveOrderGone is currently verifying, or 0 when
     * no check is pending. It is volatile because the response callback resets it from another
     * task.
     */
    private volatile int _goneCheckOrderId = 0;
    /**
     * Set when loadActiveOrder finds no rates loaded yet. The _rates listener clears it and calls
     * loadActiveOrder again once a non-empty rate set arrives.
     */
    private boolean _activeOrderAwaitsRates = false;
    /**
     * Read from the manifest meta-data key "AuthServer". authorize hands it to
     * ConnectionStringResolver when no explicit connection string is given.
     */
    private Uri _authServer;
    /**
     * Written only by authorizeFailed, so after a failed login it holds the reason the UI can show
     * through getLastAuthError.
     */
    private String _lastAuthError;

    public TaxiCore(Context context) {
        _context=context;
        String version = "0.0";
        try {
            version = context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
            // Both lookups share one try. If the version was read but the meta-data lookup throws,
            // the version is kept while _authServer stays null. If the first lookup throws, the
            // version stays "0.0".
            _authServer=Uri.parse(_context.getPackageManager().getApplicationInfo(_context.getPackageName(),PackageManager.GET_META_DATA).metaData.getString("AuthServer"));
        } catch (Exception e) {
            logger.error(e, "Get version error");
        }
        _version = version;
        _metadata = new DeviceMetadata(context);

        ResponseFactory.update(context);
        _settings = new LocalSettings(_context);
        _soundManager = new SoundManager(_context);
        _onStateChanged = new Event<>(true);
        _notificationRouter = new NotificationRouter();
        _locationService = new LocationService(context);
        // GPS state changes from the location service are forwarded to OnGPSStateChangedHandler.
        // That handler re-checks GPS only once the session is at least offline-authorized.
        _gpsStateHandler = _locationService.getOnStateChangedEvent().Next(new OnGPSStateChangedHandler());
        _workday = new Workday(this);
        // Must come last: this setState runs cleanUp and setDefalutValues, which use
        // _locationService (for the location filter), _soundManager (for the orders equality
        // checker) and _notificationRouter, all created above.
        setState(STATE_NEED_AUTHORIZE);
    }
    public Context getContext(){
        return _context;
    }
    public String getResourceString(int id){
        return _context.getResources().getString(id);
    }
    public static String getVersion() {
        return _version;
    }

    /**
     * Passes the secret to LogRedactor.presence, so log lines record only what that helper reports
     * about the secret rather than its text.
     */
    static String maskSecret(String secret) {
        return LogRedactor.presence(secret);
    }

    /**
     * Accepted only in STATE_NEED_AUTHORIZE; in any later state the call returns without effect.
     * Credentials are stored before the host list is obtained, because both initClient and
     * OnConnectionStringResolved read _login and _password.
     */
    public void authorize(String login, final String password, String connectionString, String appId) {
        logger.debug("RESTORE auth login=%s password=%s server=%s", LogRedactor.maskLogin(login), maskSecret(password), connectionString);
        if (getState() > STATE_NEED_AUTHORIZE)
            return;
        // Entering the test state subscribes to notifications now, before any client exists. It
        // also makes resolvSuccess accept the host list that arrives later.
        setState(STATE_TEST_AUTHORIZE);
        _appId = appId;
        _login = login;
        _password = password;
        // A non-null connection string skips resolution. It becomes a one-element host list and
        // goes through the same resolvSuccess path on a background task.
        if (connectionString != null) {
            final List<String> hostList = new ArrayList<>();
            hostList.add(connectionString);
            TaskFactory.RunAsync(hostList, new TaskRunnable<List<String>, Void>() {
                @Override
                protected Void run(List<String> hosts) throws Exception {
                    resolvSuccess(hosts);
                    return null;
                }
            });
        } else {
            //резолвим адрес и инициализируем клиент
            ConnectionStringResolver.Resolve(_authServer, login, password).Next(new OnConnectionStringResolved());

        }
    }


    public SoundManager getSoundManager() {
        return _soundManager;
    }

    /**
     * Returns null before initClient and after cleanUp, since both leave _client null.
     */
    public String getCurrentSID() {
        if (_client == null)
            return null;
        return _client.getCurrentSID();
    }

    /**
     * Returns false without acting when no client exists or an order is active. Otherwise it asks
     * the client to log in again and returns true at once, without waiting for the outcome.
     */
    public boolean relogin() {
        if (_client == null)
            return false;
        if (_current_order.getValue() != null)
            return false;
        _client.relogin();
        return true;
    }

    public String getLogin() {
        return _login;
    }

    /**
     * Moving to STATE_NEED_AUTHORIZE runs cleanUp, which closes the client and resets the shared
     * values. When the state already is NEED_AUTHORIZE, setState sees no change and nothing
     * happens.
     */
    public void logout() {
        setState(STATE_NEED_AUTHORIZE);
    }

    /**
     * Uses the same monitor as the swap in setState, so readers never see a half-applied write.
     */
    public synchronized int getState() {
        return _state;
    }

    public String getLastAuthError() {
        return _lastAuthError;
    }

    public ITask<StateChangedArg> getOnStateChangedEvent() {
        return _onStateChanged;
    }

    public ITask<CoreError> getOnErrorEvent() {
        return _onErrorEvent;
    }

    public ITask<Order> getOnOrderAssignedEvent() {
        return _onOrderAssigned;
    }

    public ITask<NewOrder> getOnNewOrderEvent() {
        return _onNewOrder;
    }

    public ITask<Message> getOnNewMessageEvent() {
        return _onMessageEvent;
    }

    public ITask<Void> getGPSNoProvidedErrorEvent() {
        return _onGPSNoProvidedErrorEvent;
    }

    public ITask<Order> getOnNewMyOrderEvent() {
        return _onNewMyOrder;
    }

    public LocalSettings getSettings() {
        return _settings;
    }

    public ITask<Question> getOnQuestion() {
        return _onQuestion;
    }

    /**
     * cleanUp assigns new WatchableValue instances to these fields; only _current_order is kept
     * and reset. Each getter reads whichever instance is current when it is called.
     */
    public WatchableValue.IReader<Settings> getCompanySettings() {
        return _companySettings.getReader();
    }

    public WatchableValue.IReader<List<Order>> getOrders() {
        return _orders.getReader();
    }

    public WatchableValue.IReader<ActiveOrder> getCurrentOrder() {
        return _current_order.getReader();
    }

    public WatchableValue.IReader<SparseArray<City>> getCities() {
        return _cities.getReader();
    }

    public WatchableValue.IReader<DriverInfo> getDriverInfo() {
        return _driverInfo.getReader();
    }

    /**
     * Runs the check on a background task. An order that is already mine is simply made active.
     * Otherwise a ConfirmOrderRequest is sent, and the confirmation outcome is produced by the
     * chained task handed to setResultFromTask: true after activation, or false after the error is
     * posted.
     */
    public ITask<Boolean> confirmOrder(final Order order) {
        return TaskFactory.RunAsync(order, new TaskRunnable<Order, Boolean>() {
            @Override
            protected Boolean run(final Order order) throws Exception {
                if (canConfirmOrder(order) == false)
                    return false;
                if (order.isMy()) {
                    //уже есть активный заказ
                    return setActiveOrder(order);
                }

                // _onNewMyOrder is raised only when the server accepted the confirmation, before
                // the order becomes active.
                setResultFromTask(send(new ConfirmOrderRequest(order.getId())).Next(new TaskRunnable<TaskResult<SuccessResponse>, Boolean>() {
                    @Override
                    protected Boolean run(TaskResult<SuccessResponse> result) throws Exception {
                        if (result.isComplete()) {
                            //заказ стал моим по нашей инициативе
                            _onNewMyOrder.raise(order);
                            return setActiveOrder(order);
                        }
                        postError(R.string.error_action_confirm_order, result.getException());
                        return false;

                    }
                }));
                return null;
            }
        });
    }

    /**
     * Returns true when the error says the current order is gone, and then checks the server's
     * list of my orders in the background. For example, code 404, or 409 with "Order FINISHED",
     * counts as gone. Code 409 with "conflict", code 500, a non-server error or a null order
     * returns false.
     */
    public boolean checkActiveOrderGone(final ActiveOrder order, Throwable error) {
        if (order == null || !(error instanceof ServerException))
            return false;
        ServerException serverError = (ServerException) error;
        final int code = serverError.getCode();
        // Lowercasing with Locale.ROOT keeps the "finished" match independent of the device
        // language. A missing description becomes "" so a 409 without text is not treated as
        // finished.
        String description = serverError.getDescription() == null ? "" : serverError.getDescription().toLowerCase(Locale.ROOT);
        // the order is gone when the server doesn't know it or reports it as finished
        if (code != 404 && (code != 409 || !description.contains("finished")))
            return false;
        final int orderId = order.getId();
        // A second report for the same order while its check is pending returns true without
        // sending another request.
        if (_goneCheckOrderId == orderId)
            return true;
        _goneCheckOrderId = orderId;
        logger.warning("current order %d: server says it is gone (%d %s), checking my orders",
                orderId, code, serverError.getDescription());
        send(new GetOrdersRequest(1)).Next(new TaskRunnable<TaskResult<GetOrdersResponse>, Void>() {
            @Override
            protected Void run(TaskResult<GetOrdersResponse> result) throws Exception {
                // Cleared before the result is examined, so that after a failed lookup the next
                // error for this order can start a new check.
                _goneCheckOrderId = 0;
                if (!result.isComplete()) {
                    logger.error(result.getException(), "checkActiveOrderGone: my orders failed");
                    return null;
                }
                // Finding the order among my orders on the server means it is still alive, so the
                // handler leaves the active order in place.
                for (Objects.Order serverOrder : result.getResult().getOrders())
                    if (orderId == serverOrder.getId() && OrderTypes.isMy(serverOrder.getType()))
                        return null;
                // Compares by reference: the order is closed only if the same ActiveOrder object
                // is still current. One that replaced it in the meantime is left alone.
                if (_current_order.getValue() == order) {
                    logger.warning("current order %d is not among my orders on the server: closing it", orderId);
                    // The saved id is cleared only when it names this order, so loadActiveOrder
                    // will not try to restore it after the next login.
                    if (_settings.getLastOrderId() == orderId)
                        _settings.saveLastOrderId(0);
                    closeActiveOrder(order, true);
                }
                return null;
            }
        });
        return true;
    }

    /**
     * Clears the active order and plays the unassigned sound only if the passed object is still
     * the current one. updateNeedApprove runs in either case, because an approval deferred during
     * a ride can apply once the order is gone.
     */
    public void closeActiveOrder(ActiveOrder order, boolean byServer) {
        if (_current_order.getValue() == order) {
            setActiveOrder(null);
            _soundManager.playSound(SoundManager.Event.OrderUnassigned);
        }
        updateNeedApprove();
    }

    /**
     * ActiveOrderUpdater builds the new value from the order, or clears it for null. The
     * _current_order listener set in setDefalutValues then persists the id through
     * currentOrderChanged. The order list is refreshed afterwards, and the method returns true in
     * every case.
     */
    private boolean setActiveOrder(Order order) {
        final ActiveOrder lastValue = _current_order.getValue();
        _current_order.update(new OrderUtils.ActiveOrderUpdater(order, this));

        updateOrders();
        return true;
    }

    /**
     * Id 0 stands for no zone and returns null without loading anything. An unknown id also
     * returns null but triggers loadZones, so a later call, or a listener on getZones, can see the
     * zone.
     */
    public GeoZone getZoneById(int zoneId) {
        if(zoneId==0)
            return null;
        GeoZone zone = _zones.getValue().get(zoneId);
        if (zone == null) {
            loadZones();
        }
        return zone;
    }

    /**
     * Same pattern as getZoneById: 0 returns null at once, and an unknown area returns null and
     * requests the zone list.
     */
    public GeoArea getAreaById(int areaId) {
        if (areaId == 0)
            return null;
        GeoArea area = _areas.getValue().get(areaId);
        if (area == null)
            loadZones();
        return area;
    }

    /**
     * Unlike the zone and area lookups, id 0 is looked up like any other. A miss returns null and
     * calls loadRates, which shares its request through _loadRatesRequest.
     */
    public Rate getRateById(int rateId) {
        Rate rate = _rates.getValue().get(rateId);
        if (rate != null)
            return rate;
        loadRates();
        return null;
    }

    public WatchableValue.IReader<SparseArray<ZoneStatistic>> getZoneStatistics() {
        return _statistics.getReader();
    }

    public WatchableValue.IReader<SparseArray<GeoArea>> getAreas() {
        return _areas.getReader();
    }

    public WatchableValue.IReader<SparseArray<GeoZone>> getZones() {
        return _zones.getReader();
    }

    /**
     * User-started actions like this one report failures through postError, so the UI receives
     * every error, connection failures included. On success nothing further is done.
     */
    public ITask<Void> callOperator() {
        return send(new CallOperatorRequest()).Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
            @Override
            protected Void run(TaskResult<SuccessResponse> result) throws Exception {
                if (result.isComplete() == false) {
                    postError(R.string.error_action_call_operator, result.getException());
                }
                return null;
            }
        });
    }

    /**
     * On success the response's order is initialised and made active after canConfirmOrder
     * approves it. On failure the error is posted and no order changes.
     */
    public ITask<Void> curb() {
        return send(new CurbRequest()).Next(new TaskRunnable<TaskResult<CurbResponse>, Void>() {
            @Override
            protected Void run(TaskResult<CurbResponse> result) throws Exception {
                if (result.isComplete() == false) {
                    postError(R.string.error_action_curb, result.getException());
                } else {
                    final Order order = OrderUtils.initOrder(result.getResult().getOrder(), TaxiCore.this);
                    if (canConfirmOrder(order))
                        setActiveOrder(order);
                }
                return null;
            }
        });
    }

    public ITask<Void> help() {
        return send(new HelpRequest()).Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
            @Override
            protected Void run(TaskResult<SuccessResponse> result) throws Exception {
                if (result.isComplete() == false) {
                    postError(R.string.error_action_help, result.getException());
                }
                return null;
            }
        });
    }

    /**
     * Fire-and-forget: no task is returned, and only a failure has a visible effect, through the
     * error event.
     */
    public void promisePayment() {
        send(new PromisePaymentRequest()).Next(new TaskRunnable<TaskResult<SuccessResponse>, Object>() {
            @Override
            protected Object run(TaskResult<SuccessResponse> result) throws Exception {
                if (!result.isComplete())
                    postError(R.string.error_action_promise_payment, result.getException());
                return null;
            }
        });
    }

    /**
     * On failure the error is posted and the returned task's result comes from
     * setResultFromTaskResult with the failed result. On success the response is returned.
     */
    public ITask<ArrivalTimeResponse> getArrivalTime(int orderId) {
        return send(new ArrivalTimeRequest(orderId)).Next(new TaskRunnable<TaskResult<ArrivalTimeResponse>, ArrivalTimeResponse>() {
            @Override
            protected ArrivalTimeResponse run(TaskResult<ArrivalTimeResponse> result) throws Exception {
                if (result.isComplete() == false) {
                    postError(R.string.error_action_arrival_time, result.getException());
                    return setResultFromTaskResult(result);
                }
                return result.getResult();
            }
        });
    }

    /**
     * Served by the CachedValue built in setDefalutValues with
     * StaticConfig.LK_LOSE_RELEVANCE_TIME_MS. Its loader posts errors and rethrows them, so a
     * failed load fails the returned task.
     */
    public ITask<List<AccountTransaction>> getTransactions(boolean forceUpdate) {
        return _accountTransactions.get(forceUpdate);
    }

    public ITask<Float> getBalance(boolean forceUpdate) {
        return _accountBalance.get(forceUpdate);
    }

    public WatchableValue.IReader<List<CancelReason>> getCancelReasons() {
        return _cancelReasons.getReader();
    }

    public WatchableValue.IReader<List<ArrivalTime>> getArrivalTimes() {
        return _arrivalTimes.getReader();
    }

    public WatchableValue.IReader<Boolean> getIsBreakEnabled() {
        return _isBreakEnabled.getReader();
    }

    public WatchableValue.IReader<ApproveState> getApproveState() {
        return _approveState.getReader();
    }

    public WatchableValue.IReader<GeoZone> getCurentZone() {
        return _currentZone.getReader();
    }

    public LocationService getLocationService() {
        return _locationService;
    }

    public Location getCurrentLocation() {
        return _locationService.getLastLocation();
    }

    /**
     * Every send overload dereferences _client, so it may be called only between initClient and
     * cleanUp. This one sends a request that expects no response.
     */
    public <TRequest extends IRequest> void send(final TRequest request) {
        _client.send(request);
    }

    public <TResponse extends IResponse, TRequest extends IRequestWithResponse<TResponse>> ITask<TResponse> send(final TRequest request) {
        return _client.<TResponse, TRequest>send(request);
    }

    /**
     * Same as the two-argument send, but passes shortTimeout on to the client.
     */
    public <TResponse extends IResponse, TRequest extends IRequestWithResponse<TResponse>> ITask<TResponse> send(final TRequest request, int shortTimeout) {
        return _client.<TResponse, TRequest>send(request, shortTimeout);
    }

    /**
     * The two overloads differ only in which CoreError slot is filled: the exception object, or a
     * text such as a server goodbye message.
     */
    public void postError(int errorMessageId, Throwable exception) {
        _onErrorEvent.raise(new CoreError(errorMessageId, exception, null));
    }

    public void postError(int errorMessageId, String exception) {
        _onErrorEvent.raise(new CoreError(errorMessageId, null, exception));
    }

    /**
     * Reports an error of a background request; connection failures are only logged.
     */
    public void postBackgroundError(int errorMessageId, Throwable exception) {
        // Interruptions by connection errors should be debugged rather than reported.
        if (NetErrors.isConnection(exception)) {
            logger.debug("background request failed by connection: %s", getResourceString(errorMessageId));
            return;
        }
        postError(errorMessageId, exception);
    }

    /**
     * Each order gets its own preference store named after its id; for example, order 42 uses
     * "ORDER_42".
     */
    public IStore getStorageForOrder(int orderId) {
        return new SharedPreferencesStore(_context, String.format("ORDER_%d", orderId));
    }

    public SharedPreferences getStorageForCities(){
        return _context.getSharedPreferences( "Cities",Context.MODE_PRIVATE);
    }

    public Workday workday() {
        return _workday;
    }

    /**
     * Drops the offer kept for this id. getNewOrder returns null for it afterwards.
     */
    public void removeNewOrder(int orderId) {
        _newOrderTimers.remove(orderId);
    }

    /**
     * Entries are stored under the question id, so the argument must be that id for the removal to
     * hit.
     */
    public void removeQuestion(int orderId) {
        _questions.remove(orderId);
    }

    /**
     * _isBreakEnabled is set to the requested value once the request task finishes; the result's
     * completion is not inspected.
     */
    public void setBreak(final boolean enabled) {
        send(new BreakRequest(enabled)).Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
            @Override
            protected Void run(TaskResult<SuccessResponse> tr) throws Exception {
                _isBreakEnabled.setValue(enabled);
                return null;
            }
        });
    }

    /**
     * Sends only the zone id. The resulting zone change arrives separately through
     * ZoneRegistrationChangedNotification, which updates _currentZone.
     */
    public ITask<Void> registerInZone(final GeoZone zone) {
        return send(new RegistrateInZoneRequest(zone.getId())).Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
            @Override
            protected Void run(TaskResult<SuccessResponse> tr) throws Exception {
                if (tr.isComplete() == false) {
                    postError(R.string.error_action_zone, tr.getException());
                }
                return null;
            }
        });
    }

    /**
     * Returns the info, or null on failure. Failures go through postBackgroundError, so connection
     * drops are only logged. On success the cars are logged one by one and the info is published
     * to _driverInfo readers.
     */
    public ITask<DriverInfo> UpdateDriverInfo() {
        return send(new DriverInfoRequest()).Next(new TaskRunnable<TaskResult<DriverInfoResponse>, DriverInfo>() {
            @Override
            protected DriverInfo run(TaskResult<DriverInfoResponse> result) throws Exception {
                if (result.isComplete() == false) {
                    postBackgroundError(R.string.error_action_driver_info, result.getException());
                    return null;
                } else {
                    final DriverInfo info = result.getResult().getInfo();

                    // Логируем полученную информацию о водителе
                    logger.debug("UpdateDriverInfo: Получена информация о водителе: имя=%s, ID текущего авто=%d, URL аватара=%s",
                            info.getName(), info.getCurrentCarId(), info.getAvatarUrl());

                    final SparseArray<CarInfo> carsMap = info.getCars();
                    // A null or empty car map is logged as a warning. The info is still published.
                    if (carsMap != null && carsMap.size() > 0) {
                        logger.debug("UpdateDriverInfo: Получено %d автомобилей", carsMap.size());
                        for (int i = 0; i < carsMap.size(); i++) {
                            int key = carsMap.keyAt(i);
                            final CarInfo car = carsMap.valueAt(i);
                            logger.debug("UpdateDriverInfo: Автомобиль #%d: ID=%d, название=%s, номер=%s, изображение=%s",
                                    i, key, car.getName(), car.getNumber(), car.getAvatarUrl());
                        }
                    } else {
                        logger.warning("UpdateDriverInfo: В ответе отсутствуют данные об автомобилях");
                    }

                    _driverInfo.setValue(info);
                    return info;
                }
            }
        });
    }

    //запрашиваем инфу о водителе, результат как подписка на появление driver_info
    public void requestDriverInfo() {
        // Same handling as UpdateDriverInfo, but nothing is returned. Callers watch getDriverInfo
        // for the result, and initOnFirstAuth uses it to fill _driverInfo after login.
        send(new DriverInfoRequest()).Next(new TaskRunnable<TaskResult<DriverInfoResponse>, Object>() {
            @Override
            protected Object run(TaskResult<DriverInfoResponse> result) throws Exception {
                if (result.isComplete() == false) {
                    postBackgroundError(R.string.error_action_driver_info, result.getException());
                } else {
                    final DriverInfo info = result.getResult().getInfo();

                    // Логируем полученную информацию о водителе
                    logger.debug("requestDriverInfo: Получена информация о водителе: имя=%s, ID текущего авто=%d, URL аватара=%s",
                            info.getName(), info.getCurrentCarId(), info.getAvatarUrl());

                    final SparseArray<CarInfo> carsMap = info.getCars();
                    if (carsMap != null && carsMap.size() > 0) {
                        logger.debug("requestDriverInfo: Получено %d автомобилей", carsMap.size());
                        for (int i = 0; i < carsMap.size(); i++) {
                            int key = carsMap.keyAt(i);
                            final CarInfo car = carsMap.valueAt(i);
                            logger.debug("requestDriverInfo: Автомобиль #%d: ID=%d, название=%s, номер=%s, изображение=%s",
                                    i, key, car.getName(), car.getNumber(), car.getAvatarUrl());
                        }
                    } else {
                        logger.warning("requestDriverInfo: В ответе отсутствуют данные об автомобилях");
                    }

                    _driverInfo.setValue(info);
                }
                return null;
            }
        });
    }

    /**
     * Failures raise no error event: they are logged and passed into the returned task through
     * setResultFromTaskResult, and the task's own result is null.
     */
    public ITask<DriverOptionsResponse> getDriverOptions() {
        return send(new DriverOptionsRequest()).Next(new TaskRunnable<TaskResult<DriverOptionsResponse>, DriverOptionsResponse>() {
            @Override
            protected DriverOptionsResponse run(TaskResult<DriverOptionsResponse> tr) throws Exception {
                if (!tr.isComplete()) {
                    // Не показываем диалог, а отдаём ошибку, чтобы экран обработал её локально
                    logger.error(tr.getException(), "getDriverOptions failed, the screen will report it");
                    setResultFromTaskResult(tr);
                    return null;
                }
                return tr.getResult();
            }
        });
    }

    /**
     * A failure is both posted to the error event and set as the task's error, so the caller's
     * chain sees it too.
     */
    public ITask<Void> updateDriverOption(int optionId, final boolean enabled) {
        return send(new UpdateDriverOptionRequest(optionId, enabled)).Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
            @Override
            protected Void run(TaskResult<SuccessResponse> tr) throws Exception {
                if (!tr.isComplete()) {
                    postError(R.string.error_action_driver_option, tr.getException());
                    setError(tr.getException());
                }
                return null;
            }
        });
    }

    /**
     * A failure is posted and also forwarded to the task through setResultFromTaskResult; on
     * success the response is returned.
     */
    public ITask<ReferralsResponse> getReferrals(){
        return send(new ReferralsRequest()).Next(new TaskRunnable<TaskResult<ReferralsResponse>, ReferralsResponse>() {
            @Override
            protected ReferralsResponse run(TaskResult<ReferralsResponse> tr) throws Exception {
                if (!tr.isComplete()) {
                    postError(R.string.error_action_referrals, tr.getException());
                    setResultFromTaskResult(tr);
                    return null;
                }
                return tr.getResult();
            }
        });
    }

    /**
     * Returns the tag list, or null after posting the error.
     */
    public ITask<List<AddressTag>> getAddressTags(){
        return send(new AddressTagsRequest()).Next(new TaskRunnable<TaskResult<AddressTagsResponse>, List<AddressTag>>() {
            @Override
            protected List<AddressTag> run(TaskResult<AddressTagsResponse> tr) throws Exception {
                if (tr.isComplete()) {
                    return tr.getResult().getAddressTags();
                } else {
                    postError(R.string.error_action_address_tags, tr.getException());
                }
                return null;
            }
        });
    }

    /**
     * Returns the found addresses, or null after posting the error to the error event.
     */
    public ITask<List<Address>> searchAddress(String query,Location mylocation,String tag,int maxItems){
        return send(new AddressSearchRequest(query,_locationService.getLastLocation(),tag,maxItems,null)).Next(new TaskRunnable<TaskResult<AddressSearchResponse>, List<Address>>() {
            @Override
            protected List<Address> run(TaskResult<AddressSearchResponse> tr) throws Exception {
                if (tr.isComplete()) {
                    return tr.getResult().getAddresses();
                } else {
                    postError(R.string.error_action_address_search, tr.getException());
                }
                return null;
            }
        });
    }


    /**
     * Errors are not posted. They are logged and forwarded to the task, and the calling screen
     * reports them itself.
     */
    public ITask<TodayStatisticsResponse> getTodayStatistics() {
        return send(new TodayStatisticsRequest()).Next(new TaskRunnable<TaskResult<TodayStatisticsResponse>, TodayStatisticsResponse>() {
            @Override
            protected TodayStatisticsResponse run(TaskResult<TodayStatisticsResponse> tr) throws Exception {
                if (!tr.isComplete()) {
                    // Не показываем диалог, а отдаём ошибку, чтобы экран обработал её локально
                    logger.error(tr.getException(), "getTodayStatistics failed, the screen will report it");
                    setResultFromTaskResult(tr);
                    return null;
                }
                return tr.getResult();
            }
        });
    }
    /**
     * Same local error handling as getTodayStatistics, returning the full balance response.
     * requestBalance and the _accountBalance cache send the same request with other handling.
     */
    public ITask<AccountBalanceResponse> getAccountBalance() {
        return send(new AccountBalanceRequest()).Next(new TaskRunnable<TaskResult<AccountBalanceResponse>, AccountBalanceResponse>() {
            @Override
            protected AccountBalanceResponse run(TaskResult<AccountBalanceResponse> tr) throws Exception {
                if (!tr.isComplete()) {
                    // Не показываем диалог, а отдаём ошибку, чтобы экран обработал её локально
                    logger.error(tr.getException(), "getAccountBalance failed, the screen will report it");
                    setResultFromTaskResult(tr);
                    return null;
                }
                return tr.getResult();
            }
        });
    }

    /**
     * Sends the order id with the new address list. Only a failure has an effect, through the
     * error event.
     */
    public ITask<Void> UpdateOrderAddresses(Order order, List<Address> start) {
        return send(new UpdateOrderAddressesRequest(order.getId(), start)).Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
            @Override
            protected Void run(TaskResult<SuccessResponse> tr) throws Exception {
                if (!tr.isComplete()) {
                    postError(R.string.error_action_route, tr.getException());
                }
                return null;
            }
        });
    }

    /**
     * The balance is delivered as a Message raised on _onMessageEvent instead of being returned.
     * Failures are posted as errors.
     */
    public void requestBalance() {
        send(new AccountBalanceRequest()).Next(new TaskRunnable<TaskResult<AccountBalanceResponse>, Object>() {
            @Override
            protected Object run(TaskResult<AccountBalanceResponse> result) throws Exception {
                if (result.isComplete() == false) {
                    postError(R.string.error_action_balance, result.getException());
                } else {
                    _onMessageEvent.raise(new Message("Баланс", null, result.getResult().getBalance()));
                }
                return null;
            }
        });
    }

    /**
     * On failure the error goes through postBackgroundError and is then rethrown, so the chained
     * task fails as well. On success the phrases are played only when the response has any, using
     * the current server address.
     */
    public void playPhrase(String phrase, List<Objects.PhrasePart> lang) {
        send(new GetPhrasesRequest(phrase, lang)).Next(new TaskRunnable<TaskResult<GetPhrasesResponse>, Void>() {
            @Override
            protected Void run(TaskResult<GetPhrasesResponse> result) throws Exception {
                if (result.isComplete() == false) {
                    postBackgroundError(R.string.error_action_phrases, result.getException());
                    throw result.getException();
                } else {
                    if (result.getResult().hasPhrases())
                        PhrasePlayer.play(_context, _client.getCurrentServerIPAddress(), result.getResult().getPhrases());
                }
                return null;
            }
        });
    }

    /**
     * Resolves to true on success. On failure it reports through postBackgroundError and resolves
     * to false.
     */
    public ITask<Boolean> sendPushToken(String pushToken) {
        return send(new PushTokenRequest(pushToken)).Next(new TaskRunnable<TaskResult<SuccessResponse>, Boolean>() {
            @Override
            protected Boolean run(TaskResult<SuccessResponse> result) throws Exception {
                if (result.isComplete() == false) {
                    postBackgroundError(R.string.error_action_push_token, result.getException());
                    return false;
                } else {
                    return true;
                }
            }
        });
    }

    /**
     * Same request as sendPushToken, but a failure is only logged at debug level and never raises
     * the error event. The task resolves to whether the request completed.
     */
    public ITask<Boolean> sendPushTokenQuietly(String pushToken) {
        return send(new PushTokenRequest(pushToken)).Next(new TaskRunnable<TaskResult<SuccessResponse>, Boolean>() {
            @Override
            protected Boolean run(TaskResult<SuccessResponse> result) throws Exception {
                if (!result.isComplete())
                    logger.debug("push token resend failed: %s", result.getException());
                return result.isComplete();
            }
        });
    }

    /**
     * No error event is raised: a failure is rethrown, so the caller must handle the failed task.
     */
    public ITask<Route> buildRoute(Location[] points) {
        return send(new BuildRouteRequest(points)).Next(new TaskRunnable<TaskResult<BuildRouteResponse>, Route>() {
            @Override
            protected Route run(TaskResult<BuildRouteResponse> result) throws Exception {
                if (!result.isComplete())
                    throw result.getException();
                return result.getResult().getRoute();
            }
        });
    }

    /**
     * Reports to the server that the order moved to OrderState.Left, with the seconds waited.
     * Failures are posted to the error event.
     */
    public ITask setOrderLeft(Order order, int waited_seconds) {
        return send(new NextOrderStateRequest(order.getId(), OrderState.Left, waited_seconds)).Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
            @Override
            protected Void run(TaskResult<SuccessResponse> tr) throws Exception {
                if (tr.isComplete() == false) {
                    postError(R.string.error_action_order_left, tr.getException());
                }
                return null;
            }
        });
    }

    /**
     * Passes -1 as afterId to the two-argument form.
     */
    public ITask<List<Message>> GetMessages(int limit) {
        return GetMessages(limit, -1);
    }

    /**
     * A failure is logged and rethrown, so the caller receives a failed task rather than an error
     * event.
     */
    public ITask<List<Message>> GetMessages(int limit, int afterId) {
        return send(new MessagesRequest(afterId, limit)).Next(new TaskRunnable<TaskResult<MessagesResponse>, List<Message>>() {
            @Override
            protected List<Message> run(TaskResult<MessagesResponse> messageTask) throws Exception {
                if (!messageTask.isComplete()) {
                    logger.error(messageTask.getException(), "MessagesRequest failed");
                    throw messageTask.getException();
                }
                return messageTask.getResult().getMessages();
            }
        });
    }


    /**
     * Re-evaluates line approval after approval, connection or order changes. Clearing
     * _approveState here fires its listener, which calls back into this method, and that nested
     * call returns at the null check.
     */
    public void updateNeedApprove() {
        ApproveState approveState = _approveState.getValue();
        if (approveState == null)
            return;
        // An approved state is cleared and the session returns to online. Entering online from
        // approval does not rerun initOnFirstAuth, because the old state (40) is not below
        // offline.
        if (approveState.isApproved()) {
            _approveState.setValue(null);
            setState(STATE_AUTHORIZED_ONLINE);
            return;
        }
        // A pending approval that is due now switches to STATE_NEED_APPROVE, unless the active
        // order has reached Ride or a later state. For example, with an order in Ride the switch
        // waits until closeActiveOrder calls this method again.
        if (getState() != STATE_NEED_APPROVE && approveState.isNow()) {
            final ActiveOrder activeOrder = _current_order.getValue();
            if (activeOrder != null && activeOrder.getState().isGreatOrEquals(OrderState.Ride))
                return;
            setState(STATE_NEED_APPROVE);
        }
    }

    public NewOrder getNewOrder(int id) {
        return _newOrderTimers.get(id);
    }

    /**
     * The old and new values are swapped under the lock. The side effects and the event run
     * outside it, so handlers that call getState do not run while the monitor is held.
     */
    private void setState(int value) {
        int oldState = 0;
        synchronized (this) {
            oldState = _state;
            _state = value;
        }
        // Setting the same state again returns before any side effect or event, so repeated calls
        // are harmless.
        if (oldState == value)
            return;
        logger.debug("State changed from %d to %d", oldState, value);
        switch (value) {
            case STATE_NEED_AUTHORIZE:
                cleanUp();
                break;
            case STATE_TEST_AUTHORIZE:
                subscribeToNotifications();
                break;
            case STATE_AUTHORIZED_ONLINE:
            case STATE_NEED_APPROVE: {
                // Initial loading happens only when arriving from below offline. For example, test
                // (10) to online (30) loads everything, while offline (20) back to online (30)
                // after a reconnect loads nothing.
                if (oldState < STATE_AUTHORIZED_OFFLINE)
                    initOnFirstAuth();
                break;
            }
        }
        // Listeners are told only after cleanUp, the subscriptions or the initial requests have
        // been started for the new state.
        _onStateChanged.raise(new StateChangedArg(oldState, value));
    }

    /**
     * Builds fresh values for a new session. _current_order is created only once, so its listener
     * is registered only once. On later calls it is reset through ActiveOrderUpdater with null
     * instead of being replaced.
     */
    private void setDefalutValues() {
        if (_current_order == null) {
            _current_order = new WatchableValue<>(null);
            _current_order.getEvent().Next(new TaskRunnable<TaskResult<ActiveOrder>, Void>() {
                @Override
                protected Void run(TaskResult<ActiveOrder> result) throws Exception {
                    currentOrderChanged(result.getResult());
                    return null;
                }
            });
        } else {
            // This reset runs during cleanUp, when the state is already NEED_AUTHORIZE.
            // currentOrderChanged therefore skips saving, and the last order id survives logout
            // for loadActiveOrder to restore.
            _current_order.update(new OrderUtils.ActiveOrderUpdater(null, this));
        }

        _companySettings = new WatchableValue<>(new Settings());
        _zones = new WatchableValue<>(new SparseArray<GeoZone>(0));
        _areas = new WatchableValue<>(new SparseArray<GeoArea>(0));
        _statistics = new WatchableValue<>(new SparseArray<ZoneStatistic>(0));
        _statistics.setEqualityChecker(new OrderUtils.ZoneStatisticEqualityChecker());
        _orders = new WatchableValue<>(new ArrayList<Order>(0));
        _orders.setEqualityChecker(new OrderUtils.OrdersEqualityChecker(this, _soundManager));
        _rates = new WatchableValue<>(new SparseArray<Rate>(0));
        // On every rate change, the active order refreshes its rate. A load of the active order
        // that loadActiveOrder deferred is then retried, but only once the new rate set is
        // non-empty.
        _rates.getEvent().Next(new TaskRunnable<TaskResult<SparseArray<Rate>>, Void>() {
            @Override
            protected Void run(TaskResult<SparseArray<Rate>> result) throws Exception {
                final ActiveOrder activeOrder = _current_order.getValue();
                if (activeOrder != null) {
                    activeOrder.updateRate(true);
                }
                if (_activeOrderAwaitsRates && _rates.getValue().size() > 0) {
                    _activeOrderAwaitsRates = false;
                    loadActiveOrder();
                }
                return null;
            }
        });
        // loadRates obtains its request task through getOrUpdate on this value and resets it after
        // a failure before retrying.
        _loadRatesRequest = new ExpirableValue<>(5000);

        _cancelReasons = new WatchableValue<>(new ArrayList<CancelReason>(0));
        _arrivalTimes = new WatchableValue<>(new ArrayList<ArrivalTime>(0));
        _newOrderTimers = new SparseArray<>();
        _isBreakEnabled = new WatchableValue<>(false);
        _approveState = new WatchableValue<>(null);
        // Any change of the approval state runs updateNeedApprove, including the new ApproveState
        // set by onApproveNotification.
        _approveState.getEvent().Next(new TaskRunnable<TaskResult<ApproveState>, Object>() {
            @Override
            protected Object run(TaskResult<ApproveState> result) throws Exception {
                updateNeedApprove();
                return null;
            }
        });
        _currentZone = new WatchableValue<>(null);
        // The loaders post a failure and rethrow it, so the CachedValue's task fails and the
        // caller sees the error as well as the error event.
        _accountTransactions = new CachedValue<>(StaticConfig.LK_LOSE_RELEVANCE_TIME_MS, new CachedValue.ILoader<List<AccountTransaction>>() {
            @Override
            public ITask<List<AccountTransaction>> load() {
                return send(new AccountTransactionsRequest()).Next(new TaskRunnable<TaskResult<AccountTransactionsResponse>, List<AccountTransaction>>() {
                    @Override
                    protected List<AccountTransaction> run(TaskResult<AccountTransactionsResponse> result) throws Exception {
                        if (!result.isComplete()) {
                            postError(R.string.error_action_transactions, result.getException());
                            throw result.getException();
                        } else {
                            return result.getResult().getTransactions();
                        }
                    }
                });
            }
        });
        _accountBalance = new CachedValue<>(StaticConfig.LK_LOSE_RELEVANCE_TIME_MS, new CachedValue.ILoader<Float>() {
            @Override
            public ITask<Float> load() {
                return send(new AccountBalanceRequest()).Next(new TaskRunnable<TaskResult<AccountBalanceResponse>, Float>() {
                    @Override
                    protected Float run(TaskResult<AccountBalanceResponse> result) throws Exception {
                        if (!result.isComplete()) {
                            postError(R.string.error_action_balance, result.getException());
                            throw result.getException();
                        } else {
                            return Float.valueOf(result.getResult().getBalance());
                        }
                    }
                });
            }
        });
        // Cities are first read from local storage, so a list is available before the server
        // answers. loadCities then sends the saved timestamp.
        _cities = new WatchableValue<>(CitiesHelper.loadCities(this));
        // The location filter is given a reader of the freshly created company settings.
        _locationService.setLocationFilter(new LocationFilter(getCompanySettings()));
        _questions = new SparseArray<>();
        _driverInfo = new WatchableValue<>();
    }

    /**
     * Runs every time the state becomes NEED_AUTHORIZE, including once from the constructor, when
     * the tasks and the client are still null and their branches are skipped.
     */
    private void cleanUp() {
        logger.debug("cleanUp");

        // Values are reset first, so that anything still reading them during the shutdown below
        // sees an empty session.
        setDefalutValues();
        _companySettings.setValue(new Settings());
        if (_sendMyLocation != null) {
            _sendMyLocation.cancel();
            _sendMyLocation = null;
        }
        if (_updateOrdersInterval != null) {
            _updateOrdersInterval.cancel();
            _updateOrdersInterval = null;
        }
        if (_updateZoneStatisticsInterval != null) {
            _updateZoneStatisticsInterval.cancel();
            _updateZoneStatisticsInterval = null;
        }
        // The state handler is cancelled before the client is closed. OnClientStateChanged also
        // drops changes once _client is null.
        if (_clientStateChangedHandler != null) {
            _clientStateChangedHandler.cancel();
            _clientStateChangedHandler = null;
        }
        if (_client != null) {
            _client.close();
            _client = null;
        }

        // Replacing the router discards the subscriptions made on the old one. The next
        // STATE_TEST_AUTHORIZE subscribes afresh on this new router, so handlers are not stacked
        // across logins.
        if (_notificationRouter != null) {
            _notificationRouter = null;
            _notificationRouter = new NotificationRouter();
        }
    }

    /**
     * Stores the reason for getLastAuthError, then drops to NEED_AUTHORIZE, whose cleanUp closes
     * any client created so far.
     */
    private void authorizeFailed(String errorString) {
        logger.debug("authorizeFailed msg(%s)", errorString);
        _lastAuthError = errorString;
        setState(STATE_NEED_AUTHORIZE);
    }

    private void authorizeSuccess() {
        setState(STATE_AUTHORIZED_ONLINE);
    }

    private void resolvSuccess(List<String> hosts) {
        // A host list arriving after the state has moved on, for example after a logout during
        // resolution, is ignored.
        if (getState() != STATE_TEST_AUTHORIZE) {
            logger.warning("resolvSuccess with another state: %d", getState());
            return;
        }
        _hosts = hosts;
        initClient();
    }

    private void initClient() {
        // A second host list while a client exists is ignored, so at most one client is created
        // per login.
        if (_client != null) {
            logger.warning("resolveSuccess but client exists (state:%d)", getState());
            return;
        }

        try {
            _client = new Client(_login, _password, _hosts, _appId, _metadata);
            // Both subscriptions are made before connect, so the first state changes and messages
            // from the connection reach their handlers.
            _clientStateChangedHandler = _client.getStateChangedEvent().Next(new OnClientStateChanged());
            _notificationRouter.setNotificationSource(_client.getMessageRecivedEvent());
            _client.connect(true);
        } catch (Exception ex) {
            // Any failure while building or connecting the client ends the login attempt with a
            // fixed message. cleanUp then closes a client that was already assigned.
            logger.error(ex, "initClient error");
            authorizeFailed("Внутреняя ошибка");
        }
    }

    /**
     * Maps client states onto session states: every state other than CLOSED or AUTHORIZED demotes
     * an authorized session to offline, while during the test state they are ignored so the login
     * attempt continues.
     */
    private void onClientStateChanged(int stateCode) {
        switch (stateCode) {
            case Client.STATE_ERROR:
            case Client.STATE_DISCONNECTED:
            case Client.STATE_CONNECTING:
            case Client.STATE_AUTHORIZATION: {
                if (getState() > STATE_TEST_AUTHORIZE)
                    setState(STATE_AUTHORIZED_OFFLINE);
                break;
            }
            // A closed client ends the session with the client's last error text. authorizeFailed
            // then runs cleanUp.
            case Client.STATE_CLOSED: {
                authorizeFailed(_client.getLastErrorDescription());
                break;
            }
            case Client.STATE_AUTHORIZED: {
                if (getState() == STATE_TEST_AUTHORIZE)
                    authorizeSuccess();
                else {
                    // After a reconnect (offline to online) the approval check is repeated. For
                    // example, a session in approval (40) that lost its connection goes 40 to 20
                    // to 30, then back to 40 if the approval is still due.
                    setState(STATE_AUTHORIZED_ONLINE);
                    updateNeedApprove();
                }
                break;
            }
        }


    }

    private void onApproveNotification(LineApproveNotification notification) {
        // A known approval state is updated in place; only the first notification creates a new
        // ApproveState, whose setValue fires the approval listener.
        if (_approveState.getValue() != null) {
            _approveState.getValue().update(notification);
            return;
        }
        _approveState.setValue(new ApproveState(notification, this));
        return;
    }

    /**
     * When the break flag is on, the break request is sent again.
     */
    private void onConnectionRestored() {
        if (_isBreakEnabled.getValue()) {
            setBreak(true);
        }
    }

    /**
     * Starts the first loads. loadCompanySettings, loadArrivalTimes, loadCancelReasons, loadRates,
     * loadZones and loadCities retry themselves on failure, while the order, statistics and
     * driver-info requests only log failures. loadActiveOrder may be deferred here, since the
     * rates requested just above have not arrived yet.
     */
    private void initOnFirstAuth() {
        loadCompanySettings();
        loadArrivalTimes();
        loadZones();
        loadRates();
        loadCancelReasons();
        updateOrders();
        updateZoneStatistics();
        loadActiveOrder();
        loadCities();
        requestDriverInfo();
        // Three periodic tasks refresh orders, zone statistics and the driver's position. cleanUp
        // cancels them and sets the fields to null.
        _updateOrdersInterval = new IntervalTask<Void, Void>(StaticConfig.UPDATE_ORDERS_INTERVAL, new TaskRunnable<Void, Void>() {
            @Override
            protected Void run(Void input) throws Exception {
                updateOrders();
                return null;
            }
        });
        _updateZoneStatisticsInterval = new IntervalTask<Void, Void>(StaticConfig.UPDATE_ZONE_STATISTICS_INTERVAL, new TaskRunnable<Void, Void>() {
            @Override
            protected Void run(Void input) throws Exception {
                updateZoneStatistics();
                return null;
            }
        });
        _sendMyLocation = new IntervalTask<Void, Void>(StaticConfig.SEND_MY_LOCATION_INTERVAL, new TaskRunnable<Void, Void>() {
            @Override
            protected Void run(Void input) throws Exception {
                // Positions are sent only while online or awaiting approval, not while offline.
                // Any-quality fixes are accepted, and a missing location skips the tick.
                if (getState() >= STATE_AUTHORIZED_ONLINE) {
                    android.location.Location location = _locationService.getAnyQualityLastLocation();
                    if (location != null) {
                        _client.send(new SendMyLocationRequest(LocationUtils.convertLocationToMessagesLocation(location)));
                    }
                }
                return null;
            }
        });
    }

    private void subscribeToNotifications() {
        // One handler per notification type is attached to the current router. This runs on each
        // entry into STATE_TEST_AUTHORIZE, before the client exists, so nothing the new client
        // delivers is missed.
        _notificationRouter
                .subscribe(GoodbyeNotification.class)
                .Next(new TaskRunnable<TaskResult<GoodbyeNotification>, Void>() {
                    @Override
                    protected Void run(TaskResult<GoodbyeNotification> goodbye) throws Exception {
                        // The server's optional farewell text is posted as an error text, then the
                        // session is logged out.
                        if (goodbye.getResult().hasMessage())
                            postError(R.string.error_action_goodbye, goodbye.getResult().getMessage());
                        logout();
                        return null;
                    }
                });
        _notificationRouter
                .subscribe(ZoneNotification.class)
                .Next(new TaskRunnable<TaskResult<ZoneNotification>, Object>() {
                    @Override
                    protected Object run(TaskResult<ZoneNotification> zone) throws Exception {
                        // Zones are derived from the received areas, so both values are replaced
                        // together.
                        _areas.setValue(zone.getResult().getAreas());
                        _zones.setValue(OrderUtils.getZones(_areas.getValue()));
                        return null;
                    }
                });

        _notificationRouter
                .subscribe(OrdersChangedNotification.class)
                .Next(new TaskRunnable<TaskResult<OrdersChangedNotification>, Object>() {
                    @Override
                    protected Object run(TaskResult<OrdersChangedNotification> changes) throws Exception {
                        // Incomplete or empty change sets are skipped. Otherwise added or updated
                        // orders are initialised and merged with the removals into the order list
                        // through OrdersUpater.
                        if (changes.isComplete()== false || changes.getResult().isEmpty())
                            return null;
                        OrderUtils.OrdersUpater upater=new OrderUtils.OrdersUpater(OrderUtils.initOrders(changes.getResult().getAddedOrUpdated(),TaxiCore.this),changes.getResult().getRemoved(),TaxiCore.this);
                        _orders.update(upater);
                        // Each reported order state is passed to the current order, but only when
                        // states were sent and an active order exists.
                        if(changes.getResult().getOrderStates()!=null && changes.getResult().getOrderStates().isEmpty()==false && _current_order.getValue() != null){
                            for(final Objects.OrderState state : changes.getResult().getOrderStates()){
                                _current_order.getValue().updateFromOrderState(state);
                            }
                        }
                        return null;
                    }
                });
        _notificationRouter
                .subscribe(RatesChangedNotification.class)
                .Next(new TaskRunnable<TaskResult<RatesChangedNotification>, Object>() {
                    @Override
                    protected Object run(TaskResult<RatesChangedNotification> r) throws Exception {
                        if (r.isComplete()) {
                            // Setting the rates fires the _rates listener, which refreshes the
                            // active order's rate and may resume a deferred loadActiveOrder.
                            _rates.setValue(r.getResult().getRates());
                        }
                        return null;
                    }
                });

        _notificationRouter
                .subscribe(AssignOrderNotification.class)
                .Next(new TaskRunnable<TaskResult<AssignOrderNotification>, Object>() {
                    @Override
                    protected Object run(TaskResult<AssignOrderNotification> o) throws Exception {
                        if (o.isComplete()) {
                            final Order order = OrderUtils.initOrder(o.getResult().getOrder(), TaxiCore.this);
                            // _onNewMyOrder is raised for every assignment, before the checks
                            // below.
                            _onNewMyOrder.raise(order);

                            // An assignment of the order that is already active only merges the
                            // new data, with no sound and no _onOrderAssigned event.
                            if (getCurrentOrder().getValue() != null && getCurrentOrder().getValue().getId() == order.getId()) {
                                getCurrentOrder().getValue().updateFromOrder(order);
                                return null;
                            }
                            // A different order becomes active only when none is. With another
                            // order active, the new one is not activated, but the sound and
                            // _onOrderAssigned still fire.
                            if (getCurrentOrder().getValue() == null)
                                setActiveOrder(order);
                            SignalSound.ORDERS.play(_context);
                            _onOrderAssigned.raise(order);
                        }
                        return null;
                    }
                });

        _notificationRouter
                .subscribe(NewOrderNotification.class)
                .Next(new TaskRunnable<TaskResult<NewOrderNotification>, Object>() {
                    @Override
                    protected Object run(TaskResult<NewOrderNotification> no) throws Exception {
                        if (no.isComplete()) {
                            final Order order = OrderUtils.initOrder(no.getResult().getOrder(), TaxiCore.this);
                            final NewOrder newOrder = new NewOrder(order, no.getResult().getTimeout(), TaxiCore.this);
                            // Offers are kept under the order id with the server's timeout, so
                            // getNewOrder can find them until removeNewOrder drops them.
                            _newOrderTimers.put(order.getId(), newOrder);
                            SignalSound.ORDERS.play(_context);
                            _onNewOrder.raise(newOrder);
                        }
                        return null;
                    }
                });

        _notificationRouter
                .subscribe(NewMessageNotification.class)
                .Next(new TaskRunnable<TaskResult<NewMessageNotification>, Object>() {
                    @Override
                    protected Object run(TaskResult<NewMessageNotification> n) throws Exception {
                        if (n.isComplete()) {
                            SignalSound.MESSAGES.play(_context);
                            _onMessageEvent.raise(n.getResult().getMessage());
                        }
                        return null;
                    }
                });

        _notificationRouter
                .subscribe(LineApproveNotification.class)
                .Next(new TaskRunnable<TaskResult<LineApproveNotification>, Object>() {
                    @Override
                    protected Object run(TaskResult<LineApproveNotification> result) throws Exception {
                        // Null payloads are skipped as well as incomplete results.
                        if (result.isComplete() && result.getResult() != null) {
                            onApproveNotification(result.getResult());
                        }
                        return null;
                    }
                });

        _notificationRouter
                .subscribe(LineApproveResultNotification.class)
                .Next(new TaskRunnable<TaskResult<LineApproveResultNotification>, Object>() {
                    @Override
                    protected Object run(TaskResult<LineApproveResultNotification> result) throws Exception {
                        if (result.isComplete()) {
                            // A result arriving with no pending approval state is ignored.
                            final ApproveState approveState = _approveState.getValue();
                            if (approveState != null)
                                approveState.processApproveResult(result.getResult());
                        }
                        return null;
                    }
                });

        _notificationRouter
                .subscribe(ZoneRegistrationChangedNotification.class)
                .Next(new TaskRunnable<TaskResult<ZoneRegistrationChangedNotification>, Void>() {
                    @Override
                    protected Void run(TaskResult<ZoneRegistrationChangedNotification> r) throws Exception {
                        if (r.isComplete()) {
                            final int zId = r.getResult().getZoneId();
                            // A listener on zone changes is registered before the lookup. If the
                            // zone is unknown, getZoneById starts loadZones, and on the next zone
                            // change the listener cancels itself and sets the zone, which is null
                            // if still unknown.
                            ITask<Void> loadZonesTask = getZones().getEvent().Next(new TaskRunnable<TaskResult<SparseArray<GeoZone>>, Void>() {
                                @Override
                                protected Void run(TaskResult<SparseArray<GeoZone>> geoZoneMap) throws Exception {
                                    getCurrentTask().cancel();
                                    GeoZone zone = getZoneById(zId);
                                    _currentZone.setValue(zone);
                                    return null;
                                }
                            });
                            GeoZone zone = getZoneById(zId);
                            // If the zone is already known, the listener is cancelled and the zone
                            // is set at once. Zone id 0 returns null here without loading, so the
                            // current zone becomes null only at the next zone change.
                            if (zone != null) {
                                loadZonesTask.cancel();
                                _currentZone.setValue(zone);
                            }
                        }
                        return null;
                    }
                });

        _notificationRouter
                .subscribe(ShowQuestionNotification.class)
                .Next(new TaskRunnable<TaskResult<ShowQuestionNotification>, Void>() {
                    @Override
                    protected Void run(TaskResult<ShowQuestionNotification> n) throws Exception {
                        if (n.isComplete()) {
                            final Question q = new Question(n.getResult().getInfo(), TaxiCore.this);
                            // Questions are keyed by their own id, not by an order id.
                            _questions.put(n.getResult().getInfo().getQuestionId(), q);
                            //используем тот же звук, что и сообщения
                            SignalSound.MESSAGES.play(_context);
                            _onQuestion.raise(q);
                        }
                        return null;
                    }
                });

        _notificationRouter
                .subscribe(CurrentWorkdayChangedNotification.class)
                .Next(new TaskRunnable<TaskResult<CurrentWorkdayChangedNotification>, Void>() {
                    @Override
                    protected Void run(TaskResult<CurrentWorkdayChangedNotification> n) throws Exception {
                        if (n.isComplete()) {
                            // Workday changes are handed to the Workday object built in the
                            // constructor.
                            _workday.processNotification(n.getResult());
                        }
                        return null;
                    }
                });
    }

    private void currentOrderChanged(ActiveOrder activeOrder) {
        // The id is saved (0 when cleared) except in STATE_NEED_AUTHORIZE. This is why the reset
        // in cleanUp keeps the last order id.
        if (getState() != STATE_NEED_AUTHORIZE)
            _settings.saveLastOrderId(activeOrder == null ? 0 : activeOrder.getId());
        return;
    }

    public boolean checkGPS() {
        // Fails only when hasAllowAuthWithoutGPS() is false and the location service reports no
        // provider. The event is raised with null and false is returned.
        if (_companySettings.getValue().hasAllowAuthWithoutGPS() == false && _locationService.isProviderPresent() == false) {
            _onGPSNoProvidedErrorEvent.raise(null);
            return false;
        }
        return true;
    }

    private void loadCompanySettings() {
        // Each load method starts with this guard. It also ends their retry loops once the session
        // falls below offline, and it runs before the _client field, which cleanUp nulls, is used.
        if (getState() < STATE_AUTHORIZED_OFFLINE) {
            logger.warning("loadCompanySettings with not compatible state %d", getState());
            return;
        }
        send(new GetSettingsRequest())
                .Next(new TaskRunnable<TaskResult<GetSettingsResponse>, Void>() {
                    @Override
                    protected Void run(TaskResult<GetSettingsResponse> settings) throws Exception {
                        if (settings.isComplete() == false) {
                            logger.error(settings.getException(), "loadCompanySettings failed");
                            // Failures are retried immediately by calling the method again. The
                            // retry repeats until a reply arrives or the state guard stops it.
                            loadCompanySettings();
                        } else {
                            _companySettings.setValue(settings.getResult().getSettings());
                            logger.debug("Recived Settings: %s",_companySettings.toString());
                            // With settings loaded, a device without GPS is logged out unless the
                            // company allows it. Afterwards, GPS changes only raise the event.
                            if (!checkGPS())
                                logout();
                        }
                        return null;
                    }
                });
    }

    private void loadArrivalTimes() {
        if (getState() < STATE_AUTHORIZED_OFFLINE) {
            logger.warning("loadArrivalTimes with not compatible state %d", getState());
            return;
        }
        send(new GetArrivalTimesRequest())
                .Next(new TaskRunnable<TaskResult<GetArrivalTimesResponse>, Object>() {
                    @Override
                    protected Object run(TaskResult<GetArrivalTimesResponse> times) throws Exception {
                        if (times.isComplete() == false) {
                            logger.error(times.getException(), "loadArrivalTimes failed");
                            loadArrivalTimes();
                        } else {
                            _arrivalTimes.setValue(times.getResult().getTimes());
                        }
                        return null;
                    }
                });
    }

    /**
     * Restores the active order. It waits for rates, then tries the saved last order id, and
     * otherwise asks the server for my active order.
     */
    private void loadActiveOrder() {
        if (getState() < STATE_AUTHORIZED_OFFLINE) {
            logger.warning("loadActiveOrder with not compatible state %d", getState());
            return;
        }
        // An order is not restored before rates exist. The _rates listener calls this method again
        // once a non-empty set arrives.
        if (_rates.getValue().size() == 0) {
            //Wait for rates: the order is loaded once they arrive.
            _activeOrderAwaitsRates = true;
            return;
        }

        final int orderId = _settings.getLastOrderId();
        // For example, with saved id 57: if 57 is among my orders, it becomes active. Otherwise
        // the saved id is cleared and the method runs again, now taking the
        // GetMyActiveOrderRequest path. A failure on this path is only logged.
        if (orderId > 0) {
            send(new GetOrdersRequest(1)).Next(new TaskRunnable<TaskResult<GetOrdersResponse>, Void>() {
                @Override
                protected Void run(TaskResult<GetOrdersResponse> result) throws Exception {
                    if (!result.isComplete()) {
                        logger.error(result.getException(), "loadActiveOrder failed");
                    } else {
                        //пытаемся найти свой заказ с таким же id
                        Objects.Order serverOrder = null;
                        for (Objects.Order order : result.getResult().getOrders())
                            if (orderId == order.getId() && OrderTypes.isMy(order.getType())) {
                                serverOrder = order;
                                break;
                            }
                        if (serverOrder != null) {
                            setActiveOrder(OrderUtils.initOrder(serverOrder, TaxiCore.this));
                        } else {
                            _settings.saveLastOrderId(0);
                            loadActiveOrder();
                        }
                    }
                    return null;
                }
            });
            return;
        }
        send(new GetMyActiveOrderRequest())
                .Next(new TaskRunnable<TaskResult<GetMyActiveOrderResponse>, Object>() {
                    @Override
                    protected Object run(TaskResult<GetMyActiveOrderResponse> response) throws Exception {
                        if (response.isComplete() == false) {
                            logger.error(response.getException(), "loadActiveOrder failed");
                            // Unlike the saved-id path, a failure here is retried at once through
                            // the state guard.
                            loadActiveOrder();
                        } else {
                            final Objects.Order serverOrder = response.getResult().getOrder();
                            if (serverOrder != null) {
                                setActiveOrder(OrderUtils.initOrder(serverOrder, TaxiCore.this));
                            }
                        }
                        return null;
                    }
                });
    }

    private void loadCancelReasons() {
        if (getState() < STATE_AUTHORIZED_OFFLINE) {
            logger.warning("loadCancelReasons with not compatible state %d", getState());
            return;
        }
        _client.send(new GetCancelReasonsRequest())
                .Next(new TaskRunnable<TaskResult<GetCancelReasonsResponse>, Object>() {
                    @Override
                    protected Object run(TaskResult<GetCancelReasonsResponse> result) throws Exception {
                        if (result.isComplete() == false) {
                            logger.error(result.getException(), "loadCancelReasons failed");
                            loadCancelReasons();
                        } else {
                            _cancelReasons.setValue(result.getResult().getReasons());
                        }
                        return null;
                    }
                });
    }

    /**
     * Goes through _loadRatesRequest, so calls made while the request holder is set share it. A
     * failure resets the holder before retrying, so the retry sends a new request.
     */
    private void loadRates() {
        if (getState() < STATE_AUTHORIZED_OFFLINE) {
            logger.warning("loadRates with not compatible state %d", getState());
            return;
        }
        _loadRatesRequest.getOrUpdate(new Callable<ITask<Void>>() {
            @Override
            public ITask<Void> call() throws Exception {
                return _client.send(new GetRatesRequest())
                        .Next(new TaskRunnable<TaskResult<GetRatesResponse>, Void>() {
                            @Override
                            protected Void run(TaskResult<GetRatesResponse> result) throws Exception {
                                if (result.isComplete() == false) {
                                    _loadRatesRequest.reset();
                                    logger.error(result.getException(), "loadRates failed");
                                    loadRates();
                                } else {
                                    _rates.setValue(result.getResult().getRates());
                                    //for rerender rates
                                    _orders.setValue(_orders.getValue());
                                }
                                return null;
                            }
                        });
            }
        });
    }

    private void loadZones() {
        if (getState() < STATE_AUTHORIZED_OFFLINE) {
            logger.warning("loadZones with not compatible state %d", getState());
            return;
        }
        _client.send(new ZonesRequest())
                .Next(new TaskRunnable<TaskResult<ZonesResponse>, Object>() {
                    @Override
                    protected Object run(TaskResult<ZonesResponse> response) throws Exception {
                        if (response.isComplete() == false) {
                            logger.error(response.getException(), "loadZones failed");
                            loadZones();
                        } else {
                            _areas.setValue(response.getResult().getAreas());
                            _zones.setValue(OrderUtils.getZones(_areas.getValue()));
                        }
                        return null;
                    }
                });
    }

    /**
     * Sends timestamp 0 when no cities are stored, otherwise the saved timestamp, so the server's
     * reply can be compared in updateCities.
     */
    private void loadCities() {
        if (getState() < STATE_AUTHORIZED_OFFLINE) {
            logger.warning("loadCities with not compatible state %d", getState());
            return;
        }
        int lastChangeTimeStamp = 0;
        if (_cities.hasValue() && _cities.getValue().size() != 0) {
            lastChangeTimeStamp = CitiesHelper.getCitiesTimestamp(this);
        }
        _client.send(new GetCitiesRequest(lastChangeTimeStamp))
                .Next(new TaskRunnable<TaskResult<GetCitiesResponse>, Object>() {
                    @Override
                    protected Object run(TaskResult<GetCitiesResponse> response) throws Exception {
                        if (response.isComplete() == false) {
                            logger.error(response.getException(), "loadCities failed");
                            loadCities();
                        } else {
                            updateCities(response.getResult().getCities(), response.getResult().getTimestamp());
                        }
                        return null;
                    }
                });
    }

    /**
     * A failed refresh is only logged, and the next interval tick or data change calls the method
     * again.
     */
    private void updateOrders() {
        if (getState() < STATE_AUTHORIZED_OFFLINE) {
            logger.warning("updateOrders with not compatible state %d", getState());
            return;
        }

        // Защита от множественных одновременных запросов
        // Если предыдущий запрос еще выполняется, пропускаем новый
        if (_isUpdatingOrders) {
            logger.debug("updateOrders: пропускаю запрос, предыдущий еще не завершен");
            return;
        }

        // The flag is set before sending and cleared in the handler. A request whose handler never
        // runs would keep later refreshes skipped.
        _isUpdatingOrders = true;
        _client.send(new GetOrdersRequest(7))
                .Next(new TaskRunnable<TaskResult<GetOrdersResponse>, Object>() {
                    @Override
                    protected Object run(TaskResult<GetOrdersResponse> response) throws Exception {
                        _isUpdatingOrders = false;

                        if (response.isComplete() == false) {
                            logger.error(response.getException(), "getOrders failed");
                        } else {
                            _orders.setValue(OrderUtils.initOrders(response.getResult().getOrders(), TaxiCore.this));
                        }
                        return null;
                    }
                });
    }

    private void updateZoneStatistics() {
        if (getState() < STATE_AUTHORIZED_OFFLINE) {
            logger.warning("updateZoneStatistics with not compatible state %d", getState());
            return;
        }
        send(new ZoneStatisticsRequest())
                .Next(new TaskRunnable<TaskResult<ZoneStatisticsResponse>, Object>() {
                    @Override
                    protected Object run(TaskResult<ZoneStatisticsResponse> response) throws Exception {
                        if (response.isComplete()) {
                            // Statistics are matched against the zones known right now. If any
                            // zone reports orders (orders > 0), one order refresh is started and
                            // the loop stops at the first such zone.
                            _statistics.setValue(OrderUtils.initStatistics(response.getResult().getStatistics(), _zones.getValue()));
                            for (Objects.ZoneStatistic z : response.getResult().getStatistics())
                                if (z.getOrders() > 0) {
                                    updateOrders();
                                    break;
                                }
                        } else {
                            logger.error(response.getException(), "updateZoneStatistics failed");
                        }
                        return null;
                    }
                });
    }

    private void updateCities(SparseArray<City> result, int serverTimeStamp) {
        // An empty reply carrying the timestamp already stored means nothing changed, so the
        // cached cities are kept. Any other reply replaces the whole map and is saved with the
        // server's timestamp.
        if (result.size() == 0 && serverTimeStamp == CitiesHelper.getCitiesTimestamp(this))
            return;
        _cities.setValue(result);
        CitiesHelper.saveCities(this, result, serverTimeStamp);
    }

    @Deprecated
    public Packages.Banks getBanks() {
        BankManager bankManager = BankManager.getInstance();
        
        // The BankManager cache is used first. Otherwise the banks from the last login response
        // seed that cache and are returned. Null is returned when neither has banks.
        if (bankManager.hasBanks()) {
            return bankManager.getProtoBanksList();
        }
        if (_client != null && _client.getLastLoginResponse() != null) {
            LoginResponse lastLoginResponse = _client.getLastLoginResponse();
            if (lastLoginResponse.hasBanks()) {
                bankManager.updateBanks(lastLoginResponse.getBanks());
                return lastLoginResponse.getBanks();
            }
        }
        return null;
    }

    public BankManager getBankManager() {
       return BankManager.getInstance();
    }

    /**
     * Accepts every order. confirmOrder and curb consult it before making an order active.
     */
    public boolean canConfirmOrder(Order currentOrder) {
        return true;
    }

    class OnGPSStateChangedHandler extends TaskRunnable<TaskResult<Integer>, Void> {
        @Override
        protected Void run(TaskResult<Integer> taskResult) throws Exception {
            // GPS changes matter only once authorized. The integer result itself is not read.
            if (getState() >= STATE_AUTHORIZED_OFFLINE)
                checkGPS();
            return null;
        }
    }

    class OnConnectionStringResolved extends TaskRunnable<TaskResult<List<String>>, Void> {
        @Override
        protected Void run(TaskResult<List<String>> result) throws Exception {
            // A resolution finishing after the state moved on, for example after logout, is
            // dropped.
            if (getState() != STATE_TEST_AUTHORIZE)
                return null;
            if (!result.isComplete()){
                // A connection-type failure falls back to the host list saved earlier for the same
                // login and password, if one exists. Any other failure, or no saved list, ends the
                // login with the resolver's message.
                if(result.getException() instanceof HttpClientException) {
                    HttpClientException ex =(HttpClientException) result.getException();
                    if(ex!= null &&
                       (ex.getErrorType() == HttpClientException.ErrorType.Connection)) {
                        List<String> strs = getSettings().getConnectionString(_login, _password);
                        if(strs != null && !strs.isEmpty()) {
                            resolvSuccess(strs);
                            return null;
                        }
                    }
                }

                authorizeFailed(String.format("Сервер настроек:%s",
                        result.getException().getMessage()));
                return null;
            }
            // A successful resolution is saved under these credentials, so a later login can fall
            // back to it when the resolver is unreachable.
            getSettings().saveConnectionString(result.getResult(), _login, _password);
            resolvSuccess(result.getResult());
            return null;
        }
    }


    class OnClientStateChanged extends TaskRunnable<TaskResult<Integer>, Object> {
        @Override
        protected Object run(TaskResult<Integer> result) throws Exception {
            // changes are raised on a pool and can be handled out of order: one the client has
            // already left is dropped, so the last one handled is the client's state
            synchronized (this) {
                // Comparing against the client's current state discards stale changes. For
                // example, a CONNECTING change handled after the client already reports AUTHORIZED
                // is ignored, while the AUTHORIZED change is handled. The lock is this handler
                // instance, so one handler's calls run one at a time.
                final Client client = _client;
                if (client != null && client.getClientState() == result.getResult())
                    onClientStateChanged(result.getResult());
            }
            return null;
        }
    }

}
