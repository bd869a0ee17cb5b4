/*
 * Shows one order to the driver, either a timed offer or an order that can be taken, and lets the
 * driver accept, take or reject it. Data enters through setNewOrder or setOrder and is drawn by
 * updateInfo, which does nothing until onCreateView has inflated the layout; afterInit redraws
 * once the map can create lines and markers. onResume looks orders up again by their saved ids and
 * starts a one-second timer; onPause cancels that timer, the timeout listener and any route builds
 * still running. Route builds are async tasks whose UI callbacks call updateRoutes again, so the
 * task fields also mark a build in progress.
 */
package rf.taxisoft.driver.android_base.views;

import android.location.Location;
import android.os.Bundle;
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
import rf.taxisoft.driver.android_base.controls.CollapseButton;
import rf.taxisoft.driver.android_base.controls.MapRoute;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.Route;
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

public class NewOrder extends INavigationItem implements ActionMenu2.OnMenuItemClickListener, BaseGoogleMapView.OnMapListener {

	/**
	 * Bundle keys under which only the ids are saved; the order objects are fetched again by id in
	 * onResume.
	 */
	private static final String STATE_KEY_NEWORDERID = "STATE_KEY_NEWORDERID";
	private static final String STATE_KEY_ORDERID = "STATE_KEY_ORDERID";
	/**
	 * Zero means no id; onResume only looks an order up when its id is nonzero.
	 */
	private int _newOrderId = 0;
	private int _orderId = 0;
	private ActionMenu2 _menu;
	private OrderPartRoute _routePart;
	private OrderPartPrice _pricePart;
	private OrderPartPricePromo _pricePromoPart;
	private OrderPartTypes _typesPart;
	private OrderPartMarkup _markupsPart;
	private OrderPartClient _clientPart;
	private OrderPartTimeDist _timeDistPart;
	private OrderPartComment _commentPart;
	private OrderPartTimer _timerPart;
	private BaseGoogleMapView _map;
	/**
	 * Handles kept so onPause can cancel them; the two route handles also stop a second build of
	 * the same route while one is pending.
	 */
	private ITask<Void> _onTimeoutHandler;
	private ITask<Route> _loadCurrentRoute;
	private ITask<Route> _loadClientRoute;
	private IntervalTask _updateTimer;

	/**
	 * updateInfo returns early while this is false, because the part wrappers only exist after
	 * init.
	 */
	private boolean _inited = false;

	private rf.taxisoft.driver.android_base.core.NewOrder _newOrder;
	private Order _order;

	private MapRoute _rideRoute;// маршрут водителя до точки подачи
	private MapRoute _clientRoute;// маршрут заказа от точки подачи по точкам назначения

	/**
	 * Follow modes are visited in order from FIRST to LAST, wrapping around; FOLLOW_MODE_ME has no
	 * case of its own in nextFollowMode or updateFollowMode, so it is passed over.
	 */
	private final static int FOLLOW_MODE_FIRST 			=1;

	private final static int FOLLOW_MODE_ALL_ROUTES 	=FOLLOW_MODE_FIRST+0;
	private final static int FOLLOW_MODE_RIDE_ROUTE 	=FOLLOW_MODE_FIRST+1;
	private final static int FOLLOW_MODE_CLIENT_ROUTE 	=FOLLOW_MODE_FIRST+2;
	private final static int FOLLOW_MODE_ME 			=FOLLOW_MODE_FIRST+3;

	private final static int FOLLOW_MODE_LAST 			=FOLLOW_MODE_ME;

	/**
	 * FIRST equals FOLLOW_MODE_ALL_ROUTES, so the map starts by fitting both routes.
	 */
	private int _followMode= FOLLOW_MODE_FIRST;

	/**
	 * Holds the pickup marker first, then the markers of visible destinations in route order;
	 * checkMarkers compares against the order in this same sequence.
	 */
	private List<AddressMarker> _markers = new ArrayList<AddressMarker>();

	private rf.taxisoft.driver.android_base.controls.CollapseButton _collapse;

