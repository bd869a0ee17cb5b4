package one.sozv.chatkit.voice

import one.sozv.chatkit.SozvAgentSnippetEvent

data class SozvAgentVoiceScreen(
    val phase: SozvAgentVoiceMachine.Phase,
    val ready: Boolean,
    val connectingHint: Boolean,
    val muted: Boolean,
    val failure: String?,
    val userLine: String?,
    val userLive: Boolean,
    val answer: String?,
    val answerSpoken: Int,
    val filler: String?,
    val snippet: SozvAgentSnippetEvent?,
    val exchanged: Boolean,
    val carConnected: Boolean,
    /** When true, quiet phases are worded as connecting instead of listening. */
    val waitHint: Boolean = false,
) {
    companion object {
        /** Localized one-word status tag for the given phase. */
        fun word(
            locale: String,
            phase: SozvAgentVoiceMachine.Phase,
            waitHint: Boolean = false,
        ): String = SozvAgentVoiceStrings.t(
            locale,
            when (phase) {
                SozvAgentVoiceMachine.Phase.THINK -> "w_thinking"
                SozvAgentVoiceMachine.Phase.SPEAK -> "w_speaking"
                // Only the MUTE phase gives the muted tag; the muted field is not passed here and
                // never changes the word.
                SozvAgentVoiceMachine.Phase.MUTE -> "w_muted"
                // OFF and ENDED share one tag, so the word alone cannot tell a call that ended
                // from one never started.
                SozvAgentVoiceMachine.Phase.OFF,
                SozvAgentVoiceMachine.Phase.ENDED,
                -> "w_offline"
                // any other phase: connecting while waiting, otherwise listening
                else -> if (waitHint) "w_connecting" else "w_listening"
            },
        )
    }
}
