/*
 * Builds and posts Android messaging-style notifications, one per conversation, plus a group
 * summary over all of them. An in-process map of threads, keyed by conversation id and guarded by
 * one lock, holds recent messages, historic context, an unread count and the last spec and
 * channel. build and post add incoming messages, the two replied methods and replyFailed re-render
 * silently, and cancel and cancelAll drop threads and then refresh or remove the summary. When the
 * process holds no thread for a conversation, restore rebuilds one from its notification still in
 * the shade (API 23+). render turns a thread snapshot into a notification with avatars, a
 * placeholder line for unread messages outside the visible window, and localized actions.
 */
package one.sozv.chatkit

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.LocusIdCompat
import androidx.core.graphics.drawable.IconCompat
import one.sozv.chatkit.call.NativeCallL10n

object SozvMessageNotification {
    const val REPLY_KEY = "sozv_message_reply"
    /**
     * Every conversation notification shares this id and is told apart only by its tag, so
     * posting, cancelling and the shade lookups in restore and activeConversationTags all pass
     * both.
     */
    const val NOTIFICATION_ID = 5293029
    const val SUMMARY_ID = 5293030

    /**
     * render shows only this many of the newest messages; unread messages from others that fall
     * outside this window are counted into the placeholder line.
     */
    const val VISIBLE_MESSAGES = 3

    // Messages kept per conversation; older ones are dropped.
    private const val KEEP_MESSAGES = 8

    const val DEFAULT_GROUP = "one.sozv.chatkit.messages"
    /**
     * activeConversationTags recognises conversation notifications by this prefix, so the two must
     * stay in step.
     */
    fun tag(conversationId: String) = "sozv_msg:$conversationId"

    /**
     * restore treats a message whose person has this key, or has no person at all, as the user's
     * own.
     */
    private const val SELF_KEY = "sozv:self"
    /**
     * Marks the person of the placeholder line so restore can skip that line.
     */
    private const val MORE_KEY = "sozv:more"

    // Moving placeholder: must never persist as a real transcript message.
    private val MORE_LINE = Regex(
        """^(Ещё \d+ сообщ|\d+ more messages?${'$'}|\d+ mensajes? más${'$'}|კიდევ \d+ შეტყობინება${'$'})"""
    )

    /**
     * isOwn marks the user's own lines: they never raise the unread count and render as the self
     * person.
     */
    data class Message @JvmOverloads constructor(
        val author: String,
        val text: String,
        val timeMs: Long = System.currentTimeMillis(),
        val authorAvatar: Bitmap? = null,
        val isOwn: Boolean = false
    )

    /**
     * Everything render needs for one conversation; the last spec is stored on the thread so
     * replies, cancel and the summary can reuse it.
     */
    data class Spec @JvmOverloads constructor(
        val conversationId: String,
        val title: String,
        val message: Message,
        val isGroup: Boolean = false,
        val avatar: Bitmap? = null,
        val accentColor: Int? = null,
        val locale: String? = null,
        val smallIcon: Int,
        val contentIntent: PendingIntent,
        val replyIntent: PendingIntent? = null,
        val deleteIntent: PendingIntent? = null,
        val color: Int? = null,
        val groupKey: String = DEFAULT_GROUP,
        val silent: Boolean = false,
        val extraActions: List<NotificationCompat.Action> = emptyList(),
        val shortcutId: String? = null,
        val subText: String? = null,
        val conversationTitle: String? = null,
        val history: List<Message> = emptyList(),
        val timeoutAfterMs: Long? = null
    )

    // Per-conversation accumulation; each message carries its own author.
    private class Thread(
        val messages: ArrayList<Message> = ArrayList(),
        // Earlier messages from the spec, shown as historic context.
        val history: ArrayList<Message> = ArrayList(),
        var unread: Int = 0,
        var spec: Spec? = null,
        var channelId: String? = null
    )

    /**
     * Iteration order is recency order, because build removes and re-inserts the entry;
     * buildSummary and cancel read it reversed so the newest thread comes first. The two replied
     * methods and replyFailed do not move their entry.
     */
    private val threads = LinkedHashMap<String, Thread>()
    /**
     * Guards the map and every Thread's lists, counters and fields; render copies what it needs
     * under this lock and then builds the notification outside it.
     */
    private val lock = Any()

