/*
 * Builds the report popup shown when a shift ends. It merges server totals from ShiftSummary with
 * local ShiftInfo, and a summary value wins whenever it is present (positive, or non-negative for
 * distance). fill adds blocks in this order: header, optional goal ring, two tile rows, optional
 * day comparison, records, an ended-by-other note, an optional report row, and the done button.
 * goal, compare and records build those optional blocks, and bar draws one comparison row.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.GoalProgress;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.views.SystemSheet;

/**
 * Post-shift report sheet.
 */
public final class ShiftFinish {
    private ShiftFinish() {
    }

    /**
     * Passes the varargs as format arguments to the resource string.
     */
    private static String str(Context c, int id, Object... a) {
        return c.getString(id, a);
    }

    /**
     * byOther adds a note that someone else ended the shift. A null report leaves out the report
     * row.
     */
    public static SystemSheet.Popup sheet(final ShiftInfo info, final ShiftSummary sum,
                                          final boolean byOther, final Runnable report) {
        return new SystemSheet.Popup() {
            @Override
            protected void fill(SystemSheet s, TaxiSoftApp app) {
                Context c = s.context();
                // An unset time is zero. end falls back from the summary to the info and then to
                // the current time. For example, sum.end 0 and info.end 0 give now.
                long start = sum.start > 0 ? sum.start : info.start;
                long end = sum.end > 0 ? sum.end : info.end > 0 ? info.end : System.currentTimeMillis();
                // The time range is left out when no start is known. Vehicle classes are appended
                // after a middle dot only when present.
                String head = (start > 0 ? ShiftClock.hhmm(start) + "–" + ShiftClock.hhmm(end) : "")
                        + (info.classes.isEmpty() ? "" : " · " + info.classes);
                // Server seconds are turned into milliseconds, for example 5400 becomes 5 400 000.
                // Without them, the worked time is computed locally, but only if a start is known.
                // Zero passes null, so the span is hidden.
                long worked = sum.workSeconds > 0 ? sum.workSeconds * 1000L
                        : start > 0 ? info.workedMs(end) : 0;
                s.head(R.drawable.ic_ui_check, Ui.GREEN,
                        str(c, R.string.shift_ended_title, info.id > 0 ? info.id : sum.workdayId),
                        head, worked > 0 ? ShiftClock.span(c, worked) : null,
                        str(c, R.string.shift_at_work));
                if (sum.goal.isSet()) s.view(goal(c, sum));
                // A negative distanceValue means the summary has no mileage, so the preformatted
                // info string is used. An empty result is shown as a dash.
                String distance = sum.distanceValue < 0 ? info.distance :
                        ShiftInfo.distance(c, sum.distanceValue, sum.distanceUnit);
                s.tiles(new String[]{sum.money(c, sum.net), str(c, R.string.finish_net)},
                        new String[]{String.valueOf(sum.orders), str(c, R.string.shift_tile_orders)});
                // A negative percentage means the value is unknown, and a dash is shown instead.
                s.tiles(new String[]{sum.onOrderPercent < 0 ? "—" : sum.onOrderPercent + " %", str(c, R.string.finish_on_order)},
                        new String[]{distance.isEmpty() ? "—" : distance, str(c, R.string.shift_tile_mileage)});
                if (sum.compare != null) s.view(compare(c, sum));
                if (sum.records != null) records(s, c, sum);
                if (byOther) s.note(str(c, R.string.shift_ended_by_other));
                if (report != null) s.row(R.drawable.ic_ui_doc, Ui.PURPLE_SOFT,
                        str(c, R.string.shift_report), str(c, R.string.shift_report_detail), report);
                s.button(str(c, R.string.shift_done), 3, null);
            }
        };
    }

    /**
     * Draws the goal card: a 76dp progress ring with a centred figure, and a weighted text column
     * beside it.
     */
    static LinearLayout goal(Context c, ShiftSummary sum) {
        LinearLayout row = Ui.row(c);
        row.setPadding(Ui.dp(c, 12), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12));
        row.setBackground(Ui.shape(c, Ui.CARD, 16));
        FrameLayout ring = new FrameLayout(c);
        ring.addView(new GoalProgress(c, GoalProgress.Style.RING).set(0, 0, sum.goalProgress()),
                new FrameLayout.LayoutParams(-1, -1));
        LinearLayout inside = Ui.column(c);
        inside.setGravity(Gravity.CENTER);
        // An order target takes priority. The ring centre shows the order count when one is set,
        // even if an amount is set too. Otherwise it shows the rounded percentage, for example
        // progress 0.734 becomes "73 %".
        boolean orders = sum.goal.orders > 0;
        TextView main = Ui.oneLine(c, orders ? String.valueOf(sum.orders)
                : (Math.round(sum.goalProgress() * 100) + " %"), orders ? 22 : 17, Ui.TEXT, true);
        main.setGravity(Gravity.CENTER);
        inside.addView(main, new LinearLayout.LayoutParams(-2, -2));
        TextView of = Ui.oneLine(c, orders ? str(c, R.string.goal_of, sum.goal.orders)
                : str(c, R.string.goal_of_amount), 10, Ui.GRAY, false);
        of.setGravity(Gravity.CENTER);
        inside.addView(of, new LinearLayout.LayoutParams(-2, -2));
        ring.addView(inside, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        row.addView(ring, new LinearLayout.LayoutParams(Ui.dp(c, 76), Ui.dp(c, 76)));

        LinearLayout text = Ui.column(c);
        text.addView(Ui.oneLine(c, str(c, R.string.goal_title), 11, Ui.GRAY, false));
        TextView base = Ui.text(c, sum.goalLine(c), 16,
                sum.goalReached() ? Ui.GREEN_TEXT : Ui.TEXT, true);
        base.setMaxLines(2);
        text.addView(base, Ui.margins(-1, -2, 0, Ui.dp(c, 3), 0, 0));
        text.addView(Ui.oneLine(c, sum.goal.label(c, sum.currency), 12, Ui.GRAY, false),
                Ui.margins(-1, -2, 0, Ui.dp(c, 3), 0, 0));
        row.addView(text, Ui.margins(0, -2, Ui.dp(c, 14), 0, 0, 0));
        ((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1;
        // Gives screen readers the title and the goal line as one description.
        row.setContentDescription(str(c, R.string.goal_title) + ". " + sum.goalLine(c));
        return row;
    }

    /** Money comparison with another day. */
    static LinearLayout compare(Context c, ShiftSummary sum) {
        LinearLayout card = Ui.column(c);
        card.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12));
        card.setBackground(Ui.shape(c, Ui.CARD, 16));
        card.addView(Ui.oneLine(c, str(c, R.string.finish_compare_title), 12, Ui.GRAY, true));
        // Both bars are scaled to the larger net. For example, nets 1500 and 2000 give rates 0.75
        // and 1.0. The 0.01 floor stops a division by zero when both nets are zero.
        double max = Math.max(Math.max(sum.net, sum.compare.net), 0.01);
        card.addView(bar(c, str(c, R.string.goal_today), sum.money(c, sum.net),
                (float) (sum.net / max), Ui.PURPLE), Ui.margins(-1, -2, 0, Ui.dp(c, 10), 0, 0));
        card.addView(bar(c, ShiftClock.format(sum.compareDayMs(), "EE, dd.MM"),
                sum.money(c, sum.compare.net), (float) (sum.compare.net / max), Ui.GRAY),
                Ui.margins(-1, -2, 0, Ui.dp(c, 8), 0, 0));
        card.addView(Ui.text(c, sum.compareLine(c), 13, Ui.TEXT, false),
                Ui.margins(-1, -2, 0, Ui.dp(c, 10), 0, 0));
        card.setContentDescription(sum.compareLine(c));
        return card;
    }

