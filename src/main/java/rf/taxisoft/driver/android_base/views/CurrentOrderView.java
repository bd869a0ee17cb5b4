/*
 * Shows the driver's current order in a single screen: text panels filled from the active order,
 * an action menu whose items depend on the order state, and a Google map with numbered address
 * markers, a client marker and up to three route lines. Subscriptions made in onStart re-run
 * updateInfo whenever the current order changes and updateRoutes whenever the location changes; a
 * one-second interval started in onResume refreshes the timer panel. onStop and onPause cancel
 * these subscriptions, the timer and any route requests still in flight. updateInfo is the central
 * refresh: it rebuilds the menu and panel visibility only when the order's id, state or waiting
 * flag changed, then refills the panels, requests or adjusts routes, reconciles markers and places
 * the client marker. A tracking button cycles a follow mode that decides which loaded route the
 * camera zooms to, and every route that finishes loading re-applies that zoom.
 */
package rf.taxisoft.driver.android_base.views;

import android.location.Location;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.ActionMenu2;
import rf.taxisoft.driver.android_base.controls.AddressMarker;
import rf.taxisoft.driver.android_base.controls.BaseGoogleMapView;
import rf.taxisoft.driver.android_base.controls.BaseMapView2;
import rf.taxisoft.driver.android_base.controls.ClientMarker;
import rf.taxisoft.driver.android_base.controls.CollapseButton;
import rf.taxisoft.driver.android_base.controls.MapRoute;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.net.commands.ArrivalTimeResponse;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;
import rf.taxisoft.driver.android_base.utils.RouteUpdater;
import rf.taxisoft.driver.android_base.views.parts.OrderPartClient;
import rf.taxisoft.driver.android_base.views.parts.OrderPartComment;
import rf.taxisoft.driver.android_base.views.parts.OrderPartMarkup;
import rf.taxisoft.driver.android_base.views.parts.OrderPartPrice;
import rf.taxisoft.driver.android_base.views.parts.OrderPartPricePromo;
import rf.taxisoft.driver.android_base.views.parts.OrderPartRoute;
import rf.taxisoft.driver.android_base.views.parts.OrderPartTimeDist;
import rf.taxisoft.driver.android_base.views.parts.OrderPartTimer;
import rf.taxisoft.driver.android_base.views.parts.OrderPartTypes;

/**
 * Fragment for the active order; receives map callbacks (readiness, tracking button, external
 * navigator) and action-menu clicks, and reads the order from the application object each time
 * instead of keeping its own copy.
 */
