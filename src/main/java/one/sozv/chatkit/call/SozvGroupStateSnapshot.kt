package one.sozv.chatkit.call

/** A group call's confirmed state, as handed to the host app. */
data class SozvGroupStateSnapshot(
    val roomToken: String,
    val active: Boolean,
    val orderId: String?,
    /** This side's peer in the group, when known. */
    val me: String?,
    val participants: List<Participant>,
    /** A consult transfer is running. */
    val consult: Boolean,
) {
    data class Participant(
        val peer: String,
        val externalUserId: String,
        val displayName: String?,
        val kind: String?,
        val status: String,
        val organizer: Boolean,
        val hold: Boolean,
    )
}
