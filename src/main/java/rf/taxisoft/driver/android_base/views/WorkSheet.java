/*
 * Builds the sheet that opens from the work chip and picks its layout from the chip's current
 * kind. show draws it at once from WorkChip's cached kind and start. For shift states, load then
 * fetches the current workday and, for an active shift, a second history request for the summary.
 * Each response resets the sheet and draws it again from scratch. A redraw is skipped once the
 * dialog is no longer showing, and the client created for a load is closed on each path that ends
 * its request chain.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Dialog;
import android.content.Context;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.shifts.ShiftInfo;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.TripData;

/**
 * Шторка рабочего состояния по тапу на рабочий чип: смена с таймером, «не на смене»
 * или работа без смены. На паузе — жёлтым.
 */
public final class WorkSheet {
    private WorkSheet() {
    }

    /**
     * Показать шторку рабочего состояния. Для смены и «не на смене» данные затем
     * подгружаются с сервера ({@link #load}).
     */
    public static void show(TaxiSoftApp app, Context context) {
        // The first drawing reflects the chip's last published state, which may lag the server;
        // load corrects it for shift states.
        WorkChip.Kind kind = WorkChip.kind();
        SystemSheet sheet = new SystemSheet(context);
        if (kind == WorkChip.Kind.ON_SHIFT || kind == WorkChip.Kind.PAUSED) {
            ShiftInfo init = new ShiftInfo();
            // Status 2 marks a pause and 1 a running shift, the same codes WorkChip reads from the
            // workday response; only status and start are filled from the chip for this
            // placeholder draw.
            init.status = kind == WorkChip.Kind.PAUSED ? 2 : 1;
            init.start = WorkChip.start();
            shift(app, sheet, init, true);
        } else if (kind == WorkChip.Kind.AVAILABLE) {
            visits(app, sheet);
        } else {
            // Every other kind, including NONE and ONLINE, falls through to the off-shift layout.
            offShift(app, sheet);
        }
        Dialog dialog = sheet.show();
        // Loading starts only after show() has returned the dialog, because each callback checks
        // dialog.isShowing() before drawing; AVAILABLE sheets use only the chip's label and are
        // never reloaded.
        if (kind == WorkChip.Kind.ON_SHIFT || kind == WorkChip.Kind.PAUSED
                || kind == WorkChip.Kind.OFF_SHIFT) {
            load(app, sheet, dialog);
        }
    }

