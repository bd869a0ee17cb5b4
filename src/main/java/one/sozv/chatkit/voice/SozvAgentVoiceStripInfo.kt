package one.sozv.chatkit.voice

/**
 * Nothing here ties word or alert to phase, so each is set independently.
 */
data class SozvAgentVoiceStripInfo(
    val name: String,
    val word: String,
    val alert: Boolean,
    val line: String?,
    /** Accent color value. */
    val accent: Int,
    /** The engine's phase; [word] and [alert] are display values. */
    val phase: SozvAgentVoiceMachine.Phase,
    /** The agent's picture; null when none is known. */
    val avatarUrl: String?,
    val muted: Boolean,
    val locale: String?,
)
