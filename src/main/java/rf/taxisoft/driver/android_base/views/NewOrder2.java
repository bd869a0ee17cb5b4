/*
 * Shows an incoming taxi order as a preview the driver can accept or decline, with addresses,
 * price, client details, a countdown and a map. The order arrives through setOrder or setNewOrder,
 * or is looked up again by its saved id in onResume. updateInfo then fills the views, rebuilds the
 * action menu and refreshes routes and markers, and it runs again once both the view and the map
 * are ready. Two map lines are kept: the ride route from the driver's current location to pickup,
 * and the client route from pickup through the destinations. Each is loaded asynchronously and
 * drawn from a UI-thread callback, and the camera is fitted to them by a cycling follow mode.
 */
package rf.taxisoft.driver.android_base.views;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.ActionMenu;
import rf.taxisoft.driver.android_base.controls.BaseGoogleMapView;
import rf.taxisoft.driver.android_base.controls.BaseMapView2;
import rf.taxisoft.driver.android_base.controls.CircleImageView;
import rf.taxisoft.driver.android_base.controls.CollapseButton;
import rf.taxisoft.driver.android_base.controls.map.MapLine;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;
import rf.taxisoft.driver.android_base.utils.ImageUtils;
import rf.taxisoft.driver.android_base.utils.RouteUpdater;
import rf.taxisoft.driver.android_base.utils.ScrollingTextView;

