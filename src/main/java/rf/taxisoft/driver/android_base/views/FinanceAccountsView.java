/*
 * Lists the driver's bank accounts from the FinanceKit cache as a grid of cards, two per row,
 * followed by an add-account row. onStart draws the cached list at once, then fetches the list
 * from the server, stores it with FinanceKit.acceptAccounts and draws again; on error the cached
 * list stays. Tapping a card opens that account by id. The header action and the add row both open
 * the empty account form. The ShiftsApi lives only between onStart and onStop.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Bank-account list: a 2-column grid of cards, then "Add account". Tapping a
 * card opens that account. The list is cached in FinanceKit and refreshed on
 * start.
 */
public class FinanceAccountsView extends DarkScreen {

    private TaxiSoftApp app;
    private ShiftsApi api;

    @Override
    public String getTitle() {
        // Null before attachment, because getString needs a context.
        return isAdded() ? getString(R.string.fin_accounts_cards) : null;
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = TaxiSoftApp.getApp(this);
        return buildRoot(requireContext());
    }

    @Override
    public ScreenHeader.Action headerAction() {
        // The label is empty when not attached.
        return new ScreenHeader.Action(R.drawable.oggo_linear_plus,
                isAdded() ? getString(R.string.fin_add) : "",
                () -> app.getMainNavigationController().showFinanceAccountForm(null, null));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache is drawn before the request so the screen is not blank while loading.
        render();

        api = new ShiftsApi(app);
        api.request("GET", "/api/finance/bank-accounts", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                FinanceKit.acceptAccounts(response);
                render();
            }

            @Override public void onError(String message) {
                // Keep showing the cached list.
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (api != null) {
            api.close();
            api = null;
        }
    }

    private void render() {
        // Skips drawing until content and a context exist, and clears old views so each call
        // rebuilds from the current cache.
        if (content == null || getContext() == null) return;
        Context context = requireContext();
        content.removeAllViews();

        // With no accounts, the section title, grid and hint are skipped and only the add card is
        // shown.
        if (!FinanceKit.accounts.isEmpty()) {
            section(getString(R.string.fin_for_withdrawal));

            // Two cards per row.
            LinearLayout grid = null;
            for (int i = 0; i < FinanceKit.accounts.size(); i++) {
                JSONObject account = FinanceKit.accounts.get(i);

                // Each even index starts a new row; with 5 accounts, rows start at indices 0, 2
                // and 4, and only the first row has no top margin.
                if (i % 2 == 0) {
                    grid = Ui.row(context);
                    content.addView(grid, Ui.margins(-1, -2, 0, i == 0 ? 0 : dp(8), 0, 0));
                }

                // The id is copied to a local so each click listener opens the account its card
                // was built for.
                long id = account.optLong("id");

                // The default card is drawn taller; cards are centered vertically in their row.
                View card = FinanceKit.bankCard(context, account, FinanceKit.Size.GRID,
                        account.optBoolean("is_default"), null);
                card.setOnClickListener(v -> app.getMainNavigationController().showFinanceAccount(id));

                // Both cards in a row have weight 1 and share the width equally; the default card
                // is 103dp tall instead of 96dp.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        dp(account.optBoolean("is_default") ? 103 : 96), 1);
                if (i % 2 == 1) params.leftMargin = dp(8);
                params.gravity = Gravity.CENTER_VERTICAL;
                grid.addView(card, params);
            }

            // Pad an odd last row with an empty slot.
            if (FinanceKit.accounts.size() % 2 == 1 && grid != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(96), 1);
                params.leftMargin = dp(8);
                grid.addView(new View(context), params);
            }

            hint(getString(R.string.fin_grid_hint));
        }

        LinearLayout card = card();
        ((LinearLayout.LayoutParams) card.getLayoutParams()).topMargin = dp(16);

        LinearLayout add = row(card, false);

        // Round "add" mark.
        FrameLayout mark = new FrameLayout(context);
        // An oval in the second card color behind the plus icon.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Ui.CARD2);
        mark.setBackground(circle);

        ImageView plus = new ImageView(context);
        plus.setImageResource(R.drawable.oggo_linear_plus);
        plus.setColorFilter(Ui.PURPLE_SOFT);
        mark.addView(plus, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));

        add.addView(mark, new LinearLayout.LayoutParams(dp(34), dp(34)));

        texts(add, getString(R.string.fin_add), getString(R.string.fin_add_hint));

        chevron(add);
        // Opens the same empty form as the header action.
        add.setOnClickListener(v -> app.getMainNavigationController().showFinanceAccountForm(null, null));
    }
}
