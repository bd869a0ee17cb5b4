/*
 * Drives the order the driver is working on by adding a state machine, taximeter parameters, a
 * price cache and account info to Order. The constructor first restores locally saved data through
 * tryLoad, then asks the server for the state, and the reply flows into updateFromOrderState. Each
 * transition goes through setState, which starts or cancels two interval tasks: one recalculates
 * the price and saves it, the other sends the taximeter state to the server. Actions such as
 * nextState, cancel, finish and markup changes send a request and change local state only once the
 * reply completes.
 */
package rf.taxisoft.driver.android_base.core;

import android.location.Location;
import android.util.SparseArray;

import rf.taxisoft.driver.android.core.R;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.net.ServerException;
import rf.taxisoft.driver.android_base.core.net.commands.AddMarkupRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ArrivalTimeResponse;
import rf.taxisoft.driver.android_base.core.net.commands.CallClientRequest;
import rf.taxisoft.driver.android_base.core.net.commands.CancelOrderRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ChangeWaitStateRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ClientLocationRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ClientLocationResponse;
import rf.taxisoft.driver.android_base.core.net.commands.FinishOrderRequest;
import rf.taxisoft.driver.android_base.core.net.commands.GetOrderStateRequest;
import rf.taxisoft.driver.android_base.core.net.commands.GetOrderStateResponse;
import rf.taxisoft.driver.android_base.core.net.commands.NextOrderStateRequest;
import rf.taxisoft.driver.android_base.core.net.commands.RemoveMarkupRequest;
import rf.taxisoft.driver.android_base.core.net.commands.SuccessResponse;
import rf.taxisoft.driver.android_base.core.net.commands.UpdateOrderStateRequest;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.store.IStore;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.taximeter.IPrice;
import rf.taxisoft.driver.android_base.core.taximeter.ITaximeterParams;
import rf.taxisoft.driver.android_base.core.taximeter.PriceCache;
import rf.taxisoft.driver.android_base.core.taximeter.TaximeterParams;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public class ActiveOrder extends Order implements WatchableValue.IObservableValue {
    private final static String KEY_STATE = "KEY_ORDER_STATE";
    private final static String KEY_TARIFF_TYPE = "KEY_ORDER_TARIFF_TYPE";
    private final static String KEY_DISCOUNT = "KEY_ORDER_DISCOUNT";
    private final static String KEY_PAYMENT_MESSAGE = "KEY_PAYMENT_MESSAGE";
    private final static String KEY_SAVE_DATE = "KEY_ORDER_SAVE_DATE";
    private final static Logger LOGGER = Logger.getForCurrentClass();

    private final TaxiCore _core;
    private final ITaximeterParams _params;
    private WatchableValue.IObserver _observer;
    /**
     * Set by close. Once it is set, setState and init return early, so a closed order cannot
     * restart its interval tasks.
     */
    private boolean _isClosed;
    private PaymentInfo _paymentInfo;
    private String _paymentMessage;
    /**
     * Both interval tasks exist only while the state calculates. init creates them lazily, and
     * clean cancels them and sets them to null.
     */
    private IntervalTask<Void, Void> _reCalcInterval;
    private IntervalTask<Void, Void> _sendInterval;
    /**
     * Stays Loading until tryLoad or a server reply supplies a real state.
     */
    private OrderState _state = OrderState.Loading;
    private TariffType _tariffType = TariffType.PreCalc;
    private PriceCache _cache;
    private float _discount = 0;
    private AccountInfo _accountInfo;
    /**
     * Latches after the first not-enough-money error, and nothing here resets it, so recalc posts
     * that error at most once per instance.
     */
    private boolean _isAccountMoneyNotEnough;


    /**
     * Order matters: _params and _core are set before tryLoad and update use them. Saved local
     * state is restored first, and then the server state is requested using the taximeter
     * revision.
     */
    public ActiveOrder(Order order, TaxiCore core) {
        super(order);
        LOGGER.debug("Create Id=%d", getId());
        _isClosed = false;
        _cache = new PriceCache();
        _paymentMessage = null;
        _accountInfo = null;
        _isAccountMoneyNotEnough = false;
        _params = new TaximeterParams(core);
        _type = OrderTypes.makeMy(_type);
        _core = core;
        _params.setOriginPrice(order.getPrice());
        tryLoad();
        update();
    }

    /**
     * Under the lock it clears the observer and cancels both interval tasks together. Any later
     * setState or init then returns early.
     */
    public void close() {
        LOGGER.debug("Close Id=%d", getId());
        synchronized (this) {
            _isClosed = true;
            _observer = null;
            clean();
        }
    }

    @Override
    public boolean isHiddenDestination() {
        // Once the state is beyond OnSpot the destination is shown, whatever the base order says.
        if (getState().isGreat(OrderState.OnSpot)) {
            return false;
        }
        return super.isHiddenDestination();
    }

    @Override
    public boolean isHiddenPrice() {
        if (getState().isGreat(OrderState.OnSpot)) {
            return false;
        }
        return super.isHiddenPrice();
    }

    @Override
    public Rate getRate() {
        // Resolves the rate from the core by _rateId the first time it is needed.
        if (_rate == null) {
            updateRate(false);
        }
        return _rate;
    }

    public synchronized OrderState getState() {
        return _state;
    }

    public TariffType getTariffType() {
        return _tariffType;
    }

    /**
     * Throws in states that forbid switching. Otherwise the price is recalculated at once with the
     * new tariff's calculator.
     */
    public void setTariffType(TariffType type) {
        if (!getState().isAllowChangeTariffType()) {
            throw new IllegalStateException("Request to change tariff type on not allowed it state");
        }
        LOGGER.debug("Changing tariffType for order %d from type %s to type %s"
                , getId(), _tariffType.name(), type.name());
        _tariffType = type;
        recalc();
    }

    PriceCache getPriceCache() {
        return _cache;
    }

    ITaximeterParams getTaximeterParams() {
        return _params;
    }

    public City getRateCity() {
        return _core.getCities().getValue().get(cityId());
    }

    public IPrice getPrices() {
        return _cache;
    }

    public float getDiscount() {
        return _discount;
    }

    /**
     * Reports the taximeter's current cost from the cache, not the server price handed to _params.
     */
    @Override
    public double getPrice() {
        return _cache.getCost();
    }

    public SparseArray<Markup> getAppliedMarkups() {
        return _params.getAppliedMarkups();
    }

    /**
     * Accepts only the first payment info whose order id matches. Later or mismatched calls return
     * false and keep the stored one.
     */
    public boolean setPaymentInfo(PaymentInfo info) {
        if (info == null || getId() != info.getOrderId()) {
            return false;
        }

        if (_paymentInfo != null) {
            return false;
        }

        _paymentInfo = info;
        return true;
    }

    public String getPaymentMessage() {
        return _paymentMessage;
    }

    /**
     * Observers are notified only when loadFromOrder reports a change.
     */
    public void updateFromOrder(Order order) {
        if (loadFromOrder(order)) {
            raiseOrderChanged();
        }
    }

    public ITask<ArrivalTimeResponse> arrivalTime() {
        return _core.getArrivalTime(_id);
    }

    /**
     * Captures the current and next state before sending. On a completed reply it moves to the
     * next state only if the state is still the captured one, so a server update that arrived
     * meanwhile is not overwritten. A failure posts an error and lets the core check whether the
     * order is gone.
     */
    public ITask<Void> nextState(int flags) throws IllegalStateException {
        final OrderState state = getState();
        if (state.isLastState()) {
            throw new IllegalStateException(String.format(
                    "Request next state for state %s with FLAG_LAST_STATE", state.name()));
        }

        final OrderState next = state.getNext();
        if (next == null) {
            throw new IllegalStateException(String.format(
                    "Request next state for state %s but next is NULL", state.name()));
        }
        return _core.send(new NextOrderStateRequest(getId(), next, flags))
                .Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
                    @Override
                    protected Void run(TaskResult<SuccessResponse> result) throws Exception {
                        if (result.isComplete()) {
                            if (getState() == state) {
                                setState(next);
                            }
                        } else {
                            _core.postError(R.string.error_action_order_state, result.getException());
                            _core.checkActiveOrderGone(ActiveOrder.this, result.getException());
                        }
                        return null;
                    }
                });
    }

    /**
     * Validates before sending: the reasons must be loaded, the id must match a known reason, and
     * a reason that needs a message rejects null or empty text. The order is closed only after the
     * server confirms.
     */
    public ITask<Void> cancel(int reasonId, String message) {
        CancelReason reason = null;
        if (!_core.getCancelReasons().hasValue()) {
            throw new IllegalStateException("CancelReasons not loaded");
        }
        for (CancelReason r : _core.getCancelReasons().getValue()) {
            if (r.getId() == reasonId) {
                reason = r;
                break;
            }
        }
        if (reason == null) {
            throw new IllegalArgumentException("Cancel reason not exits");
        }
        if (reason.isMessageRequired() && (message == null || message.isEmpty())) {
            throw new IllegalArgumentException("Cancel reason require message");
        }
        return _core.send(new CancelOrderRequest(getId(), reasonId, message))
                .Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
                    @Override
                    protected Void run(TaskResult<SuccessResponse> result) throws Exception {
                        if (result.isComplete()) {
                            _core.closeActiveOrder(ActiveOrder.this, false);
                        } else {
                            _core.postError(R.string.error_action_cancel_order, result.getException());
                        }
                        return null;
                    }
                });
    }

    public ITask<Void> finish(float rating, boolean cashAdded) {
        return finish(rating, cashAdded, false);
    }

    /**
     * Allowed only when the next state is the last one. The state snapshot is sent with the
     * rating, payment info and payment flags; success sets the final state and closes the order.
     */
    public ITask<Void> finish(float rating, boolean cashAdded, boolean bankTransferAdded) {
        LOGGER.debug("Finishing order %d with rating %.1f, cashAdded=%b, bankTransferAdded=%b", getId(), rating, cashAdded, bankTransferAdded);
        final OrderState next = getState().getNext();
        if (next == null || !next.isLastState()) {
            throw new IllegalStateException("Next state not last state");
        }

        // Built without metadata, so no commitSaveState follows this snapshot.
        Objects.OrderState orderState = getOrderState(null);
        if (orderState == null) {
            throw new IllegalStateException("OrderState not presented");
        }
        return _core.send(new FinishOrderRequest(orderState, rating, _paymentInfo,
                cashAdded, bankTransferAdded)).Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
            @Override
            protected Void run(TaskResult<SuccessResponse> result) throws Exception {
                if (result.isComplete()) {
                    setState(next);
                    _core.closeActiveOrder(ActiveOrder.this, false);
                } else {
                    Exception exception = result.getException();
                    if (exception instanceof ServerException) {
                        ServerException serverException = (ServerException) exception;
                        // server reports a payment problem; keep its description for the driver
                        if (32 == serverException.getCode()) {
                            // Saved at once so tryLoad can restore the message after a restart.
                            _paymentMessage = serverException.getDescription();
                            save();
                            raiseOrderChanged();
                        }
                    }
                    _core.postError(R.string.error_action_finish_order, exception);
                }
                return null;
            }
        });
    }

    /**
     * Checks run in this order: not null, editable, state allows markups, not yet applied, present
     * in the current rate. The markup is added locally only after the server confirms.
     */
    public ITask<Void> addMarkup(final Markup markup) throws IllegalStateException {
        if (markup == null) {
            throw new IllegalArgumentException("markup is null");
        }
        if (markup.hasNoEdit()) {
            throw new RuntimeException("markup not editable");
        }

        if (!getState().isAllowMarkups()) {
            throw new IllegalStateException(String.format("State %s not allow markups", getState().name()));
        }
        if (_params.isMarkupApplied(markup)) throw new IllegalStateException("Markup already applied");

        // Looks the markup up by id so the rate's own instance is sent and applied, not the
        // caller's object.
        final Markup m = getRate().getMarkupById(markup.getId());
        if (m == null) throw new RuntimeException("Markup not exist in current rate");

        return _core.send(new AddMarkupRequest(getId(), m.getId()))
                .Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
                    @Override
                    protected Void run(TaskResult<SuccessResponse> result) throws Exception {
                        if (result.isComplete()) {
                            _params.addMarkup(m);
                        } else {
                            _core.postError(R.string.error_action_markup_add, result.getException());
                        }
                        return null;
                    }
                });
    }

    /**
     * Mirrors addMarkup, except the markup must already be applied.
     */
    public ITask<Void> removeMarkup(final Markup markup) throws IllegalStateException {
        if (markup == null) {
            throw new IllegalArgumentException("markup is null");
        }
        if (markup.hasNoEdit()) {
            throw new RuntimeException("markup not editable");
        }

        if (!getState().isAllowMarkups()) {
            throw new IllegalStateException(String.format("State %s not allow markups", getState().name()));
        }
        if (!_params.isMarkupApplied(markup)) throw new IllegalStateException("Markup not applied");

        final Markup m = getRate().getMarkupById(markup.getId());
        if (m == null) throw new RuntimeException("Markup not exist in current rate");

        return _core.send(new RemoveMarkupRequest(getId(), m.getId()))
                .Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
                    @Override
                    protected Void run(TaskResult<SuccessResponse> result) throws Exception {
                        if (result.isComplete()) {
                            _params.removeMarkup(m);
                        } else {
                            _core.postError(R.string.error_action_markup_remove, result.getException());
                        }
                        return null;
                    }
                });
    }

    /**
     * Failures become the task's error through setError instead of a posted message, so the caller
     * receives the exception.
     */
    public ITask<Location> clientLocation() throws IllegalStateException {
        if (!getState().hasClientLocation()) {
            throw new IllegalStateException(String.format("State %s client location not available", getState().name()));
        }
        return _core.send(new ClientLocationRequest(getId()))
                .Next(new TaskRunnable<TaskResult<ClientLocationResponse>, Location>() {
                    @Override
                    protected Location run(TaskResult<ClientLocationResponse> result) throws Exception {
                        if (result.isComplete()) {
                            return result.getResult().getClientLocation();
                        } else {
                            return setError(result.getException());
                        }
                    }
                });
    }

    /**
     * Only failures are handled; success has no local effect.
     */
    public ITask<Void> callClient() {
        return _core.send(new CallClientRequest(getId()))
                .Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
                    @Override
                    protected Void run(TaskResult<SuccessResponse> result) throws Exception {
                        if (!result.isComplete()) {
                            _core.postError(R.string.error_action_call_client, result.getException());
                        }
                        return null;
                    }
                });
    }

    public boolean isWaiting() {
        return _params.isWaiting();
    }

    /**
     * Toggles waiting locally, sends the new flag without handling the reply, then notifies
     * observers.
     */
    public void startWait() throws IllegalStateException {
        if (!getState().isAllowWait()) {
            throw new IllegalArgumentException("markup is null");
        }
        _params.startWait(getState());
        _core.send(new ChangeWaitStateRequest(getId(), _params.isWaiting()));
        raiseOrderChanged();
    }

    public void stopWait() {
        _params.stopWait(getState());
        _core.send(new ChangeWaitStateRequest(getId(), _params.isWaiting()));
        raiseOrderChanged();
    }


    /**
     * Under the lock it swaps the state and starts or stops the interval tasks according to
     * isNoCalculate. Outside the lock it closes the order on the last state, applies the wait
     * rules, prepares the check player on a Ride to Payment move, and notifies observers. Setting
     * the current state again does nothing.
     */
    private void setState(OrderState state) {
        if (_isClosed) {
            return;
        }
        LOGGER.debug("setState State:%s", state.toString());
        OrderState old;

        synchronized (this) {
            old = _state;
            if (old == state) {
                return;
            }
            _state = state;

            if (state.isNoCalculate()) {
                clean();
            } else {
                init();
            }
        }

        if (state.isLastState()) {
            _core.closeActiveOrder(this, false);
            return;
        }

        // Start or stop on enter applies only when the new state is the direct successor of the
        // old one.
        if (old.getNext() == state && state.isStartWaitOnEnter()) {
            startWait();
        } else if (old.getNext() == state && state.isStopWaitOnEnter()) {
            stopWait();
        }

        // Any state that forbids waiting ends a running wait, whatever the transition.
        if (!state.isAllowWait() && _params.isWaiting()) {
            stopWait();
        }

        if (state.equals(OrderState.Payment) && old.equals(OrderState.Ride)) {
            OrderCheckPlayer.prepare(this, _core);
        }
        raiseOrderChanged();
    }

    private void raiseOrderChanged() {
        // Copied to a local so a concurrent close or removeObserver cannot null it between the
        // check and the call.
        WatchableValue.IObserver observer = _observer;
        if (observer != null) {
            observer.changed();
        }
    }

    /**
     * Creates each task only if it is absent, so moving between calculating states keeps the
     * running timers.
     */
    private void init() {
        if (_isClosed) return;
        if (_reCalcInterval == null) {
            _reCalcInterval = new IntervalTask<>(StaticConfig.TAXIMETER_RECALC_INTERVAL, new ReCalcRunnable());
        }
        if (_sendInterval == null) {
            _sendInterval = new IntervalTask<>(StaticConfig.TAXIMETER_SEND_INTERVAL, new SendRunnable());
        }
    }

    private void clean() {
        if (_sendInterval != null) {
            _sendInterval.cancel();
            _sendInterval = null;
        }
        if (_reCalcInterval != null) {
            _reCalcInterval.cancel();
            _reCalcInterval = null;
        }
    }

    /**
     * Passes the current taximeter revision. Only a completed reply is applied; failures are
     * dropped here.
     */
    private void update() {
        _core.send(new GetOrderStateRequest(getId(), _params.getRevision()))
                .Next(new TaskRunnable<TaskResult<GetOrderStateResponse>, Object>() {
                    @Override
                    protected Object run(TaskResult<GetOrderStateResponse> result) throws Exception {
                        if (result.isComplete()) {
                            updateFromOrderState(result.getResult().getState());
                        }
                        return null;
                    }
                });
    }

    /**
     * Ignores null or another order's state. Fields are applied in sequence: tariff, rate
     * (refetched on an id change so updateState sees it), price and discount when present,
     * taximeter state, account info, then the transition and a final recalc.
     */
    public void updateFromOrderState(Objects.OrderState state) {
        if (state == null || state.getOrderId() != getId()) {
            LOGGER.error("updateFromOrderState state not valid :%s", state == null ? "NULL" : Integer.toString(state.getOrderId()));
            return;
        }

        if (_tariffType.getId() != state.getTariffType().getNumber()) {
            _tariffType = TariffType.getById(state.getTariffType().getNumber());
        }

        if (_rateId != state.getRateId()) {
            _rateId = state.getRateId();
            updateRate(false);
        }
        if (state.hasPrice()) {
            _price = state.getPrice();
            _params.setOriginPrice(_price);
        }
        if (state.hasDiscount()) {
            _discount = state.getDiscount();
        }

        if (state.hasTaximeterState()) {
            _params.updateState(state.getTaximeterState(), getRate());
        }

        if (state.hasAccountInfo()) {
            _accountInfo = AccountInfo.update(state.getAccountInfo(), _accountInfo);
        }

        setState(OrderState.getById(state.getState().getNumber()));
        // Runs even when the state is unchanged, so new price data still reaches the cache and the
        // observers.
        recalc();
    }

    /**
     * Refetches when forced, when the rate is missing, or when it no longer matches _rateId.
     */
    synchronized void updateRate(boolean refresh) {
        if (refresh || _rate == null || _rate.getId() != _rateId) {
            _rate = _core.getRateById(_rateId);
        }
    }

    /**
     * Writes every restorable field to this order's storage and commits once. The save date is
     * what tryLoad checks to decide whether anything was saved.
     */
    private void save() {
        IStore storage = _core.getStorageForOrder(getId());
        storage.putLong(KEY_SAVE_DATE, System.currentTimeMillis());
        storage.putInt(KEY_STATE, getState().getId());
        storage.putInt(KEY_TARIFF_TYPE, getTariffType().getId());
        storage.putFloat(KEY_DISCOUNT, _discount);
        storage.putString(KEY_PAYMENT_MESSAGE, _paymentMessage);
        AccountInfo.save(storage, _accountInfo);
        _params.save(storage);
        storage.commit();
    }

    private void tryLoad() {
        IStore storage = _core.getStorageForOrder(getId());
        // A missing save date (default 0) means nothing was stored, so the defaults stay.
        if (storage.getLong(KEY_SAVE_DATE, 0) == 0) {
            return;
        }
        _discount = storage.getFloat(KEY_DISCOUNT, 0);
        // Falls back to Fixed when no tariff was stored.
        _tariffType = TariffType.getById(storage.getInt(KEY_TARIFF_TYPE, TariffType.Fixed.getId()));
        _params.load(storage, getRate());
        _paymentMessage = storage.getString(KEY_PAYMENT_MESSAGE, null);
        _accountInfo = AccountInfo.tryLoad(storage, _accountInfo);
        // The state is restored last, after the params, so any interval tasks it starts see the
        // loaded data.
        setState(OrderState.getById(storage.getInt(KEY_STATE, 0)));
        recalc();
    }

    /**
     * Returns null when the current state has no protobuf counterpart; finish then throws and
     * sendState skips. The price is the cache cost, and the taximeter state is serialized with the
     * given metadata.
     */
    private Objects.OrderState getOrderState(ITaximeterParams.IMetadata metadata) {
        Objects.OrderStates state = getState().getState();
        if (state == null) {
            return null;
        }
        Objects.OrderState.Builder orderState = Objects.OrderState.newBuilder();
        orderState.setOrderId(getId());
        orderState.setDiscount(_discount);
        orderState.setPrice(getPrice());
        orderState.setRateId(_rateId);
        orderState.setTariffType(getTariffType().getType());
        orderState.setState(state);
        orderState.setTaximeterState(_params.saveState(getPrices(), metadata));
        return orderState.build();
    }

    private void sendState() {
        // Ties this snapshot to its reply: commitSaveState runs only after the server accepts it,
        // and on failure the core checks whether the order is gone.
        final ITaximeterParams.IMetadata metadata = new TaximeterParams.Metadata();

        Objects.OrderState orderState = getOrderState(metadata);
        if (orderState == null) {
            return;
        }
        _core.send(new UpdateOrderStateRequest(orderState))
                .Next(new TaskRunnable<TaskResult<SuccessResponse>, Void>() {
                    @Override
                    protected Void run(TaskResult<SuccessResponse> result) throws Exception {
                        if (result.isComplete()) {
                            _params.commitSaveState(metadata);
                        } else {
                            _core.checkActiveOrderGone(ActiveOrder.this, result.getException());
                        }
                        return null;
                    }
                });
    }

    /**
     * Runs the tariff's calculator, then compares available account money with the new price and
     * posts the formatted error the first time it falls short. Example: a balance of 100 plus a
     * credit of 50 gives 150, so a price of 160 posts the error and later recalcs stay silent.
     */
    private synchronized void recalc() {
        getTariffType().getCalc().reCalc(this);
        AccountInfo info = _accountInfo;
        if (info != null && !_isAccountMoneyNotEnough && info.getAvailableMoney() < getPrice()) {
            _core.postError(R.string.error_action_client_money, String.format(
                    _core.getResourceString(R.string.account_money_not_enough), info.getAvailableMoney()));
            _isAccountMoneyNotEnough = true;
        }
        raiseOrderChanged();
    }


    @Override
    public void setObserver(WatchableValue.IObserver observer) {
        _observer = observer;
    }

    @Override
    public void removeObserver(WatchableValue.IObserver observer) {
        // Detaches only the current observer, so a stale one cannot remove its replacement.
        if (_observer == observer) {
            _observer = null;
        }
    }

    /**
     * Each recalc tick does nothing in non-calculating states; otherwise it advances the taximeter
     * for the state, recalculates and saves to storage.
     */
    class ReCalcRunnable extends TaskRunnable<Void, Void> {

        @Override
        protected Void run(Void v) throws Exception {
            final OrderState state = getState();
            if (state.isNoCalculate()) {
                return null;
            }

            _params.update(getState());
            recalc();
            save();
            return null;
        }
    }

    /**
     * Each send tick pushes the current taximeter state to the server.
     */
    class SendRunnable extends TaskRunnable<Void, Void> {

        @Override
        protected Void run(Void v) throws Exception {
            sendState();
            return null;
        }
    }
}
