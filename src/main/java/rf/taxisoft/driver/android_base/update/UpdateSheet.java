/*
 * Shows a popup sheet for the newest release known to AppUpdate, with a header, optional notes, a
 * progress card and buttons that depend on the update's state. fill stores the sheet, registers as
 * a listener and draws once. changed runs on each update event and then dismisses, clears and
 * redraws, or only repaints the progress bar. onDismiss unregisters and nulls the sheet, so events
 * that arrive later return early.
 */
package rf.taxisoft.driver.android_base.update;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.views.SystemSheet;

/**
 * Sheet offering an available update: its notes, the download progress and the actions
 * that fit the update's current state.
 *
 * Closing it never cancels a running download; an idle or failed update is parked for later.
 */
public final class UpdateSheet extends SystemSheet.Popup implements AppUpdate.Listener {

	/**
	 * Set in fill and cleared in onDismiss; changed and later test it for null so that events
	 * after dismissal do nothing.
	 */
	private SystemSheet sheet;
	private AppUpdate update;

	/** Progress widgets, rebuilt with every render and repainted on each tick */
	private ProgressBar bar;
	private TextView barLabel;

	/** State the sheet currently shows, so a tick repaints only progress */
	private AppUpdate.State drawn;

	@Override
	protected void fill(SystemSheet sheet, TaxiSoftApp app) {
		this.sheet = sheet;
		update = AppUpdate.get(app);
		update.addListener(this);

		final AppUpdate.Release release = update.latest();
		// A forced release makes the sheet non-cancelable, so only its buttons can close it. With
		// no release the sheet stays cancelable.
		sheet.cancelable(null == release ? true : !release.force)
			.stay()
			.onClose(() -> {
				// Only an idle or failed update is parked for later
				final AppUpdate.State state = update.state();
				// READY, NEED_PERMISSION, INSTALLING, DOWNLOADING and VERIFYING are left alone
				// here, so closing the sheet keeps an update that is in progress or waiting.
				if (AppUpdate.State.IDLE == state || AppUpdate.State.FAILED == state) {
					update.later();
				}
			});
		draw();
	}

	@Override
	protected void onDismiss() {
		// update is still null if the sheet is dismissed before fill has run.
		if (null != update) update.removeListener(this);
		sheet = null;
	}

	@Override
	public void changed() {
		final SystemSheet sheet = this.sheet;
		if (null == sheet || !sheet.isOpen()) return;

		final AppUpdate.Release release = update.latest();
		if (null == release || !update.hasUpdate()) {
			// Nothing to offer any more
			sheet.dismiss();
			return;
		}

		final AppUpdate.State state = update.state();
		// Only a tick where both the drawn state and the new state are DOWNLOADING, and a bar
		// exists, skips the rebuild. For example, drawn DOWNLOADING and new VERIFYING rebuilds,
		// while DOWNLOADING to DOWNLOADING only calls progress().
		if (state != drawn || AppUpdate.State.DOWNLOADING != drawn || null == bar) {
			// Anything but a progress tick of a running download rebuilds the whole sheet
			sheet.reset();
			draw();
			return;
		}

		progress();
	}

