/*
 * Builds the views for the order screens: coloured headers, chip rows, route points, cards,
 * tappable rows, sum tables and a stepped progress rail. Each static factory creates a fresh view
 * tree, styles it through the Ui helpers and returns it, and the caller attaches it to its own
 * layout. Three nested views draw or place their content themselves: Rail paints the stops and the
 * progress between them, FlowRow wraps children onto new lines, and Dash draws the vertical dashed
 * line used by leg. No state is shared between calls, so the factories can be called in any order.
 */
package rf.taxisoft.driver.android_base.order;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;

final class OrderUi {
    private OrderUi() {
    }

    /**
     * Fixed colour accessors; each returns a constant, so callers get the same value on every
     * call.
     */
    static int toClient() {
        return Ui.PURPLE;
    }

    static int ride() {
        return Ui.TEXT;
    }

    static int rideLine() {
        return Color.WHITE;
    }

    static int outline() {
        return Color.rgb(24, 24, 28);
    }

    static int waiting() {
        return Ui.ORANGE;
    }

    static int money() {
        return Ui.GREEN;
    }

    static int refund() {
        return Ui.BLUE;
    }

    /**
     * Forwards to Ui.dp so the nested view classes below can call it unqualified.
     */
    static int dp(Context context, float value) {
        return Ui.dp(context, value);
    }

