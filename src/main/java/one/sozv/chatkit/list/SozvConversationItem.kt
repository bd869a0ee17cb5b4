/*
 * Describes one conversation row as an immutable value, with a builder that cleans up input as it
 * is set. Callers start from builder(id, title), or from newBuilder() on an existing item, then
 * chain setters and call build(). Only values that pass through the setters are cleaned, because
 * the public constructor takes its fields as given.
 */
package one.sozv.chatkit.list

data class SozvConversationItem(
    val id: String,
    val title: String,
    val avatarUrl: String?,
    val initials: String?,
    val contextIconSvg: String?,
    val contextIconUrl: String?,
    val contextText: String?,
    val preview: String?,
    val previewTexts: Map<String, String>?,
    val previewIsOwn: Boolean,
    val updatedAt: Long?,
    val unread: Int,
    val isLive: Boolean,
    val isGroup: Boolean,
    val isOnline: Boolean,
    val memberCount: Int,
    val previewMedia: SozvConversationPreviewMedia?,
    val hasActiveCall: Boolean
) {
    /**
     * Copies every field back through the setters, so an item built directly with the constructor
     * gets cleaned here: blank URLs become null, negative counts become 0 and an empty
     * previewTexts map becomes null.
     */
    fun newBuilder(): Builder = builder(id, title)
        .avatarUrl(avatarUrl)
        .initials(initials)
        .contextIconSvg(contextIconSvg)
        .contextIconUrl(contextIconUrl)
        .contextText(contextText)
        .preview(preview)
        .previewTexts(previewTexts)
        .previewIsOwn(previewIsOwn)
        .updatedAt(updatedAt)
        .unread(unread)
        .live(isLive)
        .group(isGroup)
        .online(isOnline)
        .memberCount(memberCount)
        .previewMedia(previewMedia)
        .activeCall(hasActiveCall)

    class Builder(
        private val id: String,
        private val title: String
    ) {
        private var avatarUrl: String? = null
        private var initials: String? = null
        private var contextIconSvg: String? = null
        private var contextIconUrl: String? = null
        private var contextText: String? = null
        private var preview: String? = null
        private var previewTexts: Map<String, String>? = null
        private var previewIsOwn = false
        private var updatedAt: Long? = null
        private var unread = 0
        // Unlike the other flags, this one defaults to true, so a builder that never calls live()
        // yields a live item.
        private var isLive = true
        private var isGroup = false
        private var isOnline = false
        private var memberCount = 0
        private var previewMedia: SozvConversationPreviewMedia? = null
        private var hasActiveCall = false

        // Trims first and then drops an empty result, so "  " becomes null and " a.png " becomes
        // "a.png".
        fun avatarUrl(value: String?) = apply { avatarUrl = value?.trim()?.takeIf { it.isNotEmpty() } }
        fun initials(value: String?) = apply { initials = value }
        fun contextIconSvg(value: String?) = apply { contextIconSvg = value }
        fun contextIconUrl(value: String?) = apply { contextIconUrl = value?.trim()?.takeIf { it.isNotEmpty() } }
        fun contextText(value: String?) = apply { contextText = value }
        fun preview(value: String?) = apply { preview = value }
        // An empty map is stored as null, and a non-empty map is copied with toMap(), so later
        // changes to the caller's mutable map don't reach the built item.
        fun previewTexts(value: Map<String, String>?) = apply { previewTexts = value?.takeIf { it.isNotEmpty() }?.toMap() }
        fun previewIsOwn(value: Boolean) = apply { previewIsOwn = value }
        fun updatedAt(value: Long?) = apply { updatedAt = value }
        // Clamps at zero, so unread(-3) stores 0; memberCount below uses the same rule.
        fun unread(value: Int) = apply { unread = value.coerceAtLeast(0) }
        fun live(value: Boolean) = apply { isLive = value }
        fun group(value: Boolean) = apply { isGroup = value }
        fun online(value: Boolean) = apply { isOnline = value }
        fun memberCount(value: Int) = apply { memberCount = value.coerceAtLeast(0) }
        fun previewMedia(value: SozvConversationPreviewMedia?) = apply { previewMedia = value }
        fun activeCall(value: Boolean) = apply { hasActiveCall = value }

        // Arguments are passed by position and must match the constructor's parameter order;
        // swapping neighbors of the same type, such as isLive and isGroup, would still compile.
        fun build() = SozvConversationItem(
            id,
            title,
            avatarUrl,
            initials,
            contextIconSvg,
            contextIconUrl,
            contextText,
            preview,
            previewTexts,
            previewIsOwn,
            updatedAt,
            unread,
            isLive,
            isGroup,
            isOnline,
            memberCount,
            previewMedia,
            hasActiveCall
        )
    }

    companion object {
        /**
         * Java callers can call SozvConversationItem.builder(...) directly, without going through
         * Companion.
         */
        @JvmStatic fun builder(id: String, title: String) = Builder(id, title)
    }
}
