package one.sozv.chatkit.call

/** Events of a [SozvCallSignaling]; every method has an empty default. */
interface SozvCallSignalingListener {
    /** The call room was joined as [localPeerId]. */
    fun onJoined(localPeerId: String) {}

    /** [peerId] is ready for media; [shouldOffer] tells whether this side makes the offer. */
    fun onPeerReady(peerId: String, shouldOffer: Boolean) {}

    /** [peerId] left the signaling; its media may still be running. */
    fun onPeerLeft(peerId: String) {}

    /** The line to [peerId] is over; its media is closed. */
    fun onPeerClosed(peerId: String) {}

    fun onParticipants(participants: List<SozvCallParticipant>) {}

    fun onRemoteOffer(peerId: String, description: SozvSessionDescription) {}

    fun onRemoteAnswer(peerId: String, description: SozvSessionDescription) {}

    fun onRemoteIce(peerId: String, candidate: SozvIceCandidate) {}

    fun onStatus(status: SozvCallStatus, raw: String?) {}

    fun onEnded(reason: SozvCallEndReason, raw: String?) {}

    fun onError(error: SozvCallSignalingError) {}

    /** Whether [peerId] has a working microphone. */
    fun onRemoteMediaState(peerId: String?, userId: String?, microphone: Boolean, reason: String?) {}

    fun onRemoteHold(held: Boolean, peerId: String?, userId: String?) {}

    /** Group call: whether this side is held, and the remote peers silenced by a hold. */
    fun onGroupMedia(selfHeld: Boolean, silencedPeers: Set<String>) {}
}
