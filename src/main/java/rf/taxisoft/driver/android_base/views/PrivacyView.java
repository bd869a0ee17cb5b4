/*
 * Shows a screen that loads the driver's privacy state from the server and lets them request
 * deletion of chosen data categories or of the whole account, or follow and cancel a pending
 * request. onStart opens a ShiftsApi and sends a GET, and onStop closes it. The GET, the submit
 * POST and the cancel POST all answer through the one callback(), which replaces state and resets
 * the form. render() rebuilds the whole screen from state, chosen, wholeAccount, again and busy.
 * It shows the choice form or the status view depending on requested().
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Privacy screen: requests deletion of data categories or of the whole account.
 */
public class PrivacyView extends DarkScreen {
    /** Server categories in on-screen order. */
    private static final String[] CATEGORIES = {"profile", "ride", "chat", "payment"};
    /**
     * TITLES, HINTS and ICONS match CATEGORIES by index; the loops run to CATEGORIES.length and
     * read these arrays at the same i, so a new category needs an entry at the same position in
     * every array.
     */
    private static final int[] TITLES = {
            R.string.privacy_profile, R.string.privacy_ride,
            R.string.privacy_chat, R.string.privacy_payment};
    private static final int[] HINTS = {
            R.string.privacy_profile_hint, R.string.privacy_ride_hint,
            R.string.privacy_chat_hint, R.string.privacy_payment_hint};
    private static final int[] ICONS = {
            R.drawable.oggo_linear_profile, R.drawable.oggo_linear_navigation,
            R.drawable.oggo_linear_chat, R.drawable.oggo_linear_wallet};

    /** A data category is selectable only while it has no open request of its own. */
    private static final Set<String> REQUESTABLE = new LinkedHashSet<>(Arrays.asList(
            "NONE", "DENIED", "CANCELLED"));

    /**
     * app is set in onCreateView; api exists only between onStart and onStop and is null
     * otherwise, which send() and cancel() check before posting.
     */
    private TaxiSoftApp app;
    private ShiftsApi api;

    /** Privacy state from the server; null until the first load answers. */
    private JSONObject state;
    /**
     * Categories ticked one by one, kept in tap order; ignored for display and sending while
     * wholeAccount is on, and cleared with it after every successful answer.
     */
    private final Set<String> chosen = new LinkedHashSet<>();
    private boolean wholeAccount;
    /** "Submit again" after a denial shows the choice form once. */
    private boolean again;
    /** A request is on the wire: nothing tappable moves. */
    private boolean busy;

    @Override
    public String getTitle() {
        // getString needs an attached fragment, so a detached screen reports no title.
        return isAdded() ? getString(R.string.privacy_title) : null;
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
        // A fresh client on every start, because onStop closes and nulls the previous one;
        // render() first shows the placeholder, or the last known state, while the GET is in
        // flight.
        api = new ShiftsApi(app);
        render();
        api.request("GET", "/api/settings/privacy", null, callback());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (api != null) {
            api.close();
            api = null;
        }
    }

    /**
     * A single callback shape serves all three requests: success replaces state wholesale with the
     * server's data and drops any local selection, while an error keeps the old state and only
     * clears busy.
     */
    private ShiftsApi.Callback callback() {
        return new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                busy = false;
                state = FinanceKit.data(body);
                again = false;
                chosen.clear();
                wholeAccount = false;
                render();
            }

