/*
 * Builds a Material bottom-sheet dialog through chained calls. Content methods append rows to a
 * body column, and button and swipe calls fill a footer row. build() then wraps the column in a
 * scroll view, creates the dialog and wires its cancel, show and dismiss listeners. A shared done
 * flag lets only the first close path win: an action, dismiss(), a user cancel or the countdown
 * running out. A main-thread handler drives the once-per-second countdown and is cleared whenever
 * the sheet closes. The cancelable and content settings must be made before build(), while the
 * countdown length and onClose listener are read later.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.SwipeButton;
import rf.taxisoft.driver.android_base.controls.Ui;

/** Bottom sheet with an optional auto-closing footer button and/or swipe confirmations. */
public final class SystemSheet {

    /** Footer button styles. */
    public static final int SAFE = 0;    // neutral card-colored button
    public static final int PRIMARY = 1; // purple filled button
    public static final int DANGER = 2;  // red filled button
    public static final int GO = 3;      // green filled button

    /**
     * Subclasses describe the sheet in fill(); show() links the sheet back to this popup, so each
     * close or cancel path of the sheet calls closed().
     */
    public static abstract class Popup extends PopupViewBase {

        @Override
        protected Dialog show(TaxiSoftApp app, Context context) {
            var sheet = new SystemSheet(context);
            // Set before fill so any close triggered from content callbacks already reaches the
            // popup.
            sheet.popup = this;
            fill(sheet, app);
            // Returns the built dialog without showing it.
            return sheet.build();
        }

        protected abstract void fill(SystemSheet sheet, TaxiSoftApp app);

        /**
         * Called from the sheet's close() and cancelled(); it forwards to the inherited dismiss.
         */
        void closed() {
            dismiss();
        }
    }

    private final Context context;
    /**
     * Runs the countdown ticks on the main thread; every close path clears all its pending
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Root column holding the drag handle, then body (content rows), then bottom (footer buttons),
     * in that order.
     */
    private final LinearLayout sheet;
    private final LinearLayout body;
    private final LinearLayout bottom;
    private Popup popup;
    /**
     * Stays null until build(), so the title's close button and isOpen() do nothing useful before
     * then.
     */
    private BottomSheetDialog dialog;
    private Runnable onClose;
    /**
     * Read only in build(), so it must be set before building.
     */
    private boolean cancelable = true;
    private boolean stay;
    private int countdown;
    private String countdownLabel;
    /**
     * Set by the first of act, dismiss, cancelled or countdown expiry; every later call returns
     * early. The stay path in act leaves it false.
     */
    private boolean done;
    /**
     * Last PRIMARY or GO footer button; the countdown text is written into it.
     */
    private TextView countdownButton;
    private SwipeButton lastSwipe;

    /** The most recently added swipe button. */
    public SwipeButton lastSwipe() {
        return lastSwipe;
    }

    public SystemSheet(Context context) {
        this.context = context;

        sheet = Ui.column(context);
        sheet.setPadding(dp(14), dp(8), dp(14), dp(16));
        sheet.setBackground(Ui.shape(context, Ui.SHEET, 22));

        // handle bar
        var handle = new View(context);
        handle.setBackground(Ui.shape(context, Ui.BORDER, 3));
        var handleLp = new LinearLayout.LayoutParams(dp(40), dp(5));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = dp(12);
        sheet.addView(handle, handleLp);

        body = Ui.column(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, as in the other layout params below.
        sheet.addView(body, new LinearLayout.LayoutParams(-1, -2));

        bottom = Ui.row(context);
        sheet.addView(bottom, Ui.margins(-1, -2, 0, dp(4), 0, 0));
    }

    /** The context the sheet belongs to (for navigation from button actions). */
    public Context context() {
        return context;
    }

    /** Bold centred heading with a close button. */
    public SystemSheet title(String text) {
        var row = new FrameLayout(context);
        var t = Ui.text(context, text, 17, Ui.TEXT, true);
        t.setGravity(Gravity.CENTER);
        row.addView(t, new FrameLayout.LayoutParams(-1, -1));
        // Cancels rather than dismisses, so the cancel listener runs cancelled() and onClose
        // fires.
        row.addView(Ui.close(context, 40, () -> {
            if (dialog != null) dialog.cancel();
        }), new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.END | Gravity.CENTER_VERTICAL));
        add(row, 4);
        ((LinearLayout.LayoutParams) row.getLayoutParams()).height = dp(44);
        return this;
    }

