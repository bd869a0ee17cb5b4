/*
 * Settings dialog with one switch that controls showing the app's overlay. addItems builds the
 * switch checked only when the saved setting is on and the overlay permission is currently
 * granted. Turning the switch on saves true if permission is already held; otherwise it requests
 * permission and saves the request's result. Turning it off saves false.
 */
package rf.taxisoft.driver.android_base.views;

import android.view.View;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.UiSettings;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class OverlaySettingsDialog extends SettingDialogBase
{
	@Override
	protected String getTitle(TaxiSoftApp app)
	{
		return app.getString(R.string.settings_overlay);
	}

	private View _switch;
	private TaxiSoftApp _app;

	@Override
	protected void addItems(TaxiSoftApp app)
	{
		_app = app;
		_s = new UiSettings(app);

		boolean hasPermission = _s.hasShowOverlay();

		if (hasPermission)
			hasPermission = app.overlay().checkPermission();

		_switch = addSwitch(app.getString(R.string.settings_overlay_switch), app.getString(R.string.settings_overlay_switch_description), hasPermission);
	}

	private UiSettings _s;

	@Override
	protected void onSwitchChanged(View sender, boolean checked)
	{
		if (sender == _switch)
		{
			// The permission callback stores whatever Boolean the request returns, so the saved
			// setting reflects the outcome of the request.
			if (checked)
			{
				if (_app.overlay().checkPermission())
					_s.setShowOverlay(true);
				else
					_app.overlay().requestPermission().NextOnUI(new TaskRunnable<TaskResult<Boolean>, Void>()
					{
						@Override
						protected Void run(TaskResult<Boolean> arg) throws Exception
						{
							_s.setShowOverlay(arg.getResult());
							return null;
						}
					});
			}
			else
			{
				_s.setShowOverlay(false);
			}
		}
	}
}
