package rf.taxisoft.driver.android_base.controls;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** Whether it is night at a coordinate, and when that stops being true. */
public final class Sun
{
    private static final long HOUR = 60L * 60_000;
    private static final long DAY = 24 * HOUR;
    private static final long MINUTE = 60_000L;

    public final boolean night;
    /** When the answer next changes, or a few hours out when it does not change at all soon enough to matter. */
    public final long next;

    private static final long POLAR_RECHECK = 6 * HOUR;

    private Sun(boolean night, long next)
    {
        this.night = night;
        this.next = next;
    }

    /** Works out whether it is night at the given place and time, and when that next changes. */
    public static Sun at(double latitude, double longitude, long atMs)
    {
        // Local solar day from longitude at 15° per hour, e.g. longitude 37.6 shifts the time by
        // about 2.5 h.
        long day = (atMs + (long) (longitude / 15.0 * 3600000)) / DAY;
        List<long[]> events = new ArrayList<>();
        Boolean polar = null;
        // Neighbouring days are included so the events just before and after local midnight are
        // found.
        for (long d = day - 1; d <= day + 1; d = d + 1)
        {
            double[] events2 = events(latitude, longitude, d);
            if (events2.length == 1)
            {
                if (d == day)
                    polar = events2[0] > 0;
            }
            else
            {
                // Event kind 0 is sunrise and 1 is sunset.
                events.add(new long[]{(long) events2[0], 0});
                events.add(new long[]{(long) events2[1], 1});
            }
        }
        Collections.sort(events, (a, b) -> Long.compare(a[0], b[0]));
        long[] last = null;
        long[] next = null;
        for (long[] e : events)
        {
            if (e[0] <= atMs)
                last = e;
            else if (next == null)
                next = e;
        }
        // Night if the last event was a sunset. Otherwise use the polar state, then whether the
        // next event is a sunrise, and default to day.
        boolean night = last != null ? (last[1] == 1) : (polar != null) ? polar : (next != null) ? (next[1] == 0) : false;
        // With no upcoming event, check again in six hours.
        return new Sun(night, next != null ? next[0] : atMs + POLAR_RECHECK);
    }

    /** @return {sunrise, sunset} or a single value for polar night (1) or midnight sun (-1). */
    static double[] events(double latitude, double longitude, long daysSinceEpoch)
    {
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Calculations start from UTC midnight of the given day.
        utc.setTimeInMillis(daysSinceEpoch * DAY);
        int n = utc.get(Calendar.DAY_OF_YEAR);
        // Fractional year in radians. The longitude term reduces to -longitude/360 of a day.
        double gamma = 2 * Math.PI / utc.getActualMaximum(Calendar.DAY_OF_YEAR) * (n - 1 + (12 - longitude / 15 - 12) / 24);
        // Equation of time, in minutes.
        double equation = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma)
                - 0.014615 * Math.cos(2 * gamma) - 0.040849 * Math.sin(2 * gamma));
        // Solar declination, in radians.
        double sunDecl = 0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma)
                - 0.006758 * Math.cos(2 * gamma) + 0.000907 * Math.sin(2 * gamma)
                - 0.002697 * Math.cos(3 * gamma) + 0.001480 * Math.sin(3 * gamma);
        double lat = Math.toRadians(latitude);
        // 90.833° puts the sun's centre just below the horizon, allowing for refraction and the
        // solar disc.
        double zenith = Math.toRadians(90.833);
        // Cosine of the sunrise hour angle. Outside ±1 the sun never reaches that altitude that
        // day.
        double ha = Math.cos(zenith) / (Math.cos(lat) * Math.cos(sunDecl)) - Math.tan(lat) * Math.tan(sunDecl);
        if (ha > 1)
            return new double[]{1}; // no sunrise (dark all day)
        if (ha < -1)
            return new double[]{-1}; // no sunset (light all day)
        double hour = Math.toDegrees(Math.acos(ha));
        // Minutes after UTC midnight: 720 is noon at longitude 0, with 4 minutes per degree.
        double sunrise = 720 - 4 * (longitude + hour) - equation;
        double sunset = 720 - 4 * (longitude - hour) - equation;
        double dayStart = daysSinceEpoch * DAY;
        return new double[]{dayStart + sunrise * MINUTE, dayStart + sunset * MINUTE};
    }
}
