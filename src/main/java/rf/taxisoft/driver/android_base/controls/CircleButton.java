/*
 * Draws a round button: two concentric filled circles behind a vertical stack of text over an
 * optional image, with the inner circle growing while the button is pressed. The constructors set
 * default colors and text, then init reads XML attributes and builds the paints, the animator and
 * the two child views. onSizeChanged works out the center, the radii and padding that keeps the
 * children inside the circle, and setSrc reuses those offsets when it rearranges the text and
 * image. The color presets and setters use the paints and views that init creates, so they work
 * only after construction.
 */
package rf.taxisoft.driver.android_base.controls;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;

public class CircleButton extends LinearLayout {
    private int _attrOuterColor;
    /**
     * Ring thickness, given in dp and converted to px once in init. It is also how far the inner
     * circle grows while pressed.
     */
    private int _attrOuterRadiusWidth = 14;
    private int _attrInnerColor;
    private int _attrTextColor;
    private String _attrText;
    private float _attrTextSize;
    private int  _attrDrawable;
    /**
     * Extra radius added to the inner circle in onDraw. It is animated between 0 and the ring
     * width, so a full press makes the inner circle reach the outer radius.
     */
    private float _animationProgress;
    private int _centerX;
    private int _centerY;
    private int _innerRadius;
    private int _outerRadius;
    private int _verticalOffset;
    private int _horizontalOffset;
    private Paint _outerPaint;
    private Paint _innerPaint;
    private ObjectAnimator _pressedAnimator;
    private Context _context;
    private TextView _textView;
    private ImageView _imageView;

    public CircleButton(Context context) {
        super(context);

        // Defaults are set before init, so XML colors that are absent fall back to these.
        _attrInnerColor = Color.parseColor("#26A5D0");
        _attrOuterColor = Color.parseColor("#287C97");
        _attrTextColor = Color.WHITE;
        _attrTextSize = 36f;
        _attrText = "";
        _attrDrawable = -1;

        init(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        _attrInnerColor = Color.parseColor("#26A5D0");
        _attrOuterColor = Color.parseColor("#287C97");
        _attrTextColor = Color.WHITE;
        _attrTextSize = 36f;
        _attrText = "";
        _attrDrawable = -1;

        init(context, attrs);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        _attrInnerColor = Color.parseColor("#26A5D0");
        _attrOuterColor = Color.parseColor("#287C97");
        _attrTextColor = Color.WHITE;
        _attrTextSize = 36f;
        _attrText = "";
        _attrDrawable = -1;

        init(context, attrs);
    }

    public CircleButton blue()
    {
        // Takes its colors from theme attributes when they resolve, otherwise from fixed
        // fallbacks. Like the other presets it returns this for chaining.
        setColors(getThemedColor(R.attr.CircleButton_innerColor_blue, Color.parseColor("#26A5D0")),
                getThemedColor(R.attr.CircleButton_outerColor_blue, Color.parseColor("#287C97")));
        return this;
    }

    public CircleButton green()
    {
        setColors(Color.parseColor("#7BD612"), Color.parseColor("#53B212"));
        return this;
    }

    public CircleButton red()
    {
        setColors(Color.parseColor("#FF4C4C"), Color.parseColor("#D44C4C"));
        return this;
    }

    public CircleButton yellow()
    {
        setColors(Color.parseColor("#FFBA82"), Color.parseColor("#FFAD44"));
        return this;
    }

    /**
     * Unlike the plain presets, this one and the two below also change the text color.
     */
    public CircleButton yellowAndWhite()
    {
        setColors(Color.parseColor("#FFFFFF"), Color.parseColor("#FFAD44"));
        setTextColor(Color.parseColor("#485763"));
        return this;
    }
    public CircleButton yellowAndDarkYellow()
    {
        setColors(Color.parseColor("#FF874C"), Color.parseColor("#FAAF3B"));
        setTextColor(Color.parseColor("#FFFFFF"));
        return this;
    }

    public CircleButton yellowAndBlack()
    {
        setColors(Color.parseColor("#000000"), Color.parseColor("#FAAF3B"));
        setTextColor(Color.parseColor("#FFFFFF"));
        return this;
    }

    /**
     * Updates both the stored colors and the paints, which init creates; the new colors appear on
     * the next draw.
     */
    public void setColors(int inner, int outer)
    {
        _attrInnerColor = inner;
        _attrOuterColor = outer;

        this._outerPaint.setColor(_attrOuterColor);
        this._innerPaint.setColor(_attrInnerColor);
    }

    /***********************
     * set text color
     *
     * @param color
     */
    public void setTextColor(int color) {
        _attrTextColor = color;
        _textView.setTextColor(color);
    }

    public void setText(String txt)
    {
        _attrText = txt;
        _textView.setText(txt);
    }

    public void setTextSize(int unit, float value)
    {
        // Stored in px; for example COMPLEX_UNIT_DIP with value 14 at density 2.0 gives 28px,
        // which the TextView then receives as PX.
        _attrTextSize = TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
        _textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _attrTextSize);
    }

