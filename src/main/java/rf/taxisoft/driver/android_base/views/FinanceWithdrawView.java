/*
 * Runs the withdrawal screen: it fetches withdrawal options, lets the user type an amount and pick
 * a destination, and posts the withdrawal. onStart opens a ShiftsApi, renders a spinner and calls
 * load(); the options response goes through accept(), which stores the options and destinations
 * and calls render(). render() rebuilds the whole content and footer, while renderSummary()
 * refreshes only what depends on the typed amount, selection, error and busy flag, so typing never
 * recreates the amount field. submit() checks the minimum and the funds locally before posting,
 * and the server's error codes feed the same error field.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

public class FinanceWithdrawView extends DarkScreen {
    private TaxiSoftApp app;
    private ShiftsApi api;
    private JSONObject options;
    /**
     * Never null: accept() swaps in an empty array when the response has no "destinations".
     */
    private JSONArray destinations = new JSONArray();
    /**
     * Index into destinations. Taps on a destination item set it, and accept() resets it to 0 when
     * a reload returns fewer entries.
     */
    private int selected;
    private EditText amount;
    private LinearLayout summaryBox;
    /**
     * Copy of the typed text for when the amount field is absent or about to be replaced. It is
     * saved in onStop and at the start of render(), and restored into each new EditText.
     */
    private String amountText = "";
    /**
     * When set, renderSummary shows this text in place of the "available" caption. Each edit and
     * each destination change clears it.
     */
    private String error;
    /**
     * True while the withdrawal POST is pending. It blocks submit() and keeps the button dimmed.
     */
    private boolean busy;

    @Override
    public String getTitle() {
        return isAdded() ? getString(R.string.fin_withdraw_title) : null;
    }

    @Override
    public boolean headerNested() {
        return true;
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // app is kept because the options error path and the "add account" links need it.
        app = TaxiSoftApp.getApp(this);
        return buildRoot(requireContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh client on each start. onStop closes it and sets it to null, so load() and
        // submit() do nothing while the screen is stopped.
        api = new ShiftsApi(app);
        // Before the first load, options is null and this shows the spinner. On a restart it shows
        // the options kept from the last load until the new request returns.
        render();
        load();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the typed text so that render() can restore it after the restart.
        if (amount != null) amountText = amount.getText().toString();
        if (api != null) {
            api.close();
            api = null;
        }
    }

    private void load() {
        if (api == null) return;
        // Bank accounts are fetched only while FinanceKit reports them unloaded. Success
        // re-renders, so bank_account destinations that FinanceKit.account can now resolve are
        // drawn as bank cards instead of payroll() tiles.
        if (!FinanceKit.accountsLoaded) {
            api.request("GET", "/api/finance/bank-accounts", null, new ShiftsApi.Callback() {
                @Override
                public void onSuccess(JSONObject data) {
                    FinanceKit.acceptAccounts(data);
                    render();
                }

                @Override
                public void onError(String message) {
                }
            });
        }
        api.request("GET", "/api/finance/withdrawals/options", null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                accept(FinanceKit.data(data));
            }

            @Override
            public void onError(String message) {
                // A failed options request still leaves the spinner. It builds disabled options
                // whose blocked_reason carries the error text, so render() shows the unavailable
                // card.
                JSONObject fallback = new JSONObject();
                try {
                    fallback.put("enabled", false).put("blocked_reason", FinanceKit.error(app, message));
                } catch (JSONException ignored) {
                }
                accept(fallback);
            }
        });
    }

    private void accept(JSONObject data) {
        options = data;
        destinations = data.optJSONArray("destinations");
        if (destinations == null) destinations = new JSONArray();
        // E.g. with item 2 selected, a reload returning two destinations moves the selection back
        // to 0.
        if (selected >= destinations.length()) selected = 0;
        render();
    }

    private boolean enabled() {
        return options != null && options.optBoolean("enabled");
    }

    private FinanceKit.Currency cur() {
        return FinanceKit.Currency.of(options, FinanceKit.currency());
    }

    private String money(double value) {
        return FinanceKit.money(value, cur());
    }

    private JSONObject dest() {
        if (destinations.length() == 0) return null;
        // Returns null when the list is empty or the selected entry is not a JSON object.
        return destinations.optJSONObject(selected);
    }

    private double fee() {
        JSONObject destination = dest();
        if (destination == null) return 0;
        // A missing fee counts as 0, and a negative one is clamped to 0.
        return Math.max(0, destination.optDouble("fee", 0));
    }

    private double available() {
        return options == null ? 0 : options.optDouble("available", 0);
    }

    // Largest amount that still leaves room for the fee, rounded down to cents.
    private double max() {
        // E.g. available 1000.50 and fee 15.257 leave 985.243; times 100 that is 98524.3, which
        // floors to 98524, so the result is 985.24. A fee larger than the balance gives 0.
        return Math.floor(Math.max(0, available() - fee()) * 100) / 100d;
    }

    private double value() {
        // Uses the live field when it exists, otherwise the saved text.
        String raw = amount == null ? amountText : amount.getText().toString();
        try {
            // Spaces are stripped and a comma counts as the decimal point, so "1 250,5" reads as
            // 1250.5. Empty or unparsable text yields 0.
            return Double.parseDouble(raw.replace(" ", "").replace(',', '.'));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void render() {
        // Does nothing until the base screen has built content and the fragment is attached.
        if (content == null || getContext() == null) return;
        Context context = requireContext();
        // Saves the text before the EditText below replaces the old one.
        if (amount != null) amountText = amount.getText().toString();
        content.removeAllViews();
        footer.setVisibility(View.GONE);
        // While options is null the screen shows only the spinner, with no amount field and the
        // footer hidden.
        if (options == null) {
            ProgressBar spinner = new ProgressBar(context);
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(36), dp(36));
            spinnerParams.gravity = Gravity.CENTER_HORIZONTAL;
            spinnerParams.topMargin = dp(60);
            content.addView(spinner, spinnerParams);
            return;
        }
        // When withdrawals are disabled, the reason card is shown first and its description may
        // use up to four lines.
        if (!enabled()) {
            LinearLayout card = row(card(), false);
            tile(card, R.drawable.oggo_linear_danger_circle, Ui.ORANGE);
            ((TextView) texts(card, getString(R.string.fin_withdraw_unavailable), blocked()).getChildAt(1))
                    .setMaxLines(4);
        }
        LinearLayout amountLayout = Ui.column(context);
        amountLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        amountLayout.setPadding(0, dp(18), 0, dp(6));
        LinearLayout valueRow = Ui.row(context);
        valueRow.setGravity(Gravity.CENTER);
        amount = new EditText(context);
        amount.setBackground(null);
        amount.setTextSize(42);
        amount.setTypeface(Typeface.DEFAULT_BOLD);
        amount.setTextColor(Ui.TEXT);
        amount.setHintTextColor(Ui.GRAY);
        amount.setHint("0");
        amount.setGravity(Gravity.END);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setText(amountText);
        amount.setSelection(amount.getText().length());
        // The field stays visible but cannot be edited while withdrawals are disabled.
        amount.setEnabled(enabled());
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable value) {
                // Refreshes only the summary, because render() would recreate this EditText in the
                // middle of typing.
                error = null;
                renderSummary();
            }
        });
        valueRow.addView(amount, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!cur().sign.isEmpty()) {
            TextView sign = Ui.oneLine(context, cur().sign, 30, Ui.GRAY, true);
            LinearLayout.LayoutParams signParams = Ui.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(6), 0, 0, 0);
            valueRow.addView(sign, signParams);
        }
        amountLayout.addView(valueRow);
        // A new box is made on every render; renderSummary fills it.
        summaryBox = Ui.column(context);
        amountLayout.addView(summaryBox, new LinearLayout.LayoutParams(-1, -2));
        content.addView(amountLayout);
        LinearLayout destinationCard = card();
        destinationCard.setPadding(dp(14), dp(12), dp(14), dp(14));
        ((LinearLayout.LayoutParams) destinationCard.getLayoutParams()).topMargin = dp(12);
        LinearLayout destinationHeader = Ui.row(context);
        destinationHeader.addView(Ui.oneLine(context, getString(R.string.fin_destination), 15, Ui.TEXT, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView add = Ui.oneLine(context, getString(R.string.fin_add_short), 14, Ui.PURPLE_SOFT, true);
        add.setOnClickListener(view -> app.getMainNavigationController().showFinanceAccountForm(null, null));
        destinationHeader.addView(add);
        LinearLayout.LayoutParams headerParams = Ui.margins(-1, -2, 0, 0, 0, dp(10));
        destinationCard.addView(destinationHeader, headerParams);
        // With no destinations, a tappable placeholder opens the account form in place of the
        // strip.
        if (destinations.length() == 0) {
            TextView empty = Ui.text(context, getString(R.string.fin_add_to_withdraw), 14, Ui.TEXT, true);
            empty.setGravity(Gravity.CENTER);
            empty.setBackground(Ui.touch(context, Ui.shape(context, Ui.CARD2, 14), 14));
            empty.setOnClickListener(view -> app.getMainNavigationController().showFinanceAccountForm(null, null));
            destinationCard.addView(empty, new LinearLayout.LayoutParams(-1, dp(72)));
        } else {
            LinearLayout destinationRow = Ui.row(context);
            for (int i = 0; i < destinations.length(); i++) {
                JSONObject destination = destinations.optJSONObject(i);
                if (destination == null) continue;
                // Only bank_account entries that FinanceKit resolves to a known account are drawn
                // as bank cards. Every other entry, including an unresolved account, is drawn by
                // payroll().
                JSONObject account = "bank_account".equals(destination.optString("type"))
                        ? FinanceKit.account(destination.optLong("id"))
                        : null;
                View item = account != null
                        ? FinanceKit.bankCard(context, account, FinanceKit.Size.STRIP, i == selected, null)
                        : payroll(context, destination, i == selected);
                final int index = i;
                item.setOnClickListener(view -> {
                    selected = index;
                    error = null;
                    // A full render is needed because item sizes, the fee line and the totals all
                    // depend on the selection.
                    render();
                });
                // The selected item is 7 dp larger in each direction, matching payroll()'s 3.5 dp
                // inset on both sides that makes room for its border.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        dp(i == selected ? 143 : 136),
                        dp(i == selected ? 103 : 96));
                params.rightMargin = dp(8);
                params.gravity = Gravity.CENTER_VERTICAL;
                destinationRow.addView(item, params);
            }
            destinationCard.addView(FinanceView.hscroll(context, destinationRow));
            JSONObject destination = dest();
            if (destination != null) {
                // E.g. fee 15 with eta_hours 2.6 gives the fee text plus " · " and an ETA of 3,
                // since Math.round(2.6) is 3.
                String fee = fee() > 0 ? getString(R.string.fin_fee, money(fee())) : getString(R.string.fin_no_fee);
                if (destination.optDouble("eta_hours", 0.0) > 0) {
                    fee += " \u00b7 " + getString(R.string.fin_eta, Math.round(destination.optDouble("eta_hours")));
                }
                destinationCard.addView(Ui.oneLine(context, fee, 12.5f, Ui.GRAY, false),
                        Ui.margins(-1, -2, 0, dp(10), 0, 0));
            }
        }
        // Filled by renderSummary(), which finds it by tag.
        LinearLayout totals = card();
        ((LinearLayout.LayoutParams) totals.getLayoutParams()).topMargin = dp(12);
        // renderSummary finds this card by the "totals" tag.
        totals.setTag("totals");
        // The footer button is created after this call, so it computes its own label and alpha
        // with the same rule renderSummary uses.
        renderSummary();
        hint(getString(R.string.fin_withdraw_hint)).setGravity(Gravity.CENTER);
        if (enabled()) {
            double sum = value();
            // A dimmed button is still wired to submit(), which checks the same conditions again
            // and returns quietly.
            boolean active = dest() != null && sum > 0 && !busy;
            TextView button = primaryButton(getString(R.string.fin_withdraw) + (sum > 0 ? " " + money(sum) : ""), this::submit);
            if (!active) button.setAlpha(0.5f);
            button.setTag("button");
            setFooter(button);
        } else {
            TextView disabled = label(16, Ui.GRAY, true);
            disabled.setText(R.string.fin_withdraw);
            disabled.setGravity(Gravity.CENTER);
            disabled.setBackground(rounded(Ui.CARD2, 14, false));
            // Tapping the disabled footer explains why withdrawals are unavailable.
            disabled.setOnClickListener(view -> alert(getString(R.string.fin_withdraw_unavailable), blocked()));
            setFooter(disabled);
        }
    }

    private String blocked() {
        // With no options loaded, the reason is empty and blockedText decides what to show.
        String reason = options == null ? "" : FinanceKit.str(options, "blocked_reason");
        return FinanceKit.blockedText(requireContext(), reason);
    }

    private View payroll(Context context, JSONObject source, boolean selectedCard) {
        FrameLayout frame = new FrameLayout(context);
        // The selected tile gets a 3.5 dp inset and a 2.5 dp purple border with an 18-radius
        // outline.
        int inset = dp(selectedCard ? 3.5f : 0);
        frame.setPadding(inset, inset, inset, inset);
        if (selectedCard) {
            GradientDrawable border = Ui.shape(context, Color.TRANSPARENT, 18);
            border.setStroke(dp(2.5f), Ui.PURPLE);
            frame.setBackground(border);
        }
        LinearLayout card = Ui.column(context);
        card.setPadding(dp(11), dp(11), dp(11), dp(11));
        card.setBackground(Ui.shape(context, -14013906, 14));
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.oggo_linear_work);
        icon.setColorFilter(Color.WHITE);
        card.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
        String title = FinanceKit.str(source, "title");
        // Falls back to the generic payroll label when the destination has no title.
        TextView label = Ui.text(context, title.isEmpty() ? getString(R.string.fin_payroll) : title, 13, Color.WHITE, true);
        label.setMaxLines(2);
        LinearLayout.LayoutParams labelParams = Ui.margins(-1, -2, 0, dp(14), 0, 0);
        card.addView(label, labelParams);
        frame.addView(card, new FrameLayout.LayoutParams(-1, -1));
        return frame;
    }

    private void renderSummary() {
        Context context = getContext();
        // Skipped before render() has built summaryBox and after detach.
        if (context == null || summaryBox == null) return;
        summaryBox.removeAllViews();
        double sum = value();
        if (error != null) {
            TextView text = Ui.text(context, error, 13, Ui.RED_TEXT, false);
            text.setGravity(Gravity.CENTER);
            summaryBox.addView(text, new LinearLayout.LayoutParams(-1, -2));
        } else {
            JSONObject destination = dest();
            String captionText = getString(R.string.fin_available) + " " + money(available());
            // The minimum hint appears only when min_amount exceeds 1, so a minimum of exactly 1
            // is not mentioned.
            if (destination != null && destination.optDouble("min_amount", 0.0) > 1) {
                captionText += " \u00b7 " + getString(R.string.fin_min_hint, money(destination.optDouble("min_amount")));
            }
            TextView caption = Ui.text(context, captionText, 13, Ui.GRAY, false);
            caption.setGravity(Gravity.CENTER);
            summaryBox.addView(caption, new LinearLayout.LayoutParams(-1, -2));
        }
        if (enabled()) {
            LinearLayout actions = Ui.row(context);
            actions.setGravity(Gravity.CENTER);
            // E.g. a max of 985.25 halves to 492.625, which floors to 492.62.
            actions.addView(chip(context, "50%", Math.floor(max() / 2.0 * 100) / 100.0, sum));
            actions.addView(chip(context, getString(R.string.fin_all), max(), sum));
            summaryBox.addView(actions, Ui.margins(-1, -2, 0, dp(10), 0, 0));
        }
        // The totals card is absent while the spinner is shown, so this lookup finds nothing then.
        LinearLayout totals = content.findViewWithTag("totals");
        if (totals != null) {
            totals.removeAllViews();
            JSONObject destination = dest();
            totalRow(totals, getString(R.string.fin_fee_row), fee() > 0 ? money(fee()) : getString(R.string.fin_no_fee), null, true);
            // The fee is added only once an amount is entered: 100 with a fee of 15 shows 115, and
            // an empty field shows 0.
            totalRow(totals, getString(R.string.fin_debited), money((sum > 0 ? fee() : 0) + sum), null, true);
            JSONObject damage = options == null ? null : options.optJSONObject("rental_damage");
            // The damage-hold row appears only while some damage is still to be withheld. It shows
            // the rounded percent and the remaining sum.
            if (damage != null && damage.optDouble("remaining", 0.0) > 0) {
                totalRow(totals, getString(R.string.fin_damage_hold),
                        Math.round(damage.optDouble("percent")) + "%",
                        getString(R.string.fin_damage_left, money(damage.optDouble("remaining"))),
                        true);
            }
            double eta = destination == null ? 0 : destination.optDouble("eta_hours", 0.0);
            totalRow(totals, getString(R.string.fin_when_arrives),
                    eta > 0 ? getString(R.string.fin_eta, Math.round(eta)) : getString(R.string.fin_after_confirm),
                    null, false);
        }
        // Updates the existing footer button in place, because render() is not called on every
        // keystroke.
        View button = footer.findViewWithTag("button");
        if (button instanceof TextView && enabled()) {
            ((TextView) button).setText(getString(R.string.fin_withdraw) + (sum > 0 ? " " + money(sum) : ""));
            button.setAlpha(dest() != null && sum > 0 && !busy ? 1f : 0.5f);
        }
    }

    private TextView chip(Context context, String caption, double value, double current) {
        // A chip lights up when the amount is within half a cent of its value. A zero value never
        // lights up, so both chips stay plain when max() is 0.
        boolean selectedChip = value > 0 && Math.abs(current - value) < 0.005;
        TextView chip = Ui.oneLine(context, caption, 13, selectedChip ? Ui.ON_ACCENT : Ui.TEXT, true);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(16), 0, dp(16), 0);
        chip.setBackground(Ui.touch(context, Ui.shape(context, selectedChip ? Ui.PURPLE : Ui.CARD, 16), 16));
        chip.setOnClickListener(view -> {
            if (amount == null) return;
            // Whole numbers are written without decimals (985.0 becomes "985"). Others use two
            // decimals with a dot, which value() reads back. Setting the text fires the watcher,
            // and the watcher refreshes the summary.
            String text = value == Math.floor(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.2f", value);
            amount.setText(text);
            amount.setSelection(text.length());
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(32));
        params.leftMargin = dp(4);
        params.rightMargin = dp(4);
        chip.setLayoutParams(params);
        return chip;
    }

    private void totalRow(LinearLayout parent, String title, String caption, String note, boolean first) {
        LinearLayout row = row(parent, first);
        row.setMinimumHeight(dp(48));
        row.setBackground(null);
        texts(row, title, note);
        value(row, caption).setTextColor(Ui.TEXT);
    }

    private void submit() {
        // Ignores repeat taps while a request is pending, and any tap after onStop has dropped the
        // client.
        if (busy || api == null) return;
        JSONObject destination = dest();
        if (destination == null) return;
        double sum = value();
        // A missing destination or a zero amount returns quietly, matching the dimmed button.
        if (sum <= 0) return;
        double min = destination.optDouble("min_amount", 0.0);
        // E.g. a minimum of 500 with 300 typed shows the below-minimum error and sends nothing.
        if (sum < min) {
            error = getString(R.string.fin_below_min, money(min));
            renderSummary();
            return;
        }
        // The 0.0001 margin absorbs floating-point error: available 115 with amount 100 and fee 15
        // passes. The error message offers max() as the largest amount allowed.
        if (sum + fee() > available() + 0.0001) {
            error = getString(R.string.fin_no_funds, money(max()));
            renderSummary();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            JSONObject targetData = new JSONObject().put("type", destination.optString("type"));
            // The id is sent only when the destination has a non-null one.
            if (destination.has("id") && !destination.isNull("id"))
                targetData.put("id", destination.optLong("id"));
            body.put("amount", sum).put("destination", targetData);
        } catch (JSONException ignored) {
        }
        // busy is set before the summary refresh so the button dims at once.
        busy = true;
        renderSummary();
        api.request("POST", "/api/finance/withdrawals", body, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                busy = false;
                // Clearing the live field also fires the watcher, which refreshes the summary.
                amountText = "";
                if (amount != null) amount.setText("");
                JSONObject target = FinanceKit.data(data);
                JSONObject withheld = target.optJSONObject("withheld");
                String message = getString(R.string.fin_withdraw_done_text);
                if (withheld != null && withheld.optDouble("amount", 0.0) > 0) {
                    message += "\n" + getString(R.string.fin_withheld_text,
                            money(withheld.optDouble("amount")));
                }
                // State is reset even when detached, but the dialog needs a context. It cannot be
                // dismissed except by its button, which leaves the screen.
                if (getContext() == null) return;
                new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                        .setTitle(R.string.fin_withdraw_done)
                        .setMessage(message)
                        .setPositiveButton(R.string.fin_got_it, (dialog, which) -> back())
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void onError(String message) {
                busy = false;
                String code = FinanceKit.code(message);
                if ("WITHDRAWAL_BELOW_MIN".equals(code)) {
                    // Uses the min_amount of the destination captured at submit time, even if the
                    // selection has changed since.
                    error = getString(R.string.fin_below_min, money(destination.optDouble("min_amount", 0.0)));
                    renderSummary();
                    return;
                }
                if ("WITHDRAWAL_NO_FUNDS".equals(code)) {
                    // The message quotes max() from the current options. load() then fetches fresh
                    // options, and the resulting render() keeps this error because new text is set
                    // before the watcher is attached.
                    error = getString(R.string.fin_no_funds, money(max()));
                    load();
                    return;
                }
                // Any other failure refreshes the summary to undim the button, then shows the
                // server's error in a dialog.
                renderSummary();
                alert(getString(R.string.fin_error_title), FinanceKit.error(app, message));
            }
        });
    }

    private void alert(String title, String message) {
        // Skipped when the fragment is no longer attached.
        if (getContext() == null) return;
        new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
