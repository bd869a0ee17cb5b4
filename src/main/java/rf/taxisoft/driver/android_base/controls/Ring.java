/*
 * Draws a filled pie wedge that starts at 12 o'clock and sweeps clockwise by percent × 360
 * degrees, so percent is a fraction where 1 is a full circle. The colour switches from the start
 * colour to the end colour once percent reaches 1.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class Ring extends View {

    public Ring(Context context) {
        super(context);

        _piePaint.setStyle(Paint.Style.FILL);
        _piePaint.setColor(Color.argb(190, 240, 100, 100));
    }

    public void setPercent(float percent)
    {
        _percent = percent;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        _bounds  = new RectF(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {

        _piePaint.setColor(getMixColor());
        // Example: percent 0.25 sweeps 90 degrees, a quarter pie from the top to 3 o'clock. The
        // wedge is closed through the centre.
        canvas.drawArc(_bounds, -90, _percent * 360, true, _piePaint);

    }

    private int getMixColor() {
        // There is no blend between the two colours: every value below 1 uses the start colour.
        if (_percent >= 1)
            return _endColor;

        return _startColor;
    }

    private float _percent = 0;
    private RectF _bounds;
    private int  _startColor = Color.argb(150, 255, 10, 10);
    private int  _endColor   = Color.argb(150, 18, 245, 15);

    private final Paint _piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
}