            @Override
            public void onError(String code) {
                busy = false;
                render();
                // The answer can arrive after the fragment is detached; then the screen is left
                // alone and no dialog is shown.
                if (getContext() == null) {
                    return;
                }
                new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                        .setTitle(R.string.fin_error_title)
                        .setMessage(FinanceKit.error(app, code))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        };
    }

    // ---- status maps ----

    /** One category's request status; NONE when the API has no reference to it. */
    private String status(String category) {
        // "account" is read from the top-level account object, every other name from the
        // categories map. Example: with categories {"chat":{"request_status":"DENIED"}},
        // status("chat") is DENIED and status("ride") is NONE because ride has no entry.
        JSONObject categories = state == null ? null : state.optJSONObject("categories");
        JSONObject ref = "account".equals(category)
                ? (state == null ? null : state.optJSONObject("account")) : (categories == null ? null : categories.optJSONObject(category));
        String s = ref == null ? "" : FinanceKit.str(ref, "request_status");
        return s.isEmpty() ? "NONE" : s;
    }

    private boolean requested() {
        // again forces the choice form even while the server still reports a request.
        if (state == null || again) {
            return false;
        }
        String s = FinanceKit.str(state, "status");
        // An empty status, NONE or CANCELLED means no live request and leads to the choice form;
        // any other value, such as REQUESTED, DENIED or PROCESSED, leads to the status view.
        return !s.isEmpty() && !"NONE".equals(s) && !"CANCELLED".equals(s);
    }

    private void render() {
        // render() can be called by callbacks before the view exists or after detach; it then does
        // nothing.
        if (content == null || getContext() == null) {
            return;
        }
        // Everything is rebuilt on each call, and the footer is hidden until a branch sets one
        // again, so a branch without a footer leaves none behind.
        content.removeAllViews();
        footer.setVisibility(View.GONE);
        if (state == null) {
            hint("…");
            return;
        }
        if (requested()) {
            renderStatus();
        } else {
            renderChoice();
        }
    }

    // ---- choice ----

    private void renderChoice() {
        Context c = requireContext();
        hint(getString(R.string.privacy_intro));

        section(getString(R.string.privacy_what));
        LinearLayout block = card();
        for (int i = 0; i < CATEGORIES.length; i++) {
            final String category = CATEGORIES[i];
            // A category with an open request of its own, such as REQUESTED or APPROVED, is dimmed
            // and gets no click listener.
            boolean requestable = REQUESTABLE.contains(status(category));
            LinearLayout line = row(block, true);
            tile(line, ICONS[i], Ui.CARD2);
            texts(line, getString(TITLES[i]), getString(HINTS[i]));
            // Whole-account mode shows every category as ticked without touching chosen, so
            // turning it off brings back the earlier picks.
            boolean on = wholeAccount || chosen.contains(category);
            line.addView(check(c, on));
            if (!requestable) {
                line.setAlpha(0.45f);
            } else {
                line.setOnClickListener(v -> {
                    if (wholeAccount) {
                        return;
                    }
                    // remove returns false when the category was not ticked, which turns one call
                    // into a toggle.
                    if (!chosen.remove(category)) {
                        chosen.add(category);
                    }
                    render();
                });
            }
        }
        // Second mode: the whole account.
        LinearLayout line = row(block, false);
        tile(line, R.drawable.oggo_linear_delete, Ui.RED);
        LinearLayout texts = texts(line, getString(R.string.privacy_whole_account),
                getString(R.string.privacy_whole_account_hint));
        ((TextView) texts.getChildAt(0)).setTextColor(Ui.RED_TEXT);
        line.addView(check(c, wholeAccount));
        line.setOnClickListener(v -> {
            wholeAccount = !wholeAccount;
            render();
        });

        // Example: whole account counts all 4 categories; otherwise two ticked categories give 2
        // for the button text, and 0 or a request in flight leaves the button dimmed with no
        // listener.
        int selected = wholeAccount ? CATEGORIES.length : chosen.size();
        TextView button = label(16, 0xFFFFFFFF, true);
        button.setGravity(Gravity.CENTER);
        button.setText(wholeAccount ? getString(R.string.privacy_delete_account)
                : getString(R.string.privacy_request, selected));
        button.setBackground(rounded(Ui.RED, 14, false));
        if (selected == 0 || busy) {
            button.setAlpha(0.45f);
        } else {
            button.setOnClickListener(v -> confirm());
        }
        setFooter(button);
    }

    private ImageView check(Context c, boolean on) {
        ImageView dot = new ImageView(c);
        if (on) {
            dot.setImageResource(R.drawable.oggo_linear_check);
            dot.setColorFilter(Ui.ON_ACCENT);
        }
        int pad = dp(4);
        dot.setPadding(pad, pad, pad, pad);
        // Ticked boxes get a purple fill; unticked ones get fill 0 plus a gray outline.
        GradientDrawable bg = Ui.shape(c, on ? Ui.PURPLE : 0, 7);
        if (!on) {
            bg.setStroke(dp(1.5f), Ui.GRAY);
        }
        dot.setBackground(bg);
        dot.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
        return dot;
    }

    /** Asks before sending the deletion request. */
    private void confirm() {
        new AlertDialog.Builder(requireContext(), Ui.alertTheme())
                .setTitle(wholeAccount ? R.string.privacy_delete_account : R.string.privacy_confirm_title)
                .setMessage(wholeAccount ? R.string.privacy_confirm_account : R.string.privacy_confirm_data)
                .setPositiveButton(wholeAccount ? R.string.privacy_delete_account : R.string.privacy_send,
                        (d, w) -> send())
                .setNegativeButton(R.string.drawer_cancel, null)
                .show();
    }

    private void send() {
        // Blocks a second submit while one is in flight and any submit after onStop.
        if (api == null || busy) {
            return;
        }
        JSONArray chosenArray = new JSONArray();
        // Only requestable categories are sent, also in whole-account mode, and in CATEGORIES
        // order rather than tap order. Example: whole account with ride already REQUESTED sends
        // ["profile","chat","payment"] with account true.
        for (String category : CATEGORIES) {
            if ((wholeAccount || chosen.contains(category))
                    && REQUESTABLE.contains(status(category))) {
                chosenArray.put(category);
            }
        }
        JSONObject body = new JSONObject();
        try {
            // JSONObject.put throws only for a null name or a non-finite number, neither of which
            // can occur with these values.
            body.put("categories", chosenArray).put("account", wholeAccount);
        } catch (JSONException ignored) {
        }
        // busy is set and the screen redrawn before the POST, so the button dims at once;
        // callback() clears busy on either outcome.
        busy = true;
        render();
        api.request("POST", "/api/settings/privacy/request", body, callback());
    }

    // ---- status ----

    private void renderStatus() {
        Context c = requireContext();
        // Reached only when requested() is true, so status is non-empty and not NONE or CANCELLED.
        String status = FinanceKit.str(state, "status");
        boolean denied = "DENIED".equals(status);

        LinearLayout block = card();
        block.setPadding(dp(16), dp(14), dp(16), dp(14));

        // DENIED is red, PROCESSED green, and any other status orange, for both the badge fill and
        // its text.
        int accent = denied ? Ui.RED : "PROCESSED".equals(status) ? Ui.GREEN : Ui.ORANGE;
        int accentText = denied ? Ui.RED_TEXT : "PROCESSED".equals(status) ? Ui.GREEN_TEXT : Ui.ORANGE_TEXT;
        block.addView(badge(statusTitle(status), Ui.alpha(accent, 40), accentText),
                new LinearLayout.LayoutParams(-2, -2));

        // REQUESTED marks 1 step, APPROVED 2, and any other status all 3. Dots before step are
        // purple, and only the label at step - 1 gets the last flag set. Example: APPROVED fills
        // the first two dots and flags the review label.
        int step = "REQUESTED".equals(status) ? 1 : "APPROVED".equals(status) ? 2 : 3;
        int[] steps = {R.string.privacy_step_sent, R.string.privacy_step_review, R.string.privacy_step_done};
        for (int i = 0; i < steps.length; i++) {
            LinearLayout line = Ui.row(c);
            View dot = new View(c);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(i < step ? Ui.PURPLE : Ui.CARD2);
            dot.setBackground(bg);
            line.addView(dot, new LinearLayout.LayoutParams(dp(10), dp(10)));
            line.addView(Ui.oneLine(c, getString(steps[i]), 14,
                            i < step ? Ui.TEXT : Ui.GRAY, i == step - 1),
                    Ui.margins(-2, -2, dp(10), 0, 0, 0));
            block.addView(line, Ui.margins(-1, -2, 0, dp(10), 0, 0));
        }

        section(getString(R.string.privacy_what));
        LinearLayout list = card();
        for (int i = 0; i < CATEGORIES.length; i++) {
            LinearLayout line = row(list, true);
            line.setBackground(null);
            tile(line, ICONS[i], Ui.CARD2);
            texts(line, getString(TITLES[i]), null);
            value(line, tag(status(CATEGORIES[i])));
        }
        LinearLayout line = row(list, false);
        line.setBackground(null);
        tile(line, R.drawable.oggo_linear_delete, Ui.RED);
        texts(line, getString(R.string.privacy_whole_account), null);
        value(line, tag(status("account")));

        TextView button = label(16, Ui.TEXT, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(rounded(Ui.CARD2, 14, false));
        // The server's cancellable flag wins over a denial; when neither applies, the status view
        // has no footer.
        if (state.optBoolean("cancellable")) {
            button.setText(R.string.privacy_cancel);
            button.setOnClickListener(v -> cancel());
            setFooter(button);
        } else if (denied) {
            button.setText(R.string.privacy_again);
            button.setOnClickListener(v -> {
                // again makes requested() false so the choice form appears; the next successful
                // answer resets it.
                again = true;
                render();
            });
            setFooter(button);
        }
    }

    private String statusTitle(String status) {
        switch (status) {
            case "PROCESSED":
                return getString(R.string.privacy_status_done);
            case "APPROVED":
                return getString(R.string.privacy_status_approved);
            case "DENIED":
                return getString(R.string.privacy_status_denied);
            default:
                // REQUESTED and any unknown status show the under-review title.
                return getString(R.string.privacy_status_review);
        }
    }

    /** Per-category outcome: requested, deleted, denied, never asked. */
    private String tag(String status) {
        switch (status) {
            case "REQUESTED":
            case "APPROVED":
                return getString(R.string.privacy_tag_requested);
            case "PROCESSED":
                return getString(R.string.privacy_tag_deleted);
            case "DENIED":
                return getString(R.string.privacy_tag_denied);
            default:
                // NONE, CANCELLED and any unknown status show the never-asked tag.
                return getString(R.string.privacy_tag_none);
        }
    }

    private void cancel() {
        if (api == null || busy) {
            return;
        }
        // Cancels what the server reports as cancellable.
        JSONObject body = new JSONObject();
        try {
            // The body copies the server's own lists; a missing category list is sent as an empty
            // array and a missing account flag as false.
            JSONArray all = state.optJSONArray("cancellable_categories");
            body.put("categories", all == null ? new JSONArray() : all)
                    .put("account", state.optBoolean("cancellable_account"));
        } catch (JSONException ignored) {
        }
        // busy blocks a second tap until callback() answers; unlike send(), nothing is redrawn
        // before the POST.
        busy = true;
        api.request("POST", "/api/settings/privacy/cancel", body, callback());
    }
}