    /**
     * A value of -1 means no image. With an image, the text and image each take weight 1 of
     * weightSum 2, and the text drops its bottom padding because the image view carries it.
     * Without an image, the text takes weight 2, filling the whole height, and keeps padding on
     * all sides.
     */
    public void setSrc(int res)
    {
        _attrDrawable = res;
        if (-1 != _attrDrawable) {
            _imageView.setImageResource(res);
            LayoutParams tlp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);

            _textView.setLayoutParams(tlp);
            _textView.setPadding(_horizontalOffset, _verticalOffset, _horizontalOffset, 0);
        }
        else
        {
            _imageView.setImageResource(0);
            LayoutParams tlp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 2.0f);

            _textView.setLayoutParams(tlp);
            _textView.setPadding(_horizontalOffset, _verticalOffset, _horizontalOffset, _verticalOffset);

        }
    }

    /*************** getter and setter for Properties **************/
    public float getAnimationProgress() {
        return _animationProgress;
    }

    /**
     * ObjectAnimator calls this setter by the property name "animationProgress"; invalidate
     * triggers the redraw.
     */
    public void setAnimationProgress(float animationProgress) {
        _animationProgress = animationProgress;
        invalidate();
    }

    /*********************
     * Override methods
     *********************/
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Both directions animate from the current progress, so a release during the grow
        // animation shrinks back from where it had reached.
        if (pressed) {
            showPressAnimation();
        } else {
            hidePressAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outer circle is drawn first and the inner one over it; children are drawn
        // afterwards, on top of both.
        canvas.drawCircle(_centerX, _centerY, _outerRadius, _outerPaint);
        canvas.drawCircle(_centerX, _centerY, _innerRadius + _animationProgress, _innerPaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        _centerX = w / 2;
        _centerY = h / 2;

        // The radius comes from the shorter side, so the circle fits non-square views.
        _outerRadius = Math.min(w, h) / 2;
        _innerRadius = _outerRadius - _attrOuterRadiusWidth;

        // Side of the square inscribed in the circle through the middle of the ring: side =
        // sqrt(d²/2) = d/√2. For w=h=200 and a 28px ring: d=(100-14)*2=172, side=ceil(121.6)=122,
        // offsets=(200-122)/2=39.
        int side = (int) Math.ceil(Math.sqrt(Math.pow((_outerRadius - _attrOuterRadiusWidth / 2) * 2, 2) / 2));
        _horizontalOffset = (w - side) / 2;
        _verticalOffset = (h - side) / 2;

        // The text gets bottom padding only when there is no image; the image view gets the bottom
        // padding otherwise.
        _textView.setPadding(_horizontalOffset, _verticalOffset, _horizontalOffset, _attrDrawable == -1 ? _verticalOffset : 0);
        _imageView.setPadding(_horizontalOffset, 0, _horizontalOffset, _verticalOffset);
    }

    /*********************
     * Helper methods
     *********************/
    private void initAttrs(AttributeSet attrs) {
        if (null == attrs)
            return;

        final int[] attrsText =
        {
                android.R.attr.text
        };

        TypedArray styled = _context.obtainStyledAttributes(attrs, attrsText);
        _attrText = styled.getString(0);

        styled.recycle();
    }

    /**
     * Returns a pixel size through getDimensionPixelSize, or defaultVal when attrs is null or the
     * attribute is absent.
     */
    private int getAttrDimension(AttributeSet attrs, int attr, int defaultVal)
    {
        if (null == attrs)
            return defaultVal;

        final int[] attrsDim =
        {
                attr
        };

        TypedArray styled = _context.obtainStyledAttributes(attrs, attrsDim);
        int v = styled.getDimensionPixelSize(0, defaultVal);

        styled.recycle();

        return v;
    }

    /**
     * defaultVal is returned only when attrs is null; otherwise the TypedArray string is returned,
     * which is null when the attribute is absent.
     */
    private String getAttrString(AttributeSet attrs, int attr, String defaultVal) {
        if (null == attrs)
            return defaultVal;

        final int[] attrs1 =
        {
                attr
        };

        TypedArray styled = _context.obtainStyledAttributes(attrs, attrs1);
        String v = styled.getString(0);

        styled.recycle();

        return v;
    }

    /**
     * Returns the resource id, or defaultVal when attrs is null or the attribute has no resource.
     */
    private int getAttrResource(AttributeSet attrs, int attr, int defaultVal) {
        if (null == attrs)
            return defaultVal;

        final int[] attrs1 =
                {
                        attr
                };

        TypedArray styled = _context.obtainStyledAttributes(attrs, attrs1);
        int v = styled.getResourceId(0, defaultVal);

        styled.recycle();

        return v;
    }

    private void init(Context context, AttributeSet attrs) {
        _context = context;

        // A ViewGroup skips onDraw by default; without this the circles would never be painted.
        setWillNotDraw(false);
        setFocusable(true);
        setClickable(true);

        // Converts dp to px, for example 14dp at density 2.0 gives 28px.
        _attrOuterRadiusWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _attrOuterRadiusWidth, getResources().getDisplayMetrics());

        _attrText = getAttrString(attrs, android.R.attr.text, "");
        // Always replaces the constructor's text size, defaulting to 14sp converted to px.
        _attrTextSize =  getAttrDimension(attrs, android.R.attr.textSize, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        _attrDrawable = getAttrResource(attrs, android.R.attr.src, -1);

        if (null != attrs) {
            // The XML innerColor and outerColor override the constructor defaults, which stay in
            // place when the attributes are absent.
            final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CircleButton, 0, 0);
            _attrInnerColor = styledAttributes.getColor(R.styleable.CircleButton_innerColor, _attrInnerColor);
            _attrOuterColor = styledAttributes.getColor(R.styleable.CircleButton_outerColor, _attrOuterColor);
            styledAttributes.recycle();
        }

        _outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _outerPaint.setStyle(Paint.Style.FILL);

        _innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _innerPaint.setStyle(Paint.Style.FILL);

        setColors(_attrInnerColor, _attrOuterColor);

        // Bound to the animationProgress property; the 0,0 values are placeholders that
        // setFloatValues replaces on each press or release. Its duration is half of
        // config_shortAnimTime.
        _pressedAnimator = ObjectAnimator.ofFloat(this, "animationProgress", 0, 0);
        _pressedAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime) / 2);

        removeAllViews();

        // weightSum 2 matches the child weights that setSrc assigns.
        setWeightSum(2);
        setOrientation(LinearLayout.VERTICAL);

        _textView = new TextView(context);
        _textView.setText(_attrText);
        _textView.setTextColor(_attrTextColor);
        _textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _attrTextSize);
        _textView.setTypeface(_textView.getTypeface(), Typeface.BOLD);
        _textView.setGravity(Gravity.CENTER);

        LayoutParams tlp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        _textView.setLayoutParams(tlp);

        addView(_textView);

        _imageView = new ImageView(context);

        LayoutParams ilp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        _imageView.setLayoutParams(ilp);
        // Needs both child views to exist. The offsets are still 0 here, so onSizeChanged sets the
        // real padding later.
        setSrc(_attrDrawable);

        addView(_imageView);
    }

    private void showPressAnimation() {
        _pressedAnimator.setFloatValues(_animationProgress, _attrOuterRadiusWidth);
        _pressedAnimator.start();
    }

    private void hidePressAnimation() {
        _pressedAnimator.setFloatValues(_animationProgress, 0);
        _pressedAnimator.start();
    }

    private int getThemedColor(int colorAttr, int defaultColor) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so the resolved attribute's data is returned as the color value.
        if (_context.getTheme().resolveAttribute(colorAttr, typedValue, true)) {
            return typedValue.data;
        } else {
            return defaultColor;
        }
    }
}
