/*
 * An immutable daily target made of an order count and an amount, where zero means "not set". It
 * can be read from JSON with goal_* or plain keys, and written back with goal_* keys. It is saved
 * between shifts in the "new_shift" preferences, next to the last currency used. label formats it
 * for display.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;

/**
 * Daily target: a count of orders and/or an amount. Remembered between shifts
 * in the "new_shift" prefs.
 */
public final class ShiftGoal {
    private static final String PREFS = "new_shift";
    private static final String KEY_ORDERS = "goal_orders";
    private static final String KEY_AMOUNT = "goal_amount";
    private static final String KEY_CURRENCY = "goal_currency";

    public final int orders;
    public final double amount;

    /**
     * Negative inputs are clamped to zero, so they count as unset.
     */
    public ShiftGoal(int orders, double amount) {
        this.orders = Math.max(0, orders);
        this.amount = Math.max(0, amount);
    }

    /** Whether any target is set. */
    public boolean isSet() {
        return orders > 0 || amount > 0;
    }

    /** Parses a target from {@code goal_*} keys, or from plain {@code orders}/{@code amount}. */
    public static ShiftGoal from(JSONObject o) {
        if (o == null) return new ShiftGoal(0, 0);
        // If either goal_* key is present, both values come only from the goal_* keys, with any
        // missing one read as 0. The plain keys are ignored in that case.
        if (o.has("goal_orders") || o.has("goal_amount")) {
            return new ShiftGoal(o.optInt("goal_orders", 0), o.optDouble("goal_amount", 0));
        }
        return new ShiftGoal(o.optInt("orders", 0), o.optDouble("amount", 0));
    }

    public static ShiftGoal remembered(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The amount is saved as a float, so it reads back with float precision rather than the
        // original double.
        return new ShiftGoal(p.getInt(KEY_ORDERS, 0), p.getFloat(KEY_AMOUNT, 0));
    }

    /**
     * apply() writes in the background. A remembered() call made straight after may still read the
     * stored values from memory.
     */
    public void remember(Context c) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_ORDERS, orders).putFloat(KEY_AMOUNT, (float) amount).apply();
    }

    /** Remembered currency, or the default currency resource. */
    public static String currency(Context c) {
        String saved = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CURRENCY, "");
        return saved.isEmpty() ? c.getString(R.string.currency) : saved;
    }

    /**
     * Writes only a non-empty code that differs from the saved one. A null or empty code leaves
     * the saved currency as it is, so it is never cleared here.
     */
    public static void rememberCurrency(Context c, String code) {
        String saved = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CURRENCY, "");
        if (code != null && !code.isEmpty() && !code.equals(saved)) {
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_CURRENCY, code).apply();
        }
    }

    public JSONObject put(JSONObject o) {
        // Returns the same object for chaining. A put failure is ignored.
        try { o.put("goal_orders", orders).put("goal_amount", amount); } catch (Exception ignored) {}
        return o;
    }

    /** Orders and amount parts of the target joined with a middle dot. */
    public String label(Context c, String curr) {
        // An unset target returns the "no goal" string. If only one part is set, that part is
        // returned alone, with no separator.
        if (!isSet()) return c.getString(R.string.goal_none);
        String orders = this.orders > 0 ? ShiftClock.count(c, this.orders,
                R.string.shifts_orders_one, R.string.shifts_orders_few, R.string.shifts_orders_many) : "";
        String amount = this.amount > 0 ? ShiftInfo.money(c, this.amount, curr) : "";
        if (orders.isEmpty()) return amount;
        if (amount.isEmpty()) return orders;
        return orders + " · " + amount;
    }
}
