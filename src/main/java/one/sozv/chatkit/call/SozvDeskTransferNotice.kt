package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import one.sozv.chatkit.SozvForeground
import one.sozv.chatkit.SozvNotice

/** Notices of a desk transfer. */
internal object SozvDeskTransferNotice {
    private val main = Handler(Looper.getMainLooper())

    /** A notice on the foreground activity; dropped without one. */
    fun show(text: String) {
        main.post {
            val activity = SozvForeground.activity() ?: return@post
            SozvNotice.show(activity, text, SozvNotice.Kind.BANNER)
        }
    }

    /** After the call moved to another device ([to] names it when known). */
    fun showTransferred(to: String?, locale: String?) {
        SozvCallToast.showTransferred(SozvDeskTransferText.transferred(to, locale), null)
    }
}
