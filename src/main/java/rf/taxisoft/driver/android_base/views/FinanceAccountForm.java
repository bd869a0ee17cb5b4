/*
 * Fragment screen that first lists banks fetched from /api/finance/banks. Once a bank is picked,
 * it renders that bank's server-described fields, validates them and saves the account with POST
 * when adding or PATCH when editing. Edit mode comes from the static ACCOUNT, which open() reads
 * only when FinanceLinks.formOpening differs from the last value it applied; that read also
 * reloads the saved field values. Because render() rebuilds every view, keep() copies typed text
 * into values before each rebuild and on stop, and recreated fields are refilled from it. busy
 * blocks a second submit while a request runs and switches the button label.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Форма привязки или правки банковского счёта. Набор полей и правила
 * их проверки приходят с сервера вместе с банком.
 */
public class FinanceAccountForm extends DarkScreen {

    /** Счёт для правки; null — добавление нового. */
    static JSONObject ACCOUNT;

    private final List<JSONObject> banks = new ArrayList<>();
    private final List<JSONObject> currencies = new ArrayList<>();
    /**
     * Views of the current render only, keyed by field "key"; two fields with the same key
     * overwrite each other here.
     */
    private final Map<String, EditText> inputs = new HashMap<>();
    private final Map<String, TextView> notes = new HashMap<>();
    /**
     * Typed text by field key, surviving rebuilds; cleared when the bank changes or a new opening
     * is applied.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * formOpening value already applied by open(); while they match, onStart keeps the current
     * bank, account and typed text.
     */
    private int opening = -1;

    private JSONObject bank;
    private JSONObject account;
    /**
     * Defaults to the first listed currency; stays 0 if none came, and then currency_id is left
     * out of the request.
     */
    private long currencyId;
    private boolean busy;
    /**
     * Set on both success and failure, so this fragment requests the bank list at most once and
     * does not retry after an error.
     */
    private boolean banksLoaded;
    private String bankError;
    private ShiftsApi api;
    private TaxiSoftApp app;

    @Override
    public String getTitle() {
        if (!isAdded()) return null;
        if (account != null) return getString(R.string.fin_edit_title);
        // Edit mode shows the edit title, add mode shows the picked bank's name, and the add title
        // is shown before a bank is picked.
        return bank != null ? FinanceKit.str(bank, "name") : getString(R.string.fin_add);
    }

    @Override
    public boolean headerNested() {
        return true;
    }

    @Override
    public boolean holdsTheme() {
        return bank != null;
    }

    @Override
    public boolean handleBack() {
        // Back is consumed only in add mode with a bank chosen: it returns to the bank list and
        // drops typed text. Returning false leaves other cases to the default back handling.
        if (account != null) return false;
        if (bank == null) return false;
        bank = null;
        values.clear();
        render();
        refreshHeader();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        app = TaxiSoftApp.getApp(this);
        return buildRoot(requireContext());
    }

