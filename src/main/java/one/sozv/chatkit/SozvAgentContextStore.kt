/*
 * Keeps one latest context frame and an optional agent id under a lock, and pushes significant
 * changes to registered senders. set stores a copy and, when a matching sender exists and the
 * frame differs enough from the last sent one, notifies the throttle. The throttle's callback only
 * raises pendingFlush, and flushIfPending then emits to the newest matching sender. takeForSend
 * and markSent record the current frame as sent, so a frame sent by another path is not emitted
 * again. isSignificant compares frames by driver distance, two driver fields, or a key-sorted
 * canonical string.
 */
package one.sozv.chatkit

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Agent-context source shared by every room of the app process.
 * The latest set frame is retained; significant changes are throttled and
 * emitted to the most recently registered sender whose agent matches.
 */
class SozvAgentContextStore(
    intervalMs: Long = INTERVAL_MS,
    now: () -> Long = { SystemClock.elapsedRealtime() },
    private val post: (Long, () -> Unit) -> Unit = { delay, block ->
        Handler(Looper.getMainLooper()).postDelayed({ block() }, delay)
    },
) {
    class Sender internal constructor(val agentId: String, internal val emit: (JSONObject) -> Unit)

    private var context: JSONObject? = null
    private var agentId: String? = null
    private var lastSent: JSONObject? = null
    private val senders = ArrayList<Sender>()
    private val lock = Any()
    private var pendingFlush = false
    // Each block the throttle schedules runs under the lock, then flushIfPending; the final lambda
    // only sets pendingFlush, so emitting always happens in flushIfPending.
    private val throttle = SozvAgentContextThrottle(intervalMs, now, { delay, block ->
        post(delay) {
            synchronized(lock) { block() }
            flushIfPending()
        }
    }) { pendingFlush = true }

    fun set(context: JSONObject?, agentId: String?) {
        synchronized(lock) {
            // An empty object is stored as null; reparsing the string form keeps later edits to
            // the caller's object out of the stored frame.
            this.context = context?.takeIf { it.length() > 0 }?.let { JSONObject(it.toString()) }
            // Blank ids become null, which contextForLocked treats as matching any agent.
            this.agentId = agentId?.trim()?.takeIf { it.isNotEmpty() }
            val next = this.context
            // With lastSent null the frame counts as significant, so the first frame with a
            // matching sender always reaches the throttle.
            if (next != null && activeSender() != null && isSignificant(lastSent, next)) throttle.changed()
        }
        // The throttle may have raised pendingFlush during changed(), so the flush is attempted
        // right away.
        flushIfPending()
    }

    fun contextFor(agentId: String?): JSONObject? =
        synchronized(lock) { contextForLocked(agentId) }

    fun markSent() = synchronized(lock) {
        lastSent = context
        throttle.markSent()
    }

    // Copy and sent-marking happen in one locked step; when no frame matches, null is returned and
    // lastSent stays unchanged.
    fun takeForSend(agentId: String?): JSONObject? = synchronized(lock) {
        contextForLocked(agentId)?.also {
            lastSent = context
            throttle.markSent()
        }
    }

    fun register(agentId: String, emit: (JSONObject) -> Unit): Sender =
        Sender(agentId, emit).also { sender -> synchronized(lock) { senders += sender } }

    fun unregister(sender: Sender?) {
        if (sender == null) return
        synchronized(lock) { senders -= sender }
    }

    // The decision is made under the lock but emit runs after it is released, and any exception
    // from emit is swallowed. pendingFlush is cleared even when nothing is sent, so a dropped
    // change waits for the next set.
    private fun flushIfPending() {
        val work = synchronized(lock) {
            if (!pendingFlush) return
            pendingFlush = false
            val sender = activeSender() ?: return
            val next = contextForLocked(sender.agentId) ?: return
            if (!isSignificant(lastSent, next)) return
            lastSent = context
            sender to next
        }
        runCatching { work.first.emit(work.second) }
    }

    private fun contextForLocked(agentId: String?): JSONObject? {
        val value = context ?: return null
        val selected = this.agentId
        // Only two non-null, different ids reject: stored "a" and asked "b" gives null, while a
        // null on either side returns the frame.
        if (selected != null && agentId != null && selected != agentId) return null
        return JSONObject(value.toString())
    }

    // Senders are scanned from the end, so the latest registered match wins and earlier ones get
    // nothing.
    private fun activeSender(): Sender? = senders.lastOrNull { contextForLocked(it.agentId) != null }

    companion object {
        const val EVENT = "agent_context"
        const val INTERVAL_MS = 10_000L
        const val MIN_DISTANCE_M = 50.0

        /**
         * Lazily built process-wide instance with the default interval, elapsed-realtime clock and
         * main-looper posting.
         */
        val shared: SozvAgentContextStore by lazy { SozvAgentContextStore() }

        /**
         * Returns true without a previous frame, for driver movement over 50 m or a changed
         * on_shift / battery_pct; without parseable coordinates on both sides, for any change.
         */
        fun isSignificant(previous: JSONObject?, next: JSONObject): Boolean {
            if (previous == null) return true
            val oldDriver = previous.optJSONObject("driver")
            val newDriver = next.optJSONObject("driver")
            val oldCoord = coordinate(oldDriver)
            val newCoord = coordinate(newDriver)
            if (oldCoord != null && newCoord != null) {
                // With valid coordinates on both sides only distance, on_shift and battery_pct
                // matter: a 30 m move with a changed speed field returns false.
                if (distanceMeters(oldCoord.first, oldCoord.second, newCoord.first, newCoord.second) > MIN_DISTANCE_M) return true
                return listOf("on_shift", "battery_pct").any { canonical(oldDriver?.opt(it)) != canonical(newDriver?.opt(it)) }
            }
            // If either side lacks valid coordinates, any difference in the whole frame counts.
            return canonical(previous) != canonical(next)
        }

        private fun coordinate(driver: JSONObject?): Pair<Double, Double>? {
            val lat = number(driver?.opt("latitude")) ?: return null
            val lng = number(driver?.opt("longitude")) ?: return null
            // Out-of-range values count as missing, which sends the comparison to the full-frame
            // path.
            if (abs(lat) > 90.0 || abs(lng) > 180.0) return null
            return lat to lng
        }

        /**
         * Strings with a comma decimal separator parse, so "55,75" gives 55.75.
         */
        private fun number(raw: Any?): Double? = when (raw) {
            is Number -> raw.toDouble().takeIf { it.isFinite() }
            is String -> raw.trim().replace(',', '.').toDoubleOrNull()
            else -> null
        }

        fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val latDistance = Math.toRadians(lat2 - lat1)
            val lngDistance = Math.toRadians(lon2 - lon1)
            val a = sin(latDistance / 2.0) * sin(latDistance / 2.0) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(lngDistance / 2.0) * sin(lngDistance / 2.0)
            // Haversine formula with an Earth radius of 6,371 km; min clamps rounding above 1 so
            // asin stays defined.
            return 6_371_000.0 * 2.0 * asin(min(1.0, sqrt(a)))
        }

        private fun canonical(value: Any?): String = StringBuilder().also { canonical(value, it) }.toString()

        /**
         * Sorted keys and numbers widened to double make {"b":1,"a":2} and {"a":2.0,"b":1} produce
         * the same string.
         */
        private fun canonical(value: Any?, out: StringBuilder) {
            when (value) {
                is JSONObject -> {
                    out.append('{')
                    value.keys().asSequence().map(Any::toString).sorted().forEach { key ->
                        out.append(JSONObject.quote(key)).append(':')
                        canonical(value.opt(key), out)
                        out.append(',')
                    }
                    out.append('}')
                }
                is JSONArray -> {
                    out.append('[')
                    for (index in 0 until value.length()) {
                        canonical(value.opt(index), out)
                        out.append(',')
                    }
                    out.append(']')
                }
                is Number -> out.append(value.toDouble())
                is String -> out.append(JSONObject.quote(value))
                // A missing value and JSONObject.NULL both render as null, so an explicit null
                // equals an absent field.
                null, JSONObject.NULL -> out.append("null")
                else -> out.append(value.toString())
            }
        }

        /**
         * org.json drops a key put with a null value, so a missing token is left out of the
         * payload.
         */
        fun payload(roomToken: String?, participantToken: String?, context: JSONObject): JSONObject =
            JSONObject()
                .put("roomToken", roomToken)
                .put("participantToken", participantToken)
                .put("context", context)
    }
}
