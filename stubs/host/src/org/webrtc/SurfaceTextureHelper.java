/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: the capture texture, of
 * which nothing is drawn.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
