/*
 * Shows the orders kept by OrderUtils.FilterFree as markers on a map. Tapping a marker selects
 * that order, which hides the markers and shows its details and buttons through an OrdersOrderView
 * helper. onStart subscribes to the app's order list: the filter runs in a Next step and the
 * markers are rebuilt in a NextOnUI step. onStop cancels that chain and remembers the selected id,
 * so onStart can reselect it. The back key and the helper's go-back callback both clear the
 * selection, which brings the markers back.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.IBackHandler;
import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.BaseMapView;
import rf.taxisoft.driver.android_base.controls.MyViewPager;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public class OrdersOnMap extends FixedFragment
        implements OrdersListOrderView.IOrdersListOrderViewListener,
        IBackHandler,
        ItemizedIconOverlay.OnItemGestureListener<OrdersOnMap.OrderOverlayItem>,
        BaseMapView.OnMapListener,
        MyViewPager.IHaveToucheExcludedView {
    private BaseMapView _map;
    /**
     * Marker overlay created in afterInit; setSelected puts it on the map only while nothing is
     * selected.
     */
    private ItemizedIconOverlay<OrderOverlayItem> _overlay;
    protected Order _selected;
    private WatchableValue.IReader<List<Order>> _orders;
    /**
     * Keeps the task returned by Next so onStop can cancel the subscription.
     */
    private ITask<List<Order>> _ordersChanged;
    private final OrdersOrderView _orderView = new OrdersOrderView();
    private View _orderInfoContainer;
    private View _btnsContainer;
    private int _selectedOrderId = 0;
    private FrameLayout _mapFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.orders_on_map, null);
        _mapFrame = (FrameLayout) view.findViewById(R.id.frg_orders_map_map);
        _orderInfoContainer = view.findViewById(R.id.frg_orders_map_info_container);
        _btnsContainer = view.findViewById(R.id.frg_orders_map_btn_container);
        // The listener is set before the helper is initialised in afterInit.
        _orderView.setOrdersListOrderViewListener(this);
        initMap();
        return view;
    }

    private void initMap() {
        final Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.frg_orders_map_map);
        if (mapFragment != null && mapFragment instanceof BaseMapView) {
            _map = (BaseMapView) mapFragment;
        } else {
            _map = new BaseMapView();
            getChildFragmentManager().beginTransaction().replace(R.id.frg_orders_map_map, _map).commit();
        }
        _map.setMapListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        _orders = TaxiSoftApp.getApp(this).getOrders();
        (_ordersChanged = _orders.getEvent()
                .Next(new TaskRunnable<TaskResult<List<Order>>, List<Order>>() {
                    @Override
                    protected List<Order> run(TaskResult<List<Order>> input) throws Exception {
                        return filterOrders(input.getResult());
                    }
                })).NextOnUI(new TaskRunnable<TaskResult<List<Order>>, Void>() {
                    @Override
                    protected Void run(TaskResult<List<Order>> input) throws Exception {
                        // Passes 0 so live updates only drop a selection that has vanished and
                        // never select by id.
                        updateOrders(input.getResult(), 0);
                        return null;
                    }
                });
        // Clears first, then restores the remembered id if that order is still among the free
        // orders.
        setSelected(null);
        updateOrders(null, _selectedOrderId);
    }

    @Override
    public void onStop() {
        super.onStop();
        _selectedOrderId = _selected == null ? 0 : _selected.getId();
        if (_ordersChanged != null){
            _ordersChanged.cancel();
            _ordersChanged = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _orderView.onPause();
    }

    @Override
    public void onGoBackPressed() {
        setSelected(null);
    }

    @Override
    public boolean handleBack() {
        if (_selected != null) {
            setSelected(null);
            return true;
        }
        return false;
    }

    private void updateOrders(List<Order> list, int selectedId) {
        if(list == null) list = filterOrders(_orders.getValue());

        if (selectedId != 0) {
            // Only the filtered list is searched. If the id is absent, _selected becomes null
            // without calling setSelected, so the panels are left as they were.
            _selected = OrderUtils.CheckOrderExists.findOrderInList(selectedId, list);

            if (_selected != null) {
                setSelected(_selected);
            }
        } else {
            // With no id, a selection whose id is no longer in the list is closed.
            if (_selected != null && !OrderUtils.CheckOrderExists.inListCheckById(_selected, list)) setSelected(null);
        }

        // Orders without a pickup location are skipped because a marker needs coordinates. For
        // example, 5 free orders with one lacking a from location give 4 markers.
        final List<OrderOverlayItem> items = new ArrayList<>(list.size());
        for (final Order order : list) {
            if (order.getFrom() == null || order.getFrom().getLocation() == null) continue;
            items.add(new OrderOverlayItem(order, getActivity()));
        }

        // Markers are replaced in full on every update instead of being diffed.
        _overlay.removeAllItems();
        _overlay.addItems(items);
    }

    private List<Order> filterOrders(List<Order> list) {
        return OrderUtils.FilterFree.filter(list);
    }

    protected void setSelected(Order order) {
        _selected = order;
        // Nothing selected: the info and buttons are hidden, the markers return, the default
        // tracking icon is restored and the helper is hidden. Selected: the panels are shown and
        // the markers are removed while the helper displays the order.
        if (_selected == null) {
            _orderInfoContainer.setVisibility(View.GONE);
            _btnsContainer.setVisibility(View.GONE);
            _map.addOverlay(_overlay);
            _map.setTrackingIcon(R.drawable.fam_switch_locate);
            _orderView.hide();
        } else {
            _orderInfoContainer.setVisibility(View.VISIBLE);
            _btnsContainer.setVisibility(View.VISIBLE);
            _map.removeOverlay(_overlay);
            _orderView.show(_selected);
        }
    }

    @Override
    public boolean onItemSingleTapUp(int i, OrderOverlayItem orderOverlayItem) {
        // Returning true consumes the tap so the map does not also handle it.
        setSelected(orderOverlayItem.getOrder());
        return true;
    }

    @Override
    public boolean onItemLongPress(int i, OrderOverlayItem orderOverlayItem) {
        return false;
    }

    @Override
    public void afterInit() {
        // The overlay starts empty, with this fragment as its gesture listener; the helper is
        // always set up in non-horizontal mode here.
        _overlay = new ItemizedIconOverlay<>(getActivity(), new ArrayList<OrderOverlayItem>(0), this);
        _orderView.init(this, _map, _orderInfoContainer, _btnsContainer, false);
    }

    @Override
    public void onTrackingClick() {
        // With no order open, the tracking button follows the device's own location; otherwise the
        // helper handles it.
        if (_selected == null) {
            _map.enableFollowSelfLocation();
        } else {
            _orderView.onTrackingClick();
        }
    }

    @Override
    public View[] getExcludedView() {
        return new View[]{_mapFrame};
    }

    @Override
    public boolean onClick(IGeoPoint iGeoPoint) {
        //do nothing
        return false;
    }

    /**
     * Map marker that carries its order. Its title and snippet are empty, and its position is the
     * order's pickup location, so from and its location must be non-null; updateOrders checks
     * both.
     */
    class OrderOverlayItem extends OverlayItem {

        private final Order _order;

        public OrderOverlayItem(Order order, Context context) {
            super("", "", new GeoPoint(order.getFrom().getLocation().getLatitude(), order.getFrom().getLocation().getLongitude()));
            _order = order;
            setMarker(context.getResources().getDrawable(R.drawable.map_order));
        }

        public Order getOrder() {
            return _order;
        }
    }
}
