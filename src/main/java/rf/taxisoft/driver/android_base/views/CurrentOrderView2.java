/*
 * Shows the driver's current order as a fragment: order text, a state-dependent action menu,
 * numbered address markers and two route lines on a Google map. onStart subscribes to the app's
 * current-order value, and each change runs updateInfo on the UI thread. updateInfo fills the
 * views and then calls updateForState (menu), updateRoutes (route building) and checkMarkers
 * (markers). The map reports readiness through afterInit, which binds both route lines and runs
 * updateInfo again. Route builds run asynchronously, at most one per kind, tracked in task fields
 * that their callbacks clear; onPause cancels them and onStop cancels the subscription.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.ActionMenu;
import rf.taxisoft.driver.android_base.controls.BaseGoogleMapView;
import rf.taxisoft.driver.android_base.controls.BaseMapView2;
import rf.taxisoft.driver.android_base.controls.CircleImageView;
import rf.taxisoft.driver.android_base.controls.CollapseButton;
import rf.taxisoft.driver.android_base.controls.FloatingActionMenu;
import rf.taxisoft.driver.android_base.controls.map.MapLine;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.Markup;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.net.commands.ArrivalTimeResponse;
import rf.taxisoft.driver.android_base.core.tasks.DelayedTask;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;
import rf.taxisoft.driver.android_base.utils.ImageUtils;
import rf.taxisoft.driver.android_base.utils.RouteUpdater;
import rf.taxisoft.driver.android_base.utils.ScrollingTextView;

/**
 * Acts as the map's listener (afterInit, tracking, navigator and menu-state callbacks) and as the
 * click listener of the floating action menu.
 */
public class CurrentOrderView2 extends INavigationItem implements BaseGoogleMapView.OnMapListener, ActionMenu.OnMenuItemClickListener {
	private static final Logger logger = Logger.getForCurrentClass();
	private TextView                           _toTimeForCurb;
	private TextView                           _toTimeForCurbText;
	private ScrollingTextView                  _to;
	private TextView                           _client;
	private CircleImageView                    _avatar;
	private TextView                           _price;
	private TextView                           _currency;
	private TextView                           _tariff_info;
	private TextView                           _tariff;
	/**
	 * Bundle key under which onSaveInstanceState stores _orderId and onViewStateRestored reads it
	 * back, with 0 as the default.
	 */
	private static final String                STATE_KEY_ORDERID = "STATE_KEY_ORDERID";
	/**
	 * Kept in display order: the pickup marker first (if any), then one per plotted destination;
	 * checkMarkers relies on this order when it compares markers to addresses.
	 */
	private List<AddressMarker>                _markers          = new ArrayList<AddressMarker>();
	private BaseGoogleMapView _map;            // карта (Google Service)
	private ActionMenu _menu;               // меню
	private TextView                           _toTime;          // время подачи
	private TextView                           _toDist;          //расстояние до подачи
	private TextView                           _speed;
	/**
	 * 0 while there is no order; updateForState compares it with the order's id to decide whether
	 * the menu must be rebuilt.
	 */
	private int                                _orderId          = 0;
	private ScrollingTextView                  _from;
	private TaxiSoftApp _app;
	private TextView                           _comment;
	private View                               _comment_container;

	private MapRoute _clientRoute;       //маршрута для клиента
	private MapRoute _rideRoute;        //маршрут до места подачи
	/**
	 * Current camera mode, one of the FOLLOW_MODE_* values; nextFollowMode advances it and
	 * updateFollowMode applies it.
	 */
	private int                   _followMode = FOLLOW_MODE_ALL_ROUTES;

	private boolean                     _callAvailable          = true;
	/**
	 * Open state of the action menu and of the info panel, saved by OnMenuState when the map menu
	 * opens and restored when it closes.
	 */
	private boolean                     _lastMenuState, _lastInfoState;
	private CollapseButton              _collapse;
	private FloatingActionMenu          menu_map;
	private View                        _expand;
	private View                        _expandable;

	private ITask<Route>                _loadCurrentRoute;  // задача на загрузку полного маршрута
	/**
	 * Non-null while the pickup-to-destinations route is being built; updateRoutes starts no
	 * second build while it is set.
	 */
	private ITask<Route>                _loadClientRoute;
	/**
	 * Created in onStart and cancelled and nulled in onStop.
	 */
	private ITask<Void>                 _updateRoutes;
	/**
	 * Pending 3-second delay started by blockCallBtns; unblockCallBtns cancels it.
	 */
	private ITask<Void>                 _resetCallBlock         = null;
	/**
	 * Non-null while a state change sent by nextState is in flight; onSelectTime(true) does
	 * nothing while it is set.
	 */
	private ITask<Void>                 _nextStateTask          = null;
	/**
	 * Reader of the app's current order, set in onStart; while it is null, updateInfo returns at
	 * once.
	 */
	private WatchableValue.IReader<ActiveOrder> _activeOrderReader;
	/**
	 * Subscription to current-order changes, cancelled in onStop so no update reaches a stopped
	 * fragment.
	 */
	private ITask<Void>                 _onCurrentOrderChanged;
	/**
	 * State for which the menu was last built; onStart sets it to null so the first update
	 * rebuilds the menu.
	 */
	OrderState                          _lastState;

    private TextView                    curbCost;
    private LinearLayout                rlInfoTrips;
    private RelativeLayout              rlCurbCost;
    private RelativeLayout              change_trip;

    /**
     * Режим слежения
     */
    private static final int FOLLOW_MODE_ALL_ROUTES  = 1;
    private static final int FOLLOW_MODE_RIDE_ROUTE  = 2;
    private static final int FOLLOW_MODE_CLIENT_ROUTE= 3;
    private static final int FOLLOW_MODE_ME          = 4;
    /**
     * Bounds of the cycle in nextFollowMode: after LAST the mode wraps back to FIRST.
     */
    private static final int FOLLOW_MODE_LAST = FOLLOW_MODE_ME;
    private static final int FOLLOW_MODE_FIRST = FOLLOW_MODE_ALL_ROUTES;
    /**
     * True while a TimeSeekDialog is shown; it stops a second dialog from opening until the first
     * is dismissed.
     */
    private boolean _waitTime= false;

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		_app = TaxiSoftApp.getApp(this);

