/*
 * Lays out a single child to fill the container and keeps its height in step with a sibling
 * container of the same type in the same parent. On attach it finds the first such sibling. After
 * each size change it posts its new height to that sibling. The sibling stores the height and,
 * when that height is taller than its own child's natural height, asks for a new layout. In
 * onMeasure, a height spec that is not EXACTLY gives way to the larger of the child's height and
 * the sibling's height.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class OneHeightContainer extends ViewGroup {


    public OneHeightContainer(Context context) {
        super(context);
    }

    public OneHeightContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OneHeightContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private OneHeightContainer _other;
    /**
     * Bound to the main looper so height updates reach the sibling on the UI thread after the
     * current layout pass has finished.
     */
    private final Handler _ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        OneHeightContainer other = findOther();

        attachOther(_other = other);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // my new-size
        final int width = w;
        final int height = h;

        if (_other != null)
            _ui.post(new Runnable() {
                @Override
                public void run() {
                    _other.otherSizeChanged(width, height);
                }
            });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);

            // Only the first child is placed, filling the container's own size; any further
            // children are neither measured nor laid out.
            child.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        View child = getChildAt(0);

        measureChild(child, widthMeasureSpec, heightMeasureSpec);
        int childState = child.getMeasuredState();

        // my size desired
        int measuredState = combineMeasuredStates(0, childState);
        // The child's natural height from the first pass; tryInvalidate compares it with the
        // sibling's height.
        int myHeight = _myHeight = child.getMeasuredHeight();

        // computed height
        int currentHeightMeasureMode;
        // Despite its name, this variable holds the target height in pixels. Example: child 80,
        // sibling 120, AT_MOST spec → target 120.
        if (View.MeasureSpec.EXACTLY == MeasureSpec.getMode(heightMeasureSpec))
            currentHeightMeasureMode = MeasureSpec.getSize(heightMeasureSpec);
        else
            currentHeightMeasureMode = Math.max(_otherHeight, myHeight);

        if (currentHeightMeasureMode != myHeight) {

            // attempt to inflate by AT_MOST
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentHeightMeasureMode, MeasureSpec.AT_MOST);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            myHeight = getChildAt(0).getMeasuredHeight();

            // The final spec is EXACTLY at the target, so resolveSizeAndState below returns the
            // target height. The AT_MOST pass above only feeds the log line.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentHeightMeasureMode, MeasureSpec.EXACTLY);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int myHeight2 = getChildAt(0).getMeasuredHeight();

            log("atmost vs exactly  %d vs  %d", myHeight, myHeight2);
        }

        log("onMeasure %s  %d", MeasureSpec.toString(heightMeasureSpec), currentHeightMeasureMode);
        setMeasuredDimension(
                resolveSizeAndState(getChildAt(0).getMeasuredWidth(), widthMeasureSpec, measuredState),
                resolveSizeAndState(getChildAt(0).getMeasuredHeight(), heightMeasureSpec, measuredState));
    }

    private void otherSizeChanged(int width, int height) {
        if (_otherHeight != height) {
            log("otherSizeChanged %d", height);

            _otherHeight = height;
            tryInvalidate();
        }
    }

    private void tryInvalidate() {
        log("tryInvalidate my: %d  other: %d", _myHeight, _otherHeight);
        // Growth only: a shorter sibling never triggers a layout here. The next measure still uses
        // max(other, own), so the shorter one's height does not take effect until this view's
        // child is remeasured.
        if (_otherHeight > _myHeight) {
            requestLayout();
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).invalidate();
        }
    }

    private void attachOther(OneHeightContainer other) {
        if (_other == other)
            return;

        _other = other;
    }

    private OneHeightContainer findOther() {
        ViewParent viewParent = getParent();

        if (!(viewParent instanceof ViewGroup))
            return null;

        ViewGroup group = (ViewGroup) viewParent;

        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);

            if (this != view && (view instanceof OneHeightContainer))
                return (OneHeightContainer) view;
        }

        return null;
    }

    private void log(String fmt, Object ... args) {
        // The identity hash in the tag tells the two paired instances apart in the log.
        Log.d("OneHeightContainer " + System.identityHashCode(this), String.format(fmt, args));
    }

    private int _otherHeight;
    private int _myHeight;
}