    /** Small uppercase caption for a group of controls below it. */
    public SystemSheet label(String caption, String hint) {
        var row = Ui.row(context);
        var text = Ui.oneLine(context, caption.toUpperCase(Locale.getDefault()), 11, Ui.GRAY, true);
        text.setLetterSpacing(0.06f);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // The hint is optional; null or empty adds only the weighted caption.
        if (hint != null && !hint.isEmpty()) {
            row.addView(Ui.oneLine(context, hint, 11, Ui.GRAY, false));
        }
        row.setPadding(dp(4), 0, dp(4), 0);
        add(row, 16);
        return this;
    }

    /** Drops every body row and footer button added so far (the sheet stays open). */
    public SystemSheet reset() {
        body.removeAllViews();
        bottom.removeAllViews();
        // Also stops a running countdown at its next tick, since tick returns when this is null.
        countdownButton = null;
        return this;
    }

    /** True while the sheet is shown and no action has been taken yet. */
    public boolean isOpen() {
        return dialog != null && dialog.isShowing() && !done;
    }

    /** Closes the sheet programmatically. */
    public void dismiss() {
        // Unlike a user cancel or countdown expiry, this path never runs onClose.
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        close();
    }

    private int dp(float value) {
        return Ui.dp(context, value);
    }

    private void add(View view, int topMarginDp) {
        // The first body child gets no top margin and later ones get topMarginDp, so the spacing
        // falls only between rows.
        body.addView(view, Ui.margins(-1, -2, 0, body.getChildCount() == 0 ? 0 : dp(topMarginDp), 0, 0));
    }

