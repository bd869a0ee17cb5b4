package rf.taxisoft.driver.android_base.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rf.taxisoft.driver.android_base.MainNavigationController;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.GeoZone;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;
import rf.taxisoft.driver.android_base.navigation.NavigatorChoice;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.shifts.WorkerCapabilities;
import rf.taxisoft.driver.android_base.utils.ChatConfig;

/**
 * The side drawer of MainView, built in code into the drawer's left panel.
 *
 * A driver header (tap: profile), then three groups: Work, Account and Help. The rows follow the
 * UI mode: with ShiftsApi the work rows come from the worker's capabilities (shifts, working time,
 * my services, trips) plus the navigator choice, without it the classic orders and trip history. The taxi-server actions
 * (curb, break, zone registration, promised payment, operator call, help) are offered in both.
 *
 * MainView makes one per start and calls {@link #dispose} in onStop; every watch taken here is
 * dropped there.
 */
public final class DrawerMenu {

    private static final Logger logger = Logger.getForCurrentClass();

    private final Activity activity;
    private final TaxiSoftApp app;
    private final DrawerLayout drawer;
    /** The drawer panel's context, so sizes follow the activity's UI scale. */
    private final Context context;
    private final LinearLayout column;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** One instance, so removeListener gets the object addListener got. */
    private final Runnable changed = this::post;
    private final List<ITask<?>> watches = new ArrayList<>();
    private boolean disposed;

