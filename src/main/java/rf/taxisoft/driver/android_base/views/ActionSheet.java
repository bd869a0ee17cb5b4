/*
 * Builds a bottom-sheet menu in code: the constructor lays out a drag handle and a title header
 * with a close button, and each row call appends a tappable entry and returns the same sheet so
 * calls can be chained. show wraps the content in a scroll view, creates the dialog and opens it
 * fully expanded. The dialog field is null until show runs, so the close button and the rows check
 * it before dismissing. show should run only once, because the content view can be placed in just
 * one parent.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;

public final class ActionSheet {
    private final Context context;
    private final LinearLayout sheet;
    private BottomSheetDialog dialog;

    public ActionSheet(Context context, String title) {
        this.context = context;
        sheet = Ui.column(context);
        sheet.setPadding(dp(14), dp(8), dp(14), dp(18));
        sheet.setBackground(Ui.shape(context, Ui.SHEET, 22));
        View handle = new View(context);
        handle.setBackground(Ui.shape(context, Ui.BORDER, 3));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(dp(40), dp(5));
        hlp.gravity = Gravity.CENTER_HORIZONTAL;
        hlp.bottomMargin = dp(10);
        sheet.addView(handle, hlp);
        TextView tv = Ui.text(context, title, 17, Ui.TEXT, true);
        tv.setGravity(Gravity.CENTER);
        FrameLayout hdr = new FrameLayout(context);
        // A width and height of -1 mean MATCH_PARENT, so the title is centred across the whole
        // header while the close button sits on top of it at the end.
        hdr.addView(tv, new FrameLayout.LayoutParams(-1, -1));
        hdr.addView(Ui.close(context, 44, () -> {
            if (dialog != null)
                dialog.dismiss();
        }), new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END | Gravity.CENTER_VERTICAL));
        sheet.addView(hdr, Ui.margins(-1, dp(44), 0, 0, 0, dp(10)));
    }

    public ActionSheet row(int iconRes, int iconColor, String title, String subtitle, Runnable action) {
        LinearLayout r = Ui.row(context);
        r.setPadding(dp(12), dp(10), dp(12), dp(10));
        r.setMinimumHeight(dp(56));
        r.setBackground(Ui.touch(context, Ui.shape(context, Ui.CARD, 16), 16));
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        // Purple and yellow icons are tinted with softer or text-specific shades; any other colour
        // is used unchanged.
        icon.setColorFilter(iconColor == Ui.PURPLE ? Ui.PURPLE_SOFT : iconColor == Ui.YELLOW ? Ui.YELLOW_TEXT : iconColor);
        icon.setPadding(dp(7), dp(7), dp(7), dp(7));
        // The icon's backdrop is the same colour at alpha 40 of 255, about 16% opacity, so it
        // reads as a light tint behind the glyph.
        icon.setBackground(Ui.shape(context, Color.argb(40, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor)), 10));
        r.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout texts = Ui.column(context);
        texts.addView(Ui.oneLine(context, title, 15, Ui.TEXT, true));
        if (subtitle != null && !subtitle.isEmpty())
            texts.addView(Ui.oneLine(context, subtitle, 12, Ui.GRAY, false), Ui.margins(-2, -2, 0, dp(3), 0, 0));
        r.addView(texts, Ui.margins(0, -2, dp(12), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) texts.getLayoutParams()).weight = 1;
        ImageView chevron = new ImageView(context);
        chevron.setImageResource(R.drawable.ic_chevron_right);
        chevron.setColorFilter(Ui.GRAY);
        r.addView(chevron, new LinearLayout.LayoutParams(dp(18), dp(18)));
        r.setOnClickListener(v -> {
            // The sheet is dismissed before the action runs, so an action that opens another
            // screen or dialog does not leave this sheet on top.
            if (dialog != null)
                dialog.dismiss();
            action.run();
        });
        sheet.addView(r, Ui.margins(-1, -2, 0, 0, 0, dp(8)));
        return this;
    }

    public void show() {
        NestedScrollView scroll = new NestedScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(sheet);
        dialog = new BottomSheetDialog(context, Ui.sheetTheme());
        dialog.setContentView(scroll);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setDismissWithAnimation(true);
        dialog.getBehavior().setHideable(true);
        dialog.getBehavior().setDraggable(true);
        dialog.getBehavior().setSkipCollapsed(true);
        // The height is capped at the screen height minus 64dp, so a long list scrolls inside the
        // sheet rather than covering the whole screen.
        dialog.getBehavior().setMaxHeight(context.getResources().getDisplayMetrics().heightPixels - dp(64));
        Window w = dialog.getWindow();
        if (w != null) {
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.45f);
            w.setNavigationBarColor(Ui.SHEET);
            Ui.barIcons(w);
        }
        dialog.show();
        // The library's sheet container is made transparent so that only the rounded shape set on
        // the content shows. The container is found only after show, once the dialog's views
        // exist.
        View s = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (s != null)
            s.setBackgroundColor(Color.TRANSPARENT);
        // With skipCollapsed set, the sheet opens fully expanded, and dragging it down hides it
        // instead of stopping half way.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private int dp(float value) {
        return Ui.dp(context, value);
    }
}
