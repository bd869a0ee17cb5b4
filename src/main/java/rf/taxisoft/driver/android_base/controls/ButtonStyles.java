/*
 * Maps four named button styles to strategy objects. apply hands the button to the stored
 * IButtonStyle, which sets a text appearance style and then a background drawable, replacing
 * whatever the button had. Each enum constant owns one stateless style instance, created when the
 * enum loads and shared by every button styled with it.
 */
package rf.taxisoft.driver.android_base.controls;

import android.widget.Button;

import rf.taxisoft.driver.android_base.R;

public enum ButtonStyles {
    Yellow(new YellowButtonStyle()),
    Red(new RedButtonStyle()),
    Green(new GreenButtonStyle()),
    White(new WhiteButtonStyle());

    private IButtonStyle _style;
    ButtonStyles(IButtonStyle style)
    {
        _style = style;
    }

    public void apply(Button button)
    {
        _style.apply(button);
    }

    /**
     * Contract for a style: change the given button's appearance in place.
     */
    interface IButtonStyle
    {
        void apply(Button button);
    }

    static class YellowButtonStyle implements IButtonStyle
    {
        @Override
        public void apply(Button button) {
            // Uses the context-taking setTextAppearance overload, with the button's own context.
            button.setTextAppearance(button.getContext(), R.style.Button_Yellow);
            button.setBackgroundResource(R.drawable.yellow_btn);
        }
    }

    static class RedButtonStyle implements IButtonStyle
    {
        @Override
        public void apply(Button button) {
            button.setTextAppearance(button.getContext(), R.style.Button_Red);
            button.setBackgroundResource(R.drawable.red_btn);
        }
    }

    static class GreenButtonStyle implements IButtonStyle
    {
        @Override
        public void apply(Button button) {
            button.setTextAppearance(button.getContext(), R.style.Button_Green);
            button.setBackgroundResource(R.drawable.green_btn);
        }
    }

    static class WhiteButtonStyle implements IButtonStyle
    {
        @Override
        public void apply(Button button) {
            button.setTextAppearance(button.getContext(), R.style.Button_White);
            button.setBackgroundResource(R.drawable.white_btn);
        }
    }

}
