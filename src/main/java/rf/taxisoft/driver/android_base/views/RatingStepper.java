package rf.taxisoft.driver.android_base.views;

import android.widget.SeekBar;

/**
 * A stepper that moves the rating seek bar (to either end or to the middle), as the
 * RatingStepper...Redraw loops see it: the seek bar it repaints and the listener whose handler it
 * reposts on.
 */
class RatingStepper
{
    final RatingSeekBarListener outer;
    final SeekBar seekBar;

    RatingStepper(RatingSeekBarListener _outer, SeekBar _seekBar)
    {
        outer = _outer;
        seekBar = _seekBar;
    }
}
