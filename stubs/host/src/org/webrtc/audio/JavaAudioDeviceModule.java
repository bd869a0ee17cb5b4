/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: an audio device that
 * opens no microphone or speaker (so it has no record stream, audioInput, and calls none of its
 * callbacks); it keeps the microphone mute flag.
 */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    public enum AudioRecordStartErrorCode {
        AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH
    }

    public static class AudioSamples {
        private final int audioFormat;
        private final byte[] data;

        AudioSamples(int audioFormat, byte[] data) {
            this.audioFormat = audioFormat;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class Builder {
        Builder() {
        }

        /**
         * Every setter of this builder ignores its argument, unlike WebRTC, which applies these
         * options and callbacks to the module it builds.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    /** WebRTC's record stream; none without a microphone. */
    public final WebRtcAudioRecord audioInput = null;
    volatile boolean microphoneMute;

    JavaAudioDeviceModule() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public void release() {
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        // Only stores the flag, unlike WebRTC, which mutes the recorded audio.
        microphoneMute = mute;
    }
}