    private void open() {
        // onStart runs on every return to the screen; this check stops it from resetting state
        // unless a new opening was requested.
        if (opening == FinanceLinks.formOpening) return;
        opening = FinanceLinks.formOpening;
        account = ACCOUNT;
        // In edit mode the bank is taken from the account itself, so the bank list is never shown.
        bank = account != null ? account.optJSONObject("bank") : null;
        values.clear();
        inputs.clear();
        busy = false;
        JSONObject saved = account != null ? account.optJSONObject("fields") : null;
        if (saved == null) return;
        JSONArray names = saved.names();
        // Only string values of the saved fields are preloaded; names() is null for an empty
        // object.
        for (int i = 0; names != null && i < names.length(); i++) {
            Object raw = saved.opt(names.optString(i));
            if (raw instanceof String) values.put(names.optString(i), (String) raw);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        open();
        refreshHeader();
        // A fresh ShiftsApi per start, closed and cleared in onStop; submit treats a null api as
        // stopped.
        api = new ShiftsApi(app);
        render();
        // Edit mode needs no bank list, and a list already loaded or failed is not requested
        // again.
        if (account != null || banksLoaded) return;
        api.request("GET", "/api/finance/banks", null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                banksLoaded = true;
                banks.clear();
                currencies.clear();
                JSONArray list = FinanceKit.list(json);
                for (int i = 0; i < list.length(); i++) {
                    if (list.optJSONObject(i) != null) banks.add(list.optJSONObject(i));
                }
                JSONArray usedCurrencies = FinanceKit.data(json).optJSONArray("currencies");
                for (int i = 0; usedCurrencies != null && i < usedCurrencies.length(); i++) {
                    if (usedCurrencies.optJSONObject(i) != null) currencies.add(usedCurrencies.optJSONObject(i));
                }
                // The first currency becomes the default; this runs only on the single successful
                // load.
                if (!currencies.isEmpty()) currencyId = currencies.get(0).optLong("id");
                render();
            }

            @Override
            public void onError(String message) {
                banksLoaded = true;
                // The error text replaces the list in renderBanks.
                bankError = FinanceKit.error(app, message);
                render();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Captures typed text before the screen stops, so the next render after a restart restores
        // it.
        keep();
        if (api != null) {
            api.close();
            api = null;
        }
    }

    /** Поля пересоздаются при каждой отрисовке, поэтому значения держим отдельно. */
    private void keep() {
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
            values.put(entry.getKey(), entry.getValue().getText().toString());
        }
    }

    private void render() {
        // Does nothing until both the content container and a context exist; state changed by late
        // callbacks is still kept for the next render.
        if (content == null || getContext() == null) return;
        // Must run before inputs.clear(), or text in the fields being removed is lost.
        keep();
        content.removeAllViews();
        inputs.clear();
        notes.clear();
        // Only renderForm shows the footer again, so the bank list has no button.
        footer.setVisibility(View.GONE);
        if (bank == null) renderBanks();
        else renderForm();
    }

    private void renderBanks() {
        Context context = requireContext();
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        if (!banksLoaded) {
            // Placeholder while the bank request is pending.
            hint("…");
            return;
        }
        if (bankError != null) {
            hint(bankError);
            return;
        }
        section(getString(R.string.fin_account_section));
        ((TextView) content.getChildAt(content.getChildCount() - 1)).setSingleLine(false);
        LinearLayout card = card();
        for (int i = 0; i < banks.size(); i++) {
            JSONObject item = banks.get(i);
            // The second argument is true for every row but the last.
            LinearLayout row = row(card, i < banks.size() - 1);
            View logo = FinanceKit.logoView(context, FinanceKit.logoUrl(context, item), 34, true);
            row.addView(logo, new LinearLayout.LayoutParams(dp(34), dp(34)));
            texts(row, FinanceKit.str(item, "name"), null);
            if (item.optBoolean("linked")) {
                ImageView tick = new ImageView(context);
                tick.setImageResource(R.drawable.oggo_linear_check);
                tick.setColorFilter(Ui.GREEN_TEXT);
                row.addView(tick, new LinearLayout.LayoutParams(dp(18), dp(18)));
            }
            chevron(row);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // item is captured per row; clearing values keeps one bank's text out of
                    // another bank's fields.
                    bank = item;
                    values.clear();
                    render();
                    refreshHeader();
                }
            });
        }
        if (banks.isEmpty()) hint(getString(R.string.fin_no_banks));
    }

    private void renderForm() {
        Context context = requireContext();
        JSONArray fields = bank.optJSONArray("fields");
        LinearLayout card = card();
        card.setPadding(dp(14), dp(4), dp(14), dp(4));
        boolean hasAlternatives = false;
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null) continue;
            String key = field.optString("key");
            // A field joins an any-of group when required_any is a non-empty string or an array;
            // then the shared group hint is shown once below the card.
            if (!FinanceKit.str(field, "required_any").isEmpty() || field.optJSONArray("required_any") != null) {
                hasAlternatives = true;
            }
            TextView label = Ui.oneLine(context, FinanceKit.str(field, "label"), 12, Ui.GRAY, false);
            card.addView(label, Ui.margins(-1, -2, 0, dp(10), 0, 0));
            EditText input = new EditText(context);
            input.setBackground(null);
            input.setPadding(0, dp(4), 0, dp(4));
            input.setTextColor(Ui.TEXT);
            input.setHintTextColor(Ui.GRAY);
            input.setTextSize(16);
            input.setHint(FinanceKit.str(field, "placeholder"));
            input.setSingleLine(true);
            // Since | binds tighter than ?:, number fields get TYPE_CLASS_NUMBER alone, and other
            // fields get text class plus the visible-password and no-suggestions flags.
            int type = "number".equals(field.optString("type"))
                    ? InputType.TYPE_CLASS_NUMBER
                    : InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            if ("iban".equals(field.optString("validate"))) type = type | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            input.setInputType(type);
            String kept = values.get(key);
            // Restores text kept from the previous render or loaded from the saved account.
            if (kept != null) input.setText(kept);
            card.addView(input, new LinearLayout.LayoutParams(-1, -2));
            // Подсказка и ошибка выводятся в одном месте, под полем.
            TextView note = Ui.text(context, FinanceKit.str(field, "hint"), 11.5f, Ui.GRAY, false);
            // Hidden when the field has no hint; showErrors can reveal it later with an error.
            note.setVisibility(note.getText().length() == 0 ? View.GONE : View.VISIBLE);
            card.addView(note, Ui.margins(-1, -2, 0, 0, 0, dp(8)));
            View line = new View(context);
            line.setBackgroundColor(Ui.LINE);
            card.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f))));
            inputs.put(key, input);
            notes.put(key, note);
        }
        if (hasAlternatives) hint(getString(R.string.fin_group_hint));
        // The picker appears only when adding with more than one currency; with exactly one,
        // currencyId already holds it.
        if (account == null && currencies.size() > 1) {
            section(getString(R.string.fin_currency));
            LinearLayout pick = Ui.row(context);
            pick.setPadding(dp(3), dp(3), dp(3), dp(3));
            pick.setBackground(Ui.shape(context, Ui.CARD2, 12));
            for (final JSONObject currency : currencies) {
                final long id = currency.optLong("id");
                boolean on = id == currencyId;
                TextView item = Ui.oneLine(context, FinanceKit.str(currency, "code"), 14, on ? Ui.ON_ACCENT : Ui.TEXT, true);
                item.setGravity(Gravity.CENTER);
                item.setBackground(on ? Ui.shape(context, Ui.PURPLE, 10) : null);
                item.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // render() calls keep() first, so switching currency keeps the typed text.
                        currencyId = id;
                        render();
                    }
                });
                pick.addView(item, new LinearLayout.LayoutParams(0, dp(36), 1));
            }
            content.addView(pick, new LinearLayout.LayoutParams(-1, -2));
        }
        // Label is the saving text while busy, otherwise add or save by mode; submit ignores taps
        // while busy.
        setFooter(primaryButton(
                getString(busy ? R.string.fin_saving : account == null ? R.string.fin_add_account : R.string.fin_save),
                this::submit));
    }

    /** Проверяет поля по правилам из описания банка; ключ поля — текст ошибки. */
    private Map<String, String> validate() {
        Map<String, String> errors = new HashMap<>();
        JSONArray fields = bank.optJSONArray("fields");
        Map<String, List<String>> groups = new HashMap<>();
        Map<String, Boolean> filled = new HashMap<>();
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null) continue;
            String key = field.optString("key");
            // Trimmed text of the field's input, or "" when none was rendered.
            String value = text(key);
            if (field.optJSONArray("required_any") != null || !FinanceKit.str(field, "required_any").isEmpty()) {
                JSONArray anyList = field.optJSONArray("required_any");
                String groupId = FinanceKit.str(field, "required_any");
                if (anyList != null) {
                    // An array lists the group's keys, with or without this field's own key, so
                    // the sorted set of both is the same for every member.
                    TreeSet<String> members = new TreeSet<>();
                    members.add(key);
                    for (int k = 0; k < anyList.length(); k++) members.add(anyList.optString(k));
                    // Example: field a lists ["b"] and field b lists ["a", "b"]; both build the
                    // set {a, b}, so both get groupId "[a, b]".
                    groupId = members.toString();
                }
                if (!groups.containsKey(groupId)) groups.put(groupId, new ArrayList<String>());
                groups.get(groupId).add(key);
                // A group is satisfied as soon as any member has non-empty text.
                if (!value.isEmpty()) filled.put(groupId, true);
            } else if (field.optBoolean("required") && value.isEmpty()) {
                errors.put(key, getString(R.string.fin_required));
            }
            String pattern = FinanceKit.str(field, "pattern");
            if (!value.isEmpty() && !pattern.isEmpty()) {
                boolean ok;
                // Неверный шаблон считается несовпадением.
                try {
                    // find() accepts a match anywhere in the value, so only anchored patterns
                    // check the whole value.
                    ok = Pattern.compile(pattern).matcher(value).find();
                } catch (RuntimeException e) {
                    ok = false;
                }
                if (!ok) {
                    // The field's hint doubles as its format error, with a generic text when the
                    // hint is empty.
                    errors.put(key, FinanceKit.str(field, "hint").isEmpty()
                            ? getString(R.string.fin_invalid) : FinanceKit.str(field, "hint"));
                }
            }
        }
        for (Map.Entry<String, List<String>> entry : groups.entrySet()) {
            if (filled.containsKey(entry.getKey())) continue;
            // Every member of a group with no filled field gets the any-of error.
            for (String key : entry.getValue()) errors.put(key, getString(R.string.fin_required_any));
        }
        return errors;
    }

    private String text(String key) {
        EditText input = inputs.get(key);
        // An absent input reads as empty, so it fails a required check.
        return input == null ? "" : input.getText().toString().trim();
    }

    /** Показывает ошибку под полем, а без ошибки — его подсказку. */
    private void showErrors(Map<String, String> errors) {
        JSONArray fields = bank.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null) continue;
            String key = field.optString("key");
            TextView note = notes.get(key);
            if (note == null) continue;
            String error = errors.get(key);
            // Fields without an error go back to their hint in gray, clearing errors from an
            // earlier submit.
            note.setText(error != null ? error : FinanceKit.str(field, "hint"));
            note.setTextColor(error != null ? Ui.RED_TEXT : Ui.GRAY);
            note.setVisibility(note.getText().length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void submit() {
        // Ignored while a request runs or after onStop has cleared api.
        if (busy || api == null) return;
        Map<String, String> errors = validate();
        showErrors(errors);
        // Nothing is sent while any error remains, and the errors are already shown under their
        // fields.
        if (!errors.isEmpty()) return;
        JSONObject body = new JSONObject();
        JSONObject fields = new JSONObject();
        try {
            for (String key : inputs.keySet()) {
                String value = text(key);
                // Only non-empty trimmed values are sent; a cleared field is omitted from fields,
                // also in PATCH.
                if (!value.isEmpty()) fields.put(key, value);
            }
            body.put("fields", fields);
            // bank_id and currency_id go only with a new account; an edit sends just the fields.
            if (account == null) {
                body.put("bank_id", bank.optLong("id"));
                if (currencyId > 0) body.put("currency_id", currencyId);
            }
        } catch (JSONException ignored) {}
        busy = true;
        keep();
        // Rebuilds with the saving label; typed text survives through values.
        render();
        String method = account == null ? "POST" : "PATCH";
        String path = account == null ? "/api/finance/bank-accounts"
                : "/api/finance/bank-accounts/" + account.optLong("id");
        api.request(method, path, body, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                busy = false;
                JSONObject saved = FinanceKit.data(json);
                // A new account is appended to FinanceKit.accounts only if the response carries an
                // id; edits leave that list unchanged here.
                if (account == null && saved.has("id")) FinanceKit.accounts.add(saved);
                back();
            }

            @Override
            public void onError(String message) {
                busy = false;
                // Re-render restores the normal button label after busy is cleared.
                render();
                // If the fragment is detached, the error is dropped without a dialog.
                if (getContext() == null) return;
                new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                        .setTitle(R.string.fin_error_title)
                        .setMessage(FinanceKit.error(app, message))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
