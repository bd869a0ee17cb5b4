/*
 * Builds the header shared by screens. A top row holds a round left button, a link pill and a work
 * chip, and below it sits a title row with an optional round action button. bind() switches the
 * left button between menu and back, sets the title and shows or hides the action. TopRow measures
 * the chip first and gives the pill only the remaining width. start() and stop() are forwarded to
 * the pill and the chip, so callers pair them.
 */
package rf.taxisoft.driver.android_base.views;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;

/** Screen header: a top row with the menu or back button, the link pill and the work chip,
 * and a title row with an optional action button. */
public final class ScreenHeader extends LinearLayout {
    private final LinkPill pill;
    private final WorkChipView chip;
    private final ImageView left, action;
    private final TextView title;
    /**
     * Read at click time by the left button's listener, so each bind() call changes which Runnable
     * runs without re-registering the listener.
     */
    private boolean nested;

    /** An optional command shown next to the title. */
    public static final class Action {
        final int icon;
        final String description;
        final Runnable run;

        public Action(int icon, String description, Runnable run) {
            this.icon = icon;
            this.description = description;
            this.run = run;
        }
    }

    /**
     * The constructor ends with bind(false, null, null), so a fresh header shows the menu icon, an
     * empty title and no action.
     */
    public ScreenHeader(Context context, TaxiSoftApp application, Runnable menu, Runnable back) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(8), dp(8), dp(8), dp(4));
        setBackgroundColor(Ui.BG);
        LinearLayout top = new TopRow(context);
        left = round(context);
        left.setOnClickListener(view -> (nested ? back : menu).run());
        top.addView(left, new LayoutParams(dp(44), dp(44)));
        pill = new LinkPill(context, application);
        // Re-measure the row when the pill's content changes, so the pill is fitted again.
        pill.setOnChanged(top::requestLayout);
        top.addView(pill, Ui.margins(WRAP_CONTENT, dp(40), dp(6), 0, 0, 0));
        chip = new WorkChipView(context, application, 40, 12, false);
        top.addView(chip, Ui.margins(WRAP_CONTENT, dp(40), dp(6), 0, 0, 0));
        addView(top, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout titleRow = Ui.row(context);
        titleRow.setMinimumHeight(dp(44));
        title = Ui.oneLine(context, "", 20, Ui.TEXT, true);
        ViewCompat.setAccessibilityHeading(title, true);
        // A zero width with weight 1 lets the title take all the spare width, which keeps the
        // action button at the right edge.
        LayoutParams titleLayout = Ui.margins(0, WRAP_CONTENT, dp(4), 0, dp(8), 0);
        titleLayout.weight = 1;
        titleRow.addView(title, titleLayout);

        action = round(context);
        Ui.gone(action, true);
        titleRow.addView(action, new LayoutParams(dp(44), dp(44)));
        addView(titleRow, Ui.margins(MATCH_PARENT, WRAP_CONTENT, 0, dp(4), 0, 0));
        bind(false, null, null);
    }

    /** Shows back when nested and the menu otherwise; the action is hidden when none is given. */
    public void bind(boolean back, CharSequence text, Action command) {
        nested = back;
        left.setImageResource(back ? R.drawable.ic_ui_back : R.drawable.ic_ui_menu);
        left.setContentDescription(getContext().getString(back ? R.string.header_back : R.string.home_menu));
        title.setText(text == null ? "" : text);
        if (command == null) Ui.gone(action, true);
        else {
            action.setImageResource(command.icon);
            action.setContentDescription(command.description);
            action.setOnClickListener(view -> command.run.run());
            Ui.gone(action, false);
        }
    }

    /**
     * Changes just the title text and leaves the left button and the action as they are.
     */
    public void title(CharSequence text) { title.setText(text == null ? "" : text); }

    public void start() { pill.start(); chip.start(); }

    public void stop() { pill.stop(); chip.stop(); }

    /**
     * Makes a 44dp button with 12dp padding on every side, which leaves 20dp for the tinted icon;
     * the background shape and touch radius of 22 is half of that 44dp size.
     */
    private ImageView round(Context context) {
        ImageView image = new ImageView(context);
        image.setColorFilter(Ui.TEXT);
        image.setPadding(dp(12), dp(12), dp(12), dp(12));
        image.setBackground(Ui.touch(context,
                Ui.shape(context, Ui.CHIP, 22), 22));
        return image;
    }

    private int dp(float value) { return Ui.dp(getContext(), value); }

    /** Distributes the row's width between the pill and the chip, so the chip is never pushed off. */
    private final class TopRow extends LinearLayout {
        TopRow(Context context) { super(context); setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // The width left for the pill is the row width minus padding, the 44dp left button and
            // the pill's 6dp start margin; for example, 360dp gives 310dp.
            int width = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight()
                    - dp(44) - dp(6);
            if (chip.getVisibility() != GONE) {
                // The chip is measured at its natural width with an exact 40dp height, matching
                // its layout height.
                chip.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(dp(40), MeasureSpec.EXACTLY));
                // The chip's width and its 6dp margin are then subtracted; continuing the example,
                // a 120dp chip leaves 184dp for the pill.
                width -= chip.getMeasuredWidth() + dp(6);
            }
            // The pill is fitted before super.onMeasure, so the normal LinearLayout pass measures
            // it at the reduced size and the chip stays on screen.
            pill.fitTo(width);
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
