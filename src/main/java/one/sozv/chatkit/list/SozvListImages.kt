package one.sozv.chatkit.list

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.widget.ImageView
import com.caverock.androidsvg.SVG
import one.sozv.chatkit.SnippetImages

/**
 * Images of the conversation list: avatars and context icons by URL, and inline SVG icons. The
 * target view's tag holds the source it shows, so a recycled row never receives an image meant
 * for the item it showed before.
 */
internal object SozvListImages {

    /** Loads [url] into [view]; [onSuccess] or [onFailure] runs on the main thread. */
    fun loadUrl(view: ImageView, url: String?, sizePx: Int, onSuccess: () -> Unit, onFailure: () -> Unit) {
        val source = url?.trim()?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        view.tag = source
        if (source == null) {
            view.setImageDrawable(null)
            onFailure()
            return
        }
        val cached = SnippetImages.cached(source)
        if (cached != null) {
            view.setImageBitmap(cached)
            onSuccess()
            return
        }
        view.setImageDrawable(null)
        SnippetImages.fetch(source, sizePx) { bitmap ->
            if (view.tag != source) return@fetch
            if (bitmap == null) {
                onFailure()
            } else {
                view.setImageBitmap(bitmap)
                onSuccess()
            }
        }
    }

    /** Renders [svg] into [view] at [sizePx]; false when it does not parse or render. */
    fun loadSvg(view: ImageView, svg: String, sizePx: Int): Boolean {
        view.tag = svg
        val bitmap = runCatching {
            val document = SVG.getFromString(svg)
            val size = sizePx.coerceAtLeast(1)
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also {
                document.renderToCanvas(Canvas(it), RectF(0f, 0f, size.toFloat(), size.toFloat()))
            }
        }.getOrNull()
        view.setImageBitmap(bitmap)
        return bitmap != null
    }
}
