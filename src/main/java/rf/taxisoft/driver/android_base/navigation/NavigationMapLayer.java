package rf.taxisoft.driver.android_base.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.lansania.navigation.NavCoordinate;
import org.lansania.navigation.NavLocation;
import org.lansania.navigation.NavProgress;
import org.lansania.navigation.NavRoute;
import org.lansania.navigation.NavigationSession;
import org.lansania.navigation.NavigationSessionObserver;

import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.map.MapLine;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.controls.map.MapSurface;

/**
 * Draws the remaining guidance route and the turn chevrons, and keeps the
 * map camera on the current position. Panning the map suppresses the
 * follow camera for a while.
 */
public final class NavigationMapLayer implements NavigationSessionObserver {
    /**
     * Default for lineColor.
     */
    public static final int ROUTE = Color.rgb(255, 149, 0);
    private static final int OUTLINE = Color.rgb(24, 24, 28);
    /**
     * A drag pauses the follow camera for 10 s on the uptime clock.
     */
    private static final long FREE_CAMERA_MS = 10_000L;

    private final MapSurface map;
    private final TripNavigation navigation;
    private final float density;

    private MapLine outline;
    private MapLine line;
    /** Turn-ahead chevron pins, reused between updates. */
    private final List<MapPin> chevrons = new ArrayList<>();
    private NavRoute chevronRoute;
    /**
     * -1 means no chevrons are shown. Together with chevronRoute it decides whether the pins need
     * syncing.
     */
    private int chevronManeuver = -1;
    private long freeUntil;
    //Colour of the drawn route line.
    public static int lineColor = ROUTE;

    /**
     * Shared by all layers and rebuilt only when the screen density differs from the cached one.
     */
    private static Bitmap chevronIcon;
    private static float chevronDensity;

    private boolean wasRunning;
    /**
     * Stays 0 (north) until a course is reported.
     */
    private float lastBearing;
    /** Run whenever a new movement bearing has been taken over. */
    public Runnable onCourse;

    public NavigationMapLayer(Context context, MapSurface map) {
        this.map = map;
        this.navigation = TripNavigation.get(context);
        this.density = context.getResources().getDisplayMetrics().density;
        navigation.session().addObserver(this);
        // Registers first, then renders the current state at once, so a layer created mid-guidance
        // draws without waiting for an update.
        onNavigationStateChanged(navigation.session());
    }

    /** Stops observing the session and removes the drawn route. */
    public void detach() {
        navigation.session().removeObserver(this);
        removeLine();
    }

    /**
     * Forgets the drawn objects of a previous map instance and renders
     * the guidance again on the current one.
     */
    public void mapCleared() {
        // The old objects belonged to the previous map, so they are dropped without remove(). The
        // null chevronRoute forces the pins to be added again.
        outline = null;
        line = null;
        chevrons.clear();
        chevronRoute = null;
        onNavigationStateChanged(navigation.session());
    }

    /** Bearing to steer the guidance puck with. */
    public float course() {
        return lastBearing;
    }

    /** Re-engages the follow camera at once. */
    public void follow() {
        // A zero deadline makes isFollowing true while running, and the re-render then moves the
        // camera.
        freeUntil = 0L;
        onNavigationStateChanged(navigation.session());
    }

    /** False while the driver has the free camera. */
    public boolean isFollowing() {
        return navigation.isRunning()
                && SystemClock.uptimeMillis() >= freeUntil;
    }

    /** Called when the user drags the map - follow pauses. */
    public void userMovedMap() {
        if (navigation.isRunning()) {
            // Each drag restarts the 10 s pause from now. Drags while not running are ignored.
            freeUntil = SystemClock.uptimeMillis() + FREE_CAMERA_MS;
        }
    }

    /**
     * The part of the route that is still ahead, as map-ready coordinates:
     * the snapped position first, then the upcoming shape vertices.
     */
    static List<LatLng> ahead(NavRoute route, NavProgress progress) {
        List<NavCoordinate> shape = route.getShape();
        List<LatLng> points = new ArrayList<>();
        int start = 0;
        if (progress != null) {
            NavCoordinate snapped = progress.getSnapped();
            points.add(new LatLng(snapped.getLatitude(), snapped.getLongitude()));
            // Vertices up to getShapeIndex are behind the snapped point. With shapeIndex 3 the
            // list is the snapped point, then shape[4] onward. Without progress the whole shape is
            // returned.
            start = Math.max(0, progress.getShapeIndex() + 1);
        }
        for (int i = start; i < shape.size(); i++) {
            NavCoordinate coordinate = shape.get(i);
            points.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
        }
        return points;
    }

