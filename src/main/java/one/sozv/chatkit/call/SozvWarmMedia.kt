package one.sozv.chatkit.call

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver

/**
 * Media prepared before a voice call starts (factory, microphone track and a peer connection with
 * its offer gathering), handed to the call session that adopts it.
 */
class SozvWarmMedia(
    val media: SozvCallRuntime.NativeMediaFactory,
    val audioSource: AudioSource,
    val audioTrack: AudioTrack,
    val pc: PeerConnection,
    val audioSender: RtpSender?,
    val iceServers: List<PeerConnection.IceServer>,
    val gather: SozvEarlyOfferGather?,
    /** Why and how the media was prepared, for logs. */
    val decision: String,
) {
    /** Forwards the connection's events to the observer that adopts it. */
    val observer = Observer()

    /** Forwards audio-record events to the session that adopts it. */
    val record = RecordRelay()

    /** Whether the capture level is fed; the adopting session replaces the gate. */
    val levelGate = LevelGate()

    class LevelGate {
        @Volatile private var gate: () -> Boolean = { true }

        fun set(next: () -> Boolean) {
            gate = next
        }
    }

    class RecordRelay : NativeAudioRecordListener {
        @Volatile private var target: NativeAudioRecordListener? = null

        fun setTarget(next: NativeAudioRecordListener?) {
            target = next
        }

        override fun onRecordStarted() {
            target?.onRecordStarted()
        }

        override fun onRecordStopped() {
            target?.onRecordStopped()
        }

        override fun onRecordError(kind: String, message: String?) {
            target?.onRecordError(kind, message)
        }
    }

    class Observer : PeerConnection.Observer {
        @Volatile private var target: PeerConnection.Observer? = null

        fun setTarget(next: PeerConnection.Observer?) {
            target = next
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {
            target?.onSignalingChange(state)
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            target?.onIceConnectionChange(state)
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            target?.onIceConnectionReceivingChange(receiving)
        }

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
            target?.onIceGatheringChange(state)
        }

        override fun onIceCandidate(candidate: IceCandidate?) {
            target?.onIceCandidate(candidate)
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
            target?.onIceCandidatesRemoved(candidates)
        }

        override fun onAddStream(stream: MediaStream?) {
            target?.onAddStream(stream)
        }

        override fun onRemoveStream(stream: MediaStream?) {
            target?.onRemoveStream(stream)
        }

        override fun onDataChannel(dataChannel: DataChannel?) {
            target?.onDataChannel(dataChannel)
        }

        override fun onRenegotiationNeeded() {
            target?.onRenegotiationNeeded()
        }

        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
            target?.onAddTrack(receiver, mediaStreams)
        }

        override fun onTrack(transceiver: RtpTransceiver?) {
            target?.onTrack(transceiver)
        }
    }

    /** Releases everything when no session adopted the media. */
    internal fun dispose() {
        runCatching { pc.close() }
        runCatching { pc.dispose() }
        runCatching { audioTrack.dispose() }
        runCatching { audioSource.dispose() }
        runCatching { media.factory.dispose() }
    }
}
