package one.sozv.chatkit

/** A currently active task. */
data class SozvActiveTask(
    val taskId: String,
    val title: String,
    val elapsedSeconds: Int,
    val isPaused: Boolean,
    val needsPhotoReport: Boolean = false,
)