    @Override
    public void onNavigationStateChanged(NavigationSession session) {
        if (!session.isRunning()) {
            removeLine();
            // Only on the running-to-stopped transition, so later stopped updates leave the camera
            // alone.
            if (wasRunning) {
                wasRunning = false;
                // Reset to north-up without tilt, at once.
                map.animateTo(map.target(), 15f, 0f, 0f, 0);
            }
            return;
        }
        wasRunning = true;
        NavRoute route = session.getRoute();
        NavProgress progress = session.getProgress();
        if (route != null) {
            // Outline and line are created and removed together. The outline is 3 dp wider and one
            // z step below, giving a 1.5 dp border on each side.
            if (line == null) {
                outline = map.addLine(new MapLine.Options().color(OUTLINE)
                        .width(10 * density).zIndex(4.5f));
                line = map.addLine(new MapLine.Options().color(lineColor)
                        .width(7 * density).zIndex(5f));
            } else if (line.getColor() != lineColor) {
                line.setColor(lineColor);
            }
            List<LatLng> points = ahead(route, progress);
            //The part already travelled stays off the line; only what is
            //still ahead is painted.
            outline.setPoints(points);
            line.setPoints(points);
            showChevrons(route, progress);
        } else {
            removeLine();
        }
        // The route and chevrons are still refreshed during free camera; only the camera move is
        // skipped.
        if (!isFollowing()) {
            return;
        }
        LatLng target = null;
        if (progress != null) {
            target = new LatLng(progress.getSnapped().getLatitude(),
                    progress.getSnapped().getLongitude());
            //Take over the reported movement course; without one the
            //last heading is kept.
            if (progress.getCourse() >= 0) {
                lastBearing = (float) progress.getCourse();
                if (onCourse != null) {
                    onCourse.run();
                }
            }
        } else {
            // No progress on the route - follow the raw fix.
            NavLocation location = session.getLastLocation();
            if (location != null) {
                target = new LatLng(location.getCoordinate().getLatitude(),
                        location.getCoordinate().getLongitude());
            }
        }
        if (target == null) {
            return;
        }
        //Heading-up, tilted follow camera.
        map.animateTo(target, 17f, 50f, lastBearing, 900);
    }

    /**
     * Can be called repeatedly. Nulling the fields makes the next running state create fresh lines
     * and pins.
     */
    private void removeLine() {
        if (line != null) {
            line.remove();
        }
        if (outline != null) {
            outline.remove();
        }
        outline = null;
        line = null;
        for (MapPin chevron : chevrons) {
            chevron.remove();
        }
        chevrons.clear();
        chevronRoute = null;
    }

    // ---- Turn chevrons -------

    /** Syncs the chevron pins with the maneuver ahead. */
    private void showChevrons(NavRoute route, NavProgress progress) {
        List<TurnChevrons.Chevron> now = TurnChevrons.now(route, progress);
        int maneuver = now.isEmpty() ? -1 : progress.getUpcomingManeuverIndex();
        // Pins are only updated when the route object or the upcoming manoeuvre changes, not on
        // every progress step.
        if (route == chevronRoute && maneuver == chevronManeuver) {
            return;
        }
        chevronRoute = route;
        chevronManeuver = maneuver;
        for (int i = 0; i < now.size(); i++) {
            TurnChevrons.Chevron chevron = now.get(i);
            LatLng place = new LatLng(chevron.at.getLatitude(), chevron.at.getLongitude());
            // Pins are created only when more are needed than already exist.
            if (i >= chevrons.size()) {
                MapPin pin = map.addPin(new MapPin.Options().at(place)
                        .icon(chevronIcon()).flat(true).anchor(0.5f, 0.5f)
                        .rotation((float) chevron.course).zIndex(6f));
                if (pin == null) {
                    return; //no map to draw on
                }
                chevrons.add(pin);
            }
            MapPin pin = chevrons.get(i);
            pin.setPosition(place);
            pin.setRotation((float) chevron.course);
            pin.setVisible(true);
        }
        // Surplus pins are hidden and kept for reuse. removeLine removes them all.
        for (int i = now.size(); i < chevrons.size(); i++) {
            chevrons.get(i).setVisible(false); // hide, keep for reuse
        }
    }

    private Bitmap chevronIcon() {
        if (chevronIcon != null && chevronDensity == density) {
            return chevronIcon;
        }
        // A 56 dp square. The chevron reaches 13 dp from the centre, plus 5 dp half stroke and 9
        // dp blur, which is about 27 dp and stays inside the 28 dp half size.
        int size = Math.round(56 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float center = size / 2f;
        Path chevron = new Path(); // apex at the top = pointing "up" before rotation
        chevron.moveTo(center - 13 * density, center + 7 * density);
        chevron.lineTo(center, center - 7 * density);
        chevron.lineTo(center + 13 * density, center + 7 * density);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Drawn in three passes: blurred shadow, softer glow, then a sharp white stroke, each on
        // top of the last.
        paint.setColor(Ui.PURPLE); // drop shadow
        paint.setStrokeWidth(10 * density);
        paint.setMaskFilter(new BlurMaskFilter(9 * density, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(chevron, paint);
        paint.setColor(Ui.PURPLE_SOFT); // glow
        paint.setStrokeWidth(7 * density);
        paint.setMaskFilter(new BlurMaskFilter(4 * density, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(chevron, paint);
        paint.setMaskFilter(null); // sharp white stroke on top
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4.5f * density);
        canvas.drawPath(chevron, paint);
        chevronIcon = bitmap;
        chevronDensity = density;
        return chevronIcon;
    }
}
