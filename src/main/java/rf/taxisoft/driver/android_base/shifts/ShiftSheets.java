/*
 * Builds the shift pop-up sheets (started, paused, resumed, ended, end confirmation, too early,
 * too late, error) and a few shared pieces for them. Each public builder returns an anonymous
 * SystemSheet.Popup whose fill method reads the ShiftInfo fields, the callbacks and the current
 * time only when the sheet is filled, then chains head, rows, tiles, notes and buttons onto the
 * sheet. planStrip and the Progress view draw the plan-versus-now bar used by the started and
 * resumed sheets. claimDevice chains two ShiftsApi requests, reporting either failure to one
 * callback.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.views.SystemSheet;

/**
 * Builders of the shift dialogs, windows and system sheets.
 */
public final class ShiftSheets {

    /**
     * Holder of static builders only, so it is never instantiated.
     */
    private ShiftSheets() {}

    /**
     * Passes the varargs straight to Context.getString, so they fill the placeholders of the
     * string resource in order.
     */
    private static String str(Context c, int id, Object... args) {
        return c.getString(id, args);
    }

    /* ─── Оболочка смены ──────────────────────────────────────────────────── */

    /** Окно «Смена открыта». */
    public static SystemSheet.Popup started(ShiftInfo shift, String carName, String city) {
        // Nothing is read in started() itself. Shift fields, city, car and the clock are read when
        // the popup is filled.
        return new SystemSheet.Popup() {
            @Override protected void fill(SystemSheet s, TaxiSoftApp app) {
                Context c = s.context();
                // A planEnd of zero or less means there is no plan, and every plan-dependent part
                // below is gated on end > 0.
                long end = shift.planEnd();
                // The city is appended after a " · " separator only when it is neither null nor
                // empty, giving the start date and time, then optionally the city.
                String info = ShiftClock.format(shift.start, "d MMMM, HH:mm")
                        + (city == null || city.isEmpty() ? "" : " · " + city);

                // Without a plan, both the duration value and its "by plan" caption are passed as
                // null.
                s.filledHead(R.drawable.ic_ui_check, Ui.GREEN,
                        str(c, R.string.shift_started_title, shift.id),
                        info,
                        end > 0 ? ShiftClock.span(c, end - shift.start) : null,
                        end > 0 ? str(c, R.string.shift_by_plan) : null);

                if (end > 0) {
                    // Progress along the plan is measured against the time the sheet is filled,
                    // not a later moment.
                    s.view(planStrip(c, shift.start, end, System.currentTimeMillis()));
                }
                if (!shift.classes.isEmpty()) {
                    s.row(R.drawable.ic_ui_bolt, Ui.PURPLE_SOFT, shift.classes,
                            str(c, R.string.shift_started_classes), null);
                }
                if (carName != null && !carName.isEmpty()) {
                    s.row(R.drawable.ic_ui_car, Ui.GRAY, carName,
                            str(c, R.string.shift_started_car), null);
                }
                if (!shift.conditions.isEmpty()) {
                    s.row(R.drawable.ic_ui_money, Ui.GREEN, shift.conditions,
                            str(c, R.string.shift_started_conditions), null);
                }
                s.note(str(c, R.string.shift_started_note))
                        .button(str(c, R.string.shift_go), 3, null)
                        .autoClose(5);
            }
        };
    }

    /** Окно «Смена на паузе». */
    public static SystemSheet.Popup paused(ShiftInfo shift, Runnable resume) {
        return new SystemSheet.Popup() {
            @Override protected void fill(SystemSheet s, TaxiSoftApp app) {
                Context c = s.context();
                // A negative pauseLeftMinutes means the remaining pause is unknown and the suffix
                // is left empty. Otherwise the minutes are turned into milliseconds for span, for
                // example 15 becomes 900000.
                String left = shift.pauseLeftMinutes >= 0
                        ? str(c, R.string.shift_pause_left,
                        ShiftClock.span(c, (long) (shift.pauseLeftMinutes * 60_000)))
                        : "";
                // A pause start of zero or less falls back to the current time, so the "since"
                // text always has a time to show.
                long since = shift.pauseStart > 0 ? shift.pauseStart : System.currentTimeMillis();
                s.head(R.drawable.ic_ui_pause, Ui.YELLOW,
                                str(c, R.string.shift_paused_title, shift.id),
                                str(c, R.string.shift_paused_since, ShiftClock.hhmm(since))
                                        + (left.isEmpty() ? "" : " · " + left))
                        .note(str(c, R.string.shift_paused_note))
                        .button(str(c, R.string.sheet_ok), 0, null);
                // The resume button is added after OK only when a callback was given. Otherwise OK
                // is the only button.
                if (resume != null) {
                    s.button(str(c, R.string.shift_resume), 3, resume);
                }
            }
        };
    }

