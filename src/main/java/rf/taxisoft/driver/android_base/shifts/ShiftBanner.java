/*
 * Shows a short banner at the top of an activity's content frame, with an icon, a title and an
 * optional subtitle. It slides in and fades out after three seconds, and a tap runs an optional
 * action. A weak reference to the last banner means a new one replaces it. top() places the banner
 * below the status bar and the root view's top margin.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;

/**
 * Brief change-of-state banner: it blocks nothing, disappears on its own, and can run an action
 * when tapped.
 */
public final class ShiftBanner {
    private ShiftBanner() {}

    /**
     * Weak, so a stored banner does not keep a closed activity's views in memory.
     */
    private static WeakReference<View> current = new WeakReference<>(null);

    public static void show(Activity activity, int iconRes, int tint, String title, String sub,
                            Runnable onTap) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final ViewGroup content = activity.findViewById(android.R.id.content);
        // Needs a FrameLayout so Gravity.TOP layout params apply; otherwise nothing is shown.
        if (!(content instanceof FrameLayout)) {
            return;
        }

        View existing = current.get();
        // Removes the previous banner so only one is on screen.
        if (existing != null && existing.getParent() instanceof ViewGroup) {
            ((ViewGroup) existing.getParent()).removeView(existing);
        }

        LinearLayout row = Ui.row(activity);
        int p = Ui.dp(activity, 10);
        row.setPadding(p, p, Ui.dp(activity, 12), p);
        row.setBackground(Ui.touch(activity,
                Ui.shape(activity, Ui.alpha(Ui.SHEET, 245), 18), 18));
        row.setElevation(Ui.dp(activity, 6));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        // The accent color gets the on-accent color for its icon; every other tint gets a white
        // icon.
        icon.setColorFilter(tint == Ui.PURPLE ? Ui.ON_ACCENT : 0xFFFFFFFF);
        int iconPad = Ui.dp(activity, 7);
        icon.setPadding(iconPad, iconPad, iconPad, iconPad);
        icon.setBackground(Ui.shape(activity, tint, 12));
        row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(activity, 36), Ui.dp(activity, 36)));

        LinearLayout text = Ui.column(activity);
        TextView head = Ui.oneLine(activity, title, 15, Ui.TEXT, true);
        text.addView(head);
        if (sub != null && !sub.isEmpty()) {
            TextView subView = Ui.oneLine(activity, sub, 12, Ui.GRAY, false);
            text.addView(subView, Ui.margins(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0, Ui.dp(activity, 3), 0, 0));
        }
        row.addView(text, Ui.margins(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                Ui.dp(activity, 12), 0, Ui.dp(activity, 8), 0));
        ((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1;

        // The chevron appears only when a tap does something.
        if (onTap != null) {
            ImageView arrow = new ImageView(activity);
            arrow.setImageResource(R.drawable.ic_chevron_right);
            arrow.setColorFilter(Ui.GRAY);
            row.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(activity, 18), Ui.dp(activity, 18)));
        }
        row.setContentDescription(title + (sub == null ? "" : ". " + sub));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        int side = Ui.dp(activity, 28);
        // The top offset is the status-bar offset from top() plus 62 dp.
        lp.setMargins(side, top(activity, content) + Ui.dp(activity, 62), side, 0);
        content.addView(row, lp);
        // Stored only after adding the view, so the next call can find and remove it through its
        // parent.
        current = new WeakReference<>(row);

        // brief slide-in from the top edge
        row.setAlpha(0f);
        row.setTranslationY(-Ui.dp(activity, 16));
        row.animate().alpha(1f).translationY(0f).setDuration(180).start();

        final Runnable hide = () -> {
            // Skips a banner that was already removed, such as one replaced by a newer banner or
            // hidden by a tap.
            if (row.getParent() == null) {
                return;
            }
            row.animate().alpha(0f).translationY(-Ui.dp(activity, 16)).setDuration(180)
                    .withEndAction(() -> {
                        // Rechecked at the end of the animation because a newer banner may have
                        // removed this one meanwhile.
                        if (row.getParent() instanceof ViewGroup) {
                            ((ViewGroup) row.getParent()).removeView(row);
                        }
                    }).start();
        };
        row.setOnClickListener(v -> {
            // Hides first, so the banner goes away even if the action opens another screen.
            hide.run();
            if (onTap != null) {
                onTap.run();
            }
        });
        // hides itself after three seconds
        row.postDelayed(hide, 3000);
    }

    /**
     * Top offset for the banner inside content: the status bar height, reduced when content
     * already sits below it, plus the root view's top margin.
     */
    static int top(Activity activity, ViewGroup content) {
        // Starts from the full status-bar height in pixels.
        int status = statusBar(activity);
        if (content.getParent() instanceof View) {
            View decor = (View) content.getParent();
            int[] loc = new int[2];
            content.getLocationInWindow(loc);
            int contentY = loc[1];
            decor.getLocationInWindow(loc);
            int decorContentY = loc[1] + decor.getPaddingTop();
            // When content already starts below the decor's padded top, the offset becomes
            // min(status, decorContentY). Example: status 72 and decorContentY 0 give 0.
            if (contentY > decorContentY) {
                status -= Math.max(0, status - decorContentY);
            }
        }
        View inset = activity.findViewById(R.id.rootView);
        if (inset != null && inset.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            // Negative margins are ignored.
            status += Math.max(0, ((ViewGroup.MarginLayoutParams) inset.getLayoutParams()).topMargin);
        }
        return status;
    }

    private static int statusBar(Activity activity) {
        // Root insets are read from API 23 on; they are null until the decor view is attached.
        if (Build.VERSION.SDK_INT >= 23) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                return insets.getSystemWindowInsetTop();
            }
        }
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Fallback is the system status_bar_height dimension, or 0 if it does not exist.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
