/*
 * Builds the small views the chat screens share: initials avatars, round icon buttons, rounded
 * backgrounds and an unread counter. Sizes given in dp are turned into pixels by dp. fill only
 * recolours a background laid out the way roundButton builds it. badge sets up the counter's look
 * once and passes the number to setBadge, which later count changes can call on their own.
 */
package rf.taxisoft.driver.android_base.chats;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.controls.Ui;

/**
 * Общие кусочки оформления экранов чата: аватары, кнопка-кружок, скругления,
 * счётчик непрочитанного.
 */
final class ChatUi {

    private ChatUi() {
    }

    /**
     * Multiplies by the screen density and rounds, so 10 dp at density 2.75 gives 27.5 and then 28
     * px.
     */
    static int dp(Context ctx, float value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    /** Первые буквы имени/ника: "Водитель · Здравствуйте" → "ВЗ". */
    static String initials(String name) {
        if (name == null) return "?";
        StringBuilder out = new StringBuilder();
        // Splits on runs of whitespace and the middle dot. A leading dot still leaves an empty
        // first part, which the next line skips. Taking code points keeps surrogate pairs whole.
        for (String part : name.trim().split("[\\s·]+")) {
            if (part.isEmpty()) continue;
            out.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
            // Stops at two UTF-16 units, so a single supplementary character already ends the
            // loop.
            if (out.length() >= 2) break;
        }
        // Null, blank or dot-only input gives "?".
        return out.length() == 0 ? "?" : out.toString();
    }

    /** Круглая плашка с инициалами; цвет фона стабилен от строки. */
    static TextView avatar(Context ctx, String seed, int sizeDp) {
        TextView badge = new TextView(ctx);
        badge.setText(initials(seed));
        badge.setTextColor(Color.WHITE);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        // Text size in sp is 36% of the size in dp: a 40 dp avatar gets 14.4 sp.
        badge.setTextSize(sizeDp * 0.36f);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        int[] palette = {Ui.PURPLE, Color.rgb(0, 122, 255),
                Color.rgb(255, 149, 0), Color.rgb(48, 176, 199),
                Color.rgb(175, 82, 222), Color.rgb(52, 168, 83)};
        // hashCode can be negative, so the remainder runs from -5 to 5 and abs maps it to 0..5.
        // The same seed always gets the same colour, and a null seed is treated as an empty
        // string.
        int fill = palette[Math.abs((seed == null ? "" : seed).hashCode() % palette.length)];
        circle.setColor(fill);
        // On the purple fill the white text is replaced with the colour meant for text on the
        // accent.
        if (fill == Ui.PURPLE) badge.setTextColor(Ui.ON_ACCENT);
        badge.setBackground(circle);
        return badge;
    }

    /** Кнопка-кружок с одной иконкой. */
    static ImageView roundButton(Context ctx, int icon, int fill, String desc) {
        ImageView button = new ImageView(ctx);
        button.setImageResource(icon);
        // The icon is white on red or green fills and the theme text colour on any other fill.
        button.setColorFilter(fill == Ui.RED || fill == Ui.GREEN ? Color.WHITE : Ui.TEXT);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = dp(ctx, 10);
        button.setPadding(pad, pad, pad, pad);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(fill);
        // The oval mask keeps the ripple inside the circle.
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(Color.WHITE);
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(Ui.RIPPLE), circle, mask);
        button.setBackground(ripple);
        button.setContentDescription(desc);
        button.setClickable(true);
        return button;
    }

    /** Сменить цвет заливки под ripple у кнопки из roundButton. */
    static void fill(ImageView button, int fill) {
        // Expects layer 0 of the ripple to be the GradientDrawable that roundButton puts there.
        // Views without a RippleDrawable background are left as they are.
        if (button.getBackground() instanceof RippleDrawable) {
            ((GradientDrawable) ((RippleDrawable) button.getBackground())
                    .getDrawable(0)).setColor(fill);
        }
    }

    static TextView text(Context ctx, float sp, int color, boolean bold) {
        TextView view = new TextView(ctx);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    static GradientDrawable rounded(int fill, float radiusPx) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(radiusPx);
        return shape;
    }

    /** Счётчик непрочитанного на фиолетовой плашке. */
    static TextView badge(Context ctx, int count) {
        TextView view = text(ctx, 12, Ui.ON_ACCENT, true);
        view.setGravity(Gravity.CENTER);
        view.setMinWidth(dp(ctx, 20));
        view.setPadding(dp(ctx, 6), dp(ctx, 1), dp(ctx, 6), dp(ctx, 1));
        view.setBackground(rounded(Ui.PURPLE, dp(ctx, 10)));
        setBadge(view, count);
        return view;
    }

    static void setBadge(TextView view, int count) {
        // A null view is ignored, so callers can pass a badge that was never created.
        if (view == null) return;
        // The text is set even when the view is hidden. A count of zero or below hides it, and 150
        // shows as "99+".
        view.setText(count > 99 ? "99+" : String.valueOf(count));
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
