package one.sozv.chatkit

import java.util.Locale

/** Labels of snippet cards and sheets; unknown language → English → the key itself. */
object SozvSnippetStrings {
    private val en = mapOf(
        "pinned" to "Pinned",
        "more" to "%s more",
        "details" to "Details",
        "total" to "Total",
    )
    private val ru = mapOf(
        "pinned" to "Закреплено",
        "more" to "Ещё %s",
        "details" to "Подробнее",
        "total" to "Итого",
    )
    private val es = mapOf(
        "pinned" to "Fijado",
        "more" to "%s más",
        "details" to "Detalles",
        "total" to "Total",
    )

    @JvmStatic
    @JvmOverloads
    fun t(key: String, language: String? = null, value: String? = null): String {
        val l = language?.takeIf { it.isNotBlank() } ?: Locale.getDefault().language
        val table = when (l.take(2).lowercase()) {
            "ru" -> ru
            "es" -> es
            else -> en
        }
        val base = table[key] ?: en[key] ?: key
        return if (value != null) base.replace("%s", value) else base
    }
}
