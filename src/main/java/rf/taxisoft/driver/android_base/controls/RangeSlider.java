/*
 * Horizontal slider for picking a start and end minute of the day, snapped to 15-minute steps.
 * Minutes 0..1440 map linearly onto a track inset 16dp from each side. If end is before start, the
 * range wraps past midnight and is drawn as two segments; equal values fill the whole track. A
 * touch grabs the nearer handle, drags it with snapping, and reports every tick and the finish to
 * the listener. Each change also updates the content description.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Locale;

public final class RangeSlider extends View {

    public static final int STEP = 15;

    public interface Listener {
        // finish is true when the gesture ends; otherwise a drag tick.
        void onChange(int start, int end, boolean finish);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private Listener listener;

    private int start = 9 * 60;   // minutes 0..1440
    private int end = 18 * 60;
    private int fillColor = Ui.PURPLE;
    private int dragging;         // 0 none, 1 start, 2 end

    public RangeSlider(Context context) {
        super(context);
        setFocusable(true);
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        invalidate();
    }

    public void setRange(int start, int end) {
        // Start is capped at 1425 (23:45) while end may reach 1440 (24:00). Neither value is
        // snapped here, unlike values set by dragging.
        this.start = clamp(start, 1425);
        this.end = clamp(end, 1440);
        describe();
        invalidate();
    }

    public int start() { return start; }
    public int end() { return end; }

    public static int snap(float minute, int max) {
        // Example: 37 minutes → 37/15 = 2.47 → rounds to 2 → 30, then clamped to 0..max.
        return clamp(Math.round(minute / STEP) * STEP, max);
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float left() { return dp(16); }

    private float right() { return getWidth() - dp(16); }

    private float x(int minute) {
        // Example: width 1000px at density 2 gives a track from 32 to 968; minute 720 → 32 + 936 ×
        // 0.5 = 500.
        return left() + (right() - left()) * (minute / 1440f);
    }

    private float minute(float x) {
        // Inverse of x(); touches in the 16dp margins give values below 0 or above 1440, which
        // snap then clamps.
        return ((x - left()) / (right() - left())) * 1440f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Takes the spec's width whatever its mode, and a fixed 48dp height.
        setMeasuredDimension(width, (int) dp(48));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        float radius = dp(3);

        paint.setColor(Ui.alpha(Ui.TEXT, 36));
        rect.set(left(), middle - radius, right(), middle + radius);
        canvas.drawRoundRect(rect, radius, radius, paint);

        int color = isEnabled() ? fillColor : Ui.GRAY;
        paint.setColor(color);

        // Equal start and end are drawn as a full-day range, not an empty one.
        if (start == end) {
            rect.set(left(), middle - radius, right(), middle + radius);
            canvas.drawRoundRect(rect, radius, radius, paint);
        } else if (end > start) {
            rect.set(x(start), middle - radius, x(end), middle + radius);
            canvas.drawRoundRect(rect, radius, radius, paint);
        } else {
            // The wrapped case is drawn as start→right edge plus left edge→end.
            rect.set(x(start), middle - radius, right(), middle + radius);
            canvas.drawRoundRect(rect, radius, radius, paint);
            rect.set(left(), middle - radius, x(end), middle + radius);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        int[] values = {start, end};
        for (int value : values) {
            Slider.handle(canvas, paint, x(value), middle, color, dp(1));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        float value = minute(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float startDistance = Math.abs(event.getX() - x(start));
                float endDistance = Math.abs(event.getX() - x(end));
                // The nearer handle wins. On a tie, for example both handles at 540 and a touch at
                // 500, start is taken when the touch lies before it and end otherwise.
                dragging = startDistance < endDistance ||
                        (startDistance == endDistance && value < start) ? 1 : 2;
                // Keeps a scrolling parent from taking over the drag once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                move(value, false);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                move(value, false);
                return true;
            case MotionEvent.ACTION_UP:
                move(value, true);
                dragging = 0;
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                // A cancel keeps the last dragged values and reports them as finished.
                if (listener != null) listener.onChange(start, end, true);
                return true;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void move(float minute, boolean finish) {
        if (dragging == 1) {
            start = snap(minute, 1425);
        } else if (dragging == 2) {
            end = snap(minute, 1440);
        }
        describe();
        invalidate();
        if (listener != null) listener.onChange(start, end, finish);
    }

    private void describe() {
        setContentDescription(String.format(Locale.US,
                "Working hours from %02d:%02d to %02d:%02d",
                start / 60, start % 60, end / 60, end % 60));
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Announced as a seek bar so accessibility services treat it as an adjustable slider.
        info.setClassName("android.widget.SeekBar");
    }
}