    /**
     * The thread is found, or restored from the shade, and updated under the lock, while render
     * works afterwards on a snapshot, so slow bitmap work never holds the lock.
     */
    fun build(context: Context, channelId: String, spec: Spec): Notification {
        val thread = synchronized(lock) {
            val found = threads[spec.conversationId]
                ?: restore(context, spec).also { threads[spec.conversationId] = it }
            // History is seeded only into a thread that has neither messages nor history, so later
            // pushes do not add it again and a thread restored with messages skips it.
            if (found.messages.isEmpty() && found.history.isEmpty()) seedHistory(found, spec)
            appendMessage(found, spec.message)
            found.spec = spec
            found.channelId = channelId
            // LinkedHashMap keeps an existing key in its old position on put, so the entry is
            // removed first to move it to the end.
            threads.remove(spec.conversationId)
            threads[spec.conversationId] = found // most recently touched last
            found
        }
        return render(context, channelId, spec, thread)
    }

    /**
     * Returns false before building when notifications are disabled, so in that case the thread is
     * not updated at all.
     */
    fun post(context: Context, channelId: String, spec: Spec): Boolean {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return false
        val notification = build(context, channelId, spec)
        // A failure in notify or postSummary returns false, but build has already appended the
        // message, so the thread keeps it either way.
        return try {
            manager.notify(tag(spec.conversationId), NOTIFICATION_ID, notification)
            postSummary(context, channelId, spec)
            true
        } catch (_: Throwable) {
            false
        }
    }

    // Appends a reply typed in the shade to a thread this process already holds.
    fun replied(context: Context, conversationId: String, text: String): Boolean {
        // Returns false without notifying when this process holds no thread, spec or channel for
        // the conversation.
        val (thread, replySpec, channelId) = synchronized(lock) {
            val found = threads[conversationId] ?: return false
            val current = found.spec ?: return false
            val foundChannel = found.channelId ?: return false
            appendMessage(found, Message(you(current.locale), text, isOwn = true))
            // The user has answered, so the unread count resets and render shows no placeholder
            // line.
            found.unread = 0
            // The silent copy is used only for this render; the stored spec keeps its earlier
            // silent flag.
            Triple(found, current.copy(silent = true), foundChannel)
        }
        return try {
            NotificationManagerCompat.from(context).notify(
                tag(conversationId), NOTIFICATION_ID,
                render(context, channelId, replySpec, thread)
            )
            true
        } catch (_: Throwable) {
            false
        }
    }

    // Adds the user's own reply to the conversation and re-renders it silently,
    // rebuilding the thread from the shade when this process holds none.
    fun replied(context: Context, channelId: String, spec: Spec): Boolean {
        // A blank author falls back to the localized word for "you"; the message is always marked
        // as own, so it does not add to unread.
        val own = spec.message.copy(
            author = spec.message.author.ifBlank { you(spec.locale) },
            isOwn = true
        )
        // History is emptied because a reply must never seed earlier context into the thread.
        val replySpec = spec.copy(message = own, silent = true, history = emptyList())
        val thread = synchronized(lock) {
            val found = threads[spec.conversationId]
                ?: restore(context, replySpec).also { threads[spec.conversationId] = it }
            appendMessage(found, own)
            found.unread = 0
            // The stored spec drops subText and the timeout, so later summaries and re-renders do
            // not carry them, while this render still uses replySpec with both.
            found.spec = replySpec.copy(subText = null, timeoutAfterMs = null)
            found.channelId = channelId
            found
        }
        return try {
            NotificationManagerCompat.from(context).notify(
                tag(spec.conversationId), NOTIFICATION_ID,
                render(context, channelId, replySpec, thread)
            )
            true
        } catch (_: Throwable) {
            false
        }
    }

