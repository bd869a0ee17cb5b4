/*
 * Translates call-screen texts by using the English text itself as the lookup key. resolve picks a
 * language from an explicit argument, then the locale stored by applyAppLocale, then the device
 * default. It cuts that language to its primary subtag and checks it against the supported set,
 * and t then maps the resulting code to a table. Only Russian has a table, so "es" and "ka"
 * resolve but still return the English key.
 */
package one.sozv.chatkit.call

import java.util.Locale

/**
 * Texts of the native call UI. Keys are the English texts; [t] gives the translation for the
 * language of the call (or the app's language), falling back to the English key.
 */
object NativeCallL10n {
    /**
     * Adding a code here without a branch in t makes resolve and locale report it while every text
     * stays English.
     */
    private val SUPPORTED = setOf("en", "ru", "es", "ka")

    /**
     * Volatile so a locale set by applyAppLocale on one thread is seen by resolve on another; each
     * write is a single assignment, so no lock is taken.
     */
    @Volatile
    private var appLocale: String? = null

    /** The language the call UI uses now: the app's call language, else the device's. */
    val locale: String get() = resolve(null)

    /** The language set by the app for calls, when set. */
    val preferredLocale: String? get() = appLocale

    /** Sets the language of the call UI; null or blank leaves it as it is. */
    fun applyAppLocale(locale: String?) {
        // The value is trimmed before it is stored, so " ru " is kept as "ru". Once set, the value
        // can be replaced here but never cleared back to null.
        val value = locale?.trim()?.takeIf { it.isNotEmpty() } ?: return
        appLocale = value
    }

    /**
     * A supported language code ("en", "ru", "es", "ka") for [locale]: region tags are cut off
     * ("ru-RU" → "ru"); null means the app's call language, then the device language; anything
     * unsupported gives "en".
     */
    fun resolve(locale: String?): String {
        // An explicit argument wins over the app setting, which wins over the device language.
        val raw = locale?.trim()?.takeIf { it.isNotEmpty() }
            ?: appLocale
            ?: Locale.getDefault().language
            ?: "en"
        // Lowercasing with Locale.ROOT keeps the result independent of the device's casing rules.
        // For example, "PT_br" becomes "pt-br", then "pt", which is unsupported and gives "en";
        // "ka_GE" gives "ka".
        val code = raw.lowercase(Locale.ROOT).replace('_', '-').substringBefore('-')
        return if (code in SUPPORTED) code else "en"
    }

    /**
     * The JVM annotations let Java call this as a static method, with or without the locale
     * argument. For example, t("Decline", "ru-RU") returns "Отклонить", while t("Unknown", "ru")
     * returns "Unknown".
     */
    @JvmStatic
    @JvmOverloads
    fun t(key: String, locale: String? = null): String = when (resolve(locale)) {
        "ru" -> RU[key] ?: key
        else -> key
    }

    /**
     * Keys must match the English text passed to t exactly, including the ellipsis and curly quote
     * characters; any mismatch shows English. Tokens such as {name} and {route} are kept in the
     * translations, so the caller's substitution works in both languages.
     */
    private val RU = mapOf(
        "Accept" to "Принять",
        "Audio" to "Звук",
        "Bluetooth" to "Bluetooth",
        "Car" to "Автомобиль",
        "Headphones" to "Наушники",
        "Phone" to "Телефон",
        "Allow" to "Разрешить",
        "Allow access to Do Not Disturb so that calls ring and show even when it is on." to
            "Разрешите доступ к режиму «Не беспокоить», чтобы звонки звучали и показывались и в нём.",
        "Allow full-screen notifications so an incoming call opens over the lock screen." to
            "Разрешите полноэкранные уведомления, чтобы входящий звонок открывался поверх экрана блокировки.",
        "Allow microphone access to make calls" to "Разрешите доступ к микрофону, чтобы звонить",
        "Call" to "Звонок",
        "Call back" to "Перезвонить",
        "Call back {name}" to "Перезвоните: {name}",
        "Call declined" to "Звонок отклонён",
        "Call ended" to "Звонок завершён",
        "Call notifications are off, so a call is missed while the app is closed." to
            "Уведомления о звонках выключены — пока приложение закрыто, звонок будет пропущен.",
        "Calling…" to "Вызов…",
        "Calls can be merged when one of them is a room" to "Объединить можно, когда один из звонков — комната",
        "Calls during Do Not Disturb" to "Звонки в режиме «Не беспокоить»",
        "Calls won't open on the lock screen" to "Звонки не будут открываться на экране блокировки",
        "Camera" to "Камера",
        "Chat" to "Чат",
        "Close" to "Закрыть",
        "Connecting…" to "Соединение…",
        "Could not merge the calls" to "Не удалось объединить звонки",
        "Could not start the call" to "Не удалось начать звонок",
        "Couldn't place the call" to "Не удалось позвонить",
        "Couldn't switch audio to “{route}” — now: {actual}" to "Не удалось переключить звук на «{route}» — сейчас: {actual}",
        "Decline" to "Отклонить",
        "End" to "Завершить",
        "Flip" to "Сменить",
        "Incoming audio call…" to "Входящий звонок…",
        "Incoming calls won't show" to "Входящие звонки не будут показаны",
        "Incoming video call…" to "Входящий видеозвонок…",
        "Line busy" to "Линия занята",
        "Message" to "Сообщение",
        "Minimize" to "Свернуть",
        "Missed call" to "Пропущенный звонок",
        "Mute" to "Микрофон",
        "No answer" to "Нет ответа",
        "Notifications are off for the app, so a call is missed while the app is closed." to
            "Уведомления приложения выключены — пока оно закрыто, звонок будет пропущен.",
        "On hold" to "На удержании",
        "Open settings" to "Открыть настройки",
        "Outgoing call" to "Исходящий звонок",
        "Participant" to "Участник",
        "Reconnecting…" to "Переподключение…",
        "Remind me" to "Напомнить",
        "Room" to "Комната",
        "Room chat" to "Чат комнаты",
        "Speaker" to "Динамик",
        "Swap" to "Переключить",
        "Merge" to "Объединить",
        "The call is full" to "В звонке нет мест",
        "The call is no longer available" to "Звонок больше недоступен",
        "The connection dropped, the call will continue on its own" to "Связь прервалась, звонок продолжится сам",
        "The microphone is off: allow access" to "Микрофон выключен: разрешите доступ",
        "The organizer did not approve this room entry request." to "Организатор не одобрил вход в комнату.",
        "The other person ended the call" to "Собеседник завершил звонок",
        "The other side has no microphone" to "У собеседника нет микрофона",
        "The other side put the call on hold" to "Собеседник поставил звонок на удержание",
        "The room is unavailable" to "Комната недоступна",
        "Turn on" to "Включить",
        "Video" to "Видео",
        "Waiting for the organizer…" to "Ждём одобрения организатора…",
        "You asked to be reminded about this call" to "Вы просили напомнить об этом звонке",
        "You can't join this call" to "Нельзя присоединиться к звонку",
        "You were removed from the call" to "Вас удалили из звонка",
        "Your session has expired, sign in again" to "Сессия истекла, войдите снова",
        "{name} is on another call" to "{name} разговаривает по другой линии",
    )
}
