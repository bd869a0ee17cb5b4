package rf.taxisoft.driver.android_base.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;

import org.lansania.navigation.NavigationVoice;
import org.lansania.navigation.NavigationVoiceText;

/**
 * The navigation voice on top of Android {@link TextToSpeech}.
 *
 * <ul>
 *   <li>The mute switch is stored in preferences; while muted nothing is spoken.</li>
 *   <li>A language with no voice on the engine, and no voice for its base
 *       language, leaves the voice silent.</li>
 *   <li>During a call ({@link #inCall}) phrases are spoken at reduced volume
 *       and no audio focus is taken.</li>
 * </ul>
 */
final class TtsNavigationVoice implements NavigationVoice, TextToSpeech.OnInitListener {

    private static final String TAG = "OGGONav";
    private static final String PREFS = "navigation";
    private static final String MUTED = "muted";

    private final SharedPreferences prefs;
    private final AudioManager audio;
    private final AudioAttributes attributes;
    private final TextToSpeech tts;

    /**
     * Stays false after a failed init, so every phrase is then skipped as "not ready".
     */
    private boolean ready;
    /** The language the caller asked for (`use`), kept so a late-arriving init can apply it. */
    private String requestedLanguage;
    /** The voice the engine actually speaks — `null` = silent. */
    private String voiceLanguage;
    private AudioFocusRequest focusRequest;

    /** Set through {@link TripNavigation#setInCall}, read on every phrase. */
    static volatile boolean inCall;

    TtsNavigationVoice(Context context) {
        Context appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        this.attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // The engine binds asynchronously; onInit runs later, and until then use() only records
        // the language.
        this.tts = new TextToSpeech(appContext, this);
    }

    @Override public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        Log.i(TAG, "[Voice] TextToSpeech " + (ready ? "ready" : "failed: " + status));
        if (!ready) return;
        tts.setAudioAttributes(attributes);
        // Focus is released after every phrase, finished or failed, so music is ducked only while
        // a phrase plays.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { releaseFocus(); }
            @Override public void onError(String id) { releaseFocus(); }
        });
        // `use` may have raced the asynchronous engine bind.
        if (requestedLanguage != null) use(requestedLanguage);
    }

    @Override public boolean isMuted() {
        return prefs.getBoolean(MUTED, false);
    }

    boolean canSpeak() {
        return ready && voiceLanguage != null;
    }

    @Override public void setMuted(boolean muted) {
        // apply() writes asynchronously, but reads see the new value at once. Muting also cuts off
        // the current phrase.
        prefs.edit().putBoolean(MUTED, muted).apply();
        if (muted) stop();
    }

    @Override public void use(String language) {
        // Stored even when not ready, so onInit can replay it.
        requestedLanguage = language;
        if (!ready) return;
        // Reset first so that a failed lookup leaves the voice silent instead of keeping the
        // previous language.
        voiceLanguage = null;
        Locale wanted = Locale.forLanguageTag(language);
        // Negative results mean missing data or an unsupported language; zero and above mean some
        // level of support.
        if (tts.isLanguageAvailable(wanted) >= 0) {
            tts.setLanguage(wanted);
            voiceLanguage = language;
            // The log below runs only for the fallback or silent outcomes.
            return;
        } else {
            // Fall back to the base language when the full locale has no voice.
            String base = NavigationVoiceText.INSTANCE.baseLanguage(language);
            if (base != null && tts.isLanguageAvailable(new Locale(base)) >= 0) {
                tts.setLanguage(new Locale(base));
                voiceLanguage = base;
            }
        }
        Log.i(TAG, "[Voice] route language " + language
                + ", voice " + (voiceLanguage == null ? "none \u2014 silent" : voiceLanguage));
    }

    @Override public void speak(String text, String language) {
        // Mute is read from preferences on every phrase.
        if (isMuted() || !ready || voiceLanguage == null) {
            Log.i(TAG, "[Voice] silent: "
                    + (isMuted() ? "muted" : !ready ? "not ready" : "no voice"));
            return;
        }
        // No phrase when the voice cannot read the script.
        String phrase = NavigationVoiceText.INSTANCE.phraseToSpeak(text, language, voiceLanguage);
        if (phrase == null) {
            Log.i(TAG, "[Voice] silent: the voice cannot read this script");
            return;
        }
        Log.i(TAG, "[Voice] speak: " + phrase);
        Bundle params = new Bundle();
        if (inCall) {
            // During a call the phrase is spoken at 35% volume without taking focus, so call audio
            // is not ducked.
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.35f);
        } else {
            requestFocus();
        }
        // QUEUE_FLUSH drops any phrase still playing; only the latest instruction is heard.
        tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, params, "nav");
    }

    @Override public void stop() {
        if (ready) tts.stop();
        // Releases focus even when the engine never became ready.
        releaseFocus();
    }

    /** AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK — the music dips instead of pausing. */
    private void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One request object is reused so that abandonAudioFocusRequest matches what was
            // requested.
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attributes)
                        .build();
            }
            audio.requestAudioFocus(focusRequest);
        } else {
            audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    /** Hand the music its volume back between phrases. */
    private void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusRequest is null when focus was never requested.
            if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
        } else {
            audio.abandonAudioFocus(null);
        }
    }
}
