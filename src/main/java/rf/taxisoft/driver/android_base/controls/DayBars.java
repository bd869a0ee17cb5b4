/*
 * Draws one horizontal bar per row across a 1440-minute day and builds matching spoken text from
 * the same data. setRows replaces the data, rebuilds the content description and requests a new
 * layout, since the measured height grows with the row count. onDraw then maps each minute to a
 * pixel within the bar area to the right of the label column.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.shifts.WeekBars;

/**
 * Rows of 24-hour time bars with colored segments, a "now" marker and an hour axis below.
 */
public final class DayBars extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final List<Row> rows = new ArrayList<>();

    public static final class Row {
        public final String label;
        public final boolean today;
        /**
         * Each entry is {color, start minute, end minute}, with minutes on a 0 to 1440 scale from
         * the start of the day.
         */
        public final List<int[]> colored = new ArrayList<>();
        /**
         * Minute for the vertical now line; -1, or any negative value, draws none.
         */
        public int nowMinute = -1;

        public Row(String label, boolean today) {
            this.label = label;
            this.today = today;
        }

        public Row add(int color, List<WeekBars.Segment> w) {
            // Returns this so several calls can be chained while building a row.
            for (WeekBars.Segment hw : w) colored.add(new int[]{color, hw.start, hw.end});
            return this;
        }

        public Row add(int color, WeekBars.Segment w) {
            // A null segment is skipped.
            if (w != null) colored.add(new int[]{color, w.start, w.end});
            return this;
        }
    }

    public DayBars(Context context) { super(context); setFocusable(true); }

    /** Supply the complete data; rows marked as today are drawn with a bold label. */
    public void setRows(List<Row> data) {
        // Copies the references into the view's own list, so later changes to the passed list do
        // not affect it, though the Row objects themselves are shared.
        rows.clear(); rows.addAll(data);
        StringBuilder sb = new StringBuilder();
        for (Row r : rows) {
            sb.append(r.label).append(": ");
            // A row with no segments reads as its label followed by "nothing"; otherwise each
            // segment is written in its own text form, separated by commas.
            if (r.colored.isEmpty()) sb.append("nothing");
            for (int i = 0; i < r.colored.size(); i++) {
                int[] c = r.colored.get(i);
                if (i > 0) sb.append(", ");
                sb.append(new WeekBars.Segment(c[1], c[2]));
            }
            sb.append(". ");
        }
        setContentDescription(sb);
        requestLayout(); invalidate();
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    private float rowH() { return dp(22); }

    @Override protected void onMeasure(int ws, int hs) {
        // Width takes whatever the parent offers; height is 22 dp per row plus 18 dp for the axis,
        // so 7 rows give 172 dp.
        setMeasuredDimension(MeasureSpec.getSize(ws), (int) (rows.size() * rowH() + dp(18)));
    }

    @Override protected void onDraw(Canvas c) {
        float labelW = dp(44);
        float right = getWidth() - dp(2);
        float barH = dp(14);
        float r = dp(4);
        float span = right - labelW; // bar area in px

        paint.setTextSize(dp(12));
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            // Centers the 14 dp bar vertically in its 22 dp row, 4 dp below the row top.
            float top = i * rowH() + (rowH() - barH) / 2f;

            // label
            paint.setTypeface(row.today ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setColor(row.today ? Ui.TEXT : Ui.GRAY);
            c.drawText(row.label, 0, top + barH - dp(2), paint);

            // track
            paint.setColor(Ui.alpha(Ui.TEXT, 13));
            rect.set(labelW, top, right, top + barH);
            c.drawRoundRect(rect, r, r, paint);

            // colored segments, at least 3dp wide
            for (int[] cb : row.colored) {
                paint.setColor(cb[0]);
                // Maps minutes to pixels: with a 300 px bar area, minute 720 lands 150 px right of
                // the label column.
                float a = labelW + cb[1] * span / 1440f;
                float b = labelW + cb[2] * span / 1440f;
                rect.set(a, top, b, top + barH);
                // Widens very short ranges to the right so they stay visible.
                if (rect.width() < dp(3)) rect.right = rect.left + dp(3);
                c.drawRoundRect(rect, r, r, paint);
            }

            // "now" marker
            if (row.nowMinute >= 0) {
                float x = labelW + row.nowMinute * span / 1440f;
                paint.setColor(Ui.TEXT);
                rect.set(x - dp(1), top - dp(4), x + dp(1), top + barH + dp(4));
                c.drawRect(rect, paint);
            }
        }

        // axis labels under the grid
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(dp(10.5f));
        paint.setColor(Ui.GRAY);
        // The axis text baseline sits 14 dp below the last row, inside the 18 dp added in
        // onMeasure.
        float axY = rows.size() * rowH() + dp(14);
        String[] ticks = {"0", "6", "12", "18", "24"};
        for (int i = 0; i < ticks.length; i++) {
            float w = paint.measureText(ticks[i]);
            float x = labelW + span * i / 4f;
            // The first tick is left-aligned and the last right-aligned so both stay within the
            // bar area; the middle ones are centered on their hour.
            c.drawText(ticks[i], i == 0 ? x : (i == ticks.length - 1 ? x - w : x - w / 2f), axY, paint);
        }
    }
}
