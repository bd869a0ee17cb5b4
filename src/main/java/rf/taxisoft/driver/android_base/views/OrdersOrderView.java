/*
 * Shows one order's details in a panel and on a map, and lets the driver accept or open it. init
 * binds the views, wires the buttons and creates the marker and route overlays, so it must run
 * before show, hide or onPause. show fills the text, puts numbered markers on the pickup and
 * destinations, and asks the app for a client route through those points. It also starts a
 * repeating task that keeps a ride route from the driver's current location to the pickup. hide
 * cancels that task and any pending route loads, then detaches the overlays; the tracking button
 * cycles through zoom and follow modes, which are reapplied whenever a route arrives.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.BaseMapView;
import rf.taxisoft.driver.android_base.controls.RouteOverlay;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;
import rf.taxisoft.driver.android_base.utils.BoundingBoxE6Ext;
import rf.taxisoft.driver.android_base.utils.RouteUpdater;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class OrdersOrderView
{
	private TextView _from;
	private TextView _to;
	private TextView _comment;
	private View _commentContainer;
	private TextView _price;
	private View _priceContainer;
	private TextView _time;
	private View _timeContainer;
	private Button _accept;
	private Button _back;

	/**
	 * When true, init and fill hide the price, init hides the expand button, and the paths
	 * container gets a weight sum of 3 instead of 4.
	 */
	private boolean _isShort = false;

	private TextView _beforeClientPath;
	private TextView _clientPath;
	private TextView _totalPath;


	private ImageButton _expand;
	private View _expandable;
	private LinearLayout _pathesContainer;

	private Fragment _parent;
	/**
	 * Starts empty in init; fill replaces all its items for each shown order.
	 */
	private ItemizedIconOverlay<AddressOverlayItem> _overlay;
	private OrdersListOrderView.IOrdersListOrderViewListener _listener;
	private BaseMapView _map;

	/**
	 * A height of 0 is the collapsed state and WRAP_CONTENT the expanded one; setLayoutParams must
	 * be called again so the view is laid out with the new height.
	 */
	private void toggleExpand()
	{
		ViewGroup.LayoutParams layoutParams = _expandable.getLayoutParams();

		if (layoutParams.height == 0)
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		else
			layoutParams.height = 0;

		_expandable.setLayoutParams(layoutParams);

		updateECImage();
	}

	/**
	 * Reads the same height flag as toggleExpand: 0 shows the expand icon and any other height
	 * shows the collapse icon. init calls it so the icon matches the layout's starting height.
	 */
	private void updateECImage()
	{
		ViewGroup.LayoutParams layoutParams = _expandable.getLayoutParams();

		if (0 == layoutParams.height)
		{
			_expand.setImageResource(ViewUtils.getThemedResId(_parent.getActivity(), R.attr.expand_icon));
		}
		else
		{
			_expand.setImageResource(ViewUtils.getThemedResId(_parent.getActivity(), R.attr.collapse_icon));
		}
	}

	/**
	 * content and buttons are searched separately, so the buttons may live in a different view
	 * tree from the details.
	 */
	public void init(Fragment parent, BaseMapView map, View content, View buttons, boolean isShort)
	{
		_parent = parent;
		_map = map;

		// content panel

		_from = content.findViewById(R.id.orders_order_view_from);
		_to = content.findViewById(R.id.orders_order_view_to);
		_comment = content.findViewById(R.id.orders_order_view_comment);
		_commentContainer = content.findViewById(R.id.orders_order_view_comment_container);
		_price = content.findViewById(R.id.orders_order_view_price);
		_priceContainer = content.findViewById(R.id.orders_order_view_price_container);
		_time = content.findViewById(R.id.orders_order_view_time);
		_timeContainer = content.findViewById(R.id.orders_order_view_time_container);
		_beforeClientPath = content.findViewById(R.id.orders_order_view_before_client);
		_clientPath = content.findViewById(R.id.orders_order_view_client);
		_totalPath = content.findViewById(R.id.orders_order_view_total);

		// buttons panel

		_back = buttons.findViewById(R.id.orders_order_view_back);
		_accept = buttons.findViewById(R.id.orders_order_view_accept);

		// event handlers

		_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (null != _listener)
					_listener.onGoBackPressed();
			}
		});

		_accept.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ActiveOrder activeOrder = TaxiSoftApp.getApp(_parent).getCurrentOrder().getValue();

				confirmOrder();
			}
		});

		_expandable = content.findViewById(R.id.orders_order_view_expandable);
		_expand = content.findViewById(R.id.orders_order_view_expand);

		_expand.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				toggleExpand();
			}
		});

		_pathesContainer = content.findViewById(R.id.orders_order_view_pathes_container);

		// create map controls

		_overlay = new ItemizedIconOverlay<>(_parent.getActivity(), new ArrayList<>(0), null);

		// The ride route runs from the driver to the pickup and the client route runs through the
		// order's own points; each gets a different opaque ARGB colour.
		_rideRoute = new RouteOverlay(parent.getActivity());
		_clientRoute = new RouteOverlay(parent.getActivity());

		_rideRoute.setColor(0xFFFFD400);
		_clientRoute.setColor(0xFF000000);

		_isShort = isShort;

		if (_isShort)
		{
			_priceContainer.setVisibility(View.GONE);
			_expand.setVisibility(View.GONE);
			_pathesContainer.setWeightSum(3);
		}
		else
		{
			_priceContainer.setVisibility(View.VISIBLE);
			_expand.setVisibility(View.VISIBLE);
			_pathesContainer.setWeightSum(4);
		}

		updateECImage();
	}

	public void setOrdersListOrderViewListener(OrdersListOrderView.IOrdersListOrderViewListener listener)
	{
		_listener = listener;
	}

	/**
	 * Does nothing until show has stored an order; the app decides what confirming means.
	 */
	private void confirmOrder()
	{
		if (null == _order)
			return;

		TaxiSoftApp.getApp(_parent).confirmOrder(_order);
	}

	private Order _order;

	/**
	 * hide runs first, so a repeated show cancels the old timer and loads and does not attach the
	 * overlays twice. The overlays are attached even for a null order, while fill and the timer
	 * are skipped.
	 */
	public void show(Order order)
	{
		hide();

		_order = order;

		fill(order);

		// osmdroid draws later overlays over earlier ones, so the markers end up above both
		// routes.
		_map.addOverlay(_clientRoute);
		_map.addOverlay(_rideRoute);
		_map.addOverlay(_overlay);

		if (null == order)
			return;

		// The repeating task reruns updateRoute on each tick through NextOnUI, so the ride route
		// tracks the driver's movement.
		_updateRoute = new IntervalTask<>(3000);

		_updateRoute.NextOnUI(new TaskRunnable()
		{
			@Override
			protected Object run(Object o) throws Exception
			{
				updateRoute();
				return null;
			}
		});
	}

	private RouteOverlay _rideRoute;
	private RouteOverlay _clientRoute;

	public void hide()
	{
		// The timer is stopped before cancelLoading so that no tick can start a new ride-route
		// request after the loads are cancelled.
		if (null != _updateRoute)
		{
			_updateRoute.cancel();
			_updateRoute = null;
		}

		cancelLoading();

		_rideRoute.setRoute(null);
		_clientRoute.setRoute(null);

		_overlay.removeAllItems();

		_map.removeOverlay(_overlay);
		_map.removeOverlay(_rideRoute);
		_map.removeOverlay(_clientRoute);
	}

	private ITask _updateRoute;

	/**
	 * Only the route loads are cancelled; the repeating update task is left running.
	 */
	public void onPause()
	{
		cancelLoading();
	}

	private ITask<Route> _loadRideRoute;
	private ITask<Route> _loadClientRoute;

	/**
	 * The fields are nulled so that updateRoute sees no load in progress and may start a new
	 * ride-route request.
	 */
	private void cancelLoading()
	{
		if (null != _loadRideRoute)
		{
			_loadRideRoute.cancel();
			_loadRideRoute = null;
		}

		if (null != _loadClientRoute)
		{
			_loadClientRoute.cancel();
			_loadClientRoute = null;
		}
	}

	/**
	 * A null order leaves the panel's text and markers as they were. For an order, the button
	 * reads accept for a free order, open when its id matches the app's current active order, and
	 * select otherwise.
	 */
	private void fill(Order order)
	{
		if (null == order)
			return;

		ActiveOrder activeOrder = TaxiSoftApp.getApp(_parent).getCurrentOrder().getValue();

		if (order.isFree())
			_accept.setText(R.string.btn_accept);
		else if (null != activeOrder && activeOrder.getId() == order.getId())
			_accept.setText(R.string.btn_open);
		else
			_accept.setText(R.string.btn_select);

		_accept.setEnabled(TaxiSoftApp.getApp(_parent).canConfirmOrder(order));

		if (null == order.getFrom())
			_from.setText(R.string.curb);
		else
			_from.setText(order.getFrom().getName());

		// Destination names are joined with line breaks; for example, two destinations A and B
		// give "A\nB".
		if (null == order.getTo() || order.getTo().isEmpty())
			_to.setText(R.string.free_route);
		else
		{
			StringBuilder b = new StringBuilder();

			for (GeoAddress adr : order.getTo())
			{
				if (b.length() > 0)
					b.append("\n");

				b.append(adr.getName());
			}

			_to.setText(b.toString());
		}

		if (null == order.getComment() || order.getComment().isEmpty())
			_commentContainer.setVisibility(View.GONE);
		else
		{
			_commentContainer.setVisibility(View.VISIBLE);
			_comment.setText(order.getComment());
		}

		_time.setText(order.getTime().toString(OrderUtils.getTimeFormatter()));

		// The price is hidden in short mode or when it is exactly 0.0.
		if (_isShort || 0.0 == order.getPrice())
			_priceContainer.setVisibility(View.GONE);
		else
		{
			_priceContainer.setVisibility(View.VISIBLE);
			_price.setText(Double.toString(order.getPrice()));
		}

		// Both routes are cleared so the previous order's lines do not stay on the map while the
		// new ones load.
		_clientRoute.setRoute(null);
		_rideRoute.setRoute(null);

		List<AddressOverlayItem> items = new ArrayList<>();
		List<Location> waypoints = new ArrayList<>();

		// The pickup is passed number 0 and destinations 1, 2 and so on. The counter also advances
		// for destinations without a location, so with a pickup, an empty first stop and a second
		// stop the markers read 1 and 3.
		Location from = (null == order.getFrom()) ? null : order.getFrom().getLocation();

		if (!LocationUtils.isLocationEmpty(from))
		{
			items.add(new AddressOverlayItem(from, 0, _parent.getActivity()));
			waypoints.add(from);
		}

		int number = 0;

		if (null != order.getTo())
		{
			for (GeoAddress to : order.getTo())
			{
				++number;

				Location toPoint = to.getLocation();

				if (!LocationUtils.isLocationEmpty(toPoint))
				{
					items.add(new AddressOverlayItem(toPoint, number, _parent.getActivity()));
					waypoints.add(toPoint);
				}
			}
		}

		_overlay.removeAllItems();
		_overlay.addItems(items);

		_map.zoomToBoundingBox(BoundingBoxE6Ext.fromLocations(waypoints));

		// A route needs at least two points, so an order with only a pickup, or with a single
		// located point, gets no client route.
		if (waypoints.size() > 1)
		{
			_loadClientRoute = TaxiSoftApp.getApp(_parent).buildRoute(waypoints.toArray(new Location[waypoints.size()]));

			_loadClientRoute.NextOnUI(new TaskRunnable<TaskResult<Route>, Void>()
			{
				@Override
				protected Void run(TaskResult<Route> arg) throws Exception
				{
					// Incomplete results are dropped, leaving the client route empty.
					if (!arg.isComplete())
						return null;

					showRoute(arg.getResult(), _clientRoute, true);

					updateRoutesLength();

					return null;
				}
			});
		}
	}

	/**
	 * The modes cycle from 1 to 4; ALL_ROUTES shares the value of FIRST, so the cycle starts by
	 * fitting all routes.
	 */
	private static final int FOLLOW_MODE_FIRST = 1;
	private static final int FOLLOW_MODE_ALL_ROUTES = FOLLOW_MODE_FIRST;
	private static final int FOLLOW_MODE_RIDE_ROUTE = 2;
	private static final int FOLLOW_MODE_CLIENT_ROUTE = 3;
	private static final int FOLLOW_MODE_ME = 4;
	private static final int FOLLOW_MODE_LAST = FOLLOW_MODE_ME;

	private int _followMode = FOLLOW_MODE_FIRST;

	public void onTrackingClick()
	{
		nextFollowMode();
	}

	/**
	 * Increments the mode and wraps from 4 back to 1, then applies it; for example, mode 4 becomes
	 * 1.
	 */
	private void nextFollowMode()
	{
		int newMode = _followMode + 1;

		if (newMode > FOLLOW_MODE_LAST)
			newMode = FOLLOW_MODE_FIRST;

		_followMode = newMode;

		if (FOLLOW_MODE_ALL_ROUTES != _followMode
				&& FOLLOW_MODE_RIDE_ROUTE != _followMode
				&& FOLLOW_MODE_CLIENT_ROUTE != _followMode
				&& FOLLOW_MODE_ME != _followMode)
			nextFollowMode();

		updateFollowMode();
	}

	/**
	 * Sets the tracking icon for the current mode. Only FOLLOW_MODE_ME turns on following the
	 * driver's location; the other modes turn it off and zoom to the bounds of whichever loaded
	 * routes they cover. showRoute calls this after every route change, so the view refits as
	 * routes arrive.
	 */
	private void updateFollowMode()
	{
		switch (_followMode)
		{
			case FOLLOW_MODE_ALL_ROUTES:
			{
				_map.setTrackingIcon(R.drawable.fam_show_path_driver_to_pickup);
				_map.disableFollowSelfLocation();

				BoundingBoxE6 bbox1 = ((null != _rideRoute) && (null != _rideRoute.getRoute())) ? _rideRoute.boundingBox() : null;
				BoundingBoxE6 bbox2 = ((null != _clientRoute) && (null != _clientRoute.getRoute())) ? _clientRoute.boundingBox() : null;

				BoundingBoxE6 bbox = BoundingBoxE6Ext.merge(bbox1, bbox2);

				// If the merge gives no box, the current zoom is kept.
				if (null != bbox)
					_map.zoomToBoundingBox(bbox);

				break;
			}

			case FOLLOW_MODE_RIDE_ROUTE:
			{
				_map.setTrackingIcon(R.drawable.fam_show_path_pickup_to_dropoff);
				_map.disableFollowSelfLocation();

				if (null != _rideRoute && null != _rideRoute.getRoute())
					_map.zoomToBoundingBox(_rideRoute.boundingBox());

				break;
			}

			case FOLLOW_MODE_CLIENT_ROUTE:
			{
				_map.setTrackingIcon(R.drawable.fam_switch_locate);
				_map.disableFollowSelfLocation();

				if (null != _clientRoute && null != _clientRoute.getRoute())
					_map.zoomToBoundingBox(_clientRoute.boundingBox());

				break;
			}

			case FOLLOW_MODE_ME:
			{
				_map.setTrackingIcon(R.drawable.fam_show_all_path);
				_map.enableFollowSelfLocation();

				break;
			}

			default:
				nextFollowMode();
				break;
		}
	}

	/**
	 * Called on each timer tick. Without both a driver location and a pickup location, it clears
	 * the ride route. With no route and no load in progress, it requests a route from the current
	 * location to the pickup. With an existing route, RouteUpdater.update is given the new
	 * location; when it returns false, the route is dropped and the recursive call starts a fresh
	 * request in the same tick.
	 */
	private void updateRoute()
	{
		if (null == _order)
			return;

		Location location = TaxiSoftApp.getApp(_parent).getCurrentLocation();
		Location from = (null != _order.getFrom()) ? _order.getFrom().getLocation() : null;

		if (LocationUtils.isLocationEmpty(location) || LocationUtils.isLocationEmpty(from))
		{
			_rideRoute.setRoute(null);
			return;
		}

		Route route = _rideRoute.getRoute();

		if (null == route)
		{
			// Only one ride-route request runs at a time; later ticks wait until the callback
			// clears the field.
			if (null == _loadRideRoute)
			{
				Location[] points = new Location[2];
				points[0] = location;
				points[1] = from;

				_loadRideRoute = TaxiSoftApp.getApp(_parent).buildRoute(points);

				_loadRideRoute.NextOnUI(new TaskRunnable<TaskResult<Route>, Void>()
				{
					@Override
					protected Void run(TaskResult<Route> arg) throws Exception
					{
						if (arg.isComplete())
						{
							showRoute(arg.getResult(), _rideRoute, false);

							updateRoutesLength();
						}

						// The field is cleared even when the result is incomplete, so the next
						// tick retries.
						_loadRideRoute = null;

						return null;
					}
				});
			}
		}
		else
		{
			if (!RouteUpdater.update(location, route))
			{
				_rideRoute.setRoute(null);

				updateRoute();
			}
		}
	}

	/**
	 * Each distance is divided by 1000 and shown with two decimals, so 2345 becomes "2.35", using
	 * the default locale's decimal separator. A missing route shows " - ". The total shows " - "
	 * when the sum is zero, for example when neither route is loaded.
	 */
	private void updateRoutesLength()
	{
		float distance = 0.0f;

		Route rideRoute = _rideRoute.getRoute();

		if (null != rideRoute)
		{
			float routeDistance = rideRoute.distance();

			distance += routeDistance;

			_beforeClientPath.setText(String.format("%.2f", routeDistance / 1000.0));
		}
		else
		{
			_beforeClientPath.setText(" - ");
		}

		Route clientRoute = _clientRoute.getRoute();

		if (null != clientRoute)
		{
			float routeDistance = clientRoute.distance();

			distance += routeDistance;

			_clientPath.setText(String.format("%.2f", routeDistance / 1000.0));
		}
		else
		{
			_clientPath.setText(" - ");
		}

		if (0.0f == distance)
			_totalPath.setText(" - ");
		else
			_totalPath.setText(String.format("%.2f", distance / 1000.0));
	}

	/**
	 * The overlay is cleared first, so a null, empty or rejected route leaves nothing drawn. Once
	 * past the null checks, the finally block reapplies the follow mode on every exit path.
	 */
	private void showRoute(Route route, RouteOverlay routeOverlay, boolean update)
	{
		if (null == _map)
			return;

		if (null == routeOverlay)
			return;

		try
		{
			routeOverlay.setRoute(null);

			if ((null == route) || (route.size() == 0))
				return;

			try
			{
				routeOverlay.setRoute(route);
			}
			catch (Exception ex)
			{
				return;
			}
		}
		finally
		{
			updateFollowMode();
		}
	}

	/**
	 * The title is the marker's label and the snippet is empty; the Location is kept for
	 * getLocation.
	 */
	class AddressOverlayItem extends OverlayItem
	{
		private final Location _location;

		// markers are labelled starting from 1
		public AddressOverlayItem(Location l, int number, Context context)
		{
			super((number + 1) + "", "", new GeoPoint(l.getLatitude(), l.getLongitude()));

			_location = l;

			setMarker(makeMarker((number + 1) + "", context));
		}

		public Location getLocation()
		{
			return _location;
		}

		/**
		 * Decodes the map_adr image and draws it onto a new bitmap of the same size and config,
		 * since Canvas needs a bitmap it can draw into. The label is drawn centred horizontally,
		 * with its baseline 4 pixels above the vertical middle.
		 */
		private Drawable makeMarker(String text, Context context)
		{
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_adr);

			Bitmap bitmapRgba = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

			Canvas canvas = new Canvas(bitmapRgba);
			Paint paint = new Paint();

			paint.setAntiAlias(true);
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.BLACK);

			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.marter_text_size));

			canvas.drawBitmap(bitmap, 0, 0, paint);

			canvas.drawText(text, bitmap.getWidth() / 2, (bitmap.getHeight() / 2) - 4, paint);

			return new BitmapDrawable(context.getResources(), bitmapRgba);
		}
	}
}
