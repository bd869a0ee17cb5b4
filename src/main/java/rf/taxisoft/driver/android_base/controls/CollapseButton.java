/*
 * A floating action button that turns to point up or down by animating its rotation to 0 or 180
 * degrees, plus a factory that inflates it with wrap-content size and a 10 dp bottom margin.
 */
package rf.taxisoft.driver.android_base.controls;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import rf.taxisoft.driver.android_base.R;

public class CollapseButton extends FloatingActionButton {
    public CollapseButton(Context context) {
        super(context);
    }

    public CollapseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUp() {
        animateRotation(0);
    }

    public void setDown() {
        animateRotation(180);
    }

    private ObjectAnimator _animator;

    private void animateRotation(int rotation) {
        if (null == _animator) {
            // Created once and reused; the 0 to 0 values are placeholders replaced before each
            // start.
            _animator = ObjectAnimator.ofFloat(this, "rotation", new float[]{0.0f, 0.0f});
            _animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        }
        // Starting from the current rotation lets a reversal during a running animation continue
        // smoothly from where the button is.
        _animator.setFloatValues(getRotation(), rotation);
        _animator.start();
    }

    public static CollapseButton make(Context context) {
        // The layout's root must be a CollapseButton or the cast fails; with no parent given,
        // layout params are set below instead.
        CollapseButton button = (CollapseButton)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.collapse_button, null);

        RelativeLayout.LayoutParams lays = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 10 dp converted to pixels for the screen density.
        int marginButtons = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                , 10, context.getResources().getDisplayMetrics());
        lays.bottomMargin += marginButtons;

        button.setLayoutParams(lays);

        return button;
    }
}
