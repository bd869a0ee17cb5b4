/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: the microphone source,
 * which captures nothing.
 */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
