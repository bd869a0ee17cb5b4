/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: the audio device a
 * factory is built with.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();

    void setMicrophoneMute(boolean mute);
}
