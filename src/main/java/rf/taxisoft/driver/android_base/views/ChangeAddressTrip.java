/*
 * A screen for editing the current order's route: reordering, deleting and replacing stops, then
 * sending the new list. It copies the order's pickup and destinations into a working list that a
 * drag-enabled adapter displays. Tapping a stop opens the address book. The address picked there
 * is passed back through a field on the application object, and onResume reads it, inserting it in
 * place of the tapped stop or appending it. The apply button sends the list with the order and
 * returns on success.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.DetailTripAdapter;
import rf.taxisoft.driver.android_base.controls.BaseGoogleMapView;
import rf.taxisoft.driver.android_base.controls.BaseMapView2;
import rf.taxisoft.driver.android_base.controls.CircleButton;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.core.Address;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.utils.OnStartDragListener;

public class ChangeAddressTrip extends INavigationItem implements OnStartDragListener, BaseGoogleMapView.OnMapListener, DetailTripAdapter.IItemListener {

    private RecyclerView _listView;
    private BaseGoogleMapView _map;
    private CircleButton _apply;
    private ItemTouchHelper _itemTouchHelper;
    private DetailTripAdapter _adapter;

    /**
     * Working copy of the route; once built, it is not rebuilt when the view is inflated again, so
     * edits survive view recreation.
     */
    private List<Address> _addresses;
    private Order _order;

    /**
     * The stop last tapped for replacement; null means a picked address is appended instead.
     */
    private Address _replaced;

    private ArrayList<String> tripDetailsItems = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_trip_details, null);

        init(view);

        return view;
    }

    private void init(View view) {
        _listView = view.findViewById(R.id.frg_details_trip_list_view);
        _apply = view.findViewById(R.id.apply);

        _apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the update request runs to avoid duplicate submissions. It is
                // re-enabled after any result, and the screen closes only when the task completed.
                _apply.setEnabled(false);
                TaxiSoftApp.getApp(ChangeAddressTrip.this)
                        .updateOrderAddresses(_order, _addresses)
                        .NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
                            @Override
                            protected Void run(TaskResult<Void> argument) throws Exception {
                                if(argument.isComplete()) {
                                    back();
                                }
                                _apply.setEnabled(true);

                                return null;
                            }
                        });
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        _listView.setLayoutManager(linearLayoutManager);

        _adapter = new DetailTripAdapter(this);
        _listView.setAdapter(_adapter);

        // Drag and swipe gestures on the list are routed through the adapter by this callback.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(_adapter);
        _itemTouchHelper = new ItemTouchHelper(callback);
        _itemTouchHelper.attachToRecyclerView(_listView);

        initMap();

        _order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
        // Without a current order the screen closes before the list is filled.
        if(_order == null) {
            back();
            return;
        }

        if(_addresses == null) {
            initAddresses();
        }

        _adapter.update(_addresses);

        TaxiSoftApp.getApp(this).getMainNavigationController().setTitle(this, "Destination change");
    }

    private void initMap() {
        Fragment map = getChildFragmentManager().findFragmentById(R.id.frg_current_order_view_map);
        // An existing map fragment is reused instead of adding a second one to the same container.
        if(null != map && map instanceof BaseMapView2) {
            this._map = (BaseGoogleMapView)map;
        } else {
            this._map = new BaseGoogleMapView();
            getChildFragmentManager().beginTransaction().replace(R.id.frg_current_order_view_map, this._map).commit();
        }

        this._map.setMapListener(this);
    }

    /**
     * Builds the list with the pickup first, followed by the destinations. For example, a pickup
     * plus two destinations gives three entries; with no pickup, only the destinations appear.
     */
    private void initAddresses() {
        Order order = TaxiSoftApp.getApp(this).getCurrentOrder().getValue();
        if(order == null) {
            back();
            return;
        }

        _addresses = new ArrayList<>();
        if(order.getFrom() != null) {
            _addresses.add(new Address(order.getFrom()));
        }
        for(GeoAddress a: order.getTo()) {
            _addresses.add(new Address(a));
        }
    }

    @Override
    public void OnMenuState(boolean opened) {

    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public void onMarkerClick(MapPin pin) {

    }

    @Override
    public void onTrackingClick() {

    }

    @Override
    public void onExternalNavigatorClick() {

    }

    @Override
    public boolean onClick() {
        return false;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        _itemTouchHelper.startDrag(holder);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reading and clearing the application field consumes the pick, so it is applied only
        // once.
        Address picked = TaxiSoftApp.getApp(this).Address;
        TaxiSoftApp.getApp(this).Address = null;

        if(picked != null) {

            if(_replaced == null) {
                _addresses.add(picked);
            } else {
                // Replaces at the same index to keep the stop order. If the tapped stop is no
                // longer in the list, the pick is discarded.
                int index = _addresses.indexOf(_replaced);
                if(index >= 0) {
                    _addresses.remove(index);
                    _addresses.add(index, picked);
                }
            }

            _adapter.update(_addresses);
        }
    }

    @Override
    public void afterInit() {
        _map.setHasRoute(false);
    }

    @Override
    public void onClick(Address address) {
        _replaced = address;
        // Clears any leftover pick so onResume only sees an address chosen in this visit to the
        // address book.
        TaxiSoftApp.getApp(this).Address = null;

        TaxiSoftApp.getApp(this).getMainNavigationController().showAddressBook();
    }

    @Override
    public void onDelete(Address address) {
        // Removal uses the address's equals, and then the adapter is refreshed with the list.
        _addresses.remove(address);
        _adapter.update(_addresses);
    }

    @Override
    public boolean onMove(int fromPosition, int toPosition) {
        // Called for each step of a drag, so swapping neighbours moves the dragged stop one place
        // at a time; returning true accepts the move.
        Collections.swap(_addresses, fromPosition, toPosition);
        return true;
    }
}