    /**
     * Загрузить текущую смену и её сводку и перерисовать шторку.
     *
     * @param app    приложение
     * @param sheet  шторка — чтобы перерисовать
     * @param dialog её окно — закрытую шторку не перерисовываем
     */
    private static void load(TaxiSoftApp app, SystemSheet sheet, Dialog dialog) {
        // A fresh client for this sheet, shared by both requests of the chain and closed in
        // whichever callback ends it.
        ShiftsApi api = new ShiftsApi(app);
        api.request("GET", "/api/workday/current", null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                // If the sheet was closed before the reply, nothing is drawn and the client is
                // released.
                if (!dialog.isShowing()) {
                    api.close();
                    return;
                }
                ShiftInfo shift = ShiftInfo.fromCurrent(
                        sheet.context(), body, app.workerServices().snapshot().services());
                // The server may report no active workday even though the chip said on shift; the
                // sheet then switches to the off-shift layout in place, and the chip itself is not
                // updated here.
                if (!shift.active()) {
                    // не на смене
                    api.close();
                    sheet.reset();
                    WorkSheet.offShift(app, sheet);
                    return;
                }
                // reset clears the placeholder before shift() redraws with loading false, so the
                // loading note goes away and the time-zone row may appear.
                sheet.reset();
                WorkSheet.shift(app, sheet, shift, false);
                // сводка смены приходит вторым запросом из истории
                api.request("GET", "/api/workday/history?status=active&limit=5", null,
                        new ShiftsApi.Callback() {
                            @Override
                            public void onSuccess(JSONObject body) {
                                api.close();
                                if (!dialog.isShowing()) return;
                                JSONArray items = TripData.data(body).optJSONArray("items");
                                // Scans the returned items (limit=5 is requested) for the episode
                                // whose workday_id, or id when that key is absent, equals the
                                // current shift id; with no match the shift is redrawn with the
                                // data it already has.
                                for (int i = 0; items != null && i < items.length(); i++) {
                                    JSONObject episode = items.optJSONObject(i);
                                    if (episode != null
                                            && episode.optInt("workday_id",
                                            episode.optInt("id")) == shift.id) {
                                        shift.summary(sheet.context(), episode);
                                        break;
                                    }
                                }
                                sheet.reset();
                                WorkSheet.shift(app, sheet, shift, false);
                            }

                            @Override
                            public void onError(String error) {
                                api.close();
                            }
                        });
            }

            @Override
            public void onError(String error) {
                // On failure the earlier drawing stays and the error text is added as a note.
                api.close();
                if (dialog.isShowing()) {
                    sheet.note(sheet.context().getString(
                            R.string.work_sheet_load_failed, error));
                }
            }
        });
    }

    /**
     * Нарисовать смену: голова с таймером, строки начала, паузы, условий и пояса,
     * плитки сводки и кнопки.
     */
    private static void shift(TaxiSoftApp app, SystemSheet sheet, ShiftInfo shift,
                              boolean loading) {
        Context context = sheet.context();
        long now = System.currentTimeMillis();
        boolean paused = shift.paused();

        String classes = shift.classes.isEmpty() ? "" : shift.classes;
        // With classes "Comfort" and id 42 this gives "Comfort · " followed by the
        // work_sheet_number text for 42; with id 0 only the classes remain, possibly empty.
        String sub = shift.id > 0
                ? (classes.isEmpty() ? "" : classes + " · ")
                + context.getString(R.string.work_sheet_number, shift.id)
                : classes;
        // The large timer value is null when no start is known, so the head shows just the title
        // and subtitle.
        sheet.head(R.drawable.ic_ui_time,
                paused ? Ui.YELLOW : Ui.GREEN,
                context.getString(paused
                        ? R.string.work_sheet_paused : R.string.work_sheet_on_shift),
                sub,
                shift.start > 0 ? ShiftClock.clock(shift.workedMs(now)) : null,
                context.getString(R.string.work_sheet_worked));

        if (shift.start > 0) {
            long planEnd = shift.planEnd();
            // A positive planEnd picks the "left" text while still ahead and the "over" text once
            // passed; Math.abs keeps the span positive, so a plan end 90 minutes ago shows
            // plan_over with a 90-minute span.
            String line = planEnd > 0
                    ? context.getString(planEnd > now
                            ? R.string.work_sheet_plan_left : R.string.work_sheet_plan_over,
                        ShiftClock.hhmm(planEnd),
                        ShiftClock.span(context, Math.abs(planEnd - now)))
                    : context.getString(R.string.work_sheet_no_plan);
            sheet.row(R.drawable.ic_ui_play, Ui.GREEN,
                    context.getString(R.string.work_sheet_started, ShiftClock.when(context, shift.start)),
                    line, null);
        }

        if (paused) {
            // A negative pauseLeftMinutes leaves the subtitle empty; otherwise it is rounded to
            // whole minutes, so 4.6 shows 5.
            String pause = shift.pauseLeftMinutes >= 0 ? context.getString(
                    R.string.work_sheet_pause_left, (int) Math.round(shift.pauseLeftMinutes)) : "";
            sheet.row(R.drawable.ic_ui_pause, Ui.YELLOW,
                    shift.pauseStart > 0
                            ? context.getString(R.string.work_sheet_pause_since,
                                ShiftClock.hhmm(shift.pauseStart),
                                ShiftClock.span(context, now - shift.pauseStart))
                            : context.getString(R.string.work_sheet_paused),
                    pause, null);
        } else if (shift.pauseMs > 60000L) {
            // Outside a pause, the accumulated pause time is listed only when it exceeds one
            // minute.
            sheet.row(R.drawable.ic_ui_pause, Ui.GRAY,
                    context.getString(R.string.work_sheet_pauses,
                            ShiftClock.span(context, shift.pauseMs)),
                    null, null);
        }

        if (shift.hasSummary) {
            // Three tiles: order count, earnings in the shift's currency, and mileage, with a dash
            // when distance is empty.
            sheet.tiles(
                    new String[]{String.valueOf(shift.orders),
                                 context.getString(R.string.shift_tile_orders)},
                    new String[]{ShiftInfo.money(context, shift.earnings, shift.currency),
                                 context.getString(R.string.shift_tile_earned)},
                    new String[]{shift.distance.isEmpty() ? "—" : shift.distance,
                                 context.getString(R.string.shift_tile_mileage)});
        }

        if (!shift.conditions.isEmpty()) {
            sheet.row(R.drawable.ic_ui_money, Ui.PURPLE_SOFT, shift.conditions,
                    context.getString(R.string.shift_started_conditions), null);
        }
        // Пояс смены показываем, только если он расходится с поясом устройства.
        TimeZone zone = ShiftClock.zone();
        // Offsets are compared at the current instant, so zones that differ only at other times of
        // year count as equal; the row is also held back during the placeholder draw.
        if (!loading && zone.getOffset(now)
                != TimeZone.getDefault().getOffset(now)) {
            sheet.row(R.drawable.ic_ui_time, Ui.BLUE,
                    context.getString(R.string.work_sheet_zone),
                    LinkSheet.zoneName(zone), null);
        }

        // The note marks the first, chip-based draw and disappears when load redraws the sheet.
        if (loading) {
            sheet.note(context.getString(R.string.work_sheet_loading));
        }
        // The close button gets no action; the second opens the shifts screen.
        sheet.button(context.getString(R.string.sheet_close), 0, null);
        sheet.button(context.getString(R.string.shifts_title), 1,
                () -> app.getMainNavigationController().showShifts());
    }

    /**
     * Нарисовать «не на смене»: заголовок, пояс при расхождении и кнопки смен и начала смены.
     *
     * @param app   приложение
     * @param sheet шторка
     */
    private static void offShift(TaxiSoftApp app, SystemSheet sheet) {
        Context context = sheet.context();
        sheet.head(R.drawable.ic_ui_time, Ui.GRAY,
                context.getString(R.string.home_chip_off_shift),
                context.getString(R.string.work_sheet_off_note));
        TimeZone zone = ShiftClock.zone();
        long now = System.currentTimeMillis();
        // Same offset check as in the shift layout, but with no loading condition.
        if (zone.getOffset(now) != TimeZone.getDefault().getOffset(now)) {
            sheet.row(R.drawable.ic_ui_time, Ui.BLUE,
                    context.getString(R.string.work_sheet_zone),
                    LinkSheet.zoneName(zone), null);
        }
        // The start button below passes refreshNow, not refresh, so WorkChip's ten-second throttle
        // does not delay the update.
        sheet.button(context.getString(R.string.shifts_title), 0,
                () -> app.getMainNavigationController().showShifts());
        // После начала смены — сразу обновить чип.
        sheet.button(context.getString(R.string.work_sheet_start), 3,
                () -> NewShiftSheet.open(app, context, false,
                        () -> WorkChip.refreshNow(app)));
    }

    /**
     * Работа без смены: заголовок с подписью из чипа, кнопка закрыть и переход к рабочему времени.
     *
     * @param app   приложение — навигация
     * @param sheet пустая шторка
     */
    private static void visits(TaxiSoftApp app, SystemSheet sheet) {
        Context context = sheet.context();
        // A null label gives an empty subtitle; unlike the chip text, there is no fallback string
        // here.
        String line = WorkChip.label();
        sheet.head(R.drawable.ic_ui_work, Ui.GREEN,
                context.getString(R.string.home_available),
                line == null ? "" : line);
        sheet.button(context.getString(R.string.sheet_close), 0, null);
        sheet.button(context.getString(R.string.drawer_work_time), 1,
                () -> app.getMainNavigationController().showEpisodes());
    }
}
