package rf.taxisoft.driver.android_base.views;

import android.widget.SeekBar;

/**
 * The stepper that moves the rating seek bar down to the middle, as RatingStepperDownToMiddleRedraw sees it: the seek bar it
 * repaints and the listener whose handler it reposts on.
 */
class RatingStepperDownToMiddle
{
    final RatingSeekBarListener outer;
    final SeekBar seekBar;

    RatingStepperDownToMiddle(RatingSeekBarListener _outer, SeekBar _seekBar)
    {
        outer = _outer;
        seekBar = _seekBar;
    }
}