    // Re-renders the conversation silently after a failed send; the spec's
    // message is only added when the thread has no messages yet.
    fun replyFailed(context: Context, channelId: String, spec: Spec): Boolean {
        // Only adds the message when the thread is empty (for example when restore found nothing
        // in the shade), so a failed send never duplicates a line; the unread count is left
        // unchanged.
        val silent = spec.copy(silent = true, history = emptyList(), timeoutAfterMs = null)
        val thread = synchronized(lock) {
            val found = threads[spec.conversationId]
                ?: restore(context, silent).also { threads[spec.conversationId] = it }
            if (found.messages.isEmpty()) appendMessage(found, spec.message)
            found.spec = silent.copy(subText = null)
            found.channelId = channelId
            found
        }
        return try {
            NotificationManagerCompat.from(context).notify(
                tag(spec.conversationId), NOTIFICATION_ID,
                render(context, channelId, silent, thread)
            )
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Removes the thread, snapshots the remaining specs under the lock, then cancels this
     * conversation's notification and either cancels the summary or re-posts it silently from the
     * newest surviving conversation.
     */
    fun cancel(context: Context, conversationId: String) {
        val manager = NotificationManagerCompat.from(context)
        val remaining = synchronized(lock) {
            threads.remove(conversationId)
            threads.values.mapNotNull { it.spec }
        }
        try { manager.cancel(tag(conversationId), NOTIFICATION_ID) } catch (_: Throwable) {}
        // This tag is subtracted because the shade can still list the notification that was just
        // cancelled.
        val surviving = activeConversationTags(context) - tag(conversationId)
        if (surviving.isEmpty()) {
            try { manager.cancel(SUMMARY_ID) } catch (_: Throwable) {}
            return
        }
        // Reversed so the newest thread whose notification is still in the shade supplies the
        // summary's spec.
        val remainingSpec = remaining.asReversed()
            .firstOrNull { surviving.contains(tag(it.conversationId)) }
        val remainingChannel = remainingSpec?.let {
            // The lock was released in between, so the thread may already be gone; a null channel
            // then cancels the summary instead.
            synchronized(lock) { threads[it.conversationId]?.channelId }
        }
        if (remainingSpec == null || remainingChannel == null) {
            try { manager.cancel(SUMMARY_ID) } catch (_: Throwable) {}
            return
        }
        try {
            manager.notify(
                SUMMARY_ID,
                buildSummary(context, remainingChannel, remainingSpec.copy(silent = true))
            )
        } catch (_: Throwable) {}
    }

    fun cancelAll(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        // Active tags from the shade also cover conversations this process's
        // map doesn't know about.
        val ours = synchronized(lock) {
            // The map's keys are collected and the map is cleared in one locked step; toSet below
            // removes tags found both here and in the shade.
            threads.keys.map(::tag).also { threads.clear() }
        } + activeConversationTags(context)
        ours.toSet().forEach {
            try { manager.cancel(it, NOTIFICATION_ID) } catch (_: Throwable) {}
        }
        try { manager.cancel(SUMMARY_ID) } catch (_: Throwable) {}
    }

    /**
     * Group summary listing the latest line of each conversation still in the
     * shade; silent so its updates never re-alert.
     */
    fun buildSummary(context: Context, channelId: String, spec: Spec): Notification {
        // Drop threads whose notification is no longer in the shade.
        val active = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // On API 23+ the shade's tags are joined by this spec's own tag, which the shade may
            // not list yet right after posting; below that no pruning happens.
            activeConversationTags(context) + tag(spec.conversationId) else null
        val entries = synchronized(lock) {
            // This removes the dismissed conversations from the map itself, so building a summary
            // also forgets those threads.
            active?.let { keep -> threads.entries.removeAll { tag(it.key) !in keep } }
            // Threads with no stored spec or no messages yet produce no line and add nothing to
            // the total.
            threads.values.mapNotNull { thread ->
                val threadSpec = thread.spec ?: return@mapNotNull null
                val last = thread.messages.lastOrNull() ?: return@mapNotNull null
                Triple(threadSpec, last, thread.unread)
            }
        }
        // Sums unread across threads with a floor of 1: unread counts 2, 0 and 3 give "5 new
        // messages", and all zero gives "1 new message".
        val total = entries.sumOf { it.third }.coerceAtLeast(1)
        val title = newMessages(total, spec.locale)
        val style = NotificationCompat.InboxStyle()
            .setBigContentTitle(title)
        // One line for each of the five newest threads; in group chats the author is added unless
        // the line is the user's own.
        entries.asReversed().take(5).forEach { (threadSpec, msg, _) ->
            val who = if (threadSpec.isGroup && !msg.isOwn) "${threadSpec.title} · ${msg.author}"
                else threadSpec.title
            style.addLine("$who: ${msg.text}")
        }
        // Conversation titles, newest first and without repeats, joined with commas for the
        // summary text.
        val chats = entries.asReversed().map { it.first.title }.distinct().joinToString(", ")
        style.setSummaryText(chats)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(spec.smallIcon)
            .setContentTitle(title)
            .setContentText(chats)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(spec.groupKey)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setAutoCancel(true)
            .setContentIntent(spec.contentIntent)
        spec.color?.let { builder.setColor(it) }
        return builder.build()
    }

    /**
     * Exceptions are not caught here, so a failure reaches post's catch and post returns false
     * even though the conversation notification was already sent.
     */
    private fun postSummary(context: Context, channelId: String, spec: Spec) {
        NotificationManagerCompat.from(context)
            .notify(SUMMARY_ID, buildSummary(context, channelId, spec))
    }

    /**
     * Sorts history by time, drops a trailing entry matching the incoming message's text and
     * ownership, and keeps the newest KEEP_MESSAGES - 1. For example, 10 entries whose last one
     * repeats the push leave 9, of which the last 7 are kept.
     */
    private fun seedHistory(thread: Thread, spec: Spec) {
        if (spec.history.isEmpty()) return
        val sorted = spec.history.sortedBy { it.timeMs }.toMutableList()
        // The push carries the fresh unread too — its trailing copy must not
        // persist as both history and the incoming line.
        sorted.lastOrNull()?.let { last ->
            if (last.text == spec.message.text && last.isOwn == spec.message.isOwn) {
                sorted.removeAt(sorted.lastIndex)
            }
        }
        sorted.takeLast(KEEP_MESSAGES - 1).forEach { thread.history.add(it) }
    }

    /**
     * Trims the oldest messages beyond KEEP_MESSAGES but never lowers unread, so unread can exceed
     * the messages held; render shows that gap in its placeholder line.
     */
    private fun appendMessage(thread: Thread, message: Message) {
        thread.messages.add(message)
        if (!message.isOwn) thread.unread += 1
        while (thread.messages.size > KEEP_MESSAGES) {
            thread.messages.removeAt(0)
        }
    }

    private fun render(
        context: Context,
        channelId: String,
        spec: Spec,
        thread: Thread
    ): Notification {
        // Every avatar is drawn at 64dp converted to pixels.
        val avatarSizePx = dp(context, 64f)
        // Without an avatar, the title's initials are drawn on the accent colour or on a colour
        // derived from the title.
        val largeIcon = spec.avatar?.let { circle(it, avatarSizePx) }
            ?: initialsAvatar(spec.title, spec.accentColor ?: colorFor(spec.title), avatarSizePx)

        val (all, history, unread) = synchronized(lock) {
            Triple(thread.messages.toList(), thread.history.toList(), thread.unread)
        }
        // Example: unread 5 with the last three lines holding two from others gives hidden 3,
        // shown as "3 more messages"; own lines in the window do not reduce the count.
        val visible = all.takeLast(VISIBLE_MESSAGES)
        val hiddenInChat = visible.count { !it.isOwn }
        val hidden = (unread - hiddenInChat).coerceAtLeast(0)

        val selfPerson = Person.Builder()
            .setName(you(spec.locale))
            .setKey(SELF_KEY)
            .build()

        // Own messages get a null person from personOf and fall back to this self person.
        val style = NotificationCompat.MessagingStyle(selfPerson)
        val conversationTitle = spec.conversationTitle?.trim()?.takeIf { it.isNotEmpty() }
        // Group chats always get a title, falling back to the spec title; one-to-one chats get one
        // only when conversationTitle is non-blank.
        if (spec.isGroup) {
            style.setConversationTitle(conversationTitle ?: spec.title)
            style.setGroupConversation(true)
        } else if (conversationTitle != null) {
            style.setConversationTitle(conversationTitle)
        }

        // Per-render cache, so each author name yields one Person instance across history,
        // placeholder and visible lines.
        val persons = HashMap<String, Person>()
        history.forEach { note ->
            val person = personOf(persons, spec, largeIcon, avatarSizePx, note)
            style.addHistoricMessage(
                NotificationCompat.MessagingStyle.Message(note.text, note.timeMs, person ?: selfPerson)
            )
        }
        // Placeholder line for unread messages beyond the visible window,
        // placed just before the oldest visible message.
        if (hidden > 0) {
            // The placeholder is timestamped 1 ms before the oldest visible line so it sorts just
            // ahead of it; with no visible lines the spec message's time is used.
            val overflow = visible.firstOrNull()
            val time = (overflow ?: spec.message).timeMs
            // In one-to-one chats the placeholder is attributed to the first visible sender other
            // than the user, so it matches that sender's lines; in groups, or when no such sender
            // exists, it gets a MORE_KEY person named after the title.
            val anchor = visible.firstOrNull { !spec.isGroup && !it.isOwn }
            val morePerson = anchor?.let {
                personOf(persons, spec, largeIcon, avatarSizePx, it)
            } ?: Person.Builder()
                .setName(spec.title)
                .setKey(MORE_KEY)
                .setIcon(IconCompat.createWithBitmap(largeIcon))
                .build()
            style.addMessage(
                NotificationCompat.MessagingStyle.Message(
                    moreMessages(hidden, spec.locale),
                    time - 1,
                    morePerson
                )
            )
        }
        visible.forEach { msg ->
            val msgPerson = personOf(persons, spec, largeIcon, avatarSizePx, msg)
            style.addMessage(
                NotificationCompat.MessagingStyle.Message(
                    msg.text,
                    msg.timeMs,
                    msgPerson ?: selfPerson
                )
            )
        }

        // Collapsed one-line shade shows the hidden count when the window is full.
        val collapseText = if (hidden > 0 && visible.size == VISIBLE_MESSAGES) {
            moreMessages(hidden, spec.locale)
        } else {
            (visible.lastOrNull() ?: spec.message).text
        }

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(spec.smallIcon)
            .setContentTitle(conversationTitle ?: spec.title)
            .setContentText(collapseText)
            .setLargeIcon(largeIcon)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setWhen((visible.lastOrNull() ?: spec.message).timeMs)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setNumber(unread)
            .setGroup(spec.groupKey)
            .setContentIntent(spec.contentIntent)

        spec.deleteIntent?.let { builder.setDeleteIntent(it) }
        spec.color?.let { builder.setColor(it) }
        // A silent spec neither sounds nor alerts again when the notification is updated.
        if (spec.silent) {
            builder.setSilent(true).setOnlyAlertOnce(true)
        }
        spec.subText?.trim()?.takeIf { it.isNotEmpty() }?.let { builder.setSubText(it) }
        // Only positive timeouts are applied; null or non-positive values leave the notification
        // without one.
        spec.timeoutAfterMs?.takeIf { it > 0L }?.let { builder.setTimeoutAfter(it) }
        // A non-blank shortcut id is used both as the shortcut and as the locus id.
        spec.shortcutId?.trim()?.takeIf { it.isNotEmpty() }?.let {
            builder.setShortcutId(it).setLocusId(LocusIdCompat(it))
        }

        // The reply action exists only with a replyIntent; the typed text arrives under REPLY_KEY,
        // and since the action shows no UI, replied must re-render the notification.
        spec.replyIntent?.let { replyIntent ->
            val remoteInput = RemoteInput.Builder(REPLY_KEY)
                .setLabel(t("message", spec.locale))
                .build()
            builder.addAction(
                NotificationCompat.Action.Builder(
                    IconCompat.createWithResource(context, R.drawable.ic_native_reply),
                    t("reply", spec.locale),
                    replyIntent
                )
                    .addRemoteInput(remoteInput)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false)
                    .setAllowGeneratedReplies(true)
                    .build()
            )
        }
        // Extra actions sit between the reply and open actions.
        spec.extraActions.forEach(builder::addAction)
        builder.addAction(
            NotificationCompat.Action.Builder(
                IconCompat.createWithResource(context, R.drawable.ic_native_chat),
                t("open", spec.locale),
                spec.contentIntent
            ).setShowsUserInterface(true).build()
        )
        return builder.build()
    }

    /**
     * Own messages return null so callers fall back to the self person. Persons are cached by
     * author name, so two authors with the same name share one Person. In one-to-one chats every
     * sender is named after the title and uses the large icon.
     */
    private fun personOf(
        persons: HashMap<String, Person>,
        spec: Spec,
        largeIcon: Bitmap,
        avatarSizePx: Int,
        msg: Message
    ): Person? {
        if (msg.isOwn) return null // treated as self
        return persons.getOrPut(msg.author) {
            val icon = if (spec.isGroup) {
                msg.authorAvatar?.let { circle(it, avatarSizePx) }
                    ?: initialsAvatar(msg.author, colorFor(msg.author), avatarSizePx)
            } else {
                largeIcon
            }
            Person.Builder()
                .setName(if (spec.isGroup) msg.author else spec.title)
                .setKey("sozv:${spec.conversationId}:${msg.author}")
                .setIcon(IconCompat.createWithBitmap(icon))
                .build()
        }
    }

    // Rebuilds a thread from this conversation's own notification still in the
    // shade, skipping the overflow placeholder line.
    private fun restore(context: Context, spec: Spec): Thread {
        val thread = Thread()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val manager = context.getSystemService(NotificationManager::class.java)
            val active = manager?.let {
                runCatching { it.activeNotifications }.getOrNull()
            }
            active?.firstOrNull { it.tag == tag(spec.conversationId) && it.id == NOTIFICATION_ID }
                ?.let { live ->
                    val ours = live.notification
                    val style = NotificationCompat.MessagingStyle
                        .extractMessagingStyleFromNotification(ours) ?: return thread
                    style.messages.forEach { m ->
                        val msgPerson = m.person
                        val text = m.text?.toString() ?: return@forEach
                        if (msgPerson?.key == MORE_KEY || MORE_LINE.containsMatchIn(text)) {
                            return@forEach
                        }
                        val fromSelf = msgPerson == null || msgPerson.key == SELF_KEY
                        thread.messages.add(
                            Message(
                                author = msgPerson?.name?.toString() ?: spec.title,
                                text = text,
                                timeMs = m.timestamp,
                                isOwn = fromSelf
                            )
                        )
                    }
                    // Unread is at least the number of others' messages restored.
                    val shown = ours.number
                    val inWindow = thread.messages.count { !it.isOwn }
                    thread.unread = shown.coerceAtLeast(inWindow)
                }
        }
        return thread
    }

