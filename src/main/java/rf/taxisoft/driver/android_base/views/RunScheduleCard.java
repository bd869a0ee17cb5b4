/*
 * Builds a floating dark card that shows run progress for a JSON run state. It shows how many
 * stops have been reached out of the total, then planned-versus-actual rows for the whole run and
 * for the last few reached stops. show() rebuilds the content from the state and decides whether
 * the card is wanted. setRoomy() is called separately to report whether there is space for it.
 * Both flags feed apply(), so the card appears only while the run is in progress and there is
 * room.
 */
package rf.taxisoft.driver.android_base.views;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.StandingOnly;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.trips.RunSchedule;
import rf.taxisoft.driver.android_base.trips.TripData;

/** Dark schedule card: reached stops over total, then planned versus actual for the
 * whole run and the last reached stops. */
final class RunScheduleCard extends LinearLayout {
    static final int WIDTH_DP = 200;
    /**
     * The number of most recent reached stops asked from RunSchedule.lastReached; each one becomes
     * a row under the whole-run row.
     */
    static final int POINTS = 3;

    /**
     * ARGB colours used by the card; EARLY and LATE tint the gap text in line(), and SOFT is used
     * for the counter suffix and neutral gaps.
     */
    private static final int BG = 0xE60C0C10;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int SOFT = 0xFFA6A6AF;
    private static final int KEY = 0xFF8E8E96;
    private static final int LINE = 0x14FFFFFF;
    private static final int BORDER = 0x1FFFFFFF;
    private static final int EARLY = 0xFF6EE3A8;
    private static final int LATE = 0xFFFF8A90;

    /**
     * Set only by show(): true when the state is non-null, its status is IN_PROGRESS and its
     * timeline is non-empty.
     */
    private boolean wanted;
    /** Whether there is room for the card; it is shown only when both wanted and roomy. */
    private boolean roomy = true;

    /**
     * The card starts GONE, so nothing appears until show() and setRoomy() have both allowed it.
     */
    RunScheduleCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(10), dp(8), dp(10), dp(6));
        GradientDrawable background = new GradientDrawable();
        background.setColor(BG);
        // Math.max keeps the border at least one pixel wide even if dp(1) rounds down to zero.
        background.setStroke(Math.max(1, dp(1)), BORDER);
        background.setCornerRadius(dp(12));
        setBackground(background);
        setElevation(dp(4));
        setVisibility(GONE);
    }

    /** Hidden completely when the run is not in progress or has no stops. */
    void show(JSONObject state) {
        // Old rows are cleared first so repeated calls do not stack content; when the card is not
        // wanted, it is left empty.
        removeAllViews();
        wanted = state != null && "IN_PROGRESS".equals(state.optString("status"))
                && !TripData.timeline(state).isEmpty();
        if (wanted) render(state);
        // apply() runs on both paths, so a run that stops being in progress hides the card.
        apply();
    }

    void setRoomy(boolean roomy) {
        // An unchanged value returns early and skips re-applying visibility.
        if (this.roomy == roomy) return;
        this.roomy = roomy;
        apply();
    }

    boolean isWanted() { return wanted; }

    private void apply() {
        StandingOnly.setShown(this, wanted && roomy);
    }

    private void render(JSONObject state) {
        Context context = getContext();
        addView(key(context.getString(R.string.schedule_stops_done)));
        // The counter is the reached count followed by a smaller, softer " / total" suffix; for
        // example, 2 reached of 5 points renders "2" and then " / 5" at 55% size in SOFT.
        int stops = TripData.points(state).size();
        String suffix = " / " + stops;
        SpannableStringBuilder count = new SpannableStringBuilder(String.valueOf(RunSchedule.reached(state)));
        int start = count.length();
        count.append(suffix);
        count.setSpan(new RelativeSizeSpan(0.55f), start, count.length(), 0);
        count.setSpan(new ForegroundColorSpan(SOFT), start, count.length(), 0);
        TextView counter = Ui.oneLine(context, count, 28, TEXT, true);
        counter.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        addView(counter, Ui.margins(WRAP_CONTENT, WRAP_CONTENT, 0, dp(2), 0, dp(4)));

        RunSchedule.Gap whole = RunSchedule.whole(state);
        List<RunSchedule.Row> recent = RunSchedule.lastReached(state, POINTS);
        // With no whole-run gap and no reached rows, the card keeps only the counter and omits the
        // "vs" heading.
        if (whole == null && recent.isEmpty()) return;
        addView(key(context.getString(R.string.schedule_vs)),
                Ui.margins(WRAP_CONTENT, WRAP_CONTENT, 0, dp(2), 0, dp(2)));
        if (whole != null) line(context.getString(R.string.schedule_whole_run), whole);
        for (RunSchedule.Row row : recent) {
            // The label adds one to row.index, so index 0 shows as "1 · place"; an empty place
            // falls back to the generic stop word.
            line((row.index + 1) + " · "
                            + (row.place.isEmpty() ? context.getString(R.string.trips_stop_word) : row.place),
                    row.gap);
        }
    }

    private TextView key(String text) {
        // Upper-casing uses ShiftClock.locale(), so case mapping follows that locale and not the
        // device default.
        TextView view = Ui.oneLine(getContext(), text.toUpperCase(ShiftClock.locale()), 9, KEY, true);
        view.setLetterSpacing(0.06f);
        return view;
    }

    private void line(String label, RunSchedule.Gap gap) {
        View rule = new View(getContext());
        rule.setBackgroundColor(LINE);
        // A hairline rule of half a dp, never under one pixel; when dp(1) is 3, integer division
        // gives 1px, and when dp(1) is 1, the 0 is clamped to 1.
        addView(rule, new LayoutParams(MATCH_PARENT, Math.max(1, dp(1) / 2)));
        LinearLayout row = Ui.row(getContext());
        row.addView(Ui.oneLine(getContext(), label, 11, KEY, false),
                new LayoutParams(0, WRAP_CONTENT, 1));
        // Late is checked before early, so a gap reporting both is tinted LATE; a gap reporting
        // neither uses SOFT.
        TextView delta = Ui.oneLine(getContext(), RunSchedule.words(getContext(), gap), 11,
                gap.late() ? LATE : gap.early() ? EARLY : SOFT, true);
        delta.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        row.addView(delta, Ui.margins(WRAP_CONTENT, WRAP_CONTENT, dp(6), 0, 0, 0));
        addView(row, Ui.margins(MATCH_PARENT, WRAP_CONTENT, 0, dp(4), 0, dp(4)));
    }

    private int dp(float value) { return Ui.dp(getContext(), value); }
}
