/*
 * Builds the offline-map sheet from the shared OfflineMap status, rebuilding it on every map
 * notification, radius pick, finished estimate or GPS retry. fill must run first: it stores the
 * sheet and map, registers the listener and hooks closing, which sets closed, unregisters the
 * listener and drops queued retries so late callbacks stop redrawing. Each render resets the sheet
 * and adds the radius selector, an area/phone tile row, a state-dependent progress bar or note,
 * then the buttons. The static size and tile formatters are shared with summary, which reports the
 * state without opening the sheet.
 */
package rf.taxisoft.driver.android_base.offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.views.SystemSheet;

/**
 * Screen of offline-map management: pick the radius around the driver, see how
 * much needs downloading and how much already lives on the phone, start/stop,
 * drop the downloaded maps. Also exposes a short status string ({@link #summary}).
 */
public class OfflineMapSheet extends SystemSheet.Popup {
    /**
     * Main-looper handler used only for the two-second GPS retry; all its posts are removed when
     * the sheet closes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SystemSheet sheet;
    private OfflineMap map;
    /**
     * Set by the close hook; render checks it first so a listener call or estimate result arriving
     * after closing does nothing.
     */
    private boolean closed;
    /** Radius, rounded location and stored-tile bucket the current estimate was counted for. */
    private String estimateKey;
    /** Cached estimate for {@link #estimateKey}. */
    private OfflineMap.Estimate estimate;
    /**
     * True while an estimate request is outstanding, so a key change during counting waits; the
     * re-render after the result sees the stale key and counts again.
     */
    private boolean counting;

    @Override
    protected void fill(SystemSheet sheet, TaxiSoftApp app) {
        this.sheet = sheet;
        this.map = OfflineMap.get(app);
        this.closed = false;
        sheet.stay();
        sheet.onClose(() -> {
            closed = true;
            map.removeListener(update);
            handler.removeCallbacksAndMessages(null);
        });
        map.addListener(update);
        render();
    }

    /**
     * Held in a field so removeListener gets the same instance that addListener registered.
     */
    private final Runnable update = this::render;
    /**
     * A separate instance from update, so removeCallbacks(waitGps) cancels only the GPS retry.
     */
    private final Runnable waitGps = this::render;

    private Context sheetContext() {
        return sheet.context();
    }

    private String string(int id, Object... args) {
        return sheetContext().getString(id, args);
    }

