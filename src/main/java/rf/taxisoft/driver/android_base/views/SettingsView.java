/*
 * Fragment that lists the settings in titled cards, all rows built by render from stored values
 * and rebuilt whole whenever something may have changed. onStart subscribes to popup changes,
 * update state and call-channel changes, each of which re-renders, and onStop undoes all three, so
 * the screen listens only while started. render chooses rows by two checks: UiTheme.enabled picks
 * the theme sheet or the day/night dialog, and ShiftsApi availability hides the classic-only rows.
 * Link rows open a popup through the app or a screen through the main navigation controller, while
 * switch rows write UiSettings directly.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import rf.taxisoft.driver.android_base.BackgroundWork;
import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.UiSettings;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiScale;
import rf.taxisoft.driver.android_base.controls.UiTheme;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.SignalSound;
import rf.taxisoft.driver.android_base.offline.OfflineMapSheet;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.update.AppUpdate;
import rf.taxisoft.driver.android_base.update.UpdateSheet;

/**
 * The app settings, opened from the profile's "Settings" row and from the drawer.
 *
 * Each row either switches a stored preference in place or opens the sheet, dialog or screen that
 * owns the setting, with the setting's current state as its summary. The rows follow the UI mode:
 * the modern theme sheet and call channels need ShiftsApi; the classic day/night dialog, the font
 * sizes (their groups reach only the classic popups' layouts), the automatic navigation switches and
 * the order-list switch belong to the classic screens.
 */
public class SettingsView extends DarkScreen {

    /**
     * Taken in onCreateView, which the fragment lifecycle runs before onStart and onStop use it.
     */
    private TaxiSoftApp app;
    /** The rows; rebuilt on every change. */
    private LinearLayout rows;
    /** Re-renders when a sheet or dialog closes, so summaries show what was picked there. */
    private ITask<Void> popupsWatch;
    /**
     * Held as fields so onStop removes the very instances that were added; a fresh method
     * reference there would not match.
     */
    private final Runnable changed = this::render;
    private final AppUpdate.Listener updateChanged = this::render;

