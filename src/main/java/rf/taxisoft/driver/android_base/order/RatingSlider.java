/*
 * Turns a 0–100 seek bar into a three-way rating picker. While the user drags, the thumb shows the
 * still frame of one sprite sheet that matches the position. On release the value snaps to 0, 50
 * or 100, and the thumb becomes a looping animation for that mood. Because `stopAll` is called
 * before any thumb change, at most one mood loop runs at a time.
 */
package rf.taxisoft.driver.android_base.order;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.widget.SeekBar;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;

/** Rating slider that snaps to negative, neutral or positive and shows an animated thumb */
final class RatingSlider extends SeekBar {

    /**
     * Sprite sheet of square frames laid side by side, with the frame edge equal to the bitmap
     * height; `frame` cuts the drag thumbs from it.
     */
    private Bitmap morph;
    private AnimationDrawable negative;
    private AnimationDrawable neutral;
    private AnimationDrawable positive;

    RatingSlider(Context context) {
        super(context);
        // The range is 0..100, and 50 is the neutral rating.
        setMax(100);
        setProgress(50);
        Resources res = getResources();
        this.morph = BitmapFactory.decodeResource(res, R.drawable.rating_anim_src);
        this.negative = loop(res, R.drawable.rating_anim_src_negative);
        this.neutral = loop(res, R.drawable.rating_anim_src_netral);
        this.positive = loop(res, R.drawable.rating_anim_src_positive);

        // The track is a red-to-gray-to-green gradient that lines up with the negative, neutral
        // and positive snap points.
        GradientDrawable bar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Ui.RED, Ui.GRAY, Ui.GREEN});
        bar.setCornerRadius(4 * res.getDisplayMetrics().density);
        bar.setSize(1, (int) (4 * res.getDisplayMetrics().density));
        // The vertical inset keeps the thin bar centred, while the view stays tall enough for the
        // bitmap thumb.
        int inset = (int) (22 * res.getDisplayMetrics().density);
        setProgressDrawable(new InsetDrawable(bar, 0, inset, 0, inset));
        setSplitTrack(false);
        int pad = (int) (24 * res.getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        setThumbOffset(0);
        // Starts the neutral loop so the thumb is animated before the first touch.
        rest(50);

        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Only user drags pick a frame; programmatic `setProgress` calls leave the thumb
                // to `rest`.
                if (fromUser) {
                    frame(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
                // Stops the mood loop so a still drag frame replaces it right away.
                stopAll();
                frame(seek.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int value = seek.getProgress();
                // Snaps the released value, for example 30 → 50, 80 → 100 and 25 → 0.
                int snap = value <= 25 ? 0 : value >= 75 ? 100 : 50;
                seek.setProgress(snap);
                rest(snap);
            }
        });
    }

    void set(int rating) {
        // Uses the same thresholds as the release snap, so a stored rating of 70 is shown as
        // neutral 50.
        int snap = rating <= 25 ? 0 : rating >= 75 ? 100 : 50;
        setProgress(snap);
        rest(snap);
    }

    /**
     * After any snap this is 0, 50 or 100, but during a drag it can be any value in between.
     */
    int rating() {
        return getProgress();
    }

    /**
     * Builds an endless animation from a horizontal sheet at 50 ms per frame; if the sheet cannot
     * be decoded, the loop has no frames.
     */
    private AnimationDrawable loop(Resources res, int sprite) {
        Bitmap sheet = BitmapFactory.decodeResource(res, sprite);
        AnimationDrawable loop = new AnimationDrawable();
        loop.setOneShot(false);
        if (sheet != null) {
            int size = sheet.getHeight();
            // Uses at most 30 frames, however wide the sheet is; dividing by at least 1 guards
            // against a zero-height bitmap.
            int frames = Math.min(30, sheet.getWidth() / Math.max(1, size));
            for (int i = 0; i < frames; i++) {
                loop.addFrame(new BitmapDrawable(res, Bitmap.createBitmap(sheet, i * size, 0, size, size)), 50);
            }
        }
        return loop;
    }

    /** Shows the morph sheet frame matching the progress while the user drags: one frame per 5 points */
    private void frame(int progress) {
        if (morph == null) {
            return;
        }
        int size = morph.getHeight();
        // One frame per 5 points, so progress 47 rounds to frame 9; it is capped at the sheet's
        // last frame.
        int index = Math.min(morph.getWidth() / Math.max(1, size) - 1, Math.round(progress / 5f));
        Bitmap frame = Bitmap.createBitmap(morph, index * size, 0, size, size);
        setThumb(new BitmapDrawable(getResources(), frame).mutate());
    }

    private void rest(int rating) {
        stopAll();
        // Values other than exactly 0 or 100 fall back to neutral.
        AnimationDrawable emotion = rating == 0 ? negative : rating == 100 ? positive : neutral;
        setThumb(emotion);
        // The `restart` flag rewinds the loop to its first frame before it starts again.
        emotion.setVisible(true, true);
        emotion.start();
    }

    private void stopAll() {
        AnimationDrawable[] all = {negative, neutral, positive};
        for (AnimationDrawable drawable : all) {
            if (drawable.isRunning()) {
                drawable.stop();
            }
        }
    }
}
