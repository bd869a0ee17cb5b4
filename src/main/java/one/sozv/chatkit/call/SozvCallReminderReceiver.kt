/*
 * Reads the name, locale and id extras of the reminder broadcast and hands them to
 * SozvCallReminder.show.
 */
package one.sozv.chatkit.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires the post-call reminder that [SozvCallReminder.schedule] set. */
class SozvCallReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val name = intent.getStringExtra(SozvCallReminder.EXTRA_NAME).orEmpty()
        val locale = intent.getStringExtra(SozvCallReminder.EXTRA_LOCALE)
        // With no id extra the name's hash is the id, and a missing name is treated as empty text.
        val id = intent.getIntExtra(SozvCallReminder.EXTRA_ID, name.hashCode())
        SozvCallReminder.show(context, name, locale, id)
    }
}
