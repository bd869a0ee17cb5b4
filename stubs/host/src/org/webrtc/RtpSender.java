/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: the sending side of a
 * transceiver; it keeps its track, streams and active flag and sends nothing.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RtpSender {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final String id = "sender-" + IDS.incrementAndGet();
    private volatile MediaStreamTrack track;
    private volatile List<String> streams = new ArrayList<>();
    volatile boolean active = true;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public void setStreams(List<String> streamIds) {
        streams = new ArrayList<>(streamIds);
    }

    public RtpParameters getParameters() {
        return new RtpParameters(active);
    }

    public boolean setParameters(RtpParameters parameters) {
        active = parameters.encodings.isEmpty() || parameters.encodings.get(0).active;
        return true;
    }
}
