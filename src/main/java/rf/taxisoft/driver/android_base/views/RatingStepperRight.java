package rf.taxisoft.driver.android_base.views;

import android.widget.SeekBar;

/**
 * The stepper that moves the rating seek bar to the right end, as RatingStepperRightRedraw sees it: the seek bar it
 * repaints and the listener whose handler it reposts on.
 */
class RatingStepperRight
{
    final RatingSeekBarListener outer;
    final SeekBar seekBar;

    RatingStepperRight(RatingSeekBarListener _outer, SeekBar _seekBar)
    {
        outer = _outer;
        seekBar = _seekBar;
    }
}
