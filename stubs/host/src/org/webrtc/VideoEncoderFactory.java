/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: the video encoders a
 * factory is built with (no codecs here).
 */
package org.webrtc;

public interface VideoEncoderFactory {
}