    @Override
    public String getTitle() {
        return isAdded() ? getString(R.string.menu_settings) : null;
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = TaxiSoftApp.getApp(this);
        View root = buildRoot(requireContext());
        rows = new LinearLayout(requireContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        // rows sits inside the base class's content column, so render can clear the rows alone.
        content.addView(rows, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Everything added here is removed in onStop.
        popupsWatch = app.getPopupsChangedEvent().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> result) {
                render();
                return null;
            }
        });
        AppUpdate.get(app).addListener(updateChanged);
        CallChannels.addListener(changed);
        // Refreshed after the listener is added, so a change this refresh reports reaches the
        // screen.
        CallChannels.refresh(app);
        // Draws now rather than waiting for one of the listeners.
        render();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (popupsWatch != null) {
            // Cancelling ends the subscription; nulling it lets the next onStart subscribe afresh.
            popupsWatch.cancel();
            popupsWatch = null;
        }
        AppUpdate.get(app).removeListener(updateChanged);
        CallChannels.removeListener(changed);
    }

    private void render() {
        // Listener calls can come before the view exists or after detach; both return without
        // drawing.
        if (rows == null || getContext() == null) return;
        Context c = requireContext();
        boolean modern = ShiftsApi.isAvailable(c);
        // Read fresh on each render so the switches show the stored values.
        UiSettings ui = new UiSettings(c);
        rows.removeAllViews();

        // ── Display ──
        LinearLayout display = card(R.string.settings_section_display);
        if (UiTheme.enabled(c)) {
            link(display, R.drawable.ic_ui_image, s(R.string.settings_theme), ThemeSheet.summary(c),
                    () -> popup(new ThemeSheet()));
        } else {
            // Night only for THEME_NIGHT; any other mode shows day.
            link(display, R.drawable.ic_ui_image, s(R.string.settings_theme),
                    s(ui.getThemeMode() == UiSettings.THEME_NIGHT
                            ? R.string.settings_theme_night : R.string.settings_theme_day),
                    () -> popup(new ThemeSettingsDialog()));
        }
        link(display, R.drawable.ic_ui_flag, s(R.string.language_title), LanguageSheet.summary(c),
                () -> popup(new LanguageSheet()));
        link(display, R.drawable.ic_ui_screen, s(R.string.ui_scale_title),
                getString(R.string.ui_scale_value, UiScale.current(c)), () -> popup(new UiScaleSheet()));
        if (!modern)
            link(display, R.drawable.ic_ui_doc, s(R.string.settings_fonts), null, () -> popup(new FontSizesSheet()));
        // The display card may or may not end with the fonts row, so trim drops the hairline after
        // whichever row is last.
        trim(display);

        // ── Navigation ──
        LinearLayout navigation = card(R.string.settings_section_navigation);
        if (!modern) {
            // Classic screens offer the navigator on a new order and on the ride start; a switch
            // on means "open it without asking".
            switchRow(navigation, R.drawable.ic_ui_route, s(R.string.settings_autonav_client),
                    s(R.string.settings_autonav_client_details),
                    !ui.autonavToClientQuestion() && ui.autonavToClient(), on -> {
                        // The switch shows on only when asking is off and auto-open is on, so ask
                        // on with auto on shows off; toggling clears the ask flag first, making
                        // the pick final.
                        ui.autonavToClientQuestion(false);
                        ui.autonavToClient(on);
                    });
            switchRow(navigation, R.drawable.ic_ui_directions, s(R.string.settings_autonav_destination),
                    s(R.string.settings_autonav_destination_details),
                    !ui.autonavToDestinationQuestion() && ui.autonavToDestination(), on -> {
                        ui.autonavToDestinationQuestion(false);
                        ui.autonavToDestination(on);
                    });
        }
        // last rather than link, since the offline map row ends this card in both modes.
        last(navigation, R.drawable.ic_ui_download, s(R.string.offline_map_title), OfflineMapSheet.summary(c),
                () -> popup(new OfflineMapSheet()));

        // ── Orders (classic free-orders list) ──
        if (!modern) {
            LinearLayout orders = card(R.string.settings_orders);
            // The setter reference fits Switched, so the toggle writes the preference directly.
            switchRow(orders, R.drawable.ic_ui_calendar, s(R.string.settings_orders_prilimiary_in_free), null,
                    ui.showPreliminaryInFree(), ui::showPreliminaryInFree);
            trim(orders);
        }

        // ── Sounds ──
        LinearLayout sounds = card(R.string.settings_sounds);
        link(sounds, R.drawable.ic_ui_volume, s(R.string.order_sound_title),
                SignalSoundView.summary(c, SignalSound.ORDERS),
                () -> app.getMainNavigationController().showOrderSound());
        link(sounds, R.drawable.ic_ui_sms, s(R.string.msg_sound_title),
                SignalSoundView.summary(c, SignalSound.MESSAGES),
                () -> app.getMainNavigationController().showMessageSound());
        last(sounds, R.drawable.ic_ui_bell, s(R.string.settings_notifications), null,
                () -> popup(new NotificationSettingsDialog()));

        // ── Other ──
        LinearLayout other = card(R.string.settings_section_other);
        link(other, R.drawable.ic_ui_open, s(R.string.settings_overlay),
                s(R.string.settings_overlay_switch_description), () -> popup(new OverlaySettingsDialog()));
        // The call channels row is left out when CallChannels reports them unavailable.
        if (!CallChannels.unavailable(c))
            link(other, R.drawable.ic_ui_call, s(R.string.call_channels_title), CallChannels.summary(c),
                    () -> popup(new CallChannelsSheet()));
        link(other, R.drawable.ic_ui_battery_saver, s(R.string.bg_title), BackgroundWork.summary(c),
                () -> popup(BackgroundWork.sheet()));
        // portalAvailable turns an IllegalStateException into false, hiding this row instead of
        // failing the whole render.
        if (portalAvailable())
            link(other, R.drawable.ic_ui_doc, s(R.string.settings_webportal), s(R.string.settings_webportal_detail),
                    () -> app.getMainNavigationController().showDriversPortal());
        // This card's last two rows are conditional, so its trailing hairline is trimmed.
        trim(other);

        // ── App ──
        LinearLayout about = card(R.string.settings_section_app);
        AppUpdate update = AppUpdate.get(app);
        // The version row is built by hand: a value instead of a chevron, and not clickable.
        LinearLayout version = row(about, true);
        tile(version, R.drawable.ic_ui_info, Ui.CARD2);
        texts(version, s(R.string.settings_version), null);
        value(version, update.currentName());
        version.setClickable(false);
        link(about, R.drawable.ic_ui_refresh, s(R.string.settings_check_update), updateLine(update),
                () -> checkUpdate(update));
        link(about, R.drawable.ic_ui_arrow, s(R.string.share_title), null,
                () -> app.getMainNavigationController().showShareApp());
        last(about, R.drawable.ic_ui_doc, s(R.string.send_log), null, () -> popup(new LogSendingPopupView()));
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    private void popup(PopupViewBase popup) {
        // The app shows the popup; the popups-changed subscription from onStart re-renders this
        // screen when it closes.
        app.addPopupView(popup);
    }

    private String updateLine(AppUpdate update) {
        // Checking wins over a found update; with nothing found and no check running, null leaves
        // the row without a summary.
        if (update.checking()) return s(R.string.settings_checking);
        if (update.hasUpdate()) {
            AppUpdate.Release release = update.latest();
            // A found release adds " · " and its name after the available text; with a null
            // release the text stands alone.
            return s(R.string.settings_update_available) + (release == null ? "" : " · " + release.name);
        }
        return null;
    }

    /** An update already found opens its sheet; otherwise a manual check, which offers it itself. */
    private void checkUpdate(AppUpdate update) {
        if (update.hasUpdate()) {
            // popupViewExists keeps repeated taps from stacking a second update sheet.
            if (!app.popupViewExists(UpdateSheet.class)) popup(new UpdateSheet());
            return;
        }
        // A check already running is not started again.
        if (update.checking()) return;
        update.check(true, (found, error) -> {
            Context c = getContext();
            // The callback can come after detach, so the context is read again and a missing one
            // ends it; a check that finds an update shows no toast.
            if (c == null || found) return;
            // The toast shows the error when there is one, else the message that the app is up to
            // date.
            Toast.makeText(c, error != null ? error : c.getString(R.string.update_latest), Toast.LENGTH_SHORT).show();
        });
    }

    private boolean portalAvailable() {
        try {
            // Any IllegalStateException from the lookup counts as no portal.
            return MainView.isPortalAvailable(app);
        } catch (IllegalStateException coreGone) {
            return false;
        }
    }

    // ── Rows ─────────────────────────────────────────────────────────────────

    private interface Switched {
        void on(boolean checked);
    }

    /** A section title and its card, both added to the rows. */
    private LinearLayout card(int title) {
        // section and card are called while content points at rows, so what they add lands in
        // rows; content is restored right after.
        LinearLayout column = content;
        content = rows;
        section(s(title));
        LinearLayout card = card();
        content = column;
        return card;
    }

    private void link(LinearLayout card, int icon, String title, String summary, Runnable open) {
        linkRow(card, icon, title, summary, open, true);
    }

    /** The card's last row: no hairline below it. */
    private void last(LinearLayout card, int icon, String title, String summary, Runnable open) {
        linkRow(card, icon, title, summary, open, false);
    }

    private void linkRow(LinearLayout card, int icon, String title, String summary, Runnable open, boolean divider) {
        // divider true puts a hairline after the row; last passes false so the card ends without
        // one.
        LinearLayout row = row(card, divider);
        tile(row, icon, Ui.CARD2);
        texts(row, title, summary);
        chevron(row);
        row.setOnClickListener(v -> open.run());
    }

    private void switchRow(LinearLayout card, int icon, String title, String detail, boolean checked, Switched switched) {
        LinearLayout row = row(card, true);
        tile(row, icon, Ui.CARD2);
        texts(row, title, detail);
        // Adapts the toggle's two-argument callback to the one-argument Switched.
        toggle(row, checked, (button, on) -> switched.on(on));
    }

    /** Drops the hairline after a card's last row when the rows were added conditionally. */
    private static void trim(LinearLayout card) {
        // Rows are LinearLayouts and hairlines are plain views, so a last child that is not a
        // LinearLayout is a trailing hairline; an empty card is left alone.
        int count = card.getChildCount();
        if (count > 0 && !(card.getChildAt(count - 1) instanceof LinearLayout))
            card.removeViewAt(count - 1);
    }

    private String s(int id) {
        // Short form of getString, which needs the fragment attached.
        return getString(id);
    }
}
