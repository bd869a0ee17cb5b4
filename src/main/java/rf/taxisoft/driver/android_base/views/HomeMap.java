/*
 * Home map tab. It hosts a BaseGoogleMapView child fragment inside a frame, and an
 * OrdersOnMapHelper draws the app's orders on it using the FreeNow type filter. A floating
 * ActionMenu is rebuilt from the workday status each time the workday changes. Item ids are Menu
 * enum ordinals, so onMenuItemClick maps a tapped index back to a constant and calls navigation or
 * the matching workday start, end, pause or continue action. onStart and onStop pair the workday
 * subscription with the helper's own start and stop.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.ActionMenu;
import rf.taxisoft.driver.android_base.controls.BaseGoogleMapView;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Workday;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.OrderTypesHelper;
import rf.taxisoft.driver.android_base.utils.OrdersOnMapHelper;

public class HomeMap extends INavigationItem implements BaseGoogleMapView.OnMapListener, ActionMenu.OnMenuItemClickListener {

    private BaseGoogleMapView _map;
    private FrameLayout _mapFrame;
    private ActionMenu _menu;
    private OrdersOnMapHelper _ordersOnMap;
    private ITask<Void> _stateEvent;
    private boolean _lastMenuState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_map, null);
        init(v);
        return v;
    }

    private void init(View v){
        _mapFrame = (FrameLayout) v.findViewById(R.id.frg_orders_map_map);
        _menu = (ActionMenu) v.findViewById(R.id.fam);
        initMap();
        _menu.setOnMenuItemClickListener(this);
    }

    private void initMap() {
        // An existing map fragment registered under the frame id, such as one restored by the
        // child fragment manager, is reused rather than adding a second one.
        Fragment fragment = (Fragment) getChildFragmentManager().findFragmentById(R.id.frg_orders_map_map);
        if (fragment != null && fragment instanceof BaseGoogleMapView) {
            _map = (BaseGoogleMapView) fragment;
        } else {
            _map = new BaseGoogleMapView();
            getChildFragmentManager().beginTransaction().replace(R.id.frg_orders_map_map, _map).commit();
        }

        _map.setMapListener(this);
        // The helper is created after _map is set, because it draws onto that map instance and
        // reads the app's orders value.
        _ordersOnMap = new OrdersOnMapHelper(_map, TaxiSoftApp.getApp(this).getOrders(), OrderTypesHelper.FreeNow);
    }

    @Override
    public void afterInit() {
        // Route drawing is switched off for this tab, and the pins are drawn immediately instead
        // of waiting for the next orders change.
        _map.setHasRoute(false);
        _ordersOnMap.updateNow();
    }

    @Override
    public void onMarkerClick(MapPin pin) {
        Order order = _ordersOnMap.getOrder(pin);
        // A pin that maps to no order does nothing.
        if (order != null) {
            TaxiSoftApp.getApp(this).getMainNavigationController().showOrderPreview(order);
        }
    }

    @Override
    public void OnMenuState(boolean show) {
        // While show is true, the open state of the action menu is saved and the menu is closed.
        // When show turns false, the menu is reopened only if it was open before, so a menu the
        // user closed stays closed.
        if (show) {
            _lastMenuState = _menu.isOpened();
            if (_menu.isOpened()) {
                _menu.close();
            }
        } else {
            if (_lastMenuState) {
                _menu.open();
            }
        }
    }

    /**
     * Returning false leaves back handling to the caller.
     */
    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public boolean onClick() {
        return false;
    }

    @Override
    public void onExternalNavigatorClick() {

    }

    @Override
    public void onTrackingClick() {

    }

    @Override
    public void onStart() {
        super.onStart();

        final TaxiSoftApp app = TaxiSoftApp.getApp(this);
        // The menu is built from the current workday before subscribing, so it is correct before
        // any change event arrives. The event handler then re-reads app.workday() on every change.
        updateState(app.workday());
        _stateEvent = app.workday().onChanged().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> argument) throws Exception {
                updateState(app.workday());
                return null;
            }
        });

        _ordersOnMap.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The subscription is cancelled and cleared so a later onStart installs exactly one new
        // one. The helper is then stopped as well.
        if (_stateEvent != null) {
            _stateEvent.cancel();
            _stateEvent = null;
        }

        _ordersOnMap.onStop();
    }

    /**
     * Constants are passed to the menu as ordinals and decoded with values()[index], so reordering
     * them changes which action each menu item triggers.
     */
    private enum Menu {
        SelectCar,
        Scheduled,

        WorkdayStart,
        WorkdayEnd,
        WorkdayPause,
        WorkdayContinue
    }

    private void updateState(Workday workday) {
        // The menu is cleared first because every status change rebuilds it from scratch. Without
        // this, items would pile up.
        _menu.clearMenu();
        // With no workday, the order pins are hidden and only car selection and scheduled orders
        // are offered.
        if (workday == null) {
            _ordersOnMap.hide();
            _menu.addMenuItem(Menu.SelectCar.ordinal(), getString(R.string.home_select_car), true, R.drawable.select_car);
            _menu.addMenuItem(Menu.Scheduled.ordinal(), getString(R.string.home_scheduled), true, R.drawable.scheduled);
            return;
        }

        // Workday actions are enabled only while currentAction() is null. For example, in WORKS
        // with an action pending, End and Pause are added but disabled. Any status outside these
        // four cases adds no items and leaves pin visibility unchanged.
        switch (workday.status()) {
            case ENDED:
            case CREATE:
                _ordersOnMap.hide();
                _menu.addMenuItem(Menu.SelectCar.ordinal(), getString(R.string.home_select_car), true, R.drawable.select_car);
                _menu.addMenuItem(Menu.Scheduled.ordinal(), getString(R.string.home_scheduled), true, R.drawable.scheduled);
                _menu.addMenuItem(Menu.WorkdayStart.ordinal(), getString(R.string.home_start), workday.currentAction() == null, R.drawable.go_start);
                break;
            case PAUSE:
            case WORKS:
                _menu.addMenuItem(Menu.WorkdayEnd.ordinal(), getString(R.string.workday_end), workday.currentAction() == null, R.drawable.stop_riding);
                // Order pins are shown only in WORKS. PAUSE hides them and offers Continue in
                // place of Pause.
                if (workday.status() == Objects.WorkdayStatus.WORKS) {
                    _ordersOnMap.show();
                    _menu.addMenuItem(Menu.WorkdayPause.ordinal(), getString(R.string.workday_pause), workday.currentAction() == null, R.drawable.end_riding);
                }
                else{
                    _ordersOnMap.hide();
                    _menu.addMenuItem(Menu.WorkdayContinue.ordinal(), getString(R.string.workday_resume), workday.currentAction() == null, R.drawable.continue_riding);
                }
                _menu.addMenuItem(Menu.SelectCar.ordinal(), getString(R.string.home_select_car), true, R.drawable.select_car);
                _menu.addMenuItem(Menu.Scheduled.ordinal(), getString(R.string.home_scheduled), true, R.drawable.scheduled);
                break;
        }
    }

    @Override
    public void onMenuItemClick(ActionMenu menu, int index) {
        // The menu is closed before the action runs. index must be a valid Menu ordinal, otherwise
        // values()[index] throws ArrayIndexOutOfBoundsException.
        menu.close();
        final TaxiSoftApp app = TaxiSoftApp.getApp(this);

        Menu item = Menu.values()[index];
        switch (item) {
            case SelectCar:
                app.getMainNavigationController().showSelectCar();
                break;
            case Scheduled:
                app.getMainNavigationController().showOrders2();
                break;
            case WorkdayStart:
                app.workday().startWorkday();
                break;
            case WorkdayEnd:
                app.workday().endWorkday();
                break;
            case WorkdayPause:
                app.workday().pauseWorkday();
                break;
            case WorkdayContinue:
                app.workday().continueWorkday();
                break;
        }
    }
}
