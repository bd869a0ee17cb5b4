/*
 * Draws a bottom-centred round button that, when tapped, opens a fan of icon-and-label items over
 * a half circle above it, with two background images growing behind it, and reports item taps by
 * numeric id. Inflated children with the ids open, close, background and background2 are captured
 * in addView and take over from placeholder views made in the constructor. addMenuItem adds items
 * and keeps their icons and labels in two parallel lists. onLayout places every child by hand from
 * measured sizes, toggle switches between open() and close(), which animate the backgrounds and
 * flip item visibility, and the open flag survives a saved instance state. An optional timer mode
 * puts a spinning image and a seconds counter on the button.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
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

public class ActionMenu extends RelativeLayout {
    /**
     * Created only by setTimer and null until then, so setTimerTime needs setTimer to have run
     * first.
     */
    public TextView countTimer;
    /**
     * Read only by addMenuItem, where true makes new items start GONE even while the menu is open;
     * clearMenu sets it back to false.
     */
    private boolean isFirstShow;
    /**
     * Placeholders from the constructor until addView swaps in the inflated children with matching
     * ids; onLayout and the animations always use whichever view is current.
     */
    private ImageView mOpen,  mClose,  mBackground,  mBackground2;
    /**
     * Screen density in dpi, written by addMenuItem; it stays 0 until the first item is added,
     * which makes onLayout's radius and setTimer's counter height 0.
     */
    private double mDensity;

    /**
     * Parallel to icons: the label and icon of one item share an index, which onLayout and the
     * open and close loops rely on.
     */
    private ArrayList<TextView> labels = new ArrayList();
    private ArrayList<ImageView> icons = new ArrayList();

    /**
     * Radius factor multiplied by densityDpi in onLayout: 0.55 at 320 dpi gives a 176 px radius.
     */
    private double mRadius = 0.55D;
    /**
     * Backgrounds grow to 5.9 times their size on open and shrink back to 1 on close; the opened
     * background settles at 75% opacity.
     */
    private static float SCALE_BACKGROUND = 5.9F;
    private static float ALPHA_BACKGROUND = 0.75F;
    private static int DURATION_OPEN_BACKGROUND = 400;
    private static int DURATION_CLOSE_BACKGROUND = 300;
    /**
     * isTimer is set by setTimer and cleared by clearMenu; isOpen is the open state that toggle,
     * addMenuItem and the saved state read.
     */
    private RotateAnimation timer; private boolean isTimer; private boolean isOpen;
    private OnMenuItemClickListener onMenuItemClickListener;
    private LinearLayout timerText;

    /**
     * The other two constructors land here; the four placeholder images keep the fields non-null
     * until inflated children replace them.
     */
    public ActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        d("context, attrs, defStyleAttr");
        this.mOpen = new ImageView(context);
        this.mClose = new ImageView(context);
        this.mBackground = new ImageView(context);
        this.mBackground2 = new ImageView(context);
    }

    public ActionMenu(Context context) {
        this(context, null, 0);
        d("context");
    }

    public ActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        d("context, attrs");
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    /**
     * The id goes into the tag of both the icon and the label, and click handling reads it back as
     * an Integer. Items added while the menu is closed start GONE; items added while it is
     * open start VISIBLE.
     */
    public void addMenuItem(int id, String title, boolean enabled, int iconRes) {
        d("addMenuItem");
        // densityDpi / 160 converts dp to px, so at 480 dpi the 44 dp icon becomes 132 px. The
        // value is also cached for onLayout and setTimer.
        double d = getResources().getDisplayMetrics().densityDpi;
        this.mDensity = d;
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        new RelativeLayout.LayoutParams((int)(d / 160.0D * 64.0D), (int)(d / 160.0D * 64.0D));
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int)(d / 160.0D * 44.0D), (int)(d / 160.0D * 44.0D));

        TextView label = new TextView(getContext());
        label.setLayoutParams(labelParams);
        label.setText(title);
        label.setClickable(true);
        label.setTag(Integer.valueOf(id));
        label.setEnabled(enabled);
        label.setTextColor(getResources().getColorStateList(R.color.label_state));
        this.labels.add(label);
        ImageView icon = new ImageView(getContext());
        icon.setLayoutParams(iconParams);
        icon.setImageResource(iconRes);
        icon.setTag(Integer.valueOf(id));
        icon.setEnabled(enabled);
        this.icons.add(icon);
        if ((this.isFirstShow) || (!this.isOpen)) {
            label.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        }
        else {
            label.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
        }

        // These calls go through the addView override below, but item views carry no matching id,
        // so they only become children.
        addView(label);
        addView(icon);
        // Both views share one listener, which reads the Integer tag to report the id.
        icon.setOnClickListener(this.mOnItemClickListener);
        label.setOnClickListener(this.mOnItemClickListener);
    }

    /**
     * Logs at debug level under the tag custom; each lifecycle step in this class traces through
     * it.
     */
    protected void d(String message) {
        if (message == null)
            message = null;
        Log.d("custom", message);
    }

    /**
     * Ignores RelativeLayout's own rules and places every child by hand from measured sizes, so
     * onMeasure must have measured the children first.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        d("onLayout: changed: " + changed + ", Left: " + left + ", Top: " + top + ", Right: " + right + ", Bottom: " + bottom);
        // mOpen must carry RelativeLayout params here, which holds once the inflated child with id
        // open has replaced the placeholder.
        RelativeLayout.LayoutParams openParams = (RelativeLayout.LayoutParams)this.mOpen.getLayoutParams();
        // From here right and bottom hold the width and height, so all coordinates are local to
        // this view.
        right -= left;
        bottom -= top;
        int centerX = right / 2;
        int openRight = centerX + this.mOpen.getMeasuredWidth() / 2;
        // The open button sits at the bottom above the padding and its bottom margin, centred
        // horizontally: width 1080 with a 200 px button gives left 440 and right 640.
        int openBottom = bottom - getPaddingBottom() - openParams.bottomMargin;
        int openTop = bottom - this.mOpen.getMeasuredHeight() - getPaddingBottom() - openParams.bottomMargin;
        int openLeft = centerX - this.mOpen.getMeasuredWidth() / 2;
        // In timer mode the counter is laid out in the same box as the open button, drawn over it.
        if (this.isTimer) {
            this.timerText.layout(openLeft, openTop, openRight, openBottom);
        }
        this.mOpen.layout(openLeft, openTop, openRight, openBottom);

        // Both backgrounds start in the button's box; open() scales them about their own centre,
        // so they grow around the button.
        this.mBackground.layout(openLeft, openTop, openRight, openBottom);
        this.mBackground2.layout(openLeft, openTop, openRight, openBottom);
        // The close image is inset by a quarter of the button size on each side, so it is half the
        // button's width and height.
        this.mClose.layout(openLeft + this.mOpen.getMeasuredWidth() / 4, openTop + this.mOpen.getMeasuredHeight() / 4, openRight - this.mOpen.getMeasuredWidth() / 4, openBottom - this.mOpen.getMeasuredHeight() / 4);
        double radius = this.mRadius * this.mDensity;
        // Items are spread over a half circle above the open button
        double angle = Math.PI / this.icons.size() / 2.0D;
        // The first angle is half a step, pi/(2n), and each pass adds pi/n, so n items sit at the
        // centres of n equal slices of the half circle; for n = 3 that is 30, 90 and 150 degrees.
        for (int index = 0; index < this.icons.size(); index++) {
            double negRadius = 0.0D - radius;
            // Negating the radius puts small angles on the left and every item above the centre:
            // at 30 degrees with radius 176, offsetX is -152 and offsetY is -88.
            int offsetX = (int)(negRadius * Math.cos(angle));
            int offsetY = (int)(negRadius * Math.sin(angle));
            int iconLeft = offsetX - this.icons.get(index).getMeasuredWidth() / 2 + centerX;
            // Icon centres are measured from the middle of the open button's height, bottom minus
            // padding minus half the button height, without its bottom margin.
            int iconTop = offsetY - this.icons.get(index).getMeasuredHeight() / 2 + bottom - getPaddingBottom() - this.mOpen.getMeasuredHeight() / 2;
            int iconRight = offsetX + this.icons.get(index).getMeasuredWidth() / 2 + centerX;
            int iconBottom = offsetY + this.icons.get(index).getMeasuredHeight() / 2 + bottom - getPaddingBottom() - this.mOpen.getMeasuredHeight() / 2;
            // Items whose index is below n/2, rounded down, get their label left of the icon, a
            // quarter icon width away and centred on it vertically.
            int labelLeft;  int labelRight;  int labelTop;  int labelBottom;  if (index < this.icons.size() / 2) {
                labelLeft = iconLeft - this.labels.get(index).getMeasuredWidth() - this.icons.get(index).getMeasuredWidth() / 4;
                labelRight = iconLeft - this.icons.get(index).getMeasuredWidth() / 4;
                labelTop = iconTop + this.icons.get(index).getMeasuredHeight() / 2 - this.labels.get(index).getMeasuredHeight() / 2;
                labelBottom = iconBottom - this.icons.get(index).getMeasuredHeight() / 2 + this.labels.get(index).getMeasuredHeight() / 2;
                this.labels.get(index).layout(labelLeft, labelTop, labelRight, labelBottom);
            }
            // For odd n the middle item tops the arc and its label is centred above it with a gap
            // of a quarter label height; for even n, index n/2 is the first right-hand item. With
            // n = 4, items 0 and 1 are labelled left and 2 and 3 right.
            if (index == this.icons.size() / 2)
                if (this.icons.size() % 2 != 0) {
                    labelLeft = iconLeft + this.icons.get(index).getMeasuredWidth() / 2 - this.labels.get(index).getMeasuredWidth() / 2;
                    labelRight = iconRight - this.icons.get(index).getMeasuredWidth() / 2 + this.labels.get(index).getMeasuredWidth() / 2;
                    labelTop = iconTop - this.labels.get(index).getMeasuredHeight() - this.labels.get(index).getMeasuredHeight() / 4;
                    labelBottom = iconTop - this.labels.get(index).getMeasuredHeight() / 4;
                    this.labels.get(index).layout(labelLeft, labelTop, labelRight, labelBottom);
                } else {
                    labelLeft = iconRight + this.icons.get(index).getMeasuredWidth() / 4;
                    labelRight = iconRight + this.labels.get(index).getMeasuredWidth() + this.icons.get(index).getMeasuredWidth() / 4;
                    labelTop = iconTop + this.icons.get(index).getMeasuredHeight() / 2 - this.labels.get(index).getMeasuredHeight() / 2;
                    labelBottom = iconBottom - this.icons.get(index).getMeasuredHeight() / 2 + this.labels.get(index).getMeasuredHeight() / 2;
                    this.labels.get(index).layout(labelLeft, labelTop, labelRight, labelBottom);
                }
            // Right-hand labels start a quarter icon width past the icon's right edge, centred on
            // it vertically.
            if (index > this.icons.size() / 2) {
                labelLeft = iconRight + this.icons.get(index).getMeasuredWidth() / 4;
                labelRight = iconRight + this.labels.get(index).getMeasuredWidth() + this.icons.get(index).getMeasuredWidth() / 4;
                labelTop = iconTop + this.icons.get(index).getMeasuredHeight() / 2 - this.labels.get(index).getMeasuredHeight() / 2;
                labelBottom = iconBottom - this.icons.get(index).getMeasuredHeight() / 2 + this.labels.get(index).getMeasuredHeight() / 2;
                this.labels.get(index).layout(labelLeft, labelTop, labelRight, labelBottom);
            }
            angle += Math.PI / this.icons.size();
            this.icons.get(index).layout(iconLeft, iconTop, iconRight, iconBottom);
        }
    }

    /**
     * super.onMeasure measures the children, which onLayout needs for getMeasuredWidth; the view
     * then takes the full size from both specs whatever their mode.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        d("onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Inflated children and the other addView overloads route through this one, so each new child
     * is checked here by id and captured in the matching field.
     */
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        d("addView: " + child + " " + params);
        super.addView(child, index, params);
        // Children with these ids must be ImageViews or the casts throw; a later child with the
        // same id takes over the field.
        if (child.getId() == R.id.open) {
            d("mOpen button");
            this.mOpen = (ImageView)child;
            this.mOpen.setImageDrawable(this.mOpen.getDrawable());
            // The listener is attached as the inflated open button arrives, so the placeholder
            // from the constructor never gets it.
            this.mOpen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ActionMenu.this.toggle();
                    ActionMenu.this.d("click openButton");
                }
            });
        }
        if (child.getId() == R.id.background2) {
            d("mBackground button");
            this.mBackground2 = ((ImageView)child);
            this.mBackground2.setImageDrawable(this.mBackground2.getDrawable());
        }
        if (child.getId() == R.id.background) {
            d("mBackground button");
            this.mBackground = ((ImageView)child);
            this.mBackground.setImageDrawable(this.mBackground.getDrawable());
        }
        if (child.getId() == R.id.close) {
            d("mClose button");
            this.mClose = ((ImageView)child);
            this.mClose.setImageDrawable(this.mClose.getDrawable());
        }
    }

    /**
     * Icons and labels both report the Integer tag that addMenuItem set; with no listener
     * registered the tap is dropped.
     */
    private OnClickListener mOnItemClickListener = new OnClickListener() {
        public void onClick(View view) {
            if ((view instanceof ImageView)) {
                if (ActionMenu.this.onMenuItemClickListener != null) {
                    ActionMenu.this.onMenuItemClickListener.onMenuItemClick(ActionMenu.this, ((Integer)view.getTag()).intValue());;

                }
            } else if (((view instanceof TextView)) &&
                    (ActionMenu.this.onMenuItemClickListener != null)) {
                ActionMenu.this.onMenuItemClickListener.onMenuItemClick(ActionMenu.this, ((Integer)view.getTag()).intValue());
            }
        }

    };

    private View.OnTouchListener mOnItemTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if ((view instanceof ImageView)) {
                        ImageView imageView = (ImageView)view;
                        int index = ActionMenu.this.icons.indexOf(imageView);
                        view.setPressed(true);
                        ((ImageView)view).setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                        ActionMenu.this.labels.get(index).setPressed(true);
                        view.invalidate();
                    } else if ((view instanceof TextView)) {
                        TextView textView = (TextView)view;
                        int index = ActionMenu.this.labels.indexOf(textView);
                        view.setPressed(true);
                        ActionMenu.this.icons.get(index).setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                        ActionMenu.this.icons.get(index).setPressed(true);
                        view.invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if ((view instanceof ImageView)) {
                        ImageView imageView = (ImageView)view;
                        int index = ActionMenu.this.icons.indexOf(imageView);
                        view.setPressed(false);
                        ((ImageView)view).clearColorFilter();
                        ActionMenu.this.labels.get(index).setPressed(false);
                        view.invalidate();
                    } else if ((view instanceof TextView)) {
                        TextView textView = (TextView)view;
                        int index = ActionMenu.this.labels.indexOf(textView);
                        view.setPressed(false);
                        ActionMenu.this.icons.get(index).clearColorFilter();
                        ActionMenu.this.icons.get(index).setPressed(false);
                        view.invalidate();
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Decides by isOpen, so a restored flag decides whether the next tap opens or closes.
     */
    public void toggle() {
        if (!this.isOpen)
            open();
        else
            close();
    }

    public boolean isOpened() {
        return this.isOpen;
    }

    /**
     * Unlike close(), it has no early return when already open, so a second call replays the
     * background animations and shows the items again.
     */
    public void open()
    {
        d("mOpen");

        // Pivots relative to self at 0.5 scale about the view's own centre. Fill-after keeps the
        // backgrounds enlarged after the animation ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F,SCALE_BACKGROUND, 1.0F, SCALE_BACKGROUND, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setDuration(DURATION_OPEN_BACKGROUND);
        scaleAnimation.setFillAfter(true);

        // background settles at 75% opacity while background2 fades out fully, both scaling
        // together over 400 ms.
        AlphaAnimation backgroundAlpha = new AlphaAnimation(1.0F, ALPHA_BACKGROUND);
        backgroundAlpha.setFillAfter(true);
        backgroundAlpha.setDuration(DURATION_OPEN_BACKGROUND);

        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setDuration(DURATION_OPEN_BACKGROUND);

        // No duration is set, so the open button turns transparent at once and fill-after keeps it
        // hidden while open.
        AlphaAnimation openButtonAnimation = new AlphaAnimation(1.0F, 0.0F);
        openButtonAnimation.setFillAfter(true);

        // AnimationSet(true) makes the children share the set's interpolator; the one
        // scaleAnimation instance is used in both sets.
        AnimationSet background2Set = new AnimationSet(true);
        background2Set.addAnimation(fadeOutAnimation);
        background2Set.addAnimation(scaleAnimation);
        background2Set.setFillAfter(true);
        background2Set.setFillEnabled(true);

        AnimationSet backgroundSet = new AnimationSet(true);
        backgroundSet.addAnimation(backgroundAlpha);
        backgroundSet.addAnimation(scaleAnimation);
        backgroundSet.setFillAfter(true);
        backgroundSet.setFillEnabled(true);

        // In timer mode the button keeps spinning, since starting another animation on it would
        // replace the rotation.
        if(!this.isTimer)
            this.mOpen.startAnimation(openButtonAnimation);

        this.mBackground2.startAnimation(background2Set);
        this.mBackground.startAnimation(backgroundSet);
        // Items appear at once through visibility; no fade is applied here.
        for (int i = 0; i < this.icons.size(); i++) {
            this.icons.get(i).setVisibility(View.VISIBLE);
            this.labels.get(i).setVisibility(View.VISIBLE);
        }
        this.isOpen = true;
    }

    public void close() {
        d("mClose");

        // Returns when already closed, so an extra call replays nothing.
        if (!this.isOpen) {
            return;
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(SCALE_BACKGROUND, 1.0F, SCALE_BACKGROUND, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setDuration(DURATION_CLOSE_BACKGROUND);
        scaleAnimation.setFillAfter(true);

        AlphaAnimation backgroundAlpha = new AlphaAnimation(ALPHA_BACKGROUND,0.0F);
        backgroundAlpha.setFillAfter(true);
        backgroundAlpha.setDuration(DURATION_CLOSE_BACKGROUND);

        // background2 fades back in over 400 ms while both backgrounds shrink over 300 ms and the
        // open button fades back in over 300 ms.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(DURATION_OPEN_BACKGROUND);

        AlphaAnimation openButtonAnimation = new AlphaAnimation(0.0F, 1.0F);
        openButtonAnimation.setDuration(300);
        openButtonAnimation.setFillAfter(true);

        AnimationSet background2Set = new AnimationSet(true);
        background2Set.addAnimation(fadeInAnimation);
        background2Set.addAnimation(scaleAnimation);
        background2Set.setFillAfter(true);
        background2Set.setFillEnabled(true);

        AnimationSet backgroundSet = new AnimationSet(true);
        backgroundSet.addAnimation(scaleAnimation);
        backgroundSet.addAnimation(backgroundAlpha);
        backgroundSet.setFillAfter(true);

        if(!this.isTimer)
            this.mOpen.startAnimation(openButtonAnimation);

        this.mBackground2.startAnimation(background2Set);
        this.mBackground.startAnimation(backgroundSet);
        // Items vanish at once, before the backgrounds finish shrinking.
        for (int i = 0; i < this.icons.size(); i++) {
            this.icons.get(i).setVisibility(View.GONE);
            this.labels.get(i).setVisibility(View.GONE);
        }
        this.isOpen = false;
    }

    /**
     * The parent's state is wrapped in a Bundle under instanceState next to isOpen, and
     * onRestoreInstanceState unpacks the same keys.
     */
    public Parcelable onSaveInstanceState() {
        d("onSaveInstanceState " + this.isOpen);
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean("isOpen", this.isOpen);
        return (Parcelable)bundle;
    }

    public void onRestoreInstanceState(Parcelable state) {
        d("onRestoreInstanceState " + this.isOpen);
        if ((state instanceof Bundle)) {
            Bundle bundle = (Bundle)state;
            // Only the flag comes back; nothing is opened or animated here, but addMenuItem then
            // makes new items VISIBLE while it is true.
            this.isOpen = bundle.getBoolean("isOpen");
            state = bundle.getParcelable("instanceState");
        }
        // A state that is not a Bundle goes to the parent unchanged.
        super.onRestoreInstanceState(state);
    }

    /**
     * Icons fade in over 500 ms; labels wait 200 ms and fade in over 250 ms, finishing at 450 ms.
     * One animation object per kind is shared by all items, and visibility is left as it is.
     */
    public void startOpenAnimation() {
        AlphaAnimation iconAnimation = new AlphaAnimation(0.0F, 1.0F);
        iconAnimation.setDuration(500L);
        iconAnimation.setFillAfter(true);
        AlphaAnimation labelAnimation = new AlphaAnimation(0.0F, 1.0F);
        labelAnimation.setDuration(250L);
        labelAnimation.setStartOffset(200L);
        labelAnimation.setFillAfter(true);
        for (int i = 0; i < this.icons.size(); i++) {
            this.icons.get(i).startAnimation(iconAnimation);
            this.labels.get(i).startAnimation(labelAnimation);
        }
    }

    /**
     * Labels fade out over 500 ms while icons wait 200 ms and fade out over 250 ms; fill-after
     * keeps them transparent, and neither visibility nor isOpen changes.
     */
    public void startCloseAnimation() {
        AlphaAnimation iconAnimation = new AlphaAnimation(1.0F, 0.0F);
        iconAnimation.setDuration(250L);
        iconAnimation.setStartOffset(200L);
        iconAnimation.setFillAfter(true);
        AlphaAnimation labelAnimation = new AlphaAnimation(1.0F, 0.0F);
        labelAnimation.setDuration(500L);
        labelAnimation.setFillAfter(true);
        for (int i = 0; i < this.icons.size(); i++) {
            this.icons.get(i).startAnimation(iconAnimation);
            this.labels.get(i).startAnimation(labelAnimation);
        }
    }

    /**
     * Everything after the first four children goes, which takes the items and any timer counter
     * added by setTimer; the emptied lists leave onLayout nothing to place.
     */
    public void clearMenu() {
        this.isTimer = false;
        this.isFirstShow = false;
        // The first four children are the open, close and background views
        removeViews(4, getChildCount() - 4);
        this.labels.clear();
        this.icons.clear();
    }

    /**
     * The number is shown as plain decimal text in the counter built by setTimer.
     */
    public void setTimerTime(int seconds) {
        this.countTimer.setText(Integer.toString(seconds));
    }

    /**
     * Adds a vertical counter over the open button, swaps in the timer image and spins the button;
     * onLayout places the counter because isTimer is now true.
     */
    public void setTimer() {
        this.isTimer = true;
        double density = this.mDensity;
        // Uses mDensity from addMenuItem: 24 dp becomes 72 px at 480 dpi, and 0 if no item has
        // been added yet.
        int countHeight = (int)(density / 160.0D * 24.0D);

        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, countHeight);

        this.timerText = new LinearLayout(getContext());
        // The number sits above the "sec" line, both centred, in white.
        this.timerText.setOrientation(LinearLayout.VERTICAL);
        this.timerText.setGravity(Gravity.CENTER);
        this.countTimer = new TextView(getContext());
        this.countTimer.setTextSize(24.0F);
        this.countTimer.setIncludeFontPadding(false);
        this.countTimer.setTextColor(Color.WHITE);
        this.countTimer.setLayoutParams(countParams);
        TextView unitLabel = new TextView(getContext());
        unitLabel.setText("sec");
        unitLabel.setTextColor(Color.WHITE);
        unitLabel.setTextSize(12.0F);
        unitLabel.setIncludeFontPadding(false);
        unitLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        unitLabel.setLayoutParams(wrapParams);
        this.timerText.addView(this.countTimer);
        this.timerText.addView(unitLabel);
        // Goes through the addView override; the counter has no matching id, so it is just
        // appended after the existing children.
        addView(this.timerText, wrapParams);

        setTimerImage(R.drawable.timer_blue);
        // One counter-clockwise turn about the centre every 3.5 s. The linear interpolator keeps
        // the speed even, and it repeats without end.
        this.timer = new RotateAnimation(360.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        this.timer.setFillAfter(true);
        this.timer.setFillEnabled(true);
        this.timer.setDuration(3500L);
        this.timer.setInterpolator(new LinearInterpolator());
        this.timer.setRepeatCount(Animation.INFINITE);
        // The spin stays on mOpen until setOpenButton clears it; open() and close() leave it
        // running while isTimer is true.
        this.mOpen.startAnimation(this.timer);
    }

    /**
     * clearAnimation also stops the timer spin and drops the fill-after transparency open() left
     * on the button.
     */
    public void setOpenButton(int resId) {
        this.mOpen.clearAnimation();
        this.mOpen.setImageResource(resId);
    }

    private void setTimerImage(int resId) {
        this.mOpen.setImageResource(resId);
    }

    public void setCloseButton(int resId) {
        this.mClose.setImageResource(resId);
    }

    public void setMenuBackground(int resId) {
        this.mBackground.setImageResource(resId);
    }

    /**
     * Only stored; it takes effect on the next layout pass.
     */
    public void setRadius(double mRadius) {
        this.mRadius = mRadius;
    }

    /**
     * Receives the menu and the id given to addMenuItem for the tapped icon or label.
     */
    public abstract interface OnMenuItemClickListener
    {
        public abstract void onMenuItemClick(ActionMenu menu, int id);
    }
}
