package one.sozv.chatkit.call

/** Someone who can be added to or transferred into a group call. */
data class SozvGroupDirectoryItem(
    /** "person", "worker", "desk", .... */
    val kind: String,
    val id: String,
    val name: String,
    val subtitle: String? = null,
)
