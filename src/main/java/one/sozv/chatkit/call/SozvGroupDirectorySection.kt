package one.sozv.chatkit.call

/** A titled group of directory entries. */
data class SozvGroupDirectorySection(
    val title: String,
    val items: List<SozvGroupDirectoryItem>,
)
