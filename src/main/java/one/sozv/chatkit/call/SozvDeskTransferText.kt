/*
 * Gives the Russian or English texts for moving a call to another device, choosing by
 * SozvGroupText.ru on the given locale.
 */
package one.sozv.chatkit.call

/** Texts of the transfer of a call to another device of the same person. */
object SozvDeskTransferText {
    fun entry(locale: String?): String =
        if (SozvGroupText.ru(locale)) "Перевести на другое устройство" else "Transfer to another device"

    fun ringing(label: String, locale: String?): String =
        if (SozvGroupText.ru(locale)) "Звоним: $label…" else "Calling $label…"

    fun cancel(locale: String?): String = if (SozvGroupText.ru(locale)) "Отменить" else "Cancel"

    fun transferred(to: String?, locale: String?): String {
        val ru = SozvGroupText.ru(locale)
        // A null target gives the plain line; otherwise the device name is appended, e.g. "Call
        // transferred to Desk 2".
        return when {
            to == null -> if (ru) "Звонок переведён" else "Call transferred"
            ru -> "Звонок переведён: $to"
            else -> "Call transferred to $to"
        }
    }
}
