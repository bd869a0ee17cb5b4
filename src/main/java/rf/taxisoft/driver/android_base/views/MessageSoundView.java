package rf.taxisoft.driver.android_base.views;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.utils.SignalSound;

/**
 * Settings screen for the message signal sound. It only supplies the sound and its text resources.
 */
public class MessageSoundView extends SignalSoundView {
    @Override
    protected SignalSound sound() {
        return SignalSound.MESSAGES;
    }

    @Override
    protected int titleRes() {
        return R.string.msg_sound_title;
    }

    @Override
    protected int introRes() {
        return R.string.msg_sound_intro;
    }
}
