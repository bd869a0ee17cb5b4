package rf.taxisoft.driver.android_base.controls;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.GeoAddress;

/**
 * Class for markers of the orders.
 */
public class AddressMarker {

    private final GeoAddress _address;
    private final Marker _marker;

    /**
     * Types of address.
     */
    public enum AddressMarkerType {
        /**
         * The x anchor of 0.5 centres the icon over the point. Finish uses 0, so its left edge
         * sits on the point. The y anchor is always the bottom edge, see initMarker.
         */
        Start(R.drawable.map_order, 0.5f),
        Checkpoint(R.drawable.map_adr, 0.5f),
        Finish(R.drawable.marker_finish, 0);

        private int _res;
        private float _anchor;

        AddressMarkerType(int res, float anchor) {
            _res = res;
            _anchor = anchor;
        }

        /**
         * @return image resource id.
         */
        public int getResource() {
            return _res;
        }

        /**
         * @return position of anchor point.
         */
        public float getAnchor() {
            return _anchor;
        }
    }

    /**
     * Constructs AddressMarker.
     *
     * @param address geographical address.
     * @param marker GoogleMaps marker.
     * @param title marker title.
     * @param type marker type.
     */
    public AddressMarker(final GeoAddress address, final Marker marker, final String title, final AddressMarkerType type) {
        _address = address;
        _marker = marker;
        // Applies the visibility, anchor and icon for this type to the marker.
        initMarker(title, type);
    }

    /**
     * @return geographical address.
     */
    public GeoAddress address() {
        return _address;
    }

    /**
     * Removes marker from the map.
     */
    public void clear() {
        // Removes the marker from the map. This object still holds the address and the removed
        // marker.
        if (_marker != null) _marker.remove();
    }

    private void initMarker(final String title, final AddressMarkerType type) {
        if (_marker == null) return;
        _marker.setVisible(true);
        // A y anchor of 1.0 puts the bottom of the icon on the geographic point.
        _marker.setAnchor(type.getAnchor(), 1.0f);
        _marker.setIcon(BitmapDescriptorFactory.fromResource(type.getResource()));
        if (title != null) _marker.setTitle(title);
    }
}
