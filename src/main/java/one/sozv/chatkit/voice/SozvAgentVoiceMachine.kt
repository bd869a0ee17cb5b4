package one.sozv.chatkit.voice

/** States of an agent voice session as the orb and the strip show them. */
object SozvAgentVoiceMachine {
    enum class Phase {
        /** Connected, nobody speaking yet. */
        IDLE,

        /** Waiting for the user's words. */
        LISTEN,

        /** The user is speaking. */
        HEAR,

        /** The agent prepares its answer. */
        THINK,

        /** The agent is speaking. */
        SPEAK,

        /** The microphone is muted. */
        MUTE,

        /** No connection. */
        OFF,

        /** The session is over. */
        ENDED,
    }
}