    // Tags of this kit's conversation notifications currently in the shade.
    private fun activeConversationTags(context: Context): Set<String> {
        // Returns an empty set before API 23 and whenever the manager or its active list cannot be
        // read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return emptySet()
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return emptySet()
        val active = runCatching { manager.activeNotifications }.getOrNull()
            ?: return emptySet()
        return active.mapNotNull { notification ->
            notification.tag?.takeIf {
                notification.id == NOTIFICATION_ID && it.startsWith("sozv_msg:")
            }
        }.toSet()
    }

    // Built-in strings per language; unknown keys fall back to English, then
    // to the key itself.
    private val ru = mapOf(
        "reply" to "Ответить", "open" to "Открыть",
        "message" to "Сообщение", "you" to "Вы"
    )
    private val en = mapOf(
        "reply" to "Reply", "open" to "Open",
        "message" to "Message", "you" to "You"
    )
    private val es = mapOf(
        "reply" to "Responder", "open" to "Abrir",
        "message" to "Mensaje", "you" to "Tú"
    )
    private val ka = mapOf(
        "reply" to "პასუხი", "open" to "გახსნა",
        "message" to "შეტყობინება", "you" to "თქვენ"
    )

    /**
     * Looks the key up in the language's table, then in English, then returns the key itself.
     */
    internal fun t(key: String, locale: String?): String {
        val lang = NativeCallL10n.resolve(locale)
        val table = when (lang) {
            "ru" -> ru; "es" -> es; "ka" -> ka; else -> en
        }
        return table[key] ?: en[key] ?: key
    }

