package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Home top bar: avatar or menu button (left), the link pill, the work badge and the locate button
 * (right). When the badge doesn't fit, the pill is compacted level by level; if even then it doesn't
 * fit, the locate button is hidden.
 */
public final class HomeHeader extends LinearLayout {

    private final LinkPill pill;
    private final TextView work;
    private final ImageView locate;
    private TaxiSoftApp app;
    private Runnable onWork;
    private DriverAvatar avatar;               // Only when shifts are available.
    /**
     * One stored instance, so removeListener gets the same object addListener got; a new method
     * reference need not match it.
     */
    private final Runnable profileChanged = this::bindAvatar;

    public HomeHeader(Context context, TaxiSoftApp taxiSoftApp, Runnable onProfile, Runnable onSearch) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(8), dp(8), dp(8), dp(8));

        // Left: the driver avatar when shifts are available, otherwise a plain menu button.
        if (ShiftsApi.isAvailable(context)) {
            // app is kept only with the avatar, and bindAvatar does nothing unless both are set.
            this.app = taxiSoftApp;
            avatar = new DriverAvatar(context, 44, 0, Ui.BG);
            avatar.hideCar();
            avatar.setContentDescription(getContext().getString(R.string.home_menu));
            avatar.setOnClickListener(v -> onProfile.run());
            if (!Ui.DARK) avatar.setElevation(dp(3));
            addView(avatar, new LayoutParams(dp(44), dp(44)));
        } else {
            addView(round(R.drawable.ic_ui_menu, getContext().getString(R.string.home_menu), onProfile),
                new LayoutParams(dp(44), dp(44)));
        }

        pill = new LinkPill(context, taxiSoftApp);
        // A width change of the pill means the badge room must be worked out again.
        pill.setOnChanged(this::fit);
        if (!Ui.DARK) pill.setElevation(dp(3));
        addView(pill, Ui.margins(LayoutParams.WRAP_CONTENT, dp(40), dp(6), 0, 0, 0));

        // Center: the work badge, hidden until setWork gives it a label. The frame takes the
        // remaining width and keeps the badge vertically centered at its start.
        work = Ui.oneLine(context, "", 12, Ui.TEXT, true);
        work.setGravity(Gravity.CENTER);
        work.setPadding(dp(10), 0, dp(10), 0);
        work.setOnClickListener(v -> { if (onWork != null) onWork.run(); });
        // Kept GONE so fit treats the header as unbadged until setWork sets a label.
        work.setVisibility(GONE);
        FrameLayout lane = new FrameLayout(context);
        lane.addView(work, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, dp(40), Gravity.CENTER_VERTICAL | Gravity.START));
        LayoutParams laneParams = Ui.margins(0, dp(40), dp(6), 0, 0, 0);
        laneParams.weight = 1;
        addView(lane, laneParams);

        locate = round(R.drawable.ic_ui_locate, getContext().getString(R.string.home_to_my_location), onSearch);
        addView(locate, new LayoutParams(dp(44), dp(44)));
    }

    private void bindAvatar() {
        if (avatar != null && app != null) avatar.bind(DriverProfile.get(app));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Profile changes are watched only when an avatar exists.
        if (avatar == null) return;
        DriverProfile.addListener(profileChanged);
        bindAvatar();
    }

    /** Shows the work badge with the given label and colors, or hides it when the label is empty. */
    public void setWork(String label, int tint, int color, Runnable onClick) {
        this.onWork = onClick;
        // A null or empty label hides the badge. onClick is stored either way.
        if (label == null || label.isEmpty()) {
            work.setVisibility(GONE);
            fit();
            return;
        }
        work.setText(label);
        work.setTextColor(color);
        work.setBackground(Ui.touch(getContext(), Ui.shape(getContext(), tint, 20), 20));
        work.setContentDescription(label);
        work.setVisibility(VISIBLE);
        fit();
    }

    /** Picks the pill's level and the locate button's visibility from measured widths. */
    private void fit() {
        // Width is 0 before the first layout.
        if (getWidth() == 0) return; // Not laid out yet — onSizeChanged re-runs us.
        boolean badged = work.getVisibility() == VISIBLE;
        float need = badged
            ? work.getPaint().measureText(work.getText().toString()) + work.getPaddingLeft() + work.getPaddingRight()
            : 0;
        int level = 0;
        while (badged && level < 3 && room(level) < need) level++;
        pill.compact(level);
        // If even level 3 leaves too little room, the locate button is hidden.
        locate.setVisibility(badged && room(level) < need ? GONE : VISIBLE);
    }

    /** Width left for the badge with the pill at the given level. */
    private float room(int level) {
        // Pixels left between the fixed parts. Example at 1 px per dp, width 400, pill 150: 400 -
        // 16 - 44 - 6 - 150 - 6 - 44 = 134.
        return getWidth() - getPaddingLeft() - getPaddingRight() - dp(44) - dp(6)
            - pill.widthAt(level) - dp(6) - dp(44);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so fit runs after this layout pass with the new width. Height changes need no
        // refit.
        if (w != oldw) post(this::fit);
    }

    public void start() { pill.start(); }

    public void stop() { pill.stop(); }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the pill's updates once the header leaves the window.
        stop();
        DriverProfile.removeListener(profileChanged);
        super.onDetachedFromWindow();
    }

    /** Round chip button with shadow and ripple. */
    private ImageView round(int drawable, String contentDescription, Runnable action) {
        ImageView button = new ImageView(getContext());
        button.setImageResource(drawable);
        button.setColorFilter(Ui.TEXT);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Radius 22dp is half the 44dp size callers give, which makes the chip round.
        button.setBackground(Ui.touch(getContext(), Ui.shape(getContext(), Ui.CHIP, 22), 22));
        button.setElevation(dp(3));
        button.setContentDescription(contentDescription);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private int dp(float value) {
        return Ui.dp(getContext(), value);
    }
}
