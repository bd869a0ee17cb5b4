/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: a peer connection without
 * media. Offers and answers are plain SDP text (one m-line per transceiver, with mid, direction and
 * the connection's ICE user fragment); after its local description is set the connection gathers
 * one loopback host candidate naming that fragment. Two connections of this process whose
 * descriptions and candidates crossed through the signaling (each holds the other's description,
 * and one holds a candidate of the other) reach CONNECTED; when one closes, the other goes
 * DISCONNECTED. Statistics give the audio level of speech where a connected end sends an enabled
 * audio track (media-source there, inbound-rtp at the other end), else 0.
 * Callbacks run on one stand-in engine thread, as WebRTC's run on its signaling thread.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SdpSemantics {
        PLAN_B, UNIFIED_PLAN
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE, GATHER_CONTINUALLY
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    /**
     * One daemon thread serves every connection in the process, so the callbacks of both ends of a
     * pair run one after another; WebRTC gives each factory its own signaling thread.
     */
    static final ScheduledExecutorService ENGINE = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread t = new Thread(r, "webrtc-stand-in");
        t.setDaemon(true);
        return t;
    });
    /** The open connections of this process by ICE user fragment. */
    private static final Map<String, PeerConnection> OPEN = new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();
    /** The audio level of someone speaking, as statistics report it. */
    private static final double SPEECH = 0.5;

    private final Observer observer;
    /**
     * IDS also feeds each fragment, so the first connection gets port 40001 and fragment
     * sa40001x2, and the second gets port 40003; no socket is ever opened, unlike WebRTC's real
     * gathering.
     */
    private final int port = 40000 + IDS.incrementAndGet();
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private volatile String ufrag = newUfrag();
    private volatile SignalingState signaling = SignalingState.STABLE;
    private volatile IceConnectionState ice = IceConnectionState.NEW;
    private volatile IceGatheringState gathering = IceGatheringState.NEW;
    private volatile SessionDescription local;
    private volatile SessionDescription remote;
    private volatile String remoteUfrag;
    private volatile boolean remoteCandidate;
    private volatile boolean gathered;
    private volatile PeerConnection paired;
    private volatile boolean closed;
    private int version;
    private int nextMid;
    private long packets;

    PeerConnection(Observer observer) {
        this.observer = observer;
        OPEN.put(ufrag, this);
    }

    private String newUfrag() {
        return "sa" + port + "x" + IDS.incrementAndGet();
    }

    public SessionDescription getLocalDescription() {
        return local;
    }

    public SignalingState signalingState() {
        return signaling;
    }

    public IceGatheringState iceGatheringState() {
        return gathering;
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public List<RtpReceiver> getReceivers() {
        final List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver t : transceivers)
            receivers.add(t.getReceiver());
        return receivers;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        final RtpTransceiver t = new RtpTransceiver(track instanceof VideoTrack
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                RtpTransceiver.RtpTransceiverDirection.SEND_RECV, track);
        t.getSender().setStreams(streamIds);
        transceivers.add(t);
        return t.getSender();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        final RtpTransceiver t = new RtpTransceiver(mediaType, init.direction, null);
        t.getSender().setStreams(init.streamIds);
        transceivers.add(t);
        return t;
    }

    /**
     * Does nothing in this stub; in WebRTC this starts or stops recording of the transmitted
     * audio.
     */
    public void setAudioRecording(boolean recording) {
    }

    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        ENGINE.execute(() -> {
            if (closed) {
                sdp.onCreateFailure("closed");
                return;
            }
            receiveOnly(constraints, "OfferToReceiveAudio", MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            receiveOnly(constraints, "OfferToReceiveVideo", MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
            if (constraints != null && constraints.isTrue("IceRestart")) {
                ufrag = newUfrag();
                OPEN.put(ufrag, this);
                gathered = false;
            }
            final List<String> lines = new ArrayList<>();
            for (RtpTransceiver t : transceivers) {
                if (t.isStopped())
                    continue;
                if (t.mid == null)
                    t.mid = String.valueOf(nextMid++);
                lines.add(line(t.kind(), t.mid, t.sends(), t.receives()));
            }
            sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(lines)));
        });
    }

    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        ENGINE.execute(() -> {
            if (closed || signaling != SignalingState.HAVE_REMOTE_OFFER) {
                sdp.onCreateFailure("createAnswer in state " + signaling);
                return;
            }
            final List<String> lines = new ArrayList<>();
            for (String[] m : media(remote.description)) {
                final RtpTransceiver t = byMid(m[1]);
                final boolean remoteSends = m[2].equals("sendrecv") || m[2].equals("sendonly");
                final boolean remoteReceives = m[2].equals("sendrecv") || m[2].equals("recvonly");
                lines.add(line(m[0], m[1], t != null && t.sends() && remoteReceives,
                        t != null && t.receives() && remoteSends));
            }
            sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(lines)));
        });
    }

    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        ENGINE.execute(() -> {
            final SignalingState next = next(description.type, true);
            if (closed || next == null) {
                sdp.onSetFailure("setLocalDescription(" + description.type + ") in state " + signaling);
                return;
            }
            if (description.type != SessionDescription.Type.ROLLBACK)
                local = description;
            signal(next);
            sdp.onSetSuccess();
            if (description.type != SessionDescription.Type.ROLLBACK && !gathered)
                ENGINE.schedule(this::gather, 20, TimeUnit.MILLISECONDS);
            check();
        });
    }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        ENGINE.execute(() -> {
            final SignalingState next = next(description.type, false);
            if (closed || next == null) {
                sdp.onSetFailure("setRemoteDescription(" + description.type + ") in state " + signaling);
                return;
            }
            if (description.type == SessionDescription.Type.ROLLBACK) {
                signal(next);
                sdp.onSetSuccess();
                return;
            }
            remote = description;
            final String fragment = attribute(description.description, "ice-ufrag");
            if (fragment != null && !fragment.equals(remoteUfrag)) {
                remoteUfrag = fragment;
                remoteCandidate = false;
            }
            final List<RtpTransceiver> heard = new ArrayList<>();
            for (String[] m : media(description.description)) {
                RtpTransceiver t = byMid(m[1]);
                if (t == null)
                    for (RtpTransceiver free : transceivers)
                        if (free.mid == null && !free.isStopped() && free.kind().equals(m[0])) {
                            t = free;
                            break;
                        }
                if (t == null) {
                    t = new RtpTransceiver(m[0].equals("video") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                            : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, null);
                    transceivers.add(t);
                }
                t.mid = m[1];
                t.remoteDirection = m[2];
                if ((m[2].equals("sendrecv") || m[2].equals("sendonly")) && !t.trackReported) {
                    t.trackReported = true;
                    heard.add(t);
                }
            }
            signal(next);
            for (RtpTransceiver t : heard)
                observer.onTrack(t);
            sdp.onSetSuccess();
            check();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Returns true for any candidate text once a remote description is set, before the text is
        // read; a candidate naming another fragment is then dropped silently, whereas WebRTC
        // parses it and returns false when it can't be added.
        if (closed || remote == null || candidate == null || candidate.sdp == null)
            return false;
        final String[] words = candidate.sdp.trim().split("\\s+");
        // Applied on the engine thread, in order after a description being set there.
        ENGINE.execute(() -> {
            for (int i = 0; i + 1 < words.length; i++)
                if (words[i].equals("ufrag") && words[i + 1].equals(remoteUfrag)) {
                    remoteCandidate = true;
                    check();
                }
        });
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        ENGINE.execute(() -> {
            final Map<String, RTCStats> stats = new LinkedHashMap<>();
            final Map<String, Object> source = new HashMap<>();
            source.put("kind", "audio");
            source.put("audioLevel", sendsAudio() ? SPEECH : 0.0);
            stats.put("source-audio", new RTCStats("media-source", source));
            if (ice == IceConnectionState.CONNECTED) {
                final PeerConnection other = paired;
                final boolean open = other != null && !other.closed;
                if (open)
                    packets += 15;
                final Map<String, Object> inbound = new HashMap<>();
                inbound.put("kind", "audio");
                inbound.put("packetsReceived", packets);
                inbound.put("audioLevel", open && other.sendsAudio() ? SPEECH : 0.0);
                stats.put("inbound-audio", new RTCStats("inbound-rtp", inbound));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    // Sound leaves this end while one of its lines sends an enabled audio track on an active encoding.
    private boolean sendsAudio() {
        for (RtpTransceiver t : transceivers) {
            final MediaStreamTrack track = t.getSender().track();
            if (t.sends() && track instanceof AudioTrack && track.enabled() && t.getSender().active)
                return true;
        }
        return false;
    }

    public void close() {
        if (closed)
            return;
        closed = true;
        signaling = SignalingState.CLOSED;
        ice = IceConnectionState.CLOSED;
        OPEN.values().removeIf(pc -> pc == this);
        final PeerConnection other = paired;
        if (other != null)
            ENGINE.schedule(other::lost, 100, TimeUnit.MILLISECONDS);
    }

    public void dispose() {
        close();
    }

    // The signaling state after setting a description of [type], or null when it can't be set now.
    private SignalingState next(SessionDescription.Type type, boolean isLocal) {
        switch (type) {
            case OFFER:
                return signaling == SignalingState.STABLE || signaling == (isLocal
                        ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER)
                        ? (isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER) : null;
            case ANSWER:
                return signaling == (isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)
                        ? SignalingState.STABLE : null;
            case ROLLBACK:
                return signaling == SignalingState.CLOSED ? null : SignalingState.STABLE;
            default:
                return null;
        }
    }

    private void signal(SignalingState next) {
        if (next == signaling)
            return;
        signaling = next;
        observer.onSignalingChange(next);
    }

    private void receiveOnly(MediaConstraints constraints, String key, MediaStreamTrack.MediaType type) {
        if (constraints == null || !constraints.isTrue(key))
            return;
        for (RtpTransceiver t : transceivers)
            if (!t.isStopped() && t.getMediaType() == type)
                return;
        transceivers.add(new RtpTransceiver(type, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, null));
    }

    private void gather() {
        if (closed || gathered)
            return;
        gathering = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(gathering);
        final String mid = transceivers.isEmpty() || transceivers.get(0).mid == null ? "0" : transceivers.get(0).mid;
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port
                + " typ host generation 0 ufrag " + ufrag + " network-id 1"));
        gathered = true;
        gathering = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(gathering);
        check();
    }

    // Connects once both ends hold each other's description and one end has a candidate of the other
    // (as in ICE, where the other end then learns a peer-reflexive candidate from the checks).
    private void check() {
        if (closed || ice == IceConnectionState.CONNECTED || local == null || remote == null
                || signaling != SignalingState.STABLE || !gathered)
            return;
        final PeerConnection other = OPEN.get(remoteUfrag);
        if (other == null || other.closed || !ufrag.equals(other.remoteUfrag)
                || !remoteCandidate && !other.remoteCandidate)
            return;
        // CHECKING and CONNECTED are reported back to back with no connectivity checks, and the
        // other end is checked again afterwards, so it connects even when only this end held a
        // candidate.
        paired = other;
        ice = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(ice);
        ice = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(ice);
        ENGINE.execute(other::check);
    }

    private void lost() {
        if (closed || ice != IceConnectionState.CONNECTED)
            return;
        ice = IceConnectionState.DISCONNECTED;
        observer.onIceConnectionChange(ice);
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers)
            if (mid.equals(t.mid))
                return t;
        return null;
    }

    private String sdp(List<String> lines) {
        final StringBuilder s = new StringBuilder("v=0\r\no=- ").append(port).append(' ').append(++version)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:").append(ufrag).append("\r\n");
        for (String line : lines)
            s.append(line);
        return s.toString();
    }

    private static String line(String kind, String mid, boolean send, boolean receive) {
        // Writes a bare m-line with one payload type per kind and no codec, fingerprint or
        // candidate attributes, unlike the SDP that WebRTC generates.
        return "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + (kind.equals("audio") ? "111" : "96") + "\r\na=mid:" + mid
                + "\r\na=" + (send ? receive ? "sendrecv" : "sendonly" : receive ? "recvonly" : "inactive") + "\r\n";
    }

    private static String attribute(String sdp, String name) {
        for (String l : sdp.split("\r?\n"))
            if (l.startsWith("a=" + name + ":"))
                return l.substring(name.length() + 3).trim();
        return null;
    }

    // The m-lines of an SDP text: {kind, mid, direction}.
    private static List<String[]> media(String sdp) {
        final List<String[]> lines = new ArrayList<>();
        String[] m = null;
        for (String l : sdp.split("\r?\n")) {
            if (l.startsWith("m=")) {
                m = new String[] {l.substring(2).split(" ")[0], String.valueOf(lines.size()), "sendrecv"};
                lines.add(m);
            } else if (m != null && l.startsWith("a=mid:")) {
                m[1] = l.substring(6).trim();
            } else if (m != null && l.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                m[2] = l.substring(2);
            }
        }
        return lines;
    }
}
