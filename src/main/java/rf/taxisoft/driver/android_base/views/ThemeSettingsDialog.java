/*
 * Settings dialog with two theme radios, light and dark, that saves the chosen mode and restarts
 * the app's views. Each radio starts checked from the stored mode. A selection only records 0 or 1
 * and marks the change, and nothing is saved until OK. If no radio was touched, OK does nothing.
 */
package rf.taxisoft.driver.android_base.views;

import android.view.View;

import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.UiSettings;

public class ThemeSettingsDialog extends SettingDialogBase {

    private View _day;
    private View _night;
    private int _theme;
    private UiSettings _s;
    private boolean _changed = false;

    @Override
    protected String getTitle(TaxiSoftApp app) {
        return "Interface theme";
    }

    // theme modes: 0 = light, 1 = dark
    @Override
    protected void addItems(TaxiSoftApp app) {
        // Kept in a field so onOk writes to the same settings object that was read here.
        _s = new UiSettings(app);
        _day = addRadio(
                "Light", "Day theme with high contrast",
                _s.getThemeMode() == UiSettings.THEME_DAY);
        _night = addRadio(
                "Dark", "Battery effective night theme",
                _s.getThemeMode() == UiSettings.THEME_NIGHT);
    }

    @Override
    protected void onRadioSelected(View radio) {
        // Any radio other than _day maps to 1.
        _theme = radio == _day ?
                0 :
                1;
        // Without a selection, onOk skips both the save and the view restart.
        _changed = true;
    }

    @Override
    protected void onOk(TaxiSoftApp app) {
        if(_changed){
            _s.setThemeMode(_theme);
            // Views are restarted only after a change, so the new mode applies at once.
            app.restartViews();
        }
    }

}
