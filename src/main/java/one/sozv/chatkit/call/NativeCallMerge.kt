/*
 * Asks the host to merge a room call with the other call. A translated error notice is shown when
 * the pair does not qualify, or when the host refuses or throws.
 */
package one.sozv.chatkit.call

import android.app.Activity
import android.content.Context
import one.sozv.chatkit.SozvForeground
import one.sozv.chatkit.SozvNotice

/** Merges the active and the held call when exactly one of them is a room; the host does the merge. */
internal object NativeCallMerge {
    fun merge(context: Context, current: NativeCallScreenSnapshot?, held: NativeCallScreenSnapshot?) {
        if (current == null || held == null) return
        // singleOrNull gives null when neither call or both calls are rooms, so both cases are
        // refused.
        val room = listOf(current, held).singleOrNull { it.isPublicRoom }
        if (room == null) {
            notice(context, "Calls can be merged when one of them is a room")
            return
        }
        val other = if (room === current) held else current
        // An exception from the host counts as a refused merge.
        val merged = runCatching { SozvCallKit.host.onMergeCalls(context, room.callId, other.callId) }.getOrDefault(false)
        if (!merged) notice(context, "Could not merge the calls")
    }

    private fun notice(context: Context, key: String) {
        // The notice goes to the given context if it is an Activity, else to the foreground
        // activity; otherwise it is dropped.
        val activity = context as? Activity ?: SozvForeground.activity() ?: return
        SozvNotice.show(activity, NativeCallL10n.t(key), SozvNotice.Kind.ERROR)
    }
}
