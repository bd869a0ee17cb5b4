/*
 * Shows the driver's current order: the addresses, the client, the taxometer totals, up to four
 * state-dependent action buttons, and a map with numbered address markers and two route overlays.
 * onStart subscribes to the app's current-order value, and each change runs updateInfo on the UI
 * thread. updateInfo refills the texts, rebuilds the buttons through updateForState, replaces the
 * markers, requests routes and hides the mode tabs the order state forbids. Routes load
 * asynchronously: updateRoutes starts buildRoute tasks whose UI callbacks fill an overlay and call
 * updateRoutes again. showRoute then calls updateFollowMode to re-zoom the map, and onStop and
 * onPause cancel pending tasks.
 */
package rf.taxisoft.driver.android_base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.BaseMapView;
import rf.taxisoft.driver.android_base.controls.ButtonStyles;
import rf.taxisoft.driver.android_base.controls.ClickBehavior;
import rf.taxisoft.driver.android_base.controls.RouteOverlay;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.ArrivalTime;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.tasks.DelayedTask;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;
import rf.taxisoft.driver.android_base.utils.BoundingBoxE6Ext;
import rf.taxisoft.driver.android_base.utils.RouteUpdater;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class DepCurrentOrderView extends INavigationItem implements BaseMapView.OnMapListener {
    private static final Logger logger = Logger.getForCurrentClass();                 // Мы будем вести лог

    /**
     * Child map fragment, reused or created in initMap; this view is registered as its listener.
     */
    private BaseMapView _map;
    /**
     * Numbered address markers; created in afterInit, and each updateInfo with an order clears and
     * refills it.
     */
    private ItemizedIconOverlay<AddressOverlayItem> _overlay;
    /**
     * Yellow overlay for the route through pickup and drop-offs; after OnSpot it is rebuilt from
     * the driver's position through the drop-offs.
     */
    private RouteOverlay _clientRoute;
    /**
     * Black overlay for the route from the driver's position to the pickup; cleared once the order
     * is past OnSpot.
     */
    private RouteOverlay _rideRoute;

    /**
     * Set in onStart; while it is null, updateInfo does nothing.
     */
    private WatchableValue.IReader<ActiveOrder> _activeOrderReader;

    private TextView _from;
    private TextView _to;
    private TextView _comment;
    private View _clientContainer;
    private TextView _clientName;
    private View _clientPhoneContainer;
    private TextView _clientPhone;

    /**
     * Subscription to current-order changes; onStop cancels it so no update reaches a stopped
     * view.
     */
    private ITask<Void> _onCurrentOrderChanged;

    /**
     * True when the inflated layout contains the horizontal marker view; the state handlers use it
     * to pick button slots.
     */
    private boolean _isHorozontal;

    /**
     * Four action buttons; updateButton stores each one's action in its tag, and the shared click
     * listener runs that tag.
     */
    private Button[] _btns = new Button[4];

    private ImageButton _expand;

    /**
     * Non-null while a client-route request is pending, so updateRoutes does not start a second
     * one.
     */
    private ITask<Route> _loadClientRoute;
    /**
     * Non-null while a request for the current phase's route is pending; cleared by its callback
     * or by onPause/onStop.
     */
    private ITask<Route> _loadCurrentRoute;
    /**
     * Repeats every 3000 ms with a UI step that only returns null; onStop cancels it.
     */
    private ITask<Void> _updateRoutes;
    private View _expandable;

    /**
     * Modes: 0 shows the order info, 1 and 2 put the markups or tariff fragment into _frame; the
     * value is kept in the saved state.
     */
    private static final int VIEW_MODE_MAIN = 0;
    private static final int VIEW_MODE_EXTRAS = 1;
    private static final int VIEW_MODE_TARIFF = 2;
    private int _mode = VIEW_MODE_MAIN;

    private FrameLayout _frame;
    private View _orderInfoContainer;
    private ImageButton _extrasContainer;
    private ImageButton _tariffContainer;

    private TextView _tTimeTotal;

    private TextView _tPriceTotal;
    private TextView _tDiscount;
    private TextView _tTariffName;
    private static final String STATE_KEY_MODE = "STATE_KEY_MODE";
    private static final String STATE_KEY_ORDERID = "STATE_KEY_ORDERID";
    /**
     * Id of the order last shown, 0 when none; onStart compares it with the live order to decide
     * whether to keep the restored mode.
     */
    private int _orderId = 0;
    private OrderState _lastState;
    private int mapOId;

    /**
     * Map follow mode; nextFollowMode cycles 1, 2, 3, 4 and wraps back to FOLLOW_MODE_FIRST.
     */
    private int _followMode = FOLLOW_MODE_ALL_ROUTES;
    private static final int FOLLOW_MODE_ALL_ROUTES = 1; //все маршруты
    private static final int FOLLOW_MODE_RIDE_ROUTE = 2; //маршрут выполнения заказа
    private static final int FOLLOW_MODE_FIRST = FOLLOW_MODE_ALL_ROUTES;
    private static final int FOLLOW_MODE_CLIENT_ROUTE = 3; //маршрут поездки
    private static final int FOLLOW_MODE_ME = 4;//следовать за мной
    private static final int FOLLOW_MODE_LAST = FOLLOW_MODE_ME;
    private TextView _extrasTotal;
    private TextView _tPayType;
    private TextView _tWaitTotal;
    private TextView _tWaitTotalText;
    private TextView _tKmTotal;
    private TextView _tPath;
    private TextView _tPathText;

    private TextView _tTariffType;
    private TextView _tKmTotalText;

    /**
     * False for 3 seconds after a call starts, which disables the call buttons; _resetCallBlock is
     * the pending task that re-enables them.
     */
    private boolean _callAvailable = true;
    private ITask<Void> _resetCallBlock = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("CurrentOrder onCreateView");
        // Inflated without a parent, so the attached container does not interpret the root's
        // layout attributes.
        View view = inflater.inflate(R.layout.frg_current_order_view2, null);
        _expandable = view.findViewById(R.id.frg_current_order_view_expandable);
        // Layout variants are told apart by whether this marker view exists, not by orientation
        // queries.
        _isHorozontal = view.findViewById(R.id.frg_current_order_view_horizontal) != null;

        _frame = view.findViewById(R.id.frg_current_order_view_frame);

        _from = view.findViewById(R.id.frg_current_order_view_from);
        _to = view.findViewById(R.id.frg_current_order_view_to);
        _comment = view.findViewById(R.id.frg_current_order_view_comment);
        _clientContainer = view.findViewById(R.id.frg_current_order_view_client_container);
        _clientName = view.findViewById(R.id.frg_current_order_view_client);
        _clientPhoneContainer = view.findViewById(R.id.frg_current_order_view_client_phone_container);
        _clientPhone = view.findViewById(R.id.frg_current_order_view_client_phone);

        _tTariffType = view.findViewById(R.id.frg_current_order_view_tariff_type);
        _extrasTotal = view.findViewById(R.id.frg_current_order_view_total_extras);
        _tTimeTotal = view.findViewById(R.id.frg_current_order_view_taxometr_total_time);
        _tKmTotalText = view.findViewById(R.id.frg_current_order_view_taxometr_total_km_text);
        _tKmTotal = view.findViewById(R.id.frg_current_order_view_taxometr_total_km);
        _tWaitTotal = view.findViewById(R.id.frg_current_order_view_taxometr_total_wait);
        _tWaitTotalText = view.findViewById(R.id.frg_current_order_view_taxometr_total_wait_text);
        _tTariffName = view.findViewById(R.id.frg_current_order_view_taxometr_tariff_name);
        _tDiscount = view.findViewById(R.id.frg_current_order_view_taxometr_discount);
        _tPriceTotal = view.findViewById(R.id.frg_current_order_view_taxometr_total_price);
        _tPayType = view.findViewById(R.id.frg_current_order_view_taxometer_pay_type);
        _orderInfoContainer = view.findViewById(R.id.frg_current_order_view_info);
        _tPathText = view.findViewById(R.id.frg_current_order_view_taxometr_path_text);
        _tPath = view.findViewById(R.id.frg_current_order_view_taxometr_path);
        _extrasContainer = view.findViewById(R.id.frg_current_order_view_extras);
        _tariffContainer = view.findViewById(R.id.frg_current_order_view_tariff);

        _btns[0] = view.findViewById(R.id.frg_current_order_view_btn1);
        _btns[1] = view.findViewById(R.id.frg_current_order_view_btn2);
        _btns[2] = view.findViewById(R.id.frg_current_order_view_btn3);
        _btns[3] = view.findViewById(R.id.frg_current_order_view_btn4);

        // One listener per button, fixed for the view's life; updateButton changes the action by
        // replacing the tag, and a null tag makes the click do nothing.
        for (Button btn : _btns) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Runnable run = (Runnable) v.getTag();
                    if (run != null) run.run();
                }
            });
        }

        // Tapping the summary area toggles the expandable section, the same as the expand button.
        view.findViewById(R.id.all_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
            }
        });
        _extrasContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnMarkups();
            }
        });
        _orderInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnInfo();
            }
        });
        _tariffContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnTariff();
            }
        });

        _expand = view.findViewById(R.id.frg_current_order_view_expand);
        _expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
            }
        });

        // Route overlays are created here but attached to the map only in afterInit.
        _clientRoute = new RouteOverlay(getActivity());
        _rideRoute = new RouteOverlay(getActivity());
        _clientRoute.setColor(0xFFFFD400);//жёлтый непрозрачный
        _rideRoute.setColor(0xFF000000);//чёрный непрозрачный
        // Sets the expand/collapse icon to match the section's initial height; requires _expand
        // and _expandable to be bound already.
        updateECImage();
        initMap();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The app's watchable current order; every later read goes through this reader, so
        // handlers see the order as of the moment they run.
        _activeOrderReader = TaxiSoftApp.getApp(this).getCurrentOrder();
        _onCurrentOrderChanged = _activeOrderReader.getEvent().NextOnUI(new OnOrderChangedRunnable());

        _updateRoutes = new IntervalTask<>(3000L);
        _updateRoutes.NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> previous) throws Exception {
                return null;
            }
        });

        // A restored extras or tariff mode belongs to the saved order; if a different order is now
        // current, fall back to the main mode. Example: saved mode 1 for order 15, current order
        // 16 gives mode 0.
        if (_activeOrderReader.getValue() != null && _activeOrderReader.getValue().getId() != _orderId)
            _mode = VIEW_MODE_MAIN;
        // switchMode runs before updateInfo; if the state forbids the mode, switchMode itself
        // drops to main, and updateModeSuppport in updateInfo checks again.
        switchMode(_mode);
        updateInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs first because it calls updateInfo, which may start route requests; the
        // cancellations below then stop those as well.
        unblockCallBtns();
        if (_loadClientRoute != null) {
            _loadClientRoute.cancel(); //перестаём принимать уведомления
            _loadClientRoute = null;
        }
        if (_loadCurrentRoute != null) {
            _loadCurrentRoute.cancel(); //перестаём принимать уведомления
            _loadCurrentRoute = null;
        }

        if (_updateRoutes != null) {
            _updateRoutes.cancel(); //перестаём принимать уведомления
            _updateRoutes = null;
        }
        if (_onCurrentOrderChanged != null) {
            _onCurrentOrderChanged.cancel(); //перестаём принимать уведомления
            _onCurrentOrderChanged = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the route loads are cancelled here; the handles are nulled so the next updateRoutes
        // can start fresh requests.
        if (_loadClientRoute != null) {
            _loadClientRoute.cancel(); //перестаём принимать уведомления
            _loadClientRoute = null;
        }
        if (_loadCurrentRoute != null) {
            _loadCurrentRoute.cancel(); //перестаём принимать уведомления
            _loadCurrentRoute = null;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the mode and order id that onViewStateRestored reads back with defaults of main
        // mode and 0.
        if (outState == null) outState = new Bundle();
        outState.putInt(STATE_KEY_MODE, _mode);
        outState.putInt(STATE_KEY_ORDERID, _orderId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Without a saved bundle the fields keep their current values.
        if (savedInstanceState != null) {
            _orderId = savedInstanceState.getInt(STATE_KEY_ORDERID, 0);
            _mode = savedInstanceState.getInt(STATE_KEY_MODE, VIEW_MODE_MAIN);
        }
    }

    @Override
    public boolean handleBack() {
        // Back from the extras or tariff pane returns to the main mode and consumes the event; in
        // the main mode false lets the caller handle it.
        if (_mode != VIEW_MODE_MAIN) {
            switchMode(VIEW_MODE_MAIN);
            return true;
        }
        return false;
    }

    private void expand() {
        ViewGroup.LayoutParams lp = _expandable.getLayoutParams();
        // Height 0 counts as collapsed and becomes WRAP_CONTENT; any other height, including a
        // fixed one from the layout, collapses to 0.
        if (lp.height == 0)
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        else
            lp.height = 0;
        _expandable.setLayoutParams(lp);
        updateECImage();
    }

    private void updateECImage() {
        ViewGroup.LayoutParams lp = _expandable.getLayoutParams();
        // Collapsed shows the expand icon, otherwise the collapse icon; both come from theme
        // attributes.
        if (lp.height == 0)
            _expand.setImageResource(ViewUtils.getThemedResId(getActivity(), R.attr.expand_icon));
        else
            _expand.setImageResource(ViewUtils.getThemedResId(getActivity(), R.attr.collapse_icon));
    }

    private void initMap() {
        // After recreation the child FragmentManager restores the map fragment, so it is reused
        // instead of adding a second map.
        Fragment maybeMap = getChildFragmentManager().findFragmentById(R.id.frg_current_order_view_map);
        if (maybeMap != null && maybeMap instanceof BaseMapView) {
            _map = (BaseMapView) maybeMap;
        } else {
            _map = new BaseMapView();
            getChildFragmentManager().beginTransaction().replace(R.id.frg_current_order_view_map, _map).commit();
        }

        _map.setMapListener(this);
    }


    private void OnInfo() {
        switchMode(VIEW_MODE_MAIN);
    }

    private void OnTariff() {
        // The tariff tab opens a switch-tariff popup over the app rather than the tariff pane;
        // with no current order the tap does nothing.
        ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
        if (order == null) return;
        TaxiSoftApp.getApp(this).addPopupView(new OrderSwitchTariffPopup(order));
    }

    private void OnMarkups() {
        switchMode(VIEW_MODE_EXTRAS);
    }

    private void switchMode(int mode) {
        // _mode is set before any checks, so a forbidden mode is replaced by the recursive switch
        // to main below.
        _mode = mode;

        if (mode == VIEW_MODE_MAIN) {
            // The main mode only collapses the frame's weight to 0; the last child fragment stays
            // attached but takes no space.
            ViewUtils.setWeight(_frame, 0);
            afterSwitchMode();
            return;
        }

        ViewUtils.setWeight(_frame, 1);

        Class<? extends Fragment> fclass = null;
        switch (mode) {
            case VIEW_MODE_EXTRAS:
                // A fragment class is chosen only if there is an order and its state allows the
                // pane; otherwise fclass stays null.
                if (_activeOrderReader.getValue() != null && _activeOrderReader.getValue().getState().isAllowMarkups())
                    fclass = OrderMarkupsView.class;
                break;
            case VIEW_MODE_TARIFF:
                if (_activeOrderReader.getValue() != null && _activeOrderReader.getValue().getState().isAllowChangeTariffType())
                    fclass = OrderTariffView.class;
                break;
        }
        if (fclass == null) {
            // Recursing with the main mode ends right away, since that branch returns before
            // reaching here.
            switchMode(VIEW_MODE_MAIN);
            return;
        }

        Fragment current = getChildFragmentManager().findFragmentById(_frame.getId());
        // The fragment is replaced only when the class differs, so switching to the same pane
        // again keeps its instance and state.
        if (current == null || current.getClass() != fclass) {
            try {
                // newInstance needs a public no-arg constructor; if it fails, the error is logged
                // and the tab selection still updates.
                getChildFragmentManager().beginTransaction().replace(_frame.getId(), fclass.newInstance()).commit();
            } catch (Exception e) {
                logger.error(e, " switchMode error");
            }
        }
        afterSwitchMode();
    }

    private void afterSwitchMode() {
        // Exactly one of the three tabs is marked selected for a known mode; an unknown mode
        // leaves the selection as it was.
        switch (_mode) {
            case VIEW_MODE_MAIN:
                _orderInfoContainer.setSelected(true);
                _tariffContainer.setSelected(false);
                _extrasContainer.setSelected(false);
                break;
            case VIEW_MODE_TARIFF:
                _orderInfoContainer.setSelected(false);
                _tariffContainer.setSelected(true);
                _extrasContainer.setSelected(false);
                break;
            case VIEW_MODE_EXTRAS:
                _orderInfoContainer.setSelected(false);
                _tariffContainer.setSelected(false);
                _extrasContainer.setSelected(true);
                break;
        }


    }

    private void updateModeSuppport() {
        if (_activeOrderReader.getValue() != null) {
            // INVISIBLE keeps the tab's space in the layout; leaving the extras mode when markups
            // are forbidden prevents showing a pane the state does not allow.
            if (_activeOrderReader.getValue().getState().isAllowMarkups())
                _extrasContainer.setVisibility(View.VISIBLE);
            else {
                _extrasContainer.setVisibility(View.INVISIBLE);
                if (_mode == VIEW_MODE_EXTRAS) switchMode(VIEW_MODE_MAIN);
            }
            // The tariff tab also needs a next tariff type to switch to; getNext() returning null
            // hides it.
            if (_activeOrderReader.getValue().getState().isAllowChangeTariffType() && _activeOrderReader.getValue().getTariffType().getNext() != null)
                _tariffContainer.setVisibility(View.VISIBLE);
            else {
                _tariffContainer.setVisibility(View.INVISIBLE);
                if (_mode == VIEW_MODE_TARIFF) switchMode(VIEW_MODE_MAIN);
            }
        } else {
            // With no order, any pane falls back to main and both tabs are hidden.
            if (_mode != VIEW_MODE_MAIN) switchMode(VIEW_MODE_MAIN);

            _extrasContainer.setVisibility(View.INVISIBLE);
            _tariffContainer.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void updateInfo() {
        if (_activeOrderReader == null) return;
        ActiveOrder order = _activeOrderReader.getValue();
        // Reset first so that, when there is no order, the saved id is 0.
        _orderId = 0;

        if (order != null) {
            _orderId = order.getId();
            // Buttons are rebuilt before the text fields, so they reflect the current
            // _callAvailable value.
            updateForState(order);

            // A missing pickup is shown as the curb text.
            if (order.getFrom() == null) _from.setText(R.string.order_curb);
            else _from.setText(order.getFrom().getName());
            // The string passed in is the fallback that formatToAddresses receives for a free
            // destination.
            _to.setText(order.formatToAddresses(getResources().getString(R.string.order_free)));
            if (order.getComment() == null || order.getComment().isEmpty())
                _comment.setText("");
            else
                _comment.setText(order.getComment());

            if (order.getClientName() == null || order.getClientName().isEmpty()) {
                _clientContainer.setVisibility(View.GONE);
            } else {
                _clientContainer.setVisibility(View.VISIBLE);
                _clientName.setText(order.getClientName());
            }
            if (order.getClientPhone() == null || order.getClientPhone().isEmpty()) {
                _clientPhoneContainer.setVisibility(View.GONE);
            } else {
                _clientPhoneContainer.setVisibility(View.VISIBLE);
                _clientPhone.setText(order.getClientPhone());
            }

            _tTariffType.setText(order.getTariffType().getNameRes());
            _extrasTotal.setText(String.format(getResources().getString(R.string.markup_price_format), order.getPrices().getMarkupCost()));
            _tTimeTotal.setText(OrderUtils.formatSecondsToDurationString(order.getPrices().getTime()));
            // Before OnSpot, with a known arrival time, the wait cell shows the time left until
            // arrival. Example: arrival 90 s ahead gives a Duration of 90000 ms, so 90.0 s is
            // formatted. Once arrival has passed, the value is negative.
            if (order.getState().isLess(OrderState.OnSpot) && order.hasArrivalTime()) {
                _tWaitTotalText.setText(R.string.order_wait_left);
                org.joda.time.Duration dur = new org.joda.time.Duration(DateTime.now(), order.getArrivalTime());

                _tWaitTotal.setText(OrderUtils.formatSecondsToDurationString(dur.getMillis() / 1000d));
            } else {
                _tWaitTotalText.setText(R.string.order_wait);
                _tWaitTotal.setText(OrderUtils.formatSecondsToDurationString(order.getPrices().getWaitTime()));
            }

            // The same cell shows pileup time or distance, depending on how the prices were
            // computed.
            if (order.getPrices().isByPileupTime()) {
                _tKmTotalText.setText(R.string.order_pileup);
                _tKmTotal.setText(OrderUtils.formatSecondsToDurationString(order.getPrices().getPileupTime()));
            } else {
                _tKmTotalText.setText(R.string.order_distance);
                // Distance is in metres, shown in km with two decimals in the default locale.
                // Example: 12345 m gives 12.35.
                _tKmTotal.setText(String.format("%.2f", order.getPrices().getDistance() / 1000d));//метры в км
            }

            if (order.getRate() != null)
                _tTariffName.setText(order.getRate().getName());
            else
                _tTariffName.setText("");
            // The discount is always formatted but shown only when non-zero. Example: 10 gives
            // -10%.
            _tDiscount.setVisibility(0 != order.getDiscount() ? View.VISIBLE : View.INVISIBLE);
            _tDiscount.setText(String.format("-%.0f%%", order.getDiscount()));
            _tPriceTotal.setText(String.format("%.1f", order.getPrice()));
            _tPayType.setText(order.isCashless() ? R.string.order_cashless : R.string.order_cash);

            // Route lengths and overlays are refreshed on every order change.
            updateRoutes();

            mapOId = _orderId;
            _lastState = order.getState();
            // Marker numbers are shown one-based. The pickup gets number 1 only while the state is
            // not past OnSpot and it has a location.
            List<AddressOverlayItem> items = new ArrayList<>();
            int num = 0;
            if (!order.getState().isGreat(OrderState.OnSpot) && order.getFrom() != null && !LocationUtils.isLocationEmpty(order.getFrom().getLocation())) {
                items.add(new AddressOverlayItem(order.getFrom(), num++, getActivity()));
            }
            // num advances for every drop-off, including those without a location, so a marker
            // number matches the address position. Example: pickup shown, drop-offs [A without
            // location, B] gives markers 1 and 3.
            for (GeoAddress adr : order.getTo()) {
                if (!LocationUtils.isLocationEmpty(adr.getLocation())) {
                    items.add(new AddressOverlayItem(adr, num, getActivity()));
                }
                num++;
            }

            // All old markers are dropped before adding, so removed addresses disappear.
            _overlay.removeAllItems();
            _overlay.addItems(items);
        }
        // Runs even with no order, so the tabs are hidden and the mode returns to main.
        updateModeSuppport();

    }

    private void showRoute(Route route, RouteOverlay routeOverlay, boolean showInfoWindow) {
        // Without a map or overlay nothing is drawn and the follow mode is not re-applied.
        if (_map == null || routeOverlay == null) return;
        try {
            // Cleared first, so an empty result or a failing setRoute leaves no stale route on the
            // map.
            routeOverlay.setRoute(null);
            if (route == null || route.size() == 0) return;

            try {
                routeOverlay.setRoute(route);
            } catch (Exception e) {
            }
        } finally {
            // Runs on every exit, including the early return, so the map re-zooms whenever a route
            // result arrives.
            updateFollowMode();
        }
    }

    private void updateForState(ActiveOrder order) {
        // States other than these four leave the buttons as they were.
        switch (order.getState()) {
            case Confirm:
                onConfirmState(order);
                break;
            case Left:
                onLeftState(order);
                break;
            case OnSpot:
                onSpotState(order);
                break;
            case Ride:
                onRideState(order);
                break;
            default:
                break;
        }
    }

    private void onRideState(ActiveOrder order) {
        // Horizontal layout: wait 0, call 1, next 2. Vertical layout: next 0, wait 1, call 2. The
        // wait button turns red while waiting.
        updateButton(_isHorozontal ? 0 : 1, order.isWaiting() ?
                        getResources().getString(R.string.order_wait_stop) :
                        getResources().getString(R.string.order_wait_start),
                true, true, true,
                order.isWaiting() ? ButtonStyles.Red : ButtonStyles.Yellow, new Runnable() {
                    @Override
                    public void run() {

                        // The order is read at click time, not captured, so the toggle acts on
                        // whatever order is current then.
                        if (_activeOrderReader.getValue() == null) return;
                        if (_activeOrderReader.getValue().isWaiting())
                            _activeOrderReader.getValue().stopWait();
                        else
                            _activeOrderReader.getValue().startWait();
                    }
                });

        // With a client, the call button opens a choice popup and passes false as onclick; without
        // a client it calls the operator directly.
        if (order.hasClient()) {
            updateButton(_isHorozontal ? 1 : 2, getResources().getString(R.string.order_call), true, _callAvailable, false, ButtonStyles.Yellow, new CallSelectRunnable());
        } else {
            updateButton(_isHorozontal ? 1 : 2, getResources().getString(R.string.order_operator), true, _callAvailable, true, ButtonStyles.Yellow, new CallOperatorRunnable());
        }

        // The caption is the command name of the next state.
        updateButton(_isHorozontal ? 2 : 0, getResources().getString(order.getState().getNext().getCommandNameRes()), true, true, true, ButtonStyles.Yellow, new Runnable() {
            @Override
            public void run() {
                Settings set = TaxiSoftApp.getApp(DepCurrentOrderView.this).getCompanySettings().getValue();
                // The finish confirmation is asked when there are no company settings or the main
                // click delay is 0; otherwise the state advances at once.
                if (set == null || set.getMainClickDelay() == 0) {
                    TaxiSoftApp.getApp(DepCurrentOrderView.this).addPopupView(new QuestionPopupView(
                            getResources().getString(R.string.order_confirmation),
                            getResources().getString(R.string.order_confirmation_finish),
                            getResources().getString(R.string.order_confirmation_yes),
                            getResources().getString(R.string.order_confirmation_no),
                            true)
                            .setListener(new QuestionPopupView.IQuestionPopupViewListener() {
                                @Override
                                public void onPositive() {
                                    nextState(0);
                                }

                                @Override
                                public void onNegative() {
                                }
                            }), false);
                } else
                    nextState(0);
            }
        });
        addCancel(3);
    }

    private void onLeftState(ActiveOrder order) {
        // The slot expression equals _isHorozontal ? 0 : 1. Horizontal: client 0, operator 1, next
        // 2. Vertical: next 0, client 1, operator 2.
        updateButton(!_isHorozontal ? 1 : 0, getResources().getString(R.string.order_call_client), true, _callAvailable, true, ButtonStyles.Yellow, new CallClientRunnable());
        updateButton(_isHorozontal ? 1 : 2, getResources().getString(R.string.order_call_operator), true, _callAvailable, true, ButtonStyles.Yellow, new CallOperatorRunnable());
        updateButton(_isHorozontal ? 2 : 0, getResources().getString(order.getState().getNext().getCommandNameRes()), true, true, true, ButtonStyles.Yellow, new Runnable() {
            @Override
            public void run() {
                nextState(0);
            }
        });
        addCancel(3);
    }

    private void onSpotState(ActiveOrder order) {
        // Same slot layout and wait toggle as the Ride state; here the next-state button advances
        // without a confirmation popup.
        updateButton(_isHorozontal ? 0 : 1, order.isWaiting() ?
                        getResources().getString(R.string.order_wait_stop) :
                        getResources().getString(R.string.order_wait_start),
                true, true, true,
                order.isWaiting() ? ButtonStyles.Red : ButtonStyles.Yellow, new Runnable() {
                    @Override
                    public void run() {
                        if (_activeOrderReader.getValue() == null) return;
                        if (_activeOrderReader.getValue().isWaiting())
                            _activeOrderReader.getValue().stopWait();
                        else
                            _activeOrderReader.getValue().startWait();
                    }
                });

        if (order.hasClient()) {
            updateButton(_isHorozontal ? 1 : 2, getResources().getString(R.string.order_call), true, _callAvailable, false, ButtonStyles.Yellow, new CallSelectRunnable());
        } else {
            updateButton(_isHorozontal ? 1 : 2, getResources().getString(R.string.order_call_operator), true, _callAvailable, true, ButtonStyles.Yellow, new CallOperatorRunnable());
        }

        updateButton(_isHorozontal ? 2 : 0, getResources().getString(order.getState().getNext().getCommandNameRes()), true, true, true, ButtonStyles.Yellow, new Runnable() {
            @Override
            public void run() {
                nextState(0);
            }
        });
        addCancel(3);
    }

    private void onConfirmState(ActiveOrder order) {
        // The arrival times come from the app, not from the order; the slot logic below assumes a
        // list is present.
        final List<ArrivalTime> times = TaxiSoftApp.getApp(this).getArrivalTimes().getValue();

        // the first two buttons show arrival times
        int shift = 2 - times.size();
        // shift = 2 - size. For 0 times both slots are hidden. For 1 time, slot 0 is hidden and
        // slot 1 shows times[0]. For 2 times, slots 0 and 1 show times[0] and times[1]. For 3 or
        // more, slot 0 shows times[0] and slot 1 opens a picker with the whole list.
        for (int i = 0; i < 2; i++) {
            if (shift > 0 && shift > i)
                updateButton(i, null, false, false, false, ButtonStyles.Yellow, null);
            else if (i == 1 && times.size() > 2)
                updateButton(i, getResources().getString(R.string.order_select_time), true, true, false, ButtonStyles.Yellow, new Runnable() {
                    @Override
                    public void run() {
                        TaxiSoftApp.getApp(DepCurrentOrderView.this).addPopupView(new SelectArrivalTimeView(times)
                                .setListener(new SelectView.IItemSelected<ArrivalTime>() {
                                    @Override
                                    public void itemSelected(ArrivalTime item) {
                                        // The selected arrival time's id is passed as the argument
                                        // of the state change.
                                        nextState(item.getId());
                                    }
                                }), false);
                    }
                });
            else {
                // A negative shift is treated as 0, so index i - shift stays within the list.
                // Example: size 1, i 1 gives index 0.
                final ArrivalTime time = times.get(i - (shift < 0 ? 0 : shift));
                updateButton(i, time.getName(), true, true, true, ButtonStyles.Yellow, new Runnable() {
                    @Override
                    public void run() {
                        nextState(time.getId());
                    }
                });
            }
        }

        if (order.hasClient()) {
            // In Confirm the call button sits in slot 2 in both layouts.
            updateButton(2, getResources().getString(R.string.order_call), true, _callAvailable, false, ButtonStyles.Yellow, new CallSelectRunnable());
        } else {
            updateButton(2, getResources().getString(R.string.order_call_operator), true, _callAvailable, true, ButtonStyles.Yellow, new CallOperatorRunnable());
        }

        addCancel(3);

    }

    class CallOperatorRunnable implements Runnable {
        @Override
        public void run() {
            // Blocking before the call disables the call buttons at once for the 3-second window.
            blockCallBtns();
            TaxiSoftApp.getApp(DepCurrentOrderView.this).callOperator();
        }
    }

    class CallClientRunnable implements Runnable {
        @Override
        public void run() {
            // Nothing happens, and the buttons stay enabled, if the order has vanished by click
            // time.
            ActiveOrder order = _activeOrderReader.getValue();
            if (order != null) {
                blockCallBtns();
                TaxiSoftApp.getApp(DepCurrentOrderView.this).callOrderClient(order);
            }
        }
    }

    class CallSelectRunnable implements Runnable {
        @Override
        public void run() {
            // The block is passed as a callback, so the buttons are disabled only when the popup
            // runs it.
            TaxiSoftApp.getApp(DepCurrentOrderView.this).addPopupView(new CallSelectPopup(new Runnable() {
                @Override
                public void run() {
                    blockCallBtns();
                }
            }), false);
        }
    }

    class CancelRunnable implements Runnable {
        @Override
        public void run() {
        }
    }

    private void nextState(int arg) {
        // The argument is 0 or the id of a chosen arrival time; it reads the current order at call
        // time.
        _activeOrderReader.getValue().nextState(arg);
    }

    private void updateButton(int idx, String caption, boolean visible, boolean enabled, boolean onclick, ButtonStyles buttonStyle, Runnable action) {
        // An index outside 0..3 is ignored without error.
        if (idx >= 0 && idx < _btns.length) {
            Button b = _btns[idx];
            b.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            b.setEnabled(enabled);
            b.setText(caption == null ? "" : caption);
            // The click listener set up in onCreateView runs this tag.
            b.setTag(action);
            // Hidden buttons get no style, so they keep the last style applied.
            if (visible) buttonStyle.apply(b);

            // onclick true passes 0 and false passes -1 to ClickBehavior.
            ClickBehavior.configureView(b, onclick ? 0 : -1);
        }
    }

    private void unblockCallBtns() {
        // Cancels a pending reset so it cannot fire later, for example after onStop.
        if (_resetCallBlock != null) {
            _resetCallBlock.cancel();
            _resetCallBlock = null;
        }
        _callAvailable = true;
        // Rebuilds the buttons so they take the restored enabled state.
        updateInfo();
    }

    private void blockCallBtns() {
        _callAvailable = false;
        // Re-renders at once so the call buttons show as disabled.
        updateInfo();
        // After 3000 ms on the UI thread, the buttons are re-enabled through unblockCallBtns.
        _resetCallBlock = new DelayedTask<>(3000);
        _resetCallBlock.NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> previous) throws Exception {
                unblockCallBtns();
                return null;
            }
        });
    }

    @Override
    public void afterInit() {
        // Starts empty and is filled by updateInfo. A tap opens the address info popup and
        // consumes the event; a long press returns false so it is not consumed.
        _overlay = new ItemizedIconOverlay<>(getActivity(), new ArrayList<AddressOverlayItem>(0),
                new ItemizedIconOverlay.OnItemGestureListener<AddressOverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, AddressOverlayItem item) {
                        TaxiSoftApp.getApp(DepCurrentOrderView.this).addPopupView(new AddressInfoPopupView(item._address));
                        return true; // We 'handled' this event.
                    }

                    @Override
                    public boolean onItemLongPress(int index, AddressOverlayItem item) {
                        return false;
                    }
                });
        _map.addOverlay(_overlay);
        _map.addOverlay(_clientRoute);
        _map.addOverlay(_rideRoute);

        // Re-renders now that the marker overlay exists.
        updateInfo();
    }

    @Override
    public int getViewMode() {
        return -1;
    }

    class OnOrderChangedRunnable extends TaskRunnable<TaskResult<ActiveOrder>, Void> {
        @Override
        protected Void run(TaskResult<ActiveOrder> previous) throws Exception {
            // Every change of the current order re-renders the whole view on the UI thread.
            updateInfo();
            return null;
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    class AddressOverlayItem extends OverlayItem {
        private final GeoAddress _address;

        public AddressOverlayItem(GeoAddress address, int num, Context context) {
            // The title is the one-based number and the snippet is empty; the address must have a
            // location, which updateInfo checks first.
            super("" + (num + 1), "", new GeoPoint(address.getLocation().getLatitude(), address.getLocation().getLongitude()));
            _address = address;
            setMarker(makeMarker("" + (num + 1), context));
        }

        public GeoAddress getAddress() {
            return _address;
        }

        @SuppressLint("DefaultLocale")
        private Drawable makeMarker(String text, Context context) {

            // The marker bitmap is decoded per item and copied onto a new bitmap of the same size
            // and config, so the number can be drawn over it.
            Bitmap markerSrc = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_adr);
            Bitmap result = Bitmap.createBitmap(markerSrc.getWidth(), markerSrc.getHeight(), markerSrc.getConfig());
            Canvas canvas = new Canvas(result);
            Paint painter = new Paint();

            painter.setAntiAlias(true);
            painter.setStrokeWidth(1);

            painter.setStyle(Paint.Style.FILL_AND_STROKE);
            painter.setColor(Color.BLACK);
            painter.setTextAlign(Paint.Align.CENTER);
            painter.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.marter_text_size));

            canvas.drawBitmap(markerSrc, 0f, 0f, painter);
            // Integer division centres the text horizontally, with the baseline 4 px above the
            // middle. Example: a 48x64 bitmap gives x 24, baseline 28.
            canvas.drawText(text, markerSrc.getWidth() / 2, markerSrc.getHeight() / 2 - 4, painter);

            return new BitmapDrawable(context.getResources(), result);
        }
    }

    private void updateRouteLengths(ActiveOrder order) {
        // After OnSpot the client route length is shown, before it the ride route; a dash marks a
        // route not yet loaded, and lengths are metres shown in km.
        if (order.getState().isGreat(OrderState.OnSpot)) {
            _tPathText.setText(R.string.clientRouteName);
            Route route = _clientRoute.getRoute();
            if (route == null) {
                _tPath.setText("-");
                return;
            }
            _tPath.setText(String.format("%.2f", (double) route.distance() / 1000d));
        } else {
            _tPathText.setText(R.string.rideRouteName);
            Route route = _rideRoute.getRoute();
            if (route == null) {
                _tPath.setText("-");
                return;
            }
            _tPath.setText(String.format("%.2f", (double) route.distance() / 1000d));
        }
    }

    private void updateRoutes() {
        // Reads the order from the app directly, so it also works when called from route
        // callbacks.
        ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
        if (order == null) return;
        // Lengths reflect the overlays as they are before this call changes them.
        updateRouteLengths(order);
        Location myLocation = TaxiSoftApp.getApp(this).getCurrentLocation();
        RouteOverlay routeOverlay;
        // The driver's position, when known, is the first point of the current route.
        List<Location> locs = new ArrayList<>();
        if (!LocationUtils.isLocationEmpty(myLocation))
            locs.add(myLocation);
        // After OnSpot the ride route is dropped, and the current route runs from the driver
        // through every located drop-off.
        if (order.getState().isGreat(OrderState.OnSpot)) {
            _rideRoute.setRoute(null);
            routeOverlay = _clientRoute;

            for (GeoAddress addr : order.getTo()) {
                if (!LocationUtils.isLocationEmpty(addr.getLocation())) {
                    locs.add(addr.getLocation());
                }
            }
        } else {
            // Before the ride, the current route runs from the driver to the pickup.
            routeOverlay = _rideRoute;
            if (order.getFrom() != null && !LocationUtils.isLocationEmpty(order.getFrom().getLocation()))
                locs.add(order.getFrom().getLocation());

            // Before the ride, the client route from pickup through drop-offs is also requested,
            // once while none is shown and none is pending.
            if (_clientRoute.getRoute() == null && _loadClientRoute == null) {
                List<Location> waypoints = new ArrayList<>();
                if (order.getFrom() != null && !LocationUtils.isLocationEmpty(order.getFrom().getLocation()))
                    waypoints.add(order.getFrom().getLocation());
                for (GeoAddress addr : order.getTo()) {
                    if (!LocationUtils.isLocationEmpty(addr.getLocation())) {
                        waypoints.add(addr.getLocation());
                    }
                }
                // At least two located points are needed. Example: a pickup with no drop-off
                // locations gives one point and no request.
                if (waypoints.size() > 1)
                    _loadClientRoute = TaxiSoftApp.getApp(this).buildRoute(waypoints.toArray(new Location[waypoints.size()])).NextOnUI(new TaskRunnable<TaskResult<Route>, Route>() {
                        @Override
                        protected Route run(TaskResult<Route> previous) throws Exception {
                            // On completion the handle is cleared, so a later update can start a
                            // new request if this one produced nothing. updateRoutes runs again
                            // only after a successful load.
                            if (previous.isComplete())
                                showRoute(previous.getResult(), _clientRoute, false);
                            _loadClientRoute = null;
                            if (_clientRoute.getRoute() != null)
                                updateRoutes();
                            return null;
                        }
                    });
            }
        }

        // With no position or fewer than two points, the current overlay is cleared. Example: a
        // pickup without a location leaves locs as just the driver.
        if (myLocation == null || locs.size() < 2) {
            routeOverlay.setRoute(null);
        } else {
            Route route = routeOverlay.getRoute();
            // A new request starts only if none is pending; its callback draws on the overlay
            // chosen for this call.
            if (route == null) {
                if (_loadCurrentRoute == null)
                    _loadCurrentRoute = TaxiSoftApp.getApp(this).buildRoute(locs.toArray(new Location[locs.size()])).NextOnUI(new TaskRunnable<TaskResult<Route>, Route>() {
                        @Override
                        protected Route run(TaskResult<Route> previous) throws Exception {
                            if (previous.isComplete())
                                showRoute(previous.getResult(), routeOverlay, false);
                            _loadCurrentRoute = null;
                            // After a successful load, the next pass goes to the RouteUpdater
                            // branch below.
                            if (routeOverlay.getRoute() != null)
                                updateRoutes();
                            return null;
                        }
                    });
            } else {
                // If RouteUpdater.update returns false, the route is dropped and recomputed; the
                // recursive call takes the request branch, which starts a new load and does not
                // recurse again.
                if (!RouteUpdater.update(myLocation, route)) {
                    routeOverlay.setRoute(null);
                    updateRoutes();
                }
            }
        }
    }

    @Override
    public boolean onClick(IGeoPoint point) {
        // Map taps are not consumed.
        return false;
    }

    @Override
    public void onTrackingClick() {
        nextFollowMode();
    }

    private void nextFollowMode() {
        // 4 wraps to 1.
        _followMode++;
        if (_followMode > FOLLOW_MODE_LAST) _followMode = FOLLOW_MODE_FIRST;
        switch (_followMode) {
            case FOLLOW_MODE_ME:
            case FOLLOW_MODE_CLIENT_ROUTE:
                break;
            // Both route modes are skipped when there is no order or the order is past OnSpot.
            // Example: after OnSpot, from mode 4 the cycle skips 1 and 2 and lands on 3. Recursion
            // ends because modes 3 and 4 are always accepted.
            case FOLLOW_MODE_ALL_ROUTES:
            case FOLLOW_MODE_RIDE_ROUTE:
                ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
                if (order == null) {
                    // The recursive call already applies the mode, so returning avoids applying it
                    // twice.
                    nextFollowMode();
                    return;
                }
                if (order.getState().isGreat(OrderState.OnSpot)) {
                    nextFollowMode();
                    return;
                }
                break;
            default:
                nextFollowMode();
                break;

        }
        updateFollowMode();
    }

    private void addCancel(int position) {
    }

    private void updateFollowMode() {
        // Each mode sets the tracking icon and whether the map follows the driver; the route modes
        // zoom only when a route is present.
        BoundingBoxE6 bb = null;

        switch (_followMode) {
            case FOLLOW_MODE_ALL_ROUTES:
                _map.setTrackingIcon(R.drawable.fam_show_path_driver_to_pickup);
                _map.disableFollowSelfLocation();
                // The ride and client route boxes are merged, and the map zooms only when the
                // merge gives a box.
                if (_rideRoute != null && _rideRoute.getRoute() != null) bb = _rideRoute.boundingBox();
                BoundingBoxE6 clb = null;
                if (_clientRoute != null && _clientRoute.getRoute() != null) clb = _clientRoute.boundingBox();
                bb = BoundingBoxE6Ext.merge(bb, clb);
                if (bb != null)
                    _map.zoomToBoundingBox(bb);
                break;
            case FOLLOW_MODE_CLIENT_ROUTE:
                _map.setTrackingIcon(R.drawable.fam_switch_locate);
                _map.disableFollowSelfLocation();
                if (_clientRoute != null && _clientRoute.getRoute() != null)
                    _map.zoomToBoundingBox(_clientRoute.boundingBox());
                break;
            case FOLLOW_MODE_ME:
                _map.setTrackingIcon(R.drawable.fam_show_all_path);
                // Following the driver replaces zooming to routes.
                _map.enableFollowSelfLocation();
                break;

            case FOLLOW_MODE_RIDE_ROUTE:
                _map.setTrackingIcon(R.drawable.fam_show_path_pickup_to_dropoff);
                _map.disableFollowSelfLocation();
                if (_rideRoute != null && _rideRoute.getRoute() != null)
                    _map.zoomToBoundingBox(_rideRoute.boundingBox());
                break;

            default:
                // An out-of-range mode moves on through nextFollowMode, which wraps it into 1..4.
                nextFollowMode();

                break;
        }
    }

}
