/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: one media line of a
 * connection: kind, mid, direction, sender and receiver.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = new ArrayList<>(streamIds);
        }
    }

    private static final AtomicInteger IDS = new AtomicInteger();

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    volatile String mid;
    volatile RtpTransceiverDirection direction;
    /** The remote side's direction of this line, as its last description gave it. */
    volatile String remoteDirection;
    /** onTrack was reported for this line. */
    volatile boolean trackReported;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, MediaStreamTrack track) {
        this.mediaType = mediaType;
        this.direction = direction;
        this.sender = new RtpSender(track);
        final String remote = "remote-" + IDS.incrementAndGet();
        this.receiver = new RtpReceiver(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? new AudioTrack(remote) : new VideoTrack(remote));
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public boolean isStopped() {
        return direction == RtpTransceiverDirection.STOPPED;
    }

    /**
     * WebRTC passes the direction to its native engine, which may refuse it; here any direction,
     * STOPPED included, is taken unless the line is already stopped.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        if (isStopped())
            return false;
        this.direction = direction;
        return true;
    }

    /**
     * sends, receives and kind have no counterpart in WebRTC's RtpTransceiver.
     */
    boolean sends() {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.SEND_ONLY;
    }

    boolean receives() {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.RECV_ONLY;
    }

    String kind() {
        return mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
    }
}
