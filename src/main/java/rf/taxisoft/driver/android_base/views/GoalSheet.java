package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Slider;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftGoal;
import rf.taxisoft.driver.android_base.shifts.ShiftInfo;
import rf.taxisoft.driver.android_base.shifts.ShiftSummary;

/**
 * Shift goal sheet: two sliders, an order count and an amount (each with a zero "no goal" value).
 * The amount range and step depend on the currency.
 */
public final class GoalSheet extends SystemSheet.Popup {

    /**
     * Upper bound of the order slider; start values above it are clamped.
     */
    private static final int MAX_ORDERS = 40;

    private final String currency; // Currency sign like "₽"; empty when unknown.
    private final String hint;     // Extra note shown under the sheet note, or null.
    private final Picked picked;
    private int orders;
    private double amount;

    public GoalSheet(ShiftGoal start, String currency, String hint, Picked picked) {
        // A null currency becomes empty, which bigUnits treats as the large scale.
        this.currency = currency == null ? "" : currency;
        this.hint = hint;
        this.picked = picked;
        this.orders = Math.min(MAX_ORDERS, start.orders);
        // Needs currency assigned first, since maxAmount reads it. Example: a start of 50000 with
        // "₽" becomes 20000, with "$" 1000. Only the top is clamped.
        this.amount = Math.min((double) maxAmount(), start.amount);
    }

    /** Ruble/tenge (or unknown) currencies use the larger amount scale. */
    private boolean bigUnits() {
        // Large scale: step 500 up to 20000, so 40 steps. Small scale: step 10 up to 1000, so 100
        // steps.
        return currency.isEmpty() || "₽".equals(currency) || "₸".equals(currency)
            || currency.startsWith("руб") || currency.startsWith("RUB");
    }

    private int step() {
        return bigUnits() ? 500 : 10;
    }

    private int maxAmount() {
        return bigUnits() ? 20000 : 1000;
    }

    /** Opens the sheet over whatever tab is live. */
    public void showOver(Context context) {
        SystemSheet sheet = new SystemSheet(context);
        // fill never reads app, so null is passed.
        fill(sheet, null); // Picking a goal needs no app.
        sheet.show();
    }

    @Override
    protected void fill(SystemSheet sheet, TaxiSoftApp app) {
        Context context = sheet.context();
        sheet.title(context.getString(R.string.goal_title));
        sheet.note(context.getString(R.string.goal_sheet_note));
        if (hint != null && !hint.isEmpty()) sheet.note(hint);

        sheet.label(context.getString(R.string.goal_orders_label), null);
        sheet.view(slider(context, 0, MAX_ORDERS, 1, orders, value -> {
            if (value == 0) return context.getString(R.string.goal_none);
            return ShiftSummary.orders(context, value);
        }, value -> orders = value));

        sheet.label(context.getString(R.string.goal_amount_label), null);
        // The stored amount is rounded for the slider, e.g. 1234.6 shows as 1235. A moved slider
        // writes back a whole number.
        sheet.view(slider(context, 0, maxAmount(), step(), (int) Math.round(amount), value -> {
            if (value == 0) return context.getString(R.string.goal_none);
            return ShiftInfo.money(context, value, currency);
        }, value -> amount = value));

        // Reads the fields at click time, so an untouched slider saves the clamped start value.
        sheet.button(context.getString(R.string.goal_save), 1,
            () -> picked.picked(new ShiftGoal(orders, amount)));
    }

    /** One goal row: the big live value (or the no-goal label) above a slider. */
    private LinearLayout slider(Context context, int min, int max, int step, int value,
                                Words words, Set set) {
        LinearLayout row = Ui.column(context);
        row.setPadding(Ui.dp(context, 14), Ui.dp(context, 12), Ui.dp(context, 14), Ui.dp(context, 6));
        row.setBackground(Ui.shape(context, Ui.CARD, 16));

        TextView value_view = Ui.oneLine(context, words.of(value), 20, Ui.PURPLE_SOFT, true);
        row.addView(value_view);

        Slider slider = new Slider(context).range(min, max, step).value(value)
            .labels(context.getString(R.string.goal_none), words.of(max))
            .format(words::of);
        // fromUser is ignored, so any value change updates both the readout and the field.
        slider.listener((current, fromUser) -> {
            value_view.setText(words.of(current));
            set.set(current);
        });
        row.addView(slider, Ui.margins(-1, -2, 0, Ui.dp(context, 4), 0, 0));
        return row;
    }

    /** Formats one slider value into the big readout text. */
    private interface Words {
        String of(int value);
    }

    private interface Set {
        void set(int value);
    }

    /** Reports the chosen goal. */
    public interface Picked { void picked(ShiftGoal goal); }
}
