/*
 * Drops location fixes that have no accuracy, that exceed a maximum accuracy radius, or that imply
 * a speed above a maximum since the previous fix, using limits from Settings. The constructor
 * reads the current settings and subscribes to their change event, so later settings replace them.
 * A limit of zero turns that check off.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.location.Location;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class LocationFilter {
    private Settings _settings;
    private Location _prev;

    private static final Logger _logger = Logger.getForCurrentClass();

    public LocationFilter(WatchableValue.IReader<Settings> settings) {
        init(settings.getValue());
        settings.getEvent().Next(new TaskRunnable<TaskResult<Settings>, Void>() {
            @Override
            protected Void run(TaskResult<Settings> settingsTaskResult) throws Exception {
                init(settingsTaskResult.getResult());
                return null;
            }
        });
    }

    /**
     * A null settings update is ignored, and the last non-null settings stay in effect.
     */
    private void init(Settings current) {
        if (current == null) {
            return;
        }

        _settings = current;
    }

    public Location process(Location current) {
        if (current == null) {
            return null;
        }

        if (!current.hasAccuracy()) {
            return null;
        }

        Location prev = _prev;
        // Stored before filtering, so a rejected fix still becomes the reference for the next
        // speed check.
        _prev = current;

        if (_settings != null) {
            if (0.f != _settings.getLocationFilterMaxAccuracyRadius()) {
                if (current.getAccuracy() > _settings.getLocationFilterMaxAccuracyRadius()) {
                    return null;
                }
            }
            if (0.f != _settings.getLocationFilterMaxSpeed() && prev != null) {
                final long interval = current.getTime() - prev.getTime();
                final float dist = LocationUtils.getDistanceInMeters(prev, current);
                // Distance per millisecond; multiplied by 3600 it gives km/h. For example, 100 m
                // over 5000 ms is 0.02, or 72 km/h.
                final float speed = dist / interval;
                final float kmHSpeed = speed * 3600.f;

                if (kmHSpeed > _settings.getLocationFilterMaxSpeed()) {
                    return null;
                }
            }
        }
        return current;
    }
}
