/*
 * Keeps at most one mounted chat screen as a snapshot, built from SozvChatArgs by show, and lets
 * callers patch it, take one-shot flags from it and subscribe to its changes. Every read and write
 * of the snapshot, the listener set and the per-chat rating and complaint records goes through one
 * lock. Listeners are called outside that lock after each notifying change, and get null after
 * hide. Ratings and complaints are kept by chat id beyond hide, and show merges them back when the
 * same chat is shown again.
 */
package one.sozv.chatkit

import android.util.Log
import java.util.Locale

object NativeDirectChatScreenStore {
    private const val TAG = "SozvNativeDirectChat"

    /**
     * Guards currentState, listeners, ratedByChat and complainedChats; listener calls and logging
     * run after it is released.
     */
    private val lock = Any()
    /**
     * Null means no chat is mounted; a new show replaces whatever chat was here before.
     */
    private var currentState: NativeDirectChatScreenSnapshot? = null
    /**
     * Insertion-ordered, so listeners are called in the order they were added, and adding the same
     * lambda instance twice keeps one entry.
     */
    private val listeners = linkedSetOf<(NativeDirectChatScreenSnapshot?) -> Unit>()
    /**
     * Keyed by trimmed chat id and never cleared by hide, so a rating outlives the screen and show
     * restores it as closedRating.
     */
    private val ratedByChat = HashMap<String, Int>()
    /**
     * Like ratedByChat, entries are only ever added; a later show for the chat reports
     * closedComplained as true.
     */
    private val complainedChats = HashSet<String>()

