/*
 * Simulates driving by feeding a test GPS provider one position per second, controlled by text
 * commands. command lazily creates a single instance that holds the position, course, speed and
 * distance along a route, and run parses each command into changes of that state. The first
 * movement command registers the test provider and starts a self-rescheduling tick on the main
 * looper. Each tick advances the position along the navigation session's route, when go: captured
 * one, or otherwise along the course, and publishes it as a test location. The demo command passes
 * the current position to DemoRoute, and lang: sets TripNavigation.languageOverride.
 */
package rf.taxisoft.driver.android_base.navigation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

import org.lansania.navigation.NavCoordinate;
import org.lansania.navigation.NavGeometry;
import org.lansania.navigation.NavProgress;
import org.lansania.navigation.NavRoute;
import org.lansania.navigation.NavigationSession;

/**
 * On-device GPS simulator: registers a test "gps" provider and feeds it a position once a second,
 * driven by text commands.
 *
 * <ul>
 *   <li>{@code at:<lat>,<lon>}  — park at a point</li>
 *   <li>{@code go:<kmh>}        — follow the current route at that speed</li>
 *   <li>{@code head:<deg>}      — straight-line drive on this bearing</li>
 *   <li>{@code stop}            — stop moving</li>
 *   <li>{@code demo}            — start the demo route from the current position</li>
 *   <li>{@code lang:<tag>}      — override the navigation language</li>
 *   <li>{@code off}             — remove the test provider</li>
 * </ul>
 */
public final class DriveSimulator {
    private static final String TAG = "DriveSim";

    public static void command(Context context, String cmd) {
        if (cmd == null || cmd.isEmpty()) {
            return;
        }
        // Only the context from the first call is kept; later calls reuse the same instance and
        // state.
        if (instance == null) {
            instance = new DriveSimulator(context);
        }
        try {
            // Malformed input, such as a non-number or an "at:" without a comma, throws a
            // RuntimeException that is logged here rather than passed to the caller.
            instance.run(cmd.trim());
        } catch (RuntimeException e) {
            Log.w(TAG, "command " + cmd + " failed", e);
        }
    }

    private static DriveSimulator instance;

    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable is kept so removeCallbacks matches the one that was posted.
     */
    private final Runnable tick = this::tick;

    private boolean on;
    private double lat;
    private double lon;
    private double course;
    private double speed;
    /**
     * Distance covered along route, in the route's cumulative-distance units; speed is added to it
     * once per tick.
     */
    private double along;
    private NavRoute route;

    private DriveSimulator(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void run(String cmd) {
        Log.i(TAG, cmd);
        if (cmd.equals("off")) {
            off();
            return;
        }
        if (cmd.startsWith("lang:")) {
            TripNavigation.languageOverride = cmd.substring(5);
            return;
        }
        // The demo starts from the current lat/lon, which stays 0,0 until an "at:" command has set
        // it.
        if (cmd.equals("demo")) {
            DemoRoute.start(context, lat, lon);
            return;
        }
        if (cmd.startsWith("at:")) {
            final String[] ll = cmd.substring(3).split(",");
            lat = Double.parseDouble(ll[0]);
            lon = Double.parseDouble(ll[1]);
            // Parking clears both speed and route, so later ticks republish this exact point.
            speed = 0.0;
            route = null;
        } else if (cmd.startsWith("go:")) {
            final NavigationSession nav = TripNavigation.get(context).session();
            // A route is followed only if the session is running and its route is not empty;
            // otherwise "go:" drives straight along the course.
            route = nav.isRunning() ? nav.getRoute() : null;
            final NavProgress progress = nav.getProgress();
            if (route != null && route.isEmpty()) {
                route = null;
            }
            if (route != null) {
                // Resumes from the session's snapped position: the cumulative distance at the
                // current shape index plus the distance from that shape point to the snapped
                // point. Without progress it starts at the route's beginning.
                along = progress != null
                        ? route.getCumulative().get(progress.getShapeIndex()) + NavGeometry.INSTANCE.distance(
                                route.getShape().get(progress.getShapeIndex()), progress.getSnapped())
                        : 0.0;
            }
            // km/h to m/s, so "go:36" gives 10, which is also the distance moved per one-second
            // tick.
            speed = Double.parseDouble(cmd.substring(3)) / 3.6;
        } else if (cmd.startsWith("head:")) {
            // Course only matters for straight driving; while a route is held, tick recomputes it
            // from the route.
            course = Double.parseDouble(cmd.substring(5));
        } else if (cmd.equals("stop")) {
            speed = 0.0;
        } else {
            // Unrecognised commands return before the provider is started.
            return;
        }
        if (!on) {
            start();
        }
    }

    private void start() {
        manager.addTestProvider(LocationManager.GPS_PROVIDER, false, true, false, false, true,
                true, true, 1, 1);
        manager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        on = true;
        // Removing first keeps a repeated start from running two tick chains.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Clearing on makes any tick already queued return at once. Position and speed stay, so the
     * next movement command resumes from them.
     */
    private void off() {
        handler.removeCallbacks(tick);
        on = false;
        try {
            manager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException ignored) {
        }
    }

    private void tick() {
        if (!on) {
            return;
        }
        if (speed > 0 && route != null) {
            final List<Double> cumulative = route.getCumulative();
            final double total = cumulative.get(cumulative.size() - 1);
            // Progress is clamped to the route's end; with total 1200, along 1195 and speed 10, it
            // lands on 1200 and speed is then zeroed.
            along = Math.min(total, along + speed);
            final NavCoordinate here = TurnChevrons.along(route, along);
            // Course comes from a point 5 m ahead and changes only when that point is more than 1
            // m away, so at the route's end the last course is kept.
            final NavCoordinate ahead = TurnChevrons.along(route, Math.min(total, along + 5.0));
            if (NavGeometry.INSTANCE.distance(here, ahead) > 1.0) {
                course = NavGeometry.INSTANCE.course(here, ahead);
            }
            lat = here.getLatitude();
            lon = here.getLongitude();
            if (along >= total) {
                speed = 0.0;
            }
        } else if (speed > 0) {
            // Without a route, moves speed metres along course from the current point.
            final NavCoordinate next =
                    NavGeometry.INSTANCE.destination(new NavCoordinate(lat, lon), course, speed);
            lat = next.getLatitude();
            lon = next.getLongitude();
        }
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(4f);
        location.setSpeed((float) speed);
        location.setBearing((float) course);
        location.setAltitude(0);
        location.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp is set along with the wall time so the location is complete
        // when given to the test provider.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        try {
            try {
                manager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
            } catch (IllegalArgumentException stale) {
                // The test provider is gone; register it again and retry.
                manager.addTestProvider(LocationManager.GPS_PROVIDER, false, true, false, false,
                        true, true, true, 1, 1);
                manager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
                manager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "tick failed", e);
        }
        // The tick reschedules itself every second until off clears on or removes the callback.
        handler.postDelayed(tick, 1000);
    }
}