    /**
     * One comparison row: a fixed-width label, a progress track that takes the remaining width
     * through weight 1, and an end-aligned amount.
     */
    private static LinearLayout bar(Context c, String label, String value, float rate, int color) {
        LinearLayout row = Ui.row(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.oneLine(c, label, 12, Ui.GRAY, false),
                new LinearLayout.LayoutParams(Ui.dp(c, 74), -2));
        row.addView(new ShiftSheets.Progress(c, rate, color),
                new LinearLayout.LayoutParams(0, Ui.dp(c, 8), 1));
        TextView amount = Ui.oneLine(c, value, 13, Ui.TEXT, true);
        amount.setGravity(Gravity.END);
        row.addView(amount, Ui.margins(Ui.dp(c, 86), -2, Ui.dp(c, 10), 0, 0, 0));
        return row;
    }

    /**
     * Chooses which record rows to show. A first shift, or no stored bests, gets a single "first"
     * row. A new record for net or orders gets a row with the previous best. If no record was
     * beaten and both bests come from the same workday, one combined row is shown. Otherwise each
     * best that was not beaten gets its own row.
     */
    static void records(SystemSheet s, Context c, ShiftSummary sum) {
        ShiftSummary.Records r = sum.records;
        s.label(str(c, R.string.finish_records_title), null);
        // A zero shift count or missing bests ends the method after the single first-record row.
        if (r.shifts == 0 || (r.bestNet == null && r.bestOrders == null)) {
            s.row(R.drawable.ic_ui_chart, Ui.PURPLE_SOFT, str(c, R.string.finish_record_first), null, null);
            return;
        }
        if (r.newNet && r.bestNet != null) {
            s.row(R.drawable.ic_ui_chart, Ui.GREEN, str(c, R.string.finish_record_new_net),
                    str(c, R.string.finish_record_previous, sum.money(c, r.bestNet.net),
                            date(r.bestNet.start)), null);
        }
        if (r.newOrders && r.bestOrders != null) {
            s.row(R.drawable.ic_ui_chart, Ui.GREEN, str(c, R.string.finish_record_new_orders),
                    str(c, R.string.finish_record_previous, ShiftSummary.orders(c, r.bestOrders.orders),
                            date(r.bestOrders.start)), null);
        }
        // Bests count as one day only when both exist and share a workdayId.
        boolean same = r.bestNet != null && r.bestOrders != null && r.bestNet.workdayId == r.bestOrders.workdayId;
        // The combined row replaces the two separate best rows. If only one metric is new, this
        // row is skipped and the other metric's best row is shown below.
        if (!r.newNet && !r.newOrders && same) {
            s.row(R.drawable.ic_ui_chart, Ui.PURPLE_SOFT, str(c, R.string.finish_record_best),
                    sum.money(c, r.bestNet.net) + " · " + ShiftSummary.orders(c, r.bestNet.orders)
                            + " · " + date(r.bestNet.start), null);
            return;
        }
        if (!r.newNet && r.bestNet != null) {
            s.row(R.drawable.ic_ui_chart, Ui.PURPLE_SOFT, str(c, R.string.finish_record_best_net),
                    sum.money(c, r.bestNet.net) + " · " + date(r.bestNet.start), null);
        }
        if (!r.newOrders && r.bestOrders != null) {
            s.row(R.drawable.ic_ui_chart, Ui.PURPLE_SOFT, str(c, R.string.finish_record_best_orders),
                    ShiftSummary.orders(c, r.bestOrders.orders) + " · " + date(r.bestOrders.start), null);
        }
    }

    /**
     * Returns an empty string for an unset (non-positive) timestamp.
     */
    private static String date(long start) {
        return start > 0 ? ShiftClock.format(start, "d MMMM") : "";
    }
}
