/*
 * Binds one order to a row of the orders list and shows it on a small lite-mode map inside that
 * row. Each row view gets one holder, and fill runs every time the row shows an order. It fills
 * the price, type, route and time/distance parts, then asks in the background for two routes: one
 * through the order's stops for the map, and one from the driver's last known location to the
 * pickup for the distance text. The map arrives through onMapReady, and both that callback and
 * each route result call updateMap, so drawing works whichever comes first. Route results for an
 * order the row no longer shows are dropped by comparing against _lastOrder, and taps on the row
 * or the map pass the shown order to the listener.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;

import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;
import rf.taxisoft.driver.android_base.views.parts.OrderPartPrice;
import rf.taxisoft.driver.android_base.views.parts.OrderPartRoute;
import rf.taxisoft.driver.android_base.views.parts.OrderPartTimeDist;
import rf.taxisoft.driver.android_base.views.parts.OrderPartTypes;

public class OrderListItemPlaceHolder implements OnMapReadyCallback, GoogleMap.OnMapClickListener, View.OnClickListener {
    private static final Logger logger = Logger.getForCurrentClass();

    /**
     * Counter shared by all holders and read only through getIndex; it gives each map container
     * its own view id.
     */
    private static int _index = 0;

    /**
     * Returns the counter, then advances it; synchronized so two holders never get the same value.
     * If the counter has wrapped past Integer.MAX_VALUE into negatives, it restarts from 0.
     */
    private static synchronized int getIndex(){
        if(_index < 0){
            _index = 0;
        }
        return _index++;
    }

    /**
     * Builds the parts only, with no listener, no click handler and no map. _map stays null, so
     * updateMap does nothing and taps are not reported; fId is 0 because no map container is made.
     */
    public OrderListItemPlaceHolder(View view)
    {
        _border = view;
        _pricePart = new OrderPartPrice(view);
        _typesPart = new OrderPartTypes(view);
        _routePart = new OrderPartRoute(view);
        _timeDistPart = new OrderPartTimeDist(view);

        fId = 0;
    }

    /**
     * Creates a container frame and a lite-mode map fragment with its toolbar off for this row.
     * ctx must be an Activity, because its fragment manager hosts the map.
     */
    public OrderListItemPlaceHolder(View view, Context ctx, OrdersListAdapter.IOrderSelectedListener listener)
    {
        // unique container id so each list item hosts its own map fragment
        fId = getIndex() + 1010101;

        _listener = listener;
        _border = view;
        _border.setOnClickListener(this);

        _pricePart = new OrderPartPrice(view);
        _typesPart = new OrderPartTypes(view);
        _routePart = new OrderPartRoute(view);
        _timeDistPart = new OrderPartTimeDist(view);

        // map_place must exist in the row layout; the new frame with the unique id goes inside it
        // as the fragment's container.
        FrameLayout fl = (FrameLayout)view.findViewById(R.id.map_place);

        FrameLayout view_in = new FrameLayout(ctx);
        view_in.setId(fId);
        view_in.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fl.addView(view_in);

        GoogleMapOptions options = new GoogleMapOptions();
        options.liteMode(true);
        options.mapToolbarEnabled(false);


        MapFragment mapFragment = MapFragment.newInstance(options);

        // The callback may come before or after fill; onMapReady then redraws with whatever order
        // is shown by that time.
        mapFragment.getMapAsync(this);

        // The map goes in once the row is on screen, and only while it is: a posted commit fails
        // ("No view found") when the list is left before it runs.
        view_in.post(() -> {
            if (!view_in.isAttachedToWindow()) return;
            ((Activity) ctx).getFragmentManager().beginTransaction().add(fId, mapFragment).commitAllowingStateLoss();
            ((Activity) ctx).getFragmentManager().executePendingTransactions();
        });

    }

    /**
     * Called for each order the row shows, including when a recycled row switches orders. _route
     * is cleared first so the previous order's line is never drawn for the new one.
     */
    public void fill(Activity ctx, final Order order) {
        _routePart.setOpenVisible(false);
        _lastOrder = order;
        _route = null;
        _pricePart.fill(order);
        _routePart.fill(order);
        _typesPart.fill(order);

        // Clears any distance left from the previous order until the pickup route answers.
        _timeDistPart.setDist("...", "");

        DateTime now_d = DateTime.now();
        DateTime order_d = order.getTime();

        // Period from the order time to now. For an order in the future it is negative, and
        // Math.abs below turns it into the time remaining until the order.
        Period p = new Period(order_d, now_d);

        // Total seconds from weeks, days, hours, minutes and seconds, with months and years ignored. For
        // example, 1 d 2 h 3 min 4 s gives 93784.
        int seconds = Math.abs((((p.getWeeks() * 7 + p.getDays()) * 24 + p.getHours()) * 60 + p.getMinutes()) * 60 + p.getSeconds());

        OrderUtils.Tuple<String, String> tupl = OrderUtils.formatedDuration(seconds,ctx.getResources());

        _timeDistPart.setTime(tupl.get1(), tupl.get2());

        // Points for the map route: the pickup if it has a location, then each destination with a
        // location; destinations are skipped entirely when they are hidden.
        List<Location> pp = new ArrayList<Location>();

        if(order.getFrom() != null && !LocationUtils.isLocationEmpty(order.getFrom().getLocation())){
            pp.add(order.getFrom().getLocation());
        }

        if(!order.isHiddenDestination()){
            for (GeoAddress a: order.getTo()) {

                if(!LocationUtils.isLocationEmpty(a.getLocation())){
                    pp.add(a.getLocation());
                }
            }
        }

        // No route is requested when no stop has a location.
        if(!pp.isEmpty()){
            logger.debug("order list item(%d) request route1", order.getId());
            TaxiSoftApp.getApp(ctx).buildRoute(pp.toArray(new Location[pp.size()]))
                    .NextOnUI(new TaskRunnable<TaskResult<Route>,Void>(){
                        @Override
                        protected Void run(TaskResult<Route> value) throws Exception {
                            if(!value.isComplete()){
                                return null;
                            }
                            // Identity check: if fill has since run with another order, this
                            // result belongs to an order the row no longer shows and is dropped.
                            if(_lastOrder != order){
                                return null;
                            }
                            _route = value.getResult();
                            updateMap();
                            return null;
                        }
                    });
        }



        // The distance text comes from a separate route, from the driver's last location of any
        // accuracy to the pickup.
        Location my_loc = TaxiSoftApp.getApp(ctx).getLocationService().getAnyQualityLastLocation();

        // Without a driver location or a pickup location there is nothing to measure, so the
        // placeholder stays.
        if(LocationUtils.isLocationEmpty(my_loc) || order.getFrom() == null || LocationUtils.isLocationEmpty(order.getFrom().getLocation())){
            _timeDistPart.setDist("...", "");
        }
        else {
            logger.debug("order list item(%d) request route2", order.getId());
            TaxiSoftApp.getApp(ctx).buildRoute(new Location[]{my_loc, order.getFrom().getLocation()})
            .NextOnUI(new TaskRunnable<TaskResult<Route>, Void>() {
                @Override
                protected Void run(TaskResult<Route> value) throws Exception {
                    if (!value.isComplete()) {
                        return null;
                    }

                    if (_lastOrder != order) {
                        return null;
                    }

                    OrderUtils.Tuple<String, String> dtupl = OrderUtils.formatedDistance(value.getResult().distance(), order.getRate(), ctx.getResources());

                    _timeDistPart.setDist(dtupl.get1(), dtupl.get2());
                    return null;
                }
            });
        }

        // Draws the markers now; the route line is added when the first request completes.
        updateMap();

    }

    /**
     * Copies each Location's latitude and longitude into a map LatLng, keeping the order of the
     * points.
     */
    private List<com.google.android.gms.maps.model.LatLng> convert(List<Location> points) {
        List<com.google.android.gms.maps.model.LatLng> r = new ArrayList<>(points.size());
        for (Location l : points) {
            com.google.android.gms.maps.model.LatLng loc = new com.google.android.gms.maps.model.LatLng( l.getLatitude(), l.getLongitude());
            r.add(loc);
        }
        return r;
    }

    /**
     * Redraws the map from _lastOrder and _route, and returns early until onMapReady has set _map.
     */
    private void updateMap() {

        if (_map == null) {
            return;
        }
        // clear removes the markers and line from the previous draw, which matters when the row is
        // reused for another order.
        _map.clear();

        if (_lastOrder != null) {
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            boolean isRec = false;

            com.google.android.gms.maps.model.LatLng pos;

            if(_lastOrder.getFrom() != null && !LocationUtils.isLocationEmpty(_lastOrder.getFrom().getLocation())){
                pos = new com.google.android.gms.maps.model.LatLng(_lastOrder.getFrom().getLocation().getLatitude(), _lastOrder.getFrom().getLocation().getLongitude());

                boundsBuilder.include(pos);
                {
                    // Anchor (0.5, 1) puts the bottom centre of the icon on the pickup point.
                    _map.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_order)).anchor(0.5F, 1));
                }

                isRec = true;
            }

            if(!_lastOrder.isHiddenDestination() && _lastOrder.getTo() != null) {
                List<GeoAddress> to = _lastOrder.getTo();

                for (int i = 0; i < to.size(); i++) {
                    GeoAddress a = to.get(i);
                    // is_last goes by list position, so if the final address has no location, no
                    // finish marker is drawn. The finish icon is anchored at its bottom-left
                    // corner, and other stops at bottom centre.
                    boolean is_last = i == to.size() - 1;
                    if (!LocationUtils.isLocationEmpty(a.getLocation())) {

                        pos = new com.google.android.gms.maps.model.LatLng(a.getLocation().getLatitude(), a.getLocation().getLongitude());
                        boundsBuilder.include(pos);

                        _map.addMarker(new MarkerOptions().position(pos)
                                .icon(BitmapDescriptorFactory.fromResource(is_last ? R.drawable.marker_finish : R.drawable.map_adr))
                                .anchor(is_last ? 0 : 0.5F, 1));
                        isRec = true;
                    }
                }
            }

            // build throws on an empty builder, so the camera moves only when at least one point
            // was included. The 50 is padding in pixels around the fitted bounds.
            if(isRec) {

                LatLngBounds bounds = boundsBuilder.build();

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                _map.moveCamera(cu);
            }
            if(_route != null && _route.size() > 0) {
                // The line is created with one point, then given the route's points through
                // setPoints. The colour is opaque ARGB and the width is 10 pixels.
                PolylineOptions options = new PolylineOptions()
                        .add(new com.google.android.gms.maps.model.LatLng(0.0d, 0.0d))
                        .visible(true)
                        .clickable(false)
                        .color(0xFFFFD400)
                        .width(10);
                Polyline polyline = _map.addPolyline(options);
                polyline.setPoints(convert(_route.points()));
            }
        }
    }

    /**
     * Keeps the map, sends map taps to onMapClick, and draws whatever fill has already set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        _map = googleMap;

        _map.setOnMapClickListener(this);
        updateMap();
    }

    /**
     * A tap on the map selects the shown order, the same as a tap on the row.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if(_listener != null && _lastOrder != null){
            _listener.OnOrderSelected(_lastOrder);
        }
    }

    @Override
    public void onClick(View view) {
        if(_listener != null && _lastOrder != null){
            _listener.OnOrderSelected(_lastOrder);
        }
    }

    /**
     * Route through the current order's stops; null until that route's request completes.
     */
    private Route        _route;
    private GoogleMap                           _map;
    private OrdersListAdapter.IOrderSelectedListener _listener;
    private final int fId;
    /**
     * The order currently shown; async route results are compared against it by identity.
     */
    private Order           _lastOrder;
    private View                                        _border;
    private OrderPartPrice      _pricePart;
    private OrderPartTypes      _typesPart;
    private OrderPartRoute      _routePart;
    private OrderPartTimeDist   _timeDistPart;
}
