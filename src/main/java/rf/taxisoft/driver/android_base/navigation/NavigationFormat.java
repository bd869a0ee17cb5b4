/*
 * Turns raw navigation numbers into display strings: distances and durations either in fixed
 * English units or through Android string resources, plus an arrival clock time, a drawable for a
 * manoeuvre icon name and a two-part split of an instruction line. Every method is static and
 * keeps no state; NaN or negative distances and durations give a dash, and a non-positive arrival
 * time gives an empty string.
 */
package rf.taxisoft.driver.android_base.navigation;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rf.taxisoft.driver.android_base.R;

/**
 * Human readable formatting for navigation distances, the remaining time,
 * arrival clock time and the upcoming manoeuvre icon names.
 *
 * Distances are rounded to steps (10 m below 100 m, 50 m below 1 km,
 * one decimal above 1 km).
 */
public final class NavigationFormat {
    private NavigationFormat() {
    }

    public static String distance(double meters) {
        if (Double.isNaN(meters) || meters < 0) {
            return "—";
        }
        if (meters < 1_000) {
            // The step is 10 m below 100 m and 50 m otherwise: 437 m becomes round(8.74)=9 steps,
            // so 450 m, while 980 m rounds up to 1000 and is then shown as "1.0 km".
            long rounded = Math.round(meters / (meters < 100 ? 10 : 50)) * (meters < 100 ? 10 : 50);
            return rounded >= 1_000 ? String.format(Locale.US, "%.1f km", rounded / 1_000.0)
                    : rounded + " m";
        }
        return String.format(Locale.US, "%.1f km", meters / 1_000.0);
    }

    public static String duration(double seconds) {
        if (Double.isNaN(seconds) || seconds < 0) {
            return "—";
        }
        // At least one minute is shown, so 20 s reads "1 min"; 3725 s rounds to 62 min and reads
        // "1 h 02 min".
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60) {
            return minutes + " min";
        }
        return String.format(Locale.US, "%d h %02d min", minutes / 60, minutes % 60);
    }

    // ---- Localized counterparts (same content, Android resources) --------

    public static String distance(Context context, double meters) {
        if (Double.isNaN(meters) || meters < 0) {
            return "—";
        }
        if (meters < 1_000) {
            long rounded = Math.round(meters / (meters < 100 ? 10 : 50))
                    * (meters < 100 ? 10 : 50);
            if (rounded < 1_000) {
                return context.getString(R.string.nav_m, (int) rounded);
            }
            // Rounding can reach 1000 (990 m gives 1000), so the rounded value falls through to
            // the kilometre form.
            meters = rounded;
        }
        String km = String.format(Locale.US, "%.1f", meters / 1_000.0)
                .replace(".", context.getString(R.string.decimal_point));
        return context.getString(R.string.nav_km, km);
    }

    public static String duration(Context context, double seconds) {
        if (Double.isNaN(seconds) || seconds < 0) {
            return "—";
        }
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60) {
            return context.getString(R.string.nav_min, (int) minutes);
        }
        return context.getString(R.string.nav_h_min, (int) (minutes / 60), (int) (minutes % 60));
    }

    public static String arrival(double epochMillis) {
        if (Double.isNaN(epochMillis) || epochMillis <= 0) {
            return "";
        }
        // Uses a 24-hour pattern in the default locale and the default time zone; the double is
        // truncated to whole milliseconds.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date((long) epochMillis));
    }

    /**
     * Maps a manoeuvre icon name to its drawable; unknown or missing names
     * get the straight arrow.
     */
    public static int icon(String name) {
        if (name == null) {
            return R.drawable.ic_nav_straight;
        }
        switch (name) {
            case "arrow.turn.up.left":
                return R.drawable.ic_nav_turn_left;
            case "arrow.turn.up.right":
                return R.drawable.ic_nav_turn_right;
            case "arrow.up.left":
                return R.drawable.ic_nav_slight_left;
            case "arrow.up.right":
                return R.drawable.ic_nav_slight_right;
            case "arrow.uturn.up":
            case "arrow.uturn.down":
                return R.drawable.ic_nav_uturn;
            case "arrow.triangle.2.circlepath":
                return R.drawable.ic_nav_roundabout;
            case "flag.checkered":
                return R.drawable.ic_nav_arrive;
            default:
                return R.drawable.ic_nav_straight;
        }
    }

    /**
     * Splits "Turn right onto Main Street" into the instruction ("Turn right")
     * and the rest starting at the connector ("onto Main Street").
     */
    public static String[] splitInstruction(String line) {
        if (line == null) {
            return new String[]{"", ""};
        }
        // The first connector in this list that occurs wins, not the earliest one in the line:
        // "Turn left on A onto B" splits at " onto ".
        String[] connectors = {" onto ", " on ", " towards ", " toward ", " into "};
        for (String connector : connectors) {
            int index = line.indexOf(connector);
            // A connector at index 0 is skipped so the instruction is never empty; index + 1 drops
            // the leading space, so "Turn right onto Main Street" gives "Turn right" and "onto
            // Main Street".
            if (index > 0) {
                return new String[]{line.substring(0, index), line.substring(index + 1)};
            }
        }
        return new String[]{line, ""};
    }
}
