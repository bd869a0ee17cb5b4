package one.sozv.chatkit

import org.json.JSONObject

/**
 * The host's side of the chat screens ([SozvChatKit.setDelegate]). Calls arrive on the main
 * thread.
 */
interface SozvChatDelegate {
    /**
     * The user chose an action the host carries out: "call" or "video_call" from the chat header
     * ([payload] has `chatId`), or a snippet action ([payload] has `chatId`, `actionId`,
     * `snippetId` and the action's `payload`).
     */
    fun onChatAction(action: String, payload: JSONObject) {}

    /** The chat server refused the account session ([SozvChatSocketSession] codes). */
    fun onSessionRejected(code: String, message: String?) {}
}
