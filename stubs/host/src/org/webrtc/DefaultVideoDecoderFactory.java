/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: the default video
 * decoders (no codecs here).
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
