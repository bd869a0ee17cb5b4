/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: the observer of
 * PeerConnection's offer/answer calls, called on the stand-in engine thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
