package one.sozv.chatkit.call

/**
 * One place that decides how the group-call state applies to the mini-
 * call — who is held, who we are on the line with, how the header and
 * the roster read, and what the badge on the call button shows.
 */
object SozvGroupPlan {

    /** Whether a participant is held — joined and on hold. */
    fun isHeld(state: SozvGroupState?, peer: String?): Boolean {
        val p = state?.participant(peer)
        // A hold flag on an invited or left participant does not count.
        return p?.status == "joined" && p.hold
    }

    /** Whether either end — [me] or [peer] — is held. */
    fun silenced(state: SozvGroupState?, me: String?, peer: String): Boolean =
        isHeld(state, me) || isHeld(state, peer)

    /** The participants you are still on a line with (never yourself). */
    fun othersInCall(state: SozvGroupState?, me: String?): List<SozvGroupParticipant> {
        return (state?.participants ?: emptyList()).filter { it.status == "joined" && it.peer != me }
    }

    /** Whether the active call still holds something for you: a guest among
     * the others on the line, or you yourself are a guest (a `g…` id). */
    fun keepsCall(state: SozvGroupState?, me: String?): Boolean {
        if (state == null || !state.active) return false
        val others = othersInCall(state, me)
        if (others.isEmpty()) return false
        // When [me] is a guest, any non-empty list of others keeps the call, whatever their roles;
        // an empty list never does.
        return others.any { p -> p.role == "guest" || (me?.startsWith("g") == true) }
    }

    /** The non-blank names of the others in the call, joined, or null. */
    fun headerName(state: SozvGroupState?, me: String?): String? {
        if (state == null || !state.active) return null
        val list = othersInCall(state, me)
            .map { it.name }
            .filter { it.isNotBlank() }
        return if (list.isEmpty()) null else list.joinToString(", ")
    }

    /** The runtime peer a call to [peer] runs on: null for yourself, the id
     * itself when either end is a guest (`g…`), else the fixed `"remote"` peer. */
    fun runtimePeer(peer: String, me: String?): String? = when {
        // Checked first, so a guest id equal to [me] still yields null rather than the id.
        peer == me -> null // never call yourself
        peer.startsWith("g") -> peer
        me != null && me.startsWith("g") -> peer
        else -> "remote"
    }

    /** Maps the runtime `"remote"` peer to the server role of the other end
     * (the opposite of [myRole]); any other peer passes through. */
    fun serverPeer(runtimePeer: String, myRole: String): String =
        if (runtimePeer == "remote") {
            // Any role other than "caller" maps to "caller", so "callee" and unknown roles both
            // read the other end as the caller.
            if (myRole == "caller") "callee" else "caller"
        } else {
            runtimePeer
        }

    /** The open guest (`g…`) lines whose participant is no longer joined. */
    fun guestsToClose(state: SozvGroupState, open: Collection<String>): List<String> =
        open.filter { it.startsWith("g") && state.participant(it)?.status != "joined" }

    // ————————————————————————————————————————————————————————
    // What the call permits.

    /** May [me] moderate — organizers and desk seats. */
    fun canModerate(state: SozvGroupState?, me: String?, seatKind: String?): Boolean {
        val participant = state?.participant(me)
        // The participant's own kind wins; [seatKind] is used only when the state has no kind for
        // [me].
        val mine = participant?.kind ?: seatKind
        // The organizer flag grants moderation whatever the kind.
        return participant?.organizer == true || mine == "desk"
    }

    /** May [me] transfer the call — desk seats only. */
    fun canTransfer(state: SozvGroupState?, me: String?, seatKind: String?): Boolean {
        val mine = state?.participant(me)?.kind ?: seatKind
        return mine == "desk"
    }

    /** May [me] add someone: a seat kind is known and the call is below its
     * limit (4 without a group state). */
    fun canAdd(state: SozvGroupState?, me: String?, seatKind: String?): Boolean {
        // With no known kind there is no adding, even when the call has room.
        if (state?.participant(me)?.kind == null && seatKind == null) return false
        // With no state, 2 active against the default limit of 4 allows adding; an inactive state
        // also counts as 2 but uses its own limit.
        return activeCount(state) < (state?.limit ?: 4)
    }

    /** How many active participants the running call holds. Without a
     * running call the mini-call counts as its two ends. */
    fun activeCount(state: SozvGroupState?): Int {
        if (state == null || !state.active) return 2
        return state.participants.count { it.isActive }
    }

    /** The roster rows to show: removed rows never, left rows only for
     * yourself or when they left by a transfer. */
    fun visible(state: SozvGroupState, me: String?): List<SozvGroupParticipant> =
        state.participants.filter {
            // Rows left by a transfer stay visible to everyone.
            it.status != "removed" &&
                (it.status != "left" || it.peer == me || it.endReason == "transferred")
        }

    /** The badge beside the call button, or null when there is no running
     * call and nobody can be added. */
    fun badge(state: SozvGroupState?, me: String?, seatKind: String?, locale: String?): SozvGroupBadge? {
        val ru = SozvGroupText.ru(locale)
        val inACall = state?.active == true
        if (!inACall && !canAdd(state, me, seatKind)) return null
        val others = if (inACall) othersInCall(state, me) else emptyList()
        // inACall is true only with a non-null state. This count includes [me], while the initials
        // list only the others.
        val joined = if (inACall) state!!.participants.count { it.status == "joined" } else 0
        val label = if (inACall) SozvGroupText.people(joined, locale) else null
        // At most three initials, in roster order.
        val initials = others.take(3).map { SozvGroupText.initials(it.name) }
        val holdNote = if (isHeld(state, me))
            (if (ru) "Подождите, соединяю" else "Please hold, connecting") else null
        val a11y = if (inACall)
            (if (ru) "Участники разговора" else "Participants")
        else
            (if (ru) "Добавить в разговор" else "Add to call")
        return SozvGroupBadge(label, initials, holdNote, a11y)
    }

    /** The tint of a roster status. */
    enum class Tone { OK, RING, BAD, MUTED }

    /** One person's status line in the roster, together with its tint. */
    fun status(p: SozvGroupParticipant, isSelf: Boolean, link: String?, locale: String?): Pair<String, Tone> {
        val ru = SozvGroupText.ru(locale)
        when (p.status) {
            "left" -> {
                val label = when (p.endReason) {
                    "transferred" -> if (ru) "передал звонок" else "transferred"
                    else -> if (ru) "вышел" else "left"
                }
                return label to Tone.MUTED
            }
            "no_answer" -> return (if (ru) "не ответил" else "no answer") to Tone.BAD
            "declined" -> return (if (ru) "отклонил" else "declined") to Tone.BAD
            "removed" -> return (if (ru) "отключён" else "removed") to Tone.MUTED
            "invited" -> return (if (p.transfer) (if (ru) "переводим…" else "transferring…") else (if (ru) "звоним…" else "calling…")) to Tone.RING
            else -> if (p.hold) {
                return (if (ru) "удержание" else "on hold") to Tone.RING
            }
        }
        // Placed after the hold check, so a held self reads "on hold", not "you".
        if (isSelf) return (if (ru) "вы" else "you") to Tone.MUTED
        // A null or any other link value reads as "on the line".
        return if (link == "failed" || link == "disconnected")
            (if (ru) "нет связи" else "no connection") to Tone.BAD
        else
            (if (ru) "на линии" else "on the line") to Tone.OK
    }
}
