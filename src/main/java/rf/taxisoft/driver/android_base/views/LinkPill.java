/*
 * A header pill that shows the clock, a coloured fix dot, a GPS/GEO label, the network, a server
 * mark and the battery, and opens LinkSheet on tap. start() subscribes update to LinkState, which
 * calls it at once, then on each timer tick and each core state change; stop() or detaching from
 * the window unsubscribes. Each update rewrites texts and colours, records the offline and
 * low-battery flags, and reapplies the current fold level. It then runs onChanged. The host uses
 * widthAt or fitTo to choose a level, and these share the shown and gap rules with compact, so the
 * predicted width matches what compact lays out.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;

/**
 * Компактная плашка связи в шапке: часы, точка и подпись GPS, сеть, признак сервера и заряд.
 *
 * <p>При нехватке места сворачивается по ступеням {@link #compact(int)}; по тапу открывает
 * {@link LinkSheet}.</p>
 */
public final class LinkPill extends LinearLayout {

    /** Самая сжатая ступень свёртки. */
    public static final int LAST = 3;

    private final TaxiSoftApp app;
    private final TextView clock, gps, network, battery;
    private final ImageView signal, batteryIcon;
    private final View dot;
    private final TextView server;
    /**
     * The method reference is kept in one field because each evaluation of this::update creates a
     * new object, and LinkState matches listeners by identity in contains and remove.
     */
    private final Runnable update = this::update;
    private Runnable onChanged;
    /**
     * Guards start and stop so that the listener is added at most once and removed only if it was
     * added.
     */
    private boolean started;
    /**
     * The current fold step, 0..LAST; update reapplies it after every refresh.
     */
    private int level;
    /**
     * Both flags are set by update and read by shown, so that offline text and a low-battery icon
     * stay visible even at folded steps.
     */
    private boolean offline, low;

    public LinkPill(Context context, TaxiSoftApp app) {
        super(context);
        this.app = app;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(12), 0, dp(10), 0);
        setBackground(Ui.touch(context, Ui.shape(context, Ui.CHIP, 22), 22));
        setOnClickListener(v -> LinkSheet.show(app, getContext()));

        clock = Ui.text(context, "", 12, Ui.TEXT, true);
        addView(clock, new LayoutParams(-2, -2));

        View sep = new View(context);
        sep.setBackgroundColor(Ui.BORDER);
        addView(sep, Ui.margins(dp(1), dp(14), dp(8), 0, dp(8), 0));

        dot = new View(context);
        addView(dot, new LayoutParams(dp(9), dp(9)));

        gps = Ui.text(context, "GPS", 12, Ui.TEXT, true);
        addView(gps, Ui.margins(-2, -2, dp(5), 0, dp(6), 0));

        signal = new ImageView(context);
        signal.setImageResource(R.drawable.ic_ui_signal);
        signal.setColorFilter(Ui.TEXT);
        addView(signal, new LayoutParams(dp(12), dp(12)));

        network = Ui.text(context, "", 12, Ui.TEXT, true);
        addView(network, Ui.margins(-2, -2, dp(4), 0, dp(6), 0));

        server = Ui.text(context, "· " + context.getString(R.string.link_server_mark), 12, Ui.RED_TEXT, true);
        // The server mark starts hidden; update toggles it through Ui.gone from the online and
        // server flags.
        server.setVisibility(GONE);
        addView(server, Ui.margins(-2, -2, 0, 0, dp(6), 0));

        batteryIcon = new ImageView(context);
        batteryIcon.setImageResource(R.drawable.ic_ui_battery);
        batteryIcon.setColorFilter(Ui.TEXT);
        addView(batteryIcon, new LayoutParams(dp(13), dp(13)));