    fun show(args: SozvChatArgs): NativeDirectChatScreenSnapshot {
        // An explicit kind wins case-insensitively, else groupId decides: " Group " gives "group";
        // "channel" with groupId 42 gives "group"; null with no groupId gives "direct".
        val resolvedKind = args.chatKind
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it == "direct" || it == "group" }
            ?: if ((args.groupId ?: 0L) > 0L) "group" else "direct"
        // Any other value, such as "auto", becomes null instead of being passed on.
        val normalizedThemeMode = args.themeMode
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it == "light" || it == "dark" || it == "system" }
        // Explicit light or dark overrides args.isDarkTheme; "system" or null uses it, and dark is
        // chosen when it is absent too, e.g. "system" with isDarkTheme false gives false.
        val isDarkTheme = when (normalizedThemeMode) {
            "light" -> false
            "dark" -> true
            else -> args.isDarkTheme ?: true
        }
        // Optional strings are trimmed and turned to null when empty. The contact name falls back
        // to the agent name, then "Group" or "Chat". Calls are off for any agent chat, and
        // initialAction is kept only for agent chats. Closed actions keep the order of
        // SozvClosedChatAction.ALL and drop unknown names, with all of them used when none are
        // given. openProfile holds only for direct chats, and a routeNavigator lacking an id or
        // URL template is dropped.
        val snapshot = NativeDirectChatScreenSnapshot(
            chatId = args.chatId.trim(),
            chatKind = resolvedKind,
            currentUserId = args.currentUserId,
            currentUserAvatarUrl = args.currentUserAvatarUrl
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            contactUserId = args.contactUserId,
            contactName = args.contactName
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: args.agent?.name
                ?: if (resolvedKind == "group") "Group" else "Chat",
            contactUsername = args.contactUsername
                ?.trim()
                ?.trimStart('@')
                ?.takeIf { it.isNotEmpty() },
            contactAvatarUrl = args.contactAvatarUrl
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            contextLabel = args.contextLabel
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            contactIsOnline = args.contactIsOnline == true,
            groupId = args.groupId ?: 0L,
            groupMemberCount = args.groupMemberCount,
            apiBaseUrl = args.apiBaseUrl
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: "https://api.chat-service.example",
            socketUrl = args.socketUrl
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: "https://ws.chat-service.example",
            locale = args.locale
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            callsEnabled = args.callsEnabled != false && args.agent == null,
            chatAudioTranscriptionEnabled = args.chatAudioTranscriptionEnabled == true,
            chatTranscriptionProvider = args.chatTranscriptionProvider
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            isDarkTheme = isDarkTheme,
            themeMode = normalizedThemeMode,
            roomToken = args.roomToken
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            participantToken = args.participantToken
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            reactionsEnabled = args.reactionsEnabled != false,
            pinsEnabled = args.pinsEnabled != false,
            secureTasksEnabled = args.secureTasksEnabled != false,
            // Defaults to true when the field is omitted; only an explicit
            // `false` disables.
            messageActionsEnabled = args.messageActionsEnabled != false,
            liquidGlass = args.liquidGlass != false,
            agent = args.agent,
            initialAction = if (args.initialAction != null && args.agent != null) args.initialAction else null,
            closed = args.closed == true,
            closedActions = args.closedActions
                ?.map { it.trim().lowercase(Locale.ROOT) }
                ?.let { given -> SozvClosedChatAction.ALL.filter { it in given } }
                ?: SozvClosedChatAction.ALL,
            previousMessages = (args.previousMessages ?: emptyList())
                .filter { it.text.isNotBlank() },
            previousChatId = args.previousChatId
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            peerMenuHiddenItems = args.peerMenuHiddenItems
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() }
                .toList(),
            openProfile = args.openProfile && resolvedKind == "direct",
            routeNavigator = args.routeNavigator?.takeIf { app ->
                app.id.isNotBlank() && !app.urlTemplate.isNullOrBlank()
            },
        ).let { i ->
            // Merge inbound `closed` with the durable per-chat record and
            // with any rating/complaint already recorded in this session.
            synchronized(lock) {
                // An inline rating in the range 1..5 is remembered for the
                // chat right away.
                val inlineRating = args.closedRating?.takeIf { it in 1..5 }
                // A value outside 1..5, such as 0 or 6, is ignored, and the rating stored by
                // markRated or an earlier show is used instead.
                if (inlineRating != null) {
                    ratedByChat[i.chatId] = inlineRating
                }
                // Only true adds an entry; an inbound false never removes a complaint recorded
                // before.
                if (args.closedComplained == true) {
                    complainedChats.add(i.chatId)
                }
                // closed is ORed with the SozvClosedChats record, so a chat found closed there
                // stays closed even when the args say otherwise.
                i.copy(
                    closed = i.closed || SozvClosedChats.isClosed(i.chatId, args.roomToken),
                    closedRating = inlineRating ?: ratedByChat[i.chatId],
                    closedComplained = args.closedComplained == true || complainedChats.contains(i.chatId),
                )
            }
        }
        // Replaces any previous chat directly; listeners get only the new snapshot, not a null for
        // the old one.
        synchronized(lock) {
            currentState = snapshot
        }
        Log.i(TAG, "show chatId=${snapshot.chatId} kind=${snapshot.chatKind} currentUser=${snapshot.currentUserId} contact=${snapshot.contactUserId} group=${snapshot.groupId}")
        // Called after the lock is released, so a listener may call back into this store.
        notifyListeners(snapshot)
        return snapshot
    }

    /**
     * Trimmed and empty avatar values become null, which clears the avatar. It notifies even when
     * the value is unchanged.
     */
    fun updateContactAvatarUrl(chatId: String, avatarUrl: String?): NativeDirectChatScreenSnapshot? {
        val normalizedChatId = chatId.trim()
        val nextAvatarUrl = avatarUrl
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        return synchronized(lock) {
            val snapshot = currentState ?: return@synchronized null
            // An empty chat id matches whatever chat is mounted.
            if (normalizedChatId.isNotEmpty() && snapshot.chatId != normalizedChatId) {
                return@synchronized null
            }
            snapshot.copy(
                contactAvatarUrl = nextAvatarUrl,
            ).also { currentState = it }
        }?.also(::notifyListeners)
    }

    /**
     * Applies a calls-enabled flag to the currently mounted chat screen.
     * Returns the updated snapshot, or null when the target chat is not
     * currently mounted or nothing changed.
     */
    fun updateCallsEnabled(chatId: String, enabled: Boolean): NativeDirectChatScreenSnapshot? {
        val normalizedChatId = chatId.trim()
        return synchronized(lock) {
            val snapshot = currentState ?: return@synchronized null
            if (normalizedChatId.isNotEmpty() && snapshot.chatId != normalizedChatId) {
                return@synchronized null
            }
            // An unchanged flag returns null and notifies no one.
            if (snapshot.callsEnabled == enabled) {
                return@synchronized null
            }
            // Calls are never enabled for agent chats.
            if (enabled && snapshot.agent != null) {
                return@synchronized null
            }
            snapshot.copy(callsEnabled = enabled).also { currentState = it }
        }?.also { snapshot ->
            Log.i(TAG, "callsEnabled chatId=${snapshot.chatId} enabled=$enabled")
            notifyListeners(snapshot)
        }
    }

    /**
     * Flips the native snapshot into the closed state. Returns the new
     * snapshot, or null when no matching chat is mounted or it is already
     * closed.
     */
    fun markClosed(chatId: String): NativeDirectChatScreenSnapshot? {
        val normalizedChatId = chatId.trim()
        // Recorded before the mount check, so the closure is kept even when this chat is not
        // mounted or is already closed.
        SozvClosedChats.remember(normalizedChatId)
        val snapshot = synchronized(lock) {
            val current = currentState ?: return@synchronized null
            // No wildcard here: an empty id matches only a mounted chat whose id is also empty.
            if (current.chatId != normalizedChatId || current.closed) {
                return@synchronized null
            }
            current.copy(closed = true).also { currentState = it }
        } ?: return null
        Log.i(TAG, "closed chatId=${snapshot.chatId}")
        notifyListeners(snapshot)
        return snapshot
    }

    fun markRated(chatId: String, rating: Int): NativeDirectChatScreenSnapshot? {
        val normalizedChatId = chatId.trim()
        val snapshot = synchronized(lock) {
            // Stored before the mount check and without the 1..5 check that show applies, so a
            // later show reports this exact value.
            ratedByChat[normalizedChatId] = rating
            val current = currentState ?: return@synchronized null
            // Repeating the same rating returns null and notifies no one.
            if (current.chatId != normalizedChatId || current.closedRating == rating) {
                return@synchronized null
            }
            current.copy(closedRating = rating).also { currentState = it }
        } ?: return null
        Log.i(TAG, "rated chatId=${snapshot.chatId} rating=$rating")
        notifyListeners(snapshot)
        return snapshot
    }

    fun markComplained(chatId: String): NativeDirectChatScreenSnapshot? {
        val normalizedChatId = chatId.trim()
        val snapshot = synchronized(lock) {
            // Recorded whether or not the chat is mounted, so a later show reports the complaint.
            complainedChats.add(normalizedChatId)
            val current = currentState ?: return@synchronized null
            if (current.chatId != normalizedChatId || current.closedComplained) {
                return@synchronized null
            }
            current.copy(closedComplained = true).also { currentState = it }
        } ?: return null
        Log.i(TAG, "complained chatId=${snapshot.chatId}")
        notifyListeners(snapshot)
        return snapshot
    }

    /**
     * Clears the action without notifying listeners, so listeners still hold a snapshot that shows
     * the old action.
     */
    fun consumeInitialAction(chatId: String): SozvChatInitialAction? {
        // Returns the pending action and clears it from the store so it is
        // handed out only once.
        return synchronized(lock) {
            val snapshot = currentState ?: return@synchronized null
            if (snapshot.chatId != chatId.trim()) return@synchronized null
            val action = snapshot.initialAction ?: return@synchronized null
            // After this, pendingInitialAction for the chat returns null.
            currentState = snapshot.copy(initialAction = null)
            action
        }
    }

    /**
     * One-shot consumer for the open-profile flag. Returns true at most once
     * per `show()` and clears the flag. Mirror of consumeInitialAction.
     */
    fun consumeOpenProfile(chatId: String): Boolean {
        // Like consumeInitialAction, it changes state without notifying listeners.
        return synchronized(lock) {
            val snapshot = currentState ?: return@synchronized false
            if (snapshot.chatId != chatId.trim()) return@synchronized false
            if (!snapshot.openProfile) return@synchronized false
            currentState = snapshot.copy(openProfile = false)
            true
        }
    }

    /**
     * Reads without clearing, so a later consumeInitialAction still returns the same action.
     */
    fun pendingInitialAction(chatId: String): SozvChatInitialAction? {
        // Non-consuming variant of consumeInitialAction.
        return synchronized(lock) {
            val snapshot = currentState ?: return@synchronized null
            if (snapshot.chatId != chatId.trim()) return@synchronized null
            snapshot.initialAction
        }
    }

    /**
     * An empty or blank id hides any mounted chat. The stored ratings and complaints stay.
     */
    fun hide(chatId: String): Boolean {
        val normalizedChatId = chatId.trim()
        val removed = synchronized(lock) {
            val snapshot = currentState ?: return@synchronized false
            if (normalizedChatId.isNotEmpty() && snapshot.chatId != normalizedChatId) {
                return@synchronized false
            }
            currentState = null
            true
        }
        if (removed) {
            Log.i(TAG, "hide chatId=$normalizedChatId")
            // Null tells listeners that no chat is mounted any more.
            notifyListeners(null)
        }
        return removed
    }

    /**
     * May return null; the snapshot returned is the stored instance at the time of the call.
     */
    fun current(): NativeDirectChatScreenSnapshot? = synchronized(lock) {
        currentState
    }

    fun current(chatId: String?): NativeDirectChatScreenSnapshot? {
        // A null or blank id becomes empty and matches whatever chat is mounted.
        val normalizedChatId = chatId?.trim().orEmpty()
        return synchronized(lock) {
            val snapshot = currentState ?: return@synchronized null
            if (normalizedChatId.isNotEmpty() && snapshot.chatId != normalizedChatId) {
                return@synchronized null
            }
            snapshot
        }
    }

    /**
     * The new listener gets the current state right away, which may be null, as well as every
     * later change.
     */
    fun addListener(listener: (NativeDirectChatScreenSnapshot?) -> Unit) {
        val snapshot = synchronized(lock) {
            listeners.add(listener)
            currentState
        }
        // Called outside the lock, on the thread of the caller.
        listener(snapshot)
    }

    /**
     * Removal matches by equality, so the same lambda instance that was added must be passed.
     */
    fun removeListener(listener: (NativeDirectChatScreenSnapshot?) -> Unit) {
        synchronized(lock) {
            listeners.remove(listener)
        }
    }

    private fun notifyListeners(snapshot: NativeDirectChatScreenSnapshot?) {
        // A copy taken under the lock lets listeners add or remove listeners while it is walked. A
        // throw from one listener is logged and the rest are still called.
        val snapshotListeners = synchronized(lock) {
            listeners.toList()
        }
        snapshotListeners.forEach { listener ->
            runCatching { listener(snapshot) }
                .onFailure { error -> Log.w(TAG, "listener failed", error) }
        }
    }
}
