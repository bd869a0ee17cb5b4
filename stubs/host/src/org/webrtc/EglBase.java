/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: the shared EGL context,
 * which holds no GL state here.
 */
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return () -> context;
    }

    Context getEglBaseContext();
}
