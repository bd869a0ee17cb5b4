/*
 * Configures the shared SignalSoundView screen for the ORDERS signal sound, using the order-sound
 * title, intro and volume-note string resources.
 */
package rf.taxisoft.driver.android_base.views;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.utils.SignalSound;

public class OrderSoundView extends SignalSoundView {
    @Override
    protected SignalSound sound() {
        return SignalSound.ORDERS;
    }

    @Override
    protected int titleRes() {
        return R.string.order_sound_title;
    }

    @Override
    protected int introRes() {
        return R.string.order_sound_intro;
    }

    @Override
    protected int volumeNoteRes() {
        return R.string.order_sound_volume_note;
    }
}
