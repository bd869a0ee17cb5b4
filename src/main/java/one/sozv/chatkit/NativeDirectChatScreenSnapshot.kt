/*
 * Immutable data class that carries everything a chat screen needs in one value: user and contact
 * identity, server endpoints, theme, feature flags, closed-chat state and earlier messages. Most
 * feature flags default to enabled, so callers can omit them. Computed getters derive room mode
 * and group status from the stored fields.
 */
package one.sozv.chatkit

/**
 * Полный snapshot ChatScreen.
 */
data class NativeDirectChatScreenSnapshot(
    val chatId: String,
    val chatKind: String,
    val currentUserId: Long,
    val currentUserAvatarUrl: String?,
    val contactUserId: Long,
    val contactName: String,
    val contactUsername: String? = null,
    val contactAvatarUrl: String?,
    val contextLabel: String? = null,
    val contactIsOnline: Boolean,
    val groupId: Long,
    val groupMemberCount: Long?,
    val apiBaseUrl: String,
    val socketUrl: String,
    val locale: String?,
    val callsEnabled: Boolean,
    val chatAudioTranscriptionEnabled: Boolean,
    val chatTranscriptionProvider: String?,
    val isDarkTheme: Boolean,
    val themeMode: String?,
    val roomToken: String? = null,
    val participantToken: String? = null,
    val reactionsEnabled: Boolean = true,
    val pinsEnabled: Boolean = true,
    val secureTasksEnabled: Boolean = true,
    val messageActionsEnabled: Boolean = true,
    val liquidGlass: Boolean = true,
    val agent: SozvChatAgent? = null,
    val initialAction: SozvChatInitialAction? = null,
    val closed: Boolean = false,
    val closedActions: List<String> = SozvClosedChatAction.ALL,
    val previousMessages: List<SozvChatPreviousMessage> = emptyList(),
    val previousChatId: String? = null,
    val closedRating: Int? = null,
    val closedComplained: Boolean = false,
    // Имена пунктов меню чата, скрытых на этом чате.
    val peerMenuHiddenItems: List<String> = emptyList(),
    val openProfile: Boolean = false,
    val routeNavigator: SozvSnippet.RouteApp? = null,
) {
    // Compat-режим комнаты: оба токена заданы и не пустые.
    val isCompatRoomMode: Boolean
        get() = !roomToken.isNullOrBlank() && !participantToken.isNullOrBlank()

    /**
     * Either signal is enough. A chat with kind "direct" and groupId 7 still counts as a group,
     * and a groupId of 0 or less only counts when chatKind is "group".
     */
    val isGroupChat: Boolean
        get() = chatKind == "group" || groupId > 0L

    /**
     * Clamps negative ids to 0, so -3 becomes 0 and 12 stays 12.
     */
    val normalizedGroupId: Long
        get() = groupId.coerceAtLeast(0L)
}