	private void draw() {
		final SystemSheet sheet = this.sheet;
		final Context context = sheet.context();
		final AppUpdate.Release release = update.latest();
		if (null == release) return;

		final AppUpdate.State state = update.state();
		// Records the state being rendered so that changed can tell a progress tick from a state
		// change.
		drawn = state;
		// Cleared on every render, so states that add no progress view leave bar null and
		// progress() does nothing.
		bar = null;
		barLabel = null;

		final String current = update.currentName();
		// With current "1.2", release "1.3" and a size of 5 MiB, the subtitle is "1.2 → 1.3 · "
		// followed by mb's text. An empty current name gives just "1.3", and a size of 0 leaves
		// out the size part.
		final String subtitle = (current.isEmpty() ? release.name : current + " → " + release.name) +
			(release.size > 0 ? " · " + mb(context, release.size) : "");
		sheet.head(R.drawable.ic_ui_download, Ui.PURPLE, context.getString(R.string.update_title), subtitle);

		if (release.force) {
			sheet.note(context.getString(R.string.update_force_note));
		}
		// Notes are shown only while idle, downloading or verifying. Ready, permission, installing
		// and failed states show their own note instead.
		if (!release.notes.isEmpty() && (AppUpdate.State.IDLE == state ||
			AppUpdate.State.DOWNLOADING == state || AppUpdate.State.VERIFYING == state)) {
			sheet.label(context.getString(R.string.update_notes_label), null).text(release.notes);
		}

		switch (state) {
			case DOWNLOADING,
				 VERIFYING -> {
				sheet.view(progressView(context));
				// Paints the newly created bar straight away instead of waiting for the next tick.
				progress();
				if (AppUpdate.State.DOWNLOADING == state) {
					// Cancel is offered only while downloading; verifying shows the bar with no
					// buttons.
					sheet.button(context.getString(R.string.update_cancel), 0, update::cancelDownload);
				}
			}
			case READY -> {
				sheet.note(context.getString(R.string.update_ready));
				if (!release.force) sheet.button(context.getString(R.string.update_later), 0, this::later);
				sheet.button(context.getString(R.string.update_install), 1, update::install);
			}
			case NEED_PERMISSION -> {
				sheet.note(context.getString(R.string.update_permission_text, AppUpdate.label(context)));
				if (!release.force) sheet.button(context.getString(R.string.update_later), 0, this::later);
				sheet.button(context.getString(R.string.update_permission_open), 1,
					() -> update.openInstallSettings(context instanceof Activity
						? (Activity) context : null));
			}
			case INSTALLING -> {
				sheet.note(context.getString(R.string.update_installing));
				// Installing offers only Install again, with no Later button even when the release
				// is not forced.
				sheet.button(context.getString(R.string.update_install), 1, update::install);
			}
			case FAILED -> {
				sheet.note(update.error());
				if (!release.force) sheet.button(context.getString(R.string.update_later), 0, this::later);
				sheet.button(context.getString(R.string.update_retry), 1, update::start);
			}
			// Covers IDLE and any state not listed above.
			default -> {
				if (!release.force) sheet.button(context.getString(R.string.update_later), 0, this::later);
				sheet.button(context.getString(R.string.update_now), 1, update::start);
			}
		}
	}

	/**
	 * Park the update for later and close the sheet.
	 */
	private void later() {
		update.later();
		if (null != sheet) sheet.dismiss();
	}

	private LinearLayout progressView(Context context) {
		final LinearLayout view = Ui.column(context);
		view.setPadding(Ui.dp(context, 14.0F), Ui.dp(context, 14.0F),
			Ui.dp(context, 14.0F), Ui.dp(context, 14.0F));
		view.setBackground(Ui.shape(context, Ui.CARD, 16.0F));

		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 1000 gives per-mille steps for the bar.
		bar.setMax(1000);
		bar.setProgressTintList(ColorStateList.valueOf(Ui.PURPLE));
		bar.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.PURPLE_TRACK));
		bar.setIndeterminateTintList(ColorStateList.valueOf(Ui.PURPLE));
		view.addView(bar, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, 8)));

		barLabel = Ui.oneLine(context, "", 13, Ui.GRAY, false);
		view.addView(barLabel, Ui.margins(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, Ui.dp(context, 10), 0, 0));
		return view;
	}

	private void progress() {
		final ProgressBar bar = this.bar;
		if (null == bar) return;

		final Context context = bar.getContext();
		if (AppUpdate.State.VERIFYING == update.state()) {
			bar.setIndeterminate(true);
			barLabel.setText(R.string.update_verifying);
			return;
		}

		final long total = update.total();
		final long done = update.done();
		// A total of 0 or less means the size is unknown, so the bar spins and the label shows
		// only the downloaded amount.
		bar.setIndeterminate(total <= 0);
		// With done 3145728 and total 12582912, the bar gets 3145728*1000/12582912 = 250 and the
		// label shows 25%. Math.min caps the bar at 1000 if done goes past total.
		if (total > 0) bar.setProgress((int) Math.min(1000, done * 1000 / total));
		barLabel.setText(total > 0
			? context.getString(R.string.update_progress, mb(context, done),
				mb(context, total), (int) (done * 100 / total))
			: context.getString(R.string.update_downloading, mb(context, done)));
	}

	static String mb(Context context, long bytes) {
		// Divides by 1048576 as a double for the format string; 5242880 bytes gives 5.0.
		return context.getString(R.string.update_mb, bytes / (1024. * 1024.));
	}
}
