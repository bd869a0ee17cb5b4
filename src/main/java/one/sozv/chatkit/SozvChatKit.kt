package one.sozv.chatkit

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import one.sozv.chatkit.call.SozvAppCallSignaling
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Entry point of the chat kit: opens chat screens ([present]), connects them to the host
 * ([delegate], [sessionProvider]) and tells kit views when a chat closes.
 */
object SozvChatKit {
    private const val TAG = "SozvChatKit"
    private const val SESSION_HEADER = "X-Sozv-Session"

    private val main = Handler(Looper.getMainLooper())
    private val chatClosedListeners = CopyOnWriteArraySet<() -> Unit>()

    /** Application context of the last [present]; null before the first chat. */
    @Volatile
    var appContext: Context? = null
        private set

    @Volatile
    @JvmStatic
    var delegate: SozvChatDelegate? = null

    /**
     * The account session for a user id (null: the signed-in user). Without a provider, sockets
     * and requests go without a session.
     */
    @Volatile
    @JvmStatic
    var sessionProvider: ((Long?) -> SozvAppCallSignaling.Session?)? = null

    /** Opens the chat of [args] over [context] (a new task when it is not an activity). */
    @JvmStatic
    fun present(context: Context, args: SozvChatArgs) {
        val app = context.applicationContext
        appContext = app
        (app as? Application)?.let(SozvForeground::attach)
        val snapshot = NativeDirectChatScreenStore.show(args)
        val intent = Intent(context, SozvChatActivity::class.java)
            .putExtra(SozvChatActivity.EXTRA_CHAT_ID, snapshot.chatId)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "chat screen did not start chatId=${snapshot.chatId}", it) }
    }

    /** Enables or disables the call buttons of the open chat [chatId]. */
    @JvmStatic
    fun setCallsEnabled(enabled: Boolean, chatId: String) {
        NativeDirectChatScreenStore.updateCallsEnabled(chatId, enabled)
    }

    /** Adds the account session header to a kit request, when there is a session. */
    @JvmStatic
    fun decorateConnection(connection: HttpURLConnection) {
        val token = SozvChatSocketSession.current()?.token?.trim()?.takeIf { it.isNotEmpty() } ?: return
        connection.setRequestProperty(SESSION_HEADER, token)
    }

    fun addChatClosedListener(listener: () -> Unit) {
        chatClosedListeners.add(listener)
    }

    fun removeChatClosedListener(listener: () -> Unit) {
        chatClosedListeners.remove(listener)
    }

    /** A chat was closed: remembered, shown closed and announced to the listeners. */
    internal fun chatClosed(chatId: String) {
        NativeDirectChatScreenStore.markClosed(chatId)
        chatClosedListeners.forEach { listener -> runCatching { listener() } }
    }

    internal fun chatAction(action: String, payload: JSONObject) {
        main.post {
            runCatching { delegate?.onChatAction(action, payload) }
                .onFailure { Log.w(TAG, "delegate onChatAction failed", it) }
        }
    }

    internal fun sessionRejected(code: String, message: String?) {
        main.post {
            runCatching { delegate?.onSessionRejected(code, message) }
                .onFailure { Log.w(TAG, "delegate onSessionRejected failed", it) }
        }
    }
}