	private boolean _isCollapsed=false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View frg = inflater.inflate(R.layout.current_order_view, null);
		init(frg);
		// Set before updateInfo so that an order passed in before the view existed is filled in
		// here.
		_inited=true;
		updateInfo();
		return frg;
	}

	/**
	 * Builds the part wrappers over the inflated view and hides their open and call controls. It
	 * makes a tap on the info container toggle collapsing and sends menu clicks to this fragment.
	 * The route overlays created here get their map lines only later, in afterInit.
	 */
	private void init(View v) {
		_menu = (ActionMenu2) v.findViewById(R.id.fam);

		_routePart = new OrderPartRoute(v);
		_pricePart = new OrderPartPrice(v);
		_pricePromoPart = new OrderPartPricePromo(v);
		_typesPart = new OrderPartTypes(v);
		_markupsPart = new OrderPartMarkup(v);
		_clientPart = new OrderPartClient(v);
		_timeDistPart = new OrderPartTimeDist(v);
		_commentPart = new OrderPartComment(v);
		_timerPart = new OrderPartTimer(v);

		_routePart.setOpenVisible(false);
		_markupsPart.setOpenVisible(false);
		_clientPart.setCallVisible(false);

		v.findViewById(R.id.order_info_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleCollapse();
			}
		});

		_menu.setOnMenuItemClickListener(this);

		_clientRoute =new MapRoute(-11264);
		_rideRoute=new MapRoute(-16777216);

		initMap();

	}

	/**
	 * Reuses a map fragment already attached to the container, as after recreation, instead of
	 * adding a second one; otherwise a new map fragment is added. The listener is what makes
	 * afterInit run.
	 */
	private void initMap() {
		Fragment frg=getChildFragmentManager().findFragmentById(R.id.frg_current_order_view_map);

		if (frg!=null&&(frg instanceof BaseMapView2)){
			_map = (BaseGoogleMapView)frg;
		}
		else {
			_map = new BaseGoogleMapView();
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.frg_current_order_view_map, _map)
					.commit();
		}
		_map.setMapListener(this);
	}



	/**
	 * A click on the navigation item only collapses the panels; it never expands them.
	 */
	@Override
	public boolean onClick() {
		if (!isCollapsed()) toggleCollapse();
		return false;
	}

	/**
	 * Created once and set as the title view; its click toggles the same state as a tap on the
	 * info container.
	 */
	private CollapseButton getCollapseButton() {
		if (_collapse == null) {
			_collapse = CollapseButton.make(getActivity());
			_collapse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleCollapse();
				}
			});
		}
		return _collapse;
	}

	private boolean isCollapsed() {
		return _isCollapsed;
	}

	/**
	 * Flips the state and points the arrow to match, then shows or hides the panels.
	 */
	private void toggleCollapse() {
		if (!isCollapsed()) {
			getCollapseButton().setDown();
			_isCollapsed=true;
		}
		else {
			getCollapseButton().setUp();
			_isCollapsed=false;
		}
		applyCollapse();
	}

	/**
	 * Collapsing hides the client, markups, time and distance, and route panels, plus the rate,
	 * time and tariff lines; price, promo, comment and timer stay visible.
	 */
	private void applyCollapse() {
		if (isCollapsed()) {
			_clientPart.setVisible(false);
			_markupsPart.setVisible(false);
			_timeDistPart.setVisible(false);
			_routePart.setVisible(false);
			_typesPart.setRateVisible(false);
			_typesPart.setTimeVisible(false);
			_pricePart.setTariffVisible(false);
		}
		else {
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
	 * The order must not be null, since its id is read at once; the id is kept so the order can be
	 * found again after recreation.
	 */
	public void setOrder(Order order) {
		_order=order;
		_orderId=order.getId();
		updateInfo();
	}

	/**
	 * Both stored ids end up as the same order id, taken from the offer's inner order.
	 */
	public void setNewOrder(rf.taxisoft.driver.android_base.core.NewOrder newOrder) {
		_newOrder=newOrder;
		_newOrderId=_newOrder.getOrder().getId();
		setOrder(newOrder.getOrder());
	}


	/**
	 * Rebuilds the menu from scratch. Only an offer gets the countdown. An order for which isMy is
	 * true gets the single Select item; any other gets Cancel and Accept. Item indices are Menu
	 * ordinals, which onMenuItemClick maps back through Menu.values().
	 */
	private void updateMenu() {
		_menu.clearMenu();
		if (_newOrder!=null) _menu.setTimer();
		if(_order.isMy()){
			_menu.addMenuItem(Menu.Select.ordinal(), getString(R.string.new_order_accept), true, R.drawable.confirm).green();
		}
		else {
			_menu.addMenuItem(Menu.Cancel.ordinal(), getString(R.string.new_order_cancel), true, R.drawable.cancel).red();
			_menu.addMenuItem(Menu.Accept.ordinal(), getString(R.string.new_order_accept), true, R.drawable.confirm).green();
		}
		_menu.open();
	}

	/**
	 * The order of these constants fixes the menu item indices.
	 */
	private enum Menu {
		Accept,
		Select,
		Cancel,
		}

	/**
	 * Needs both an inflated view and an order. For an offer it swaps the timeout subscription and
	 * hides the timer; otherwise the timer shows the time to the client.
	 */
	private void updateInfo() {
		if (_inited&&_order!=null) {
			if (_newOrder != null) {
				// The previous subscription is cancelled first, so only one callback drives the
				// countdown after repeated calls.
				if (_onTimeoutHandler!=null){
					_onTimeoutHandler.cancel();
					_onTimeoutHandler=null;
				}
				// Each firing updates the countdown in the menu, and once the offer has timed out
				// it leaves the screen through back navigation.
				_onTimeoutHandler=_newOrder.getTimeoutEvent().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
					@Override
					protected Void run(TaskResult<Void> param) throws Exception {
						if(_menu!=null) _menu.setTimerTime(_newOrder.getLost());
						if (_newOrder.isTimeout()) {
							TaxiSoftApp.getApp(NewOrder.this).getMainNavigationController().handleBack();
						}
						return null;
					}
				});
				_timerPart.setVisible(false);
			} else {

				_timerPart.setTitle(R.string.time_to_client);
				_timerPart.setVisible(true);
			}
			TaxiSoftApp.getApp(this).getMainNavigationController().setTitle(this, getString(R.string.new_order_title));
			TaxiSoftApp.getApp(this).getMainNavigationController().setTitleView(this, getCollapseButton());

			updateMenu();

			_pricePart.fill(_order);
			_pricePromoPart.fill(_order);
			_routePart.fill(_order);
			_typesPart.fill(_order);

			// Placeholder until the client route is built; updateRouteLengths replaces it.
			_timeDistPart.setDist("...", "");

			// Folds the Period into total seconds, which is positive once the order time has
			// passed. For 1 day 2 h 3 min 4 s: 1*24=24, +2=26, *60=1560, +3=1563, *60=93780,
			// +4=93784.
			DateTime now=DateTime.now();
			Period period = new Period(_order.getTime(), now);
			int seconds=(period.getWeeks()*7+period.getDays())*24;
			seconds+=period.getHours();
			seconds*=60;
			seconds+=period.getMinutes();
			seconds*=60;
			seconds+=period.getSeconds();

			// The sign is dropped here because the timer gets it separately as a flag.
			OrderUtils.Tuple<String, String> tuple = OrderUtils.formatedDuration(Math.abs(seconds), this.getResources());
			_timeDistPart.setTime(tuple.get1(), tuple.get2());

			if (_order.hasClient()) {
				_clientPart.setAvailable(true);
				_clientPart.setName(_order.getClientName());
				_clientPart.setAvatar(_order.getAvatar());
			} else {
				_clientPart.setAvailable(false);
			}

			_commentPart.setComment(_order.getComment());

			_markupsPart.setMarkups(getString(R.string.no_markups));

			// Set here as updateTimer sets it every second: the absolute value and a flag that is
			// true once the order time has passed.
			_timerPart.setValue(OrderUtils.formatSecondsToDurationString(Math.abs(seconds)), seconds>0);

			// Routes go before markers; both use the pickup and destination locations, skipping
			// empty ones.
			updateRoutes(_order);

			checkMarkers(_order);

		}
	}


	/**
	 * Runs every second from onResume, and only for an order that is not an offer; it repeats the
	 * seconds calculation of updateInfo.
	 */
	private void updateTimer() {
		if (_order!=null&&_newOrder==null) {
			DateTime now=DateTime.now();
			Period period = new Period(_order.getTime(), now);
			int seconds=(period.getWeeks()*7+period.getDays())*24;
			seconds+=period.getHours();
			seconds*=60;
			seconds+=period.getMinutes();
			seconds*=60;
			seconds+=period.getSeconds();

			_timerPart.setValue(OrderUtils.formatSecondsToDurationString(Math.abs(seconds)),seconds>0);
		}

	}

	/**
	 * With no markers it builds them only if there is a pickup address. Otherwise it walks the
	 * markers in the order updateMarkers creates them and compares addresses by reference. A
	 * different address, or running out of markers, triggers a full rebuild.
	 */
	private void checkMarkers(Order order) {
		if(_markers==null||_markers.size()==0){
			if(order.getFrom()!=null) updateMarkers(order);
			return;
		}

		Iterator<AddressMarker> iter = _markers.iterator();
		boolean needUpdate=false;

		// The pickup needs a rebuild if it has a location but the first marker is missing or
		// belongs to another address object.
		if (order.getFrom()!=null&&!LocationUtils.isLocationEmpty(order.getFrom().getLocation())&&(!(iter.hasNext())||iter.next().address()!=order.getFrom())) needUpdate=true;

		if (!needUpdate&&!order.isHiddenDestination()){
			for (GeoAddress to: order.getTo()) {
				if ((!LocationUtils.isLocationEmpty(to.getLocation()))&&(!(iter.hasNext())||iter.next().address()!=to)){
					needUpdate=true;
					break;
				}
			}
		}
		if (needUpdate){
			updateMarkers(order);
		}
	}

	/**
	 * Old markers are always cleared first; if the map is not ready the list stays empty and the
	 * next checkMarkers builds it. Labels count only the places actually drawn: with pickup and
	 * three destinations A, B, C that all have locations, the labels are 1 Start, 2 and 3
	 * Checkpoint, 4 Finish.
	 */
	private void updateMarkers(Order order) {
		cleanMarkers();
		if (_map==null||!_map.isReady()) return;

		int number=1;



		if (order.getFrom()!=null&&!LocationUtils.isLocationEmpty(order.getFrom().getLocation())) {
			_markers.add(new AddressMarker(
					order.getFrom(),
					_map.createMarker(order.getFrom().getLocation()),
					Integer.toString(number),
					AddressMarker.AddressMarkerType.Start));
			number++;
		}

		if (!order.isHiddenDestination()) {
			List<GeoAddress> to = order.getTo();

			AddressMarker.AddressMarkerType type;
			for (int i=0;i<to.size();i++) {
				GeoAddress address = to.get(i);
				// Finish goes to the last destination in the list even when an earlier one was
				// skipped for an empty location.
				if (i==to.size()-1){
					type=AddressMarker.AddressMarkerType.Finish;
				}
				else {
					type=AddressMarker.AddressMarkerType.Checkpoint;
				}

				if (!LocationUtils.isLocationEmpty(address.getLocation()))
				{
					_markers.add(new AddressMarker(
							address,
							_map.createMarker(address.getLocation()),
							Integer.toString(number),
							type));
					number++;

				}
			}
		}

	}

	/**
	 * Removes each marker from the map before emptying the list.
	 */
	private void cleanMarkers() {
		if(_markers!=null&&_markers.size()!=0){
			for (AddressMarker marker:_markers){
				marker.clear();
			}
			_markers.clear();
		}
	}

	/**
	 * The ride route runs from the current location to the pickup; the client route runs from the
	 * pickup through the visible destinations. The client route is built once and then left alone,
	 * while the ride route is advanced as the driver moves.
	 */
	private void updateRoutes(Order order) {
		if (order==null) return;
		updateRouteLengths(order);
		Location cur= TaxiSoftApp.getApp(this).getCurrentLocation();
		List<Location> route1 = new ArrayList<Location>();
		if (!LocationUtils.isLocationEmpty(cur)) route1.add(cur);
		final MapRoute routeOverlay = _rideRoute;
		if (order.getFrom()!=null&&!LocationUtils.isLocationEmpty(order.getFrom().getLocation())) route1.add(order.getFrom().getLocation());


		if (_clientRoute.getRoute() == null && _loadClientRoute == null) {
			List<Location> route2 = new ArrayList<Location>();
			if (order.getFrom()!=null&&!LocationUtils.isLocationEmpty(order.getFrom().getLocation())) route2.add(order.getFrom().getLocation());
			if(!order.isHiddenDestination()){
				for (GeoAddress to: order.getTo()) {
					if (!LocationUtils.isLocationEmpty(to.getLocation())) route2.add(to.getLocation());
				}
			}
			// At least two points are needed, so a pickup with hidden destinations builds nothing.
			if (route2.size() > 1) {
				_loadClientRoute = TaxiSoftApp.getApp(this).buildRoute(route2.toArray(new Location[route2.size()]))
						.NextOnUI(new TaskRunnable<TaskResult<Route>, Route>() {
							@Override
							protected Route run(TaskResult<Route> param) throws Exception {
								if (param.isComplete()) showRoute(param.getResult(),_clientRoute,false);
								_loadClientRoute =null;
								// Calling again refreshes the distance text; the client branch is
								// skipped now that the route exists.
								if (_clientRoute.getRoute()!=null) updateRoutes(_order);

								return null;
							}
						});
			}
		}


		//не хватает точек для маршрута - сбрасываем посчитанный маршрут
		if (cur == null || route1.size() < 2) {
			routeOverlay.setRoute(null);
			return;
		}
		final Route route = routeOverlay.getRoute();

		//обновляемся - пробуем обновить
		if (route != null) {
			// RouteUpdater tries to move the existing route to the current location without a new
			// build.
			if(!RouteUpdater.update(cur,route)){
				//если не вышло - сбрасываем и пробуем заново
				routeOverlay.setRoute(null);
				// With the route now null, this call reaches the build branch below.
				updateRoutes(_order);
			}
			else {
				//если вышло - показываем обновленный маршрут
				routeOverlay.setRoute(route);
			}
			return;
		}
		// Starts a build only if none is pending; the callback clears the handle and calls again
		// once a route has been set.
		if (_loadCurrentRoute == null) {
			_loadCurrentRoute = TaxiSoftApp.getApp(this).buildRoute(route1.toArray(new Location[route1.size()]))
					.NextOnUI(new TaskRunnable<TaskResult<Route>, Route>() {
						@Override
						protected Route run(TaskResult<Route> param) throws Exception {
							if (param.isComplete()) showRoute(param.getResult(),routeOverlay,false);
							_loadCurrentRoute =null;

							if (routeOverlay.getRoute()!=null) updateRoutes(_order);

							return null;
						}
					});
		}
	}

	/**
	 * The distance is formatted with the order's rate, so the units follow that rate.
	 */
	private void updateRouteLengths(Order order) {
		if (_clientRoute == null) return;

		Route route = _clientRoute.getRoute();
		if (route == null) {
			_timeDistPart.setDist("...", "");
		}else {
			OrderUtils.Tuple<String, String> formattedDistance = OrderUtils.formatedDistance(route.distance(), order.getRate(), getResources());

			_timeDistPart.setDist(formattedDistance.get1(), formattedDistance.get2());
		}
	}

	/**
	 * The target is cleared first, so a null or empty result leaves that overlay empty. An
	 * exception from setRoute is caught, and in that case the follow mode is still reapplied
	 * without animation, so the camera fits the new bounds.
	 */
	private void showRoute(Route route, final MapRoute target, boolean withAnim) {
		if (_map==null||target==null) return;
		target.setRoute(null);
		if (route == null||route.size() == 0) return;
		try {
			target.setRoute(route);
		} catch (Exception e) {
		} finally {
			updateFollowMode(false);
		}
	}

	/**
	 * Moves to the next mode, wrapping after the last. Both route modes are skipped when there is
	 * no active order or its state is past OnSpot. Example: from FOLLOW_MODE_ALL_ROUTES with no
	 * active order, the mode skips FOLLOW_MODE_RIDE_ROUTE and stops at FOLLOW_MODE_CLIENT_ROUTE.
	 */
	private void nextFollowMode() {
		_followMode++;
		if (_followMode>FOLLOW_MODE_LAST) _followMode=FOLLOW_MODE_FIRST;
		switch (_followMode){
			case FOLLOW_MODE_ALL_ROUTES:
			case FOLLOW_MODE_RIDE_ROUTE:
				ActiveOrder aOrder=TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
				if (aOrder==null) {
					nextFollowMode();
					return;
				}

				if(aOrder.getState().isGreat(OrderState.OnSpot)){
					nextFollowMode();
					return;
				}
				break;
			case FOLLOW_MODE_CLIENT_ROUTE:
				break;
			default:
				nextFollowMode();
				break;
		}
		updateFollowMode(true);
	}

	/**
	 * Each mode sets its tracking icon, turns off following the driver and zooms to its route
	 * bounds when a route exists. All routes uses the merged bounds of both overlays; any other
	 * mode value moves on to the next mode.
	 */
	private void updateFollowMode(boolean withAnim) {
		switch (_followMode){

			case FOLLOW_MODE_ALL_ROUTES:
				_map.setTrackingIcon(R.drawable.fam_show_all_path);
				_map.disableFollowMe();
				LatLngBounds merged = MapRoute.mergedBounds(_rideRoute, _clientRoute);
				if(merged!=null){
					_map.zoomTo(merged, withAnim);
				}
				break;
			case FOLLOW_MODE_CLIENT_ROUTE:
				_map.setTrackingIcon(R.drawable.fam_show_path_pickup_to_dropoff);
				_map.disableFollowMe();
				if (_clientRoute !=null&&_clientRoute.getRoute()!=null) {
					_map.zoomTo(_clientRoute.bounds(),withAnim);
				}
				break;
			case FOLLOW_MODE_RIDE_ROUTE:
				_map.setTrackingIcon(R.drawable.fam_show_path_driver_to_pickup);
				_map.disableFollowMe();
				if (_rideRoute !=null&&_rideRoute.getRoute()!=null){
					_map.zoomTo(_rideRoute.bounds(),withAnim);
				}
				break;
			default:
				nextFollowMode();
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		if(state==null) state=new Bundle();
		state.putInt(STATE_KEY_ORDERID, _orderId);
		state.putInt(STATE_KEY_NEWORDERID, _newOrderId);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			_orderId = savedInstanceState.getInt(STATE_KEY_ORDERID, 0);
			_newOrderId = savedInstanceState.getInt(STATE_KEY_NEWORDERID,0);
		}
	}

	/**
	 * The offer is looked up first because setNewOrder also sets the order, which skips the second
	 * lookup. Markers are cleared so that updateInfo rebuilds them on the current map.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (_newOrder==null&&_newOrderId!=0){
			_newOrder=TaxiSoftApp.getApp(this).getNewOrder(_newOrderId);
			if (_newOrder!=null) setNewOrder(_newOrder);
		}
		if (_order==null&&_orderId!=0){
			_order=TaxiSoftApp.getApp(this).getOrder(_orderId);
			if (_order!=null) setOrder(_order);
		}
		cleanMarkers();
		updateInfo();
		_updateTimer=new IntervalTask(1000L);
		_updateTimer.NextOnUI(new TaskRunnable() {
			@Override
			protected Object run(Object param) throws Exception {
				updateTimer();
				return null;
			}
		});
	}

	/**
	 * Cancelled handles are set to null so that updateInfo and updateRoutes can start fresh tasks
	 * on the next resume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(_updateTimer!=null){
			_updateTimer.cancel();
			_updateTimer=null;
		}
		if(_onTimeoutHandler!=null){
			_onTimeoutHandler.cancel();
			_onTimeoutHandler=null;
		}
		if(_loadClientRoute!=null){
			_loadClientRoute.cancel();
			_loadClientRoute=null;
		}
		if(_loadCurrentRoute!=null){
			_loadCurrentRoute.cancel();
			_loadCurrentRoute=null;
		}
	}
	/**
	 * Goes back first, then acts: Cancel rejects the offer, Accept confirms an offer or tries to
	 * take a plain order, and Select tries to take the order.
	 */
	@Override
	public void onMenuItemClick(ActionMenu2 menu, int index) {
		TaxiSoftApp.getApp(this).getMainNavigationController().handleBack();

		switch(Menu.values()[index]){
			case Cancel:
				if (_newOrder!=null) _newOrder.reject();
				break;
			case Accept:
				if (_newOrder!=null) _newOrder.confirm();
				else {
					TaxiSoftApp.getApp(this).TrySetOrder(_order);
				}
				break;
			case Select:
				TaxiSoftApp.getApp(this).TrySetOrder(_order);
				break;
		}

	}

    @Override
    public boolean handleBack() {
        return false;
    }

	@Override
	public void onMarkerClick(MapPin marker) {

	}

	/**
	 * Called once the map is ready: each route gets its line, and updateInfo runs again so that
	 * markers and routes can now be drawn.
	 */
	@Override
	public void afterInit() {
		_clientRoute.init(_map.addLine(), null);
		_rideRoute.init(_map.addLine(), null);
		updateInfo();
	}

	@Override
	public void onTrackingClick() {

	}

    @Override
    public void onExternalNavigatorClick() {

    }

	@Override
	public void OnMenuState(boolean collapsed) {

	}
}