public class CurrentOrderView extends INavigationItem implements BaseGoogleMapView.OnMapListener,
        ActionMenu2.OnMenuItemClickListener {
    private static final Logger logger = Logger.getForCurrentClass();
    /**
     * Bundle key under which the shown order id is saved and restored.
     */
    private static final String STATE_KEY_ORDERID = "STATE_KEY_ORDERID";
    /**
     * Id of the order last passed to updateInfo, or 0 when there was none; updateInfo overwrites
     * any restored value on its next run.
     */
    private int _orderId = 0;
    private TaxiSoftApp _app;
    private View _root;
    private ActionMenu2 _menu;
    private OrderPartRoute _routePart;
    private OrderPartPrice _pricePart;
    private OrderPartTypes _typesPart;
    private OrderPartMarkup _markupsPart;
    private OrderPartClient _clientPart;
    private OrderPartTimeDist _timeDistPart;
    private OrderPartComment _commentPart;
    private OrderPartTimer _timerPart;
    private OrderPartPricePromo _pricePromoPart;
    /**
     * Rebuilt in every onStart, so its fingerprint starts empty and the first updateInfo after a
     * start always rebuilds the menu and state-dependent visibility.
     */
    private ShortState _shortState;
    private CollapseButton _collapse;
    /**
     * Exists only between onResume and onPause.
     */
    private IntervalTask _updateTimer;
    /**
     * Selects which route the camera fits; changed only by nextFollowMode and read by
     * updateFollowMode.
     */
    private int _followMode = FOLLOW_MODE_FIRST;
    private BaseGoogleMapView _map;
    private MapRoute _clientRoute;
    private MapRoute _rideRoute;
    private MapRoute _dropoffRoute;

    /**
     * Follow modes cycle 1, 2, 3, 4 and back to 1; ALL_ROUTES shares the value 1 with FIRST, and
     * FOLLOW_MODE_ME is always skipped by nextFollowMode.
     */
    private static final int FOLLOW_MODE_FIRST = 1;
    private static final int FOLLOW_MODE_ALL_ROUTES = FOLLOW_MODE_FIRST;
    private static final int FOLLOW_MODE_RIDE_ROUTE = 2;
    private static final int FOLLOW_MODE_CLIENT_ROUTE = 3;
    private static final int FOLLOW_MODE_ME = 4;
    private static final int FOLLOW_MODE_LAST = FOLLOW_MODE_ME;

    /**
     * Markers in drawing order: an optional start marker, then one per destination with a known
     * location; checkMarkers relies on this order when comparing with the order's addresses.
     */
    private List<AddressMarker> _markers = new ArrayList<>();
    /**
     * Non-null only while the order state has a client location and the map was ready when
     * updateClientLocation ran.
     */
    private ClientMarker _clientMarker;

    /**
     * Set while an arrival-time result is being handled, so a second result arriving in that
     * window is ignored; cleared after advancing directly or when the time dialog is dismissed.
     */
    private boolean _waitTime = false;
    /**
     * Non-null from the moment a state transition is sent until it completes; the automatic
     * onSelectTime(true) path refuses to start while it is set.
     */
    private ITask<Void> _nextStateTask = null; // отслеживание выполнения nextState()

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because most later callbacks, from onResume to the route callbacks, go
        // through it.
        _app = TaxiSoftApp.getApp(this);
        logger.debug("CurrentOrder onCreateView");
        View v = inflater.inflate(R.layout.current_order_view, null);
        init(v);
        _root = v;
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        _shortState = new ShortState();
        // The handle is kept so onStop can cancel it; each emitted order refreshes the whole
        // screen on the UI thread.
        _onCurrentOrderChanged = TaxiSoftApp.getApp(this).getCurrentOrder().getEvent().NextOnUI(new TaskRunnable<TaskResult<ActiveOrder>, Void>() {
            @Override
            protected Void run(TaskResult<ActiveOrder> value) throws Exception {
                updateInfo();
                return null;
            }
        });
        
        // Only completed location results trigger a route refresh; failed or pending ones are
        // ignored.
        _locationHandler = TaxiSoftApp.getApp(this).getLocationService().getAnyQualityLocationChangedEvent()
            .NextOnUI(new TaskRunnable<TaskResult<Location>, Void>() {
                @Override
                protected Void run(TaskResult<Location> value) throws Exception {
                    if (value.isComplete()) {
                        updateRoutes();
                        
                    }
                    return null;
                }
            });
            
        // Refreshes once immediately so the screen is filled even if no order event fires after
        // the subscription.
        updateInfo();
    }

    private ITask<Void> _onCurrentOrderChanged;
    private ITask<Void> _locationHandler;

    @Override
    public void onStop() {
        super.onStop();
        // Handles are nulled after cancelling so a repeated onStop does nothing and onStart can
        // subscribe afresh.
        if (_onCurrentOrderChanged != null) {
            _onCurrentOrderChanged.cancel();
            _onCurrentOrderChanged = null;
        }
        if (_locationHandler != null) {
            _locationHandler.cancel();
            _locationHandler = null;
        }
        // The client marker is removed here and rebuilt by the next updateClientLocation after
        // restart.
        clearClientLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        _app.overlay().show(false);
        // The collapse button is created lazily on the first resume and then reused as the title
        // view.
        TaxiSoftApp.getApp(this).getMainNavigationController().setTitleView(this, getCollapseButton());
        // A 1000 ms interval drives updateTimer on the UI thread; a new interval is created on
        // each resume and cancelled in onPause.
        _updateTimer = new IntervalTask(1000L);
        _updateTimer.NextOnUI(new TaskRunnable() {
            @Override
            protected Object run(Object value) throws Exception {
                updateTimer();
                return null;
            }
        });
        
    }

    @Override
    public void onPause() {
        super.onPause();
        _app.overlay().hide();
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimer = null;
        }
        
        
        // Route requests are cancelled and their fields nulled, because updateRoutes starts a new
        // request only when the matching field is null.
        if (_loadClientRoute != null) {
            _loadClientRoute.cancel();
            _loadClientRoute = null;
        }
        if (_loadCurrentRoute != null) {
            _loadCurrentRoute.cancel();
            _loadCurrentRoute = null;
        }
        if (_loadDropoffRoute != null) {
            _loadDropoffRoute.cancel();
            _loadDropoffRoute = null;
        }
        clearClientLocation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // Only the order id is persisted; everything else is rebuilt from the application's
        // current order.
        outState.putInt(STATE_KEY_ORDERID, _orderId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key restores 0, the same value used for no order.
            _orderId = savedInstanceState.getInt(STATE_KEY_ORDERID, 0);
        }
    }

    /**
     * Each constant's ordinal is used as the menu item id in updateForState and mapped back in
     * onMenuItemClick, so both sides stay consistent as long as ids come from this enum.
     */
    private enum Menu {
        Cancel, SelectTime, NextState, ContactClient, OrderSettings, Wait
    }


    
    public void onMenuItemClick(ActionMenu2 menu, int item) {
        // The menu is closed before anything else, even when no order is present and the click is
        // ignored.
        _menu.close();
        ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
        if (order == null) {
            return;
        }
        // The item id must be a valid ordinal; any other id would throw an
        // ArrayIndexOutOfBoundsException here.
        Menu e = Menu.values()[item];
        switch (e) {
            case Cancel:
                onCancel();
                return;
            case SelectTime:
                // The manual path passes false, so it is not blocked by a state transition already
                // in flight.
                onSelectTime(false);
                return;
            case NextState:
                // The menu path advances the state with 0 minutes instead of fetching an arrival
                // estimate.
                nextState(0);
                return;
            case ContactClient:
                callClient();
                return;
            case OrderSettings:
                this._app.addPopupView(new OrderInfoPopup(this._app.getCurrentOrder().getValue()));
                return;
            case Wait:
                // Toggles waiting; because the waiting flag is part of the ShortState fingerprint,
                // the next updateInfo rebuilds the menu with the opposite Wait label.
                if (order.isWaiting())
                    order.stopWait();
                else
                    order.startWait();
                return;
        }
    }

    public void OnMenuState(boolean opened) {
    }


    @Override
    public boolean handleBack() {
        return false;
    }

    public boolean onClick() {
        // Collapses the panel when it is expanded and does nothing when already collapsed; false
        // is returned either way.
        if (!this.isCollapsed()){
            this.toggleCollapse();
            return false;
        }
        return false;
    }

    @Override
    public void onMarkerClick(MapPin marker) {
    }

    @Override
    public void afterInit() {
        // Called once the map is ready: each route gets its own map line, then updateInfo draws
        // the markers and client marker that were skipped while the map was not ready.
        _clientRoute.init(_map.addLine(), null);
        _rideRoute.init(_map.addLine(), null);
        _dropoffRoute.init(_map.addLine(), null);
        updateInfo();
    }

    @Override
    public void onTrackingClick() {
        // Each press of the tracking button advances to the next usable follow mode.
        nextFollowMode();        
    }

    @Override
    public void onExternalNavigatorClick() {
        this._app.runExternalNavigator(this._app.getCurrentOrder().getValue());
    }

    private void init(View v) {
        // All panels are built over the same inflated root; their open and call buttons start
        // hidden until updateForState shows them for the current state.
        _menu = (ActionMenu2)v.findViewById(R.id.fam);
        _routePart = new OrderPartRoute(v);
        _pricePart = new OrderPartPrice(v);
        _typesPart = new OrderPartTypes(v);
        _markupsPart = new OrderPartMarkup(v);
        _clientPart = new OrderPartClient(v);
        _timeDistPart = new OrderPartTimeDist(v);
        _commentPart = new OrderPartComment(v);
        _timerPart = new OrderPartTimer(v);
        _pricePromoPart = new OrderPartPricePromo(v);
        _routePart.setOpenVisible(false);
        _markupsPart.setOpenVisible(false);

        _clientPart.setCallVisible(false);

        _menu.setOnMenuItemClickListener(this);

        _routePart.setOpenClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderAddressesPopup ropup = new OrderAddressesPopup(_app.getCurrentOrder().getValue(), _app.getCurrentOrder().getValue().getState().isGreatOrEquals(OrderState.Ride));
                _app.addPopupView(ropup);
            }
        });

        _markupsPart.setOpenClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _app.getMainNavigationController().showCurrentOrderMarkups();
            }
        });

        _clientPart.setCallClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callClient();
            }
        });

        // Tapping the info block toggles between the full and the collapsed panel layout.
        v.findViewById(R.id.order_info_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCollapse();
            }
        });
        
        // Each route gets its own line colour: the client route links pickup and destinations, the
        // ride route leads the driver to pickup, and the dropoff route leads to the first
        // destination during the ride.
        this._clientRoute = new MapRoute(0xFFFFD400);
        this._rideRoute = new MapRoute(0xFF091143);
        this._dropoffRoute = new MapRoute(0xFFDAFC04);
        
        initMap();
    }

    private void initMap(){
        // An existing child map fragment is reused so that re-creating the view does not stack a
        // second map; otherwise a new one is created and committed.
        Fragment frg = getChildFragmentManager().findFragmentById(R.id.frg_current_order_view_map);
        if (frg != null && frg instanceof BaseMapView2){
            this._map = (BaseGoogleMapView)frg;
        }
        else {
            this._map = new BaseGoogleMapView();
            getChildFragmentManager().beginTransaction().replace(R.id.frg_current_order_view_map, this._map).commit();
        }

        // The listener is set on both paths so afterInit and the tracking callbacks reach this
        // view.
        this._map.setMapListener(this);

    }

    private CollapseButton getCollapseButton() {
        // Built only once; toggleCollapse uses _collapse directly and therefore depends on this
        // having run in onResume.
        if (_collapse == null) {
            _collapse = CollapseButton.make(getActivity());
            _collapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCollapse();
                }
            });
        }
        return _collapse;
    }

    private boolean _isCollapsed = false;

    private boolean isCollapsed() {
        return _isCollapsed;
    }

    private void toggleCollapse() {
        if (!isCollapsed()) {
            _collapse.setDown();
            _isCollapsed = true;
        } else {
            _collapse.setUp();
            _isCollapsed = false;
        }
        // Reapplies visibility for the new collapse state; the collapsed branch reads the order
        // state, so a current order must exist there.
        applyCollapse(_app.getCurrentOrder().getValue());
    }

    private void applyCollapse(ActiveOrder order) {
        if (isCollapsed()) {
            _clientPart.setVisible(false);
            // When collapsed, the markups and route panels stay visible only from the Ride state
            // onward; the expanded branch shows every panel without looking at the order.
            _markupsPart.setVisible(order.getState().isGreatOrEquals(OrderState.Ride));
            _timeDistPart.setVisible(false);
            _routePart.setVisible(order.getState().isGreatOrEquals(OrderState.Ride));
            _typesPart.setRateVisible(false);
            _typesPart.setTimeVisible(false);
            _pricePart.setTariffVisible(false);
        } else {
            _clientPart.setVisible(true);
            _markupsPart.setVisible(true);
            _timeDistPart.setVisible(true);
            _routePart.setVisible(true);
            _typesPart.setRateVisible(true);
            _typesPart.setTimeVisible(true);
            _pricePart.setTariffVisible(true);
        }
    }


    /**
     * Fingerprint of the order's id, state and waiting flag, letting updateForState skip
     * rebuilding the menu when none of them changed.
     */
    private class ShortState {
        private OrderState _state = null;
        private int _hash;
        private boolean _stateChanged;

        public boolean isStateChanged() {
            return _stateChanged;
        }

        /**
         * Compares with previous value and replaces it
         * 
         * @return true if nothing changed
         */
        public boolean compareAndUpdate(ActiveOrder order) {
            // A hash of 0 marks the first call, so the first order always counts as changed; if a
            // real order happened to hash to 0, the next call would simply rebuild again.
            if (_hash == 0) {
                update(order);
                return false;
            }
            int hash = hash(order);
            if (_hash == hash)
                return true;
            update(order);
            return false;
        }

        private int hash(ActiveOrder order){
            // Example: id 10 with waiting on gives 310 plus the state's hashCode plus 1; switching
            // waiting off lowers the value by 1 and so counts as a change.
            return order.getId() * 31 + order.getState().hashCode() + (order.isWaiting() ? 1 : 0);
        }

        private void update(ActiveOrder order) {
            _hash = hash(order);
            _stateChanged = order.getState() != _state;
        }
    }


    private void updateInfo() {
        ActiveOrder order = _app.getCurrentOrder().getValue();

        // Reset first so the field stays 0 when there is no current order.
        _orderId = 0;

        if (order == null) {
            return;
        }

        _orderId = order.getId();

        // State-dependent menu and visibility are settled before the panels are filled.
        updateForState(order);

        _pricePart.fill(order);
        _routePart.fill(order);
        _typesPart.fill(order);
        _pricePromoPart.fill(order);
        
        // Distance starts as a placeholder; updateRoutes calls updateRouteLengths, which replaces
        // it once the matching route is loaded.
        _timeDistPart.setDist("...", "");

        // Time before and after the ride are summed and divided by 1000 before formatting; for
        // example 90000 plus 30000 gives 120.0.
        OrderUtils.Tuple<String, String> time =
                OrderUtils.formatedDuration((order.getPrices().getTotalTimeAfterRide() + order.getPrices().getTotalTimeBeforeRide()) / 1000d,
                        getResources());

        _timeDistPart.setTime(time.get1(), time.get2());

        if (order.hasClient()) {
            _clientPart.setAvailable(true);
            _clientPart.setName(order.getClientName());
        } else {
            _clientPart.setAvailable(false);
        }

        // The avatar is set whether or not the order has a client.
        _clientPart.setAvatar(order.getAvatar());

        _commentPart.setComment(order.getComment());

        _markupsPart.setMarkups(OrderUtils.formatMarkups(order, getResources()));

        
        // Routes first, then markers, then the client marker; the last two draw nothing while the
        // map is not ready and are retried by afterInit.
        updateRoutes();
        
        checkMarkers(order);
        
        updateClientLocation(order);
    }

    private void updateTimer() {
        ActiveOrder order = _app.getCurrentOrder().getValue();
        if (order == null)
            return;

        int sec;

        // Only Left, OnSpot and Ride drive the timer; every other state leaves the panel
        // untouched.
        switch (order.getState()) {
            case Left:
                DateTime currentTime = DateTime.now();
                // The period runs from the arrival time to now, so it is negative while the
                // arrival is still ahead.
                Period diff = new Period(order.getArrivalTime(), currentTime);
                // Flattened to seconds; for example 0 days, 1 hour, 2 minutes and 5 seconds give
                // ((0 + 1) * 60 + 2) * 60 + 5 = 3725.
                sec =
                        (((diff.getDays() * 24 + diff.getHours()) * 60)
                                + diff.getMinutes()) * 60
                                + diff.getSeconds();
                // The absolute value shows a countdown before the arrival time and elapsed
                // overtime after it; the second argument is true only once now is past the arrival
                // time.
                sec = Math.abs(sec);
                _timerPart.setValue(OrderUtils.formatSecondsToDurationString(sec),
                        currentTime.isAfter(order.getArrivalTime()));
                break;
            case OnSpot:
                double time = order.getPrices().getWaitBeforeRide();
                // The wait is shown as an absolute value, and the flag is true only while the wait
                // is positive.
                _timerPart.setValue(OrderUtils.formatSecondsToDurationString(Math.abs(time)), time > 0);
                break;
            case Ride:
                String value = OrderUtils.formatSecondsToDurationString(order.getPrices().getWaitTime());
                _timerPart.setValue(value, false);
                // While waiting, the title is rewritten each second with the running wait time;
                // when not waiting, the title set by updateForState stays.
                if (order.isWaiting()) {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append(getString(R.string.current_order_ride)).append(" ");
                    int l = sb.length();
                    sb.append(getString(R.string.current_order_waiting)).append(" ").append(value);
                    // The span starts after the ride word, so only the waiting word and the time
                    // are coloured.
                    sb.setSpan(new ForegroundColorSpan(0xFFFF9C64), l, sb.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    _app.getMainNavigationController().setTitle(this, sb);
                }
                break;
            default:
                return;
        }
    }

    private void checkMarkers(ActiveOrder order){
        // An empty list means nothing was drawn yet. It is built only when the order has a pickup
        // or a destination.
        if (_markers == null || _markers.size() == 0){
            // Буквально только добавили заказ
            if (order.getFrom() != null || !order.getTo().isEmpty()){
                updateMarkers(order);
                return;
            }
            return;
        }

        // Walks the existing markers in step with the expected addresses; any difference in count
        // or any address that is not the same object triggers a full rebuild.
        Iterator<AddressMarker> iter = _markers.iterator();

        // на начало поездки не отображаем начальную точку
        if (!order.getState().isGreat(OrderState.OnSpot) && order.getFrom() != null
                && !LocationUtils.isLocationEmpty(order.getFrom().getLocation())){
            if (!iter.hasNext() || iter.next().address() != order.getFrom()){
                updateMarkers(order);
                return;
            }
        }

        if (!order.isHiddenDestination()) {
            for (GeoAddress addr : order.getTo()) {
                if (LocationUtils.isLocationEmpty(addr.getLocation()))
                    continue;
                // Compared by reference: if a destination is replaced by a new GeoAddress object
                // at the same place, its marker is still rebuilt.
                if (!iter.hasNext() || iter.next().address() != addr) {
                    updateMarkers(order);
                    return;
                }
            }
        }

        // Markers left over mean an address disappeared, for example the start point once the
        // state passes OnSpot.
        if (iter.hasNext()) {
            updateMarkers(order);
        }
    }

    private void updateMarkers(ActiveOrder order) {
        // Markers are cleared before the readiness check, so while the map is not ready the list
        // stays empty and the next checkMarkers tries again.
        cleanMarkers();
        // Labels are numbered 1, 2, 3 over drawn markers only; for a pickup plus destinations [A
        // without location, B], the pickup gets 1 and B gets 2.
        int counter = 1;
        if (_map == null || !_map.isReady())
            return;
        // на начало поездки не отображаем начальную точку
        if (!order.getState().isGreat(OrderState.OnSpot) && order.getFrom() != null
                && !LocationUtils.isLocationEmpty(order.getFrom().getLocation())) {
            _markers.add(new AddressMarker(
                order.getFrom(),
                _map.createMarker((order.getFrom().getLocation())),
                Integer.toString(counter++),
                AddressMarker.AddressMarkerType.Start));
        }

        if (!order.isHiddenDestination()) {
            List<GeoAddress> destList = order.getTo();
            for (int i = 0; i < destList.size(); ++i) {
                GeoAddress addr = destList.get(i);
                // The Finish type is chosen by position in the full list, so when the last
                // destination has no location no marker is drawn as Finish.
                AddressMarker.AddressMarkerType markerType = i == destList.size() - 1 ?
                        AddressMarker.AddressMarkerType.Finish
                        : AddressMarker.AddressMarkerType.Checkpoint;

                if (!LocationUtils.isLocationEmpty(addr.getLocation())) {
                    _markers.add(new AddressMarker(
                        addr,
                        _map.createMarker((addr.getLocation())),
                        Integer.toString(counter++),
                        markerType));
                }
            }
        }
    }
    
    private void cleanMarkers(){
        if (_markers == null || _markers.size() == 0)
            return;
        // Each marker is removed from the map before the list is emptied.
        for (AddressMarker m : _markers) {
            m.clear();
        }
        _markers.clear();

    }
    
    private void updateClientLocation(ActiveOrder order) {
        // The marker is created once and then kept on later calls; states without a client
        // location remove it.
        if (order.getState().hasClientLocation()){
            if (_clientMarker == null && (_map != null && _map.isReady())){
                _clientMarker = new ClientMarker(_map.createMarker(null), order);
            }
        }
        else {
            clearClientLocation();
        }
    }
    
    private void clearClientLocation(){
        if (_clientMarker != null) {
            _clientMarker.clear();
            _clientMarker = null;
        }
    }

    private void updateForState(ActiveOrder order) {
        // Returns when the id, state and waiting flag are unchanged, so the menu is rebuilt only
        // on those changes.
        if (_shortState.compareAndUpdate(order)) {
            return;
        }

        _orderId = order.getId();

        applyCollapse(order);

        // The menu is cleared before each state adds its own items; Loading adds none, and states
        // not handled here are left with an empty menu.
        _menu.clearMenu();
        switch (order.getState()) {
            case Loading:
                _timerPart.setVisible(false);
                _routePart.setOpenVisible(false);
                _markupsPart.setOpenVisible(false);
                _clientPart.setCallVisible(false);
                return;
            case Confirm:
                _app.getMainNavigationController().setTitle(this, getString(R.string.current_order_confirm));
                _menu.addMenuItem(Menu.Cancel.ordinal(), getString(R.string.order_cancel), true,
                        R.drawable.cancel).red();
                _menu.addMenuItem(Menu.SelectTime.ordinal(), getString(R.string.order_select_time), true,
                        R.drawable.confirm).green();
                _timeDistPart.setDistIcon(R.drawable.do_clienta);
                _timerPart.setVisible(false);
                _timerPart.setLightTheme();
                _routePart.setOpenVisible(false);
                _markupsPart.setOpenVisible(false);
                _clientPart.setCallVisible(false);
                // Non-preliminary orders go through the automatic path, which fetches the arrival
                // estimate and advances without showing a dialog.
                if (!order.isPreliminary())
                    onSelectTime(true);
                
                return;
            case Left:
                _app.getMainNavigationController().setTitle(this, getString(R.string.current_order_left));

                _menu.addMenuItem(Menu.OrderSettings.ordinal(), getString(R.string.edit_order), true,
                        R.drawable.edit_order).blue();
                if (order.hasClient()) {
                    _menu.addMenuItem(Menu.ContactClient.ordinal(), getString(R.string.order_call), true,
                            R.drawable.contact_client).blue();
                }
                _menu.addMenuItem(Menu.NextState.ordinal(), getString(R.string.order_arrive), true,
                        R.drawable.confirm).green();
                _timeDistPart.setDistIcon(R.drawable.do_clienta);
                _timerPart.setVisible(true);
                _timerPart.setTitle(R.string.time_to_client);
                _timerPart.setLightTheme();
                _routePart.setOpenVisible(true);
                _markupsPart.setOpenVisible(true);
                _clientPart.setCallVisible(order.hasClient());
                return;
            case OnSpot:
                _app.getMainNavigationController().setTitle(this, getString(R.string.current_order_onspot));

                _menu.addMenuItem(Menu.OrderSettings.ordinal(), getString(R.string.edit_order), true,
                        R.drawable.edit_order).blue();
                if (order.hasClient()) {
                    _menu.addMenuItem(Menu.ContactClient.ordinal(), getString(R.string.order_call), true,
                            R.drawable.contact_client).blue();
                }
                _menu.addMenuItem(Menu.NextState.ordinal(), getString(R.string.order_pickup), true,
                        R.drawable.confirm).green();
                _timeDistPart.setDistIcon(R.drawable.do_clienta);
                _timerPart.setVisible(true);
                _timerPart.setLightTheme();
                _timerPart.setTitle(R.string.time_waiting);
                _routePart.setOpenVisible(true);
                _markupsPart.setOpenVisible(true);
                _clientPart.setCallVisible(order.hasClient());
                return;
            case Ride:
                _app.getMainNavigationController().setTitle(this, getString(R.string.current_order_ride));

                _menu.addMenuItem(Menu.OrderSettings.ordinal(), getString(R.string.edit_order), true,
                        R.drawable.edit_order).blue();
                // The Wait item's label and icon follow the current waiting flag; toggling it
                // changes the fingerprint and so rebuilds this menu.
                if (order.isWaiting())
                    _menu.addMenuItem(Menu.Wait.ordinal(), getString(R.string.order_wait_stop), true,
                            R.drawable.off_idling).yellowAndBlack();
                else
                    _menu.addMenuItem(Menu.Wait.ordinal(), getString(R.string.order_wait_start), true,
                            R.drawable.on_idling).yellowAndDarkYellow();
                _menu.addMenuItem(Menu.NextState.ordinal(), getString(R.string.order_finish), true,
                        R.drawable.confirm).green();
                _timeDistPart.setDistIcon(R.drawable.ic_distance_to_client);
                _timerPart.setDarkTheme();
                // During the ride the timer panel appears only while waiting.
                _timerPart.setVisible(order.isWaiting());
                _timerPart.setTitle(R.string.time_waiting);
                _routePart.setOpenVisible(true);
                _markupsPart.setOpenVisible(true);
                _clientPart.setCallVisible(order.hasClient());
                return;
        }
    }

    private void onSelectTime(boolean autonext) {
        final ActiveOrder order = _app.getCurrentOrder().getValue();
        // Read as (transition in flight and automatic) or no current order: the automatic call
        // waits for a pending transition, and both paths stop when there is no order.
        if (_nextStateTask != null && autonext || !_app.getCurrentOrder().hasValue())
            return;
        // Only one time dialog can be open at once.
        if (_app.popupViewExists(TimeSeekDialog.class))
            return;

        // The order captured above is used in the callback even if the current order changes
        // before the response arrives.
        order.arrivalTime().NextOnUI(new TaskRunnable<TaskResult<ArrivalTimeResponse>, Void>() {
            @Override
            protected Void run(TaskResult<ArrivalTimeResponse> result) throws Exception {
                if (!result.isComplete())
                    return null;
                // Keeps a repeated result from advancing twice or opening a second dialog while
                // one is pending.
                if (_waitTime)
                    return null;
                _waitTime = true;

                final ArrivalTimeResponse response = result.getResult();

                // Non-preliminary orders advance at once with the estimated time; preliminary ones
                // let the driver choose between the minimum and maximum, starting at the estimate.
                if (!order.isPreliminary()) {
                    _waitTime = false;
                    nextState(response.getETA());
                } else {
                    TimeSeekDialog dialog = new TimeSeekDialog(response.getMin(), response.getMax(), response.getETA())
                            .setListener(new TimeSeekDialog.Listener() {
                                @Override
                                public void onDismiss() {
                                    _waitTime = false;
                                }

                                @Override
                                public void onTimeSelected(int time) {
                                    nextState(time);
                                }
                            });
                    _app.addPopupView(dialog);
                }
                return null;
            }
        });

    }

    private void onCancel() {
        _app.cancelOrder(_app.getCurrentOrder().getValue());
    }

    private void callClient() {
        ActiveOrder order = _app.getCurrentOrder().getValue();
        if (order != null)
            TaxiSoftApp.getApp(this).callOrderClient(order);
    }

    private void nextState(int minutes) {
        ActiveOrder order = _app.getCurrentOrder().getValue();
        if (order == null)
            return;

        // The task is stored so onSelectTime can see that a transition is in flight; it is cleared
        // when the task finishes, whether or not it succeeded.
        _nextStateTask = order.nextState(minutes);
        _nextStateTask.Next(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> value) throws Exception {
                _nextStateTask = null;
                return null;
            }
        });
    }

    private void nextFollowMode(){
        logger.debug("nextFollowMode: current mode = %d", _followMode);
        
        // Wraps past the last mode; for example mode 4 becomes 5 and then 1.
        int nextMode = _followMode + 1;
        if (nextMode > FOLLOW_MODE_LAST)
            nextMode = FOLLOW_MODE_FIRST;
            
        _followMode = nextMode;
        logger.debug("nextFollowMode: new mode = %d", _followMode);

        // The all-routes and ride-route modes are skipped when there is no order or the state is
        // past OnSpot; mode 3 is never skipped, so the recursion always ends.
        if (nextMode == FOLLOW_MODE_ALL_ROUTES || nextMode == FOLLOW_MODE_RIDE_ROUTE){
            ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
            if (order == null){
                logger.debug("nextFollowMode: no active order, skipping");
                nextFollowMode();
                return;
            }
            if (order.getState().isGreat(OrderState.OnSpot)){
                logger.debug("nextFollowMode: order state > OnSpot, skipping");
                nextFollowMode();
                return;
            }
        }

        switch (nextMode){
            // The recursive call already applies the following mode; falling through then calls
            // updateFollowMode a second time for that same mode.
            case FOLLOW_MODE_ME:
                logger.debug("nextFollowMode: FOLLOW_MODE_ME - disabled, skipping");
                nextFollowMode();
                // fall through
            case FOLLOW_MODE_CLIENT_ROUTE:
            case FOLLOW_MODE_ALL_ROUTES:
            case FOLLOW_MODE_RIDE_ROUTE:
                updateFollowMode(true);
                break;
        }
    }

    private void updateFollowMode(boolean animate){
        // Each usable mode sets its tracking icon, turns off following the driver, refreshes
        // routes and fits the camera to that route if it is loaded.
        switch(this._followMode){
            case FOLLOW_MODE_CLIENT_ROUTE:
                this._map.setTrackingIcon(R.drawable.fam_show_path_pickup_to_dropoff);
                this._map.disableFollowMe();
                this.updateRoutes();

                if (_clientRoute == null || _clientRoute.getRoute() == null){
                    return;
                }
                this._map.zoomTo(_clientRoute.bounds(), animate);
                return;
            case FOLLOW_MODE_RIDE_ROUTE:
                this._map.setTrackingIcon(R.drawable.fam_show_path_driver_to_pickup);
                this._map.disableFollowMe();
                this.updateRoutes();
                
                if (_rideRoute == null || _rideRoute.getRoute() == null)
                    return;
                    
                this._map.zoomTo(this._rideRoute.bounds(), animate);
                return;
            case FOLLOW_MODE_ALL_ROUTES:
                this._map.setTrackingIcon(R.drawable.fam_show_all_path);
                this._map.disableFollowMe();
                
                // Bounds are taken before updateRoutes, so the zoom uses the routes as loaded so
                // far. Null when no loaded route has a point drawn.
                LatLngBounds bnd = MapRoute.mergedBounds(_rideRoute, _clientRoute);
                this.updateRoutes();
                if (bnd == null)
                    return;
                    
                this._map.zoomTo(bnd, animate);
                return;
        }
        
        // Reached only for a mode with no case above, which advances to the next mode.
        nextFollowMode();
    }

    private ITask<Route> _loadClientRoute;
    private ITask<Route> _loadCurrentRoute;
    private ITask<Route> _loadDropoffRoute;

    private void updateRoutes(){

        ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
        if (order == null){
            logger.debug("updateRoutes: no active order");
            return;
        }

        logger.debug("updateRoutes: updating for order %d in state %s", order.getId(), order.getState());

        // The distance text is taken from the routes loaded so far, before any new request.
        updateRouteLengths(order);

        // The driver's last location is the first route point; without it nothing is requested and
        // the existing lines stay as they are.
        Location myLoc = TaxiSoftApp.getApp(this).getLocationService().getAnyQualityLastLocation();
        List<Location> routePoints = new ArrayList<>();

        if (!LocationUtils.isLocationEmpty(myLoc)) {
            routePoints.add(myLoc);
            logger.debug("updateRoutes: added driver location %f, %f", myLoc.getLatitude(), myLoc.getLongitude());
            
            MapRoute routeToSet;
            
            // During Ride only the dropoff route is kept, running from the driver to the first
            // destination; the ride route is cleared.
            if (order.getState() == OrderState.Ride) {
                // В поездке: показываем только маршрут до первой точки назначения
                logger.debug("updateRoutes: order in RIDE state, showing route to dropoff");
                this._rideRoute.setRoute(null);
                routeToSet = this._dropoffRoute;

                if (!order.getTo().isEmpty() && !LocationUtils.isLocationEmpty(order.getTo().get(0).getLocation())) {
                    routePoints.add(order.getTo().get(0).getLocation());
                    logger.debug("updateRoutes: added dropoff %f, %f", 
                        order.getTo().get(0).getLocation().getLatitude(),
                        order.getTo().get(0).getLocation().getLongitude());
                }
            } else if (order.getState().isGreat(OrderState.OnSpot) && order.getState() != OrderState.Left) {
                // После OnSpot: показываем только маршрут до destination
                logger.debug("updateRoutes: order state > OnSpot and != Left, showing only client route");
                // Past OnSpot outside Ride and Left, the client route is reused for the driver to
                // all destinations, and the other two lines are cleared.
                this._rideRoute.setRoute(null);
                this._dropoffRoute.setRoute(null);
                routeToSet = this._clientRoute;

                for (GeoAddress addr : order.getTo()) {
                    if (!LocationUtils.isLocationEmpty(addr.getLocation())) {
                        routePoints.add(addr.getLocation());
                        logger.debug("updateRoutes: added destination %f, %f", 
                            addr.getLocation().getLatitude(), addr.getLocation().getLongitude());
                    }
                }
            } else {
                // До onspot: показываем маршрут к клиенту
                logger.debug("updateRoutes: showing ride route");
                // Up to OnSpot, and in Left, the ride route runs from the driver to the pickup.
                routeToSet = this._rideRoute;
                this._dropoffRoute.setRoute(null);

                if (order.getFrom() != null && !LocationUtils.isLocationEmpty(order.getFrom().getLocation())) {
                    routePoints.add(order.getFrom().getLocation());
                    logger.debug("updateRoutes: added pickup %f, %f", 
                        order.getFrom().getLocation().getLatitude(),
                        order.getFrom().getLocation().getLongitude());
                }

                // Показываем дополнительно полный маршрут заказа (pickup -> destinations)
                if (this._clientRoute.getRoute() == null && _loadClientRoute == null) {
                    List<Location> route1Points = new ArrayList<>();
                    if (order.getFrom() != null && !LocationUtils.isLocationEmpty(order.getFrom().getLocation())) {
                        route1Points.add(order.getFrom().getLocation());
                    }
                    for (GeoAddress addr : order.getTo()) {
                        if (!LocationUtils.isLocationEmpty(addr.getLocation())) {
                            route1Points.add(addr.getLocation());
                        }
                    }

                    if (route1Points.size() > 1) {
                        logger.debug("updateRoutes: requesting route1 for order %d", order.getId());
                        _loadClientRoute = TaxiSoftApp.getApp(this)
                            .buildRoute(route1Points.toArray(new Location[route1Points.size()]))
                            .NextOnUI(new TaskRunnable<TaskResult<Route>, Route>() {
                                @Override
                                protected Route run(TaskResult<Route> value) throws Exception {
                                    if (value.isComplete()) {
                                        logger.debug("updateRoutes: route1 received successfully");
                                        showRoute(value.getResult(), _clientRoute, false);
                                    } else {
                                        logger.debug("updateRoutes: route1 request failed");
                                    }
                                    // Cleared on success and on failure, so a failed request is
                                    // retried on the next update.
                                    _loadClientRoute = null;
                                    return null;
                                }
                            });
                    }
                }
            }

            // Проверяем минимальное количество точек
            if (routePoints.size() < 2) {
                logger.debug("updateRoutes: not enough points for route, points count: %d", routePoints.size());
                routeToSet.setRoute(null);
                return;
            }

            Route currentRoute = routeToSet.getRoute();
            if (currentRoute != null) {
                // When RouteUpdater accepts the new location, the loaded route is adjusted and
                // redrawn without a request; otherwise a fresh route is requested.
                if (RouteUpdater.update(myLoc, currentRoute)) {
                    logger.debug("updateRoutes: updating existing route with new driver location");
                    routeToSet.setRoute(currentRoute);
                    return;
                }
                logger.debug("updateRoutes: driver moved too far, need to rebuild route");
            }

            // Only one main route request runs at a time; location updates arriving meanwhile are
            // dropped.
            if (_loadCurrentRoute != null) {
                logger.debug("updateRoutes: route request already in progress");
                return;
            }

            logger.debug("updateRoutes: requesting route for order %d with %d points", order.getId(), routePoints.size());

            _loadCurrentRoute = TaxiSoftApp.getApp(this)
                .buildRoute(routePoints.toArray(new Location[routePoints.size()]))
                .NextOnUI(new TaskRunnable<TaskResult<Route>, Route>() {
                    @Override
                    protected Route run(TaskResult<Route> value) throws Exception {
                        if (value.isComplete()) {
                            logger.debug("updateRoutes: route received successfully");
                            // Draws into the line chosen when the request was made, even if the
                            // order state changed in the meantime.
                            showRoute(value.getResult(), routeToSet, false);
                        } else {
                            logger.debug("updateRoutes: route request failed");
                        }
                        _loadCurrentRoute = null;
                        return null;
                    }
                });
        } else {
            logger.debug("updateRoutes: driver location is empty");
        }
    }

    private void updateRouteLengths(ActiveOrder order){
        // Past OnSpot the shown distance comes from the client route, otherwise from the ride
        // route; either shows the placeholder until its route is loaded.
        if (order.getState().isGreat(OrderState.OnSpot)){
            Route r = _clientRoute.getRoute();
            if (r == null){
                _timeDistPart.setDist("...", "");
                return;
            }
            OrderUtils.Tuple<String, String> dist = OrderUtils.formatedDistance(r.distance(),
                    order.getRate(), getResources());
            _timeDistPart.setDist(dist.get1(), dist.get2());
        }
        else {
            Route r = _rideRoute.getRoute();
            if (r == null){
                _timeDistPart.setDist("...", "");
                return;
            }
            OrderUtils.Tuple<String, String> dist = OrderUtils.formatedDistance(r.distance(),
                    order.getRate(), getResources());
            _timeDistPart.setDist(dist.get1(), dist.get2());
        }
    }

    private void showRoute(Route route, MapRoute path, boolean zoomToFit) {
        if (this._map == null || path == null){
            return;
        }
        
        // The line is cleared first, so a null or empty route leaves it empty.
        path.setRoute(null);

        if (route == null || route.size() == 0)
            return;

        try {
            // An exception from setting the route is ignored and the line stays empty.
            path.setRoute(route);
        } catch (Exception ex) {
        } finally {
            // Reapplies the follow mode without animation after every route arrives, so the camera
            // fits the new line.
            updateFollowMode(false);
        }
    }
}
