package one.sozv.chatkit.call

/** Call status reported by the signaling. */
enum class SozvCallStatus {
    /** Waiting for the other side to come into the room. */
    WAITING_PEER,
    RINGING,
    ACCEPTED,
    CONNECTED,
    RECONNECTING,
    /** A room entry waits for the organizer's approval. */
    WAITING_ADMISSION,
    ADMITTED,
}
