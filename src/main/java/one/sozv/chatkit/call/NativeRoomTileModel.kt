package one.sozv.chatkit.call

// State of a single participant tile in a room call.
internal data class NativeRoomTileModel(
  val key: String,
  val peerId: String?,
  val name: String,
  val role: String,
  val isSelf: Boolean,
  val connected: Boolean,
  val muted: Boolean,
  val handRaised: Boolean,
  val showMore: Boolean,
  val hasVideo: Boolean,
  val color: Int,
)
