package rf.taxisoft.driver.android_base.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import rf.taxisoft.driver.android_base.R;

/**
 * Swipe to confirm: a thumb with an arrow at the left of a tinted track, with a title and a
 * smaller detail line beside it. Dragging the thumb (almost) to the right end runs the action
 * once; letting go earlier springs it back. A click from accessibility runs the action too.
 */
public class SwipeButton extends View {
    /** Share of the free run the thumb must cover before the swipe counts. */
    private static final float DONE_AT = 0.85f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint detailPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path arrow = new Path();
    private final int touchSlop;

    private int fill = Ui.PURPLE, track = Ui.PURPLE_TRACK, text = Ui.PURPLE_SOFT;
    private String title = "", detail = "";
    private Runnable onSwipe;

    /** Thumb offset in pixels from its rest position. */
    private float offset;
    private float downX, downOffset;
    private boolean dragging, done;
    private ValueAnimator spring;

    public SwipeButton(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        titlePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titlePaint.setTextSize(Ui.dp(context, 16));
        detailPaint.setTextSize(Ui.dp(context, 12));
        setFocusable(true);
        setClickable(true);
        setMinimumHeight(Ui.dp(context, 56));
    }

    /** Thumb fill, track, and the colour of the texts on the track. */
    public void setColors(int fill, int track, int text) {
        this.fill = fill;
        this.track = track;
        this.text = text;
        invalidate();
    }

    public void setText(String title, String detail) {
        this.title = title == null ? "" : title;
        this.detail = detail == null ? "" : detail;
        setContentDescription(this.detail.isEmpty() ? this.title : this.title + ". " + this.detail);
        invalidate();
    }

    public void setOnSwipe(Runnable action) {
        onSwipe = action;
    }

    /** Whether the user is dragging the thumb right now. */
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled && !done) reset(false);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = Ui.dp(getContext(), 64);
        int w = Ui.dp(getContext(), 200);
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    private float pad() {
        return Ui.dp(getContext(), 4);
    }

    private float thumbSize() {
        return getHeight() - 2 * pad();
    }

    /** How far the thumb can travel. */
    private float run() {
        return Math.max(1, getWidth() - 2 * pad() - thumbSize());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float radius = Ui.dp(getContext(), 16);
        float alpha = isEnabled() ? 1f : 0.5f;

        paint.setColor(track);
        paint.setAlpha(Math.round(((track >>> 24) & 0xFF) * alpha));
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // The done part of the track behind the thumb.
        float pad = pad(), size = thumbSize();
        if (offset > 0) {
            paint.setColor(Ui.alpha(fill, Math.round(60 * alpha)));
            rect.set(pad, pad, pad + offset + size, pad + size);
            canvas.drawRoundRect(rect, radius - pad, radius - pad, paint);
        }

        // Texts, left-aligned after the thumb's rest place and faded as the thumb passes.
        float textLeft = pad + size + Ui.dp(getContext(), 12);
        float textWidth = w - textLeft - Ui.dp(getContext(), 12);
        int fade = Math.round(255 * alpha * (1f - Math.min(1f, offset / run())));
        if (textWidth > 0) {
            titlePaint.setColor(text);
            titlePaint.setAlpha(fade);
            detailPaint.setColor(text);
            detailPaint.setAlpha(Math.round(fade * 0.75f));
            CharSequence t = TextUtils.ellipsize(title, titlePaint, textWidth, TextUtils.TruncateAt.END);
            CharSequence d = TextUtils.ellipsize(detail, detailPaint, textWidth, TextUtils.TruncateAt.END);
            Paint.FontMetrics tm = titlePaint.getFontMetrics(), dm = detailPaint.getFontMetrics();
            float titleH = tm.descent - tm.ascent, detailH = detail.isEmpty() ? 0 : dm.descent - dm.ascent;
            float gap = detail.isEmpty() ? 0 : Ui.dp(getContext(), 2);
            float top = (h - titleH - gap - detailH) / 2f;
            canvas.drawText(t, 0, t.length(), textLeft, top - tm.ascent, titlePaint);
            if (!detail.isEmpty())
                canvas.drawText(d, 0, d.length(), textLeft, top + titleH + gap - dm.ascent, detailPaint);
        }

        // The thumb with its arrow.
        float left = pad + offset;
        paint.setColor(fill);
        paint.setAlpha(Math.round(((fill >>> 24) & 0xFF) * alpha));
        rect.set(left, pad, left + size, pad + size);
        canvas.drawRoundRect(rect, radius - pad, radius - pad, paint);
        float cx = left + size / 2f, cy = pad + size / 2f, a = size * 0.16f;
        arrow.reset();
        arrow.moveTo(cx - a * 0.5f, cy - a);
        arrow.lineTo(cx + a * 0.5f, cy);
        arrow.lineTo(cx - a * 0.5f, cy + a);
        paint.setColor(fill == Ui.PURPLE ? Ui.ON_ACCENT : 0xFFFFFFFF);
        paint.setAlpha(Math.round(255 * alpha));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(getContext(), 2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(arrow, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled() || done) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press on the thumb starts a drag.
                if (e.getX() > pad() + offset + thumbSize() + Ui.dp(getContext(), 8)) return false;
                if (spring != null) spring.cancel();
                downX = e.getX();
                downOffset = offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    offset = Math.max(0, Math.min(run(), downOffset + dx));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (wasDragging && e.getActionMasked() == MotionEvent.ACTION_UP && offset >= run() * DONE_AT)
                    complete();
                else
                    reset(true);
                return true;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // A plain tap does nothing; accessibility services have no drag and click instead.
        return true;
    }

    private void complete() {
        done = true;
        animateTo(run(), () -> {
            Runnable action = onSwipe;
            if (action != null) action.run();
            // The screen usually rebuilds after the action; if it keeps this button, it springs back.
            postDelayed(() -> {
                done = false;
                reset(true);
            }, 700);
        });
    }

    private void reset(boolean animate) {
        if (spring != null) spring.cancel();
        if (animate && offset > 0) {
            animateTo(0, null);
        } else {
            offset = 0;
            invalidate();
        }
    }

    private void animateTo(float target, Runnable end) {
        if (spring != null) spring.cancel();
        ValueAnimator animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(180);
        animator.addUpdateListener(a -> {
            offset = (float) a.getAnimatedValue();
            invalidate();
        });
        if (end != null) {
            animator.addListener(new android.animation.AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(android.animation.Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    if (!cancelled) end.run();
                }
            });
        }
        spring = animator;
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spring != null) spring.cancel();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(Button.class.getName());
        if (android.os.Build.VERSION.SDK_INT >= 26)
            info.setHintText(getContext().getString(R.string.ui_swipe_right));
    }

    @Override
    public boolean performAccessibilityAction(int action, android.os.Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_CLICK && isEnabled() && !done) {
            complete();
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