    private final DrawerLayout.DrawerListener opened = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            // Summaries (zone, break) are read afresh each time the drawer is shown.
            render();
        }
    };

    public DrawerMenu(Activity activity, TaxiSoftApp app, DrawerLayout drawer, FrameLayout container) {
        this.activity = activity;
        this.app = app;
        this.drawer = drawer;
        this.context = container.getContext();

        Context c = context;
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        column = Ui.column(c);
        column.setPadding(dp(12), dp(12), dp(12), dp(20));
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        // MainView makes a new menu on every start, so the previous one's views go first.
        container.removeAllViews();
        container.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        drawer.addDrawerListener(opened);
        DriverProfile.addListener(changed);
        app.workerServices().addListener(changed);
        try {
            watch(app.getDriverInfo());
            watch(app.getCompanySettings());
            watch(app.getIsBreakEnabled());
            watch(app.getCurrentOrder());
            watch(app.getCurrentZone());
        } catch (IllegalStateException coreGone) {
            // Without the core the rows that need it are simply left out.
        }
        render();
    }

    /** Drops every listener and watch; the views stay until the next menu replaces them. */
    public void dispose() {
        disposed = true;
        main.removeCallbacksAndMessages(null);
        drawer.removeDrawerListener(opened);
        DriverProfile.removeListener(changed);
        app.workerServices().removeListener(changed);
        for (ITask<?> watch : watches)
            watch.cancel();
        watches.clear();
    }

    private <T> void watch(WatchableValue.IReader<T> value) {
        watches.add(value.getEvent().NextOnUI(new TaskRunnable<TaskResult<T>, Void>() {
            @Override
            protected Void run(TaskResult<T> result) {
                render();
                return null;
            }
        }));
    }

    /** Listeners may fire on any thread; the rebuild always runs on the main looper. */
    private void post() {
        main.post(this::render);
    }

    // ── Content ──────────────────────────────────────────────────────────────

    private void render() {
        if (disposed) return;
        Context c = context;
        column.removeAllViews();
        MainNavigationController nav = app.getMainNavigationController();
        boolean modern = ShiftsApi.isAvailable(c);

        header(c);

        // ── Work ──
        group(c, R.string.drawer_group_work);
        if (modern) {
            WorkerCapabilities.Snapshot services = app.workerServices().snapshot();
            if (services.hasShifts)
                row(c, R.drawable.ic_ui_history, s(R.string.drawer_shifts), null, nav::showShifts);
            if (services.hasEpisodes)
                row(c, R.drawable.ic_ui_time, s(R.string.drawer_work_time), null, nav::showEpisodes);
            // Like the home menu: "My services" while the services are unknown or there are none.
            if (!services.ready || !services.hasServices)
                row(c, R.drawable.ic_ui_list, s(R.string.drawer_my_services), null, nav::showEpisodes);
            row(c, R.drawable.ic_ui_directions, s(R.string.more_trips), null, nav::showOrders2);
            // The navigator choice drives the modern order and trip guidance only.
            row(c, R.drawable.ic_ui_navigate, s(R.string.nav_title), NavigatorChoice.summary(c), nav::showNavigator);
        } else {
            row(c, R.drawable.ic_ui_directions, s(R.string.menu_orders), null, nav::showOrders2);
            row(c, R.drawable.ic_ui_history, s(R.string.drawer_trip_history), null, nav::showTripHistory);
        }
        if (app.isSupportCurb() && !hasOrder())
            row(c, R.drawable.ic_ui_user, s(R.string.curb), s(R.string.drawer_curb_hint), nav::showCurb);
        breakRow(c);
        zoneRow(c);
        row(c, R.drawable.ic_ui_sms, s(R.string.drawer_messages), null, nav::showMessages);

        // ── Account ──
        group(c, R.string.drawer_group_account);
        Settings company = companySettings();
        if (company != null && company.hasShowPromisedPayment())
            row(c, R.drawable.ic_ui_money, s(R.string.drawer_promised_payment), null, this::promisePayment);
        row(c, R.drawable.ic_ui_bolt, s(R.string.drawer_promotions), null, nav::showPromotions);
        row(c, R.drawable.ic_ui_gear, s(R.string.menu_settings), null, nav::showSettings);
        row(c, R.drawable.ic_ui_lock, s(R.string.drawer_sign_out_row), null, this::signOut);

        // ── Help ──
        group(c, R.string.drawer_group_help);
        if (ChatConfig.isEnabled(c))
            row(c, R.drawable.ic_ui_chat, s(R.string.drawer_chats_support), null, () -> nav.showSupport(null));
        row(c, R.drawable.ic_ui_call, s(R.string.call_operator), null, () -> core(app::callOperator));
        row(c, R.drawable.ic_ui_info, s(R.string.help), null, () -> core(app::help));
    }

    /** The driver: photo, name and service/car line; a tap opens the profile. */
    private void header(Context c) {
        DriverProfile profile;
        try {
            profile = DriverProfile.get(app);
        } catch (IllegalStateException coreGone) {
            return;
        }
        LinearLayout head = Ui.row(c);
        head.setPadding(dp(8), dp(10), dp(8), dp(14));
        head.setBackground(Ui.touch(c, Ui.shape(c, 0, 16), 16));

        DriverAvatar avatar = new DriverAvatar(c, 52, 0, Ui.BG);
        avatar.hideCar();
        avatar.bind(profile);
        head.addView(avatar, new LinearLayout.LayoutParams(dp(52), dp(52)));

        LinearLayout texts = Ui.column(c);
        texts.addView(Ui.oneLine(c, profile.name.isEmpty() ? s(R.string.drawer_driver) : profile.name,
                17, Ui.TEXT, true));
        String line = profile.subtitle();
        if (!line.isEmpty())
            texts.addView(Ui.oneLine(c, line, 13, Ui.GRAY, false), Ui.margins(-1, -2, 0, dp(4), 0, 0));
        head.addView(texts, Ui.margins(0, -2, dp(12), 0, 0, 0));
        ((LinearLayout.LayoutParams) texts.getLayoutParams()).weight = 1;

        head.setOnClickListener(v -> close(() -> app.getMainNavigationController().showLk()));
        column.addView(head, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Break on the taxi server: no orders while it is on. */
    private void breakRow(Context c) {
        Boolean isBreak;
        try {
            isBreak = app.getIsBreakEnabled().getValue();
        } catch (IllegalStateException coreGone) {
            return;
        }
        LinearLayout row = item(c, R.drawable.ic_ui_pause, s(R.string.state_break), null);
        SwitchCompat toggle = new SwitchCompat(c);
        toggle.setChecked(Boolean.TRUE.equals(isBreak));
        toggle.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        toggle.setTrackTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Ui.ORANGE, Ui.switchOff()}));
        // The switch shows the request at once; the server's answer re-renders the drawer.
        toggle.setOnCheckedChangeListener((button, on) -> core(() -> app.setBreak(on)));
        row.addView(toggle, new LinearLayout.LayoutParams(-2, -2));
        row.setOnClickListener(v -> toggle.toggle());
    }

    /** Registration in the zone the driver is in now; left out while no zone is known. */
    private void zoneRow(Context c) {
        GeoZone zone;
        try {
            zone = app.getCurrentZone().getValue();
        } catch (IllegalStateException coreGone) {
            return;
        }
        if (zone == null) return;
        row(c, R.drawable.ic_ui_location, s(R.string.zone_registration), zone.getName(), () ->
                app.addPopupView(new QuestionPopupView(s(R.string.zone_registration),
                        s(R.string.zone_registration_question), s(R.string.yes), s(R.string.no), true)
                        .setListener(new QuestionPopupView.IQuestionPopupViewListener() {
                            @Override
                            public void onPositive() {
                                core(() -> app.registrateInZone(zone));
                            }

                            @Override
                            public void onNegative() {
                            }
                        })));
    }

    private void promisePayment() {
        app.addPopupView(new QuestionPopupView(s(R.string.drawer_promised_payment),
                s(R.string.drawer_promised_payment_question), s(R.string.yes), s(R.string.no), true)
                .setListener(new QuestionPopupView.IQuestionPopupViewListener() {
                    @Override
                    public void onPositive() {
                        core(app::promisePayment);
                    }

                    @Override
                    public void onNegative() {
                    }
                }));
    }

    private void signOut() {
        app.addPopupView(new QuestionPopupView(s(R.string.drawer_sign_out_title),
                s(R.string.drawer_sign_out_message), s(R.string.drawer_sign_out), s(R.string.drawer_cancel), true)
                .setListener(new QuestionPopupView.IQuestionPopupViewListener() {
                    @Override
                    public void onPositive() {
                        app.logoutByUser();
                    }

                    @Override
                    public void onNegative() {
                    }
                }));
    }

    private boolean hasOrder() {
        try {
            return app.getCurrentOrder().getValue() != null;
        } catch (IllegalStateException coreGone) {
            return false;
        }
    }

    private Settings companySettings() {
        try {
            WatchableValue.IReader<Settings> settings = app.getCompanySettings();
            return settings.hasValue() ? settings.getValue() : null;
        } catch (IllegalStateException coreGone) {
            return null;
        }
    }

    /** Runs a taxi-server action; without the core it is only logged. */
    private void core(Runnable action) {
        try {
            action.run();
        } catch (IllegalStateException coreGone) {
            logger.error(coreGone, "drawer action without core");
        }
    }

    // ── Views ────────────────────────────────────────────────────────────────

    private void group(Context c, int title) {
        TextView caption = Ui.oneLine(c, s(title).toUpperCase(Locale.getDefault()), 11.5f, Ui.GRAY, true);
        caption.setLetterSpacing(0.08f);
        caption.setPadding(dp(10), dp(18), dp(10), dp(6));
        column.addView(caption, new LinearLayout.LayoutParams(-1, -2));
    }

    /** A row that closes the drawer and then runs its action. */
    private void row(Context c, int icon, String title, String subtitle, Runnable action) {
        LinearLayout row = item(c, icon, title, subtitle);
        row.setOnClickListener(v -> close(action));
    }

    private LinearLayout item(Context c, int icon, String title, String subtitle) {
        LinearLayout row = Ui.row(c);
        row.setMinimumHeight(dp(48));
        row.setPadding(dp(10), dp(6), dp(10), dp(6));
        row.setBackground(Ui.touch(c, Ui.shape(c, 0, 12), 12));

        ImageView image = new ImageView(c);
        image.setImageResource(icon);
        image.setColorFilter(Ui.TEXT);
        row.addView(image, new LinearLayout.LayoutParams(dp(22), dp(22)));

        LinearLayout texts = Ui.column(c);
        texts.addView(Ui.oneLine(c, title, 15.5f, Ui.TEXT, true));
        if (subtitle != null && !subtitle.isEmpty())
            texts.addView(Ui.oneLine(c, subtitle, 12.5f, Ui.GRAY, false), Ui.margins(-1, -2, 0, dp(2), 0, 0));
        row.addView(texts, Ui.margins(0, -2, dp(16), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) texts.getLayoutParams()).weight = 1;

        column.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    private void close(Runnable action) {
        drawer.closeDrawer(Gravity.START);
        action.run();
    }

    private String s(int id) {
        return activity != null ? activity.getString(id) : app.getString(id);
    }

    private int dp(float value) {
        return Ui.dp(context, value);
    }
}
