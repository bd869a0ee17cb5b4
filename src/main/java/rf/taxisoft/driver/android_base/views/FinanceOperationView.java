/*
 * Shows the details of one finance operation, read from the static OPERATION that must be set
 * before the screen starts. onStart copies it into row, opens a ShiftsApi, draws at once from the
 * row, and then requests the full record by id. On success the record is stored in full; on error
 * failed is set. Either way the screen is redrawn. render rebuilds the whole content on every
 * call, preferring full over row, and falls back to row for the type and currency. onStop closes
 * the API client.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.TripData;

// Details of one finance operation, with the linked order when the server returns one.
public class FinanceOperationView extends DarkScreen {
    /**
     * Read on every onStart; when null, row becomes an empty object, so no request is sent and no
     * operation number is shown.
     */
    static JSONObject OPERATION;

    private TaxiSoftApp app;
    private ShiftsApi api;
    private JSONObject row;
    /**
     * Detailed record from the per-id request; it survives stop/start but is dropped in onStart
     * when its id no longer matches the row's.
     */
    private JSONObject full;
    /**
     * Set only by onError and cleared at the start of each load, so a retry hides the error note
     * until it fails again.
     */
    private boolean failed;

    @Override
    public boolean headerNested() {
        return true;
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public String getTitle() {
        // getString needs an attached fragment, so the title is null while detached.
        return isAdded() ? getString(R.string.fin_operation) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = TaxiSoftApp.getApp(this);
        return buildRoot(requireContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        row = OPERATION != null ? OPERATION : new JSONObject();
        // Example: full holds id 7 but OPERATION now has id 9, so full is cleared and render shows
        // only row data until the new request returns.
        if (full != null && full.optLong("id") != row.optLong("id")) full = null;
        api = new ShiftsApi(app);
        render();
        load();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nulling api makes a later load return early until the next onStart creates a new client.
        if (api != null) {
            api.close();
            api = null;
        }
    }

    private void load() {
        // The URL is built from the id, so an operation without one is never requested.
        if (api == null || !row.has("id")) return;
        failed = false;
        api.request("GET", "/api/finance/transactions/" + row.optLong("id"), null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                full = FinanceKit.data(response);
                render();
            }

            @Override
            public void onError(String message) {
                failed = true;
                render();
            }
        });
    }

    private void render() {
        // Guards calls made before the view exists or after the fragment detaches, since callbacks
        // can arrive at either time.
        if (content == null || getContext() == null) return;
        Context c = requireContext();
        content.removeAllViews();

        JSONObject op = full != null ? full : row;
        boolean hide = WorkerScreens.hideAmounts(app);
        double amt = FinanceKit.num(op, "amount");
        FinanceKit.Currency cur = FinanceKit.Currency.of(op, null);
        // Currency chain: the sign from op itself, then row's currency_sign and currency_after,
        // then FinanceKit.currency(); each step is used only when the previous sign is empty.
        if (cur.sign.isEmpty()) cur = new FinanceKit.Currency(FinanceKit.str(row, "currency_sign"),
                row.optBoolean("currency_after"));
        if (cur.sign.isEmpty()) cur = FinanceKit.currency();

        LinearLayout head = Ui.column(c);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        head.setPadding(0, dp(8), 0, dp(14));
        FrameLayout circle = new FrameLayout(c);
        GradientDrawable cb = new GradientDrawable();
        cb.setShape(GradientDrawable.OVAL);
        cb.setColor(Ui.CARD);
        circle.setBackground(cb);
        ImageView icon = new ImageView(c);
        icon.setImageResource(FinanceView.opIcon(op));
        icon.setColorFilter(Ui.TEXT);
        circle.addView(icon, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
        head.addView(circle, new LinearLayout.LayoutParams(dp(60), dp(60)));
        String amount = FinanceKit.money(amt, cur);
        // Zero and positive amounts get a plus and green text, e.g. 150 becomes "+" before the
        // formatted 150. Negative amounts keep their own formatting in plain text, and NaN gets
        // neither.
        if (!Double.isNaN(amt) && amt >= 0) amount = "+" + amount;
        head.addView(Ui.oneLine(c, hide ? "••••" : amount, 34,
                !Double.isNaN(amt) && amt >= 0 ? Ui.GREEN_TEXT : Ui.TEXT, true),
                Ui.margins(-2, -2, 0, dp(12), 0, 0));

        String type = FinanceKit.str(op, "type");
        // The full record may lack a type that the list row had, so row is checked next, then the
        // generic title.
        if (type.isEmpty()) type = FinanceKit.str(row, "type");
        TextView title = Ui.text(c, type.isEmpty() ? getString(R.string.fin_operation) : type, 17, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        head.addView(title, Ui.margins(-2, -2, 0, dp(6), 0, 0));
        String subtitle = FinanceKit.str(op, "subtitle");
        if (!subtitle.isEmpty()) {
            TextView sub = Ui.text(c, subtitle, 14, Ui.GRAY, false);
            sub.setGravity(Gravity.CENTER);
            head.addView(sub, Ui.margins(-2, -2, 0, dp(4), 0, 0));
        }
        content.addView(head);

        LinearLayout details = card();
        long time = TripData.timestamp(op.opt("created_at"));
        // A non-positive timestamp means no usable date, so the date line is left out.
        if (time > 0) {
            line(details, getString(R.string.fin_operation_date),
                    ShiftClock.format(time, DateFormat.getBestDateTimePattern(ShiftClock.locale(), "dMMMMyyyyjmm")));
        }
        // Extra label/value lines come only from full; entries missing either text are skipped.
        JSONArray lines = full == null ? null : full.optJSONArray("data_lines");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject one = lines.optJSONObject(i);
            if (one == null || FinanceKit.str(one, "label").isEmpty() || FinanceKit.str(one, "value").isEmpty()) continue;
            line(details, FinanceKit.str(one, "label"), FinanceKit.str(one, "value"));
        }
        if (!FinanceKit.str(op, "card").isEmpty()) {
            line(details, getString(R.string.fin_operation_card), FinanceKit.str(op, "card"));
        }
        double balance = FinanceKit.num(full, "balance_after");
        if (!Double.isNaN(balance)) {
            line(details, getString(R.string.fin_balance_after), hide ? "••••" : FinanceKit.money(balance, cur));
        }
        String comment = FinanceKit.str(full, "comment");
        if (!comment.isEmpty()) line(details, getString(R.string.fin_operation_comment), comment);
        // The card is already attached to content, so with no lines it is removed; otherwise its
        // last child view is taken off.
        if (details.getChildCount() > 0) details.removeViewAt(details.getChildCount() - 1);
        else content.removeView(details);

        JSONObject order = full == null ? null : full.optJSONObject("order");
        // The order card appears only once full has loaded with an order that carries an id.
        if (order != null && order.has("id")) {
            LinearLayout orderCard = card();
            orderCard.setPadding(dp(14), dp(12), dp(14), dp(12));
            ((LinearLayout.LayoutParams) orderCard.getLayoutParams()).topMargin = dp(12);

            LinearLayout top = Ui.row(c);
            top.addView(Ui.oneLine(c, getString(R.string.fin_order_number, order.optString("id")), 15, Ui.TEXT, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            String status = FinanceKit.str(order, "status_name");
            if (!status.isEmpty()) {
                // Only status 12 gets the green badge; any other status with a name is shown in
                // orange.
                boolean done = order.optInt("status") == 12;
                top.addView(badge(status, Ui.alpha(done ? Ui.GREEN : Ui.ORANGE, 40),
                        done ? Ui.GREEN_TEXT : Ui.ORANGE_TEXT));
            }
            orderCard.addView(top);
            String service = FinanceKit.str(order, "service_name");
            String cls = FinanceKit.str(order, "class_name");
            // Joins the names, e.g. service "A" and class "B" give "A · B"; with only a class, the
            // class alone is shown.
            if (service.isEmpty()) service = cls;
            else if (!cls.isEmpty()) service += " · " + cls;
            if (!service.isEmpty()) {
                orderCard.addView(Ui.oneLine(c, service, 13, Ui.GRAY, false),
                        Ui.margins(-1, -2, 0, dp(4), 0, 0));
            }
            // point draws nothing for an empty address, so a missing from or to just leaves out
            // that row.
            point(orderCard, Ui.GREEN, getString(R.string.fin_order_from), FinanceKit.str(order, "from"));
            point(orderCard, Ui.RED, getString(R.string.fin_order_to), FinanceKit.str(order, "to"));
            double orderAmount = FinanceKit.num(order, "amount");
            if (!Double.isNaN(orderAmount)) {
                LinearLayout money = Ui.row(c);
                money.addView(Ui.oneLine(c, getString(R.string.fin_order_amount), 13, Ui.GRAY, false),
                        new LinearLayout.LayoutParams(0, -2, 1));
                money.addView(Ui.oneLine(c, hide ? "••••" : FinanceKit.money(orderAmount,
                        FinanceKit.Currency.of(order, cur)), 14, Ui.TEXT, true));
                orderCard.addView(money, Ui.margins(-1, -2, 0, dp(10), 0, 0));
            }
        }

        // Tapping the note calls load again, which clears failed and redraws after the new
        // response.
        if (failed) {
            TextView note = hint(getString(R.string.fin_operation_failed) + " " + getString(R.string.fin_retry));
            note.setTextColor(Ui.PURPLE_SOFT);
            note.setOnClickListener(view -> load());
        }
        // The number comes from row, not full, so it shows even before or without a successful
        // load.
        if (row.has("id")) hint(getString(R.string.fin_operation_number, row.optString("id"))).setGravity(Gravity.CENTER);
    }

    /**
     * Values longer than 28 characters stack the label above a wrapping value, e.g. a 30-character
     * value. Shorter values share one line, with the label taking the spare width and the bold
     * value on the right; the value text can be selected either way.
     */
    private void line(LinearLayout parent, String label, String value) {
        LinearLayout right = row(parent, true);
        // Clears whatever background row() gave, so lines sit flat inside the card.
        right.setBackground(null);
        if (value.length() > 28) {
            right.setOrientation(LinearLayout.VERTICAL);
            right.setGravity(Gravity.START);
            right.addView(Ui.oneLine(requireContext(), label, 12.5f, Ui.GRAY, false));
            TextView v = Ui.text(requireContext(), value, 14.5f, Ui.TEXT, false);
            v.setTextIsSelectable(true);
            right.addView(v, Ui.margins(-1, -2, 0, dp(3), 0, 0));
            return;
        }
        right.addView(Ui.oneLine(requireContext(), label, 14, Ui.GRAY, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView v = Ui.oneLine(requireContext(), value, 14.5f, Ui.TEXT, true);
        v.setTextIsSelectable(true);
        right.addView(v);
    }

    /**
     * Adds a coloured dot beside a small label and a value of up to three lines; it adds nothing
     * when the value is empty.
     */
    private void point(LinearLayout parent, int color, String label, String value) {
        if (value.isEmpty()) return;
        Context c = requireContext();
        LinearLayout row = Ui.row(c);
        row.setGravity(Gravity.TOP);
        View dot = new View(c);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        dot.setBackground(circle);
        // The dot is 10 dp square, pushed 4 dp down to line up with the label's text.
        row.addView(dot, Ui.margins(dp(10), dp(10), 0, dp(4), dp(10), 0));
        LinearLayout text = Ui.column(c);
        text.addView(Ui.oneLine(c, label, 11.5f, Ui.GRAY, false));
        TextView v = Ui.text(c, value, 14, Ui.TEXT, false);
        v.setMaxLines(3);
        text.addView(v);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(row, Ui.margins(-1, -2, 0, dp(10), 0, 0));
    }
}