    private void render() {
        if (sheet == null || closed) return;
        Context ctx = sheetContext();
        OfflineMap.Status status = this.map.status();
        int radius = this.map.selectedRadiusKm();
        Location location = this.map.location();
        sheet.reset();
        sheet.title(string(R.string.offline_map_title));
        sheet.text(string(R.string.offline_map_text));

        sheet.label(string(R.string.offline_map_radius), null);
        LinearLayout selector = Ui.row(ctx);
        selector.setPadding(dp(4), dp(4), dp(4), dp(4));
        selector.setBackground(Ui.shape(ctx, Ui.CARD, 14));
        for (int km : OfflineMap.RADII_KM) {
            boolean chosen = km == radius;
            // While a download runs, cells other than the chosen one are dimmed to 0.45 and their
            // clicks ignored, so the radius cannot change mid-download.
            boolean idle = !status.state.equals(OfflineMap.State.RUNNING);
            TextView cell = Ui.oneLine(ctx, string(R.string.offline_map_km, km), 14, chosen
                    ? Ui.TEXT : Ui.GRAY, true);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(chosen ? Ui.shape(ctx, Ui.CARD2, 11) : null);
            cell.setAlpha(idle || chosen ? 1 : 0.45f);
            cell.setOnClickListener(v -> {
                // Changing the radius changes the estimate key, so this render starts a fresh
                // count for the new radius.
                if (idle && !chosen) { this.map.selectRadiusKm(km); render(); }
            });
            // Zero width with weight 1 makes all radius cells share the row equally.
            selector.addView(cell, new LinearLayout.LayoutParams(0, dp(40), 1));
        }
        sheet.view(selector);

        // Without a location there is nothing to count around; look again in 2 seconds.
        String inArea, inAreaValue;
        if (location == null) {
            inArea = string(R.string.offline_map_wait_gps);
            inAreaValue = "—";
            // Removing first keeps at most one retry queued, however often render runs without a
            // location.
            handler.removeCallbacks(waitGps);
            handler.postDelayed(waitGps, 2000);
        } else {
            // The estimate is recounted when the radius, the rounded location
            // or the stored tile count (in steps of 50) changes.
            String key = radius + ":" + Math.round(location.getLatitude() * 100)
                    + ":" + Math.round(location.getLongitude() * 100)
                    + ":" + (status.storedTiles / 50);
            // The callback stores the key captured here, not the key at arrival, so a result for
            // an old position never matches a newer key.
            if (!key.equals(estimateKey) && !counting) {
                counting = true;
                this.map.estimate(location.getLatitude(), location.getLongitude(),
                        radius, result -> {
                    counting = false;
                    estimate = result;
                    estimateKey = key;
                    render();
                });
            }
            // Only an estimate counted for the current key is shown.
            OfflineMap.Estimate current = key.equals(estimateKey) ? estimate : null;
            if (current == null) {
                inArea = string(R.string.offline_map_counting);
                inAreaValue = "…";
            } else if (current.pending == 0) {
                inArea = string(R.string.offline_map_all_here);
                inAreaValue = "✓";
            } else {
                inAreaValue = "≈ " + size(ctx, current.bytes);
                inArea = string(R.string.offline_map_to_download, tiles(ctx, current.pending));
            }
        }
        // Until the stored stats are ready, the size cell shows an ellipsis.
        String onPhone = status.statsReady ? size(ctx, status.storedBytes) : "…";
        String onPhoneLabel = string(R.string.offline_map_on_phone,
                tiles(ctx, status.storedTiles));
        sheet.view(tileRow(ctx,
                new String[]{inAreaValue, inArea},
                new String[]{onPhone, onPhoneLabel}));

        if (status.state == OfflineMap.State.RUNNING) {
            LinearLayout bar = Ui.column(ctx);
            bar.setPadding(dp(14), dp(12), dp(14), dp(12));
            bar.setBackground(Ui.shape(ctx, Ui.CARD, 16));
            ProgressBar progress = new ProgressBar(ctx, null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            // With no known total yet the bar is indeterminate and the text says the download is
            // starting instead of showing counts.
            progress.setIndeterminate(status.total == 0);
            progress.setProgress(status.percent());
            progress.setProgressTintList(ColorStateList.valueOf(Ui.PURPLE));
            bar.addView(progress, new LinearLayout.LayoutParams(-1, dp(8)));
            String line = status.total == 0
                    ? string(R.string.offline_map_starting)
                    : string(R.string.offline_map_progress, status.percent(),
                    number(ctx, status.done), number(ctx, status.total));
            bar.addView(Ui.text(ctx, line, 13, Ui.GRAY, false),
                    Ui.margins(-1, -2, 0, dp(8), 0, 0));
            sheet.view(bar);
        } else if (status.state == OfflineMap.State.PAUSED) {
            sheet.note(string(R.string.offline_map_paused, number(ctx, status.done),
                    number(ctx, status.total)));
        } else if (status.state == OfflineMap.State.OFFLINE) {
            sheet.note(string(R.string.offline_map_no_network));
        } else if (status.state == OfflineMap.State.NO_REGION) {
            sheet.note(string(R.string.offline_map_no_region));
        } else {
            sheet.note(string(R.string.offline_map_hint));
        }

        // During a download only the stop button is offered; returning skips clear and download.
        if (status.state == OfflineMap.State.RUNNING) {
            sheet.button(string(R.string.offline_map_stop), 0, map::stop);
            return;
        }
        if (status.storedTiles > 0) {
            sheet.button(string(R.string.offline_map_clear), 0, map::clear);
        }
        // PAUSED and OFFLINE only relabel the button as resume; the action is the same start call.
        boolean resume = status.state == OfflineMap.State.PAUSED
                || status.state == OfflineMap.State.OFFLINE;
        sheet.button(string(resume ? R.string.offline_map_resume
                : R.string.offline_map_download), 1, () -> {
            // The location is read at click time, not render time; with no fix the click does
            // nothing.
            Location now = map.location();
            if (now != null) map.start(now.getLatitude(), now.getLongitude(),
                    map.selectedRadiusKm());
        });
    }

    /** Tile row whose labels may wrap to two lines. */
    private LinearLayout tileRow(Context ctx, String[]... cells) {
        LinearLayout row = SystemSheet.tileRow(ctx, cells);
        for (int i = 0; i < row.getChildCount(); i++) {
            // Relies on each cell from SystemSheet.tileRow being a LinearLayout whose second child
            // is its label.
            TextView label = (TextView) ((LinearLayout) row.getChildAt(i)).getChildAt(1);
            label.setSingleLine(false);
            label.setMaxLines(2);
        }
        return row;
    }

    /** Thousands as "1.3k", exact count below a thousand. */
    static String tiles(Context ctx, long count) {
        // Example: 1340 tiles give 1.34, formatted "1.3"; from 10,000 the pattern drops decimals,
        // so 23,400 gives "23".
        if (count >= 1000) {
            String value = ShiftClock.decimal(count / 1000.0, count >= 10_000 ? "0" : "0.#");
            return ctx.getString(R.string.offline_map_tiles_k, value);
        }
        // Below a thousand the count picks one of three plural string forms.
        return ShiftClock.count(ctx, count, R.string.offline_map_tiles_one,
                R.string.offline_map_tiles_few, R.string.offline_map_tiles_many);
    }

    /** Kilobytes below a megabyte, megabytes below a gigabyte, gigabytes above. */
    static String size(Context ctx, long bytes) {
        // Zero or negative sizes are shown as "0" in the megabyte format.
        if (bytes <= 0) return ctx.getString(R.string.offline_map_size_mb, "0");
        // Units are decimal: 450 bytes gives 0 by integer division, lifted to 1, so a non-empty
        // size never reads as 0 KB.
        if (bytes < 1_000_000) {
            return ctx.getString(R.string.offline_map_size_kb,
                    ShiftClock.decimal(Math.max(1, bytes / 1000), "0"));
        }
        if (bytes < 1_000_000_000L) {
            // Example: 3,400,000 bytes show "3.4" MB; 25,600,000 bytes reach 10 MB and show a
            // whole number.
            double mb = bytes / 1e6;
            String value = ShiftClock.decimal(mb, mb >= 10 ? "0" : "0.#");
            return ctx.getString(R.string.offline_map_size_mb, value);
        }
        return ctx.getString(R.string.offline_map_size_gb,
                ShiftClock.decimal(bytes / 1e9, "0.#"));
    }

    private static String number(Context ctx, long value) {
        // Grouping pattern, so the done and total counts are shown with thousand separators.
        return ShiftClock.decimal(value, "#,###");
    }

    private int dp(float value) {
        return Ui.dp(sheetContext(), value);
    }

    /** Short status of the offline map. */
    public static String summary(Context ctx) {
        // Static and context-only, so it works from anywhere the app context is available, with no
        // sheet open.
        OfflineMap.Status status = OfflineMap.get(ctx).status();
        switch (status.state) {
            case RUNNING:
                return ctx.getString(R.string.offline_map_summary_running, status.percent());
            case PAUSED:
            // A network loss while downloading is reported the same as a pause.
            case OFFLINE:
                return ctx.getString(R.string.offline_map_summary_paused);
            default:
                if (status.storedTiles <= 0) {
                    return ctx.getString(R.string.offline_map_none);
                }
                // When the status carries a radius it is shown with the stored size; otherwise
                // only the size is given.
                if (status.radiusKm > 0) {
                    return ctx.getString(R.string.offline_map_summary, status.radiusKm,
                            size(ctx, status.storedBytes));
                }
                return ctx.getString(R.string.offline_map_summary_size,
                        size(ctx, status.storedBytes));
        }
    }
}
