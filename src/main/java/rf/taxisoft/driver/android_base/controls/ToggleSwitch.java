package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Switch;

/**
 * An on/off switch drawn in the palette: a GREEN track when on, a grey one when off, with a white
 * knob. A tap only reports the click; the click listener decides and calls {@link #setChecked},
 * so a switch can wait for the server before it flips.
 */
public class ToggleSwitch extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;

    public ToggleSwitch(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        int pad = Ui.dp(context, 4);
        setPadding(pad, pad, pad, pad);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked == checked) return;
        this.checked = checked;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = Ui.dp(getContext(), 48) + getPaddingLeft() + getPaddingRight();
        int h = Ui.dp(getContext(), 28) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        // The track keeps a 48:28 pill centred in whatever space it is given.
        float width = Math.min(right - left, height * 48f / 28f);
        left = left + (right - left - width) / 2f;
        right = left + width;
        float r = height / 2f;
        paint.setColor(checked ? Ui.GREEN : Ui.switchOff());
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, r, r, paint);
        float inset = Ui.dp(getContext(), 2.5f);
        float cx = checked ? right - r : left + r;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + r, r - inset, paint);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(Switch.class.getName());
        info.setCheckable(true);
        info.setChecked(checked);
    }
}
