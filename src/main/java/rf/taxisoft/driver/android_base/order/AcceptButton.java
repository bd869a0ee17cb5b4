package rf.taxisoft.driver.android_base.order;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import androidx.core.graphics.ColorUtils;

import rf.taxisoft.driver.android_base.controls.Ui;

/**
 * Accept the order or take it: a single button whose whole background is the
 * countdown. A darker fill lies under a purple band whose width is the share of
 * the time left. The seconds are drawn in a small pill at the right end.
 * For a screen reader the element is one whole button.
 */
final class AcceptButton extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint title = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint seconds = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path clip = new Path();
    private final float density;

    private String label = "";
    private String counter = "";
    /** The share of time left, 0..1: the width of the band. */
    private float left = 1f;

    /**
     * The density is read once here; every size below is in dp and multiplied by it, so at density
     * 2 the 16 dp corner radius is 32 px.
     */
    AcceptButton(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;

        // The fill is the band darkened by 15% black
        fill.setColor(ColorUtils.blendARGB(Ui.PURPLE, Color.BLACK, 0.15f));
        band.setColor(Ui.PURPLE);
        pill.setColor(Ui.ON_ACCENT);

        // The stroke of the check mark
        check.setColor(Ui.ON_ACCENT);
        check.setStyle(Paint.Style.STROKE);
        check.setStrokeWidth(2.6f * density);
        check.setStrokeCap(Paint.Cap.ROUND);
        check.setStrokeJoin(Paint.Join.ROUND);

        title.setColor(Ui.ON_ACCENT);
        title.setTextSize(17f * density);
        title.setFakeBoldText(true);

        seconds.setColor(Ui.PURPLE);
        seconds.setTextSize(13f * density);
        seconds.setFakeBoldText(true);

        setClickable(true);
        setFocusable(true);
        setBackground(Ui.touch(context, Ui.shape(context, Color.TRANSPARENT, 16f), 16f));
    }

    /** Sets the label, the seconds text and the share of time left, clamped to 0..1. */
    void set(String label, String seconds, float left) {
        this.label = label == null ? "" : label;
        this.counter = seconds == null ? "" : seconds;
        // A null label or seconds text becomes empty. The share is clamped, so -0.2 draws no band
        // and 1.3 draws a full one.
        this.left = Math.max(0f, Math.min(1f, left));
        // A screen reader hears the label and the seconds together, as "label, seconds", or only
        // the label when there are no seconds.
        setContentDescription(this.counter.isEmpty() ? this.label : this.label + ", " + this.counter);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height wants 64 dp, but resolveSize lets an exact or smaller parent spec win. The
        // width is always whatever the parent offers.
        int height = (int) (64f * density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = 16f * density;
        float width = getWidth();
        float height = getHeight();
        float center = height / 2f;

        // The button is rounded and the band grows inside it, not past it
        rect.set(0, 0, width, height);
        clip.reset();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        // With no seconds the whole button is the band colour and nothing counts down. With
        // seconds the darker fill is drawn first and the band over it, e.g. width 600 px and share
        // 0.25 give a 150 px band.
        canvas.drawRect(rect, counter.isEmpty() ? band : fill);
        if (!counter.isEmpty()) {
            canvas.drawRect(0, 0, width * left, height, band);
        }
        // This restore balances the save above, so the text and the pill are not clipped to the
        // rounded outline.
        canvas.restore();

        // The icon and the text are centred together in the space left of the pill
        float pillWidth = counter.isEmpty() ? 0f : seconds.measureText(counter) + 18f * density;

        float iconSize = 20f * density;
        float gap = 10f * density;
        float contentWidth = iconSize + gap + title.measureText(label);
        // The pill is the seconds text plus 9 dp padding on each side. The icon and title are
        // centred in the width left of it, e.g. width 600, no pill and content 200 put x at 200.
        float x = (width - pillWidth - contentWidth) / 2f;

        // The check mark is drawn as a path
        Path tick = new Path();
        tick.moveTo(x + 2f * density, center);
        tick.lineTo(x + 8f * density, center + 6f * density);
        tick.lineTo(x + iconSize - 1f * density, center - 6f * density);
        canvas.drawPath(tick, check);
        // Subtracting half of ascent plus descent (ascent is negative) centres the glyphs
        // vertically on the middle line.
        canvas.drawText(label, x + iconSize + gap, center - (title.ascent() + title.descent()) / 2f, title);

        // The seconds in a pill at the right end
        if (!counter.isEmpty()) {
            // The pill ends 14 dp from the right edge and is 26 dp tall with 9 dp corners.
            float px = width - pillWidth - 14f * density;
            rect.set(px, center - 13f * density, px + pillWidth, center + 13f * density);
            canvas.drawRoundRect(rect, 9f * density, 9f * density, pill);
            canvas.drawText(counter, px + 9f * density, center - (seconds.ascent() + seconds.descent()) / 2f, seconds);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reporting the Button class makes accessibility services announce this view as a button.
        info.setClassName(Button.class.getName());
    }
}
