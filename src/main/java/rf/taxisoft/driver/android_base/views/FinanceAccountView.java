/*
 * Shows one bank account, chosen by the static ACCOUNT_ID, and lets the driver change or delete it
 * through the server. onStart first draws the account from the FinanceKit cache, then reload
 * fetches the server copy and draws again. render rebuilds the whole content from the current JSON
 * on each call. The toggles go through patch, which sends one field and, on success, reloads this
 * account and the shared list. The busy flag allows one change or delete request at a time, and
 * the api exists only between onStart and onStop.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Account detail: a big card, a row of actions (QR, send, copy, details),
 * the "accept payments" and "default" toggles, and delete. Mutating calls
 * also reload the cached account list.
 */
public class FinanceAccountView extends DarkScreen {

    /** Id of the account shown by this screen. */
    static long ACCOUNT_ID;

    private TaxiSoftApp app;
    private ShiftsApi api;

    private JSONObject account;
    private boolean busy;

    @Override
    public String getTitle() {
        // Returns null before the fragment is attached, because getString needs a context; an
        // empty bank name falls back to the generic account title.
        if (!isAdded()) return null;
        String name = FinanceKit.bankName(account);
        return name.isEmpty() ? getString(R.string.fin_account) : name;
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public boolean headerNested() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = TaxiSoftApp.getApp(this);
        return buildRoot(requireContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Seed from the cache, then refresh from the server.
        account = FinanceKit.account(ACCOUNT_ID);
        // A new ShiftsApi is made on each start; onStop closes it and sets it to null, which
        // reload, patch, delete and afterChange check before sending.
        api = new ShiftsApi(app);
        render();
        reload();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (api != null) {
            api.close();
            api = null;
        }
    }

    private void reload() {
        if (api == null) return;
        api.request("GET", "/api/finance/bank-accounts/" + ACCOUNT_ID, null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONObject found = FinanceKit.data(response);
                // A response without an id is ignored, so the cached copy stays on screen (errors
                // are silent too); refreshHeader runs because the bank name shown as the title may
                // have changed.
                if (found.has("id")) {
                    account = found;
                    render();
                    refreshHeader();
                }
            }

            @Override public void onError(String message) {
            }
        });
    }

    private void render() {
        // Nothing is drawn until the content container exists and a context is present; the old
        // views are cleared so repeated calls don't stack rows.
        if (content == null || getContext() == null) return;
        Context context = requireContext();
        content.removeAllViews();
        // If the id is not in the cache, the screen stays empty until reload succeeds.
        if (account == null) return;

        // Big card; tapping it opens the share sheet.
        View card = FinanceKit.bankCard(context, account, FinanceKit.Size.BIG, false, this::share);
        // -1 is MATCH_PARENT, so the card fills the width at a fixed 172dp height.
        content.addView(card, new LinearLayout.LayoutParams(-1, dp(172)));

        // Action row: QR, share, copy, details.
        LinearLayout row = Ui.row(context);
        // The first item gets no left margin and each later one gets 8dp, giving four equal-width
        // items with 8dp gaps.
        row.addView(action(context, R.drawable.oggo_bold_qr, R.string.fin_qr_code, this::share), weight(0));
        row.addView(action(context, R.drawable.oggo_linear_send, R.string.fin_share,
                () -> FinanceKit.send(context, FinanceKit.shareText(account))), weight(8));
        row.addView(action(context, R.drawable.oggo_linear_copy, R.string.fin_copy,
                () -> FinanceKit.copy(context, FinanceKit.str(account, "number"), R.string.fin_copied)), weight(8));
        row.addView(action(context, R.drawable.oggo_linear_edit_square, R.string.fin_details,
                () -> app.getMainNavigationController().showFinanceAccountForm(null, account)), weight(8));
        content.addView(row, Ui.margins(-1, -2, 0, dp(14), 0, 0));

        // A missing is_enabled counts as enabled; a missing is_default counts as not default.
        boolean isDefault = account.optBoolean("is_default");
        boolean isEnabled = account.optBoolean("is_enabled", true);

        // Accept payments.
        LinearLayout toggles = card();
        ((LinearLayout.LayoutParams) toggles.getLayoutParams()).topMargin = dp(16);
        LinearLayout accept = row(toggles, true);
        texts(accept, getString(R.string.fin_accept_payments),
                getString(isEnabled ? R.string.fin_accept_on : R.string.fin_accept_off));
        toggle(accept, isEnabled, (button, checked) -> {
            // While a request runs, the switch is flipped back to its old state and nothing is
            // sent.
            if (busy) {
                button.setChecked(!checked);
                return;
            }
            // The default account may not stop accepting payments, so the switch snaps back on and
            // an alert explains why.
            if (!checked && isDefault) {
                button.setChecked(true);
                alert(getString(R.string.fin_default_disable));
                return;
            }
            // The switch is not redrawn here; the new state arrives through afterChange's reload,
            // or through render in the error path.
            patch("is_enabled", checked);
        });

        // Default for withdrawal (one-way).
        LinearLayout defaults = row(toggles, false);
        texts(defaults, getString(R.string.fin_default_for_withdraw),
                getString(R.string.fin_default_for_withdraw_hint));
        if (isDefault) {
            defaults.addView(badge(getString(R.string.fin_yes),
                    Ui.alpha(Ui.GREEN, 40), Ui.GREEN_TEXT));
        } else {
            TextView action = label(14, Ui.PURPLE_SOFT, true);
            action.setText(R.string.fin_make_default);
            defaults.addView(action);

            // Making an account default needs it enabled and no request running at render time;
            // otherwise the row is dimmed and has no click listener.
            if (isEnabled && !busy) defaults.setOnClickListener(v -> patch("is_default", true));
            else defaults.setAlpha(0.5f);
        }

        // Delete: greyed for the default account.
        LinearLayout deleteCard = card();
        ((LinearLayout.LayoutParams) deleteCard.getLayoutParams()).topMargin = dp(16);
        LinearLayout delete = row(deleteCard, false);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.oggo_linear_delete);
        icon.setColorFilter(Ui.RED_TEXT);
        delete.addView(icon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView caption = label(15.5f, Ui.RED_TEXT, true);
        caption.setText(R.string.fin_delete_account);
        delete.addView(caption, Ui.margins(0, -2, dp(12), 0, 0, 0));

        // The default account cannot be deleted: its row is dimmed, has no listener, and a hint is
        // added below.
        if (isDefault) {
            delete.setAlpha(0.5f);
            hint(getString(R.string.fin_default_hint));
        } else {
            delete.setOnClickListener(v -> confirmDelete());
        }
    }

    private LinearLayout.LayoutParams weight(int leftDp) {
        // Width 0 with weight 1 and WRAP_CONTENT height gives each item an equal share of the row;
        // leftDp is the gap before the item.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = dp(leftDp);
        return params;
    }

    /** One of the equal-width actions under the card. */
    private View action(Context context, int icon, int titleRes, Runnable onClick) {
        // A column with an icon over a one-line caption, with a touch-feedback rounded background;
        // a tap anywhere on the item runs onClick.
        LinearLayout item = Ui.column(context);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(4), dp(12), dp(4), dp(10));
        item.setBackground(Ui.touch(context, rounded(Ui.CARD, 16, true), 16));

        ImageView image = new ImageView(context);
        image.setImageResource(icon);
        image.setColorFilter(Ui.PURPLE_SOFT);
        item.addView(image, new LinearLayout.LayoutParams(dp(22), dp(22)));

        TextView text = Ui.oneLine(context, getString(titleRes), 12, Ui.TEXT, false);
        text.setGravity(Gravity.CENTER);
        item.addView(text, Ui.margins(-1, -2, 0, dp(6), 0, 0));

        item.setOnClickListener(v -> onClick.run());
        return item;
    }

    private void share() {
        FinanceShareSheet.show(app, requireContext(), account);
    }

    private void patch(String field, boolean value) {
        // Ignored after onStop or while another request is in flight; both callbacks clear busy
        // again.
        if (api == null || busy) return;
        busy = true;

        JSONObject body = new JSONObject();
        // put only throws for a null name, and every caller passes a literal field name.
        try {
            body.put(field, value);
        } catch (JSONException ignored) {
        }

        api.request("PATCH", "/api/finance/bank-accounts/" + ACCOUNT_ID, body, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                busy = false;
                afterChange();
            }

            @Override public void onError(String message) {
                busy = false;
                // Redraw so the toggle shows the unchanged value again.
                render();
                alert(FinanceKit.error(app, message));
            }
        });
    }

    private void afterChange() {
        // Refreshes this screen's account and, alongside it, the shared account list, so the list
        // screen behind shows the change; errors on the list request are ignored.
        reload();
        // reload checks api itself; this guard covers the list request.
        if (api == null) return;
        api.request("GET", "/api/finance/bank-accounts", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                FinanceKit.acceptAccounts(response);
            }

            @Override public void onError(String message) {
            }
        });
    }

    private void confirmDelete() {
        // delete runs only from the positive button; cancel just closes the dialog.
        new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                .setMessage(R.string.fin_delete_confirm)
                .setPositiveButton(R.string.fin_remove, (dialog, which) -> delete())
                .setNegativeButton(R.string.drawer_cancel, null)
                .show();
    }

    private void delete() {
        // Same guard as patch: no request after onStop or while one is running.
        if (api == null || busy) return;
        busy = true;

        api.request("DELETE", "/api/finance/bank-accounts/" + ACCOUNT_ID, null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                busy = false;
                // Drop it locally so the list behind reflects the delete at once.
                Iterator<JSONObject> cached = FinanceKit.accounts.iterator();
                while (cached.hasNext()) {
                    if (cached.next().optLong("id") == ACCOUNT_ID) cached.remove();
                }
                back();
            }

            @Override public void onError(String message) {
                busy = false;
                alert(FinanceKit.error(app, message));
            }
        });
    }

    private void alert(String message) {
        // A response that arrives after the fragment is detached shows no dialog.
        if (getContext() == null) return;
        new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                .setTitle(R.string.fin_error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
