package one.sozv.chatkit

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Список сниппетов: сравнивает по ключу `(id, номер повтора)`, переиспользует существующие
 * вьюшки и удаляет те, которых больше нет в списке. Одинаковые `id` получают отдельные ключи.
 * Неизменённые `SozvSnippetView` получают только свежий обработчик действий.
 */
class SozvSnippetListView(context: Context) : LinearLayout(context) {

    /** См. [SozvSnippetView.setDarkTheme]; применяется и к переиспользованным вьюшкам. */
    var isDarkTheme: Boolean? = null

    private val byKey = LinkedHashMap<String, Pair<SozvSnippetView, Bound>>()

    /** Полное условие для переиспользования view без повторного `bind`. */
    private data class Bound(
        val snippet: SozvSnippet,
        val payloads: List<String?>,
        val accent: Int,
        val onAccent: Int,
        val full: Boolean,
        val opensDetail: Boolean,
        val compact: Boolean,
        val dark: Boolean?,
    )

    init {
        orientation = VERTICAL
    }

    @JvmOverloads
    fun setSnippets(
        snippets: List<SozvSnippet>,
        accent: Int = SozvSnippetView.DEFAULT_ACCENT,
        onAccent: Int = Color.WHITE,
        full: Boolean = true,
        opensDetail: Boolean = true,
        compact: Boolean = false,
        onAction: SozvSnippetActionListener? = null,
    ) {
        val keys = snippets.withIndex().map { (index, snippet) ->
            val occurrence = snippets.take(index + 1).count { it.id == snippet.id }
            if (occurrence == 1) snippet.id else "${snippet.id}#$occurrence"
        }
        // Once the loop has taken its entries out, whatever remains in this copy has no matching
        // key.
        val old = byKey.toMutableMap()
        byKey.clear()
        val views = snippets.mapIndexed { index, snippet ->
            val key = keys[index]
            // Payload сравнивается отдельно, в виде строки.
            val actionsForDiff = snippet.actions.map { it.copy(payload = null) }
            // Payloads are compared by their toString(), so two payloads with equal text count as
            // unchanged.
            val bound = Bound(
                snippet.copy(actions = actionsForDiff),
                snippet.actions.map { it.payload?.toString() },
                accent, onAccent, full, opensDetail, compact, isDarkTheme,
            )
            val pair = old.remove(key)
            val view = pair?.first ?: SozvSnippetView(context)
            view.setDarkTheme(isDarkTheme)
            // The listener is not part of Bound, so it is replaced even when bind is skipped. A
            // new view has no pair, so it is always bound.
            if (pair?.second == bound) {
                view.setActionListener(onAction)
            } else {
                view.bind(snippet, accent, onAccent, full, opensDetail, compact, onAction)
            }
            byKey[key] = view to bound
            view
        }
        old.values.forEach { (view, _) -> removeView(view) }
        // Разметка: вьюшка на прежней позиции с верным отступом не переставляется.
        views.forEachIndexed { i, view ->
            if (getChildAt(i) !== view) {
                (view.parent as? ViewGroup)?.removeView(view)
                addView(view, i, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
            (view.layoutParams as LayoutParams).also {
                // Items are spaced 10dp apart, with no gap above the first one.
                val topMargin = if (i > 0) SozvSnippetView.dp(context, 10) else 0
                if (it.topMargin != topMargin) {
                    it.topMargin = topMargin
                    // Reassigning the params requests a relayout, so this is done only when the
                    // margin actually changed.
                    view.layoutParams = it
                }
            }
        }
        while (childCount > views.size) removeViewAt(childCount - 1)
    }
}
