/*
 * Sizes a container to the taller of its own first child and a linked container elsewhere under
 * the same parent, so that side-by-side panels end up the same height. On attach, it looks up the
 * view whose id is given by the `linked` attribute and installs a listener on it. Each measure
 * pass measures the child unconstrained to find its natural height. A new height is posted to
 * whichever container installed a listener here. The child is then measured again at exactly the
 * larger of the two heights. A container that receives a size it did not already use requests a
 * new layout.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import rf.taxisoft.driver.android_base.R;

public class LinkedContainer extends ViewGroup {
    /**
     * Callback through which a container reports its child's natural height; each container holds
     * a single listener, so only the last container that linked to it is told.
     */
    protected interface LinkedContainerListener {
        void onSizeChanged(int size);
    }

    /**
     * Natural height of the child from the last measure; zero until the first measure with a
     * child.
     */
    private int _mySize = 0;
    private int _otherId;
    private LinkedContainer _other;
    /**
     * Last height reported by the linked container; stays zero when nothing is linked.
     */
    private int _otherSize = 0;
    private LinkedContainerListener _listener;
    /**
     * Main-thread handler used to deliver size reports after the current measure pass has
     * finished.
     */
    private final Handler _ui = new Handler(Looper.getMainLooper());
    private String _log;

    public LinkedContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LinkedContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    protected void setListener(LinkedContainerListener listener){
        _listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Linking waits for attachment because the lookup needs the parent; the linked view must
        // already be under that parent at this moment.
        link();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        log("onLayout");
        // Only the first child is placed, filling the container: for bounds 10..310 wide it gets
        // width 300.
        if(getChildCount() > 0)
            getChildAt(0).layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        log("onMeasure %d", heightSize);

        if(getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        View _child = getChildAt(0);

        // First pass: an UNSPECIFIED height lets the child take its natural height, which is what
        // gets reported to the other side.
        int heightConstraintMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);
        measureChild(_child, widthMeasureSpec, heightConstraintMeasureSpec);

        int mySize = getChildAt(0).getMeasuredHeight();
        log("onMeasure atmost %d   %d", mySize, getChildAt(0).getMeasuredState());

        // Every change of the measure, including the first, is reported. The post keeps the
        // listener's requestLayout out of this measure pass, and _mySize is read when the post
        // runs, so it is the newest value.
        if(_mySize != mySize) {
            log("onMeasure mySize changed old %d", _mySize);
            _ui.post(new Runnable() {
                @Override
                public void run() {
                    if(_listener != null)
                        _listener.onSizeChanged(_mySize);
                }
            });
        }

        _mySize = mySize;

        // _prev records the height actually used, which tryInvalidate compares against; for
        // example, own 120 and other 200 give 200.
        _prev = Math.max(_mySize, _otherSize);
        log("onMeasure used %d", _prev);

        // Second pass forces the child to the shared height, so a shorter child is stretched to
        // match the taller side.
        heightConstraintMeasureSpec = MeasureSpec.makeMeasureSpec(_prev, MeasureSpec.EXACTLY);
        measureChild(_child, widthMeasureSpec, heightConstraintMeasureSpec);
        int childState = _child.getMeasuredState();
        int measuredState = combineMeasuredStates(0, childState);

        log("onMeasure %s  %d", MeasureSpec.toString(heightMeasureSpec), getChildAt(0).getMeasuredHeight());

        // The parent's specs still apply here, so an EXACTLY or AT_MOST height from the parent can
        // override or clip the shared height.
        setMeasuredDimension(
                resolveSizeAndState(getChildAt(0).getMeasuredWidth(), widthMeasureSpec, measuredState),
                resolveSizeAndState(getChildAt(0).getMeasuredHeight(), heightMeasureSpec, measuredState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinkedContainer);
        _log = a.getString(R.styleable.LinkedContainer_log);
        // Zero when the `linked` attribute is absent.
        _otherId = a.getResourceId(R.styleable.LinkedContainer_linked, 0);
        a.recycle();
    }

    private void link() {
        ViewParent pp = getParent();

        if (pp instanceof ViewGroup) {
            // findViewById searches the parent and all its descendants; when nothing is found,
            // _other stays null and only the own child decides the height.
            _other = (LinkedContainer)((ViewGroup)pp).findViewById(_otherId);

            if (_other != null) {
                // The listener goes on the other container, so this side hears the other's
                // changes; for two panels to follow each other, each must name the other as
                // linked.
                _other.setListener(new LinkedContainerListener() {
                    @Override
                    public void onSizeChanged(int size) {
                        log("Other size changed %d", size);
                        _otherSize = size;
                        tryInvalidate();
                    }
                });
            }
        }
    }

    private int _prev = 0;

    private void tryInvalidate() {
        log("tryInvalidate my: %d  other: %d", _mySize, _otherSize);
        // Re-layout only when the shared height would change: with _prev 200, own 120 and other
        // dropping to 180, max is 180, so layout is requested; if the other moves from 90 to 100
        // while own is 120, nothing happens.
        if (_prev != Math.max(_mySize, _otherSize)){
            requestLayout();
            invalidate();
        }
    }

    private void log(String format, Object... args) {
        // The label and identity hash in the tag tell the output of two linked containers apart.
        Log.d("LinkedContainer " + _log + " (" + System.identityHashCode(this) + ") ", String.format(format, args));
    }
}
