package one.sozv.chatkit.call

/** What the directory is opened for. */
enum class SozvGroupDirectoryMode(val wire: String) {
    INVITE("invite"),
    TRANSFER("transfer"),
}