public class NewOrder2 extends INavigationItem implements
        ActionMenu.OnMenuItemClickListener,
        BaseGoogleMapView.OnMapListener {
    /**
     * Bundle keys for the two ids. onSaveInstanceState writes them and onViewStateRestored reads
     * them back, so onResume can fetch the order objects again after the fragment is recreated.
     */
    private static final String STATE_KEY_ORDERID = "STATE_KEY_ORDERID";
    private static final String STATE_KEY_NEWORDERID = "STATE_KEY_NEWORDERID";
    /**
     * A value of 0 means no id is known. onResume relies on this and skips the lookup when the id
     * is 0.
     */
    private int _newOrderId = 0;
    private int _orderId = 0;
    private ScrollingTextView _from;
    private ScrollingTextView _to;
    private TextView _client;
    private TextView _tariff;
    private TextView _tariff_info;
    private TextView _comment;
    private View _comment_container;
    private TextView _toTime;
    private TextView _toDist;
    private TextView _price;
    private TextView _currency;
    private CircleImageView _avatar;
    private RelativeLayout rlCurbCost;
    private RelativeLayout change_trip;
    private LinearLayout rlInfoTrips;

    private ActionMenu _menu;

    private CollapseButton _collapse;

    private Order _order;
    private rf.taxisoft.driver.android_base.core.NewOrder _newOrder;
    /**
     * Set only after onCreateView has bound the views; until then updateInfo returns early,
     * because the views it writes to are still null.
     */
    private boolean _inited = false;

    private BaseGoogleMapView _map;

    private View _expandable;

    /**
     * The follow modes are a cycle running from FIRST to LAST. FIRST and LAST are aliases used by
     * nextFollowMode to wrap around, and mode 4 (ME) is skipped whenever it comes up.
     */
    private int _followMode = FOLLOW_MODE_ALL_ROUTES;
    private static final int FOLLOW_MODE_ALL_ROUTES = 1;
    private static final int FOLLOW_MODE_FIRST = FOLLOW_MODE_ALL_ROUTES;
    private static final int FOLLOW_MODE_RIDE_ROUTE = 2;
    private static final int FOLLOW_MODE_CLIENT_ROUTE = 3;
    private static final int FOLLOW_MODE_ME = 4;
    private static final int FOLLOW_MODE_LAST = FOLLOW_MODE_ME;

    private MapRoute _clientRoute;
    private MapRoute _rideRoute;

    /**
     * Markers are kept in drawing order: the pickup first if it has a location, then each
     * destination that has a location. checkMarkers depends on this order when it decides whether
     * a rebuild is needed.
     */
    private List<AddressMarker> _markers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // init must run before updateInfo, and _inited is set between the two calls. This lets
        // updateInfo fill the freshly bound views here, and also when setOrder runs later.
        final View view = inflater.inflate(R.layout.order_preview, null);
        init(view);
        _inited = true;
        updateInfo();
        return view;
    }

    private void init(View view) {
        _from = view.findViewById(R.id.orders_list_item_view_from);
        _to = view.findViewById(R.id.orders_list_item_view_to);
        _from.setHorizontalFadingEdgeEnabled(true);
        _to.setHorizontalFadingEdgeEnabled(true);
        _comment = view.findViewById(R.id.orders_list_item_view_comment);
        _comment_container = view.findViewById(R.id.orders_list_item_view_comment_container);
        _toTime = view.findViewById(R.id.orders_list_item_view_to_time);
        _toDist = view.findViewById(R.id.orders_list_item_view_to_distance);
        _client = view.findViewById(R.id.orders_list_item_view_client);
        _avatar = view.findViewById(R.id.current_order_avatar);
        _price = view.findViewById(R.id.price);
        _currency = view.findViewById(R.id.currency);
        _tariff = view.findViewById(R.id.tariff);
        _tariff_info = view.findViewById(R.id.tariff_info);
        rlInfoTrips = view.findViewById(R.id.ll_info_trips);
        rlCurbCost = view.findViewById(R.id.rl_curb_cost);
        change_trip = view.findViewById(R.id.change_trip);
        _menu = view.findViewById(R.id.fam);
        _expandable = view.findViewById(R.id.frg_current_order_view_expandable);
        _menu.setOnMenuItemClickListener(this);
        // Both colours are ARGB values. Each is stored now and applied to its map line only later,
        // in MapRoute.init, because the lines cannot be created until the map calls afterInit.
        _clientRoute = new MapRoute(0xFFFFD400);
        _rideRoute = new MapRoute(0xFF000000);
        _expandable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expand();
            }
        });
        initMap();
    }

    /**
     * Created lazily, because getActivity is needed to build the button. One instance is reused as
     * the title view on every updateInfo call, and tapping it toggles the expandable panel.
     */
    private CollapseButton getCollapseButton() {
        if (_collapse == null) {
            _collapse = CollapseButton.make(getActivity());
            _collapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expand();
                }
            });
        }
        return _collapse;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After recreation only the ids survive, so the objects are looked up again here.
        // setNewOrder also sets _order, which means the second block is skipped when the new order
        // is found.
        if (_newOrder == null && _newOrderId != 0) {
            _newOrder = TaxiSoftApp.getApp(this).getNewOrder(_newOrderId);
            if (_newOrder != null)
                setNewOrder(_newOrder);
        }
        if (_order == null && _orderId != 0) {
            _order = TaxiSoftApp.getApp(this).getOrder(_orderId);
            if (_order != null)
                setOrder(_order);
        }
        // Markers are cleared here and then rebuilt by updateInfo through checkMarkers. This
        // applies only when the map is already ready; otherwise the rebuild waits for afterInit.
        cleanMarkers();
        updateInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each pending task is cancelled and its field is set to null. updateRoutes starts a load
        // only when its field is null, so without this no route would ever be requested again
        // after resuming.
        if (_onTimeoutHandler != null) {
            _onTimeoutHandler.cancel();
            _onTimeoutHandler = null;
        }

        if (_loadClientRoute != null) {
            _loadClientRoute.cancel();
            _loadClientRoute = null;
        }

        if (_loadCurrentRoute != null) {
            _loadCurrentRoute.cancel();
            _loadCurrentRoute = null;
        }
    }

    private void initMap() {
        // After recreation the child fragment manager may already hold the map fragment, so it is
        // reused instead of being replaced. setMapListener then routes the map's afterInit
        // callback back to this class.
        Fragment frag = getChildFragmentManager().findFragmentById(R.id.frg_current_order_view_map);
        if (frag != null && frag instanceof BaseMapView2) {
            _map = (BaseGoogleMapView) frag;
        } else {
            _map = new BaseGoogleMapView();
            getChildFragmentManager().beginTransaction().replace(R.id.frg_current_order_view_map, _map).commit();
        }
        _map.setMapListener(this);
    }

    /**
     * getId is called on the argument directly, so order must not be null. Calling updateInfo here
     * refreshes the screen when the order arrives after the view has been created.
     */
    public void setOrder(Order order) {
        this._order = order;
        _orderId = order.getId();
        updateInfo();
    }

    public void setNewOrder(rf.taxisoft.driver.android_base.core.NewOrder newOrder) {
        this._newOrder = newOrder;
        // The saved new-order id is the id of the wrapped order, and onResume passes that same id
        // to getNewOrder.
        _newOrderId = _newOrder.getOrder().getId();
        setOrder(_newOrder.getOrder());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null)
            outState = new Bundle();
        outState.putInt(STATE_KEY_ORDERID, _orderId);
        outState.putInt(STATE_KEY_NEWORDERID, _newOrderId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            _orderId = savedInstanceState.getInt(STATE_KEY_ORDERID, 0);
            _newOrderId = savedInstanceState.getInt(STATE_KEY_NEWORDERID, 0);
        }
    }

    private void setTextViewText(TextView view, int resource) {
        setTextViewText(view, getResources().getString(resource));
    }

    /**
     * setText is called only when the new text is null or its hash differs from the current text's
     * hash. This skips re-setting a view that already shows the same string.
     */
    private void setTextViewText(TextView view, String text) {
        String currentText = view.getText().toString();
        if (text == null || currentText.hashCode() != text.hashCode()) {
            view.setText(text);
        }
    }

    /**
     * Two decimals are shown only when the price has a fractional part. For example, 150.0 gives
     * "150" and 150.5 gives "150.50". The currency suffix is R.string.rub below Android 5.1 and
     * R.string.rub_symbol from 5.1 on. String.format uses the default locale, so the decimal
     * separator follows the device.
     */
    private String getPrice(double price) {

        return (price - (int) price > 0.0
                ? String.format("%.2f", price)
                : String.format("%.0f", price)) + (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1
                ? getString(R.string.rub)
                : getString(R.string.rub_symbol));
    }

    private String getStringInfoTariff(Order order) {
        return getString(R.string.tariff_info_one);
    }

    /**
     * The menu is cleared and rebuilt on every updateInfo call. An order that isMy reports true
     * for gets a single Select item. Any other order gets Cancel and Accept. Item ids are Menu
     * ordinals, which onMenuItemClick turns back into enum values.
     */
    private void updateMenu() {
        _menu.clearMenu();
        if (_newOrder != null) {
            _menu.setTimer();
        }
        if (_order.isMy()) {
            _menu.addMenuItem(Menu.Select.ordinal(), getString(R.string.new_order_accept), true, R.drawable.confirm);
        } else {
            _menu.addMenuItem(Menu.Cancel.ordinal(), getString(R.string.new_order_cancel), true, R.drawable.cancel);
            _menu.addMenuItem(Menu.Accept.ordinal(), getString(R.string.new_order_accept), true, R.drawable.confirm);
        }
        _menu.open();
    }

    /**
     * Subscription to the new order's timeout event. It is replaced on each updateInfo call and
     * cancelled in onPause.
     */
    private ITask<Void> _onTimeoutHandler;

    private void updateInfo() {
        if (!_inited || _order == null)
            return;

        // The previous subscription is cancelled first, so only one callback is registered no
        // matter how often updateInfo runs. On each event the menu timer shows getLost, and once
        // isTimeout is true the navigation controller goes back, closing this screen.
        if (_newOrder != null) {
            if (_onTimeoutHandler != null) {
                _onTimeoutHandler.cancel();
                _onTimeoutHandler = null;
            }
            _onTimeoutHandler = _newOrder.getTimeoutEvent().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
                @Override
                protected Void run(TaskResult<Void> t) throws Exception {
                    if (_menu != null)
                        _menu.setTimerTime(_newOrder.getLost());
                    if (_newOrder.isTimeout()) {
                        TaxiSoftApp.getApp(NewOrder2.this).getMainNavigationController().handleBack();
                    }
                    return null;
                }
            });
        }


        TaxiSoftApp.getApp(this).getMainNavigationController().setTitle(this, getString(R.string.new_order_title));
        TaxiSoftApp.getApp(this).getMainNavigationController().setTitleView(this, (View) getCollapseButton());
        updateMenu();

        setTextViewText(_tariff, (getString(R.string.tarif_name) + " " + _order.getRate().getName()));
        setTextViewText(_tariff_info, getStringInfoTariff(_order));
        if (_order.getFrom() == null) {
            setTextViewText(_from, R.string.order_curb);
            rlInfoTrips.setVisibility(View.GONE);
        } else {
            setTextViewText(_from, _order.getFrom().getName());
            rlInfoTrips.setVisibility(View.VISIBLE);
        }
        setTextViewText(_to, _order.formatToAddresses(getResources().getString(R.string.order_free)));
        // The comment view is written only when there is text. When there is none, the container
        // is hidden further down, so stale text never shows.
        if (_order.getComment() != null && !_order.getComment().isEmpty())
            setTextViewText(_comment, _order.getComment());
        if (_order.getClientName() != null && !_order.getClientName().isEmpty())
            setTextViewText(_client, _order.getClientName());
        else
            setTextViewText(_client, "");

        // The avatar's tag holds the address last requested. A load starts only when that address
        // changes. The callback sets the bitmap only if the tag still equals the address it
        // requested, so a slow earlier load cannot overwrite a newer avatar.
        if (_order.getAvatar() != null && !_order.getAvatar().isEmpty()) {
            String old = (String) _avatar.getTag();
            if (old == null || !old.equals(_order.getAvatar())) {
                _avatar.setTag(_order.getAvatar());
                final String requested = _order.getAvatar();
                ImageUtils.LoadImage(_order.getAvatar()).NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
                    @Override
                    protected Void run(TaskResult<Bitmap> t) throws Exception {
                        if (t.isComplete() && requested.equals(_avatar.getTag()))
                            _avatar.setImageBitmap(t.getResult());
                        return null;
                    }
                });
            }
        }
        // The value is the time elapsed since the arrival time, in seconds. For example, an
        // arrival time 90,000 ms in the past gives 90.0, which is then formatted with the hour and
        // minute units.
        if (_order.hasArrivalTime())
            setTextViewText(_toTime, OrderUtils.formatSecondsToDurationText((DateTime.now().getMillis() - _order.getArrivalTime().getMillis()) / 1000.0, getString(R.string.time_h), getString(R.string.time_m)));
        setTextViewText(_price, getPrice(_order.getPrice()));
        setTextViewText(_currency, _order.getRate().currency().sign());
        _comment_container.setVisibility(_order.getComment() != null && !_order.getComment().isEmpty() ? View.VISIBLE : View.GONE);

        // Routes are refreshed before markers. Both need the map; markers are drawn only when the
        // map is ready, and route lines are drawn only after afterInit has created them.
        updateRoutes(_order);
        checkMarkers(_order);
    }

    @Override
    public void onMenuItemClick(ActionMenu menu, int r) {
        // r is the ordinal that updateMenu gave the item, so the order of the enum constants
        // decides which action runs. After any action the screen closes through handleBack.
        Menu id = Menu.values()[r];
        switch (id) {
            case Accept: {
                // For a pushed new order, Accept confirms that offer. For a plain order, Accept
                // and Select both ask the app to take the order through TrySetOrder.
                if (_newOrder != null)
                    _newOrder.confirm();
                else
                    TaxiSoftApp.getApp(this).TrySetOrder(_order);
                break;
            }
            case Select: {
                TaxiSoftApp.getApp(this).TrySetOrder(_order);
                break;
            }
            case Cancel: {
                if (_newOrder != null)
                    _newOrder.reject();
                break;
            }
            default:
                break;
        }
        TaxiSoftApp.getApp(this).getMainNavigationController().handleBack();
    }

    @Override
    public void afterInit() {
        // The map exists only now, so the two lines are created and attached here. A route stored
        // earlier is drawn at this point, and updateInfo runs again so markers can be placed on
        // the ready map.
        _clientRoute.init(_map.addLine());
        _rideRoute.init(_map.addLine());

        updateInfo();
    }

    @Override
    public void onMarkerClick(MapPin pin) {
    }

    @Override
    public void onExternalNavigatorClick() {

    }

    @Override
    public void onTrackingClick() {

    }

    /**
     * These remember whether the action menu was open and the info panel was expanded before the
     * map's menu opened, so both can be restored when it closes.
     */
    private boolean _lastMenuState = false;
    private boolean _lastInfoState = false;

    @Override
    public void OnMenuState(boolean isOpened) {
        // expand toggles the panel. Calling it while expanded therefore collapses the panel, and
        // on close it is called again only if the panel was expanded before and is collapsed now.
        if (isOpened) {
            _lastMenuState = _menu.isOpened();
            _lastInfoState = isExpand();
            if (_menu.isOpened()) _menu.close();
            if (isExpand()) expand();
        } else {
            if (_lastMenuState) _menu.open();
            if (_lastInfoState && !isExpand()) expand();
        }
    }

    /**
     * The panel toggles between a height of 0 (hidden) and WRAP_CONTENT. isExpand treats any
     * nonzero height as expanded, and WRAP_CONTENT is a negative constant, so it counts as
     * expanded.
     */
    private void expand() {
        ViewGroup.LayoutParams lp = _expandable.getLayoutParams();
        if (lp.height == 0)
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        else
            lp.height = 0;
        _expandable.setLayoutParams(lp);
    }

    private boolean isExpand() {
        ViewGroup.LayoutParams lp = _expandable.getLayoutParams();
        return lp.height != 0;
    }

    /**
     * The stored markers are compared in order with the pickup and then each destination that has
     * a location. The check uses reference identity on the GeoAddress objects, and the first
     * mismatch or a missing marker triggers a full rebuild. When the list is empty, markers are
     * built only if the order has a pickup address.
     */
    private void checkMarkers(Order curOrder) {

        if (_markers == null || _markers.size() == 0) {
            if (curOrder.getFrom() != null) {
                updateMarkers(curOrder);
                return;
            }
        } else {
            boolean found_err = false;

            Iterator<AddressMarker> markers = _markers.iterator();
            found_err = (curOrder.getFrom() != null && !LocationUtils.isLocationEmpty(curOrder.getFrom().getLocation())
                    && (!markers.hasNext() || markers.next()._address != curOrder.getFrom()));

            if (!found_err)
                for (GeoAddress address : curOrder.getTo()) {
                    if (!LocationUtils.isLocationEmpty(address.getLocation()))
                        if (!markers.hasNext() || markers.next()._address != address) {
                            found_err = true;
                            break;
                        }
                }
            if (found_err) {
                updateMarkers(curOrder);
                return;
            }
        }
    }

    /**
     * Labels count only addresses that actually get a marker, and the last destination gets the
     * Finish type even when it has no location. For example, a pickup with three destinations
     * where the second has no location gives labels 1, 2 and 3 with the types Start, Checkpoint
     * and Finish.
     */
    private void updateMarkers(Order curOrder) {
        cleanMarkers();
        // Nothing is drawn until the map is ready. afterInit calls updateInfo again, and that call
        // brings the markers in through checkMarkers.
        if (_map != null && _map.isReady()) {
            int num = 1;

            if (curOrder.getFrom() != null && !LocationUtils.isLocationEmpty(curOrder.getFrom().getLocation())) {
                _markers.add(new AddressMarker(curOrder.getFrom(), _map.createMarker(curOrder.getFrom().getLocation()), Integer.toString(num), CurrentOrderView2.AddressMarkerType.Start));
                num++;
            }

            List<GeoAddress> list = curOrder.getTo();
            for (int i = 0; i < list.size(); i++) {
                GeoAddress addr = list.get(i);
                CurrentOrderView2.AddressMarkerType type = i == list.size() - 1 ? CurrentOrderView2.AddressMarkerType.Finish : CurrentOrderView2.AddressMarkerType.Checkpoint;
                if (!LocationUtils.isLocationEmpty(addr.getLocation())) {
                    _markers.add(new AddressMarker(addr, _map.createMarker(addr.getLocation()), Integer.toString(num), type));
                    num++;
                }
            }
        }
    }

    private void cleanMarkers() {
        if (_markers != null && _markers.size() != 0) {
            for (AddressMarker m : _markers) {
                m.clear();
            }
            _markers.clear();
        }
    }

    /**
     * Each field is non-null while its load is pending. This stops duplicate requests, because
     * updateRoutes runs on every updateInfo call and again from its own callbacks.
     */
    private ITask<Route> _loadClientRoute;
    private ITask<Route> _loadCurrentRoute;

    private void updateRoutes(Order curOrder) {

        if (curOrder == null)
            return;

        // The distance text is refreshed first. Because the client route's callback calls
        // updateRoutes again, the distance appears as soon as that route has loaded.
        updateRouteLengths(curOrder);
        Location loc = TaxiSoftApp.getApp(this).getCurrentLocation();

        // The ride route runs from the current location to the pickup. Either point is left out
        // when its location is empty.
        List<Location> locations = new ArrayList<>();
        if (!LocationUtils.isLocationEmpty(loc))
            locations.add(loc);

        final MapRoute routeOverlay = _rideRoute;
        if (curOrder.getFrom() != null && !LocationUtils.isLocationEmpty(curOrder.getFrom().getLocation()))
            locations.add(curOrder.getFrom().getLocation());

        // The client route is requested only once per screen, from the pickup through every
        // destination that has a location. A route needs at least two points; with only a pickup
        // and no located destination, nothing is requested.
        if (_clientRoute.getRoute() == null && _loadClientRoute == null) {
            List<Location> locs = new ArrayList<>();
            if (curOrder.getFrom() != null && !LocationUtils.isLocationEmpty(curOrder.getFrom().getLocation()))
                locs.add(curOrder.getFrom().getLocation());
            for (GeoAddress address : curOrder.getTo())
                if (!LocationUtils.isLocationEmpty(address.getLocation()))
                    locs.add(address.getLocation());
            if (locs.size() > 1) {
                _loadClientRoute = TaxiSoftApp.getApp(this).buildRoute(locs.toArray(new Location[locs.size()])).NextOnUI(new TaskRunnable<TaskResult<Route>, Route>() {
                    @Override
                    protected Route run(TaskResult<Route> t) throws Exception {
                        if (t.isComplete()) {
                            showRoute(t.getResult(), _clientRoute, false);
                        }
                        // Clear the task field before calling updateRoutes again, or the
                        // pending-load check would block any further request. The re-run lets a
                        // successful load lead into the next step.
                        _loadClientRoute = null;
                        if (_clientRoute.getRoute() != null)
                            updateRoutes(_order);
                        return null;
                    }
                });
            }
        }

        // Without a current location, or with fewer than two points, the ride line is hidden. The
        // same happens when the location is non-null but empty and only the pickup remains.
        if (loc == null || locations.size() < 2) {
            routeOverlay.setRoute(null);
            return;
        }

        Route current = routeOverlay.getRoute();
        if (current != null) {
            // An existing ride route is kept and redrawn when RouteUpdater.update returns true for
            // the new location. Otherwise it is dropped, and the recursive call requests a fresh
            // route.
            if (RouteUpdater.update(loc, current)) {
                routeOverlay.setRoute(current);
            } else {
                routeOverlay.setRoute(null);
                updateRoutes(_order);
                return;
            }
        } else if (_loadCurrentRoute == null) {
            _loadCurrentRoute = TaxiSoftApp.getApp(this).buildRoute(locations.toArray(new Location[locations.size()]))
                    .NextOnUI(new TaskRunnable<TaskResult<Route>, Route>() {
                        @Override
                        protected Route run(TaskResult<Route> t) throws Exception {
                            if (t.isComplete()) {
                                showRoute(t.getResult(), routeOverlay, false);
                            }
                            // The field is cleared before the re-run, for the same reason as the
                            // client route above. The re-run then takes the branch that keeps or
                            // rebuilds the existing route.
                            _loadCurrentRoute = null;
                            if (routeOverlay.getRoute() != null)
                                updateRoutes(_order);
                            return null;
                        }
                    });
        }


    }

    /**
     * The line is hidden first, so a failed or empty load leaves no old route on screen. An
     * exception from setRoute is swallowed, but the camera is still refitted without animation in
     * finally. The early return for an empty route skips that refit.
     */
    private void showRoute(Route route, MapRoute routeOverlay, boolean zoomToRoute) {
        if (_map == null || routeOverlay == null) return;

        routeOverlay.setRoute(null);

        if (route == null || route.size() == 0) {
            return;
        }

        try {
            routeOverlay.setRoute(route);
        } catch (Exception ex) {
        } finally {
            updateFollowMode(false);
        }
    }

    private void updateRouteLengths(Order curOrder) {
        MapRoute clientRoute = _clientRoute;
        if (clientRoute == null) {
            return;
        }

        Route route = clientRoute.getRoute();
        if (route == null) {
            _toDist.setText("-");
            return;
        }

        // metres to miles
        double km = route.distance() * 0.00062137;
        _toDist.setText(String.format("%.2f", km));
    }

    /**
     * The mode advances and wraps from 4 back to 1. Mode 4 is always skipped. Modes 1 and 2 are
     * skipped when there is no active current order, or when its state is past OnSpot, and then
     * the call recurses to the next mode. Example: from 3 with no active order the sequence is 4,
     * 1, 2 and then 3.
     */
    private void nextFollowMode() {
        int newMode = _followMode + 1;
        if (newMode > FOLLOW_MODE_LAST) newMode = FOLLOW_MODE_FIRST;
        _followMode = newMode;
        switch (newMode) {
            case FOLLOW_MODE_ME: {
                nextFollowMode();
                break;
            }
            case FOLLOW_MODE_ALL_ROUTES:
            case FOLLOW_MODE_RIDE_ROUTE: {
                ActiveOrder curOrder = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
                if (curOrder == null) {
                    nextFollowMode();
                    return;
                } else if (curOrder.getState().isGreat(OrderState.OnSpot)) {
                    nextFollowMode();
                    return;
                }
                break;
            }
            case FOLLOW_MODE_CLIENT_ROUTE: {
                break;
            }
            default: {
                nextFollowMode();
                break;
            }
        }

        updateFollowMode(true);
    }

    /**
     * Each mode sets its tracking icon, turns off follow-me and fits the camera to its route or
     * routes, but only when they have points. Any other value moves on through nextFollowMode.
     */
    private void updateFollowMode(boolean animated) {
        switch (_followMode) {
            case FOLLOW_MODE_ALL_ROUTES: {
                _map.setTrackingIcon(R.drawable.fam_show_all_path);
                _map.disableFollowMe();

                LatLngBounds bounds = mergedBounds(_rideRoute, _clientRoute);
                if (bounds != null) _map.zoomTo(bounds, animated);
                break;
            }
            case FOLLOW_MODE_RIDE_ROUTE: {
                _map.setTrackingIcon(R.drawable.fam_show_path_driver_to_pickup);
                _map.disableFollowMe();
                if (_rideRoute != null && _rideRoute.getRoute() != null)
                    _map.zoomTo(_rideRoute.bounds(), animated);
                break;
            }
            case FOLLOW_MODE_CLIENT_ROUTE: {
                _map.setTrackingIcon(R.drawable.fam_show_path_pickup_to_dropoff);
                _map.disableFollowMe();
                if (_clientRoute != null && _clientRoute.getRoute() != null)
                    _map.zoomTo(_clientRoute.bounds(), animated);
                break;
            }
            default: {
                nextFollowMode();
            }
        }
    }

    /**
     * Points are taken from the drawn polylines of whichever routes are set. When neither route is
     * set, null is returned, because LatLngBounds.Builder.build throws if no point was included.
     */
    private LatLngBounds mergedBounds(MapRoute rideRoute, MapRoute clientRoute) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        boolean hasRoute = false;
        if (rideRoute != null && rideRoute.getRoute() != null && rideRoute._polyline != null) {
            for (LatLng point : rideRoute._polyline.getPoints())
                builder.include(point);
            hasRoute = true;
        }

        if (clientRoute != null && clientRoute.getRoute() != null && clientRoute._polyline != null) {
            for (LatLng point : clientRoute._polyline.getPoints())
                builder.include(point);
            hasRoute = true;
        }

        if (!hasRoute) return null;
        else return builder.build();
    }

    /**
     * The address reference is kept for the identity checks in checkMarkers. clear removes the map
     * marker, and cleanMarkers calls it before the list is emptied.
     */
    class AddressMarker {

        private final GeoAddress _address;
        private final Marker _marker;

        AddressMarker(GeoAddress adr, Marker marker, String number, CurrentOrderView2.AddressMarkerType markerType) {
            _address = adr;
            _marker = marker;
            initMarker(number, markerType);
        }

        public void clear() {
            if (_marker != null) _marker.remove();
        }

        private void initMarker(String number, CurrentOrderView2.AddressMarkerType markerType) {
            if (_marker == null) return;
            _marker.setVisible(true);
            // The horizontal anchor comes from the type. A vertical anchor of 1 puts the bottom
            // edge of the icon on the address location.
            _marker.setAnchor(markerType.getAnchor(), 1);
            _marker.setIcon(BitmapDescriptorFactory.fromResource(markerType.getResource()));
        }
    }

    private enum Menu {
        Accept, Select, Cancel
    }

    /**
     * Each marker kind is paired with a drawable and a horizontal anchor fraction. With 0f, Finish
     * anchors at the left edge of its icon, while the others are centred.
     */
    enum AddressMarkerType {
        Start(R.drawable.map_order, 0.5f),
        Checkpoint(R.drawable.map_adr, 0.5f),
        Finish(R.drawable.marker_finish, 0f);

        private int _res;
        private float _anchor;

        AddressMarkerType(int res, float ancor) {
            _res = res;
            _anchor = ancor;
        }

        public int getResource() {
            return _res;
        }

        public float getAnchor() {
            return _anchor;
        }
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public boolean onClick() {
        return false;
    }

    /**
     * One map line together with the route it shows. The route may be set before the line exists,
     * and init then applies the colour, a width of 10 and the stored route.
     */
    class MapRoute {
        private final int _color;
        private MapLine _polyline;
        private Route _route;

        MapRoute(int color) {
            _color = color;
        }

        public void init(MapLine polyline) {
            _polyline = polyline;
            polyline.setColor(_color);
            _polyline.setWidth(10f);
            setRoute(_route);
        }

        public Route getRoute() {
            return _route;
        }

        /**
         * The bounds come from the polyline's current points, so this needs init to have run. The
         * callers call it only when getRoute is non-null.
         */
        public LatLngBounds bounds() {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : _polyline.getPoints())
                builder.include(point);
            return builder.build();
        }

        /**
         * Before init only the route is stored. init then draws it on the new line.
         */
        public void setRoute(Route route) {
            _route = route;
            if (_polyline != null) {
                if (route == null) {
                    _polyline.setVisible(false);
                } else {
                    _polyline.setPoints(convert(route.points()));
                    _polyline.setVisible(true);
                }
            }
        }

        /**
         * Each Location is turned into a LatLng with the same latitude and longitude, in the same
         * order, which is the form MapLine.setPoints takes.
         */
        private List<LatLng> convert(List<Location> points) {
            List<LatLng> locs = new ArrayList<>(points.size());
            for (Location loc : points) {
                locs.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
            }
            return locs;
        }
    }
}
