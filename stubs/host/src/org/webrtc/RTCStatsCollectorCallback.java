/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: receives a connection's
 * statistics.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