    /** Окно «Смена продолжается». */
    public static SystemSheet.Popup resumed(ShiftInfo shift) {
        return new SystemSheet.Popup() {
            @Override protected void fill(SystemSheet s, TaxiSoftApp app) {
                Context c = s.context();
                long end = shift.planEnd();
                // The "until" part shows only when there is a plan. Unlike started, no city or
                // date is shown here.
                String info = str(c, R.string.shift_since, ShiftClock.hhmm(shift.start))
                        + (end > 0 ? " · " + str(c, R.string.shift_plan_until, ShiftClock.hhmm(end)) : "");

                s.filledHead(R.drawable.ic_ui_play, Ui.GREEN,
                        str(c, R.string.shift_resumed_title, shift.id), info, null, null);
                if (end > 0) {
                    s.view(planStrip(c, shift.start, end, System.currentTimeMillis()));
                }
                s.button(str(c, R.string.shift_go), 3, null).autoClose(5);
            }
        };
    }

    /**
     * Окно «Смена закрыта»; при {@code byOther} — с пометкой, что её закрыло другое устройство.
     */
    public static SystemSheet.Popup ended(ShiftInfo shift, boolean byOther, Runnable toReport) {
        return new SystemSheet.Popup() {
            @Override protected void fill(SystemSheet s, TaxiSoftApp app) {
                Context c = s.context();
                // A recorded end time is preferred over the clock, so reopening the sheet later
                // shows the same range and worked time.
                long now = shift.end > 0 ? shift.end : System.currentTimeMillis();
                // The start–end range is shown only when the start is known. The classes are
                // appended after a separator when non-empty, and info may end up empty.
                String info = (shift.start > 0
                        ? ShiftClock.hhmm(shift.start) + "–" + ShiftClock.hhmm(now) : "")
                        + (shift.classes.isEmpty() ? "" : " · " + shift.classes);

                // Without a start time, the worked-time value is null while its caption is still
                // passed.
                s.head(R.drawable.ic_ui_check, Ui.GREEN,
                        str(c, R.string.shift_ended_title, shift.id), info,
                        shift.start > 0 ? ShiftClock.span(c, shift.workedMs(now)) : null,
                        str(c, R.string.shift_at_work));

                // Summary tiles appear only when the shift carries a summary. An empty distance is
                // shown as a dash, and commission uses the rules of commission().
                if (shift.hasSummary) {
                    s.tiles(
                            new String[]{String.valueOf(shift.orders),
                                    str(c, R.string.shift_tile_orders)},
                            new String[]{shift.money(c),
                                    str(c, R.string.shift_tile_earned)},
                            new String[]{commission(c, shift),
                                    str(c, R.string.shift_tile_commission)},
                            new String[]{shift.distance.isEmpty() ? "—" : shift.distance,
                                    str(c, R.string.shift_tile_mileage)});
                }
                if (byOther) {
                    s.note(str(c, R.string.shift_ended_by_other));
                }
                // The report row is tappable and runs toReport. It is skipped entirely when no
                // callback is given.
                if (toReport != null) {
                    s.row(R.drawable.ic_ui_doc, Ui.PURPLE_SOFT,
                            str(c, R.string.shift_report),
                            str(c, R.string.shift_report_detail), toReport);
                }
                s.button(str(c, R.string.shift_done), 3, null);
            }
        };
    }

