/*
 * A sheet popup for choosing an app-wide UI scale percentage with a slider, above a live home
 * header redrawn at each candidate scale that ignores touches. fill builds the panel, and the
 * percent field keeps the pending choice across refills. Two buttons both go through apply: one
 * passes the automatic scale, the other the slider's choice. apply saves the value and restarts
 * the app's views only when the stored scale differs from the one read when fill began.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Slider;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiScale;

/**
 * Picks the UI scale for the whole app.
 *
 * The top of the panel is a live home header rendered at the candidate scale.
 */
public final class UiScaleSheet extends SystemSheet.Popup {
    /** Percentage currently selected; -1 until the sheet is first filled. */
    private int percent = -1;

    @Override
    protected void fill(SystemSheet sheet, TaxiSoftApp app) {
        Context ctx = sheet.context();
        int auto = UiScale.auto(ctx);
        int largest = UiScale.max(ctx);
        int saved = UiScale.current(ctx);
        // Only the first fill seeds from the saved value; later fills keep the user's pending
        // choice.
        if (percent < 0) percent = saved;

        sheet.title(ctx.getString(R.string.ui_scale_title));
        sheet.label(ctx.getString(R.string.ui_scale_preview), null);

        // Live preview of the home header; touches are swallowed so it
        // cannot be scrolled or tapped.
        FrameLayout preview = new FrameLayout(ctx) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Claiming every touch keeps them all from the header's children.
                return true;
            }
        };
        preview.setBackgroundColor(Ui.BG);
        preview.setPadding(0, Ui.dp(ctx, 4), 0, Ui.dp(ctx, 4));
        preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        sheet.bleed(preview);
        // Measured once per fill. The preview is centered at the main frame's width so it matches
        // the real header.
        int maxPreviewWidth = dashboardContentWidth(ctx);

        LinearLayout well = Ui.column(ctx);
        well.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12));
        well.setBackground(Ui.shape(ctx, Ui.CARD, 16));

        // Title row with the current percentage shown large.
        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.oneLine(ctx, ctx.getString(R.string.ui_scale_title), 15,
                Ui.TEXT, true), new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView value = Ui.oneLine(ctx, "", 20, Ui.PURPLE_SOFT, true);
        head.addView(value);
        well.addView(head);

        // The slider runs from 85 to the device maximum in steps of 5. Its value is clamped to
        // largest so a saved value above the current maximum still fits the range.
        Slider slider = new Slider(ctx)
                .range(85, largest, 5)
                .value(Math.min(percent, largest))
                .labels(ctx.getString(R.string.slider_smaller), ctx.getString(R.string.slider_larger))
                .mark(auto, ctx.getString(R.string.slider_auto))
                .format(p -> ctx.getString(R.string.ui_scale_value, p));
        slider.setContentDescription(ctx.getString(R.string.ui_scale_title));
        well.addView(slider, Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, Ui.dp(ctx, 4), 0, 0));

        TextView note = Ui.text(ctx, ctx.getString(R.string.ui_scale_hint, auto),
                13, Ui.GRAY, false);
        note.setLineSpacing(Ui.dp(ctx, 2), 1.0f);
        well.addView(note, Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, Ui.dp(ctx, 10), 0, 0));
        sheet.view(well);

        // Each render throws away the previous header and builds a new one from a context prepared
        // for the candidate percent. Its two callbacks are empty because the preview takes no
        // touches.
        Runnable render = () -> {
            value.setText(ctx.getString(percent == auto
                    ? R.string.ui_scale_auto_value : R.string.ui_scale_value, percent));
            preview.removeAllViews();
            Context at = UiScale.preview(ctx, percent);
            HomeHeader header = new HomeHeader(at, app, () -> {
            }, () -> {
            });
            String shift = WorkChip.text(at);
            // A null text from WorkChip falls back to the off-shift label.
            header.setWork(shift == null ? at.getString(R.string.home_chip_off_shift) : shift,
                    WorkChip.color(), WorkChip.textColor(), null);
            preview.addView(header, new FrameLayout.LayoutParams(maxPreviewWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
            header.start();
        };
        render.run();

        slider.listener((p, user) -> {
            // Repeated reports of the same value are ignored, so the header is not rebuilt for
            // nothing.
            if (p == percent) return;
            percent = p;
            render.run();
        });

        // Fit applies the automatic scale wherever the slider stands. Both buttons compare against
        // saved, the value read when fill began.
        sheet.button(ctx.getString(R.string.ui_scale_fit), 0, () -> apply(app, ctx, auto, saved));
        sheet.button(ctx.getString(R.string.ui_scale_done), 1, () -> apply(app, ctx, percent, saved));
    }

    /**
     * Width of the hosting activity's main frame, or MATCH_PARENT when it is
     * not known yet.
     */
    private static int dashboardContentWidth(Context sheet) {
        // Unwraps ContextWrapper layers until an Activity is reached or no wrapper remains. If no
        // activity is found, or the frame has zero width because it is not laid out yet, the
        // result is MATCH_PARENT.
        Context current = sheet;
        while (current instanceof ContextWrapper
                && !(current instanceof Activity)) {
            current = ((ContextWrapper) current).getBaseContext();
        }
        View frame = current instanceof Activity
                ? ((Activity) current).findViewById(R.id.act_main_frame) : null;
        int width = frame != null ? frame.getWidth() : 0;
        return width > 0 ? width : LinearLayout.LayoutParams.MATCH_PARENT;
    }

    /**
     * Save, then restart the views only if the scale actually changed.
     */
    private static void apply(TaxiSoftApp app, Context ctx, int chosen, int saved) {
        UiScale.choose(ctx, chosen);
        // Compares the stored scale read back after saving with saved, rather than comparing
        // chosen. For example, saved 100 with 100 stored again causes no restart.
        if (UiScale.current(ctx) != saved) app.restartViews();
    }
}
