package one.sozv.chatkit.list

/** Tipo do anexo da última mensagem, mostrado como ícone antes da prévia. */
enum class SozvConversationPreviewMedia(val key: String) {
    PHOTO("photo"),
    VIDEO("video"),
    VOICE("voice"),
    FILE("file"),
    LOCATION("location");

    companion object {
        @JvmStatic
        fun fromKey(key: String?): SozvConversationPreviewMedia? {
            val value = key?.trim()?.lowercase() ?: return null
            return entries.firstOrNull { it.key == value }
        }
    }
}