    static LinearLayout header(Context context, int color, int icon, CharSequence title, CharSequence subtitle, CharSequence value, CharSequence valueSubtitle) {
        // Foreground colour for the icon and all texts: Ui.ON_ACCENT when the header background is
        // Ui.PURPLE, otherwise white.
        int text = color == Ui.PURPLE ? Ui.ON_ACCENT : Color.WHITE;
        LinearLayout row = Ui.row(context);
        row.setPadding(dp(context, 12f), dp(context, 12f), dp(context, 14f), dp(context, 12f));
        row.setMinimumHeight(dp(context, 64f));
        row.setBackground(Ui.shape(context, color, 18));
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(icon);
        imageView.setColorFilter(text);
        imageView.setPadding(dp(context, 9f), dp(context, 9f), dp(context, 9f), dp(context, 9f));
        // The icon plate uses the same foreground colour at alpha 48, so it always tones with the
        // icon tint.
        imageView.setBackground(Ui.shape(context, Ui.alpha(text, 48), 12));
        row.addView(imageView, new LinearLayout.LayoutParams(dp(context, 40f), dp(context, 40f)));
        LinearLayout column = Ui.column(context);
        column.addView(Ui.oneLine(context, title, 17f, text, true));
        if (!TextUtils.isEmpty(subtitle))
            column.addView(Ui.oneLine(context, subtitle, 13f, Ui.alpha(text, 220), false), Ui.margins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(context, 4f), 0, 0));
        // Zero width with weight 1 makes the title column take all the space left over, pushing
        // the value column to the end of the row.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = dp(context, 12f);
        textParams.rightMargin = dp(context, 8f);
        row.addView(column, textParams);
        // The value column is built only for a non-empty value, so a valueSubtitle passed without
        // a value is never shown.
        if (!TextUtils.isEmpty(value)) {
            LinearLayout right = Ui.column(context);
            right.setGravity(Gravity.END);
            TextView total = Ui.oneLine(context, value, 22f, text, true);
            total.setGravity(Gravity.END);
            right.addView(total, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (!TextUtils.isEmpty(valueSubtitle)) {
                TextView note = Ui.oneLine(context, valueSubtitle, 11f, Ui.alpha(text, 220), false);
                note.setGravity(Gravity.END);
                LinearLayout.LayoutParams noteParams = Ui.margins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(context, 3f), 0, 0);
                noteParams.gravity = Gravity.END;
                right.addView(note, noteParams);
            }
            row.addView(right);
        }
        return row;
    }

    /**
     * labels and colors are parallel lists, and colors needs at least labels.size() entries. A
     * colour of 0 means default text on a CARD2 background; any other colour is used for the text
     * and, at alpha 46, for the background, e.g. 0xFF4CAF50 gives argb(46, 76, 175, 80).
     */
    static View plates(Context context, java.util.List<String> labels, java.util.List<Integer> colors) {
        FlowRow row = new FlowRow(context, dp(context, 6f));
        for (int index = 0; index < labels.size(); index++) {
            int color = colors.get(index);
            TextView chip = Ui.oneLine(context, labels.get(index), 12f, color == 0 ? Ui.TEXT : color, true);
            chip.setPadding(dp(context, 9f), dp(context, 5f), dp(context, 9f), dp(context, 5f));
            chip.setBackground(Ui.shape(context, color == 0 ? Ui.CARD2 : Color.argb(46, Color.red(color), Color.green(color), Color.blue(color)), 9));
            row.addView(chip);
        }
        return row;
    }

    static View leg(Context context, int color, String label) {
        LinearLayout row = Ui.row(context);
        // The 22dp-wide slot matches Dash, which draws its line at x = 11dp, centred in the slot.
        row.addView(new Dash(context, color), new LinearLayout.LayoutParams(dp(context, 22f), dp(context, 18f)));
        TextView text = Ui.oneLine(context, label, 12f, color == Ui.PURPLE ? Ui.PURPLE_SOFT : color, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.leftMargin = dp(context, 10f);
        row.addView(text, params);
        return row;
    }

    /**
     * A paid point shows a lock instead of the marker text, and its address is smaller, gray,
     * italic and not bold. Either way the address wraps to at most two lines and ends with an
     * ellipsis.
     */
    static View point(Context context, String marker, String text, boolean paid) {
        LinearLayout row = Ui.row(context);
        row.setMinimumHeight(dp(context, 30f));
        if (paid) {
            ImageView lock = new ImageView(context);
            lock.setImageResource(R.drawable.ic_ui_lock);
            lock.setColorFilter(Ui.GRAY);
            lock.setPadding(dp(context, 3f), dp(context, 3f), dp(context, 3f), dp(context, 3f));
            lock.setBackground(Ui.shape(context, Ui.CARD2, 11));
            row.addView(lock, new LinearLayout.LayoutParams(dp(context, 22f), dp(context, 22f)));
        } else {
            TextView markerView = Ui.text(context, marker, 11f, context.getResources().getColor(R.color.order_marker_text), true);
            markerView.setGravity(Gravity.CENTER);
            markerView.setBackground(Ui.shape(context, context.getResources().getColor(R.color.order_marker), 11));
            row.addView(markerView, new LinearLayout.LayoutParams(dp(context, 22f), dp(context, 22f)));
        }
        TextView address = Ui.text(context, text, paid ? 14f : 15f, paid ? Ui.GRAY : Ui.TEXT, !paid);
        address.setMaxLines(2);
        address.setEllipsize(TextUtils.TruncateAt.END);
        if (paid)
            address.setTypeface(address.getTypeface(), Typeface.ITALIC);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.leftMargin = dp(context, 10f);
        row.addView(address, params);
        return row;
    }

    static LinearLayout card(Context context) {
        LinearLayout column = Ui.column(context);
        column.setPadding(dp(context, 12f), dp(context, 10f), dp(context, 12f), dp(context, 10f));
        column.setBackground(Ui.shape(context, Ui.CARD, 16));
        return column;
    }

    /**
     * The touch background and the click listener are set only when action is non-null. A trailing
     * view takes the end slot; the chevron appears only when there is an action and no trailing
     * view.
     */
    static LinearLayout row(Context context, int icon, int tint, CharSequence title, CharSequence subtitle, View trailing, Runnable action) {
        LinearLayout row = Ui.row(context);
        row.setPadding(dp(context, 12f), dp(context, 9f), dp(context, 12f), dp(context, 9f));
        row.setMinimumHeight(dp(context, 56f));
        row.setBackground(action == null ? Ui.shape(context, Ui.CARD, 16) : Ui.touch(context, Ui.shape(context, Ui.CARD, 16), 16));
        row.addView(tile(context, icon, tint), new LinearLayout.LayoutParams(dp(context, 34f), dp(context, 34f)));
        LinearLayout column = Ui.column(context);
        column.addView(Ui.oneLine(context, title, 15f, Ui.TEXT, true));
        if (!TextUtils.isEmpty(subtitle))
            column.addView(Ui.oneLine(context, subtitle, 12f, Ui.GRAY, false), Ui.margins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(context, 3f), 0, 0));
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        columnParams.leftMargin = dp(context, 12f);
        columnParams.rightMargin = dp(context, 8f);
        row.addView(column, columnParams);
        if (trailing != null) {
            row.addView(trailing);
        } else if (action != null) {
            ImageView arrow = new ImageView(context);
            arrow.setImageResource(R.drawable.ic_chevron_right);
            arrow.setColorFilter(Ui.GRAY);
            row.addView(arrow, new LinearLayout.LayoutParams(dp(context, 18f), dp(context, 18f)));
        }
        if (action != null)
            row.setOnClickListener(view -> action.run());
        return row;
    }

    static ImageView tile(Context context, int icon, int tint) {
        ImageView image = new ImageView(context);
        image.setImageResource(icon);
        // A purple tint is swapped for PURPLE_SOFT on the icon only; the background below still
        // uses the original tint at alpha 40.
        image.setColorFilter(tint == Ui.PURPLE ? Ui.PURPLE_SOFT : tint);
        image.setPadding(dp(context, 7f), dp(context, 7f), dp(context, 7f), dp(context, 7f));
        image.setBackground(Ui.shape(context, Color.argb(40, Color.red(tint), Color.green(tint), Color.blue(tint)), 10));
        return image;
    }

    /**
     * action must be non-null, because the click listener calls it unconditionally.
     */
    static View round(Context context, int icon, int color, String description, Runnable action) {
        FrameLayout frame = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setImageResource(icon);
        image.setColorFilter(color == Ui.PURPLE ? Ui.ON_ACCENT : Color.WHITE);
        image.setPadding(dp(context, 11f), dp(context, 11f), dp(context, 11f), dp(context, 11f));
        image.setBackground(Ui.touch(context, Ui.shape(context, color, 22), 22));
        image.setContentDescription(description);
        image.setOnClickListener(view -> action.run());
        frame.addView(image, new FrameLayout.LayoutParams(dp(context, 44f), dp(context, 44f)));
        // LinearLayout params with an 8dp left margin are stored on the frame, so a LinearLayout
        // parent that adds it without params keeps the spacing.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(context, 8f);
        frame.setLayoutParams(params);
        return frame;
    }

    static View avatar(Context context, String name) {
        TextView avatar = Ui.text(context, initials(name), 13f, Ui.ON_ACCENT, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(Ui.shape(context, Ui.PURPLE, 17));
        return avatar;
    }

    /**
     * Returns "?" for null or blank input. Otherwise it uppercases the first letter of each
     * whitespace-separated word and stops after two, e.g. "alpha beta gamma" gives "AB" and a
     * single word gives one letter.
     */
    static String initials(String full) {
        if (full == null || full.trim().isEmpty())
            return "?";
        StringBuilder result = new StringBuilder();
        for (String word : full.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (result.length() == 2)
                    break;
            }
        }
        return result.toString();
    }

    /**
     * Each array must hold at least two strings: value[0] is the large figure and value[1] is the
     * caption below it. Equal weights split the row width evenly between the cells.
     */
    static LinearLayout tiles(Context context, String[]... values) {
        LinearLayout row = Ui.row(context);
        for (String[] value : values) {
            LinearLayout cell = Ui.column(context);
            cell.setPadding(dp(context, 12f), dp(context, 9f), dp(context, 10f), dp(context, 9f));
            cell.setBackground(Ui.shape(context, Ui.CARD, 14));
            cell.addView(Ui.oneLine(context, value[0], 17f, Ui.TEXT, true));
            cell.addView(Ui.oneLine(context, value[1], 11f, Ui.GRAY, false), Ui.margins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(context, 4f), 0, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // Only cells after the first get a left margin, so the row has no gap before its first
            // cell.
            if (row.getChildCount() > 0)
                params.leftMargin = dp(context, 8f);
            row.addView(cell, params);
        }
        return row;
    }

    /**
     * Each entry of lines is a label/value pair. The -1 and -2 passed as sizes are the values of
     * MATCH_PARENT and WRAP_CONTENT. The divider and the total row appear only when total is
     * non-null, so totalLabel is ignored otherwise.
     */
    static LinearLayout sums(Context context, java.util.List<String[]> lines, String totalLabel, String total) {
        LinearLayout card = card(context);
        for (String[] line : lines)
            card.addView(sumLine(context, line[0], line[1], false), Ui.margins(-1, -2, 0, dp(context, 3f), 0, dp(context, 3f)));
        if (total != null) {
            View divider = new View(context);
            divider.setBackgroundColor(Ui.BORDER);
            // Math.max keeps the divider at least 1 pixel tall even when 0.5dp rounds to 0.
            card.addView(divider, Ui.margins(-1, Math.max(1, dp(context, 0.5f)), 0, dp(context, 6f), 0, dp(context, 6f)));
            card.addView(sumLine(context, totalLabel, total, true));
        }
        return card;
    }

    private static View sumLine(Context context, String label, String value, boolean strong) {
        LinearLayout row = Ui.row(context);
        // Strong lines use 16sp and a bold label in text colour; regular lines use a 14sp gray
        // label. The value is always bold and in text colour.
        row.addView(Ui.oneLine(context, label, strong ? 16f : 14f, strong ? Ui.TEXT : Ui.GRAY, strong), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(Ui.oneLine(context, value, strong ? 16f : 14f, Ui.TEXT, true));
        return row;
    }

    /**
     * The content keeps a fixed 64dp height and takes the width left over. The 64dp square menu
     * button with a 10dp left gap is added only when menu is non-null.
     */
    static LinearLayout stepRow(Context context, View content, Runnable menu) {
        LinearLayout row = Ui.row(context);
        row.addView(content, new LinearLayout.LayoutParams(0, dp(context, 64f), 1f));
        if (menu != null)
            row.addView(Ui.more(context, menu), Ui.margins(dp(context, 64f), dp(context, 64f), dp(context, 10f), 0, 0, 0));
        return row;
    }

    /**
     * Full-width, wrap-content params whose top margin is the given dp value, used to space
     * stacked blocks.
     */
    static LinearLayout.LayoutParams gap(Context context, float value) {
        return Ui.margins(-1, -2, 0, dp(context, value), 0, 0);
    }

    /**
     * Stops are spread evenly across the width and joined by segments. Segment i uses colors[i],
     * or the last colour when the array is shorter, so colors needs at least one entry. progress
     * is clamped to 0..1 and fills only the segment leading into the active stop.
     */
    static final class Rail extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String[] labels;
        private final int[] colors;
        private final int active;
        private final float progress;

        Rail(Context context, String[] labels, int[] colors, int active, float progress) {
            super(context);
            this.labels = labels;
            this.colors = colors;
            this.active = active;
            this.progress = Math.max(0f, Math.min(1f, progress));
            line.setStrokeWidth(dp(context, 4f));
            line.setStrokeCap(Paint.Cap.ROUND);
            text.setTextSize(dp(context, 11f));
            text.setColor(Ui.GRAY);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes the full width offered by the spec, whatever its mode, and a fixed 40dp
            // height.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), dp(getContext(), 40f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int total = labels.length;
            // With fewer than two stops there is no segment to draw, and total - 1 below would be
            // 0.
            if (total < 2)
                return;
            float padding = dp(getContext(), 8f), y = dp(getContext(), 9f), radius = dp(getContext(), 5f);
            // Segment length, e.g. a 332px view with 16px padding and 4 stops gives (332 - 32) / 3
            // = 100px.
            float width = (getWidth() - padding * 2f) / (total - 1);
            for (int index = 0; index < total - 1; index++) {
                float left = padding + index * width;
                int color = colors[Math.min(index, colors.length - 1)];
                line.setColor(Color.argb(70, Color.red(color), Color.green(color), Color.blue(color)));
                canvas.drawLine(left, y, left + width, y, line);
                // Segments before active - 1 are full, segment active - 1 is filled to progress,
                // and later ones stay empty. For example, active = 2 with progress 0.5 fills
                // segment 0, half of segment 1 and none of segment 2.
                float value = index < active - 1 ? 1f : index == active - 1 ? progress : 0f;
                if (value > 0f) {
                    line.setColor(color);
                    canvas.drawLine(left, y, left + value * width, y, line);
                }
            }
            for (int index = 0; index < total; index++) {
                float x = padding + index * width;
                // Stop 0 uses Ui.TEXT; every other stop takes the colour of the segment leading
                // into it, and stops past the active one turn Ui.BORDER.
                int color = index == 0 ? Ui.TEXT : colors[Math.min(index - 1, colors.length - 1)];
                // The fill style is reset on every pass because the active-stop ring below leaves
                // the paint in STROKE style.
                dot.setStyle(Paint.Style.FILL);
                dot.setColor(index > active ? Ui.BORDER : color);
                canvas.drawCircle(x, y, index == active ? radius * 1.3f : radius, dot);
                if (index == active) {
                    dot.setStyle(Paint.Style.STROKE);
                    dot.setStrokeWidth(dp(getContext(), 2f));
                    dot.setColor(Ui.TEXT);
                    canvas.drawCircle(x, y, radius * 1.3f, dot);
                }
                text.setColor(index == active ? Ui.TEXT : Ui.GRAY);
                text.setFakeBoldText(index == active);
                boolean edge = index == 0 || index == total - 1;
                // Edge labels get half a segment and inner labels a full one, minus 8dp. With only
                // two stops each label gets half the view width, and the ellipsize call never goes
                // below 24dp.
                float available = (total == 2 ? getWidth() / 2f : edge ? width / 2f : width) - dp(getContext(), 8f);
                String label = TextUtils.ellipsize(labels[index], new TextPaint(text), Math.max(dp(getContext(), 24f), available), TextUtils.TruncateAt.END).toString();
                float labelWidth = text.measureText(label);
                // The first label starts at its dot's left edge, the last ends at its dot's right
                // edge and the others are centred. The final x is then clamped so every label
                // stays inside the view.
                float labelX = index == 0 ? x - radius : index == total - 1 ? x + radius - labelWidth : x - labelWidth / 2f;
                canvas.drawText(label, Math.max(0f, Math.min(getWidth() - labelWidth, labelX)), y + dp(getContext(), 22f), text);
            }
        }
    }

    /**
     * Lays children left to right and starts a new line when the next child would pass the width.
     * gap is used both between children on a line and between lines.
     */
    static final class FlowRow extends ViewGroup {
        private final int gap;

        FlowRow(Context context, int gap) {
            super(context);
            this.gap = gap;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), line = 0, lineHeight = 0, height = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                // Width is capped at the row width. A height spec of 0 is UNSPECIFIED, so each
                // child picks its own height.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
                // The first child on a line never wraps, even if it is wider than the row. line
                // already includes the trailing gap, e.g. width 100, gap 6 and chips 50 + 44: 56 +
                // 44 = 100 fits, while 50 + 45 wraps.
                if (line > 0 && line + child.getMeasuredWidth() > width) {
                    height += lineHeight + gap;
                    line = 0;
                    lineHeight = 0;
                }
                line += child.getMeasuredWidth() + gap;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
            // The last line's height is added here because the loop only adds a line's height when
            // it wraps. With no children the height is 0.
            setMeasuredDimension(width, getChildCount() == 0 ? height : height + lineHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left, x = 0, y = 0, lineHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
                // Uses the same wrap rule as onMeasure, so the lines placed here match the
                // measured height; the two loops must stay in step.
                if (x > 0 && x + childWidth > width) {
                    y += lineHeight + gap;
                    x = 0;
                    lineHeight = 0;
                }
                // Positions are relative to this group, starting at its top-left corner.
                child.layout(x, y, x + childWidth, y + childHeight);
                x += childWidth + gap;
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }
    }

    /**
     * Draws a vertical dashed line in the given colour: 3dp strokes with round caps, 3dp dashes
     * and 4dp gaps.
     */
    private static final class Dash extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Dash(Context context, int color) {
            super(context);
            paint.setColor(color);
            paint.setStrokeWidth(dp(context, 3f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setPathEffect(new DashPathEffect(new float[] {dp(context, 3f), dp(context, 4f)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float x = dp(getContext(), 11f);
            // The line runs at x = 11dp, inset 2dp from the top and bottom edges.
            canvas.drawLine(x, dp(getContext(), 2f), x, getHeight() - dp(getContext(), 2f), paint);
        }
    }
}
