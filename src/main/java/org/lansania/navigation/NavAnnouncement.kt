/*
 * Immutable record of one spoken navigation announcement, holding its category, full text,
 * optional short text and audio parts.
 */
package org.lansania.navigation

data class NavAnnouncement(
    val kind: Kind,
    val text: String,
    val succinct: String?,
    val audio: List<NavAudioPart>
) {
    enum class Kind { ALERT, PRE, ARRIVAL }
}