    private fun you(locale: String?) = t("you", locale)

    /**
     * Russian picks the noun form through ruMessages, Georgian uses one form for any count, and
     * Spanish and English switch to the singular only at exactly 1.
     */
    internal fun moreMessages(count: Int, locale: String?): String {
        val lang = NativeCallL10n.resolve(locale)
        return when (lang) {
            "ru" -> "Ещё $count ${ruMessages(count)}"
            "ka" -> "კიდევ $count შეტყობინება"
            "es" -> if (count == 1) "1 mensaje más" else "$count mensajes más"
            else -> if (count == 1) "1 more message" else "$count more messages"
        }
    }

    // Plural-aware "N new messages" title for the group summary.
    internal fun newMessages(count: Int, locale: String?): String {
        // In Russian the adjective is singular when the count ends in 1 but not 11: 21 takes the
        // singular form, 11 the plural.
        val lang = NativeCallL10n.resolve(locale)
        return when (lang) {
            "ru" -> {
                val adjective = if (count % 10 == 1 && count % 100 != 11) {
                    "новое"
                } else {
                    "новых"
                }
                "$count $adjective ${ruMessages(count)}"
            }
            "ka" -> "$count ახალი შეტყობინება"
            "es" -> if (count == 1) "1 mensaje nuevo" else "$count mensajes nuevos"
            else -> if (count == 1) "1 new message" else "$count new messages"
        }
    }

