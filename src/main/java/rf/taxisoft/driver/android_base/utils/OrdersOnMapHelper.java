/*
 * Keeps one map pin per order of a chosen type, placed at the location of the order's getFrom
 * point and kept in step with a watched order list. onStart removes old pins, subscribes to the
 * list's change event on the UI thread and draws the current value; onStop drops the subscription.
 * Pins sit in a sparse array keyed by order id, and update diffs it against each new list. show
 * and hide toggle drawing, redrawing or removing pins.
 */
package rf.taxisoft.driver.android_base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.BaseGoogleMapView;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.controls.map.MapSurface;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.OrderTypesHelper;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public class OrdersOnMapHelper {
    /**
     * Shared by every instance and decoded from the map_order drawable on first use.
     */
    private static Bitmap _icon;
    /**
     * Starts true, so onStart draws pins without a call to show.
     */
    private boolean _show = true;
    private WatchableValue.IReader<List<Order>> _ordersReader;
    private ITask<Void> _ordersChanged;
    private MapSurface _surface;
    private SparseArray<MapPin> _markers = new SparseArray<>();
    private OrderTypesHelper _type;
    private BaseGoogleMapView _map;

    public OrdersOnMapHelper(BaseGoogleMapView map, WatchableValue.IReader<List<Order>> ordersReader,
                             OrderTypesHelper type) {
        _map = map;
        _type = type;
        _ordersReader = ordersReader;
    }

    public void show() {
        if (_show)
            return;
        _show = true;
        updateShow();
    }

    public void hide() {
        if (!_show)
            return;
        _show = false;
        updateShow();
    }

    public Order getOrder(MapPin pin) {
        Object obj = pin.getTag();
        if (obj == null || !(obj instanceof Order))
            return null;
        Order order = (Order) obj;
        // Returns the order only while a pin for its id is still tracked, so pins left after
        // removal yield null.
        Object oldPin = _markers.get(order.getId());
        if (oldPin == null)
            return null;
        return order;
    }

    public void onStart() {
        // Removing pins first lets the following update rebuild them all.
        clean();
        _ordersChanged = _ordersReader.getEvent().NextOnUI(
                new TaskRunnable<TaskResult<List<Order>>, Void>() {
                    @Override
                    protected Void run(TaskResult<List<Order>> input) throws Exception {
                        update(input.getResult());
                        return null;
                    }
                });
        updateNow();
    }

    public void onStop() {
        if (_ordersChanged != null) {
            _ordersChanged.cancel();
            _ordersChanged = null;
        }
    }

    public void updateNow() {
        update(_ordersReader.getValue());
    }

    private void updateShow() {
        if (_show)
            updateNow();
        else
            clean();
    }

    private void clean() {
        for (int i = 0; i < _markers.size(); i++) {
            _markers.valueAt(i).remove();
        }
        _markers.clear();
    }

    private void update(List<Order> orders) {
        // Nothing is drawn before the map is ready or while hidden; the next event or updateNow
        // retries.
        if (!_map.isReady() || !_show)
            return;

        // A new surface means the tracked pins belong to the old one, so they are forgotten
        // without remove and redrawn below.
        if (_surface != _map.surface()) {
            _markers.clear();
            _surface = _map.surface();
        }
        // Starts as every tracked id; ids of orders still present are taken out and the rest are
        // removed at the end. Example: tracked {1, 2} with orders 2 and 3 adds a pin for 3 and
        // removes the pin for 1.
        Set<Integer> ordersIds = new HashSet<>(_markers.size());
        for (int i = 0; i < _markers.size(); i++) {
            ordersIds.add(_markers.keyAt(i));
        }
        for (Order order : orders) {
            if (!_type.is(order)) {
                continue;
            }
            ordersIds.remove(order.getId());

            MapPin oldPin = _markers.get(order.getId());
            if (oldPin != null) {
                continue;
            }
            if (order.getFrom() == null || order.getFrom().getLocation() == null) {
                continue;
            }

            Location loc = order.getFrom().getLocation();

            if (_icon == null && _map.getContext() != null) {
                _icon = BitmapFactory.decodeResource(_map.getResources(),
                        R.drawable.map_order);
            }

            MapPin pin = _map.addPin(new MapPin.Options().at(
                    new LatLng(loc.getLatitude(), loc.getLongitude())
            ).icon(_icon).anchor(0.5f, 1));
            // A pin that could not be added stays untracked, so the next update tries again.
            if (pin == null) {
                continue;
            }
            pin.setTag(order);
            _markers.append(order.getId(), pin);
        }
        for (Integer ordId : ordersIds) {
            _markers.get(ordId).remove();
            _markers.remove(ordId);
        }
    }
}