    /** Строка комиссии: прочерк, если неизвестна; ноль — суммой в валюте; иначе процент. */
    static String commission(Context c, ShiftInfo shift) {
        // Three cases by sign: a negative percent means unknown and shows a dash, and exactly zero
        // is shown as a zero amount in the shift currency.
        if (shift.commissionPercent < 0) return "—";
        if (shift.commissionPercent == 0) return ShiftInfo.money(c, 0, shift.currency);
        // Any positive percent is formatted with the pattern 0.## and a trailing percent sign.
        return ShiftClock.decimal(shift.commissionPercent, "0.##") + " %";
    }

    /** Окно завершения смены: отклонение от плана и подтверждение свайпом. */
    public static SystemSheet.Popup confirmEnd(ShiftInfo shift, Runnable confirmed) {
        return new SystemSheet.Popup() {
            @Override protected void fill(SystemSheet s, TaxiSoftApp app) {
                Context c = s.context();
                long now = System.currentTimeMillis();
                long end = shift.planEnd();

                String head = "";
                if (end > 0) {
                    // A difference under one minute either way counts as ending on plan. A
                    // positive difference means ending early by diff, and a negative one means
                    // late by now − end. For example, a plan end at 18:00 and now at 17:30 gives
                    // 30 minutes early, while 18:00:40 gives a 40-second difference and reads as
                    // on plan.
                    long diff = end - now;
                    head = Math.abs(diff) < 60_000
                            ? str(c, R.string.shift_end_on_plan)
                            : diff > 0
                            ? str(c, R.string.shift_end_early, ShiftClock.span(c, diff))
                            : str(c, R.string.shift_end_late, ShiftClock.span(c, now - end));
                }

                s.head(R.drawable.ic_ui_flag, Ui.TEXT,
                                str(c, R.string.shift_end_title, shift.id), head,
                                ShiftClock.clock(shift.workedMs(now)),
                                str(c, R.string.shift_at_work));
                if (shift.hasSummary) {
                    s.tiles(
                            new String[]{String.valueOf(shift.orders),
                                    str(c, R.string.shift_tile_orders)},
                            new String[]{shift.money(c),
                                    str(c, R.string.shift_tile_earned)},
                            new String[]{shift.distance.isEmpty() ? "—" : shift.distance,
                                    str(c, R.string.shift_tile_driven)});
                }

                // Ending is blocked only while early ending is forbidden and the plan end is still
                // ahead. Then only the note and an OK button are shown, and the return skips the
                // swipe. With no plan (end 0), or once the end has passed, the swipe path is used.
                if (!shift.canEndEarly && end > now) {
                    s.note(str(c, R.string.shift_end_blocked, ShiftClock.hhmm(end)))
                            .button(str(c, R.string.sheet_ok), 1, null);
                    return;
                }

                // The confirmed callback runs only from the swipe control, and the plain button
                // just offers to keep working.
                s.note(str(c, R.string.shift_end_note))
                        .button(str(c, R.string.shift_keep_working), 0, null)
                        .swipe(str(c, R.string.shift_end_swipe),
                                str(c, R.string.shift_swipe_hint),
                                Ui.RED, Ui.RED_TRACK, Ui.TEXT, confirmed);
            }
        };
    }

    /** Окно «Рано начинать смену». */
    public static SystemSheet.Popup tooEarly(long opens, long planStart, long planEnd, Runnable openPlan) {
        return new SystemSheet.Popup() {
            @Override protected void fill(SystemSheet s, TaxiSoftApp app) {
                Context c = s.context();
                // The countdown is opens minus the clock at fill time, computed once and not
                // updated while the sheet is shown.
                s.filledHead(R.drawable.ic_ui_time, Ui.ORANGE,
                        str(c, R.string.shift_early_title, ShiftClock.hhmm(opens)),
                        str(c, R.string.shift_early_plan, ShiftClock.hhmm(planStart), ShiftClock.hhmm(planEnd)),
                        ShiftClock.span(c, opens - System.currentTimeMillis()),
                        str(c, R.string.shift_early_wait));

                // The switch starts from whatever reminder is already stored for this opening
                // time. Turning it on sets a reminder for opens, and turning it off cancels it.
                SwitchCompat on = toggle(c, ShiftReminder.isSet(c, opens));
                on.setOnCheckedChangeListener((b, ok) -> {
                    if (ok) ShiftReminder.set(c, opens); else ShiftReminder.cancel(c);
                });
                // The switch is passed as the row's trailing widget and the row's own tap action
                // is null, so only the switch reacts.
                s.row(R.drawable.ic_ui_bell, Ui.PURPLE_SOFT,
                        str(c, R.string.shift_early_remind, ShiftClock.hhmm(opens)),
                        str(c, R.string.shift_early_remind_detail), on, null);

                if (openPlan != null) {
                    s.row(R.drawable.ic_ui_time, Ui.PURPLE_SOFT,
                            str(c, R.string.shift_open_plan),
                            str(c, R.string.shift_open_plan_detail), openPlan);
                }
                s.button(str(c, R.string.sheet_ok), 1, null);
            }
        };
    }

