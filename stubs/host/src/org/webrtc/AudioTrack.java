/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: an audio track without
 * sound; its playout volume is kept.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id, "audio");
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
