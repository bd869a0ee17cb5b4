package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android.core.R;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

/**
 * State of the active order, in the order the states follow each other. The id equals the number
 * of the protocol state; Unknown and Loading exist only on the device and have no protocol state.
 * Comparisons (isGreat, isLess ...) go by id, so way points that store the id compare the same way.
 */
public enum OrderState {
    Unknown(0, null, R.string.state_unknown, FLAGS.NO_CALCULATE),
    Loading(1, null, R.string.state_loading, FLAGS.NO_CALCULATE),
    Confirm(Objects.OrderStates.STATE_CONFIRM, R.string.state_confirm_command, FLAGS.NO_CALCULATE),
    Left(Objects.OrderStates.STATE_LEFT, R.string.state_left_command,
            FLAGS.CLIENT_LOCATION | FLAGS.ALLOW_CHANGE_TARIFF_TYPE),
    OnSpot(Objects.OrderStates.STATE_ON_SPOT, R.string.state_onspot_command,
            FLAGS.CLIENT_LOCATION | FLAGS.ALLOW_CHANGE_TARIFF_TYPE
            | FLAGS.ALLOW_MARKUPS | FLAGS.ALLOW_WAIT | FLAGS.START_WAIT_ON_ENTER),
    Ride(Objects.OrderStates.STATE_RIDE, R.string.state_ride_command,
            FLAGS.ALLOW_CHANGE_TARIFF_TYPE | FLAGS.ALLOW_MARKUPS | FLAGS.ALLOW_WAIT | FLAGS.STOP_WAIT_ON_ENTER),
    Payment(Objects.OrderStates.STATE_PAYMENT, R.string.state_payment_command, FLAGS.NO_CALCULATE),
    Finish(Objects.OrderStates.STATE_FINISH, R.string.state_finish_command, FLAGS.NO_CALCULATE | FLAGS.LAST_STATE);

    private static final class FLAGS {
        /** The order ends in this state. */
        static final int LAST_STATE = 1;
        /** The taximeter does not run and the state is not sent. */
        static final int NO_CALCULATE = 1 << 1;
        static final int ALLOW_WAIT = 1 << 2;
        static final int START_WAIT_ON_ENTER = 1 << 3;
        static final int STOP_WAIT_ON_ENTER = 1 << 4;
        static final int CLIENT_LOCATION = 1 << 5;
        static final int ALLOW_CHANGE_TARIFF_TYPE = 1 << 6;
        static final int ALLOW_MARKUPS = 1 << 7;
    }

    private final int _id;
    private final Objects.OrderStates _state;
    private final int _commandNameRes;
    private final int _flags;

    OrderState(int id, Objects.OrderStates state, int commandNameRes, int flags) {
        _id = id;
        _state = state;
        _commandNameRes = commandNameRes;
        _flags = flags;
    }

    OrderState(Objects.OrderStates state, int commandNameRes, int flags) {
        this(state.getNumber(), state, commandNameRes, flags);
    }

    /**
     * Unknown for an id without a state.
     */
    public static OrderState getById(int id) {
        for (OrderState state : values()) {
            if (state._id == id)
                return state;
        }
        return Unknown;
    }

    public int getId() {
        return _id;
    }

    /**
     * Protocol state, null for Unknown and Loading.
     */
    public Objects.OrderStates getState() {
        return _state;
    }

    public Objects.OrderStates getProtoObject() {
        return _state;
    }

    /**
     * Text of the command that moves an order into this state, e.g. the button shown in the state
     * before it.
     */
    public int getCommandNameRes() {
        return _commandNameRes;
    }

    /**
     * The state the driver moves the order to from this one; null for the last state and for the
     * states without a protocol state.
     */
    public OrderState getNext() {
        if (_state == null || isLastState())
            return null;
        return values()[ordinal() + 1];
    }

    public boolean isLastState() {
        return has(FLAGS.LAST_STATE);
    }

    public boolean isNoCalculate() {
        return has(FLAGS.NO_CALCULATE);
    }

    public boolean isStartWaitOnEnter() {
        return has(FLAGS.START_WAIT_ON_ENTER);
    }

    public boolean isStopWaitOnEnter() {
        return has(FLAGS.STOP_WAIT_ON_ENTER);
    }

    public boolean isAllowWait() {
        return has(FLAGS.ALLOW_WAIT);
    }

    public boolean hasClientLocation() {
        return has(FLAGS.CLIENT_LOCATION);
    }

    public boolean isAllowChangeTariffType() {
        return has(FLAGS.ALLOW_CHANGE_TARIFF_TYPE);
    }

    public boolean isAllowMarkups() {
        return has(FLAGS.ALLOW_MARKUPS);
    }

    public boolean isGreat(OrderState state) {
        return _id > state._id;
    }

    public boolean isGreatOrEquals(OrderState state) {
        return _id >= state._id;
    }

    public boolean isLess(OrderState state) {
        return _id < state._id;
    }

    public boolean isLessOrEquals(OrderState state) {
        return _id <= state._id;
    }

    /**
     * Compares with a state id, as stored in way points.
     */
    public boolean isLessOrEquals(int stateId) {
        return _id <= stateId;
    }

    private boolean has(int flag) {
        return (_flags & flag) != 0;
    }
}
