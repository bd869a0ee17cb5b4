/*
 * Builds the app's title bar fragment: a clock and date, the driver's workday status with running
 * durations, a title line, and icons for battery, connection and location state. onCreateView
 * inflates the layout and wires the logo and time-block clicks. onStart subscribes to a one-second
 * timer, workday, location-service, company-settings and core-state events and the battery
 * broadcast, and paints the current values at once. onStop cancels each stored subscription handle
 * and unregisters the receiver, nulling every field so a later onStart can subscribe afresh. Most
 * callbacks are posted with NextOnUI because they write to views.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.ClickBehavior;
import rf.taxisoft.driver.android_base.core.GeoZone;
import rf.taxisoft.driver.android_base.core.LocationService;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.TaxiCore;
import rf.taxisoft.driver.android_base.core.Workday;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

public class TitleBarView extends FixedFragment {
    private static final Logger logger = Logger.getForCurrentClass();

    /**
     * Subscription handles returned by Next/NextOnUI; each is kept only so onStop can cancel it,
     * and null means no live subscription.
     */
    private ITask<Void> _onCompanySettingsChanged;
    private ITask<Void> _onWorkdayChanged;
    private ITask<Void> _onOrderChanged;
    private ITask<Void> _onCurrentZoneChanged;
    private ITask<Void> _onZoneStatisticsChanged;
    private ITask<Void> _onBreakChanged;
    private ITask<Void> _onCoreStateChanged;
    private ITask<Void> _onLocationServiceStateChanged;
    /**
     * Registered on the host activity in onStart and removed in onStop; null means it is not
     * registered.
     */
    private BroadcastReceiver _batReciver;
    private TextView _time;
    private TextView _date;
    private TextView _state;
    private TextView _state_time;
    private TextView _state_time2;
    private TextView _title;
    private View _timeBlock;
    private ImageView _batView;
    private ImageView _inetView;
    private ImageView _locationView;
    private ImageView _logo;
    /**
     * Fires every 1000 ms while the fragment is started, so the clock and the workday durations
     * advance each second.
     */
    private IntervalTask<Void, Void> _timeUpdateTimer;

    /**
     * SimpleDateFormat is not thread-safe; these are used only from updateTime, called from
     * onStart and the UI-thread timer callback. "HH:mm" is 24-hour time, so 2:05 pm shows as
     * 14:05.
     */
    private final SimpleDateFormat _timeFormat = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat _dateFormat = new SimpleDateFormat("MMM dd");

    private TaxiSoftApp _app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Cached for the lifetime of the view; updateState returns early while it is still null,
        // but updateTime uses it without a check.
        _app = TaxiSoftApp.getApp(this);

        // Inflating with a null root means the layout's root layout_ attributes are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.title_bar, null);
        _logo = (ImageView) v.findViewById(R.id.title_bar_logo);
        _time = (TextView) v.findViewById(R.id.title_bar_time);
        _date = (TextView) v.findViewById(R.id.title_bar_date);

        _title = (TextView) v.findViewById(R.id.title_bar_title);
        _state = (TextView) v.findViewById(R.id.state);
        _state_time = (TextView) v.findViewById(R.id.state_time);
        _state_time2 = (TextView) v.findViewById(R.id.state_time2);
        _timeBlock = v.findViewById(R.id.title_bar_time_block);
        _batView = (ImageView) v.findViewById(R.id.title_bar_bat);
        _inetView = (ImageView) v.findViewById(R.id.title_bar_inet);
        _locationView = (ImageView) v.findViewById(R.id.title_bar_location);


        _logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLogoClick(view);
            }
        });

        // Tapping the clock area asks the app for help; whether the tap is enabled and its click
        // delay come from company settings via updateCompanySettings.
        _timeBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiSoftApp.getApp(TitleBarView.this).help();
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new timer is created on every start because onStop cancels and discards the previous
        // one; each tick runs updateTime then updateState.
        _timeUpdateTimer = new IntervalTask<>(1000L);
        _timeUpdateTimer.NextOnUI(new TaskRunnable<TaskResult<Void>, Object>() {
            @Override
            protected Object run(TaskResult<Void> result) throws Exception {
                updateTime();
                updateState();
                return null;
            }
        });

        _onWorkdayChanged = _app.workday().onChanged().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>(){
            @Override
            protected Void run(TaskResult<Void> result) throws Exception {
                updateState();
                return null;
            }
        });

        _onLocationServiceStateChanged = _app.getLocationService().getOnStateChangedEvent().NextOnUI(new TaskRunnable<TaskResult<Integer>, Void>(){
            @Override
            protected Void run(TaskResult<Integer> result) throws Exception {
                updateLocationState(result.getResult());
                return null;
            }
        });
        // The current state is applied immediately so the icon is correct from the start rather
        // than waiting for the next state-change event.
        updateLocationState(_app.getLocationService().getState());

        {
            // Settings may not be loaded yet; when null, the time block keeps its layout defaults
            // until the change event delivers a value.
            Settings c = _app.getCompanySettings().getValue();
            if (c != null) {
                updateCompanySettings(c);
            }
        }

        _onCompanySettingsChanged = _app.getCompanySettings().getEvent().Next(new TaskRunnable<TaskResult<Settings>, Void>() {
            @Override
            protected Void run(TaskResult<Settings> task) throws Exception {
                updateCompanySettings(task.getResult());
                return null;
            }
        });

       updateState();
       updateTime();


        // core state 30 means online
        _onCoreStateChanged = _app.getOnCoreStateChangedEvent().NextOnUI(new TaskRunnable<TaskResult<Integer>, Void>() {
            @Override
            protected Void run(TaskResult<Integer> result) throws Exception {
                // Only STATE_AUTHORIZED_ONLINE counts as connected; every other core state shows
                // the disconnected icon.
                updateInetState(result.getResult() == TaxiCore.STATE_AUTHORIZED_ONLINE);
                return null;
            }
        });
        // The same test applied to the current core state, so the icon is right before any change
        // event.
        updateInetState(_app.getCoreState() == TaxiCore.STATE_AUTHORIZED_ONLINE);


        _batReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to level 0 and scale 100. The percentage uses integer
                // division, e.g. level 37 on scale 50 gives 3700 / 50 = 74.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int bat = (level * 100) / scale;
                int chStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                // Only the charging status selects the charge icon; full, discharging or unknown
                // statuses fall through to the level-based icons.
                boolean isCharging = (chStatus == BatteryManager.BATTERY_STATUS_CHARGING);
                updateBat(isCharging, bat);
            }
        };

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the latest battery
        // state straight away and the icon is set without waiting for a change.
        getActivity().registerReceiver(_batReciver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));


    }

    private void updateCompanySettings(Settings c)
    {
        // The help click delay is applied first, then the block is enabled only if the company
        // allows help by tapping the time.
        ClickBehavior.setupView(_timeBlock, c.getHelpClickDelay());
        _timeBlock.setEnabled(c.hasHelpByTimeClick());
    }


    /**
     * Ignored while the fragment has no activity. A null title falls back to the current geo
     * zone's name, or to empty text when no zone is known. A literal null argument resolves to
     * this String overload as the more specific type.
     */
    public void setTitle(String title) {
        if (getActivity() == null)
            return;

        if (title == null) {
            GeoZone z = TaxiSoftApp.getApp(this).getCurrentZone().getValue();
            if (z != null) {
                _title.setText(z.getName());
            } else {
                _title.setText("");
            }
        } else {
            _title.setText(title);
        }
    }

    /**
     * Same fallback rules as the String overload; taking a CharSequence keeps any styling spans in
     * the title.
     */
    public void setTitle(CharSequence title) {
        if (getActivity() == null)
            return;

        if (title == null) {
            GeoZone z = TaxiSoftApp.getApp(this).getCurrentZone().getValue();
            if (z != null) {
                _title.setText(z.getName());
            } else {
                _title.setText("");
            }
        } else {
            _title.setText(title);
        }
    }


    @Override
    public void onStop() {
        // Each handle is null-checked and then cleared, so handles that were never assigned are
        // skipped and a repeated stop does nothing.
        super.onStop();

        if (_onCompanySettingsChanged != null) {
            _onCompanySettingsChanged.cancel();
            _onCompanySettingsChanged = null;
        }

        if (_timeUpdateTimer != null) {
            _timeUpdateTimer.cancel();
            _timeUpdateTimer = null;
        }


        if (_onOrderChanged != null) {
            _onOrderChanged.cancel();
            _onOrderChanged = null;
        }

        if (_onBreakChanged != null) {
            _onBreakChanged.cancel();
            _onBreakChanged = null;
        }

        if (_onCurrentZoneChanged != null) {
            _onCurrentZoneChanged.cancel();
            _onCurrentZoneChanged = null;
        }

        if (_onZoneStatisticsChanged != null) {
            _onZoneStatisticsChanged.cancel();
            _onZoneStatisticsChanged = null;
        }

        if (_onWorkdayChanged != null) {
            _onWorkdayChanged.cancel();
            _onWorkdayChanged = null;
        }
        if (_onCoreStateChanged != null) {
            _onCoreStateChanged.cancel();
            _onCoreStateChanged = null;
        }


        if (_onLocationServiceStateChanged != null){
            _onLocationServiceStateChanged.cancel();
            _onLocationServiceStateChanged = null;
        }

        if (_batReciver != null) {
            // Unregistering goes through the activity it was registered on, so this relies on the
            // fragment still being attached at stop.
            getActivity().unregisterReceiver(_batReciver);
            _batReciver = null;
        }
    }


    private void updateInetState(boolean isConnected) {

        _inetView.setImageResource(isConnected ? R.drawable.icon_inet_y : R.drawable.icon_inet_n);
    }

    /**
     * Any value other than the three known states leaves the current icon unchanged.
     */
    private void updateLocationState(int st){
        // 1 - tracking, 0 - searching for signal, -1 - error
        switch (st){
            case LocationService.STATE_FIXED:
                _locationView.setImageResource(R.drawable.location_fixed);
                break;
            case LocationService.STATE_SEARCH:
                _locationView.setImageResource(R.drawable.location_search);
                break;
            case LocationService.STATE_ERROR:
                _locationView.setImageResource(R.drawable.location_error);
                break;
        }
    }

    /**
     * Charging overrides the level. Otherwise above 50 shows full, 11 to 50 shows half, and 10 or
     * less shows low; e.g. 50 gives bat_50 and 10 gives bat_10.
     */
    private void updateBat(boolean charging, int value) {

        if (charging) {
            _batView.setImageResource(R.drawable.bat_charge);
            return;
        }

        if (value > 50) {
            _batView.setImageResource(R.drawable.bat_100);
            return;
        }

        if (value > 10) {
            _batView.setImageResource(R.drawable.bat_50);
            return;
        }


        _batView.setImageResource(R.drawable.bat_10);
    }


    private void updateState() {

        // The timer and event callbacks can reach this before onCreateView has set _app.
        if (_app == null)
            return;

        // when shifts are available, hide status if worker has no shifts
        if (ShiftsApi.isAvailable(_app)) {
            if (!_app.workerServices().snapshot().hasShifts) {
                _state.setVisibility(View.GONE);
                _state_time.setVisibility(View.GONE);
                _state_time2.setVisibility(View.GONE);
                return;
            }
        }

        Workday workday = _app.workday();
        // INVISIBLE rather than GONE keeps the status slot's space in the layout while there is no
        // workday.
        if (workday == null) {
            _state.setVisibility(View.INVISIBLE);
        } else {
            _state.setVisibility(View.VISIBLE);

            switch (workday.status()) {
                // Pause shows the pause duration followed by "/ " and the total work duration,
                // both formatted from seconds, with the work total in the online colour.
                case PAUSE: {

                    _state.setText(R.string.workday_status_pause);
                    _state_time.setText(OrderUtils.formatSecondsToDurationString(workday.pauseDuration()));
                    _state_time2.setText("/ " + OrderUtils.formatSecondsToDurationString(workday.worksDuration()));

                    _state.setTextColor(getResources().getColor(R.color.title_ready));
                    _state_time.setTextColor(getResources().getColor(R.color.title_ready));
                    _state_time2.setTextColor(getResources().getColor(R.color.title_online));

                    _state_time.setVisibility(View.VISIBLE);
                    _state_time2.setVisibility(View.VISIBLE);
                    break;
                }

                // Working shows only the work duration; the second duration view is removed from
                // the layout.
                case WORKS: {

                    _state.setText(R.string.workday_status_works);
                    _state_time.setText(OrderUtils.formatSecondsToDurationString(workday.worksDuration()));

                    _state_time.setTextColor(getResources().getColor(R.color.title_online));
                    _state.setTextColor(getResources().getColor(R.color.title_online));

                    _state_time.setVisibility(View.VISIBLE);
                    _state_time2.setVisibility(View.GONE);
                    break;
                }

                // A workday that is created but not started, or already ended, shows the ready
                // label with no durations.
                case CREATE:
                case ENDED:

                    _state.setText(R.string.workday_status_ready);
                    _state.setTextColor(getResources().getColor(R.color.title_ready));
                    _state_time.setVisibility(View.GONE);
                    _state_time2.setVisibility(View.GONE);
                    break;

                // Any other status leaves the previous text, colours and visibility as they were.
                default:
                    break;
            }
        }
    }

    private void updateTime() {
        // Both labels use the same instant so the time and date never disagree across midnight.
        Date d = Calendar.getInstance().getTime();
        _time.setText(_timeFormat.format(d));
        _date.setText(_dateFormat.format(d));


        Location l = _app.getCurrentLocation();
        if (l != null && l.hasSpeed()) {
            l.getSpeed();
        }
    }


    private void onLogoClick(View v) {
        // Only a MainView parent can toggle the drawer; when the fragment is not nested in a
        // fragment, getParentFragment returns null and the tap is ignored.
        MainView mainView = (MainView) getParentFragment();
        if (mainView != null) {
            mainView.showOrHideDrawer();
        }
    }
}
