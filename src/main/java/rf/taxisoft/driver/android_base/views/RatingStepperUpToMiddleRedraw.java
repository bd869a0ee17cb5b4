package rf.taxisoft.driver.android_base.views;

/**
 * Same repaint loop, using outer.seekBar and outer.outer.handler. It has no stop condition of its
 * own.
 */
class RatingStepperUpToMiddleRedraw implements Runnable
{
    final RatingStepper outer;
    RatingStepperUpToMiddleRedraw(RatingStepper _outer)
    {
        outer = _outer;
    }
    @Override
    public void run ()
    {
        // Keeps the seek bar repainting by reposting itself.
        outer.seekBar.invalidate();
        outer.outer.handler.postDelayed(this, 0);
    }
}
