/*
 * Builds a SystemSheet dialog from one LinkState snapshot taken when it opens. It has a place
 * section (zone, fix and time zone), a link section (network, server and battery), then an app and
 * driver note and a close button. Only the fix age changes while the dialog is open: tick rewrites
 * it each second on the main thread until the dialog stops showing. The fix and network rows get
 * an action that opens system settings only when the fix is not fresh or there is no network.
 * Reads from the app are wrapped in try/catch, so a failure falls back to a default text or skips
 * that part.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.core.GeoZone;
import rf.taxisoft.driver.android_base.core.ZoneStatistic;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;

/**
 * Подробный отчёт о связи в {@link SystemSheet}: геозона, фикс, таймзона, сеть, сервер и заряд.
 *
 * <p>Строки фикса и сети при неполадке открывают системные настройки; прочее только
 * информирует. Возраст фикса обновляется раз в секунду, пока диалог открыт.</p>
 */
public final class LinkSheet {

    private LinkSheet() {
    }

    public static void show(TaxiSoftApp app, Context context) {
        LinkState state = LinkState.get(app);
        LinkState.Snapshot link = state.now();

        // Precedence: a broken link wins, then a lost fix, then fresh means OK, and anything else
        // is stale. Online, with a server link and a 60 s old fix, gives the stale summary.
        String summary = context.getString(link.broken() ? R.string.link_summary_broken
                : link.geoLost() ? R.string.link_summary_geo_lost
                : link.geoFresh() ? R.string.link_summary_ok : R.string.link_summary_geo_stale);
        SystemSheet sheet = new SystemSheet(context).head(R.drawable.ic_ui_signal, link.color(),
                context.getString(R.string.link_title), summary);

        sheet.label(context.getString(R.string.link_section_place), null);

        zone(app, context, sheet);

        Location fix = state.lastFix();
        // The age text starts empty; tick fills it right after the dialog is shown.
        TextView age = Ui.text(context, "", 15, link.geoColor(), true);
        String provider = fix == null || "gps".equals(fix.getProvider()) ? "GPS" : "GEO";
        // When there is no fix, the detail is the "none" text, so the provider label is not used.
        String detail = fix == null
                ? context.getString(R.string.link_geo_none)
                : context.getString(R.string.link_fix_detail, provider, Math.round(fix.getAccuracy()),
                String.format(Locale.US, "%.5f, %.5f", fix.getLatitude(), fix.getLongitude()));
        sheet.row(R.drawable.ic_ui_locate, link.geoColor(), context.getString(R.string.link_fix), detail, age,
                link.geoFresh() ? null
                        : () -> open(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        /* Таймзона устройства против таймзоны смены; одинаковыми считаются при совпадении id
         * или текущего смещения. */
        TimeZone device = TimeZone.getDefault();
        TimeZone shift = ShiftClock.zone();
        boolean same = device.getID().equals(shift.getID()) || device.getOffset(System.currentTimeMillis())
                == shift.getOffset(System.currentTimeMillis());
        sheet.row(R.drawable.ic_ui_time, Ui.BLUE, context.getString(R.string.link_timezone),
                zoneName(device) + "\n" + (same ? context.getString(R.string.link_timezone_same)
                        : context.getString(R.string.link_timezone_shift, zoneName(shift))), null);

        sheet.label(context.getString(R.string.link_title), null);

        sheet.row(R.drawable.ic_ui_signal, link.online() ? Ui.GREEN : Ui.RED,
                context.getString(R.string.link_network),
                link.online() ? link.network : context.getString(R.string.link_network_off),
                link.online() ? null : () -> open(context, Settings.ACTION_WIRELESS_SETTINGS));
        // Green when the server is connected, yellow when online but the server is not reached,
        // red when offline.
        sheet.row(R.drawable.ic_ui_refresh, link.server ? Ui.GREEN : link.online() ? Ui.YELLOW : Ui.RED,
                context.getString(R.string.link_server),
                context.getString(link.server ? R.string.link_server_ok : R.string.link_server_down), null);
        // The row is omitted when the level is unknown (-1); it uses the same 15% threshold as the
        // pill.
        if (link.battery >= 0) {
            sheet.row(R.drawable.ic_ui_battery, link.battery <= 15 ? Ui.RED : Ui.GREEN,
                    context.getString(R.string.link_battery), link.battery + "%", null);
        }

        sheet.note(app(app, context));
        sheet.button(context.getString(R.string.sheet_close), 0, null);

        // tick needs the Dialog returned by show() to know when to stop reposting.
        tick(sheet.show(), age, state);
    }

    /**
     * Строка геозоны: имя текущей зоны, город (если зона — подзона) и статистика водителей и
     * заказов — по зоне, а если у неё статистики нет, то по городу.
     */
    private static void zone(TaxiSoftApp app, Context context, SystemSheet sheet) {
        GeoZone geoZone = null;
        SparseArray<ZoneStatistic> stats = null;
        // If a RuntimeException is thrown here, geoZone stays null and the "no zone" row below is
        // shown.
        try {
            geoZone = app.getCurrentZone().getValue();
            stats = app.getZoneStatistics().getValue();
        } catch (RuntimeException ignored) {
        }
        if (geoZone == null) {
            sheet.row(R.drawable.ic_ui_flag, Ui.GRAY, context.getString(R.string.link_zone),
                    context.getString(R.string.link_zone_none), null);
            return;
        }
        GeoZone city = null;
        try {
            // A zone whose area id differs from its own id is a subzone, and its city is looked up
            // by that area id.
            if (geoZone.getAreaId() != geoZone.getId()) city = app.getZoneById(geoZone.getAreaId());
        } catch (RuntimeException ignored) {
        }
        ZoneStatistic stat = stats == null ? null : geoZone.getStatistic(stats);
        boolean cityStat = false;
        // Falls back to the city's statistics, and cityStat selects the wording that says so.
        if (stat == null && stats != null && city != null) {
            stat = city.getStatistic(stats);
            cityStat = stat != null;
        }
        List<String> parts = new ArrayList<>();
        if (city != null && city.getName() != null && !city.getName().isEmpty()) parts.add(city.getName());
        if (stat != null) parts.add(context.getString(cityStat ? R.string.link_city_stats : R.string.link_zone_stats,
                stat.getDriversCount(), stat.getOrdersCount()));
        // With neither a city name nor statistics, the subtitle falls back to the generic zone
        // label.
        sheet.row(R.drawable.ic_ui_flag, Ui.PURPLE_SOFT, geoZone.getName(),
                parts.isEmpty() ? context.getString(R.string.link_zone) : TextUtils.join(" · ", parts), null);
    }

    /** Id зоны и её текущее смещение от UTC, например «Europe/Moscow · UTC+3». */
    static String zoneName(TimeZone zone) {
        long now = System.currentTimeMillis();
        // Offset in minutes: +330 gives "UTC+5:30", −210 gives "UTC−3:30" (with a Unicode minus),
        // and +180 gives "UTC+3".
        int offset = zone.getOffset(now) / 60000;
        String mark = offset < 0 ? "\u2212" : "+";
        String abbr = "UTC" + mark + Math.abs(offset) / 60 + (offset % 60 == 0 ? ""
                : String.format(Locale.US, ":%02d", Math.abs(offset) % 60));
        return zone.getID() + " · " + abbr;
    }

    /**
     * Application label, then core version, driver id and car; each optional part is skipped if
     * its read throws.
     */
    private static String app(TaxiSoftApp app, Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        try {
            sb.append(' ').append(app.getCoreVersion());
        } catch (RuntimeException ignored) {
        }
        try {
            DriverInfo d = app.getDriverInfo().hasValue() ? app.getDriverInfo().getValue() : null;
            if (d != null) {
                sb.append(" · ").append(context.getString(R.string.link_driver_id, d.getDriverId()));
                if (d.getCurrentCar() != null) {
                    // trim drops the joining space when the name or the number is empty, and an
                    // all-empty result is left out.
                    String car = (d.getCurrentCar().getName() + " " + d.getCurrentCar().getNumber()).trim();
                    if (!car.isEmpty()) sb.append(" · ").append(car);
                }
            }
        } catch (RuntimeException ignored) {
        }
        return sb.toString();
    }

    /** Раз в секунду обновляет возраст последнего фикса, пока диалог открыт. */
    private static void tick(Dialog dialog, TextView age, LinkState state) {
        Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the lambda refer to itself when it reposts.
        Runnable[] loop = new Runnable[1];
        loop[0] = () -> {
            // Once the dialog is dismissed, the loop returns without reposting and ends.
            if (!dialog.isShowing()) return;
            long millis = LinkState.ageOf(state.lastFix());
            // Long.MAX_VALUE from ageOf means there has never been a fix, and a dash is shown.
            age.setText(millis == Long.MAX_VALUE ? "—" : clock(millis));
            // Same thresholds as the snapshot: up to 30 s is green, up to 180 s is yellow,
            // anything older is red.
            age.setTextColor(millis <= LinkState.FRESH_MS ? Ui.GREEN_TEXT
                    : millis <= LinkState.STALE_MS ? Ui.YELLOW_TEXT : Ui.RED_TEXT);
            handler.postDelayed(loop[0], 1000);
        };
        loop[0].run();
    }

    private static String clock(long millis) {
        long seconds = millis / 1000;
        // 3 725 000 ms gives "1:02:05"; 65 000 ms gives "1:05".
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    private static void open(Context context, String action) {
        try {
            // NEW_TASK lets this start from a context that may not be an Activity.
            context.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // If the specific settings screen is missing, the general settings screen opens
            // instead.
            context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
