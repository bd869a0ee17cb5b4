package rf.taxisoft.driver.android_base.views;

import android.view.View;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.UiSettings;

/**
 * What the map shows: the driver's own (scheduled and current) orders as pins.
 * The listener runs on every close, so the map re-reads the settings.
 */
public class MapSettingsDialog extends SettingDialogBase {

    private UiSettings _s;
    private View _myOrders;

    @Override
    protected String getTitle(TaxiSoftApp app) {
        return app.getString(R.string.settings_map);
    }

    @Override
    protected void addItems(TaxiSoftApp app) {
        _s = new UiSettings(app);
        _myOrders = addSwitch(app.getString(R.string.settings_map_show_my),
                app.getString(R.string.settings_map_show_my_description),
                _s.hasShowScheduledTripsOnMpa());
    }

    @Override
    protected void onSwitchChanged(View view, boolean state) {
        // Saved at once, so closing the dialog any way keeps the change.
        if (view == _myOrders)
            _s.setShowScheduledTripsOnMap(state);
    }
}