        logger.debug("CurrentOrder onCreateView");
		View view = inflater.inflate(R.layout.current_order_view2, null);

		_from = view.findViewById(R.id.orders_list_item_view_from);
		_to = view.findViewById(R.id.orders_list_item_view_to);
		_from.setHorizontalFadingEdgeEnabled(true);
		_to.setHorizontalFadingEdgeEnabled(true);

        _comment            = view.findViewById(R.id.orders_list_item_view_comment);
		_comment_container  = view.findViewById(R.id.orders_list_item_view_comment_container);
		_toTime             = view.findViewById(R.id.orders_list_item_view_to_time);
        _toDist             = view.findViewById(R.id.orders_list_item_view_to_distance);
        _client             = view.findViewById(R.id.orders_list_item_view_client);
        _avatar             = view.findViewById(R.id.current_order_avatar);
        _price              = view.findViewById(R.id.price);
        _currency           = view.findViewById(R.id.currency);
        _tariff             = view.findViewById(R.id.tariff);
        _tariff_info        = view.findViewById(R.id.tariff_info);
        curbCost            = view.findViewById(R.id.cost_curb);
        rlInfoTrips         = view.findViewById(R.id.ll_info_trips);
        rlCurbCost          = view.findViewById(R.id.rl_curb_cost);
        change_trip         = view.findViewById(R.id.change_trip);

        _menu = view.findViewById(R.id.fam);
		_expandable = view.findViewById(R.id.frg_current_order_view_expandable);
		_expand = view.findViewById(R.id.frg_current_order_view_expand);

        _toTimeForCurb = view.findViewById(R.id.ext_info);
        _toTimeForCurbText = view.findViewById(R.id.ext_info_desc);

		_speed = view.findViewById(R.id.speed);

		_menu.setOnMenuItemClickListener(this);

