/*
 * Runs the home screen: a map in a child BaseGoogleMapView fragment with free orders pinned
 * through OrdersOnMapHelper, plus a floating ActionMenu2 whose entries follow the workday status
 * and the worker's capabilities. When ShiftsApi is available and the root is a RelativeLayout, the
 * floating menu is hidden and replaced by views built in code: a top block (header, navigation
 * banner, journey card), a bottom HomeSheet and a schedule card. The sheet drives the header chip,
 * the map stops and the route through its Host callbacks, and map insets follow the heights of the
 * top block and the sheet. onStart subscribes to workday and capability changes and starts the
 * child widgets; onStop removes the listener, cancels the subscription and stops the widgets.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.MainNavigationController;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.ActionMenu2;
import rf.taxisoft.driver.android_base.controls.BaseGoogleMapView;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Workday;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.OrderTypesHelper;
import rf.taxisoft.driver.android_base.navigation.NavigationBanner;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.shifts.WorkerCapabilities;
import rf.taxisoft.driver.android_base.trips.RunSummary;
import rf.taxisoft.driver.android_base.trips.TripData;
import rf.taxisoft.driver.android_base.utils.OrdersOnMapHelper;

/**
 * Listens to the map for marker taps and to the floating menu for item taps; menu positions are
 * the ordinals of the private Menu enum.
 */
