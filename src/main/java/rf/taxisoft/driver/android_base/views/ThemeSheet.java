package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.ToggleSwitch;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiTheme;

/**
 * The "Theme" settings sheet: an Auto/System/Light/Dark choice (radio list) plus the night-map
 * toggle. The Auto row carries a sunrise/sunset daylight strip under it; when there is no position
 * or the day has no sunrise/sunset it says so instead.
 */
public final class ThemeSheet extends SystemSheet.Popup {
    /** The mode being shown/picked, decoupled from the live preference until Done. */
    private int mode = -1;
    /** Night-map toggle state being shown/picked. */
    private Boolean nightMap;

    /** Live summary for the theme row. */
    public static String summary(Context c) {
        // Any mode outside 1..3 is summarised as Auto.
        switch (UiTheme.mode(c)) {
            case 1: return c.getString(R.string.theme_system);
            case 2: return c.getString(R.string.theme_light);
            case 3: return c.getString(R.string.theme_dark);
            default: return c.getString(R.string.theme_auto_value);
        }
    }

    @Override
    protected void fill(SystemSheet s, TaxiSoftApp app) {
        Context c = s.context();
        // Loaded from the preferences only on the first fill; later fills keep the pick made in
        // this sheet, which is saved only by Done.
        if (mode < 0) mode = UiTheme.mode(c);
        if (nightMap == null) nightMap = UiTheme.nightMap(c);
        s.title(c.getString(R.string.theme_title));
        // The chooser rows form ONE rounded card; a hairline rule separates them.
        LinearLayout modeGroup = Ui.column(c);
        modeGroup.setBackground(Ui.shape(c, Ui.CARD, 16));

        // 0 = auto, 1 = system, 2 = light, 3 = dark
        final int[] modes = {0, 1, 2, 3};
        final RadioDot[] dots = new RadioDot[modes.length];
        Runnable select = () -> {
            // Runs only after the loop has created every dot, because it reads all of the array.
            for (int i = 0; i < modes.length; i++) dots[i].set(modes[i] == mode);
        };
        for (int i = 0; i < modes.length; i++) {
            final int m = modes[i];
            String name = c.getString(m == 0 ? R.string.theme_auto
                    : m == 1 ? R.string.theme_system
                    : m == 2 ? R.string.theme_light : R.string.theme_dark);
            String detail = m == 0 ? c.getString(R.string.theme_auto_detail)
                    : m == 1 ? c.getString(R.string.theme_system_detail) : null;
            // Rules go between rows, never above the first. Their height is half a dp but never
            // under 1 px.
            if (i > 0) {
                View rule = new View(c);
                rule.setBackgroundColor(Ui.LINE);
                modeGroup.addView(rule, Ui.margins(-1, Math.max(1, Ui.dp(c, 1) / 2), Ui.dp(c, 14), 0, 0, 0));
            }
            dots[i] = new RadioDot(c);
            // The Auto row shows the day's sunrise/sunset strip (or a note when it can't be shown).
            View strip = m == 0 ? dayStrip(c) : null;
            LinearLayout row = option(c, name, detail, strip, dots[i]);
            // Only the in-sheet pick changes here. Nothing is saved until Done.
            row.setOnClickListener(v -> { mode = m; select.run(); });
            modeGroup.addView(row);
        }
        select.run();
        s.view(modeGroup);

        // The night-map toggle: a tappable row under the group.
        {
            LinearLayout row = Ui.row(c);
            row.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 12), Ui.dp(c, 12));
            row.setBackground(Ui.touch(c, Ui.shape(c, Ui.CARD, 16), 16));
            LinearLayout lbl = Ui.column(c);
            lbl.addView(Ui.text(c, c.getString(R.string.theme_night_map), 15, Ui.TEXT, true));
            LinearLayout.LayoutParams dp2 = Ui.margins(-2, -2, 0, Ui.dp(c, 3), 0, 0);
            lbl.addView(Ui.text(c, c.getString(R.string.theme_night_map_detail), 12, Ui.GRAY, false), dp2);
            // Width 0 with weight 1 lets the label take whatever space the switch leaves.
            row.addView(lbl, new LinearLayout.LayoutParams(0, -2, 1));
            ToggleSwitch sw = new ToggleSwitch(c);
            sw.setChecked(nightMap);
            sw.setContentDescription(c.getString(R.string.theme_night_map));
            // The switch and the field flip together. A row tap goes through this same listener
            // via performClick, so the two cannot drift apart.
            sw.setOnClickListener(v -> sw.setChecked(nightMap = !nightMap));
            row.addView(sw);
            row.setOnClickListener(v -> sw.performClick());
            s.view(row);
        }

        // The preferences change only here, so dismissing the sheet any other way discards the
        // picks.
        s.button(c.getString(R.string.theme_done), 1, () -> apply(app, c));
    }

    private void apply(TaxiSoftApp app, Context c) {
        // Both values must be read before choose/setNightMap overwrite them, or the comparison
        // below always sees the new state.
        boolean wasNight = Ui.DARK, wasNightMap = UiTheme.nightMap(c);
        UiTheme.choose(c, mode);
        UiTheme.setNightMap(c, nightMap);
        // Views restart when the light/dark state flips, or when the night-map setting changes
        // while the theme was dark. A night-map change in light mode needs no restart.
        boolean themeChanged = UiTheme.night(c) != wasNight
                || (wasNight && nightMap != wasNightMap);
        if (themeChanged) app.restartViews();
    }

    /**
     * A chooser row with the custom radio dot: name + detail, the dot at the right of the text, an
     * optional daylight {@code strip} under the text, and a touch background.
     */
    private static LinearLayout option(Context c, String name, String detail, View strip, RadioDot dot) {
        LinearLayout r = Ui.column(c);   // options stack vertically (Auto keeps a strip under its text)
        r.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12));
        r.setBackground(Ui.touch(c, new ColorDrawable(0), 0));   // transparent base — the card supplies the bg
        LinearLayout top = Ui.row(c);
        LinearLayout lbl = Ui.column(c);
        lbl.addView(Ui.text(c, name, 15, Ui.TEXT, true));
        if (detail != null) {
            LinearLayout.LayoutParams dp2 = Ui.margins(-2, -2, 0, Ui.dp(c, 3), 0, 0);
            lbl.addView(Ui.text(c, detail, 12, Ui.GRAY, false), dp2);
        }
        top.addView(lbl, new LinearLayout.LayoutParams(0, -2, 1));
        // Fixed 22dp square; onDraw derives the ring radius from this box.
        top.addView(dot, new LinearLayout.LayoutParams(Ui.dp(c, 22), Ui.dp(c, 22)));
        r.addView(top);
        if (strip != null) {
            // Gap above the strip and a right margin that keeps it clear of the dot column.
            LinearLayout.LayoutParams sp = Ui.margins(-1, -2, 0, Ui.dp(c, 10), Ui.dp(c, 34), 0);
            r.addView(strip, sp);
        }
        return r;
    }

    /** The small radio dot: a ring + filled center when selected. */
    private static final class RadioDot extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean sel;
    RadioDot(Context c) {super(c);
        // The dot is hidden from accessibility; its state is carried by the option row's selected
        // flag instead.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
		void set(boolean selected) {
        sel = selected;
        invalidate();
        // The dot sits in the option's top row; mark the whole option column selected for accessibility.
        if (getParent() != null && getParent().getParent() instanceof View)
            ((View) getParent().getParent()).setSelected(selected);
    }

        @Override
        protected void onDraw(Canvas cv) {
            // The 2dp stroke is centred on the path, so a 1dp inset keeps it inside the box. For
            // example, a 22dp box gives r = 10dp, with the ring spanning 9..11dp and the filled
            // centre at 6dp.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - Ui.dp(getContext(), 1);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Ui.dp(getContext(), 2));
            p.setColor(sel ? Ui.PURPLE_SOFT : Ui.GRAY);
            cv.drawCircle(cx, cy, r, p);
            if (sel) {
                p.setStyle(Paint.Style.FILL);
                cv.drawCircle(cx, cy, r - Ui.dp(getContext(), 4), p);
            }
        }
    }

    /**
     * A day-length strip drawn to the scale of the full day: 00:00 at the left edge, 24:00 at the
     * right, and a filled bar over the daylight window between sunrise and sunset. Sunrise is
     * labelled under its bar end, sunset under the other.
     */
    private static final class DayStrip extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final float riseF, setF;
        private final String riseText, setText;

        DayStrip(Context c, float rise, float set, String rise12, String set12) {
            super(c);
            riseF = rise; setF = set;
            riseText = "☀ " + rise12; setText = "☾ " + set12;
            p.setTextSize(Ui.dp(c, 11));
            setContentDescription(riseText + ", " + setText);
        }

        @Override
        protected void onMeasure(int w, int h) { setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(getContext(), 30)); }

        @Override
        protected void onDraw(Canvas c) {
            float width = getWidth(), barH = Ui.dp(getContext(), 8), corner = barH / 2f;
            // The night remainder (the whole day outside the daylight window): a faint track.
            p.setColor(Ui.alpha(Ui.TEXT, Ui.DARK ? 40 : 30));
            rect.set(0, 0, width, barH);
            c.drawRoundRect(rect, corner, corner, p);
            // The daylight window [sunrise, sunset].
            p.setColor(Ui.YELLOW);
            // When sunset equals sunrise, the wrap-around branch fills the whole bar.
            if (setF > riseF) {
                rect.set(riseF * width, 0, setF * width, barH);
                c.drawRoundRect(rect, corner, corner, p);
            } else {
                // Sunset falls before sunrise on the clock: draw the two wrap-around pieces.
                rect.set(0, 0, setF * width, barH);
                c.drawRoundRect(rect, corner, corner, p);
                rect.set(riseF * width, 0, width, barH);
                c.drawRoundRect(rect, corner, corner, p);
            }
            p.setColor(Ui.GRAY);
            float ty = barH + Ui.dp(getContext(), 15);
            float endX = label(c, riseText, riseF * width, 0, ty, width);
            // In order, the sunset label is pushed at least 8dp past the sunrise label's right
            // edge so the two never overlap. In the wrap case only the strip edges limit it.
            label(c, setText, setF * width, setF > riseF ? endX + Ui.dp(getContext(), 8) : 0, ty, width);
        }

        /** Draws {@code s} centered at {@code x}, clamped inside the strip and past {@code min}. Returns the right edge. */
        private float label(Canvas c, String s, float x, float min, float ty, float width) {
            float tw = p.measureText(s);
            // Centred at x, then kept within [0, width - tw], and finally past min, which takes
            // priority. For example, with width 300 and tw 60: x = 10 gives 0, and x = 290 gives
            // 240.
            float left = Math.max(min, Math.max(0, Math.min(width - tw, x - tw / 2f)));
            c.drawText(s, left, ty, p);
            return left + tw;
        }
    }

    /** The sun-bar for a day, or a note when there is no position / polar day-or-night. */
    private static View dayStrip(Context c) {
        long[] sun = UiTheme.today(c);
        // A null result means there is no position. A shorter array means no sunrise/sunset today.
        if (sun == null || sun.length < 2) {
            // Embedded next to the Auto row, so say WHY the daylight bar isn't shown.
            return Ui.text(c, c.getString(sun == null ? R.string.theme_auto_no_position : R.string.theme_auto_polar),
                    12, Ui.GRAY, false);
        }
        return new DayStrip(c, dayFraction(sun[0]), dayFraction(sun[1]), clock(c, sun[0]), clock(c, sun[1]));
    }

    /** Local time-of-day of an epoch-ms as a 0..1 fraction (0 = midnight, 0.5 = noon, 1 = next midnight). */
    private static float dayFraction(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        // Minute precision in the default time zone. For example, 06:30 gives 390/1440 ≈ 0.271.
        // The largest value is 23:59 ≈ 0.9993, so 1 is never returned.
        return (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) / 1440f;
    }

    /** Local time of an epoch-ms in the user's 12/24h style. */
    private static String clock(Context c, long ms) {
        // Follows the device's 12/24-hour setting.
        return DateFormat.getTimeFormat(c).format(new Date(ms));
    }

}
