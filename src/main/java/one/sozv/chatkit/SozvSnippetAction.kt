package one.sozv.chatkit

import org.json.JSONObject

/**
 * A control of a snippet was used: [id] is the action id ("open" for a tap on the card,
 * [SozvRouteAppsSheet.HOST_ACTION_ID] for a delegated route app), [payload] its data and
 * [snippetId] the snippet it belongs to.
 */
data class SozvSnippetAction(
    val id: String,
    val payload: JSONObject?,
    val snippetId: String,
)

/** Receives [SozvSnippetAction]s of snippet views, bars and sheets. */
fun interface SozvSnippetActionListener {
    fun onAction(action: SozvSnippetAction)
}
