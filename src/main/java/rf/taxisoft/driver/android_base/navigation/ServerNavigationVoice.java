/*
 * Speaks navigation phrases from server clips cached by a NavigationVoiceStore, and falls back to
 * the wrapped system voice. speak first tries a ready clip. If the store reports the clip as still
 * pending, it goes silent and remembers the phrase with a timer. The wait then ends either in
 * onClip, when the clip arrives, or in speakWaitingBySystem, when the timer fires. One MediaPlayer
 * at a time is kept in player, and audio focus is held while it plays outside a call. The mute
 * flag lives in the system voice.
 */
package rf.taxisoft.driver.android_base.navigation;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.lansania.navigation.NavigationVoice;

/**
 * Голос навигации: фразы читает клипами с сервера, а когда клипа нет — системным голосом.
 *
 * <p>Если звук для фразы уже запрошен у сервера, ждём его и молчим. Не дождались вовремя —
 * говорит телефон.
 */
final class ServerNavigationVoice implements NavigationVoice {

    /** Сколько ждём сервер, когда телефон умеет сам. Дальше — системным голосом. */
    private static final long WAIT_MS = 3500;

    /** Когда системный голос говорить не может, ждём дольше. */
    private static final long WAIT_NO_SYSTEM_VOICE_MS = 8000;

    private final TtsNavigationVoice system;
    private final NavigationVoiceStore store;
    private final AudioManager audio;
    private final AudioAttributes attributes;
    /**
     * Passed to the store as its way of posting work, and runs the waiting timer.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The clip now playing, or null; stopPlayback and finish clear it.
     */
    private MediaPlayer player;
    private AudioFocusRequest focusRequest;
    /**
     * Base language used as the key for every store lookup; it stays "en" until use is called.
     */
    private String language = "en";

    /** Фраза, которую мы не сказали, потому что ждём её звук от сервера. */
    private String waitingText;
    /**
     * Set and cleared together with waitingText.
     */
    private String waitingFallback;

    /**
     * A single Runnable instance, so removeCallbacks in cancelWaiting removes exactly the posted
     * timer.
     */
    private final Runnable waitingTimeout = this::speakWaitingBySystem;

    ServerNavigationVoice(Context context, TtsNavigationVoice system, NavigationVoiceStore.Api api) {
        Context applicationContext = context.getApplicationContext();
        this.system = system;
        audio = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        OkHttpClient http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .build();

        // Clips are kept in the "nav-voice" cache folder. The chosen voice is read from
        // NavigatorChoice through a lambda each time the store asks, so a new choice is picked up
        // without rebuilding the store.
        store = new NavigationVoiceStore(
                new File(applicationContext.getCacheDir(), "nav-voice"),
                api,
                http,
                main::post,
                language -> NavigatorChoice.voiceId(applicationContext, language)
        );
        // This listener lets a waiting phrase play as soon as its clip arrives.
        store.setListener(this::onClip);
    }

    /** Пришёл маршрут — просим у сервера фразы, которые в нём нашлись. */
    void prefetchRoute(String routeJson) {
        try {
            JSONObject json = new JSONObject(routeJson);
            String routeLanguage = NavigationVoiceStore.routeLanguage(json);
            // A route that names no language of its own uses the current voice language.
            store.prefetch(routeLanguage.isEmpty() ? language : routeLanguage,
                    NavigationVoiceStore.routePhrases(json));
        } catch (Exception e) {
            // A route that cannot be read is only logged, and nothing is prefetched.
            NavigationLog.voice("server: route not read: " + e.getMessage());
        }
    }

    /** Голос сменили: ждущую фразу и звучащий клип бросаем, клипы запрашиваем заново. */
    void voiceChanged() {
        cancelWaiting();
        stopPlayback();
        // The wait and playback end before the refetch, so a clip for the old voice neither plays
        // nor ends the old wait.
        store.refetch();
    }

    @Override
    public boolean isMuted() {
        // Мьют хранит системный голос.
        return system.isMuted();
    }

    @Override
    public void setMuted(boolean muted) {
        // Muting also calls stop, which drops a waiting phrase, stops the clip and silences the
        // system voice.
        system.setMuted(muted);
        if (muted) stop();
    }

    @Override
    public void use(String languageTag) {
        // Store lookups use the base language, while the system voice gets the full tag.
        language = NavigationVoiceStore.baseLanguage(languageTag);
        system.use(languageTag);
    }

    @Override
    public void speak(String text, String fallbackText) {
        // Новая фраза отменяет ожидание прошлой.
        cancelWaiting();

        if (isMuted()) {
            NavigationLog.voice("silent: muted");
            return;
        }

        // A ready clip always wins over waiting or the system voice.
        if (play(text, fallbackText)) return;

        if (soundExpected(text, fallbackText)) {
            // Звук уже запрошен: молчим и ждём его, по таймеру скажет системный голос.
            stopPlayback();
            system.stop();
            waitingText = text;
            waitingFallback = fallbackText;
            // The wait is 3500 ms when the system voice can speak and 8000 ms when it cannot. The
            // system voice is stopped so that no earlier speech runs over the silence.
            main.postDelayed(waitingTimeout, system.canSpeak() ? WAIT_MS : WAIT_NO_SYSTEM_VOICE_MS);
            NavigationLog.voice("server: waiting for the sound of " + text);
            return;
        }

        // There is no clip and none is coming, so the phone speaks.
        stopPlayback();
        system.speak(text, fallbackText);
    }

