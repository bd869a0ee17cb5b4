package one.sozv.chatkit

import kotlin.jvm.JvmStatic

/** The peer profile's overflow menu items. Calls and mute hide when their integration is gated off;
 * any item can be hidden explicitly. */
object SozvPeerMenuItem {
    const val CONTACT_INFO = "contact_info"
    const val SEARCH = "search"
    const val MEDIA = "media"
    const val CALLS = "calls"
    const val MUTE = "mute"

    /** Canonical display order. */
    @JvmField
    val ALL = listOf(CONTACT_INFO, SEARCH, MEDIA, CALLS, MUTE)

    /** Items to render, in [ALL] order: drop gated-off integrations, drop hidden items. */
    @JvmStatic
    fun visibleItems(
        callsEnabled: Boolean,
        muteAvailable: Boolean,
        hidden: Collection<String>,
    ): List<String> {
        // Hidden ids match after trimming and lowercasing, so " MUTE " hides MUTE; unknown ids do
        // nothing.
        val hiddenSet = hidden.map { it.trim().lowercase() }.toSet()
        // The hidden check runs first, so a hidden item stays out even when its integration is
        // enabled.
        return ALL.filter { item ->
            when (item) {
                in hiddenSet -> false
                CALLS -> callsEnabled
                MUTE -> muteAvailable
                else -> true
            }
        }
    }

    /** True when the menu should show: anything beyond [CONTACT_INFO]. */
    @JvmStatic
    fun shouldShowMenu(items: List<String>): Boolean = items.any { it != CONTACT_INFO }
}
