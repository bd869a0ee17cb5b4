/*
 * A horizontal integer slider View configured through chained setters: range, value, labels, mark,
 * format, listener and fill store state and request a redraw. Every value set through the API,
 * touch or accessibility passes through snap, which clamps it to the range and rounds it to a step
 * from min. x and at map between values and pixel positions on a track inset 16 dp from each side.
 * A touch either grabs the handle at once or waits for a drag past the touch slop; while dragging,
 * a Tip drawable in the root view's overlay follows the handle, and the Listener hears each
 * change, with done set when the gesture ends.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

/** A snapping slider with a disabled state, optional labels and mark, and a value bubble while dragging.
 *
 */
public final class Slider extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Pixels a finger must travel horizontally before a touch that began away from the handle
     * turns into a drag.
     */
    private final int slop;
    /**
     * downX is where the current touch began; pending means it began away from the handle and is
     * not yet a drag; dragging means the handle follows the finger.
     */
    private float downX;
    private boolean dragging, pending;
    private Listener listener;
    private Format youFormat;
    private Tip tip;
    private String start, end, mark;
    /**
     * markAt starts at Integer.MIN_VALUE, below any range not starting there, so no mark tick or
     * label is drawn until mark is called.
     */
    private int min = 0, max = 100, step = 1, value, markAt = Integer.MIN_VALUE;
    private int fill = Ui.PURPLE;

    public Slider(Context context)
    {
        super(context);
        setFocusable(true);
        youFormat = String::valueOf;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextSize(sp(12));
    }

    // -- Fluent API ----------------------------------------------------------

    public Slider range(int min, int max, int step)
    {
        this.min = min;
        // max is kept at least min + 1 and step at least 1, so the divisions by (max - min) in x
        // and at and by step in snap never divide by zero; the current value is then re-snapped to
        // the new range.
        this.max = Math.max(min + 1, max);
        this.step = Math.max(1, step);
        value = snap(value);
        requestLayout();
        invalidate();
        return this;
    }

    public Slider value(int value)
    {
        // No listener is called here; with range 0..10 step 3, a request of 5 is stored as 6.
        this.value = snap(value);
        invalidate();
        return this;
    }

    public int value()
    {
        return value;
    }

    public Slider labels(String start, String end)
    {
        this.start = start;
        this.end = end;
        requestLayout();
        invalidate();
        return this;
    }

    public Slider mark(int value, String label)
    {
        markAt = value;
        mark = label;
        requestLayout();
        invalidate();
        return this;
    }

    public Slider format(Format format)
    {
        youFormat = format;
        return this;
    }

    public Slider listener(Listener listener)
    {
        this.listener = listener;
        return this;
    }

    public Slider fill(int fill)
    {
        this.fill = fill;
        invalidate();
        return this;
    }

    // -- Snapping & geometry -------------------------------------------------

    private int snap(int requested)
    {
        // Clamps, rounds to the nearest step from min, then caps again because rounding up can
        // pass max: with 0..10 step 4, 10 gives 10/4 = 2.5, rounded to 3, so 12, returned as 10.
        int clamped = Math.max(min, Math.min(max, requested));
        int snapped = min + Math.round((float) (clamped - min) / step) * step;
        return Math.min(snapped, max);
    }

    private float dp(float dp)
    {
        return dp * getResources().getDisplayMetrics().density;
    }
    private float sp(float sp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    private float left()
    {
        return dp(16);
    }
    private float right()
    {
        return getWidth() - dp(16);
    }

    private float x(int value)
    {
        // Linear map onto the track: a 400 px view at density 2 has a track from 32 to 368, so
        // value 50 of 0..100 lands at 200.
        return left() + (right() - left()) * (float) (value - min) / (max - min);
    }

    private int at(float x)
    {
        // Inverse of x; touches beyond either end give fractions below 0 or above 1, which snap
        // then clamps.
        float fraction = (x - left()) / (right() - left());
        return snap(Math.round(min + fraction * (max - min)));
    }

    private boolean labelled()
    {
        return start != null || end != null || mark != null;
    }

    @Override
    protected void onMeasure(int w, int h)
    {
        float labelH = labelled() ? dp(18) : 0;
        // Width is the spec size whatever its mode; height is 48 dp for track and handle plus 18
        // dp when any label text is set.
        setMeasuredDimension(MeasureSpec.getSize(w), (int) (dp(48) + labelH));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float cy = dp(24);
        float trackH = dp(3);

        // ticks at each snapped step, thinned out so they always fit 16 dp apart
        int steps = (max - min) / step;
        if ((steps > 1) && (steps <= 48))
        {
            // every becomes the smallest stride placing ticks at least 16 dp apart: a 300 px track
            // at density 2 with 48 steps has 6.25 px per step, so every becomes 6 (37.5 px) and
            // ticks fall at steps 0, 6, ..., 48.
            int every = 1;
            while ((every <= steps) && ((right() - left()) / steps * every < dp(16))) every++;
            paint.setColor(Ui.alpha(Ui.TEXT, 0x40));
            for (int i = 0; i <= steps; i += every)
            {
                tick(canvas, x(min + i * step), cy, dp(6));
            }
        }
        // mark as a taller more visible tick
        if ((markAt >= min) && (markAt <= max))
        {
            paint.setColor(Ui.alpha(Ui.TEXT, 0x8C));
            tick(canvas, x(markAt), cy, dp(9));
        }
        // rail
        paint.setColor(Ui.alpha(Ui.TEXT, 0x24));
        rect.set(left(), cy - trackH, right(), cy + trackH);
        canvas.drawRoundRect(rect, trackH, trackH, paint);

        // A disabled slider draws its progress and handle in gray instead of the fill color.
        int accent = isEnabled() ? fill : Ui.GRAY;
        // progress (before the handle, so the thumb sits on top)
        paint.setColor(accent);
        rect.set(left(), cy - trackH, x(value), cy + trackH);
        canvas.drawRoundRect(rect, trackH, trackH, paint);
        handle(canvas, paint, x(value), cy, accent, dp(1.0f));

        if (!labelled())
            return;

        // The label baseline sits 12 dp below the 48 dp control area, inside the 18 dp onMeasure
        // adds for labels.
        float ty = dp(48) + dp(12);
        paint.setColor(Ui.GRAY);
        paint.setTextAlign(Paint.Align.LEFT);
        float sw = start != null ? paint.measureText(start) : 0;
        if (start != null) canvas.drawText(start, 0, ty, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // ex is where the end label begins, or the right edge when there is no end label.
        float ex = end != null ? getWidth() - paint.measureText(end) : getWidth();
        if (end != null) canvas.drawText(end, getWidth(), ty, paint);

        if ((mark != null) && (markAt >= min) && (markAt <= max))
        {
            float mw = paint.measureText(mark);
            float mx = x(markAt);
            // The mark label is centered on its tick and drawn only if it stays 8 dp clear of both
            // end labels, so overlapping text is left out.
            if ((mx - mw / 2 > sw + dp(8)) && (mx + mw / 2 < ex - dp(8)))
            {
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(Ui.TEXT);
                canvas.drawText(mark, mx, ty, paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void tick(Canvas canvas, float x, float cy, float extent)
    {
        float w = dp(1);
        rect.set(x - w, cy - extent, x + w, cy + extent);
        canvas.drawRoundRect(rect, w, w, paint);
    }

    /** Draws a handle. */
    static void handle(Canvas canvas, Paint paint, float x, float cy, int accent, float s)
    {
        // Three circles scaled by s: a translucent shadow shifted down 1.5 s with radius 15 s, the
        // accent disc of radius 14 s and a white core of radius 9 s; onDraw passes s = 1 dp.
        paint.setColor(Color.argb(90, 0, 0, 0));
        canvas.drawCircle(x, cy + 1.5f * s, 15 * s, paint);
        paint.setColor(accent);
        canvas.drawCircle(x, cy, 14 * s, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, cy, 9 * s, paint);
    }

    // -- Touch ---------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves the gesture unconsumed while disabled.
        if (!isEnabled())
            return false;
        float x = event.getX();
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                // A press within 24 dp of the handle starts dragging at once; elsewhere it stays
                // pending, and parents are not yet asked to stay out of the gesture.
                if (Math.abs(x - x(value)) <= dp(24))
                    begin();
                else
                    pending = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pending && (Math.abs(x - downX) > slop))
                {
                    pending = false;
                    begin();
                }
                if (dragging)
                    move(at(x));
                return true;
            case MotionEvent.ACTION_UP:
                // A pending touch that never passed the slop still moves the value to the tapped
                // spot on release; either way end reports the final value with done true.
                if (pending || dragging)
                {
                    move(at(x));
                    pending = false;
                    end();
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel keeps the current value and reports done only if a drag had begun; a
                // pending touch is dropped silently.
                pending = false;
                if (dragging)
                    end();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick()
    {
        super.performClick();
        return true;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Takes the bubble out of the root overlay so it does not stay on screen after the slider
        // is detached, and resets the gesture state.
        if (tip != null)
            getRootView().getOverlay().remove(tip);
        pending = dragging = false;
        super.onDetachedFromWindow();
    }

    private void begin()
    {
        dragging = true;
        setPressed(true);
        // Stops parents such as scroll containers from intercepting the rest of this gesture.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        if (tip == null) tip = new Tip();
        // The tip is created once and reused; living in the root view's overlay lets it draw above
        // the slider's own bounds.
        getRootView().getOverlay().add(tip);
        tip.place();
    }

    private void end()
    {
        dragging = false;
        setPressed(false);
        if (tip != null)
            getRootView().getOverlay().remove(tip);
        // Fires with done true even when the gesture left the value unchanged.
        if (listener != null) listener.onChange(value, true);
    }

    private void move(int target)
    {
        // Haptic feedback, redraw and a done-false listener call happen only when the snapped
        // value differs, so finger movement within one step is silent; the tip is repositioned
        // either way while dragging.
        if (target != value)
        {
            value = target;
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            invalidate();
            if (listener != null) listener.onChange(value, false);
        }
        if (dragging && (tip != null))
            tip.place();
    }

    // -- Accessibility: adjustable ------------------------------------------

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName("android.widget.SeekBar");
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, min, max, value));
        if (isEnabled() && (value > min))
            info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        if (isEnabled() && (value < max))
            info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args)
    {
        if (isEnabled() && ((action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) || (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)))
        {
            // One step forward or back, limited by snap; the listener then also hears done true,
            // even at an end of the range where move changed nothing.
            move(snap(value + ((action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) ? step : -step)));
            if (listener != null)
                listener.onChange(value, true);
            return true;
        }
        return super.performAccessibilityAction(action, args);
    }

    // -- The value bubble ----------------------------------------------------

    /** A bubble above the value while dragging, with a nib down to it. */
    private final class Tip extends Drawable
    {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final Path nib = new Path();
        private final int[] here = new int[2], root = new int[2];
        private String text = "";

        Tip()
        {
            paint.setTextSize(sp(15));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        /** Positions the bubble over the handle, in the root coordinates of the overlay. */
        void place()
        {
            text = youFormat.text(value);
            Slider.this.getLocationInWindow(here);
            Slider.this.getRootView().getLocationInWindow(root);
            // cx is the handle center in root-view coordinates: the slider's window position minus
            // the root's, plus the handle's x.
            float cx = here[0] - root[0] + x(value);
            // The nib tip sits 6 dp above the top of the 14 dp-radius handle centered 24 dp down.
            float bottom = here[1] - root[1] + dp(24) - dp(14) - dp(6);
            float width = paint.measureText(text) + dp(22);
            // 30 dp for the box plus 6 dp for the nib that draw takes from the bottom of the
            // bounds.
            float height = dp(30) + dp(6);
            setBounds((int) (cx - width / 2), (int) (bottom - height), (int) (cx + width / 2), (int) bottom);
            invalidateSelf();
        }
        @Override
        public void draw(Canvas canvas)
        {
            Rect bounds = getBounds();
            float radius = dp(10);
            float nibH = dp(6);
            // box is the bounds minus the nib height; it is first drawn 1 dp lower in translucent
            // black as a shadow.
            box.set(bounds.left, bounds.top, bounds.right, bounds.bottom - nibH);
            paint.setColor(Color.argb(70, 0, 0, 0));
            box.offset(0, dp(1));
            canvas.drawRoundRect(box, radius, radius, paint);
            box.offset(0, -dp(1));
            paint.setColor(fill);
            canvas.drawRoundRect(box, radius, radius, paint);
            nib.reset();
            // The nib starts 1 px inside the box so no seam shows between box and triangle.
            nib.moveTo(bounds.exactCenterX() - dp(6), box.bottom - 1);
            nib.lineTo(bounds.exactCenterX() + dp(6), box.bottom - 1);
            nib.lineTo(bounds.exactCenterX(), bounds.bottom);
            nib.close();
            canvas.drawPath(nib, paint);
            paint.setColor(Ui.ON_ACCENT);
            // Subtracting half of descent plus ascent centers the text vertically on the box.
            canvas.drawText(text, bounds.exactCenterX(), box.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
        @Override
        public void setAlpha(int alpha)
        {
        }
        @Override
        public void setColorFilter(ColorFilter filter)
        {
        }
        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }
    }

    // -- Types ---------------------------------------------------------------

    @FunctionalInterface
    public interface Listener
    {
        /** @param done true when the user let go (or adjusted by one step). */
        void onChange(int value, boolean done);
    }

    /** The bubble's text. */
    @FunctionalInterface
    public interface Format
    {
        String text(int value);
    }
}
