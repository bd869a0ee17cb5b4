/*
 * Draws a rounded panel with the route shape scaled into it, and shows it only while a session
 * runs with a non-empty route and the map has room. It observes the navigation session only while
 * attached to a window, and each state change reruns the visibility check. onDraw projects
 * latitude and longitude into view pixels through the helpers at the end, splitting the shape at
 * the progress index into a driven part and a part ahead.
 */
package rf.taxisoft.driver.android_base.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

import org.lansania.navigation.NavCoordinate;
import org.lansania.navigation.NavProgress;
import org.lansania.navigation.NavRoute;
import org.lansania.navigation.NavigationSession;
import org.lansania.navigation.NavigationSessionObserver;

import rf.taxisoft.driver.android_base.controls.Ui;

/**
 * A small overview of the whole guided route, north up: the part already driven is faint, the
 * part ahead is in the route colour, with dots for the position and the destination. It shows
 * only while navigation runs and the map leaves it room ({@link #setRoomy}).
 */
public class NavMiniMap extends View implements NavigationSessionObserver {
    private final TripNavigation navigation;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Starts true, so until setRoomy says otherwise, room is assumed.
     */
    private boolean roomy = true;
    /**
     * Pairs each addObserver with one removeObserver, so the view is never registered twice.
     */
    private boolean observing;

    public NavMiniMap(Context context) {
        super(context);
        navigation = TripNavigation.get(context);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(GONE);
        setElevation(Ui.dp(context, 3));
    }

    /** Whether the space above the map's bottom leaves room for the panel. */
    public void setRoomy(boolean roomy) {
        if (this.roomy == roomy) return;
        this.roomy = roomy;
        update();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!observing) {
            navigation.session().addObserver(this);
            observing = true;
        }
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (observing) {
            navigation.session().removeObserver(this);
            observing = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onNavigationStateChanged(NavigationSession session) {
        update();
    }

    private void update() {
        NavigationSession session = navigation.session();
        NavRoute route = session.isRunning() ? session.getRoute() : null;
        // All three conditions must hold; otherwise the view is GONE.
        boolean show = roomy && route != null && !route.isEmpty();
        int visibility = show ? VISIBLE : GONE;
        if (getVisibility() != visibility) setVisibility(visibility);
        // Redrawn only when shown, since a GONE view draws nothing.
        if (show) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        NavigationSession session = navigation.session();
        NavRoute route = session.getRoute();
        // An empty route would have no bounds and no end point to draw.
        if (route == null || route.isEmpty()) return;
        float w = getWidth(), h = getHeight();
        float radius = Ui.dp(getContext(), 14);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.CHIP);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);

        List<NavCoordinate> shape = route.getShape();
        // The route's bounds; longitude is shrunk by cos(latitude) so the shape keeps its form.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (NavCoordinate c : shape) {
            minLat = Math.min(minLat, c.getLatitude());
            maxLat = Math.max(maxLat, c.getLatitude());
            minLon = Math.min(minLon, c.getLongitude());
            maxLon = Math.max(maxLon, c.getLongitude());
        }
        // Example: near latitude 60 the factor is 0.5, so a longitude span of 0.02 degrees counts
        // as 0.01.
        double k = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        // The floor keeps a route with a single point, or one running along one meridian or
        // parallel, from dividing by zero below.
        double spanX = Math.max(1e-6, (maxLon - minLon) * k);
        double spanY = Math.max(1e-6, maxLat - minLat);
        float pad = Ui.dp(getContext(), 14);
        // The smaller of the two axis scales makes the whole shape fit inside the padding on both
        // axes.
        double scale = Math.min((w - 2 * pad) / spanX, (h - 2 * pad) / spanY);
        // Offsets centre the scaled shape, so the slack on the longer axis is split evenly on both
        // sides.
        float offX = (float) ((w - spanX * scale) / 2), offY = (float) ((h - spanY * scale) / 2);

        NavProgress progress = session.getProgress();
        // Example: with shape index 4, split is 5, clamped to the last point; without progress it
        // is 0 and the whole route counts as ahead.
        int split = progress == null ? 0 : Math.max(0, Math.min(shape.size() - 1, progress.getShapeIndex() + 1));
        float stroke = Ui.dp(getContext(), 3.5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);

        // Driven part.
        if (split > 0) {
            // Draws points 0 to split, while the part ahead starts at split − 1, so the segment
            // the position lies on is drawn again in the route colour over the faint one.
            line(shape, 0, split, minLat, minLon, k, scale, offX, offY, maxLat);
            paint.setColor(Ui.alpha(Ui.GRAY, 150));
            canvas.drawPath(path, paint);
        }
        // Part ahead.
        line(shape, split == 0 ? 0 : split - 1, shape.size() - 1, minLat, minLon, k, scale, offX, offY, maxLat);
        paint.setColor(NavigationMapLayer.lineColor);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        // The destination is the last shape point.
        NavCoordinate end = shape.get(shape.size() - 1);
        paint.setColor(Ui.RED);
        canvas.drawCircle(x(end, minLon, k, scale, offX), y(end, maxLat, scale, offY), stroke * 1.2f, paint);
        // Without progress the position dot sits on the route's start.
        NavCoordinate at = progress != null ? progress.getSnapped() : shape.get(0);
        float ax = x(at, minLon, k, scale, offX), ay = y(at, maxLat, scale, offY);
        paint.setColor(Color.WHITE);
        // A larger white dot under the purple one gives the position a white ring.
        canvas.drawCircle(ax, ay, stroke * 1.7f, paint);
        paint.setColor(Ui.PURPLE);
        canvas.drawCircle(ax, ay, stroke * 1.1f, paint);
    }

    private void line(List<NavCoordinate> shape, int from, int to, double minLat, double minLon, double k,
                      double scale, float offX, float offY, double maxLat) {
        path.reset();
        // The second bound keeps a to beyond the shape from reading past its end.
        for (int i = from; i <= to && i < shape.size(); i++) {
            NavCoordinate c = shape.get(i);
            float x = x(c, minLon, k, scale, offX), y = y(c, maxLat, scale, offY);
            // The first point starts the path, since path was reset above.
            if (i == from) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
    }

    private static float x(NavCoordinate c, double minLon, double k, double scale, float offX) {
        // Longitude grows to the right from the route's west edge, shrunk by the same factor as
        // its span.
        return (float) (offX + (c.getLongitude() - minLon) * k * scale);
    }

    private static float y(NavCoordinate c, double maxLat, double scale, float offY) {
        // Measured down from the northern edge, since screen y grows downward, which keeps north
        // up.
        return (float) (offY + (maxLat - c.getLatitude()) * scale);
    }
}