    @Override
    public void stop() {
        cancelWaiting();
        stopPlayback();
        system.stop();
    }

    private boolean soundExpected(String text, String fallbackText) {
        // Ждём, если звук основной фразы ещё в пути.
        NavigationVoiceStore.State primary = store.state(language, text);
        // Primary PENDING: wait. Primary FAILED or UNSUPPORTED with the fallback PENDING: wait.
        // Primary FAILED with the fallback not pending, or the primary in any other state: false,
        // and speak hands the phrase to the system voice.
        if (primary == NavigationVoiceStore.State.PENDING) return true;

        // Основной фразы не будет — ждём, если в пути запасная.
        boolean primaryDone = primary == NavigationVoiceStore.State.UNSUPPORTED
                || primary == NavigationVoiceStore.State.FAILED;
        return primaryDone
                && fallbackText != null
                && store.state(language, fallbackText) == NavigationVoiceStore.State.PENDING;
    }

    /** Пришёл клип: если это ждущая фраза, говорим её. */
    private void onClip(String language, String text) {
        // A clip in another language, or one that arrives with nothing waiting, is ignored.
        if (waitingText == null || !language.equals(this.language)) return;

        // The fields are copied because cancelWaiting clears them before play runs.
        String waiting = waitingText;
        String fallback = waitingFallback;
        // Пришёл клип другой фразы — ждём дальше.
        if (clipFor(waiting, fallback) == null) return;

        // The wait is cancelled before playing, so the timer cannot say the phrase a second time.
        cancelWaiting();

        if (!isMuted()) play(waiting, fallback);
    }

    /** Сервер не успел — говорит телефон. */
    private void speakWaitingBySystem() {
        // The fields are cleared first, so a clip that arrives later finds nothing waiting.
        String text = waitingText;
        String fallback = waitingFallback;
        waitingText = null;
        waitingFallback = null;

        if (text == null || isMuted()) return;
        // Может, пока ждали, клип всё-таки пришёл.
        if (play(text, fallback)) return;

        NavigationLog.voice("server: no sound in time, the phone's voice says it");
        system.speak(text, fallback);
    }

    private void cancelWaiting() {
        main.removeCallbacks(waitingTimeout);
        waitingText = null;
        waitingFallback = null;
    }

    private File clipFor(String text, String fallback) {
        // The fallback clip is taken only when the primary is UNSUPPORTED or FAILED; while the
        // primary is pending the result is null.
        File clip = store.clip(language, text);
        if (clip != null) return clip;

        // Клипа основной фразы не будет — берём запасную.
        NavigationVoiceStore.State state = store.state(language, text);
        if ((state == NavigationVoiceStore.State.UNSUPPORTED
                || state == NavigationVoiceStore.State.FAILED)
                && fallback != null) {
            return store.clip(language, fallback);
        }
        return null;
    }

    private boolean play(String text, String fallbackText) {
        File clip = clipFor(text, fallbackText);
        if (clip == null) return false;

        // Any clip or system speech is cut off, so two phrases never overlap.
        stopPlayback();
        system.stop();

        MediaPlayer next = new MediaPlayer();
        try {
            next.setAudioAttributes(attributes);
            next.setDataSource(clip.getAbsolutePath());

            // The call flag is a static of TtsNavigationVoice and is read once per clip.
            boolean inCall = TtsNavigationVoice.inCall;
            if (inCall) {
                // Во время звонка фокус не берём и играем тише.
                next.setVolume(0.35f, 0.35f);
            }

            next.setOnCompletionListener(this::finish);
            next.setOnErrorListener((player, what, extra) -> {
                NavigationLog.voice("server: player error " + what + "/" + extra);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                finish(player);
                return true;
            });
            next.prepare();
            // prepare is synchronous, so focus is requested only once the clip has loaded. player
            // is set only after start succeeds.
            if (!inCall) requestFocus();
            next.start();
            player = next;
            NavigationLog.voice("server: speak " + clip.getName() + ": " + text);
            return true;
        } catch (Exception e) {
            NavigationLog.voice("server: cannot play " + clip.getName() + ": " + e.getMessage());
            next.release();
            // Битый клип удаляем, чтобы не ошибаться на нём каждый раз.
            clip.delete();
            return false;
        }
    }

    private void finish(MediaPlayer completed) {
        // player is cleared only if it is still the completed one, so a newer player is not
        // dropped.
        if (player == completed) player = null;
        completed.release();
        releaseFocus();
    }

    private void stopPlayback() {
        MediaPlayer current = player;
        player = null;
        if (current == null) return;

        try {
            // stop throws IllegalStateException if the player has already finished.
            current.stop();
        } catch (IllegalStateException ignored) {
            // Уже остановился сам.
        }
        current.release();
        releaseFocus();
    }

    private void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once and reused, so abandonAudioFocusRequest gets the same
            // object that was requested.
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attributes)
                        .build();
            }
            audio.requestAudioFocus(focusRequest);
        } else {
            // Before API 26 the legacy call takes a null listener, and releaseFocus abandons with
            // null to match.
            audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    private void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
        } else {
            audio.abandonAudioFocus(null);
        }
    }
}
