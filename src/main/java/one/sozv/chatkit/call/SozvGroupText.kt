package one.sozv.chatkit.call

import java.util.Locale

/**
 * Localized phrases for the group call: participant counts, roles and error messages,
 * in Russian or English depending on the locale.
 */
object SozvGroupText {

    private val ERRORS_RU = mapOf(
        "room_full" to "В разговоре уже 4 человека",
        "already_in_room" to "Уже в разговоре",
        "invite_forbidden" to "Нельзя пригласить",
        "invite_forbidden_no_order" to "Пригласить можно только по заказу",
        "invite_forbidden_not_in_order" to "Можно пригласить диспетчерскую и участников своего заказа",
        "invite_forbidden_order_mismatch" to "Это другой заказ",
        "organizer_only" to "Это может только организатор",
        "transfer_forbidden" to "Переводит только диспетчер",
        "transfer_pending" to "Перевод уже идёт",
        "transfer_not_answered" to "Ещё не ответил — соединить пока нельзя",
        "transfer_closed" to "Перевод уже закончился",
        "phone_not_supported" to "Звонок на номер — позже",
        "room_ended" to "Разговор уже закончился",
        "not_a_call" to "Это беседа, а не звонок",
        "use_mute" to "Себя — кнопкой «Микрофон»",
        "timeout" to "Сервер не ответил — попробуйте ещё раз",
    )

    /** True when [locale] (or the device language) is Russian. */
    fun ru(locale: String?): Boolean {
        // Only a null locale falls back to the device language; a blank string is used as given
        // and so counts as non-Russian, unlike in langCode.
        val lang = (locale ?: Locale.getDefault().language ?: "ru").lowercase()
        return lang.startsWith("ru")
    }

    /** The app-facing translation language code ("ru", "en"); a blank [locale] falls back to the device language. */
    fun langCode(locale: String?): String {
        val lang = (locale?.takeIf { it.isNotBlank() } ?: Locale.getDefault().language ?: "en").lowercase()
        // Region and script tags are cut off after normalising the separator, so "en_US" becomes
        // "en" and "pt-BR" becomes "pt".
        val code = lang.replace('_', '-').substringBefore('-')
        // Input such as "-x" leaves nothing before the separator, so English is used then.
        return code.ifEmpty { "en" }
    }

    /** First two word-initials of a display name, uppercased ("Иван Петров" → "ИП"). */
    fun initials(name: String): String =
        name
            .split(' ', '\n')
            .map { it.filter(Char::isLetterOrDigit) }
            .filter { it.isNotBlank() }
            .take(2)
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .joinToString("")
            .ifEmpty { "?" }

    /** "4 участника" / "4 участников" — Russian plural rules. */
    fun people(n: Int, locale: String?): String {
        if (!ru(locale)) return if (n == 1) "1 participant" else "$n participants"
        val m10 = n % 10
        val m100 = n % 100
        // With 21 you get "участник", with 22 "участника", and with 11, 12 or 25 "участников"; the
        // teens 11–14 always take the last form.
        val word = when {
            m10 == 1 && m100 != 11 -> "участник"
            m10 in 2..4 && (m100 !in 12..14) -> "участника"
            else -> "участников"
        }
        return "$n $word"
    }

    /** Who someone is, in words — never "participant". */
    fun kind(kind: String?, locale: String?): String? {
        val ru = ru(locale)
        // Unknown or null kinds give null, so the caller picks the wording.
        return when (kind) {
            "person" -> if (ru) "клиент" else "client"
            "worker" -> if (ru) "водитель" else "driver"
            "desk" -> if (ru) "диспетчер" else "dispatcher"
            else -> null
        }
    }

    /** A transport error code as plain language, keeping the code for the developer. */
    fun error(code: String?, locale: String?): String {
        // Russian text hides the code, and an unknown or null code gets the generic phrase;
        // English keeps the raw code instead.
        if (ru(locale)) return code?.let { ERRORS_RU[it] } ?: "Не получилось, попробуйте ещё раз"
        return "Something went wrong (${code ?: "error"}), try again"
    }
}
