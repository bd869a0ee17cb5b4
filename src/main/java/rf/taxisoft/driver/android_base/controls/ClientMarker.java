/*
 * Shows a client's position on a map marker and keeps it current by asking the order for the
 * client location now and every 10 seconds after. Each refresh hands the result to setLocation,
 * which moves the marker or hides it when no location arrives. clear stops the pending refresh and
 * removes the marker, after which every method returns early because the marker is null.
 */
package rf.taxisoft.driver.android_base.controls;

import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskFactory;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class ClientMarker {
    private final ActiveOrder _order;
    private Marker _marker;
    private Location _location;
    /**
     * Handle to the next scheduled refresh, kept so clear can cancel it.
     */
    private ITask<Void> _nextUpdate;

    public ClientMarker(Marker marker, final ActiveOrder order) {
        _marker = marker;
        _order = order;
        // The marker stays hidden until the first location arrives.
        initMarker();
        update();
    }

    public void setLocation(Location location) {
        if (null == _marker)
            return;

        _location = location;

        // A null location hides the marker rather than leaving it at its last position.
        if (null == _location) {
            _marker.setVisible(false);
            return;
        }

        _marker.setPosition(new LatLng(_location.getLatitude(), _location.getLongitude()));
        _marker.setVisible(true);
    }

    public void clear() {
        if (null != _nextUpdate) {
            _nextUpdate.cancel();
            _nextUpdate = null;
        }

        if (null != _marker) {
            _marker.remove();
            _marker = null;
        }
    }

    private void initMarker() {
        if (null == _marker)
            return;
        _marker.setVisible(false);
        // Anchoring at the icon center puts the middle of the image on the client's position.
        _marker.setAnchor(0.5f, 0.5f);
        _marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.client_location));
    }

    /**
     * Reschedules itself every 10 s and stops once the marker is cleared. A failed location
     * request is skipped and the next refresh is still scheduled.
     */
    private void update() {
        if (null == _marker)
            return;

        try {
            // A result arriving after clear reaches setLocation, which ignores it because the
            // marker is gone.
            _order.clientLocation().NextOnUI(new TaskRunnable<TaskResult<Location>, Void>() {
                @Override
                protected Void run(TaskResult<Location> result) throws Exception {
                    setLocation(result.getResult());
                    return null;
                }
            });
        } catch (Exception ignored) {
        }

        try {
            _nextUpdate = TaskFactory.runDelayed(10000L, new TaskRunnable<Void, Void>() {
                @Override
                protected Void run(Void arg) throws Exception {
                    update();
                    return null;
                }
            });
        } catch (Exception ignored) {
        }
    }
}
