package one.sozv.chatkit.call

/** Room moderation actions; [wire] is the value sent as `action`. */
enum class SozvModerationAction(val wire: String) {
    MUTE("mute"),
    ALLOW("allow"),
    REMOVE("remove"),
    GIVE_FLOOR("give_floor"),
    RAISE_HAND("raise_hand"),
    LOWER_HAND("lower_hand"),
}