    /**
     * Example: 1 and 21 give the singular form; 2, 3, 4 and 22 the paucal form; 5 through 20, and
     * 11 through 14, the genitive plural.
     */
    private fun ruMessages(count: Int): String {
        val mod10 = count % 10
        val mod100 = count % 100
        return when {
            mod10 == 1 && mod100 != 11 -> "сообщение"
            mod10 in 2..4 && (mod100 !in 12..14) -> "сообщения"
            else -> "сообщений"
        }
    }

    internal fun colorFor(name: String): Int {
        // The remainder of the hash lies between -5 and 5, so abs always gives a valid index; the
        // same trimmed name always maps to the same colour.
        val index = Math.abs(name.trim().hashCode() % PALETTE.size)
        return PALETTE[index]
    }

    /**
     * Centre-crops the source to a square, scales it to size and paints it through a shader as a
     * disc; pixels outside the circle stay transparent.
     */
    private fun circle(source: Bitmap, size: Int): Bitmap {
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val dim = minOf(source.width, source.height)
        val cropped = Bitmap.createBitmap(
            source, (source.width - dim) / 2, (source.height - dim) / 2, dim, dim
        )
        val scaled = Bitmap.createScaledBitmap(cropped, size, size, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return result
    }

    private fun initialsAvatar(name: String, color: Int, size: Int): Bitmap {
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val radius = size / 2f
        val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        canvas.drawCircle(radius, radius, radius, background)

        val text = initials(name)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Backgrounds with a luminance above 0.6 get dark text, all others get white.
            this.color = if (luminance(color) > 0.6) Color.parseColor("#1B1F27") else Color.WHITE
            // The text height is 38% of the avatar size.
            textSize = size * 0.38f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        // Centre the glyphs vertically on the disc.
        val baseline = radius - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(text, radius, baseline, paint)
        return result
    }

    internal fun initials(name: String): String {
        val words = name.split(Regex("[\\s·\\-]+"))
            .filter { it.isNotBlank() }
        // Skip leading non-letter glyphs such as `@` or `#` in handles.
        val raw = words.take(2).mapNotNull { word ->
            word.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()
        }.joinToString("")
        if (raw.isEmpty()) return "?"
        return raw
    }

    private fun luminance(color: Int): Double {
        // Weighted sum of the RGB channels scaled to the range 0 to 1.
        return (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255.0
    }

    /**
     * The pixel value is truncated toward zero.
     */
    private fun dp(context: Context, value: Float): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.resources.displayMetrics
        ).toInt()

    /**
     * colorFor indexes into these six colours by the name's hash.
     */
    private val PALETTE = intArrayOf(
        Color.parseColor("#4B8BDE"),
        Color.parseColor("#5B57A6"),
        Color.parseColor("#2F7D78"),
        Color.parseColor("#C0563F"),
        Color.parseColor("#B0802A"),
        Color.parseColor("#7A4FA3")
    )
}
