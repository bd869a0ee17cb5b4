/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: the default video
 * encoders (no codecs here).
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }
}
