/*
 * Holds the options for opening one chat screen and offers a chainable builder that fills them in
 * step by step. A caller starts at builder with the chat id and the two server URLs, calls setters
 * that each store one value and return the same Builder, then calls build to copy every stored
 * value into a new SozvChatArgs. Apart from those three strings, the two user ids,
 * peerMenuHiddenItems and openProfile, every option is nullable, so an unset option reaches
 * consumers as null rather than as false or empty. The room helper sets the tokens, both user ids
 * and possibly chatKind at once, so setters called after it override what it chose.
 */
package one.sozv.chatkit

/**
 * Being a data class, equals, hashCode and copy are generated from every constructor property,
 * including the lists, agent, initialAction and routeNavigator, so two instances are equal only
 * when all of them match.
 */
public data class SozvChatArgs(
  public val chatId: String,
  public val apiBaseUrl: String,
  public val socketUrl: String,
  public val currentUserId: Long,
  public val contactUserId: Long,
  public val contactName: String? = null,
  public val contactUsername: String? = null,
  public val contactAvatarUrl: String? = null,
  public val contextLabel: String? = null,
  public val currentUserAvatarUrl: String? = null,
  public val contactIsOnline: Boolean? = null,
  public val chatKind: String? = null,
  public val groupId: Long? = null,
  public val groupMemberCount: Long? = null,
  public val locale: String? = null,
  public val callsEnabled: Boolean? = null,
  public val chatAudioTranscriptionEnabled: Boolean? = null,
  public val chatTranscriptionProvider: String? = null,
  public val isDarkTheme: Boolean? = null,
  public val themeMode: String? = null,
  public val roomToken: String? = null,
  public val participantToken: String? = null,
  public val reactionsEnabled: Boolean? = null,
  public val pinsEnabled: Boolean? = null,
  public val secureTasksEnabled: Boolean? = null,
  public val messageActionsEnabled: Boolean? = null,
  public val liquidGlass: Boolean? = null,
  public val agent: SozvChatAgent? = null,
  public val initialAction: SozvChatInitialAction? = null,
  public val closed: Boolean? = null,
  public val closedActions: List<String>? = null,
  public val previousMessages: List<SozvChatPreviousMessage>? = null,
  public val previousChatId: String? = null,
  public val closedRating: Int? = null,
  public val closedComplained: Boolean? = null,
  public val peerMenuHiddenItems: List<String> = emptyList(),
  /** Whether the peer profile should be opened. */
  public val openProfile: Boolean = false,
  /** Cross-app route navigator. */
  public val routeNavigator: SozvSnippet.RouteApp? = null,
) {
  // The three constructor values stay fixed for the builder's life; every other field starts at
  // the defaults below and may be set any number of times, with the last call winning.
  public class Builder(
    private val chatId: String,
    private val apiBaseUrl: String,
    private val socketUrl: String,
  ) {
    /**
     * These defaults of 1 and 2 are the same pair that room assigns when callee is false, so a
     * builder that never sets the ids behaves like the calling side of a room.
     */
    private var currentUserId: Long = 1
    private var contactUserId: Long = 2
    private var contactName: String? = null
    private var contactUsername: String? = null
    private var contactAvatarUrl: String? = null
    private var contextLabel: String? = null
    private var currentUserAvatarUrl: String? = null
    private var contactIsOnline: Boolean? = null
    private var chatKind: String? = null
    private var groupId: Long? = null
    private var groupMemberCount: Long? = null
    private var locale: String? = null
    private var callsEnabled: Boolean? = null
    private var chatAudioTranscriptionEnabled: Boolean? = null
    private var chatTranscriptionProvider: String? = null
    private var isDarkTheme: Boolean? = null
    private var themeMode: String? = null
    private var roomToken: String? = null
    private var participantToken: String? = null
    private var reactionsEnabled: Boolean? = null
    private var pinsEnabled: Boolean? = null
    private var secureTasksEnabled: Boolean? = null
    private var messageActionsEnabled: Boolean? = null
    private var liquidGlass: Boolean? = null
    private var agent: SozvChatAgent? = null
    private var initialAction: SozvChatInitialAction? = null
    private var closed: Boolean? = null
    private var closedActions: List<String>? = null
    private var previousMessages: List<SozvChatPreviousMessage>? = null
    private var previousChatId: String? = null
    private var closedRating: Int? = null
    private var closedComplained: Boolean? = null
    private var peerMenuHiddenItems: List<String> = emptyList()
    private var openProfile: Boolean = false
    private var routeNavigator: SozvSnippet.RouteApp? = null

    public fun currentUserId(`value`: Long): Builder = apply {
      this.currentUserId = value
    }

    public fun contactUserId(`value`: Long): Builder = apply {
      this.contactUserId = value
    }

    /**
     * The two ids are swapped by role: callee = true gives currentUserId 2 and contactUserId 1,
     * callee = false gives 1 and 2. Any earlier currentUserId or contactUserId calls are
     * overwritten.
     */
    public fun room(
      roomToken: String,
      participantToken: String,
      callee: Boolean,
    ): Builder = apply {
      this.roomToken = roomToken
      this.participantToken = participantToken
      currentUserId = if (callee) 2L else 1L
      contactUserId = if (callee) 1L else 2L
      // chatKind is filled only when still null, so chatKind("group") followed by room keeps
      // "group", while room followed by chatKind("group") also ends as "group"; only an unset kind
      // becomes "direct".
      if (this.chatKind == null) this.chatKind = "direct"
    }

    public fun contactName(`value`: String?): Builder = apply {
      this.contactName = value
    }

    public fun contactUsername(`value`: String?): Builder = apply {
      this.contactUsername = value
    }

    public fun contactAvatarUrl(`value`: String?): Builder = apply {
      this.contactAvatarUrl = value
    }

    public fun contextLabel(`value`: String?): Builder = apply {
      this.contextLabel = value
    }

    public fun currentUserAvatarUrl(`value`: String?): Builder = apply {
      this.currentUserAvatarUrl = value
    }

    /**
     * Setters that take a non-null Boolean or Long, like this one, can set a value but cannot
     * return the field to null; the String?, list and object setters accept null and so can clear
     * a field.
     */
    public fun contactIsOnline(`value`: Boolean): Builder = apply {
      this.contactIsOnline = value
    }

    public fun chatKind(`value`: String?): Builder = apply {
      this.chatKind = value
    }

    /**
     * groupId and groupMemberCount are stored without any check against chatKind, so they can be
     * set on a direct chat as well.
     */
    public fun groupId(`value`: Long): Builder = apply {
      this.groupId = value
    }

    public fun groupMemberCount(`value`: Long): Builder = apply {
      this.groupMemberCount = value
    }

    public fun locale(`value`: String?): Builder = apply {
      this.locale = value
    }

    public fun callsEnabled(`value`: Boolean): Builder = apply {
      this.callsEnabled = value
    }

    public fun chatAudioTranscriptionEnabled(`value`: Boolean): Builder = apply {
      this.chatAudioTranscriptionEnabled = value
    }

    public fun chatTranscriptionProvider(`value`: String?): Builder = apply {
      this.chatTranscriptionProvider = value
    }

    public fun isDarkTheme(`value`: Boolean): Builder = apply {
      this.isDarkTheme = value
    }

    public fun themeMode(`value`: String?): Builder = apply {
      this.themeMode = value
    }

    /**
     * Unlike room, this setter and participantToken change only their own token and leave both
     * user ids and chatKind as they are.
     */
    public fun roomToken(`value`: String?): Builder = apply {
      this.roomToken = value
    }

    public fun participantToken(`value`: String?): Builder = apply {
      this.participantToken = value
    }

    public fun reactionsEnabled(`value`: Boolean): Builder = apply {
      this.reactionsEnabled = value
    }

    public fun pinsEnabled(`value`: Boolean): Builder = apply {
      this.pinsEnabled = value
    }

    public fun secureTasksEnabled(`value`: Boolean): Builder = apply {
      this.secureTasksEnabled = value
    }

    public fun messageActionsEnabled(`value`: Boolean): Builder = apply {
      this.messageActionsEnabled = value
    }

    public fun liquidGlass(`value`: Boolean): Builder = apply {
      this.liquidGlass = value
    }

    public fun agent(`value`: SozvChatAgent?): Builder = apply {
      this.agent = value
    }

    public fun initialAction(`value`: SozvChatInitialAction?): Builder = apply {
      this.initialAction = value
    }

    /**
     * closed and the closed* fields below are stored independently; nothing here requires closed
     * to be true before closedActions, closedRating or closedComplained are set.
     */
    public fun closed(`value`: Boolean): Builder = apply {
      this.closed = value
    }

    public fun closedActions(`value`: List<String>?): Builder = apply {
      this.closedActions = value
    }

    public fun previousMessages(`value`: List<SozvChatPreviousMessage>?): Builder = apply {
      this.previousMessages = value
    }

    public fun previousChatId(`value`: String?): Builder = apply {
      this.previousChatId = value
    }

    /**
     * The rating is stored as given, with no range check, and null clears an earlier rating.
     */
    public fun closedRating(`value`: Int?): Builder = apply {
      this.closedRating = value
    }

    public fun closedComplained(`value`: Boolean?): Builder = apply {
      this.closedComplained = value
    }

    public fun peerMenuHiddenItems(`value`: List<String>?): Builder = apply {
      // A null argument becomes an empty list, which keeps this field non-null as the data class
      // requires; a non-null list is stored as the same reference that was passed in.
      this.peerMenuHiddenItems = value.orEmpty()
    }

    public fun openProfile(`value`: Boolean): Builder = apply {
      this.openProfile = value
    }

    /** Sets the route navigator built by [SozvRouteNavigator.hostNavigator]. */
    public fun routeNavigator(
      id: String,
      title: String,
      urlTemplate: String,
    ): Builder = apply {
      // Both routeNavigator overloads write the same field, so whichever is called last decides
      // the navigator passed to build.
      this.routeNavigator = SozvRouteNavigator.hostNavigator(id, title, urlTemplate)
    }

    /** Sets the route navigator; `null` leaves it unconfigured. */
    public fun routeNavigator(`value`: SozvSnippet.RouteApp?): Builder = apply {
      this.routeNavigator = value
    }

    /**
     * Each call builds a new instance from the builder's current values, so one builder can
     * produce several args: build(), then contactName("B"), then build() again yields two
     * instances that differ only in contactName, while any list passed to a setter is shared by
     * both.
     */
    public fun build(): SozvChatArgs = SozvChatArgs(
      chatId = chatId,
      apiBaseUrl = apiBaseUrl,
      socketUrl = socketUrl,
      currentUserId = currentUserId,
      contactUserId = contactUserId,
      contactName = contactName,
      contactUsername = contactUsername,
      contactAvatarUrl = contactAvatarUrl,
      contextLabel = contextLabel,
      currentUserAvatarUrl = currentUserAvatarUrl,
      contactIsOnline = contactIsOnline,
      chatKind = chatKind,
      groupId = groupId,
      groupMemberCount = groupMemberCount,
      locale = locale,
      callsEnabled = callsEnabled,
      chatAudioTranscriptionEnabled = chatAudioTranscriptionEnabled,
      chatTranscriptionProvider = chatTranscriptionProvider,
      isDarkTheme = isDarkTheme,
      themeMode = themeMode,
      roomToken = roomToken,
      participantToken = participantToken,
      reactionsEnabled = reactionsEnabled,
      pinsEnabled = pinsEnabled,
      secureTasksEnabled = secureTasksEnabled,
      messageActionsEnabled = messageActionsEnabled,
      liquidGlass = liquidGlass,
      agent = agent,
      initialAction = initialAction,
      closed = closed,
      closedActions = closedActions,
      previousMessages = previousMessages,
      previousChatId = previousChatId,
      closedRating = closedRating,
      closedComplained = closedComplained,
      peerMenuHiddenItems = peerMenuHiddenItems,
      openProfile = openProfile,
      routeNavigator = routeNavigator,
    )
  }

  public companion object {
    /**
     * JvmStatic lets Java callers write SozvChatArgs.builder(...) directly instead of going
     * through the Companion object.
     */
    @JvmStatic
    public fun builder(
      chatId: String,
      apiBaseUrl: String,
      socketUrl: String,
    ): Builder = Builder(chatId, apiBaseUrl, socketUrl)
  }
}
