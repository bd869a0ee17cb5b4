/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: a consumer of video
 * frames (the stand-in delivers none).
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
