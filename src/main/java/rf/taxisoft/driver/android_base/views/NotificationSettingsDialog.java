/*
 * Settings dialog titled Notification settings with three switches, for push, email and sms, each
 * added with an empty second argument and false.
 */
package rf.taxisoft.driver.android_base.views;

import rf.taxisoft.driver.android_base.TaxiSoftApp;

public class NotificationSettingsDialog extends SettingDialogBase
{
    @Override
    protected String getTitle(TaxiSoftApp app) {
        return "Notification settings";
    }

    @Override
    protected void addItems(TaxiSoftApp app) {
        addSwitch("Use push","",false);
        addSwitch("Use email","",false);
        addSwitch("Use sms","",false);
    }

}
