/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: the receiving side of a
 * transceiver, with its (silent) remote track.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