		// The handle and the expandable panel both toggle the panel, so tapping either one
		// collapses or expands it.
		_expand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expand();
			}
		});
		_expandable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expand();
			}
		});

		// The holders only store routes until afterInit gives each one a map line.
		_clientRoute = new MapRoute(0xffffd400); // жёлтый
		_rideRoute = new MapRoute(Color.BLACK);   // чёрный

		initMap();

        //при клике на изменить маршрут
        change_trip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
		return view;
	}

    @Override
	public void onStart() {
		super.onStart();

		cleanMarkers();

		_lastState = null;
		// Keeps the reader for updateInfo and the subscription handle for onStop; every change of
		// the current order runs updateInfo on the UI thread.
		_onCurrentOrderChanged =
			(_activeOrderReader = TaxiSoftApp.getApp(this).getCurrentOrder()).getEvent().NextOnUI(new OnOrderChangedRunnable());
		(_updateRoutes = new IntervalTask<>(3 * 1000)).NextOnUI(new TaskRunnable<TaskResult<Void>, Void>(){
			@Override
			protected Void run(TaskResult<Void> result) throws Exception {
				return null;
			}
		});
		// Fills the screen right away instead of waiting for the next order change.
		updateInfo();
	}

	@Override
	public void onStop() {
		// unblockCallBtns runs first, so a pending call-block delay is cancelled before the
		// subscriptions are dropped.
		super.onStop();
		unblockCallBtns();
		if(_updateRoutes != null){
			_updateRoutes.cancel();
			_updateRoutes = null;
		}
		if(_onCurrentOrderChanged != null){
			_onCurrentOrderChanged.cancel();
			_onCurrentOrderChanged = null;
		}
	}

	@Override
	public void onPause() {
		// Cancels in-flight route builds and nulls their fields, so the next updateRoutes after
		// resuming can start new builds.
		super.onPause();
		if(_loadClientRoute != null){
			_loadClientRoute.cancel();
			_loadClientRoute = null;
		}
		if(_loadCurrentRoute != null){
			_loadCurrentRoute.cancel();
			_loadCurrentRoute = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(outState == null){
			outState = new Bundle();
		}
		// The saved id is read back in onViewStateRestored; 0 means no order.
		outState.putInt(STATE_KEY_ORDERID, _orderId);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if(savedInstanceState != null){
			_orderId = savedInstanceState.getInt(STATE_KEY_ORDERID, 0);
		}
	}

    /**
     * Switches the panel between height 0 (collapsed) and WRAP_CONTENT. The map's own menu is
     * shown only while the panel is expanded.
     */
    private void expand() {
        ViewGroup.LayoutParams lp = _expandable.getLayoutParams();
        if (lp.height == 0) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            _map.VisibleMenu(true);
        } else {
            lp.height = 0;
            _map.VisibleMenu(false);
        }
        _expandable.setLayoutParams(lp);
    }

    private boolean isExpand() {
        // A layout height of exactly 0 is the collapsed state set by expand().
        return _expandable.getLayoutParams().height != 0;
    }

    private void setTextViewText(TextView view, int resId) {
		setTextViewText(view, getResources().getString(resId));
	}

	/**
	 * Calls setText only when the hash of the current text differs from the new text's hash. A
	 * null text is passed straight to setText.
	 */
	private void setTextViewText(TextView view, String text) {
		String orData = view.getText().toString();
		if(text == null || orData.hashCode() != text.hashCode())
			view.setText(text);
	}

	/**
	 * Puts a new instance of cls into the main frame only when a different class is shown there.
	 * cls.newInstance needs a public no-argument constructor; any exception leaves the frame
	 * unchanged.
	 */
	private <T extends Fragment> void replace(Class<T> cls) {
        try {
			FixedFragment f = (FixedFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.act_main_frame);
			if (f == null || f.getClass() != cls) {
				FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
				trans.replace(R.id.act_main_frame, cls.newInstance());
				trans.commit();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fractional prices get two decimals, whole prices none, and a currency suffix chosen by SDK
	 * level. For example 12.5 becomes "12.50" and 12.0 becomes "12", each followed by the suffix
	 * string.
	 */
	private String getPrice(double aPrice) {
		if(aPrice - (int)aPrice > 0)
			return String.format("%.2f", aPrice)
				+ (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ? getString(R.string.rub)
					: getString(R.string.rub_symbol));

		return String.format("%.0f", aPrice)
			+ (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ? getString(R.string.rub)
				: getString(R.string.rub_symbol));
	}

	private String getStringInfoTariff(ActiveOrder order) {
		return getString(R.string.tariff_info_one);
	}

	/**
	 * Creates the collapse button once and reuses it; updateInfo sets it as the title view on
	 * every call.
	 */
	private CollapseButton getCollapseButton(){
		if(_collapse == null){
			_collapse = CollapseButton.make(getActivity());
			_collapse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					expand();
				}
			});
		}
		return _collapse;
	}

	/**
	 * Central refresh, called on order changes, from afterInit and from the call-block toggles. It
	 * fills the text views, rebuilds the menu if needed, then refreshes the routes and markers.
	 */
	private void updateInfo(){
		if(_activeOrderReader == null){
			return;
		}
		final ActiveOrder order = _activeOrderReader.getValue();
		// Without an order only the id is reset; the views keep whatever they showed before.
		if(order == null){
			_orderId = 0;
		}

		TaxiSoftApp.getApp(this).getMainNavigationController().setTitleView(this, getCollapseButton());
		//Заполнение сведениями о заказе
		if(order != null){
            // Runs before _orderId is assigned, because updateForState compares the new id with
            // the previous one. Assigning the id first would stop a new order in the same state
            // from rebuilding the menu.
            updateForState(order);
			_orderId = order.getId();
			_tariff.setText(getString(R.string.tarif_name) + " " + order.getRate().getName());

			_tariff_info.setText(getStringInfoTariff(order));

            // An order without a pickup address is shown as a curb order: curb label, trip info
            // hidden and the price put in the curb cost field.
            if (order.getFrom() == null){
                setTextViewText(_from, R.string.order_curb);
                rlInfoTrips.setVisibility(View.GONE);
                curbCost.setText(getPrice(order.getPrice()));
            } else {
                setTextViewText(_from, order.getFrom().getName());
                rlInfoTrips.setVisibility(View.VISIBLE);
            }
			setTextViewText(_to, order.formatToAddresses(getResources().getString(R.string.order_free)));

			if (order.getClientName() != null && !order.getClientName().isEmpty())
                _client.setText(order.getClientName());
            else
                _client.setText("");

            if (order.getAvatar() != null && !order.getAvatar().isEmpty()) {
                // The view's tag holds the URL of the last requested avatar. A load starts only
                // when the URL changes, and its callback draws the bitmap only if the tag still
                // matches, so a late earlier load cannot overwrite a newer avatar.
                final String prevAvatarUrl = (String) _avatar.getTag();
                if (prevAvatarUrl == null || !prevAvatarUrl.equals(order.getAvatar())) {
                    _avatar.setTag(order.getAvatar());
                    ImageUtils.LoadImage(order.getAvatar()).NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
                        @Override
                        protected Void run(TaskResult<Bitmap> result) throws Exception {
                            if (result.isComplete() && order.getAvatar().equals(_avatar.getTag())) {
                                _avatar.setImageBitmap(result.getResult());
                            }
                            return null;
                        }
                    });
                }
            }


            // Seconds from the arrival time to now, formatted with the hour and minute unit
            // strings.
            if (order.hasArrivalTime()) setTextViewText(_toTime,
                    OrderUtils.formatSecondsToDurationText((DateTime.now().getMillis() - order.getArrivalTime().getMillis()) / 1000.0,
                            getString(R.string.time_h), getString(R.string.time_m)));

            setTextViewText(_price, getPrice(order.getPrice()));
            setTextViewText(_currency, order.getRate().currency().sign());

			// Each of the four handled states sets its own title and extra-info pair; any other
			// state leaves them as they were.
			switch(order.getState()){
                case Ride:
	                _app.getMainNavigationController().setTitle(this, getString(R.string.current_order_ride));
                    setTextViewText(_toTimeForCurb, OrderUtils.formatSecondsToDurationString(order.getPrices().getTime()));
                    setTextViewText(_toTimeForCurbText, R.string.oi_elapsed_time);
		                    break;
                case OnSpot:
	                _app.getMainNavigationController().setTitle(this, getString(R.string.current_order_onspot));
                    setTextViewText(_toTimeForCurb, OrderUtils.formatSecondsToDurationString(order.getPrices().getWaitTime()));
                    setTextViewText(_toTimeForCurbText, R.string.oi_waiting);
		                    break;
                case Left:
	                _app.getMainNavigationController().setTitle(this, getString(R.string.current_order_left));
                    if (order.hasArrivalTime()) setTextViewText(_toTimeForCurb, OrderUtils.formatSecondsToDurationString((DateTime.now().getMillis()
                            - order.getArrivalTime().getMillis()) / 1000.0));
                    setTextViewText(_toTimeForCurbText, R.string.oi_arrival_time);
                    break;
                case Confirm:
	                _app.getMainNavigationController().setTitle(this, getString(R.string.current_order_confirm));
                    setTextViewText(_toTimeForCurb, "");
                    setTextViewText(_toTimeForCurbText, "");
		                    break;
			}
			// Joins the applied markup names with ", "; for example "A" and "B" give "A, B". With
			// no markups the comment container is hidden.
			SparseArray<Markup> markups = order.getAppliedMarkups();
			StringBuilder cmt = new StringBuilder();
			for(int i = 0; i < markups.size(); ++i){
				Markup m = markups.valueAt(i);
				if(cmt.length() > 0){
					cmt.append(", ");
				}
				cmt.append(m.getName());
			}
			if(cmt.length() > 0){
				_comment_container.setVisibility(View.VISIBLE);
				setTextViewText(_comment, cmt.toString());
			}else{
				_comment_container.setVisibility(View.GONE);
			}
                    // Routes and markers are refreshed on every update with an order, not only
                    // when the state changes.
                    updateRoutes();
			checkMarkers(order);
		}

	}

	/**
	 * Decides whether the markers must be rebuilt. It walks _markers in step with the expected
	 * addresses: the pickup first unless the state is past OnSpot, then each destination with a
	 * non-empty location, comparing addresses by reference. A mismatch, too few markers or
	 * leftover markers triggers updateMarkers. An empty list is rebuilt when there is a pickup or
	 * any destination.
	 */
	private void checkMarkers(ActiveOrder order) {
		if(_markers == null || _markers.size() == 0){
			if(order.getFrom() != null || !order.getTo().isEmpty()){
				updateMarkers(order);
				return;
			}
		}else{
			Iterator<AddressMarker> it = _markers.iterator();
			// it.next() runs only when the earlier conditions hold. So when a pickup is expected
			// and matches the first marker, the destination loop below starts comparing from the
			// second marker.
			if(!order.getState().isGreat(OrderState.OnSpot) && order.getFrom() != null
				&& !LocationUtils.isLocationEmpty(order.getFrom().getLocation()) && (!it.hasNext() || it.next()._address != order.getFrom())){
				updateMarkers(order);
				return;
			}else{
				for(GeoAddress addr : order.getTo()){
					if(!LocationUtils.isLocationEmpty(addr.getLocation())){
						if(!it.hasNext() || it.next()._address != addr){
							updateMarkers(order);
							return;
						}
					}
				}
				// Markers left over after all destinations matched mean an address was removed.
				if(it.hasNext()){
					updateMarkers(order);
				}
			}
		}
	}

	/**
	 * Recreates all markers, numbered from 1. Example: a valid pickup and destinations A and B
	 * give "1" Start, "2" Checkpoint and "3" Finish. If the map is not ready the list stays empty,
	 * so the next checkMarkers tries again.
	 */
	private void updateMarkers(ActiveOrder order) {
		cleanMarkers();
		if(_map != null && _map.isReady()){
			int n = 1;
			if(!order.getState().isGreat(OrderState.OnSpot) && order.getFrom() != null && !LocationUtils.isLocationEmpty(order.getFrom()
				.getLocation())){
				_markers.add(new AddressMarker(order.getFrom(), _map.createMarker(order.getFrom().getLocation()), Integer.toString(n++), AddressMarkerType.Start));
			}
			List<GeoAddress> addrList = order.getTo();
			for(int i = 0; i < addrList.size(); ++i){
				GeoAddress f = addrList.get(i);
				// The type depends on the position in getTo(), not among plotted addresses. If the
				// last destination has an empty location, no Finish marker is drawn.
				AddressMarkerType markerType =  i == addrList.size() - 1 ? AddressMarkerType.Finish : AddressMarkerType.Checkpoint;
				if(!LocationUtils.isLocationEmpty(f.getLocation())){
					_markers.add(new AddressMarker(f, _map.createMarker(f.getLocation()), Integer.toString(n++), markerType));
				}
			}
		}
	}

	/**
	 * Each marker is removed from the map before the list is emptied, so no pin stays on the map
	 * without a list entry.
	 */
	private void cleanMarkers() {
		if(_markers != null && _markers.size() != 0){
			for(AddressMarker m : _markers){
				m.clear();
			}
			_markers.clear();
		}
	}

	/**
	 * Rebuilds the menu only when the order id or the state changes, so the frequent updateInfo
	 * calls leave the current menu in place.
	 */
	private void updateForState(ActiveOrder order) {
		if(_orderId != order.getId() || _lastState != order.getState()){
			_orderId = order.getId();
			_lastState = order.getState();
			switch(_lastState){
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
			}
		}
	}

	/**
	 * The if covers only the Taxometr item; Extras and the finish item are added in every case,
	 * whatever the indentation suggests.
	 */
	private void onRideState(ActiveOrder order) {
		_menu.clearMenu();
		_menu.addMenuItem(Menu.Cancel.ordinal(), getString(R.string.order_cancel), true, R.drawable.cancel);
		_menu.addMenuItem(Menu.Destination.ordinal(), getString(R.string.order_destination), true, R.drawable.destination);

        if (order.getTariffType().canSwitch() && order.getRate().allowTaxometr())
			_menu.addMenuItem(Menu.Taxometr.ordinal(), "Taxometr", true, R.drawable.taxometr2);
            _menu.addMenuItem(Menu.Extras.ordinal(), getString(R.string.order_markup), true, R.drawable.extras);

            _menu.addMenuItem(Menu.NextState.ordinal(), getString(R.string.order_finish), true, R.drawable.confirm);
        }

	private void onSpotState(ActiveOrder order) {
		_menu.clearMenu();
		_menu.addMenuItem(Menu.Cancel.ordinal(), getString(R.string.order_cancel), true, R.drawable.cancel);
		_menu.addMenuItem(Menu.ContactClient.ordinal(), getString(R.string.order_call_client), true, R.drawable.contact_client);
        _menu.addMenuItem(Menu.Extras.ordinal(), getString(R.string.order_markup), true, R.drawable.extras);
        _menu.addMenuItem(Menu.NextState.ordinal(), getString(R.string.order_pickup), true, R.drawable.confirm);
    }

	private void onLeftState(ActiveOrder order) {
		_menu.clearMenu();
		_menu.addMenuItem(Menu.Cancel.ordinal(), getString(R.string.order_cancel), true, R.drawable.cancel);
		_menu.addMenuItem(Menu.ContactClient.ordinal(), getString(R.string.order_call_client), true, R.drawable.contact_client);
		_menu.addMenuItem(Menu.NextState.ordinal(), getString(R.string.order_arrive), true, R.drawable.confirm);
	}

	/**
	 * Opens time selection as soon as the order enters Confirm; force=true skips it while a state
	 * change is still pending.
	 */
	private void onConfirmState(ActiveOrder order) {
		_menu.clearMenu();
		_menu.addMenuItem(Menu.SelectTime.ordinal(), getString(R.string.order_select_time), true, R.drawable.confirm);
		_menu.addMenuItem(Menu.Cancel.ordinal(), getString(R.string.order_cancel), true, R.drawable.cancel);
		onSelectTime(true);
	}

	/**
	 * force=true runs only when no state change is pending, while force=false (from the menu)
	 * always runs. It asks the order for its arrival-time range and on success shows a
	 * TimeSeekDialog with min, max and ETA. The picked minutes go to nextState; _waitTime blocks a
	 * second dialog until onDismiss.
	 */
	private void onSelectTime(boolean force) {
		if(_nextStateTask == null || !force) {
			if(_app.getCurrentOrder().hasValue()) {
				_app.getCurrentOrder().getValue().arrivalTime().NextOnUI(new TaskRunnable<TaskResult<ArrivalTimeResponse>, Void>() {
					@Override
					protected Void run(TaskResult<ArrivalTimeResponse> result) throws Exception {
						if (result.isComplete()) {
							if(_waitTime){
								return null;
							}
							_waitTime = true;
							final ArrivalTimeResponse r = result.getResult();
							_app.addPopupView(new TimeSeekDialog(r.getMin(), r.getMax(), r.getETA()).setListener(new TimeSeekDialog.Listener() {
								@Override
								public void onTimeSelected(int minutes) {
									nextState(minutes);
								}

								@Override
								public void onDismiss() {
									_waitTime = false;
								}
							}));
						}
						return null;
					}
				});
			}
		}
	}

	@Override
	public void onMenuItemClick(ActionMenu sender, int index) {
		_menu.close();
		final ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
		Menu m = Menu.values()[index];
		switch(m){
			case Cancel:
				onCancel();
				break;
			case SelectTime:
				onSelectTime(false);
				break;
			case NextState:
                nextState(0);
				break;
			case ContactClient:
				callClient();
				break;
			case Extras:
				_app.getMainNavigationController().showCurrentOrderMarkups();
		        break;
            case Destination:
                _app.getMainNavigationController().showCurrentOrderAdresses();
                break;
            case Taxometr:
                // Moves to the next tariff type if there is one, then rebuilds the ride menu
                // directly, because updateForState rebuilds only on an id or state change.
                if (order.getTariffType().getNext() != null)
					order.setTariffType(order.getTariffType().getNext());
				onRideState(order);
				break;
		}

	}

	/**
	 * Does nothing without a current order; otherwise passes the price to ActiveOrder.finish with
	 * the flag false.
	 */
	private void finish(float aPrice, final TaxiSoftApp aApp) {
		final ActiveOrder order = aApp.getCurrentOrder().getValue();
		if(order == null){
			return;
		}
		order.finish((float)aPrice, false);
	}

	/**
	 * Stores the task so that onSelectTime(true) waits for it; the callback clears the field once
	 * the state change completes. Requires the reader to hold an order.
	 */
	private void nextState(int aMinutes){
        (_nextStateTask = _activeOrderReader.getValue().nextState(aMinutes)).Next(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> result) throws Exception {
                _nextStateTask = null;
                return null;
            }
        });
	}

	private void onCancel() {
	}

	/**
	 * Blocks the call buttons for 3 seconds, then asks the app to call the order's client.
	 */
	private void callClient(){
		final ActiveOrder order = _activeOrderReader.getValue();
		if(order == null){
			return;
		}
		blockCallBtns();
		TaxiSoftApp.getApp(this).callOrderClient(order);
	}

	/**
	 * Reuses a map fragment already in the child container (for example after recreation);
	 * otherwise it adds a new BaseGoogleMapView. The listener is set in both cases.
	 */
	private void initMap() {
		Fragment f = getChildFragmentManager().findFragmentById(R.id.frg_current_order_view_map);
		if(f != null && f instanceof BaseMapView2){
			_map = (BaseGoogleMapView) f;
		}else{
			_map = new BaseGoogleMapView();
            getChildFragmentManager().beginTransaction().replace(R.id.frg_current_order_view_map, _map).commit();
        }
        _map.setMapListener(this);
    }

    @Override
    public void afterInit() {
		_clientRoute.init(_map.addLine());
		_rideRoute.init(_map.addLine());
		updateInfo();
	}

	@Override
	public void onMarkerClick(MapPin marker) {
	}

	@Override
	public void onTrackingClick() {
		nextFollowMode();
	}

	@Override
	public void onExternalNavigatorClick() {
		final ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
		Location location;
		if (order.getState().isGreat(OrderState.OnSpot)) {
			if (order.getTo().isEmpty()) {
				return;
			}
			if (order.getTo().size() != 1) {
				// несколько адресов назначения — даём выбрать нужный
				_app.addPopupView(new SelectLocationPopup(order.getTo()).setListener(new SelectLocationPopup.ISelectLocationPopupListener() {
					@Override
					public void onLocation(GeoAddress address) {
						if (address != null && address.getLocation() != null) {
							runExternalNav(address.getLocation());
						}
					}
				}));
				return;
			}
			location = order.getTo().get(0).getLocation();
		} else {
			location = order.getFrom() != null && order.getFrom().getLocation() != null ? order.getFrom().getLocation() : null;
		}
		runExternalNav(location);
	}

	/**
	 * Opens any app that handles a geo URI, using query coordinates. For example latitude 10.5 and
	 * longitude 20.25 give "geo:0,0?q=10.5,20.25".
	 */
	private void runExternalNav(Location location) {
		if (location != null) {
			Uri uri = Uri.parse(String.format("geo:0,0?q=%s,%s", location.getLatitude(), location.getLongitude()));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	@Override
	public void OnMenuState(boolean aOpened) {
		if (aOpened) {
			// запомнить состояние меню и панели и скрыть их
			_lastMenuState = _menu.isOpened();
			_lastInfoState = isExpand();
			if (_menu.isOpened()) {
				_menu.close();
			}
			if (isExpand()) {
				expand();
			}
		} else {
			// восстановить ранее запомненное состояние
			if (_lastMenuState) {
				_menu.open();
			}
			if (_lastInfoState && !isExpand()) {
				expand();
			}
		}
	}

	@Override
	public boolean handleBack() {
		return false;
	}

    /**
     * Advances the mode, wrapping after FOLLOW_MODE_ME, and skips modes that do not apply by
     * calling itself again. ALL_ROUTES and RIDE_ROUTE are skipped without an order or past OnSpot,
     * ME is always skipped, and CLIENT_ROUTE is always accepted, so the recursion ends. Example:
     * past OnSpot, from mode 3 the steps are 4, 1 and 2 (all skipped), ending back at 3.
     */
    private void nextFollowMode(){
		if(++_followMode > FOLLOW_MODE_LAST){
			_followMode = FOLLOW_MODE_FIRST;
		}
		switch(_followMode){
			case FOLLOW_MODE_ALL_ROUTES:
			case FOLLOW_MODE_RIDE_ROUTE:
				ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
				if(order == null){
					nextFollowMode();
					return;
				}
				if(order.getState().isGreat(OrderState.OnSpot)){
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
     * Sets the tracking icon, turns off follow-me and zooms to the bounds of the chosen line or
     * lines. If there is nothing to show, the camera stays where it is.
     */
    private void updateFollowMode(boolean aIsShowMarkers) {
        switch (_followMode) {
            case FOLLOW_MODE_CLIENT_ROUTE:
                _map.setTrackingIcon(R.drawable.fam_show_path_pickup_to_dropoff);
                _map.disableFollowMe();
                LatLngBounds bounds2 = null;
                if(_clientRoute != null && _clientRoute.getRoute() != null) {
                    bounds2 = _clientRoute.bounds();
                }
                if (bounds2 != null) {
                    _map.zoomTo(bounds2, aIsShowMarkers);
                }
                break;
			case FOLLOW_MODE_RIDE_ROUTE:
				_map.setTrackingIcon(R.drawable.fam_show_path_driver_to_pickup);
				_map.disableFollowMe();
				LatLngBounds bounds1 = null;
				if(_rideRoute != null && _rideRoute.getRoute() != null) {
					bounds1 = _rideRoute.bounds();
				}
				if (bounds1 != null) {
					_map.zoomTo(bounds1, aIsShowMarkers);
				}
				break;
			case FOLLOW_MODE_ALL_ROUTES:
				_map.setTrackingIcon(R.drawable.fam_show_all_path);
				_map.disableFollowMe();
				LatLngBounds bounds = mergedBounds(_rideRoute, _clientRoute);
				if (bounds != null) {
					_map.zoomTo(bounds, aIsShowMarkers);
				}
				break;
			default:
				nextFollowMode();
				break;
		}
	}

	/**
	 * Pairs a route with its map line. A route may be stored before init; it is drawn once init
	 * supplies the line.
	 */
	class MapRoute {
		private MapLine _polyline;
		private Route    _route;
		private final int      _color;

		MapRoute(int color) {
			_color = color;
		}

		public void init(MapLine polyline) {
			_polyline = polyline;
			_polyline.setColor(_color);
			// Every route line is drawn 10 wide in its own color.
			_polyline.setWidth(10);
			// Draws or hides whatever route was stored before init.
			setRoute(_route);
		}

		public Route getRoute() {
			return _route;
		}

		/**
		 * Bounds of the points currently on the line; LatLngBounds.Builder.build needs at least
		 * one included point.
		 */
		public LatLngBounds bounds() {
			LatLngBounds.Builder bld = LatLngBounds.builder();
			for(LatLng pt : _polyline.getPoints()){
				bld.include(pt);
			}
			return bld.build();
		}

		/**
		 * Before init() the route is only stored. init() then draws it on the line created in
		 * afterInit.
		 */
		public void setRoute(Route r) {
			_route = r;
			if (_polyline != null) {
				if (r == null) {
					_polyline.setVisible(false);
				} else {

					_polyline.setPoints(convert(r.points()));
					_polyline.setVisible(true);
				}
			}
		}

		/**
		 * Copies only latitude and longitude into LatLng points, in the same order as the route
		 * points.
		 */
		private List<LatLng> convert(List<Location> points) {
			List<LatLng> ret = new ArrayList<LatLng>(points.size());
			for (Location p : points) {
				ret.add(new LatLng(p.getLatitude(), p.getLongitude()));
			}
			return ret;
		}

	}

	/**
	 * Icon resource and horizontal anchor for each marker kind. With the vertical anchor 1 set in
	 * initMarker, the icon's bottom edge sits on the location; Finish is anchored at its left
	 * edge.
	 */
	enum AddressMarkerType {
		Start(R.drawable.map_order, 0.5f),
		Checkpoint(R.drawable.map_adr, 0.5f),
		Finish(R.drawable.marker_finish, 0.0f);

		private int _res;
		private float _anchor;

		AddressMarkerType(int res, float anchor) {
			_res = res;
			_anchor = anchor;
		}
		public int getResource() { return _res; }
		public float getAnchor(){ return _anchor; }
	}

	/**
	 * Keeps the GeoAddress with its marker so that checkMarkers can compare addresses by
	 * reference; a null marker is tolerated.
	 */
	class AddressMarker {
		private final GeoAddress _address;
		private final Marker     _marker;

		AddressMarker(GeoAddress address, Marker marker, String text, AddressMarkerType type) {
			_address = address;
			_marker = marker;
			initMarker(text, type);
		}

		public void clear() {
			if (_marker != null) _marker.remove();
		}

		private void initMarker(String text, AddressMarkerType type) {
			if (_marker == null) return;
			_marker.setVisible(true);
			_marker.setAnchor(type.getAnchor(), 1);
			// The decoded resource is copied to a mutable ARGB_8888 bitmap because Canvas can only
			// draw on a mutable bitmap. The number is centered horizontally with its baseline 4 px
			// above the middle.
			Bitmap icon = BitmapFactory.decodeResource(getResources(), type.getResource()).copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(icon);
			Paint paintText = new Paint();
			paintText.setAntiAlias(true);
			paintText.setColor(0xFF000000);
			paintText.setTextAlign(Paint.Align.CENTER);
			paintText.setTextSize(getResources().getDimensionPixelSize(R.dimen.marter_text_size));
			canvas.drawText(text, icon.getWidth()/2, icon.getHeight()/2-4, paintText);
			_marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
		}
	}

	/**
	 * Handler for current-order changes; it refreshes the whole screen through updateInfo.
	 */
	class OnOrderChangedRunnable extends TaskRunnable<TaskResult<ActiveOrder>, Void> {
		@Override
		protected Void run(TaskResult<ActiveOrder> result) throws Exception {
			updateInfo();
			return null;
		}
	}

	/**
	 * Menu items use these ordinals as ids, so a constant's position here is its menu id.
	 */
	private enum Menu {
		Cancel,
		SelectTime,
		NextState,
		ContactClient,
		Extras,
		Taxometr,
        Destination;
    }

	/**
	 * Shows the length of the route that matters in the current state: past OnSpot the client
	 * route, otherwise the ride route; "-" when it is not built yet. The distance is multiplied by
	 * a fixed factor and shown with two decimals; for example 1000 gives "0.62".
	 */
	private void updateRouteLengths(ActiveOrder order) {
		if(order.getState().isGreat(OrderState.OnSpot)) {
			Route route = _clientRoute.getRoute();
			if(route == null) {
				_toDist.setText("-");
			}else{
				_toDist.setText(String.format("%.2f", route.distance() * 0.00062137));
				_speed.setText(String.format("%.2f", route.distance() * 0.00062137));
            }
            return;
        }
		Route route = _rideRoute.getRoute();
		if (route == null) {
			_toDist.setText("-");
            return;
        }
		_toDist.setText(String.format("%.2f", route.distance() * 0.00062137));
		_speed.setText(String.format("%.2f", route.distance() * 0.00062137));
    }

    /**
     * Keeps the active route line in step with the driver's position. Points start with the
     * current location if non-empty. Past OnSpot the client line is used with all plotted
     * destinations, and the ride line is hidden. Otherwise the ride line is used with the pickup,
     * and the pickup-to-destinations client route is built once in the background. Example: state
     * Left with a valid position, pickup P and destination A gives ride points [me, P] and client
     * points [P, A].
     */
    private void updateRoutes() {
		final ActiveOrder order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
        if (order == null)
			return;
		updateRouteLengths(order);
		Location me = TaxiSoftApp.getApp(this).getCurrentLocation();
        List<Location> points = new ArrayList<Location>();
		if(!LocationUtils.isLocationEmpty(me))
			points.add(me);
		MapRoute line;
		if (order.getState().isGreat(OrderState.OnSpot)) {
			line = _clientRoute;
			_rideRoute.setRoute(null);
			for(GeoAddress level : order.getTo()){
				if(!LocationUtils.isLocationEmpty(level.getLocation())){
					points.add(level.getLocation());
				}
			}
		} else {
			line = _rideRoute;
			if(order.getFrom() != null && !LocationUtils.isLocationEmpty(order.getFrom().getLocation()))
				points.add(order.getFrom().getLocation());
			// The client route is built only when none exists and none is loading, and only with
			// at least two points.
			if (_clientRoute.getRoute() == null && _loadClientRoute == null) {
				List<Location> cr = new ArrayList<Location>();
				if (order.getFrom() != null && !LocationUtils.isLocationEmpty(order.getFrom().getLocation())) {
					cr.add(order.getFrom().getLocation());
				}
				for(GeoAddress to : order.getTo()){
					if(!LocationUtils.isLocationEmpty(to.getLocation())){
						cr.add(to.getLocation());
					}
				}
				if(cr.size() > 1) {
					_loadClientRoute = TaxiSoftApp.getApp(this).buildRoute(cr.toArray(new Location[cr.size()]))
						.NextOnUI(new TaskRunnable<TaskResult<Route>, Route>() {
							@Override
							protected Route run(TaskResult<Route> result) throws Exception {
								if (result.isComplete()) {
									showRoute(result.getResult(), _clientRoute, false);
								}
								_loadClientRoute = null;
								// Runs again after a successful load, so the route matching the
								// current state is rebuilt.
								if (_clientRoute.getRoute() != null) {
									updateRoutes();
								}
								return null;
							}
						});
				}
			}
        }
		// With no position, or fewer than two points, no route can be built, so the line is
		// hidden.
		if(me == null || points.size() < 2){
			line.setRoute(null);
			return;
		}

		Route route = line.getRoute();
		if (route != null) {
			// When RouteUpdater.update returns false, the route is dropped and updateRoutes runs
			// again; with no route left, that call starts a fresh build.
			if(!RouteUpdater.update(me, route)){
				line.setRoute(null);
				updateRoutes();
				return;
			}else{
				line.setRoute(route);
			}
			return;
		}
		// Only one build of the current route runs at a time. The callback clears the field, so
		// the next build can start, and calls updateRoutes again after a successful build.
		if (_loadCurrentRoute == null) {
			final MapRoute routeOverlay = line;
			_loadCurrentRoute = TaxiSoftApp.getApp(this).buildRoute(points.toArray(new Location[points.size()]))
				.NextOnUI(new TaskRunnable<TaskResult<Route>, Route>() {
					@Override
					protected Route run(TaskResult<Route> result) throws Exception {
						if (result.isComplete()) {
							showRoute(result.getResult(), routeOverlay, false);
						}
						_loadCurrentRoute = null;
						if (routeOverlay.getRoute() != null) {
							updateRoutes();
						}
						return null;
					}
				});
		}
	}

	/**
	 * Combines the drawn points of both lines that currently hold a route. Returns null when
	 * neither does, and updateFollowMode then leaves the camera alone.
	 */
	private LatLngBounds mergedBounds(MapRoute r1, MapRoute r2) {
		LatLngBounds.Builder bld = LatLngBounds.builder();
		boolean any = false;
		if (r1 != null && r1.getRoute() != null && r1._polyline != null) {
			any = true;
			for (LatLng pt : r1._polyline.getPoints()) {
				bld.include(pt);
			}
		}
		if (r2 != null && r2.getRoute() != null && r2._polyline != null) {
			any = true;
			for (LatLng pt : r2._polyline.getPoints()) {
				bld.include(pt);
			}
		}
		if (!any) {
			return null;
		}
		return bld.build();
	}

	/**
	 * Clears the line, then sets the route if it has points, and refreshes the camera for the
	 * current mode without showing markers. An exception while drawing is ignored, but the finally
	 * block still runs updateFollowMode.
	 */
	private void showRoute(Route route, MapRoute routeOverlay, boolean aIsAnimate) {
		if(_map == null || routeOverlay == null){
			return;
		}
		routeOverlay.setRoute(null);
		if (route != null && route.size() != 0) {
			try {
				routeOverlay.setRoute(route);
			}catch(Exception e){
			} finally {
				updateFollowMode(false);
			}
		}
	}


	/**
	 * Cancels the pending delay, makes calls available again and refreshes the screen.
	 */
	private void unblockCallBtns(){
		if(_resetCallBlock != null){
			_resetCallBlock.cancel();
			_resetCallBlock = null;
		}
		_callAvailable = true;
		updateInfo();
	}

	/**
	 * Marks calls unavailable and refreshes the screen; after 3 seconds the delayed task runs
	 * unblockCallBtns.
	 */
	private void blockCallBtns(){
		_callAvailable = false;
		updateInfo();
		(_resetCallBlock = new DelayedTask<>(3 * 1000)).NextOnUI(new TaskRunnable<TaskResult<Void>, Void>(){
			@Override
			protected Void run(TaskResult<Void> result) throws Exception {
				unblockCallBtns();
				return null;
			}
		});
	}

	@Override
	public boolean onClick() {
		return false;
	}

	/**
	 * osmdroid map item for a destination, titled with its 1-based number i + 1 and drawn with a
	 * numbered marker; the address must have a location.
	 */
	class AddressOverlayItem extends OverlayItem {
		private final GeoAddress _address;

		public AddressOverlayItem(GeoAddress address, int i, Context ctx) {
			super("" + (i + 1), "", new GeoPoint(address.getLocation().getLatitude(), address.getLocation().getLongitude()));
			_address = address;
			setMarker(makeMarker("" + (i + 1), ctx));
		}

		public GeoAddress getAddress() {
			return _address;
		}

		/**
		 * Draws the base icon onto a new bitmap of the same size and config, then writes the
		 * number centered with its baseline 4 px above the middle.
		 */
		private Drawable makeMarker(String text, Context context) {
			Bitmap markerImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_adr);
			Bitmap bmpWithBorder = Bitmap.createBitmap(markerImage.getWidth(), markerImage.getHeight(), markerImage.getConfig());
			Canvas canvas = new Canvas(bmpWithBorder);
			Paint paintText = new Paint();
			paintText.setAntiAlias(true);
			paintText.setStrokeWidth(1);
			paintText.setStyle(Paint.Style.FILL_AND_STROKE);
			paintText.setColor(0xFF000000);
			paintText.setTextAlign(Paint.Align.CENTER);
			paintText.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.marter_text_size));
			canvas.drawBitmap(markerImage, 0, 0, paintText);
			canvas.drawText(text, markerImage.getWidth()/2, markerImage.getHeight()/2-4, paintText);

			return new BitmapDrawable(context.getResources(), bmpWithBorder);
		}
	}
	/**
	 * Google Maps marker with the same numbered map_adr icon for every address, anchored at its
	 * bottom center.
	 */
	class AddressMarkerDep {
		private final GeoAddress _address;
		private final Marker     _marker;

		AddressMarkerDep(GeoAddress address, Marker marker, String text, Context appCtx) {
			_address = address;
			_marker = marker;
			initMarker(text, appCtx);
		}

		public void clear() {
			_marker.remove();
		}

		private void initMarker(String text, Context ctx) {
			_marker.setVisible(true);
			_marker.setAnchor(0.5f, 1);
			_marker.setIcon(BitmapDescriptorFactory.fromBitmap(makeMarker(text, ctx)));
		}

		/**
		 * Builds the icon the same way as AddressOverlayItem.makeMarker, but returns the Bitmap
		 * for BitmapDescriptorFactory.
		 */
		private Bitmap makeMarker(String text, Context context) {
			Bitmap markerImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_adr);
			Bitmap bmpWithBorder = Bitmap.createBitmap(markerImage.getWidth(), markerImage.getHeight(), markerImage.getConfig());
			Canvas canvas = new Canvas(bmpWithBorder);
			Paint paintText = new Paint();
			paintText.setAntiAlias(true);
			paintText.setStrokeWidth(1);
			paintText.setStyle(Paint.Style.FILL_AND_STROKE);
			paintText.setColor(0xFF000000);
			paintText.setTextAlign(Paint.Align.CENTER);
			paintText.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.marter_text_size));
			canvas.drawBitmap(markerImage, 0, 0, paintText);
			canvas.drawText(text, markerImage.getWidth()/2, markerImage.getHeight()/2-4, paintText);

			return bmpWithBorder;
		}
	}
}
