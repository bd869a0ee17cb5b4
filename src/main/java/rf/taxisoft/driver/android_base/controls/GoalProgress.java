/*
 * Draws progress toward a goal in one of three ways. It can show a row of rounded segments, one
 * per unit of total, with the first done ones filled, or a single rounded bar filled to fraction
 * when total is zero or above 30. It can also draw a ring whose arc sweeps fraction of a full
 * turn. set and track store values and invalidate, so onDraw always reads the latest state, and
 * the fill color changes once fraction reaches 1.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class GoalProgress extends View {

    /** Segmented (or plain bar) rendering vs a ring rendering. */
    public enum Style { SEGMENTS, RING }

    private static final int MAX_SEGMENTS = 30;

    private final Style style;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private int done;
    private int total;
    private float fraction;
    private int track = Ui.CARD2;

    public GoalProgress(Context context, Style style) {
        super(context);
        this.style = style;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Clamps counts to zero or more and fraction to 0–1; set(3, 5, 1.4f) stores fraction 1, giving
     * the complete color while only 3 of 5 segments are filled.
     */
    public GoalProgress set(int done, int total, float fraction) {
        this.done = Math.max(0, done);
        this.total = Math.max(0, total);
        this.fraction = Math.max(0f, Math.min(1f, fraction));
        invalidate();
        return this;
    }

    public GoalProgress track(int color) {
        this.track = color;
        invalidate();
        return this;
    }

    /** The completed (filled) color: purple while in progress, green once complete. */
    private int fill() {
        return fraction >= 1f ? Ui.GREEN : Ui.PURPLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (style == Style.RING) {
            drawRing(canvas);
            return;
        }
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2f;

        if (total > 0 && total <= MAX_SEGMENTS) {
            // The gap is half the height but at least 2 px; with w 300, h 8 and total 5 the gap is
            // 4 and each segment is (300−16)/5 = 56.8 px.
            float gap = Math.max(2f, h * 0.5f);
            float segWidth = (w - (total - 1) * gap) / total;
            for (int i = 0; i < total; i++) {
                float left = i * (segWidth + gap);
                paint.setColor(i < done ? fill() : track);
                canvas.drawRoundRect(left, 0, left + segWidth, h, radius, radius, paint);
            }
        } else {
            paint.setColor(track);
            canvas.drawRoundRect(0, 0, w, h, radius, radius, paint);
            paint.setColor(fill());
            if (fraction > 0f) {
                // The bar is at least h wide so a small fraction still shows a full rounded cap; w
                // 200, h 10 and fraction 0.02 give 10 px instead of 4.
                canvas.drawRoundRect(0, 0, Math.max(h, w * fraction), h, radius, radius, paint);
            }
        }
    }

    /** A thick round arc track with a filled sweep for {@link #fraction}. */
    private void drawRing(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float size = Math.min(w, h);
        float stroke = size * 0.1f;
        // The oval is inset by half the stroke so the stroke stays inside the view; size 100 gives
        // a 10 px stroke and an oval from 5 to 95. The arc starts at −90°, the top, and sweeps
        // clockwise.
        oval.set(stroke / 2f, stroke / 2f, size - stroke / 2f, size - stroke / 2f);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setColor(track);
        canvas.drawOval(oval, paint);
        if (fraction > 0f) {
            paint.setColor(fill());
            canvas.drawArc(oval, -90f, fraction * 360f, false, paint);
        }
        // The paint is shared with the segment and bar drawing, which needs FILL style.
        paint.setStyle(Paint.Style.FILL);
    }
}
