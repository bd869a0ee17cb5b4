package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A vertical journey rail: dashed line segments joining the neighbouring stops above and/or
 * below, and a dot marking this stop — a filled purple dot with a halo for the current stop,
 * a filled green dot for a passed one, and a ring (orange for the end, green otherwise) for
 * the rest.
 */
public final class JourneyRail extends View {

    public enum Kind { PASSED, CURRENT, UPCOMING, END }

    private final Kind kind;
    private final boolean above;
    private final boolean below;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public JourneyRail(Context context, Kind kind, boolean above, boolean below) {
        super(context);
        this.kind = kind;
        this.above = above;
        this.below = below;
        density = context.getResources().getDisplayMetrics().density;
        setLayerType(LAYER_TYPE_SOFTWARE, null); // dash path effect
    }

    private float dp(float v) { return v * density; }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dot center is fixed 11dp from the top, not centered vertically. The 11dp halo
        // therefore touches the top edge.
        float cx = getWidth() / 2f;
        float dotCenterY = dp(11);
        float dotRadius = dp(6);
        float segGap = dp(3);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(Ui.alpha(Ui.TEXT, 70));
        // Dashes and gaps are each 4dp long.
        paint.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(4)}, 0));
        if (above) {
            Path p = new Path();
            p.moveTo(cx, 0);
            // Stops 3dp short of the dot's edge. At density 2 that ends at 22-12-6 = 4px.
            p.lineTo(cx, dotCenterY - dotRadius - segGap);
            canvas.drawPath(p, paint);
        }
        if (below) {
            Path p = new Path();
            p.moveTo(cx, dotCenterY + dotRadius + segGap);
            // Runs to the bottom edge, so it meets the next row's upper segment when rows are
            // stacked directly.
            p.lineTo(cx, getHeight());
            canvas.drawPath(p, paint);
        }
        // Cleared so the dots are drawn solid.
        paint.setPathEffect(null);

        if (kind == Kind.CURRENT) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.alpha(Ui.PURPLE, 56));
            canvas.drawCircle(cx, dotCenterY, dp(11), paint);
            paint.setColor(Ui.PURPLE);
            canvas.drawCircle(cx, dotCenterY, dotRadius, paint);
        } else if (kind == Kind.PASSED) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.GREEN);
            canvas.drawCircle(cx, dotCenterY, dotRadius, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2.2f));
            paint.setColor(kind == Kind.END ? Ui.ORANGE : Ui.GREEN);
            // Shrunk by 1dp so the 2.2dp stroke's outer edge, at 5+1.1 = 6.1dp, roughly matches
            // the 6dp filled dots.
            canvas.drawCircle(cx, dotCenterY, dotRadius - dp(1), paint);
        }
    }
}
