package rf.taxisoft.driver.android_base.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import rf.taxisoft.driver.android_base.core.Logger.Logger;

/**
 * Receives the result of an update install session and hands it to {@link AppUpdate}.
 *
 * When the installer asks for the user's confirmation, its prompt is started first; if it
 * cannot be started, the session is reported as failed with the exception's name as message.
 */
public final class InstallResult extends BroadcastReceiver {

	/**
	 * Status lines below log the session id, status and installer message.
	 */
	private static final Logger logger = Logger.getForCurrentClass();

	/** Action of the install result broadcast */
	static final String ACTION = "rf.taxisoft.driver.android_base.update.INSTALL_RESULT";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without a status counts as a failure.
		int status = intent.getIntExtra(
				PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
		logger.debug("update install session %d status %d %s",
				intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1), status, message);

		if (PackageInstaller.STATUS_PENDING_USER_ACTION == status) {
			// Sent by the installer with STATUS_PENDING_USER_ACTION; when it is missing, the
			// pending status is passed on unchanged.
			final Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (null != confirm) try {
				// A receiver's context is not an Activity, so Android requires NEW_TASK to start
				// the prompt.
				context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (RuntimeException ex) {
				logger.error(ex, "update confirm");
				message = ex.getClass().getSimpleName();
				// Reported as failed so AppUpdate does not wait on a prompt that never appeared.
				status = PackageInstaller.STATUS_FAILURE;
			}
		}

		// The session id is -1 when the broadcast lacks it.
		AppUpdate.get(context).installResult(
				intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1), status, message);
	}
}
