/*
 * A RelativeLayout that shows a round button at the bottom centre and, on tap, fans CircleButton
 * items out along a half circle above it. The views inflated with the ids open, background,
 * background2 and close are picked up in addView. Items from addMenuItem are placed by onLayout.
 * open and close animate the two backgrounds, switch item visibility and make the layout
 * clickable, so a tap outside the items closes the menu. setTimer adds a countdown over the round
 * button and spins it. clearMenu expects the four fixed children to come first.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import rf.taxisoft.driver.android_base.R;

/**
 * <p>A Button with customizable circular menu. </p>
 */
public class ActionMenu2 extends RelativeLayout {

    /**
     * Placeholder views from the constructor until addView swaps in the inflated children with
     * matching ids.
     */
    private ImageView mOpen;
    private ImageView mClose;
    private ImageView mBackground;
    private ImageView mBackground2;
    /**
     * Kept in insertion order: onLayout puts the first item at the far left of the arc and the
     * last at the far right.
     */
    private ArrayList<CircleButton> items = new ArrayList<>();
    public TextView countTimer;

    private boolean isOpen;
    /**
     * Holds densityDpi, the dots per inch, not the scale factor, for example 480 on an xxhdpi
     * screen.
     */
    private final double mDensity;
    /**
     * Arc radius in inches, since onLayout multiplies it by densityDpi: 0.65 at 480 dpi gives 312
     * px.
     */
    private double mRadius = 0.65D;
    private LinearLayout timerText;
    private boolean isTimer;
    private RotateAnimation timer;
    /**
     * When set, addMenuItem hides new items even while the menu is open.
     */
    private boolean isFirstShow;

    /**
     * Duration of open background animation.
     */
    private static int DURATION_OPEN_BACKGROUND = 400;

    /**
     * Duration of close background animation.
     */
    private static int DURATION_CLOSE_BACKGROUND = 300;

    /**
     * Size of open background.
     */
    private static float SCALE_BACKGROUND = 5.5f;

    /**
     * Transparency of background.
     */
    private static float ALPHA_BACKGROUND = 0.75f;

    public ActionMenu2(Context context) {
        this(context, null, 0);
    }

