/*
 * Holds one room participant's optional peer id, name and colour.
 */
package one.sozv.chatkit.call

internal data class NativeRoomPerson(
  val peerId: String?,
  val name: String,
  val color: Int,
)