    /** Окно «Поздно начинать смену». */
    public static SystemSheet.Popup tooLate(long closedAt, long planStart, long planEnd, Runnable openPlan) {
        return new SystemSheet.Popup() {
            @Override protected void fill(SystemSheet s, TaxiSoftApp app) {
                Context c = s.context();
                // The plan range reuses the same string as the too-early sheet, and the closing
                // time goes into the body text.
                s.head(R.drawable.ic_ui_time, Ui.ORANGE,
                                str(c, R.string.shift_late_title),
                                str(c, R.string.shift_early_plan, ShiftClock.hhmm(planStart), ShiftClock.hhmm(planEnd)))
                        .text(str(c, R.string.shift_late_text, ShiftClock.hhmm(closedAt)));

                if (openPlan != null) {
                    s.row(R.drawable.ic_ui_time, Ui.PURPLE_SOFT,
                            str(c, R.string.shift_open_plan),
                            str(c, R.string.shift_open_plan_detail), openPlan);
                }
                s.button(str(c, R.string.sheet_ok), 1, null);
            }
        };
    }

    /** Общее окно ошибки: код и пояснение распознаёт {@link ShiftErrors}. */
    public static SystemSheet.Popup error(String title, String raw,
                                          Runnable retry, Runnable claimDevice, Runnable openPlan) {
        return new SystemSheet.Popup() {
            @Override protected void fill(SystemSheet s, TaxiSoftApp app) {
                Context c = s.context();
                // The raw message is parsed once, and a recognised title takes priority over the
                // caller's title, which is only a fallback.
                ShiftErrors.Parsed e = ShiftErrors.parse(raw);
                String phrased = ShiftErrors.title(c, e);

                s.head(R.drawable.ic_ui_info, Ui.ORANGE,
                                phrased != null ? phrased : title,
                                str(c, R.string.shift_error_server))
                        .text(ShiftErrors.text(c, e))
                        .code(e.code);

                // Exactly one branch adds buttons. A kind-specific action pair appears only when
                // the parsed kind matches and its callback is non-null. Every other combination,
                // including a matching kind with a null callback, gets a single OK.
                if (e.kind == ShiftErrors.Kind.NETWORK && retry != null) {
                    s.button(str(c, R.string.sheet_close), 0, null)
                            .button(str(c, R.string.shift_retry), 1, retry);
                } else if (e.kind == ShiftErrors.Kind.OTHER_DEVICE && claimDevice != null) {
                    s.button(str(c, R.string.sheet_close), 0, null)
                            .button(str(c, R.string.shift_work_here), 1, claimDevice);
                } else if (e.kind == ShiftErrors.Kind.NOT_CONFIRMED && openPlan != null) {
                    s.button(str(c, R.string.sheet_close), 0, null)
                            .button(str(c, R.string.shift_open_plan), 1, openPlan);
                } else {
                    s.button(str(c, R.string.sheet_ok), 1, null);
                }
            }
        };
    }