    public ActionMenu2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionMenu2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources resources = context.getResources();
        mDensity = resources.getDisplayMetrics().densityDpi;
        // Created up front so the fields are not null even if no child with the matching id is
        // inflated.
        mOpen = new ImageView(context);
        mClose = new ImageView(context);
        mBackground = new ImageView(context);
        mBackground2 = new ImageView(context);
        // Taps on the empty area of the layout close the menu. It starts non-clickable so touches
        // pass through while closed, and open() turns clicks on.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        setClickable(false);
    }

    /**
     * Shared by every item: the tag set in addMenuItem is the Integer item id, unboxed here before
     * it is passed on.
     */
    private OnClickListener mOnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onMenuItemClickListener != null) {
                onMenuItemClickListener.onMenuItemClick(ActionMenu2.this, (int) v.getTag());
            }
        }
    };

    private OnMenuItemClickListener onMenuItemClickListener;

    /**
     * Interface definition for callback to be invoked when circular menu button has been clicked.
     */
    public interface OnMenuItemClickListener {

        /**
         * Call when circular menu button was tapped.
         *
         * @param actionMenu2 source circular menu
         * @param itemId    tag of circular menu item
         */
        public void onMenuItemClick(ActionMenu2 actionMenu2, int itemId);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * Add circular menu item.
     *
     * @param itemId   item id
     * @param enabled state Button
     * @param img id refrence image
     * @param text    menu item text
     * @return a menu item
     */
    public CircleButton addMenuItem(int itemId, String text, boolean enabled, int img) {
        // Each item is 110 dp square, for example 330 px at a density factor of 3.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        CircleButton button = new CircleButton(getContext());

        LayoutParams layoutParams = new LayoutParams((int) pixels, (int) pixels);
        button.setLayoutParams(layoutParams);
        button.setText(text);
        button.setSrc(img);
        button.setEnabled(enabled);
        button.setTag(itemId);
        button.setOnClickListener(mOnItemClickListener);
        // Visibility matches the current state, so an item added while the menu is open appears at
        // once.
        if (isFirstShow || !isOpen) {
            button.setVisibility(GONE);
        } else {
            button.setVisibility(VISIBLE);
        }
        items.add(button);
        addView(button);
        return button;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call still measures the children, so onLayout can read their measured sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the spec sizes whatever their mode, so the view fills all the space the parent
        // offers.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Turns the absolute edges into a local width and height.
        r -= l;
        b -= t;
        // Dispatch layout to menu items
        double delta = 0;
        // The round button and the items are lifted 12 dp above the bottom edge.
        int dY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        LayoutParams lp = (LayoutParams) mOpen.getLayoutParams();


        // Centres the round button horizontally: width 1080 and button 200 give left 440 and right
        // 640.
        int right = r / 2 + mOpen.getMeasuredWidth() / 2;
        int bottom = b - getPaddingBottom() - dY - lp.bottomMargin;
        int top = b - mOpen.getMeasuredHeight() - getPaddingBottom() - dY - lp.bottomMargin;
        int left = r / 2 - mOpen.getMeasuredWidth() / 2;

        if (isTimer) {
            timerText.layout(left, top, right, bottom);
        }
        mOpen.layout(left, top, right, bottom);
        mBackground.layout(left, top, right, bottom);
        mBackground2.layout(left, top, right, bottom);


        // Inset by a quarter on every side, the close icon is half the button's size and centred
        // on it: 200 px becomes 100 px at 490..590.
        mClose.layout(left + mOpen.getMeasuredWidth() / 4, top + mOpen.getMeasuredHeight() / 4, right - mOpen.getMeasuredWidth() / 4, bottom - mOpen.getMeasuredHeight() / 4);
        double layoutRadius = mRadius * mDensity;
        // Items spread evenly over pi radians. Three items get angles 0, pi/2 and pi (left, top,
        // right). A single item goes straight up at pi/2. With none, the loop does nothing.
        delta = items.size() > 1 ? Math.PI / (items.size() - 1) : Math.PI / 2;
        double angle = items.size() > 1 ? 0 : Math.PI / 2;
        for (View child : items) {
            left = r / 2 + (int) (-layoutRadius * Math.cos(angle)) - child.getMeasuredWidth() / 2;
            // The item's bottom edge sits radius*sin(angle) above the lifted bottom. With b=1800,
            // radius 312, angle pi/2, height 330 and dY 36, bottom is 1452 and top is 1122.
            top = b + (int) (-layoutRadius * Math.sin(angle)) - child.getMeasuredHeight() / 2 - child.getMeasuredHeight() / 2 - dY;
            right = r / 2 + (int) (-layoutRadius * Math.cos(angle)) + child.getMeasuredWidth() / 2;
            bottom = b + (int) (-layoutRadius * Math.sin(angle)) + child.getMeasuredHeight() / 2 - child.getMeasuredHeight() / 2 - dY;
            child.layout(left, top, right, bottom);
            angle += delta;
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Every child addition, including the items and the timer layout, passes through here;
        // only the four known ids replace fields.
        super.addView(child, index, params);
        if (child.getId() == R.id.open) {
            ImageView open = ((ImageView) child);
            mOpen = open;
            mOpen.setImageDrawable(open.getDrawable());
            // Tapping the round button toggles the menu.
            mOpen.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle();
                }
            });
        }
        if (child.getId() == R.id.background2) {
            ImageView bg = ((ImageView) child);
            mBackground2 = bg;
            mBackground2.setImageDrawable(bg.getDrawable());
        }
        if (child.getId() == R.id.background) {
            ImageView bg = ((ImageView) child);
            mBackground = bg;
            mBackground.setImageDrawable(bg.getDrawable());
        }
        if (child.getId() == R.id.close) {
            ImageView bg = ((ImageView) child);
            mClose = bg;
            mClose.setImageDrawable(bg.getDrawable());
        }
    }

    /**
     * Toggle circular menu.
     */
    public void toggle() {
        if (!isOpen) {
            open();
        } else {
            close();
        }
    }

    /**
     * Show opened state of circular menu.
     *
     * @return true if Open, false otherwise
     */
    public boolean isOpened() {
        return isOpen;
    }

    /**
     * Open circular menu.
     */
    public void open() {

        // Grows the backgrounds from 1 to 5.5 times around their centre; fillAfter keeps them
        // enlarged after the animation.
        ScaleAnimation scale = new ScaleAnimation(1, SCALE_BACKGROUND, 1, SCALE_BACKGROUND, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        int duration = DURATION_OPEN_BACKGROUND;
        scale.setDuration(duration);
        scale.setFillAfter(true);
        AlphaAnimation aB = new AlphaAnimation(1, ALPHA_BACKGROUND);
        aB.setFillAfter(true);
        aB.setDuration(duration);
        AlphaAnimation aI = new AlphaAnimation(1, 0);
        aI.setFillAfter(true);
        aI.setDuration(duration);
        // Has no duration set, so the round button becomes transparent at once and stays so
        // through fillAfter.
        AlphaAnimation aO = new AlphaAnimation(1, 0);
        aO.setFillAfter(true);
        AnimationSet backgroundAnimation = new AnimationSet(true);
        backgroundAnimation.addAnimation(aI);
        backgroundAnimation.addAnimation(scale);
        backgroundAnimation.setFillAfter(true);
        backgroundAnimation.setFillEnabled(true);
        AnimationSet aB_set = new AnimationSet(true);
        aB_set.addAnimation(aB);
        aB_set.addAnimation(scale);
        aB_set.setFillAfter(true);
        aB_set.setFillEnabled(true);
        // In timer mode the round button runs the endless rotation, and starting another animation
        // on it would replace that spin.
        if (!isTimer) {
            mOpen.startAnimation(aO);
        }

        mBackground2.startAnimation(backgroundAnimation);
        // background fades only to 0.75 while it scales, and background2 fades out completely.
        mBackground.startAnimation(aB_set);

        for (View item : items) {
            item.setVisibility(VISIBLE);
        }
        isOpen = true;
        // Lets taps on the layout reach the constructor listener, which closes the menu.
        setClickable(true);
    }

    /**
     * Close circular menu.
     */
    public void close() {
        // Returns early, so a second close in a row starts no animation.
        if (!isOpen) {
            return;
        }

        // Reverses open: both backgrounds shrink back over 300 ms, background fades from 0.75 to
        // 0, and background2 fades back in over 400 ms.
        ScaleAnimation scale = new ScaleAnimation(SCALE_BACKGROUND, 1, SCALE_BACKGROUND, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(DURATION_CLOSE_BACKGROUND);
        scale.setFillAfter(true);
        AlphaAnimation aB = new AlphaAnimation(ALPHA_BACKGROUND, 0);
        aB.setFillAfter(true);
        aB.setDuration(DURATION_CLOSE_BACKGROUND);
        AlphaAnimation aI = new AlphaAnimation(0, 1);
        aI.setFillAfter(true);
        aI.setDuration(DURATION_OPEN_BACKGROUND);
        AlphaAnimation aO = new AlphaAnimation(0, 1);
        // Brings the round button back over 300 ms, unless the timer is spinning it.
        aO.setDuration(300);
        aO.setFillAfter(true);
        AnimationSet backgroundAnimation = new AnimationSet(true);
        backgroundAnimation.addAnimation(aI);
        backgroundAnimation.addAnimation(scale);
        backgroundAnimation.setFillAfter(true);
        backgroundAnimation.setFillEnabled(true);
        AnimationSet aB_set = new AnimationSet(true);
        aB_set.addAnimation(scale);
        aB_set.addAnimation(aB);
        aB_set.setFillAfter(true);
        if (!isTimer) {
            mOpen.startAnimation(aO);
        }
        mBackground2.startAnimation(backgroundAnimation);
        mBackground.startAnimation(aB_set);

        for (View item : items) {
            item.setVisibility(GONE);
        }
        isOpen = false;
        setClickable(false);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the superclass state in a Bundle next to the open flag; onRestoreInstanceState
        // unwraps it with the same keys.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean("isOpen", isOpen);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        boolean wasOpen = false;
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            wasOpen = bundle.getBoolean("isOpen");
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
        // Reopens only if the menu is still closed, which replays the opening animations.
        if (wasOpen && !isOpen) {
            open();
        }
    }

    /**
     * Remove all menu items.
     */
    public void clearMenu() {
        // The timer layout is removed with the items below, so the timer mode ends here too.
        isTimer = false;
        isFirstShow = false;
        // Everything after the first four children is removed, which covers the items and any
        // timer layout added by setTimer.
        int removeCount = getChildCount() - 4;
        removeViews(4, removeCount);
        items.clear();
    }

    public void setTimerTime(int time) {
        // countTimer is created only in setTimer, so that must run first.
        countTimer.setText(Integer.toString(time));
    }

    public void setTimer() {
        isTimer = true;
        // Converts 28 dp to pixels: 480/160*28 gives 84 px for the height of the number's row.
        int widthTime = (int) (mDensity / 160 * 28);
        LinearLayout.LayoutParams textTime = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams countTime = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, widthTime);
        timerText = new LinearLayout(getContext());
        timerText.setOrientation(LinearLayout.VERTICAL);
        timerText.setGravity(Gravity.CENTER);
        countTimer = new TextView(getContext());
        countTimer.setTextSize(28);
        countTimer.setIncludeFontPadding(false);
        countTimer.setTextColor(Color.WHITE);
        countTimer.setLayoutParams(countTime);
        TextView secondes = new TextView(getContext());
        secondes.setText("sec");
        secondes.setTextColor(Color.WHITE);
        secondes.setTextSize(14);
        secondes.setIncludeFontPadding(false);
        secondes.setGravity(Gravity.CENTER_HORIZONTAL);
        secondes.setLayoutParams(textTime);
        timerText.addView(countTimer);
        timerText.addView(secondes);
        // Goes through addView, and onLayout places it over the round button while isTimer is set.
        addView(timerText, textTime);
        setTimerImage(R.drawable.timer_blue);
        // Turns from 360 to 0 degrees (counter-clockwise) once every 3.5 s. The linear
        // interpolator keeps the speed even, and a repeat count of -1 means it never ends.
        timer = new RotateAnimation(360.0F, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        timer.setFillAfter(true);
        timer.setFillEnabled(true);
        timer.setDuration(3500);
        timer.setInterpolator(new LinearInterpolator());
        timer.setRepeatCount(-1);
        mOpen.startAnimation(timer);
    }

    public void setOpenButton(int res) {
        // Stops the timer spin or any fade kept by fillAfter before the new image is set.
        mOpen.clearAnimation();
        mOpen.setImageResource(res);
    }

    private void setTimerImage(int res) {
        mOpen.setImageResource(res);
    }

    public void setCloseButton(int res) {
        mClose.setImageResource(res);
    }

    public void setMenuBackground(int res) {
        mBackground.setImageResource(res);
    }

    public void setRadius(double radius) {
        // Read only in onLayout, so it takes effect at the next layout pass.
        mRadius = radius;
    }
}
