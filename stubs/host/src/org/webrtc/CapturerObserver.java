/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: what a capturer tells its
 * video source (no frames here).
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
