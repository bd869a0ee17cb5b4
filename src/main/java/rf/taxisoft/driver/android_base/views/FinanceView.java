/*
 * Builds the driver's finance screen as a fragment. On start it opens a ShiftsApi client and sends
 * independent GET requests for the summary, bank accounts, weekly report, payouts and the first
 * page of transactions. Each response stores its data, either in FinanceKit static fields or in
 * this class's fields, and rebuilds only the sections that read it. The screen is six vertical
 * boxes appended to the parent's content in a fixed order, and each render method clears its box
 * and rebuilds it from scratch. Transactions are paged by offset as the user scrolls, and a
 * generation counter discards responses that belong to an earlier filter.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.TripData;

public class FinanceView extends DarkScreen {

    /**
     * Page size for transaction requests. A response with fewer rows ends paging: with 30 and then
     * 12 rows, finished is set after the second page. A last page of exactly 30 rows needs one
     * more request that returns 0 rows.
     */
    private static final int PAGE = 30;
    // R.string.fin_filter_all / income / charges / cashback — in the same order as FILTER_TITLES.
    private static final int[][] FILTERS = {
            {},
            {1, 3, 4, 5, 8, 14, 15},
            {2, 6, 9, 10, 11, 12, 13},
            {8},
    };
    /**
     * Indexed in parallel with FILTERS. The filter field picks an entry from both arrays, and
     * renderOperations builds one chip for each FILTERS row. The empty first row adds no filter
     * parameters to the request.
     */
    private static final int[] FILTER_TITLES = {
            R.string.fin_filter_all, R.string.fin_filter_income, R.string.fin_filter_charges, R.string.fin_filter_cashback
    };

    private TaxiSoftApp app;
    private ShiftsApi api;

    /**
     * Replaced as a whole by each payouts response, but renderPayouts shows only its first three
     * entries.
     */
    private final List<JSONObject> payouts = new ArrayList<>();
    /**
     * Rows from every page of the current generation, in arrival order. Its size is the offset for
     * the next page.
     */
    private final List<JSONObject> operations = new ArrayList<>();
    /**
     * The weekly report's data object. It stays null until that response arrives, and renderTiles
     * shows a dash in that case.
     */
    private JSONObject week;
    /**
     * Index into FILTERS and FILTER_TITLES. It starts at 0, which sends no operation-type filter.
     */
    private int filter;
    /**
     * Incremented by each reloadOperations call. A page callback carries the value from when its
     * request was sent and drops its result if the value has changed since.
     */
    private int generation;
    /**
     * True from the moment a page request is sent until its callback runs. While set, it blocks
     * loadMore and shows the spinner.
     */
    private boolean loadingMore;
    /**
     * Set when a page comes back short or fails. Only reloadOperations clears it.
     */
    private boolean finished;
    /**
     * False until the first page callback of the current generation. It separates "still loading"
     * (spinner) from "loaded but empty" (empty message).
     */
    private boolean opsLoaded;
    private LinearLayout balanceBox;
    private LinearLayout actionsBox;
    private LinearLayout tilesBox;
    private LinearLayout accountsBox;
    private LinearLayout payoutsBox;
    private LinearLayout opsBox;
    private ScrollView scroll;
    private ViewTreeObserver.OnScrollChangedListener onScroll;
    /**
     * Kept in a field so that onStop removes the same Runnable instance that onStart registered.
     */
    private final Runnable screensChanged = this::renderAll;

    @Override
    public String getTitle() {
        // getString needs an attached fragment, so the title is null while detached.
        return isAdded() ? getString(R.string.fin_title) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = TaxiSoftApp.getApp(this);
        View root = buildRoot(requireContext());

        // The boxes are appended to content in creation order, and that order fixes the section
        // order on screen: balance, actions, tiles, accounts, payouts, operations.
        balanceBox = box();
        actionsBox = box();
        tilesBox = box();
        accountsBox = box();
        payoutsBox = box();
        opsBox = box();

        // The cast requires content to sit directly inside a ScrollView.
        scroll = (ScrollView) content.getParent();
        onScroll = () -> {
            if (!isAdded() || scroll == null) return;
            View first = scroll.getChildAt(0);
            if (first == null) return;
            // Pixels left between the bottom of the scrolled child and the bottom of the viewport.
            // For example, a child bottom of 3000, a height of 1800 and a scrollY of 1000 leave
            // 200. That is under dp(240) on most densities, so the next page is requested.
            int remaining = first.getBottom() - (scroll.getHeight() + scroll.getScrollY());
            // Scroll events fire repeatedly near the end, and the guards in loadMore keep this
            // from sending duplicate requests.
            if (remaining < dp(240)) loadMore();
        };
        scroll.getViewTreeObserver().addOnScrollChangedListener(onScroll);
        return root;
    }

    @Override
    public void onDestroyView() {
        // ViewTreeObserver throws IllegalStateException when used after it is no longer alive, so
        // removal only happens on a live observer.
        if (scroll != null && scroll.getViewTreeObserver().isAlive()) {
            scroll.getViewTreeObserver().removeOnScrollChangedListener(onScroll);
        }
        // With scroll null, a late scroll callback returns at its own guard.
        scroll = null;
        super.onDestroyView();
    }

    private LinearLayout box() {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        content.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return box;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh client is opened on each start and closed in onStop. Because get and page return
        // when api is null, requests are only sent between onStart and onStop.
        api = new ShiftsApi(app);
        WorkerScreens.addListener(screensChanged);
        // Draws immediately from whatever FinanceKit's static fields and this instance already
        // hold, before any response has arrived.
        renderAll();
        load();
    }

    @Override
    public void onStop() {
        super.onStop();
        WorkerScreens.removeListener(screensChanged);
        if (api != null) {
            api.close();
            api = null;
        }
    }

    private void load() {
        WorkerScreens.load(app, true);
        get("/api/finance/summary", o -> {
            FinanceKit.summary = FinanceKit.data(o);
            renderAll();
        });
        get("/api/finance/bank-accounts", o -> {
            // Both the balance card's main-account tag and the accounts strip read account data,
            // so both are rebuilt.
            FinanceKit.acceptAccounts(o);
            renderBalance();
            renderAccounts();
        });
        get("/api/reports/period?kind=week", o -> {
            week = FinanceKit.data(o);
            renderTiles();
        });
        get("/api/finance/payouts", o -> {
            // Clearing first means a repeated load replaces the list instead of appending to it.
            // Entries that are not JSON objects are skipped.
            payouts.clear();
            JSONArray list = FinanceKit.list(o);
            for (int i = 0; i < list.length(); i++) {
                if (list.optJSONObject(i) != null) payouts.add(list.optJSONObject(i));
            }
            renderPayouts();
        });
        // Starting a new generation here discards page responses still in flight from before the
        // screen was stopped.
        reloadOperations();
    }

    private void get(String path, Done done) {
        // Returns silently when the fragment is stopped.
        if (api == null) return;
        api.request("GET", path, null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // The render methods call requireContext, so callbacks that arrive after the
                // fragment has detached are dropped.
                if (getContext() != null) done.ok(response);
            }

            @Override public void onError(String message) {
                // Mark accounts as loaded so the strip can show its empty state.
                if ("/api/finance/bank-accounts".equals(path)) {
                    FinanceKit.accountsLoaded = true;
                    if (getContext() != null) renderAccounts();
                }
            }
        });
    }

    private interface Done {
        void ok(JSONObject response);
    }

    private boolean hidden() {
        // Reads the stored setting on every call, so each render reflects its current value.
        return WorkerScreens.hideAmounts(app);
    }

    private String hide(String value) {
        // Only amount strings pass through this; labels stay readable while amounts are hidden.
        return hidden() ? "••••" : value;
    }

    private void renderAll() {
        // balanceBox is null until onCreateView runs, and the context is null once detached. The
        // WorkerScreens listener can fire in either state.
        if (balanceBox == null || getContext() == null) return;
        renderBalance();
        renderActions();
        renderTiles();
        renderAccounts();
        renderPayouts();
        renderOperations();
    }

    // region Balance + eye

    private void renderBalance() {
        Context context = requireContext();
        balanceBox.removeAllViews();
        JSONObject summary = FinanceKit.summary;
        FinanceKit.Currency currency = FinanceKit.currency();

        // FinanceKit.num results are tested with Double.isNaN throughout this class, which treats
        // NaN as the missing-value marker.
        double balance = FinanceKit.num(summary, "balance");
        double hold = FinanceKit.num(summary, "on_hold");
        double toWithdraw = FinanceKit.num(summary, "available_for_payout");
        // Fallback when the server sends no available_for_payout: balance minus hold, floored at
        // 0. Balance 1000 with hold 250 gives 750. Hold 1200 gives 0. A missing hold gives 1000.
        if (Double.isNaN(toWithdraw) && !Double.isNaN(balance)) {
            toWithdraw = Math.max(0, balance - (Double.isNaN(hold) ? 0 : hold));
        }

        LinearLayout card = Ui.column(context);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(rounded(Ui.CARD, 20, true));

        LinearLayout head = Ui.row(context);
        head.addView(coin(context, 46), new LinearLayout.LayoutParams(dp(46), dp(46)));

        LinearLayout col = Ui.column(context);
        col.addView(Ui.oneLine(context, hide(FinanceKit.money(Double.isNaN(balance) ? 0 : balance, currency)),
                26, Ui.TEXT, true));
        // With no positive hold, the subtitle is only the "available to withdraw" label. Otherwise
        // it is the balance label followed by the withdrawable amount.
        String sub = Double.isNaN(hold) || hold <= 0
                ? getString(R.string.fin_available_to_withdraw)
                : getString(R.string.fin_balance) + " · " + getString(R.string.fin_to_withdraw)
                + " " + hide(FinanceKit.money(toWithdraw, currency));
        col.addView(Ui.oneLine(context, sub, 13, Ui.GRAY, false), Ui.margins(-1, -2, 0, dp(4), 0, 0));
        // Weight 1 lets the text column take all the width between the coin and the eye button.
        head.addView(col, Ui.margins(0, -2, dp(12), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) col.getLayoutParams()).weight = 1;

        head.addView(eye(context), new LinearLayout.LayoutParams(dp(38), dp(38)));
        card.addView(head);

        LinearLayout tags = Ui.row(context);
        // The in-transit tag appears only for a positive hold.
        if (!Double.isNaN(hold) && hold > 0) {
            tags.addView(tag(context, R.drawable.oggo_linear_time_circle, null,
                    getString(R.string.fin_in_transit) + " " + hide(FinanceKit.money(hold, currency)), null));
        }
        JSONObject main = FinanceKit.mainAccount();
        if (main != null) {
            // The id is read before the lambda, so a click opens the account that was shown when
            // the card was built.
            long id = main.optLong("id");
            tags.addView(tag(context, 0, FinanceKit.logoUrl(context, main),
                    getString(R.string.fin_main_account) + " " + FinanceKit.tail(main),
                    () -> app.getMainNavigationController().showFinanceAccount(id)));
        }
        // The horizontal scroller is added only when at least one tag exists, which keeps an empty
        // row out of the card.
        if (tags.getChildCount() > 0) {
            card.addView(hscroll(context, tags), Ui.margins(-1, -2, 0, dp(12), 0, 0));
        }
        balanceBox.addView(card);
    }

    /**
     * Shared static helper. The wallet icon is 48% of the circle: for 46dp, that is about 22dp,
     * centered.
     */
    static FrameLayout coin(Context context, float dpSize) {
        FrameLayout circle = new FrameLayout(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Ui.PURPLE);
        circle.setBackground(shape);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.oggo_linear_wallet);
        icon.setColorFilter(Ui.ON_ACCENT);
        int size = Ui.dp(context, dpSize * 0.48f);
        circle.addView(icon, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return circle;
    }

    private View eye(Context context) {
        FrameLayout button = new FrameLayout(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Ui.CARD2);
        button.setBackground(shape);
        ImageView icon = new ImageView(context);
        icon.setImageResource(hidden() ? R.drawable.oggo_linear_hide : R.drawable.oggo_linear_show);
        icon.setColorFilter(Ui.TEXT);
        button.addView(icon, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        button.setContentDescription(getString(hidden() ? R.string.fin_show_balance : R.string.fin_hide_balance));
        // A click stores the opposite of the current setting.
        button.setOnClickListener(v -> WorkerScreens.setHideAmounts(app, !hidden()));
        return button;
    }

    /**
     * A non-null logoUrl takes precedence, and the icon argument is then ignored. With a null
     * click, the pill gets a plain background with no touch feedback and no listener.
     */
    private View tag(Context context, int icon, String logoUrl, String text, Runnable click) {
        LinearLayout pill = Ui.row(context);
        pill.setPadding(dp(8), dp(5), dp(10), dp(5));
        Drawable background = Ui.shape(context, Ui.CARD2, 12);
        pill.setBackground(click != null ? Ui.touch(context, background, 12) : background);
        if (logoUrl != null) {
            pill.addView(FinanceKit.logoView(context, logoUrl, 16, false),
                    new LinearLayout.LayoutParams(dp(16), dp(16)));
        } else {
            ImageView view = new ImageView(context);
            view.setImageResource(icon);
            view.setColorFilter(Ui.GRAY);
            pill.addView(view, new LinearLayout.LayoutParams(dp(15), dp(15)));
        }
        pill.addView(Ui.oneLine(context, text, 12, Ui.TEXT, true), Ui.margins(-2, -2, dp(6), 0, 0, 0));
        if (click != null) pill.setOnClickListener(v -> click.run());
        // -2 is WRAP_CONTENT; the right margin spaces the pills in the horizontal strip.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.rightMargin = dp(6);
        pill.setLayoutParams(params);
        return pill;
    }

    static HorizontalScrollView hscroll(Context context, View child) {
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        scrollView.addView(child);
        return scrollView;
    }

    // endregion

    // region Actions

    private boolean withdrawEnabled() {
        // Returns false when the summary, or its withdrawal object, is absent. Before the summary
        // arrives, the withdraw action is therefore drawn as disabled.
        JSONObject withdrawal = FinanceKit.summary == null ? null : FinanceKit.summary.optJSONObject("withdrawal");
        return withdrawal != null && withdrawal.optBoolean("enabled");
    }

    private void renderActions() {
        Context context = requireContext();
        actionsBox.removeAllViews();
        LinearLayout row = Ui.row(context);
        row.addView(action(context, R.drawable.oggo_linear_line_arrow_up, R.string.fin_withdraw,
                !withdrawEnabled(), this::withdraw), weight(0));
        row.addView(action(context, R.drawable.oggo_linear_plus, R.string.fin_top_up, false,
                () -> app.getMainNavigationController().showDriversPortal(portal("PortalPathFinance", "/finance"))),
                weight(8));
        row.addView(action(context, R.drawable.oggo_bold_qr, R.string.fin_my_qr, false, this::myQr), weight(8));
        row.addView(action(context, R.drawable.oggo_linear_bar_chart, R.string.fin_report, false, this::reports),
                weight(8));
        actionsBox.addView(row, Ui.margins(-1, -2, 0, dp(14), 0, 0));
    }

    private LinearLayout.LayoutParams weight(int leftMarginDp) {
        // Width 0 with weight 1 gives each action an equal share of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = dp(leftMarginDp);
        return params;
    }

    private View action(Context context, int icon, int title, boolean disabled, Runnable click) {
        LinearLayout column = Ui.column(context);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout circle = new FrameLayout(context);
        circle.setBackground(Ui.touch(context, rounded(Ui.CARD, 16, true), 16));
        ImageView view = new ImageView(context);
        view.setImageResource(icon);
        view.setColorFilter(disabled ? Ui.GRAY : Ui.PURPLE_SOFT);
        circle.addView(view, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        column.addView(circle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
        // The disabled flag affects only the icon and label colours; the click listener is
        // attached in every case.
        TextView label = Ui.oneLine(context, getString(title), 12, disabled ? Ui.GRAY : Ui.TEXT, false);
        label.setGravity(Gravity.CENTER);
        column.addView(label, Ui.margins(-1, -2, 0, dp(6), 0, 0));
        circle.setContentDescription(getString(title));
        circle.setOnClickListener(v -> click.run());
        return column;
    }

    private String portal(String key, String fallback) {
        // Resolves a portal path from MainView by key, passing the given fallback path along.
        return MainView.getPortalPath(app, key, fallback);
    }

    private void reports() {
        app.getMainNavigationController().showDriversPortal(portal("PortalPathReports", "/reports"));
    }

    private void withdraw() {
        // Rechecked at click time, because the summary may have changed since the button was
        // drawn.
        if (withdrawEnabled()) {
            app.getMainNavigationController().showFinanceWithdraw();
            return;
        }
        JSONObject withdrawal = FinanceKit.summary == null ? null : FinanceKit.summary.optJSONObject("withdrawal");
        // With no withdrawal object the code is empty, and blockedText builds the dialog message
        // from whatever code it receives.
        String code = withdrawal == null ? "" : FinanceKit.str(withdrawal, "blocked_reason");
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                .setTitle(R.string.fin_withdraw_unavailable)
                .setMessage(FinanceKit.blockedText(requireContext(), code))
                .setPositiveButton(android.R.string.ok, null);
        // Only this blocked reason adds a second button that opens the form for linking an
        // account.
        if ("WITHDRAWAL_NO_DESTINATIONS".equals(code)) {
            dialog.setNeutralButton(R.string.fin_link_account,
                    (d, w) -> app.getMainNavigationController().showFinanceAccountForm(null, null));
        }
        dialog.show();
    }

    private void myQr() {
        JSONObject account = FinanceKit.mainAccount();
        // Without a main account there is nothing to share, so the add-account form opens instead.
        if (account == null) {
            app.getMainNavigationController().showFinanceAccountForm(null, null);
            return;
        }
        FinanceShareSheet.show(app, requireContext(), account);
    }

    // endregion

    // region Tiles

    private void renderTiles() {
        Context context = requireContext();
        tilesBox.removeAllViews();
        FinanceKit.Currency currency = FinanceKit.currency();
        double hold = FinanceKit.num(FinanceKit.summary, "on_hold");

        LinearLayout row = Ui.row(context);
        // Turning off baseline alignment keeps tiles with different text heights aligned at the
        // top.
        row.setBaselineAligned(false);
        row.addView(tile(context, R.drawable.oggo_linear_time_circle, getString(R.string.fin_in_transit),
                hide(FinanceKit.money(Double.isNaN(hold) ? 0 : hold, currency)),
                getString(Double.isNaN(hold) || hold <= 0 ? R.string.fin_in_transit_none : R.string.fin_in_transit_checking),
                this::withdraw), weight(0));

        // totals is null when the week report has not arrived, so net becomes NaN and the tile
        // shows a dash.
        JSONObject totals = week == null ? null : week.optJSONObject("totals");
        FinanceKit.Currency weekCurrency = FinanceKit.Currency.of(week, currency);
        double net = FinanceKit.num(totals, "net");
        double commission = FinanceKit.num(totals, "commission");
        String netText = Double.isNaN(net) ? "—" : hide(FinanceKit.money(net, weekCurrency));
        // The fee part is appended only when net is present; a missing commission is then shown as
        // 0.
        String sub = Double.isNaN(net) ? getString(R.string.fin_week_net)
                : getString(R.string.fin_week_net) + " · " + getString(R.string.fin_week_fee) + " "
                + hide(FinanceKit.money(Double.isNaN(commission) ? 0 : commission, weekCurrency));
        row.addView(tile(context, R.drawable.oggo_linear_chart_growth, getString(R.string.fin_week),
                netText, sub, this::reports), weight(10));

        tilesBox.addView(row, Ui.margins(-1, -2, 0, dp(14), 0, 0));
    }

    private View tile(Context context, int icon, String title, String value, String sub, Runnable click) {
        LinearLayout tile = Ui.column(context);
        tile.setPadding(dp(14), dp(12), dp(14), dp(12));
        // The minimum height keeps both tiles from collapsing when their subtitles are short.
        tile.setMinimumHeight(dp(92));
        tile.setBackground(Ui.touch(context, rounded(Ui.CARD, 18, true), 18));

        LinearLayout head = Ui.row(context);
        ImageView view = new ImageView(context);
        view.setImageResource(icon);
        view.setColorFilter(Ui.GRAY);
        head.addView(view, new LinearLayout.LayoutParams(dp(16), dp(16)));
        head.addView(Ui.oneLine(context, title, 12.5f, Ui.GRAY, false), Ui.margins(-2, -2, dp(6), 0, 0, 0));
        tile.addView(head);

        tile.addView(Ui.oneLine(context, value, 18, Ui.TEXT, true), Ui.margins(-1, -2, 0, dp(8), 0, 0));
        TextView subView = Ui.text(context, sub, 11.5f, Ui.GRAY, false);
        subView.setMaxLines(2);
        tile.addView(subView, Ui.margins(-1, -2, 0, dp(4), 0, 0));
        tile.setOnClickListener(v -> click.run());
        return tile;
    }

    // endregion

    // region Accounts

    private void renderAccounts() {
        Context context = requireContext();
        accountsBox.removeAllViews();

        LinearLayout head = Ui.row(context);
        head.addView(Ui.oneLine(context, getString(R.string.fin_accounts_cards), 17, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        // The "see all" link, showing the account count, appears only when at least one account
        // exists.
        if (!FinanceKit.accounts.isEmpty()) {
            TextView all = Ui.oneLine(context, getString(R.string.fin_see_all, FinanceKit.accounts.size()),
                    14, Ui.PURPLE_SOFT, true);
            all.setPadding(dp(8), dp(6), 0, dp(6));
            all.setOnClickListener(v -> app.getMainNavigationController().showFinanceAccounts());
            head.addView(all);
        }
        accountsBox.addView(head, Ui.margins(-1, -2, dp(2), dp(20), 0, dp(8)));

        LinearLayout strip = Ui.row(context);
        for (JSONObject account : FinanceKit.accounts) {
            long id = account.optLong("id");
            View card = FinanceKit.bankCard(context, account, FinanceKit.Size.STRIP, false, null);
            // The id is captured per account, so each card opens its own details.
            card.setOnClickListener(v -> app.getMainNavigationController().showFinanceAccount(id));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(136), dp(96));
            params.rightMargin = dp(8);
            strip.addView(card, params);
        }

        // The empty state needs both a finished load and no accounts. accountsLoaded is also set
        // on a failed request, so a failure shows the empty state too. Before loading, the add
        // tile keeps its normal label and its 136dp width.
        boolean empty = FinanceKit.accountsLoaded && FinanceKit.accounts.isEmpty();
        LinearLayout add = Ui.column(context);
        add.setGravity(Gravity.CENTER);
        add.setBackground(Ui.touch(context, Ui.shape(context, Ui.CARD2, 14), 14));
        ImageView plus = new ImageView(context);
        plus.setImageResource(R.drawable.oggo_linear_plus);
        plus.setColorFilter(Ui.PURPLE_SOFT);
        add.addView(plus, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView label = Ui.text(context, getString(empty ? R.string.fin_add_to_withdraw : R.string.fin_account_or_card),
                12, Ui.TEXT, true);
        label.setGravity(Gravity.CENTER);
        add.addView(label, Ui.margins(-2, -2, 0, dp(6), 0, 0));
        add.setPadding(dp(8), 0, dp(8), 0);
        add.setOnClickListener(v -> app.getMainNavigationController().showFinanceAccountForm(null, null));
        // In the empty state the add tile widens to 220dp and its label changes to invite adding
        // an account for withdrawals.
        strip.addView(add, new LinearLayout.LayoutParams(empty ? dp(220) : dp(136), dp(96)));

        accountsBox.addView(hscroll(context, strip));
    }

    // endregion

    // region Payouts

    private void renderPayouts() {
        Context context = requireContext();
        payoutsBox.removeAllViews();
        // With no payouts, the whole section, including its title, is left out.
        if (payouts.isEmpty()) return;

        payoutsBox.addView(Ui.oneLine(context, getString(R.string.fin_payouts), 17, Ui.TEXT, true),
                Ui.margins(-1, -2, dp(2), dp(20), 0, dp(8)));
        LinearLayout card = Ui.column(context);
        card.setBackground(rounded(Ui.CARD, 18, true));
        // At most three rows, taken in the order the server returned them.
        for (int i = 0; i < payouts.size() && i < 3; i++) {
            JSONObject payout = payouts.get(i);
            // Upper-casing makes the status match case-insensitive. A status outside both groups,
            // such as an empty one, is shown in orange as pending.
            String status = FinanceKit.str(payout, "status").toUpperCase(Locale.ROOT);
            // This grouping must match payoutTitle, so that colour and text agree.
            int color = status.matches("PAID|COMPLETED") ? Ui.GREEN
                    : status.matches("REJECTED|FAILED|VOIDED|CANCELLED") ? Ui.RED : Ui.ORANGE;
            long time = TripData.timestamp(payout.opt("created_at"));
            // Payouts without a positive timestamp show no date.
            String when = time > 0
                    ? ShiftClock.format(time, DateFormat.getBestDateTimePattern(ShiftClock.locale(), "dMMMjmm")) : "";
            card.addView(opRow(context, R.drawable.oggo_linear_line_arrow_up, color,
                    payoutTitle(status), when,
                    hide(FinanceKit.money(FinanceKit.num(payout, "amount"),
                            FinanceKit.Currency.of(payout, FinanceKit.currency()))),
                    Ui.TEXT, null));
        }
        payoutsBox.addView(card);
    }

    /**
     * Expects the status already upper-cased. Any value not listed falls through to pending.
     */
    private String payoutTitle(String status) {
        switch (status) {
            case "PAID":
            case "COMPLETED":
                return getString(R.string.fin_payout_paid);
            case "REJECTED":
            case "FAILED":
            case "VOIDED":
            case "CANCELLED":
                return getString(R.string.fin_payout_rejected);
            default:
                return getString(R.string.fin_payout_pending);
        }
    }

    // endregion

    // region Operations (server-side pagination)

    private void reloadOperations() {
        // Bumping the generation first means any page still in flight is ignored when it returns.
        generation++;
        operations.clear();
        finished = false;
        opsLoaded = false;
        loadingMore = false;
        // Renders before requesting: with opsLoaded false, the box shows the filter chips and a
        // spinner in place of the old rows.
        renderOperations();
        page(0, generation);
    }

    private void loadMore() {
        // The guards block concurrent pages, block requests after the end, and block paging before
        // the first page of the generation has arrived. That last guard stops the scroll listener
        // from sending a second request at offset 0.
        if (loadingMore || finished || !opsLoaded) return;
        page(operations.size(), generation);
    }

    private void page(int offset, int token) {
        // When api is null, loadingMore is not set, so a later call can still try again.
        if (api == null) return;
        loadingMore = true;
        // Query: limit and offset, plus a descending sort on created_at, with the bracketed
        // parameter keys percent-encoded. The second page, for example, is sent with offset=30.
        StringBuilder path = new StringBuilder("/api/finance/transactions?limit=")
                .append(PAGE).append("&offset=").append(offset)
                .append("&sort%5B0%5D%5Bkey%5D=created_at&sort%5B0%5D%5Bdir%5D=DESC");
        // Each type code of the active filter becomes an indexed array entry; the "all" filter
        // appends none.
        int[] types = FILTERS[filter];
        for (int i = 0; i < types.length; i++) {
            path.append("&filters%5Boperations%5D%5B").append(i).append("%5D=").append(types[i]);
        }
        api.request("GET", path.toString(), null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // A stale generation or a detached fragment drops the response and leaves
                // loadingMore as the newer request set it.
                if (token != generation || getContext() == null) return;
                loadingMore = false;
                opsLoaded = true;
                JSONArray list = FinanceKit.list(response);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject row = list.optJSONObject(i);
                    // Rows without an id are not kept.
                    if (row != null && row.has("id")) operations.add(row);
                }
                if (list.length() < PAGE) finished = true;
                renderOperations();
            }

            @Override public void onError(String message) {
                if (token != generation || getContext() == null) return;
                loadingMore = false;
                opsLoaded = true;
                // After an error, paging stays stopped until a filter change or a restart calls
                // reloadOperations.
                finished = true;
                renderOperations();
                new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                        .setTitle(R.string.fin_error_title)
                        .setMessage(FinanceKit.error(requireContext(), message))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    private void renderOperations() {
        // Uses getContext, not requireContext, so this can run from reloadOperations or from
        // callbacks without throwing when detached.
        Context context = getContext();
        if (context == null || opsBox == null) return;
        opsBox.removeAllViews();

        opsBox.addView(Ui.oneLine(context, getString(R.string.fin_operations), 17, Ui.TEXT, true),
                Ui.margins(-1, -2, dp(2), dp(20), 0, dp(8)));

        LinearLayout filters = Ui.row(context);
        for (int i = 0; i < FILTERS.length; i++) {
            // The chips are rebuilt on every render. Tapping the active chip does nothing, while
            // any other chip switches the filter and restarts paging from offset 0.
            boolean active = i == filter;
            TextView chip = Ui.oneLine(context, getString(FILTER_TITLES[i]), 13,
                    active ? Ui.ON_ACCENT : Ui.TEXT, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(14), 0, dp(14), 0);
            chip.setBackground(Ui.touch(context, Ui.shape(context, active ? Ui.PURPLE : Ui.CARD, 16), 16));
            int index = i;
            chip.setOnClickListener(v -> {
                if (filter != index) {
                    filter = index;
                    reloadOperations();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(32));
            params.rightMargin = dp(8);
            filters.addView(chip, params);
        }
        opsBox.addView(hscroll(context, filters), Ui.margins(-1, -2, 0, 0, 0, dp(10)));

        // The empty message appears only after a load, so the list does not flash "empty" while
        // the first page is pending.
        if (opsLoaded && operations.isEmpty()) {
            TextView empty = Ui.text(context, getString(R.string.fin_operations_empty), 14, Ui.GRAY, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(24), 0, dp(24));
            opsBox.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        }

        LinearLayout current = null;
        String day = null;
        // Consecutive operations with the same day title share one card under one header. The
        // server's descending sort keeps each day's rows together. For example, today, today,
        // yesterday gives two cards.
        for (JSONObject operation : operations) {
            long time = TripData.timestamp(operation.opt("created_at"));
            String group = dayTitle(time);
            if (current == null || !group.equals(day)) {
                // Undated operations, whose title is empty, still start a new card but get no
                // header.
                if (!group.isEmpty()) {
                    TextView header = Ui.oneLine(context, group.toUpperCase(ShiftClock.locale()),
                            12, Ui.GRAY, true);
                    header.setLetterSpacing(0.05f);
                    opsBox.addView(header, Ui.margins(-1, -2, dp(4), dp(10), 0, dp(6)));
                }
                current = Ui.column(context);
                current.setBackground(rounded(Ui.CARD, 18, true));
                opsBox.addView(current, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                day = group;
            }
            double amount = FinanceKit.num(operation, "amount");
            FinanceKit.Currency currency = new FinanceKit.Currency(
                    FinanceKit.str(operation, "currency_sign"), operation.optBoolean("currency_after"));
            // Operations without their own currency sign fall back to the currency FinanceKit
            // supplies.
            if (currency.sign.isEmpty()) currency = FinanceKit.currency();
            String amountText = FinanceKit.money(amount, currency);
            // Zero and positive amounts get a plus sign. A NaN amount gets none and is coloured as
            // neutral text.
            if (!Double.isNaN(amount) && amount >= 0) amountText = "+" + amountText;

            // Title fallbacks run in order: type, then comment, then a generic label.
            String title = FinanceKit.str(operation, "type");
            if (title.isEmpty()) title = FinanceKit.str(operation, "comment");
            if (title.isEmpty()) title = getString(R.string.fin_operation);
            List<String> sub = new ArrayList<>();
            // The subtitle is the time, then the subtitle field (or the card field when that is
            // empty), joined with " · ".
            if (time > 0) sub.add(ShiftClock.hhmm(time));
            String detail = FinanceKit.str(operation, "subtitle");
            if (detail.isEmpty()) detail = FinanceKit.str(operation, "card");
            if (!detail.isEmpty()) sub.add(detail);

            current.addView(opRow(context, opIcon(operation), 0, title, TextUtils.join(" · ", sub),
                    hide(amountText), Double.isNaN(amount) || amount < 0 ? Ui.TEXT : Ui.GREEN_TEXT,
                    () -> app.getMainNavigationController().showFinanceOperation(operation)));
        }

        if (loadingMore || !opsLoaded) {
            ProgressBar spinner = new ProgressBar(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(28), dp(28));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = dp(14);
            opsBox.addView(spinner, params);
        }
    }

    /**
     * A missing type_code reads as -1 and falls to the default case, which picks the icon by the
     * sign of the amount. A missing amount reads as 0, which gives the down arrow.
     */
    static int opIcon(JSONObject operation) {
        double amount = operation.optDouble("amount", 0);
        switch (operation.optInt("type_code", -1)) {
            case 1: return R.drawable.oggo_linear_card;
            case 3: return R.drawable.oggo_linear_navigation;
            case 4:
            case 5:
            case 8: return R.drawable.oggo_linear_medal;
            case 15: return R.drawable.oggo_linear_cash;
            case 6: return R.drawable.oggo_linear_bank;
            case 12: return R.drawable.oggo_linear_danger_circle;
            case 13: return R.drawable.oggo_linear_work;
            case 10:
            case 11: return R.drawable.oggo_linear_time_circle;
            case 7: return R.drawable.oggo_linear_swap;
            default: return amount >= 0 ? R.drawable.oggo_linear_line_arrow_down : R.drawable.oggo_linear_line_arrow_up;
        }
    }

    /**
     * Day numbers are compared only within the same year. Day 45 against day 44 gives "yesterday".
     * A date in a different year, such as the last day of the previous year seen on the first day
     * of the next, gets a full date with the year. Future dates in the same year give a negative
     * difference and show a plain date.
     */
    private String dayTitle(long time) {
        if (time <= 0) return "";
        Calendar now = ShiftClock.calendar(System.currentTimeMillis());
        Calendar date = ShiftClock.calendar(time);
        if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
            int diff = now.get(Calendar.DAY_OF_YEAR) - date.get(Calendar.DAY_OF_YEAR);
            if (diff == 0) return getString(R.string.fin_today);
            if (diff == 1) return getString(R.string.fin_yesterday);
            return ShiftClock.format(time, DateFormat.getBestDateTimePattern(ShiftClock.locale(), "dMMMM"));
        }
        return ShiftClock.format(time, DateFormat.getBestDateTimePattern(ShiftClock.locale(), "dMMMMyyyy"));
    }

    /**
     * A tint of 0 means neutral colours. Any other tint colours the icon and fills the circle with
     * that colour at alpha 36. A null click leaves the row without ripple or listener, as in the
     * payout rows.
     */
    private View opRow(Context context, int icon, int tint, String title, String sub, String amount,
                       int amountColor, Runnable click) {
        LinearLayout row = Ui.row(context);
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        row.setMinimumHeight(dp(60));
        if (click != null) {
            ripple(row);
            row.setOnClickListener(v -> click.run());
        }
        FrameLayout circle = new FrameLayout(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(tint == 0 ? Ui.CARD2 : Ui.alpha(tint, 36));
        circle.setBackground(shape);
        ImageView view = new ImageView(context);
        view.setImageResource(icon);
        view.setColorFilter(tint == 0 ? Ui.TEXT : tint);
        circle.addView(view, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        row.addView(circle, new LinearLayout.LayoutParams(dp(40), dp(40)));

        LinearLayout col = Ui.column(context);
        col.addView(Ui.oneLine(context, title, 15, Ui.TEXT, true));
        if (sub != null && !sub.isEmpty()) {
            col.addView(Ui.oneLine(context, sub, 12, Ui.GRAY, false), Ui.margins(-1, -2, 0, dp(3), 0, 0));
        }
        // The text column takes the remaining width, so the amount stays at the right edge at its
        // natural size.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = dp(12);
        params.rightMargin = dp(8);
        row.addView(col, params);

        row.addView(Ui.oneLine(context, amount, 15, amountColor, true));
        return row;
    }

    // endregion

    @Override
    public boolean handleBack() {
        return false;
    }
}
