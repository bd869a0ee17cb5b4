package one.sozv.chatkit.call

/** What a voice (agent) call signaling offers the runtime for a fast start. */
interface SozvVoiceMediaSignaling {
    /** Audio capture starts off until the runtime is told to release it. */
    val captureDeferred: Boolean

    /** The signaling wants an offer before the remote peer is known. */
    val wantsEarlyOffer: Boolean

    /** Takes the prewarmed media, waiting up to [waitMs]; null when there is none. */
    fun takeWarmMedia(waitMs: Long): SozvWarmMedia?

    /** Hands over the early offer (null: none); [onDelivered] runs once the server accepted it. */
    fun provideEarlyOffer(description: SozvSessionDescription?, onDelivered: () -> Unit)

    /** Marks a media milestone for timing logs. */
    fun mediaMark(name: String, detail: String? = null)
}