public class HomeMap4 extends INavigationItem
        implements BaseGoogleMapView.OnMapListener, ActionMenu2.OnMenuItemClickListener {

    private FrameLayout _mapFrame;
    private BaseGoogleMapView _map;
    private ActionMenu2 _menu;
    /**
     * Whether the menu was open when it was last collapsed, so expanding can reopen it.
     */
    private boolean _lastMenuState;
    /**
     * Null when the helper's constructor threw IllegalStateException; then no order pins are shown
     * and marker taps do nothing.
     */
    private OrdersOnMapHelper _ordersOnMap;
    private DoctorJourneyCard _journeyCard;
    /**
     * Subscription to workday changes, kept so onStop can cancel it.
     */
    private ITask<Void> _stateEvent;
    /**
     * Capability listener registered in onStart and removed in onStop.
     */
    private java.lang.Runnable capabilityChanged;
    /**
     * This field and the three below stay null unless addJourneyCard built the shifts layout;
     * every user checks them for null.
     */
    private HomeSheet _sheet;
    private HomeHeader _header;
    private LinearLayout _top;
    private RunScheduleCard _schedule;

    public HomeMap4() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frg_home_map4, null);
        // init must run first, because it is what creates _sheet through addJourneyCard; otherwise
        // the saved level would never be restored.
        init(root);
        // Restore the sheet level saved before the view was recreated.
        if (_sheet != null && savedInstanceState != null && savedInstanceState.containsKey("sheetLevel"))
            _sheet.restoreLevel(savedInstanceState.getInt("sheetLevel"));
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only saved when there is a sheet and it reports a chosen level.
        Integer level = _sheet != null ? _sheet.chosenLevel() : null;
        if (level != null)
            outState.putInt("sheetLevel", level);
    }

    private void init(View root)
    {
        _mapFrame = root.findViewById(R.id.frg_orders_map_map);
        _menu = root.findViewById(R.id.fam);
        // The map is set up before addJourneyCard, whose header and sheet callbacks reach _map.
        initMap();
        _menu.setOnMenuItemClickListener(this);
        addJourneyCard(root);
    }

    /** When shifts are available, replaces the floating menu with a header, journey card,
     *  bottom sheet and schedule card built in code.
     */
    private void addJourneyCard(View root) {
        // An early return keeps the floating menu visible and leaves every sheet-related field
        // null; the RelativeLayout check is needed because the views below are added with
        // RelativeLayout parameters.
        if (!ShiftsApi.isAvailable(getContext()) || !(root instanceof RelativeLayout)) return;
        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        // 10dp in pixels, rounded: at density 2.75 this is (int)(27.5 + 0.5) = 28.
        final int margin = (int)(10 * getResources().getDisplayMetrics().density + 0.5f);
        // The menu is only hidden, so updateState still fills it in the background.
        _menu.setVisibility(View.GONE);
        _top = new LinearLayout(requireContext());
        _top.setOrientation(LinearLayout.VERTICAL);
        // A generated id lets the schedule card be placed BELOW this block.
        _top.setId(View.generateViewId());
        // The first callback toggles the drawer only when the parent fragment is MainView; the
        // second centres the map on the user's location.
        _header = new HomeHeader(requireContext(), app,
                () -> { if (getParentFragment() instanceof MainView)
                        ((MainView)getParentFragment()).showOrHideDrawer(); },
                () -> { if (_map != null) _map.locateMe(); });
        _top.addView(_header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams bannerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerLp.setMargins(margin, 0, margin, margin / 2);
        _top.addView(NavigationBanner.inline(requireContext()), bannerLp);

        _journeyCard = new DoctorJourneyCard(requireContext(), app);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(margin, 0, margin, 0);
        _top.addView(_journeyCard, cardLp);

        RelativeLayout.LayoutParams topLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ((RelativeLayout)root).addView(_top, topLp);

        // Host through which the sheet pushes its state out: the work chip to the header, and the
        // stops, route and height changes to the map and schedule card.
        _sheet = new HomeSheet(requireContext(), app, new HomeSheet.Host() {
            @Override public void chip(String text, int dot, int tint, Runnable tap)
            { if (_header != null) _header.setWork(text, dot, tint, tap); }
            @Override public void more() { showMore(); }
            @Override public void heightChanged() { updateInsets(); }
            // Height the sheet may grow to: root height minus the header's bottom minus one
            // margin, for example 2000 - 300 - 28 = 1672; it is 0 before the view exists.
            @Override public int fullHeight() {
                View r = getView();
                if (r == null || _top == null) return 0;
                int m = (int)(10 * getResources().getDisplayMetrics().density + 0.5f);
                return r.getHeight() - (_header != null ? _header.getBottom() : 0) - m;
            }
            @Override public void stops(JSONObject trip) {
                // The schedule card is updated even when the map is not ready yet.
                if (_schedule != null) { _schedule.show(trip); updateScheduleRoom(); }
                if (_map == null || !_map.isReady()) return;
                // A null trip clears the stops from the map.
                if (trip == null) { _map.showStops(null); return; }
                List<JSONObject> points = TripData.points(trip);
                List<JSONObject> timeline = TripData.timeline(trip);
                JSONObject progress = TripData.object(trip, "progress");
                // With no target index the default -1 matches no stop, so stops without a timeline
                // state fall through to upcoming.
                int targetIndex = progress.optInt("target_index", -1);
                boolean inProgress = "IN_PROGRESS".equals(trip.optString("status"));
                List<BaseGoogleMapView.StopMark> stops = new ArrayList<>();
                for (int i = 0; i < points.size(); i++) {
                    TripData.Coordinate coordinate = TripData.coordinate(points.get(i));
                    if (coordinate == null) continue;
                    String state = "";
                    // The first timeline row whose index equals the point position gives that
                    // stop's state.
                    for (JSONObject row : timeline) {
                        if (row.optInt("index", -1) == i) { state = row.optString("state"); break; }
                    }
                    // 0 = passed, 1 = current, 2 = upcoming
                    int flag;
                    // An explicit timeline state wins; otherwise the state is inferred from the
                    // target index. For example, with target 2 in an IN_PROGRESS trip and empty
                    // states, stops 0 and 1 are passed, 2 is current and 3 is upcoming; "current"
                    // by index does not require IN_PROGRESS.
                    if ("PASSED".equals(state) || (state.isEmpty() && inProgress && i < targetIndex))
                        flag = 0;
                    else if ("CURRENT".equals(state) || (state.isEmpty() && i == targetIndex))
                        flag = 1;
                    else flag = 2;
                    // On a loop the last stop is the first one again: merge it into the first mark.
                    if (i == points.size() - 1 && !stops.isEmpty() && RunSummary.isLoop(trip)) {
                        BaseGoogleMapView.StopMark first = stops.get(0);
                        // The first mark's state is replaced by the last stop's flag unless the
                        // first is already current, e.g. passed (0) plus a current last stop (1)
                        // gives 1. When the first point had no coordinate, the first mark's number
                        // is not 1 and nothing changes, but the last point is still skipped.
                        if (first.number == 1 && flag != 0)
                            stops.set(0, new BaseGoogleMapView.StopMark(first.at, 1,
                                    first.state == 1 ? first.state : flag, first.title));
                        continue;
                    }
                    // The number is i + 1, so points skipped for lacking a coordinate leave gaps
                    // in the numbering.
                    stops.add(new BaseGoogleMapView.StopMark(
                            new LatLng(coordinate.latitude, coordinate.longitude), i + 1, flag,
                            RunSummary.place(points.get(i))));
                }
                _map.showStops(stops);
            }
            @Override public void route(java.util.List<TripData.Coordinate> points, boolean fly) {
                if (_map == null || !_map.isReady()) return;
                java.util.List<com.google.android.gms.maps.model.LatLng> route = new java.util.ArrayList<>();
                // Null points give an empty route, which is still passed to the map.
                if (points != null)
                    for (TripData.Coordinate coordinate : points)
                        route.add(new com.google.android.gms.maps.model.LatLng(
                                coordinate.latitude, coordinate.longitude));
                _map.showRoute(route, fly);
            }
        });
        RelativeLayout.LayoutParams sheetLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sheetLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The sheet gets half a margin on its sides and at the bottom.
        sheetLp.setMargins(margin / 2, 0, margin / 2, margin / 2);
        ((RelativeLayout)root).addView(_sheet, sheetLp);

        // The schedule card sits below the top block, on the right, and beneath the sheet in z-order.
        _schedule = new RunScheduleCard(requireContext());
        RelativeLayout.LayoutParams scheduleLp = new RelativeLayout.LayoutParams(
                Ui.dp(requireContext(), 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        scheduleLp.addRule(RelativeLayout.BELOW, _top.getId());
        scheduleLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        scheduleLp.setMargins(0, margin / 2, margin, 0);
        ((RelativeLayout)root).addView(_schedule, ((RelativeLayout)root).indexOfChild(_sheet), scheduleLp);

        // Update the map insets whenever the height of the top block or the sheet changes.
        android.view.View.OnLayoutChangeListener sized = (v, l, t, r, b, ol, ot, or, ob) -> {
            // Only a change of height triggers an update; moves or width changes alone do not.
            if (b - t != ob - ot) updateInsets();
        };
        _top.addOnLayoutChangeListener(sized);
        _sheet.addOnLayoutChangeListener(sized);
    }

    /** Applies the top block and sheet heights as map insets, skipped while the sheet is moving. */
    private void updateInsets() {
        if (_map == null || _top == null || _sheet == null) return;
        // Posted so the heights are read after the current layout pass; the fields are checked
        // again because onDestroyView may have cleared them before the post runs.
        _top.post(() -> {
            if (_map == null || _top == null || _sheet == null || _sheet.isMoving()) return;
            // The top block's height becomes the top inset and the sheet's height the bottom
            // inset.
            _map.setInsets(_top.getHeight(), _sheet.getHeight());
            updateScheduleRoom();
        });
    }

    /** Tells the schedule card whether it fits between the top block and the sheet. */
    private void updateScheduleRoom() {
        View root = getView();
        if (_schedule == null || _top == null || _sheet == null || root == null
                || !_schedule.isWanted()) return;
        int margin = (int)(10 * getResources().getDisplayMetrics().density + 0.5f);
        // Measured with its exact width and an unspecified height, to get the height it would
        // naturally take.
        _schedule.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(_schedule.getLayoutParams().width,
                        android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        // For example, a root of 2000, a top block ending at 400, a sheet of 900 and a margin of
        // 28 leave 672, so the card counts as roomy if its height is at most 644.
        int free = root.getHeight() - _top.getBottom() - _sheet.getHeight() - margin;
        // A root that has not been laid out yet (height 0) counts as roomy.
        _schedule.setRoomy(root.getHeight() == 0 || free >= _schedule.getMeasuredHeight() + margin);
    }

    /** Shows the "more" action sheet with the entries the worker's capabilities allow. */
    private void showMore() {
        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        WorkerCapabilities.Snapshot services
                = app.workerServices().snapshot();
        MainNavigationController nav = app.getMainNavigationController();
        ActionSheet sheet = new ActionSheet(requireContext(), getString(R.string.more_title));
        if (services.hasShifts)
            sheet.row(R.drawable.ic_ui_history, Ui.GREEN, getString(R.string.more_shifts),
                    getString(R.string.more_shifts_hint), nav::showShifts);
        // The work time row appears when the worker has episodes or has no services at all; the
        // trips, car and map settings rows are always added.
        if (services.hasEpisodes || !services.hasServices)
            sheet.row(R.drawable.ic_ui_time, Ui.GREEN, getString(R.string.more_work_time),
                    getString(R.string.more_work_time_hint), nav::showEpisodes);
        sheet.row(R.drawable.ic_ui_directions, Ui.BLUE, getString(R.string.more_trips),
                getString(R.string.more_trips_hint), nav::showOrders2);
        sheet.row(R.drawable.ic_ui_car, Ui.YELLOW, getString(R.string.home_select_car),
                getString(R.string.more_select_car_hint), nav::showSelectCar);
        sheet.row(R.drawable.ic_ui_map, Ui.GRAY, getString(R.string.more_map_settings),
                getString(R.string.more_map_settings_hint), () -> {
                    if (_map != null) _map.showMapSettings();
                });
        sheet.show();
    }

    @Override
    public void onDestroyView() {
        // The journey card and sheet are closed before their references are dropped; the other
        // views are only dereferenced.
        if (_journeyCard != null) { _journeyCard.close(); _journeyCard = null; }
        _schedule = null;
        if (_sheet != null) { _sheet.close(); _sheet = null; }
        _header = null;
        _top = null;
        super.onDestroyView();
    }

    private void initMap(){
        // An existing map child fragment, such as one restored by the fragment manager, is reused
        // so that no second map is added.
        Fragment map = getChildFragmentManager().findFragmentById(R.id.frg_orders_map_map);
        if (map != null && map instanceof BaseGoogleMapView)
        {
            _map = ((BaseGoogleMapView) map);
        }
        else {
            _map = new BaseGoogleMapView();
            // The commit is asynchronous, so the map is not ready right away; the sheet callbacks
            // check isReady for that reason.
            getChildFragmentManager().beginTransaction().replace(R.id.frg_orders_map_map, _map).commit();
        }

        _map.setMapListener(this);
        _map.setAutoSwitch(true);
        try {
            _ordersOnMap = new OrdersOnMapHelper(_map, TaxiSoftApp.getApp(this).getOrders(),
                    OrderTypesHelper.FreeNow);
        } catch (IllegalStateException x) {
            _ordersOnMap = null;
        }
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
    public void afterInit() {
        // In the shifts layout the map hides its own controls and receives the insets at once.
        _map.setHasRoute(false);
        if (_sheet != null)
        {
            // With the sheet shown, the map hides its own controls.
            _map.setChromeless(true);
            updateInsets();
        }
        if (_ordersOnMap != null)
            _ordersOnMap.updateNow();
    }

    @Override
    public void onMarkerClick(MapPin pin) {
        // The pin is resolved through the helper; only pins that map to an order open a preview.
        Order o = _ordersOnMap == null ? null : _ordersOnMap.getOrder(pin);
        if (o != null)
        {
            TaxiSoftApp.getApp(this).getMainNavigationController().showOrderPreview(o);
        }
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public void OnMenuState(boolean isCollapsed) {
        // On collapse the menu's open state is remembered and the menu closed; on expand it is
        // reopened only if it was open before.
        if (isCollapsed)
        {
            _lastMenuState = _menu.isOpened();
            if (_menu.isOpened())
                _menu.close();
        }
        else if (_lastMenuState)
            _menu.open();
    }

    @Override
    public void onStart() {
        super.onStart();
        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        // The menu is built once before any listeners are attached.
        updateState(app.workday());
        // Rebuild the menu when the worker's capabilities change.
        capabilityChanged = () -> { if (getView() != null && _menu != null) updateState(app.workday()); };
        app.workerServices().addListener(capabilityChanged);
        app.workerServices().refresh(false);
        // Every workday change rebuilds the menu; the returned task is kept so onStop can cancel
        // it.
        _stateEvent = app.workday().onChanged().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> arg) throws Exception {
                updateState(app.workday());
                return null;
            }
        });
        if (_ordersOnMap != null)
            _ordersOnMap.onStart();
        if (_journeyCard != null) _journeyCard.start();
        // _header is built just before _sheet and cleared just after it, so it is non-null
        // whenever _sheet is.
        if (_sheet != null) { _sheet.start(); _header.start();
            // Fullscreen is switched on here; nothing in this class switches it off.
            app.getMainNavigationController().setFullscreen(this, true); }
    }
    @Override
    public void onStop() {
        super.onStop();
        if (capabilityChanged != null) { TaxiSoftApp.getApp(this).workerServices()
                .removeListener(capabilityChanged); capabilityChanged = null; }
        if (_stateEvent != null)
        {
            _stateEvent.cancel();
            _stateEvent = null;
        }
        if (_ordersOnMap != null)
            _ordersOnMap.onStop();
        if (_journeyCard != null) _journeyCard.stop();
        if (_sheet != null) { _sheet.stop(); _header.stop(); }
    }

    /**
     * Menu item ids: each ordinal is passed to addMenuItem and read back through
     * values()[position], so reordering the constants changes which action a stored id triggers.
     */
    private enum Menu
    {
        SelectCar(),
        Scheduled,
        WorkdayStart,
        WorkdayEnd,
        WorkdayPause,
        WorkdayContinue,
        Shifts,
        Episodes
    }

    private void updateState(Workday workday)
    {
        // The menu is cleared and rebuilt from scratch on every call.
        _menu.clearMenu();
        if (ShiftsApi.isAvailable(getContext())) {
            WorkerCapabilities.Snapshot services
                    = TaxiSoftApp.getApp(this).workerServices().snapshot();
            if (services.hasEpisodes)
                _menu.addMenuItem(Menu.Episodes.ordinal(), "Work time", true,
                        R.drawable.scheduled).blue();
            // This entry reuses the Episodes id, so tapping it opens the episodes screen as well.
            if (!services.ready || !services.hasServices)
                _menu.addMenuItem(Menu.Episodes.ordinal(), "My services", true,
                        R.drawable.scheduled).blue();
            // Without shifts, only Trips is added after the entries above, and no workday actions
            // appear.
            if (!services.hasShifts) {
                _menu.addMenuItem(Menu.Scheduled.ordinal(), "Trips", true,
                        R.drawable.scheduled).blue();
                return;
            }
            _menu.addMenuItem(Menu.Shifts.ordinal(), "Shifts", true,
                    R.drawable.scheduled).blue();
        }
        // With no workday yet, only Trips and car selection are offered.
        if (workday == null) {
            _menu.addMenuItem(Menu.Scheduled.ordinal(),
                    ShiftsApi.isAvailable(getContext()) ? "Trips" : getString(R.string.home_scheduled), true, R.drawable.scheduled).blue();
            _menu.addMenuItem(Menu.SelectCar.ordinal(),
                    getString(R.string.home_select_car), true, R.drawable.select_car).blue();
            return;
        }
        // Workday actions are enabled only while currentAction() returns null; statuses other than
        // those listed add nothing further.
        switch (workday.status()) {
            case ENDED:
            case CREATE:
                _menu.addMenuItem(Menu.Scheduled.ordinal(),
                        ShiftsApi.isAvailable(getContext()) ? "Trips" : getString(R.string.home_scheduled), true, R.drawable.scheduled).blue();
                _menu.addMenuItem(Menu.SelectCar.ordinal(),
                        getString(R.string.home_select_car), true, R.drawable.select_car).blue();
                _menu.addMenuItem(Menu.WorkdayStart.ordinal(),
                        getString(R.string.home_start), workday.currentAction() == null, R.drawable.go_start).green();
                break;
            case PAUSE:
            case WORKS:
                _menu.addMenuItem(Menu.WorkdayEnd.ordinal(),
                        getString(R.string.workday_end), workday.currentAction() == null, R.drawable.stop_riding).red();
                _menu.addMenuItem(Menu.Scheduled.ordinal(),
                        ShiftsApi.isAvailable(getContext()) ? "Trips" : getString(R.string.home_scheduled), true, R.drawable.scheduled).blue();
                // A running workday offers pause, and a paused one offers resume.
                if (workday.status() == Objects.WorkdayStatus.WORKS)
                    _menu.addMenuItem(Menu.WorkdayPause.ordinal(),
                            getString(R.string.workday_pause), workday.currentAction() == null, R.drawable.end_riding).yellow();
                else
                    _menu.addMenuItem(Menu.WorkdayContinue.ordinal(),
                            getString(R.string.workday_resume), workday.currentAction() == null, R.drawable.continue_riding).yellowAndWhite();
                break;
        }
    }

    @Override
    public void onMenuItemClick(ActionMenu2 menu, int position) {
        menu.close();
        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        // The position is taken as a Menu ordinal, matching the ids given in updateState.
        Menu item = Menu.values()[position];
        // With shifts available, workday actions are handled on the shifts screen.
        if (ShiftsApi.isAvailable(app)
                && (item == Menu.Shifts || item == Menu.WorkdayStart || item == Menu.WorkdayEnd
                || item == Menu.WorkdayPause || item == Menu.WorkdayContinue)) {
            app.getMainNavigationController().showShifts();
            return;
        }
        // The workday cases below are reached only when shifts are unavailable; Shifts has no case
        // here and so does nothing in that situation.
        switch (item)
        {
            case Episodes: app.getMainNavigationController().showEpisodes(); break;
            case SelectCar: app.getMainNavigationController().showSelectCar(); break;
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
