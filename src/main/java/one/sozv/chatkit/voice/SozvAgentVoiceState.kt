package one.sozv.chatkit.voice

/** What [SozvAgentVoiceListener.onState] reports: the phase and whether the microphone is muted. */
data class SozvAgentVoiceState(
    val phase: SozvAgentVoiceMachine.Phase,
    val muted: Boolean,
)