    /**
     * «Передать управление этому устройству»: читает {@code /api/session/active},
     * затем перезахватывает активную смену на текущем устройстве и продолжает.
     */
    public static void claimDevice(ShiftsApi api, Runnable after, ShiftsApi.Callback fail) {
        // The claim POST is sent only after the GET succeeds, and the GET's response body is not
        // used. fail is called on an error of either request, so it must be non-null, while after
        // is optional.
        api.request("GET", "/api/session/active", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject a) {
                // The claim is sent with an empty JSON object as its body.
                api.request("POST", "/api/session/active/claim", new JSONObject(), new ShiftsApi.Callback() {
                    @Override public void onSuccess(JSONObject b) {
                        if (after != null) after.run();
                    }
                    @Override public void onError(String m) { fail.onError(m); }
                });
            }
            @Override public void onError(String m) { fail.onError(m); }
        });
    }

    /* ─── Общие куски ─────────────────────────────────────────────────────── */

    static SwitchCompat toggle(Context c, boolean on) {
        // The checked state is listed before the empty wildcard state, because ColorStateList
        // picks the first matching entry. Reversed, the wildcard would always win. The thumb is
        // white when on and gray when off, and the track is green or the border colour.
        SwitchCompat sw = new SwitchCompat(c);
        sw.setChecked(on);
        int[][] states = {new int[]{android.R.attr.state_checked}, new int[]{}};
        sw.setThumbTintList(new ColorStateList(states, new int[]{0xFFFFFFFF, Ui.GRAY}));
        sw.setTrackTintList(new ColorStateList(states, new int[]{Ui.GREEN, Ui.BORDER}));
        return sw;
    }

    /** Полоска «план → сейчас». */
    public static View planStrip(Context c, long start, long end, long now) {
        LinearLayout s = Ui.column(c);
        int pad = Ui.dp(c, 12);
        s.setPadding(Ui.dp(c, 14), pad, Ui.dp(c, 14), pad);
        s.setBackground(Ui.shape(c, Ui.CARD, 16));

        LinearLayout row = Ui.row(c);
        // The start label gets zero width and weight 1, so it takes the free space and pushes the
        // end label to the right edge.
        row.addView(Ui.oneLine(c, str(c, R.string.shift_strip_start, ShiftClock.hhmm(start)),
                        12f, Ui.GRAY, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(Ui.oneLine(c, str(c, R.string.shift_strip_end, ShiftClock.hhmm(end)),
                12f, Ui.GRAY, false));
        s.addView(row);

        // The fraction of the plan that has elapsed. For example, with start 08:00, end 18:00 and
        // now 13:00 it is 5 h / 10 h = 0.5. Before the start it is negative and after the end
        // above 1, and Progress clamps both. When end ≤ start it is 0, which avoids dividing by
        // zero or a negative span.
        float p = end > start ? (float) (now - start) / (end - start) : 0f;
        s.addView(new Progress(c, p, Ui.GREEN),
                Ui.margins(-1, Ui.dp(c, 6), 0, Ui.dp(c, 10), 0, 0));
        return s;
    }

    /** Линейная полоса прогресса в цвете. */
    public static final class Progress extends View {
        /**
         * One Paint is reused for the track and the fill by switching its colour, and f holds the
         * fraction already clamped to the range 0 to 1.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;
        private float f;

        /**
         * The bar is marked as not important for accessibility.
         */
        public Progress(Context c, float fraction, int color) {
            super(c);
            this.color = color;
            set(fraction);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Clamps to [0, 1] and invalidates, so calling it again later redraws the bar with the new
         * value.
         */
        public void set(float fraction) {
            f = Math.max(0f, Math.min(1f, fraction));
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // A corner radius of half the height gives both the track and the fill round,
            // pill-shaped ends.
            float w = getWidth(), h = getHeight(), r = h / 2;
            p.setColor(Ui.CARD2);
            canvas.drawRoundRect(0, 0, w, h, r, r, p);
            p.setColor(color);
            // The fill is drawn at least as wide as it is tall, so a tiny fraction still shows a
            // full round cap. For example, with w = 300, h = 8 and f = 0.01, the width 3 is raised
            // to 8. A zero fraction draws only the track.
            if (f > 0) canvas.drawRoundRect(0, 0, Math.max(h, w * f), h, r, r, p);
        }
    }
}
