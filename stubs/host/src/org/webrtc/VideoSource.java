/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: a video source that
 * receives no frames.
 */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void dispose() {
    }
}
