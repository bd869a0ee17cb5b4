/*
 * Builds a sheet with one labelled slider per configurable font group, keeping edits as whole
 * percentages in the percents array until Done copies them back. The first fill loads the saved
 * multipliers through FontSizes.init and rounds each to a percent. Later fills reuse the array, so
 * edits not yet saved survive a refill. Each slider's listener writes its own slot and updates the
 * value label beside the group name. Done divides each percent by 100, sets every group multiplier
 * and then calls FontSizes.save.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Slider;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.utils.FontSizes;
import rf.taxisoft.driver.android_base.utils.FontSizes.FontSizesGroups;

/**
 * Sets the text size of each configurable font group; the popups inflated after Done take it.
 */
public final class FontSizesSheet extends SystemSheet.Popup {
    /** Percentage per configurable group; null until the sheet is first filled. */
    private int[] percents;

    @Override
    protected void fill(SystemSheet sheet, TaxiSoftApp app) {
        Context ctx = sheet.context();
        List<FontSizesGroups> groups = FontSizesGroups.CONFIGURABLE;
        // Only the first fill starts from the saved sizes.
        if (percents == null) {
            FontSizes.init(ctx);
            percents = new int[groups.size()];
            // Example: a saved multiplier of 1.15 becomes 115 through Math.round(1.15 * 100); the
            // slot order matches CONFIGURABLE, which the Done loop relies on.
            for (int i = 0; i < percents.length; i++)
                percents[i] = Math.round(FontSizes.getGroupMultiplier(groups.get(i)) * 100);
        }

        sheet.title(ctx.getString(R.string.settings_fonts));
        LinearLayout well = Ui.column(ctx);
        well.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12));
        well.setBackground(Ui.shape(ctx, Ui.CARD, 16));
        for (int i = 0; i < percents.length; i++) {
            // A final copy of the index for the listener lambda, so each slider writes only its
            // own group's slot.
            final int group = i;
            String name = ctx.getString(groups.get(i).getNameRes());
            LinearLayout head = Ui.row(ctx);
            head.addView(Ui.oneLine(ctx, name, 15, Ui.TEXT, true), new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView value = Ui.oneLine(ctx, ctx.getString(R.string.ui_scale_value, percents[i]), 15,
                    Ui.PURPLE_SOFT, true);
            head.addView(value);
            // The first head has no top margin; each later head gets 10 dp to separate it from the
            // slider above.
            well.addView(head, Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0, i == 0 ? 0 : Ui.dp(ctx, 10), 0, 0));

            // The bounds are FontSizes' minimum and maximum multipliers scaled to percents, so the
            // slider works in the same units as percents.
            Slider slider = new Slider(ctx)
                    .range(Math.round(FontSizes.MIN_MULTIPLIER * 100), Math.round(FontSizes.MAX_MULTIPLIER * 100), 10)
                    .value(percents[i])
                    .labels(ctx.getString(R.string.slider_smaller), ctx.getString(R.string.slider_larger))
                    .format(p -> ctx.getString(R.string.ui_scale_value, p));
            slider.setContentDescription(name);
            // The second argument is not checked, so any change, by the user or not, updates the
            // slot and the label; nothing is stored until Done.
            slider.listener((p, user) -> {
                percents[group] = p;
                value.setText(ctx.getString(R.string.ui_scale_value, p));
            });
            well.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        sheet.view(well);

        // Done writes every group, changed or not, converting back: 120 becomes 1.2f.
        sheet.button(ctx.getString(R.string.done), SystemSheet.PRIMARY, () -> {
            for (int i = 0; i < percents.length; i++)
                FontSizes.setGroupMultiplier(groups.get(i), percents[i] / 100f);
            // Saved once, after all groups are set.
            FontSizes.save(ctx);
        });
    }
}
