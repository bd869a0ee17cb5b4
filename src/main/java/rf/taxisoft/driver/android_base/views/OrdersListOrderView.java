/*
 * Child fragment that shows one order's details over a map, delegating the content and buttons to
 * an OrdersOrderView helper. An order can arrive before the helper is ready: setOrder only stores
 * it until _isInited is set. afterInit, the map's callback, initialises the helper with the map
 * and the two containers, sets the flag and then shows any stored order. onPause is forwarded to
 * the helper and onStop hides it.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.osmdroid.api.IGeoPoint;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.BaseMapView;
import rf.taxisoft.driver.android_base.core.Order;

public class OrdersListOrderView extends FixedFragment implements BaseMapView.OnMapListener {
    private boolean _isHorizontal;
    private Order _order;
    private BaseMapView _map;
    private View _btnsContainer;
    private View _infoContainer;
    /**
     * Created with the fragment, so a listener set before the view exists is still kept.
     */
    private final OrdersOrderView _orderView = new OrdersOrderView();
    private boolean _isInited = false;

    public void setOrder(Order order) {
        _order = order;
        // Before afterInit the helper has no map or containers, so the order is only stored and
        // afterInit shows it later.
        if (_isInited) _orderView.show(_order);
    }

    public Order getOrder() {
        return _order;
    }

    public void setOrdersListOrderViewListener(IOrdersListOrderViewListener listener) {
        _orderView.setOrdersListOrderViewListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.orders_order_view, null);
        init(view);
        return view;
    }

    private void init(View view) {
        // The helper is given this flag, which is true when the layout contains
        // orders_order_view_horizontal.
        _isHorizontal = view.findViewById(R.id.orders_order_view_horizontal) != null;
        _infoContainer = view.findViewById(R.id.orders_order_view_info_container);
        _btnsContainer = view.findViewById(R.id.orders_order_view_btn_container);
        initMap();
    }

    @Override
    public void onPause() {
        super.onPause();
        _orderView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        _orderView.hide();
    }

    private void initMap() {
        // An existing map fragment from a recreated state is reused; otherwise a new one is
        // committed into the frame.
        final Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.orders_order_view_map_frame);

        if (mapFragment != null && mapFragment instanceof BaseMapView) {
            _map = (BaseMapView) mapFragment;
        } else {
            _map = new BaseMapView();
            getChildFragmentManager().beginTransaction().replace(R.id.orders_order_view_map_frame, _map).commit();
        }
        _map.setMapListener(this);
    }

    @Override
    public void afterInit() {
        // Stops the map from following the device's own location, since it shows the order here.
        _map.disableFollowSelfLocation();

        _orderView.init(this, _map, _infoContainer, _btnsContainer, _isHorizontal);

        // The flag is set before showing, so later setOrder calls go straight to the helper.
        _isInited = true;
        if (_order != null) _orderView.show(_order);
    }

    @Override
    public void onTrackingClick() {
        _orderView.onTrackingClick();
    }

    @Override
    public boolean onClick(IGeoPoint iGeoPoint) {
        //do nothing
        return false;
    }

    public interface IOrdersListOrderViewListener {
        /**
         * Called when the user leaves the open order; both order screens clear their selection in
         * response.
         */
        void onGoBackPressed();
    }
}
