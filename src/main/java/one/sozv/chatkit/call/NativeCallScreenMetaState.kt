package one.sozv.chatkit.call

/** Extra facts about the shown call: its language and, for rooms, the group and organizer roles. */
data class NativeCallScreenMetaState(
    val locale: String?,
    val isGroupCall: Boolean = false,
    val promotedGroupName: String? = null,
    val isOrganizer: Boolean = false,
    val showShareLink: Boolean = false,
    val showPromoteToGroup: Boolean = false,
    /** This user's name in the room, sent with moderation actions. */
    val selfName: String? = null,
)
