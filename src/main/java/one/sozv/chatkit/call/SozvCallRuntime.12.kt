package one.sozv.chatkit.call

import android.util.Log
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

class SozvCallRuntime {

    /**
     * Every field but peerId is nullable, and userId defaults to null, so it may be left out.
     */
    private data class MeshParticipantMetadata(
        val peerId: String,
        val displayName: String?,
        val avatarUrl: String?,
        val isOwner: Boolean?,
        val isKnown: Boolean?,
        val connectionState: String?,
        val userId: Long? = null
    )

    /**
     * Equality and hashCode cover every constructor property, including the mutable flags and
     * lists, so both change as this state is updated.
     */
    internal data class MeshPeerContext(
        val peerId: String,
        val pc: PeerConnection,
        var isMakingOffer: Boolean = false,
        /** Offers sent without an answer yet. */
        var unansweredOfferRetries: Int = 0,
        var didSetRemoteDescription: Boolean = false,
        var audioSender: RtpSender? = null,
        var videoSender: RtpSender? = null,
        var audioTransceiver: RtpTransceiver? = null,
        var videoTransceiver: RtpTransceiver? = null,
        var connected: Boolean = false,
        var remoteVideoTrack: VideoTrack? = null,
        /** Inbound video has actually rendered at least one frame. */
        var hasRemoteVideoFrames: Boolean = false,
        val pendingCandidates: MutableList<IceCandidate> = mutableListOf(),
        val heldSenders: MutableList<Pair<String, String>> = mutableListOf()
    ) {
        // Early-offer state; kept outside the data properties, so not part of equals/copy.
        var earlyOffer: Int = 0
        var earlyGather: SozvEarlyOfferGather? = null
    }

    class NativeMediaFactory(val egl: EglBase, val factory: PeerConnectionFactory, val adm: JavaAudioDeviceModule)

    /**
     * Open with no-op success callbacks so callers override only what they need. Create and set
     * failures are only logged here and not passed on, so a subclass must override them to react.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {
            Log.w("SozvAndroidNativeMedia", "sdp create failed: $error")
        }
        override fun onSetFailure(error: String?) {
            Log.w("SozvAndroidNativeMedia", "sdp set failed: $error")
        }
    }

}