        battery = Ui.text(context, "", 12, Ui.TEXT, true);
        addView(battery, Ui.margins(-2, -2, dp(3), 0, 0, 0));
    }

    public void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    /** Начать следить за {@link LinkState}; остановить — {@link #stop()}. */
    public void start() {
        if (started) return;
        started = true;
        LinkState.get(app).addListener(update);
    }

    public void stop() {
        if (!started) return;
        started = false;
        LinkState.get(app).removeListener(update);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    /**
     * Свернуть плашку до ступени {@code step} (0..{@link #LAST}): с 1 скрываются сеть (кроме
     * офлайна) и процент заряда, с 2 — подпись GPS, на {@link #LAST} — значок заряда (кроме
     * низкого заряда).
     */
    public void compact(int step) {
        // Clamps the step, so compact(5) applies step 3 and compact(-1) applies step 0.
        level = Math.max(0, Math.min(step, LAST));
        network.setVisibility(shown(network, level) ? VISIBLE : GONE);
        battery.setVisibility(shown(battery, level) ? VISIBLE : GONE);
        gps.setVisibility(shown(gps, level) ? VISIBLE : GONE);
        batteryIcon.setVisibility(shown(batteryIcon, level) ? VISIBLE : GONE);
        // The two icons get extra left space only once the label before them is hidden, so they
        // don't sit flush against the dot or the previous item.
        margin(signal, gap(signal, level));
        margin(batteryIcon, gap(batteryIcon, level));
    }

    /** Текущая ступень свёртки (см. {@link #compact(int)}). */
    public int level() {
        return level;
    }

    /**
     * This is the single visibility table for both compact and widthAt; the clock, separator, dot
     * and signal icon fall through to true and are always counted.
     */
    private boolean shown(View v, int step) {
        if (v == network) return step < 1 || offline;
        // The battery percentage is also hidden when the level is unknown, because update leaves
        // its text empty in that case.
        if (v == battery) return step < 1 && battery.getText().length() > 0;
        if (v == gps) return step < 2;
        if (v == batteryIcon) return step < LAST || low;
        // The server mark follows its current visibility, as set by update, rather than the step.
        if (v == server) return server.getVisibility() != GONE;
        return true;
    }

    /** Левый отступ элемента на ступени {@code step}. */
    private int gap(View v, int step) {
        if (v == signal) return step >= 2 ? dp(7) : 0;
        if (v == batteryIcon) return step >= 1 ? dp(7) : 0;
        // Other children keep the left margin they were added with.
        return ((LayoutParams) v.getLayoutParams()).leftMargin;
    }

    private static void margin(View v, int left) {
        LayoutParams params = (LayoutParams) v.getLayoutParams();
        // Skips requestLayout when nothing changed, since update calls compact on every refresh.
        if (params.leftMargin == left) return;
        params.leftMargin = left;
        v.requestLayout();
    }

    /** Ширина плашки на ступени {@code step} без её перестройки. */
    public int widthAt(int step) {
        // Predicts the width from the same rules without changing any visibility: padding, plus,
        // for each shown child, its width, the step's left gap and its right margin.
        step = Math.max(0, Math.min(step, LAST));
        int width = getPaddingLeft() + getPaddingRight();
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!shown(child, step)) continue;
            LayoutParams p = (LayoutParams) child.getLayoutParams();
            // Views with a fixed size, such as the 9dp dot, use their layout width; wrap-content
            // views are measured unconstrained to get their natural text width.
            int w = p.width > 0 ? p.width : measured(child, spec);
            width += w + gap(child, step) + p.rightMargin;
        }
        return width;
    }

    /** Свернуть до наименьшей ступени, на которой плашка помещается в {@code widthPx}. */
    public void fitTo(int widthPx) {
        int step = 0;
        // Example: widths of 200, 170, 150 and 140 px for steps 0..3 with widthPx 160 stop at step
        // 2. If nothing fits, the loop stops at LAST anyway.
        while (step < LAST && widthAt(step) > widthPx) {
            step++;
        }
        compact(step);
    }

    private static int measured(View v, int spec) {
        v.measure(spec, spec);
        return v.getMeasuredWidth();
    }

    private void update() {
        LinkState.Snapshot now = LinkState.get(app).now();
        Context ctx = getContext();
        // Uses the device's 12- or 24-hour setting and refreshes on every update.
        clock.setText(DateFormat.getTimeFormat(ctx).format(new Date()));

        gps.setText(now.satellite ? "GPS" : "GEO");
        String status = ctx.getString(now.satellite ? R.string.home_gps_satellite : R.string.home_gps_network);
        String freshness = ctx.getString(now.geoFresh() ? R.string.home_gps_fresh
                : now.geoLost() ? R.string.home_gps_unavailable : R.string.home_gps_old);
        gps.setContentDescription(status + ": " + freshness);
        dot.setBackground(Ui.shape(ctx, now.geoColor(), 5));
        dot.setContentDescription(status + ": " + freshness);

        // Stored before compact runs below, so that the network text stays visible while offline.
        offline = !now.online();
        network.setText(now.online() ? now.network : ctx.getString(R.string.home_net_offline));
        network.setTextColor(now.online() ? Ui.TEXT : Ui.RED_TEXT);
        signal.setColorFilter(now.online() ? Ui.TEXT : Ui.RED_TEXT);
        Ui.gone(server, !now.online() || now.server);

        battery.setText(now.battery < 0 ? "" : now.battery + "%");
        // Low means 0..15 inclusive: 15% is red and 16% is normal. Unknown (-1) is never low.
        low = now.battery >= 0 && now.battery <= 15;
        battery.setTextColor(low ? Ui.RED_TEXT : Ui.TEXT);
        batteryIcon.setColorFilter(low ? Ui.RED_TEXT : Ui.TEXT);

        // New texts and flags can change what a step shows, for example battery text appearing, so
        // the current step is applied again.
        compact(level);

        setContentDescription(clock.getText() + ", " + ctx.getString(R.string.link_title) + ": " + now.line(ctx));
        // Runs last, after visibility and margins are final, so that a host that re-fits sees the
        // new widths.
        if (onChanged != null) onChanged.run();
    }

    private int dp(float value) {
        return Ui.dp(getContext(), value);
    }
}
