/*
 * Binds one order to a list row: addresses, times, client name with avatar, comment and, in the
 * full constructor, a small lite-mode map of the trip. The full constructor places a map fragment
 * into a new frame with a generated id, and onMapReady later stores the map and draws it. fill
 * stores the order as _lastOrder and starts asynchronous avatar loading and route building; their
 * callbacks drop results once the row has been refilled with another order. updateMap redraws
 * markers and the route from _lastOrder and _route whenever the map or a route arrives, and taps
 * on the row or the map report _lastOrder to the listener.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.CircleImageView;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;
import rf.taxisoft.driver.android_base.utils.ImageUtils;

public class DepOrderListItemPlaceHolder
        implements OnMapReadyCallback, GoogleMap.OnMapClickListener, View.OnClickListener {

    private static int _index;
    /**
     * Shared frame-id counter across all holders; synchronized so concurrent callers get different
     * values, and reset to 0 after the increment wraps past Integer.MAX_VALUE into negatives.
     */
    private synchronized static int getIndex(){
        if(_index < 0)
            _index = 0;
        return _index++;
    }

    /**
     * Shared by all holders; Joda formatters are immutable. "dd MMMM" gives a two-digit day and
     * the full month name in the default locale.
     */
    private static DateTimeFormatter _timeFormator = DateTimeFormat.forPattern("HH:mm");
    private static DateTimeFormatter _dateFormator = DateTimeFormat.forPattern("dd MMMM");

    /**
     * Id of the frame that holds the map fragment; 0 for holders built without a map.
     */
    private final int fId;

    private View _border;
    private TextView _from;
    private TextView _to;
    private TextView _comment;
    private View _commentContainer;
    private TextView _time;
    private TextView _client;
    private CircleImageView _avatar;
    private TextView _date;
    private TextView _toTime;
    private TextView _toDist;

    private GoogleMap _map;
    private Route _route;

    private Order _lastOrder;

    /**
     * Receives the selected order; null for the view-only constructor, so taps do nothing there.
     */
    private DepOrdersListAdapter.IOrderSelectedListener _listener;

    /**
     * Binds the text views only, with no click handler and no map, so updateMap returns early for
     * this holder.
     */
    public DepOrderListItemPlaceHolder(View border) {
        _border = border;
        _from = (TextView)border.findViewById(R.id.orders_list_item_view_from);
        _to = (TextView)border.findViewById(R.id.orders_list_item_view_to);
        _comment = (TextView)border.findViewById(R.id.orders_list_item_view_comment);
        _commentContainer = border.findViewById(R.id.orders_list_item_view_comment_container);
        _time = (TextView)border.findViewById(R.id.orders_list_item_view_time);
        _client = (TextView)border.findViewById(R.id.orders_list_item_view_client);
        _avatar = (CircleImageView)border.findViewById(R.id.avatar);
        _date = (TextView)border.findViewById(R.id.orders_list_item_view_date);
        _toTime = (TextView)border.findViewById(R.id.orders_list_item_view_to_time);
        _toDist = (TextView)border.findViewById(R.id.orders_list_item_view_to_distance);

        fId = 0;
    }

    /**
     * context must be an Activity, since it is cast to reach the fragment manager that adds the
     * map.
     */
    public DepOrderListItemPlaceHolder(View border, Context context, DepOrdersListAdapter.IOrderSelectedListener listener) {
        _listener = listener;
        _border = border;
        border.setOnClickListener(this);
        _from = (TextView)border.findViewById(R.id.orders_list_item_view_from);
        _to = (TextView)border.findViewById(R.id.orders_list_item_view_to);
        _comment = (TextView)border.findViewById(R.id.orders_list_item_view_comment);
        _commentContainer = border.findViewById(R.id.orders_list_item_view_comment_container);
        _time = (TextView)border.findViewById(R.id.orders_list_item_view_time);
        _client = (TextView)border.findViewById(R.id.orders_list_item_view_client);
        _avatar = (CircleImageView)border.findViewById(R.id.avatar);
        _date = (TextView)border.findViewById(R.id.orders_list_item_view_date);
        _toTime = (TextView)border.findViewById(R.id.orders_list_item_view_to_time);
        _toDist = (TextView)border.findViewById(R.id.orders_list_item_view_to_distance);

        // Each call takes the next counter value, so holders get distinct frame ids until the
        // counter wraps.
        fId = getIndex() + 1010101;

        LinearLayout parent = (LinearLayout) border.findViewById(R.id.map_place);

        FrameLayout fraverState = new FrameLayout(context);
        // The id is set before the frame is added and the fragment committed, because add(fId,
        // ...) finds its container by this id.
        fraverState.setId(fId);
        fraverState.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        parent.addView(fraverState);

        GoogleMapOptions option = new GoogleMapOptions();
        option.liteMode(true).mapToolbarEnabled(false);
        MapFragment mapFragment = MapFragment.newInstance(option);
        // onMapReady arrives later; until then _map stays null and updateMap does nothing.
        mapFragment.getMapAsync(this);

        ((Activity)context).getFragmentManager().beginTransaction().add(fId, mapFragment).commit();
    }

    /**
     * May be called again on the same holder for another order; _route is reset so the previous
     * order's route is never drawn for the new one.
     */
    public void fill(Activity context, Order order){
        _lastOrder = order;
        _route = null;

        if(order.getFrom() == null){
            _from.setText(R.string.curb);
        } else {
            _from.setText(order.getFrom().getName());
        }

        _to.setText(order.formatToAddresses(context.getResources().getString(R.string.free_route)));

        // Text is set only for a non-empty comment; the container visibility set below hides the
        // row otherwise, so leftover text is not seen.
        if(order.getComment() != null && !order.getComment().isEmpty())
            _comment.setText(order.getComment());

        _time.setText(order.getTime().toString(_timeFormator));
        _date.setText(order.getTime().toString(_dateFormator));

        _client.setText(order.getClientName());
        _toDist.setText("...");

        // Cleared first so a reused row does not keep the previous client's avatar while the new
        // one loads.
        _avatar.setImageBitmap(null);
        if(order.getAvatar() != null && !order.getAvatar().isEmpty()) {
            ImageUtils.LoadImage(order.getAvatar()).NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
                @Override
                protected Void run(TaskResult<Bitmap> bitmapTaskResult) throws Exception {
                    // The identity check against _lastOrder drops a late image for an order this
                    // row no longer shows.
                    if (bitmapTaskResult.isComplete() && _lastOrder == order) {
                        _avatar.setImageBitmap(bitmapTaskResult.getResult());
                    }
                    return null;
                }
            });
        }

        _commentContainer.setVisibility(order.getComment() != null && !order.getComment().isEmpty() ? View.VISIBLE : View.GONE);

        DateTime nowDate = DateTime.now();
        // Time fields elapsed from the order time to now, e.g. order at 10:00 and now 11:25 gives
        // "01" hours and 25 minutes.
        Period period = new Period(order.getTime(), nowDate, PeriodType.time());

        _toTime.setText(String.format("%02d%s %d%s", period.getHours(), context.getString(R.string.time_h), period.getMinutes(), context.getString(R.string.time_m)));

        // Pickup and destinations with empty locations are skipped; a route is requested only when
        // at least one point remains.
        List<Location> pnts = new ArrayList<>();
        if(order.getFrom() != null && !LocationUtils.isLocationEmpty(order.getFrom().getLocation())){
            pnts.add(order.getFrom().getLocation());
        }
        for (GeoAddress ga : order.getTo()){
            if(!LocationUtils.isLocationEmpty(ga.getLocation())){
                pnts.add(ga.getLocation());
            }
        }
        if(!pnts.isEmpty()){
            TaxiSoftApp.getApp(context).buildRoute(pnts.toArray(new Location[pnts.size()])).
                    NextOnUI(new TaskRunnable<TaskResult<Route>, Void>() {
                        @Override
                        protected Void run(TaskResult<Route> value) throws Exception {
                            if(!value.isComplete())
                                return null;

                            // Drops a route built for an order this row no longer shows.
                            if(_lastOrder != order)
                                return null;

                            _route = value.getResult();
                            updateMap();
                            return null;
                        }
                    });
        }

        // Draws the markers right away; the route is added by a second updateMap when it arrives.
        updateMap();
    }

    /**
     * Red for the driver's own orders, green otherwise, with blue added when preliminary; e.g. own
     * and preliminary gives (255, 0, 255).
     */
    private static int getOrderColor(Order order){
        return Color.rgb(order.isMy() ? 255 : 0, order.isMy() ? 0 : 255, order.isPreliminary() ? 255 : 0);
    }

    private void updateMap(){
        if(_map == null)
            return;

        // Removes everything drawn for a previous order before redrawing.
        _map.clear();

        if(_lastOrder == null)
            return;

        LatLngBounds.Builder builder = LatLngBounds.builder();
        // Set whenever a point is added to the bounds; LatLngBounds.Builder.build throws when
        // nothing was included, so the camera moves only when this is true.
        boolean addFrom = false;
        if(_lastOrder.getFrom() != null && !LocationUtils.isLocationEmpty(_lastOrder.getFrom().getLocation())){
            addFrom = true;
            LatLng from = new LatLng(_lastOrder.getFrom().getLocation().getLatitude(), _lastOrder.getFrom().getLocation().getLongitude());
            builder.include(from);
            _map.addMarker(
                new MarkerOptions()
                    .position(from)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_order))
                    .anchor(0.5f, 1)
            );
        }

        if(_lastOrder.getTo() != null){
            List<GeoAddress> ads = _lastOrder.getTo();
            for (int i = 0; i < ads.size(); i++){
                GeoAddress ga = ads.get(i);
                // The last destination gets the finish marker anchored at its bottom-left corner;
                // earlier ones get the address marker anchored at bottom center. If the last
                // destination has an empty location, no finish marker is drawn.
                boolean finish = i == ads.size() - 1;
                if(!LocationUtils.isLocationEmpty(ga.getLocation())){
                    addFrom = true;
                    LatLng from = new LatLng(ga.getLocation().getLatitude(), ga.getLocation().getLongitude());
                    builder.include(from);
                    _map.addMarker(
                            new MarkerOptions()
                                    .position(from)
                                    .icon(BitmapDescriptorFactory.fromResource(finish ? R.drawable.marker_finish : R.drawable.map_adr))
                                    .anchor(finish ? 0.0f : 0.5f, 1)
                    );
                }
            }
        }

        if(addFrom){
            // Fits all included points with 30 px of padding.
            _map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 30));
        }

        if(_route != null && _route.size() > 0){
            // The polyline is created with one placeholder point, which setPoints then replaces
            // with the whole route.
            Polyline p = _map.addPolyline(new PolylineOptions()
                .add(new LatLng(0, 0))
                .visible(true)
                .clickable(false)
                .color(0xffffd400)
                .width(10));
            p.setPoints(convert(_route.points()));
        }
    }

    /**
     * Converts locations to map coordinates, keeping their order.
     */
    private List<LatLng> convert(List<Location> locations){
        List<LatLng> pnts = new ArrayList<>(locations.size());
        for (Location location : locations)
            pnts.add(new LatLng(location.getLatitude(), location.getLongitude()));
        return pnts;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        _map = googleMap;
        _map.setOnMapClickListener(this);
        updateMap();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Map taps and row taps report the same order, so tapping either selects it; nothing
        // happens before fill has run.
        if(_listener != null && _lastOrder != null)
            _listener.OnOrderSelected(_lastOrder);
    }

    @Override
    public void onClick(View v) {
        if(_listener != null && _lastOrder != null)
            _listener.OnOrderSelected(_lastOrder);
    }
}