    /** Icon tile on a tinted background. */
    private ImageView tile(int icon, int color, int restColor) {
        var view = new ImageView(context);
        view.setImageResource(icon);
        // lighter variants of the accent colors for the icon
        if (color == Ui.PURPLE) color = Ui.PURPLE_SOFT;
        else if (color == Ui.YELLOW) color = Ui.YELLOW_TEXT;
        // Only the icon tint uses the softened color; callers compute the tile background from the
        // original accent before this swap.
        view.setColorFilter(color);
        view.setPadding(dp(9), dp(9), dp(9), dp(9));
        view.setBackground(Ui.shape(context, restColor, 12));
        // Decorative; the enclosing row's text or content description carries the meaning.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /** Accent header: soft tinted tile, a title line and an optional "value note" column. */
    public SystemSheet head(int icon, int color, String title, String text, String value, String valueNote) {
        return head(icon, color, title, text, value, valueNote, 0);
    }

    /** Header variant of {@link #head} without the value column. */
    public SystemSheet head(int icon, int color, String title, String text) {
        return head(icon, color, title, text, null, null, 0);
    }

    /** Accent-filled header: a card whose whole background is the color. */
    public SystemSheet filledHead(int icon, int color, String title, String text, String value, String valueNote) {
        // The accent becomes the card fill and the icon is tinted white.
        return head(icon, Color.WHITE, title, text, value, valueNote, color);
    }

    /**
     * A filled value of 0 means an outlined card; any other value is used as the card background
     * color.
     */
    private SystemSheet head(int icon, int color, String title, String text, String value, String valueNote, int filled) {
        var head = Ui.row(context);
        head.setPadding(dp(12), dp(12), dp(14), dp(12));
        head.setMinimumHeight(dp(68));
        head.setBackground(filled != 0
                ? Ui.shape(context, filled, 18)
                : Ui.outlined(context, Ui.CARD, 18));

        // Tile background is translucent white (alpha 56) on a filled card, otherwise the accent
        // passed through Ui.alpha with 40.
        head.addView(tile(icon, color, filled != 0 ? Color.argb(56, 255, 255, 255) : Ui.alpha(color, 40)),
                new LinearLayout.LayoutParams(dp(40), dp(40)));

        var col = Ui.column(context);
        var textColor = filled != 0 ? Color.WHITE : Ui.TEXT;
        var titleView = Ui.text(context, title, 17, textColor, true);
        titleView.setMaxLines(2);
        col.addView(titleView);
        if (text != null && !text.isEmpty()) {
            col.addView(Ui.oneLine(context, text, 12,
                    filled != 0 ? Color.argb(225, 255, 255, 255) : Ui.GRAY, false),
                    Ui.margins(-2, -2, 0, dp(4), 0, 0));
        }
        // Weight 1 is set after adding, so the text column takes the spare width and pushes the
        // value column to the end.
        head.addView(col, Ui.margins(0, -2, dp(12), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) col.getLayoutParams()).weight = 1;

        if (value != null && !value.isEmpty()) {
            var side = Ui.column(context);
            side.setGravity(Gravity.END);
            var bigText = Ui.oneLine(context, value, 20, filled != 0 ? Color.WHITE : Ui.TEXT, true);
            // the big value is never ellipsized
            bigText.setGravity(Gravity.END);
            bigText.setEllipsize(null);
            side.addView(bigText, new LinearLayout.LayoutParams(-2, -2));
            if (valueNote != null && !valueNote.isEmpty()) {
                var note = Ui.oneLine(context, valueNote, 11,
                        filled != 0 ? Color.argb(225, 255, 255, 255) : Ui.GRAY, false);
                note.setGravity(Gravity.END);
                side.addView(note, Ui.margins(-2, -2, 0, dp(3), 0, 0));
            }
            head.addView(side);
        }

        // Example: title "Trip", text null, value "500", valueNote "rub" gives "Trip. 500 rub".
        // Only null parts are skipped, so an empty text still adds ". ".
        head.setContentDescription(title + (text == null ? "" : ". " + text)
                + (value == null ? "" : ". " + value + " " + (valueNote == null ? "" : valueNote)));
        add(head, 8);
        return this;
    }

    /** Multi-line body paragraph, selectable for copy. */
    public SystemSheet text(CharSequence text) {
        // Null or empty input adds nothing, so no blank gap appears.
        if (text == null || text.length() == 0) return this;
        var view = Ui.text(context, text, 15, Ui.TEXT, false);
        view.setLineSpacing(dp(3), 1);
        view.setPadding(dp(4), dp(4), dp(4), dp(2));
        view.setTextIsSelectable(true);
        add(view, 12);
        return this;
    }

    /** Neutral explanatory panel. */
    public SystemSheet note(CharSequence text) {
        if (text == null || text.length() == 0) return this;
        var view = Ui.text(context, text, 13, Ui.GRAY, false);
        view.setLineSpacing(dp(2), 1);
        view.setPadding(dp(14), dp(12), dp(14), dp(12));
        view.setBackground(Ui.shape(context, Ui.CARD, 16));
        add(view, 8);
        return this;
    }

    /** Small support-code line under the body. */
    public SystemSheet code(String value) {
        if (value == null || value.isEmpty()) return this;
        // The value is inserted into the sheet_support_code string resource.
        var text = Ui.oneLine(context, context.getString(R.string.sheet_support_code, value), 11, Ui.GRAY, false);
        text.setPadding(dp(4), 0, dp(4), 0);
        text.setAlpha(0.8f);
        add(text, 8);
        return this;
    }

    /** A row of equal-width stat tiles: {value, label} pairs. */
    public SystemSheet tiles(String[]... tiles) {
        add(tileRow(context, tiles), 8);
        return this;
    }

    /** Builds the stat-tile strip as a standalone row addable at any depth (see {@link #view}). */
    public static LinearLayout tileRow(Context context, String[]... tiles) {
        var row = Ui.row(context);
        row.setGravity(Gravity.TOP);
        // Each tile array must have at least two entries: [0] is the big value and [1] the label.
        for (var tile : tiles) {
            var col = Ui.column(context);
            var vPad = Ui.dp(context, 10);
            // The left padding is 12dp; the other sides share vPad (10dp).
            col.setPadding(Ui.dp(context, 12), vPad, vPad, vPad);
            col.setBackground(Ui.shape(context, Ui.CARD, 14));
            col.addView(Ui.oneLine(context, tile[0], 17, Ui.TEXT, true));
            col.addView(Ui.oneLine(context, tile[1], 11, Ui.GRAY, false),
                    Ui.margins(-2, -2, 0, Ui.dp(context, 4), 0, 0));
            col.setContentDescription(tile[0] + " " + tile[1]);
            var lp = new LinearLayout.LayoutParams(0, -2, 1);
            // The margin goes only between tiles, so the strip starts flush with the body edge.
            if (row.getChildCount() > 0) lp.leftMargin = Ui.dp(context, 8);
            row.addView(col, lp);
        }
        return row;
    }

    /** Tappable row with optional icon and a chevron — the generic list affordance. */
    public SystemSheet row(int icon, int color, String title, String text, Runnable action) {
        return row(icon, color, title, text, null, action);
    }

    /** Row variant carrying a custom trailing view. */
    public SystemSheet row(int icon, int color, String title, String text, View trailing, Runnable action) {
        var row = Ui.row(context);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setMinimumHeight(dp(58));
        // Touch feedback is drawn only for rows that have an action.
        row.setBackground(action != null
                ? Ui.touch(context, Ui.shape(context, Ui.CARD, 16), 16)
                : Ui.shape(context, Ui.CARD, 16));

        if (icon != 0) {
            row.addView(tile(icon, color, Ui.alpha(color, 40)),
                    new LinearLayout.LayoutParams(dp(36), dp(36)));
        }

        var col = Ui.column(context);
        var titleView = Ui.text(context, title, 15, Ui.TEXT, true);
        titleView.setMaxLines(2);
        col.addView(titleView);
        if (text != null && !text.isEmpty()) {
            var sub = Ui.text(context, text, 12, Ui.GRAY, false);
            sub.setMaxLines(2);
            col.addView(sub, Ui.margins(-2, -2, 0, dp(3), 0, 0));
        }
        // The text starts 12dp after an icon, or 4dp from the edge without one.
        row.addView(col, Ui.margins(0, -2, icon != 0 ? dp(12) : dp(4), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) col.getLayoutParams()).weight = 1;

        // A custom trailing view replaces the chevron even when there is an action.
        if (trailing != null) {
            row.addView(trailing);
        } else if (action != null) {
            var chevron = new ImageView(context);
            chevron.setImageResource(R.drawable.ic_chevron_right);
            chevron.setColorFilter(Ui.GRAY);
            row.addView(chevron, new LinearLayout.LayoutParams(dp(18), dp(18)));
        }

        if (action != null) {
            // Clicks go through act, so the done and stay rules apply.
            row.setOnClickListener(v -> act(action));
        }
        add(row, 8);
        return this;
    }

    /** Custom body row. */
    public SystemSheet view(View view) {
        add(view, 8);
        return this;
    }

    /**
     * Edge-to-edge content: negative horizontal margins pull it past the sheet padding,
     * with child clipping turned off so it is not cut.
     */
    public SystemSheet bleed(View view) {
        // Clipping is turned off on both the sheet and the body; otherwise the negative margins
        // would cut the view at the padding.
        sheet.setClipToPadding(false);
        sheet.setClipChildren(false);
        body.setClipChildren(false);
        // -14dp matches the sheet's 14dp horizontal padding, so the view reaches the sheet edges.
        body.addView(view, Ui.margins(-1, -2, -dp(14), body.getChildCount() == 0 ? 0 : dp(8), -dp(14), 0));
        return this;
    }

    /** Builds an unplaced footer button (purple, red or green fill, or subtle gray). */
    private TextView buttonView(String text, int style) {
        // Text is ON_ACCENT on purple, white on red or green, and the normal text color otherwise.
        var button = Ui.text(context, text, 16,
                style == PRIMARY ? Ui.ON_ACCENT
                        : style == DANGER || style == GO ? Color.WHITE : Ui.TEXT, true);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setPadding(dp(10), 0, dp(10), 0);
        // SAFE, and any other unknown style value, gets the card fill, which is CARD2 in dark
        // mode.
        var fill = style == PRIMARY ? Ui.PURPLE
                : style == DANGER ? Ui.RED
                : style == GO ? Ui.GREEN
                : (Ui.DARK ? Ui.CARD2 : Ui.CARD);
        button.setBackground(Ui.touch(context, Ui.shape(context, fill, 16), 16));
        button.setFocusable(true);
        // announce the text view as a button to accessibility services
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        return button;
    }

    /** Adds a footer button to the bottom bar. PRIMARY/GO get the countdown label. */
    public SystemSheet button(String text, int style, Runnable action) {
        var button = buttonView(text, style);
        button.setOnClickListener(v -> act(action));
        // Each button has weight 1 and a 56dp height, so plain buttons share the width equally.
        var lp = new LinearLayout.LayoutParams(0, dp(56), 1);
        if (bottom.getChildCount() > 0) lp.leftMargin = dp(10);
        bottom.addView(button, lp);
        // Shows the footer again in case build() or an earlier state had hidden it.
        Ui.gone(bottom, false);
        // A later PRIMARY or GO button replaces an earlier one as the countdown target.
        if (style == PRIMARY || style == GO) countdownButton = button;
        return this;
    }

    /** Adds a swipe-to-confirm button. */
    public SystemSheet swipe(String text, String subtitle, int fillColor, int trackColor, int underColor, Runnable action) {
        var swipeButton = new SwipeButton(context);
        swipeButton.setColors(fillColor, trackColor, underColor);
        swipeButton.setText(text, subtitle);
        swipeButton.setOnSwipe(() -> act(action));
        // Example: after one weight-1 button, the swipe gets 2.2 of 3.2 shares, about 69% of the
        // width. As the first footer item it gets weight 1.
        var lp = new LinearLayout.LayoutParams(0, dp(64), bottom.getChildCount() > 0 ? 2.2f : 1f);
        if (bottom.getChildCount() > 0) lp.leftMargin = dp(10);
        bottom.addView(swipeButton, lp);
        Ui.gone(bottom, false);
        lastSwipe = swipeButton;
        return this;
    }

    public SystemSheet cancelable(boolean value) {
        cancelable = value;
        return this;
    }

    public SystemSheet onClose(Runnable listener) {
        onClose = listener;
        return this;
    }

    /** Shows a ticking countdown on the button and closes the sheet with it. */
    public SystemSheet autoClose(int seconds) {
        // Read when the dialog is shown. It only runs if the value is above 0 and a PRIMARY or GO
        // button exists.
        countdown = seconds;
        return this;
    }

    /** Keeps the sheet open after a button action (multi-step flows). */
    public SystemSheet stay() {
        stay = true;
        return this;
    }

    /**
     * With stay and a non-null action, the action runs and the sheet stays open with done still
     * false. Otherwise the sheet closes first and the action runs after. onClose is not called on
     * this path.
     */
    private void act(Runnable action) {
        if (done) return;
        if (stay && action != null) {
            action.run();
            return;
        }
        done = true;
        handler.removeCallbacksAndMessages(null);
        close();
        if (action != null) action.run();
    }

    /**
     * Runs from the dialog's cancel listener, which covers back, outside touch, drag-down and the
     * title close button. Dialog.cancel already dismisses the dialog, so only the popup and
     * onClose are notified here.
     */
    private void cancelled() {
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        if (popup != null) popup.closed();
        if (onClose != null) onClose.run();
    }

    private void close() {
        if (popup != null) popup.closed();
        if (dialog != null && dialog.isShowing()) {
            // Any RuntimeException from dismiss is swallowed, so the close path still completes.
            try {
                dialog.dismiss();
            } catch (RuntimeException ignore) {
            }
        }
    }

    /**
     * Example: with autoClose(3), the button shows the label with 3, then 2 and 1 a second apart.
     * On the fourth run the count is 0, so the sheet closes about three seconds after showing and
     * runs onClose.
     */
    private void tick() {
        if (done || countdownButton == null) return;
        if (countdown <= 0) {
            done = true;
            close();
            if (onClose != null) onClose.run();
            return;
        }
        countdownButton.setText(context.getString(R.string.sheet_countdown, countdownLabel, countdown));
        countdown--;
        // Re-posts itself; the done check and the handler clearing on every close path end the
        // chain.
        handler.postDelayed(this::tick, 1000);
    }

    /** Builds the (not yet shown) dialog — the popup path returns this. */
    public Dialog build() {
        var scroll = new NestedScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        // Each call adds the same sheet view to a new scroll view, so a sheet is built only once.
        scroll.addView(sheet);

        dialog = new BottomSheetDialog(context, Ui.sheetTheme());
        // width is capped at 640dp
        var width = Math.min(context.getResources().getDisplayMetrics().widthPixels, dp(640));
        dialog.setContentView(scroll, new ViewGroup.LayoutParams(width, -2));
        // for non-cancelable sheets the swipe-down drag is off too
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setDismissWithAnimation(true);
        dialog.getBehavior().setHideable(cancelable);
        dialog.getBehavior().setDraggable(cancelable);
        // Skipping the collapsed state means a drag-down hides the sheet directly from expanded.
        dialog.getBehavior().setSkipCollapsed(true);
        // never taller than the screen minus 48dp
        dialog.getBehavior().setMaxHeight(context.getResources().getDisplayMetrics().heightPixels - dp(48));
        // Routes every user cancel into cancelled(), which runs onClose.
        dialog.setOnCancelListener(d -> cancelled());

        Window win = dialog.getWindow();
        if (win != null) {
            win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            win.setDimAmount(0.45f);
            win.setNavigationBarColor(Ui.SHEET);
            Ui.barIcons(win);
        }

        dialog.setOnShowListener(d -> {
            View bsSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // Makes the library's sheet container transparent so the rounded background of the
            // sheet column shows through.
            if (bsSheet != null) bsSheet.setBackgroundColor(Color.TRANSPARENT);
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            if (countdown > 0 && countdownButton != null) {
                // The label is captured once at show time, after all buttons exist, so each tick
                // formats from the original text rather than the previous countdown text.
                countdownLabel = countdownButton.getText().toString();
                tick();
            }
        });
        // Any dismissal, including ones not made through this class, stops pending ticks.
        dialog.setOnDismissListener(d -> handler.removeCallbacksAndMessages(null));

        // build() only hides an empty footer; a later button() or swipe() call shows it again.
        if (bottom.getChildCount() == 0) Ui.gone(bottom, true);
        return dialog;
    }

    /** Shows the dialog and returns it. */
    public Dialog show() {
        var dlg = build();
        dlg.show();
        return dlg;
    }
}
