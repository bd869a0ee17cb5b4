/*
 * Holds the arguments for launching a tenant call and offers two ways to build them: the Builder,
 * whose setters trim and normalize input before build() checks the three required tokens, and
 * fromJson/fromMap, which share read and return null instead of throwing. Both paths finish in
 * withAgentDefaults, so an instance carrying an agent always gets an audio-only call, a contact
 * name taken from the agent when none was given, and the agent's accent unless an accent was
 * supplied explicitly. toJson writes the data back out with the colour as a hex string.
 * transferFromUrl pulls a transfer id out of a URL query.
 */
package one.sozv.chatkit.call

import one.sozv.chatkit.SozvChatAgent
import org.json.JSONObject
import java.net.URLDecoder

/**
 * Параметры tenant-звонка: базовый URL, room/participant-токены, роль,
 * имя контакта, видео-флаг, тему, язык и оформление.
 */
data class SozvTenantCallArgs(
    /** Базовый URL Sozv. */
    val apiBaseUrl: String,
    /** Токен комнаты. */
    val roomToken: String,
    /** Токен участника, под которым приложение подключается к звонку. */
    val participantToken: String,
    /** `"caller" | "callee"` — роль локального участника. */
    val role: String = ROLE_CALLER,
    /** Имя удалённого контакта (или пустая строка). */
    val contactName: String = "",
    /** Видеозвонок или аудио. */
    val isVideo: Boolean = false,
    /** Тёмная тема Sozv (иначе светлая). */
    val isDarkTheme: Boolean = true,
    /** Язык UI Sozv или `null`. */
    val locale: String? = null,
    /** Фирменный цвет тенанта (Android color int); дефолт — акцент Sozv (#5A82EA). */
    val accentColor: Int = DEFAULT_ACCENT_COLOR,
    /** Аватар тенанта. */
    val avatarUrl: String? = null,
    /** Запросить AI-конспект звонка. */
    val aiAnalysis: Boolean = false,
    /** Ссылка на полный AI-конспект. */
    val aiDetailsUrl: String? = null,
    /** Вторичный текст по центру в панели (напр. «Требуется поддержка…»). */
    val subtitle: String? = null,
    /** Аватар *контакта* (собеседника) — заставка во время звонка, не путать с собственным [avatarUrl]. */
    val contactAvatarUrl: String? = null,
    /** AI-агент звонка; его имя и цвет подставляются по умолчанию. */
    val agent: SozvChatAgent? = null,
    /** Контекст звонка (см. [SozvCallContext]). */
    val callContext: SozvCallContext? = null,
    /** Идентификатор перевода звонка. */
    val transferId: String? = null,
) {
    /** Звонок с AI-агентом. */
    val isAgent: Boolean
        get() = agent != null

    /**
     * URL фото для заставки звонка: [contactAvatarUrl], иначе [avatarUrl];
     * пустые значения пропускаются.
     */
    val photoUrl: String?
        get() = contactAvatarUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: avatarUrl?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Only the exact value "caller" counts; the constructor does not normalize, so another string
     * passed straight to it is treated as callee here.
     */
    val isCaller: Boolean get() = role == ROLE_CALLER

    /** Роль удалённой стороны. */
    val remoteRole: String get() = if (isCaller) ROLE_CALLEE else ROLE_CALLER

    /**
     * Optional fields that are null are left out rather than written as JSON null. accentColor is
     * always written, as a string that parseColor can read back. As a result, an object re-parsed
     * from this output treats the accent as explicit, and an agent's accent will no longer
     * override it.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("apiBaseUrl", apiBaseUrl)
        put("roomToken", roomToken)
        put("participantToken", participantToken)
        put("role", role)
        put("contactName", contactName)
        put("isVideo", isVideo)
        put("isDarkTheme", isDarkTheme)
        locale?.let { put("locale", it) }
        put("accentColor", formatColor(accentColor))
        avatarUrl?.let { put("avatarUrl", it) }
        put("aiAnalysis", aiAnalysis)
        aiDetailsUrl?.let { put("aiDetailsUrl", it) }
        subtitle?.let { put("subtitle", it) }
        contactAvatarUrl?.let { put("contactAvatarUrl", it) }
        agent?.let { put("agent", it.toJson()) }
        callContext?.let { put("callContext", it.toJson()) }
        transferId?.let { put("transferId", it) }
    }

    /**
     * Collects values in mutable fields; each setter returns the same builder so calls can be
     * chained.
     */
    class Builder(
        private val apiBaseUrl: String,
        private val roomToken: String,
        private val participantToken: String,
    ) {
        private var role: String = ROLE_CALLER
        private var contactName: String = ""
        private var isVideo: Boolean = false
        private var isDarkTheme: Boolean = true
        private var locale: String? = null
        /**
         * Null means no accent was set. build() relies on this to tell an explicit accent apart
         * from the default one.
         */
        private var accentColor: Int? = null
        private var avatarUrl: String? = null
        private var aiAnalysis: Boolean = false
        private var aiDetailsUrl: String? = null
        private var subtitle: String? = null
        private var contactAvatarUrl: String? = null
        private var agent: SozvChatAgent? = null
        private var callContext: SozvCallContext? = null
        private var transferId: String? = null

        /** Пустой контекст сбрасывается в `null`. */
        fun callContext(value: SozvCallContext?) = apply {
            // A context reporting isEmpty is stored as null, so toJson omits it.
            callContext = if (value?.isEmpty == true) null else value
        }

        fun transferId(value: String?) = apply {
            // Blank or whitespace-only ids become null instead of being stored as empty strings.
            transferId = value?.trim()?.takeIf { it.isNotEmpty() }
        }
        /**
         * Trimmed, case-insensitive "callee" gives callee; anything else, null included, gives
         * caller.
         */
        fun role(value: String?) = apply { role = normalizeRole(value) }
        fun contactName(value: String?) = apply { contactName = value?.trim().orEmpty() }
        fun isVideo(value: Boolean) = apply { isVideo = value }
        fun isDarkTheme(value: Boolean) = apply { isDarkTheme = value }
        fun locale(value: String?) = apply { locale = value?.trim()?.takeIf { it.isNotEmpty() } }
        /**
         * Marks the accent as explicit even when the value equals DEFAULT_ACCENT_COLOR, so an
         * agent's colour will not replace it.
         */
        fun accentColor(value: Int) = apply { accentColor = value }
        /** @param value CSS-цвет (`#RGB|#RRGGBB|#AARRGGBB` или голый hex); нечитаемый игнорируется. */
        fun accentColor(value: String?) = apply {
            // An unreadable string leaves any earlier value in place instead of clearing it.
            parseColor(value)?.let { accentColor = it }
        }
        fun avatarUrl(value: String?) = apply {
            avatarUrl = value?.trim()?.takeIf { it.isNotEmpty() }
        }
        fun aiAnalysis(value: Boolean) = apply { aiAnalysis = value }
        fun aiDetailsUrl(value: String?) = apply {
            aiDetailsUrl = value?.trim()?.takeIf { it.isNotEmpty() }
        }
        fun subtitle(value: String?) = apply {
            subtitle = value?.trim()?.takeIf { it.isNotEmpty() }
        }
        fun contactAvatarUrl(value: String?) = apply {
            contactAvatarUrl = value?.trim()?.takeIf { it.isNotEmpty() }
        }
        fun agent(value: SozvChatAgent?) = apply { agent = value }

        fun build(): SozvTenantCallArgs {
            // Blankness is checked on the raw values and trimming happens only afterwards, so a
            // token made only of spaces is rejected.
            require(apiBaseUrl.isNotBlank() && roomToken.isNotBlank() && participantToken.isNotBlank()) {
                "SozvTenantCallArgs: нужны apiBaseUrl, roomToken и participantToken"
            }
            val raw = SozvTenantCallArgs(
                apiBaseUrl = apiBaseUrl.trim(),
                roomToken = roomToken.trim(),
                participantToken = participantToken.trim(),
                role = role,
                contactName = contactName,
                isVideo = isVideo,
                isDarkTheme = isDarkTheme,
                locale = locale,
                accentColor = accentColor ?: DEFAULT_ACCENT_COLOR,
                avatarUrl = avatarUrl,
                aiAnalysis = aiAnalysis,
                aiDetailsUrl = aiDetailsUrl,
                subtitle = subtitle,
                contactAvatarUrl = contactAvatarUrl,
                agent = agent,
                callContext = callContext,
                transferId = transferId,
            )
            // Any successful accentColor call makes the accent explicit.
            return withAgentDefaults(raw, explicitAccent = accentColor != null)
        }
    }

    companion object {
        const val ROLE_CALLER = "caller"
        const val ROLE_CALLEE = "callee"

        /** Акцент Sozv по умолчанию (#5A82EA). */
        const val DEFAULT_ACCENT_COLOR: Int = 0xFF5A82EA.toInt()

        @JvmStatic
        fun builder(
            apiBaseUrl: String,
            roomToken: String,
            participantToken: String,
        ): Builder = Builder(apiBaseUrl, roomToken, participantToken)

        internal fun withAgentDefaults(
            args: SozvTenantCallArgs,
            explicitAccent: Boolean,
        ): SozvTenantCallArgs {
            // Without an agent the arguments are returned unchanged.
            val agent = args.agent ?: return args
            // Example: contactName "" with an agent named "Ana" whose colour is set, and no
            // explicit accent, gives contactName "Ana", isVideo false and the agent's colour. If
            // the agent has no colour, the existing value (the default here) stays. isVideo is
            // forced to false even when true was requested.
            return args.copy(
                contactName = args.contactName.ifBlank { agent.name.orEmpty() },
                isVideo = false,
                accentColor = if (explicitAccent) args.accentColor else (agent.accentColor ?: args.accentColor),
            )
        }

        /**
         * Разбирает аргументы запуска звонка. Возвращает `null`, если не хватает
         * обязательных полей.
         */
        @JvmStatic
        fun fromJson(json: JSONObject?): SozvTenantCallArgs? {
            if (json == null) return null
            // JSONObject.isNull is true both for a missing key and for JSONObject.NULL, so both
            // reach read as null.
            return read { key -> json.opt(key).takeUnless { json.isNull(key) } }
        }

        /** То же, но из карты. */
        @JvmStatic
        fun fromMap(map: Map<String, Any?>?): SozvTenantCallArgs? {
            if (map == null) return null
            // A missing key and an explicit null value both reach read as null.
            return read { key -> map[key] }
        }

        /**
         * Значение параметра `transfer` из query URL (`?transfer=<id>`).
         * Возвращает `null` для URL без параметра (или без query).
         */
        @JvmStatic
        fun transferFromUrl(url: String?): String? {
            if (url.isNullOrEmpty()) return null
            // Takes the text between '?' and '#'. Example: "a/b?room=1&transfer=ab%20c#top" gives
            // "room=1&transfer=ab%20c".
            val query = url.substringAfter('?', "").substringBefore('#')
            if (query.isEmpty()) return null
            return query.split('&')
                .firstNotNullOfOrNull { pair ->
                    if (pair.substringBefore('=') != "transfer") return@firstNotNullOfOrNull null
                    // A bare "transfer" with no '=' decodes to "" and is skipped. A malformed
                    // escape makes the decoder throw, which yields null so the search moves on to
                    // the next pair. The decoder also turns '+' into a space, so the example above
                    // yields "ab c".
                    runCatching { URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8") }
                        .getOrNull()
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                }
        }

        /**
         * Returns null when any of the three required keys is missing, blank or not a String.
         * Optional fields fall back to the same defaults the constructor uses.
         */
        private fun read(get: (String) -> Any?): SozvTenantCallArgs? {
            val apiBaseUrl = text(get("apiBaseUrl")) ?: return null
            val roomToken = text(get("roomToken")) ?: return null
            val participantToken = text(get("participantToken")) ?: return null
            // The accent counts as explicit only when parsing succeeds; an unreadable value falls
            // back to the default and can still be replaced by the agent's colour.
            val accent = parseColor(get("accentColor"))
            return withAgentDefaults(
                SozvTenantCallArgs(
                    apiBaseUrl = apiBaseUrl,
                    roomToken = roomToken,
                    participantToken = participantToken,
                    role = normalizeRole(text(get("role"))),
                    contactName = text(get("contactName")).orEmpty(),
                    isVideo = flag(get("isVideo")) ?: false,
                    isDarkTheme = flag(get("isDarkTheme")) ?: true,
                    locale = text(get("locale")),
                    accentColor = accent ?: DEFAULT_ACCENT_COLOR,
                    avatarUrl = text(get("avatarUrl")),
                    aiAnalysis = flag(get("aiAnalysis")) ?: flag(get("analyticsEnabled")) ?: false,
                    aiDetailsUrl = text(get("aiDetailsUrl")),
                    subtitle = text(get("subtitle")),
                    contactAvatarUrl = text(get("contactAvatarUrl")),
                    agent = agentOf(get("agent")),
                    callContext = callContextOf(get("callContext") ?: get("call_context")),
                    transferId = text(get("transferId")) ?: text(get("transfer_id")) ?: text(get("transfer")),
                ),
                explicitAccent = accent != null,
            )
        }

        /** Разбирает [SozvCallContext] из JSON-объекта или Map (при ошибке — `null`). */
        private fun callContextOf(value: Any?): SozvCallContext? = runCatching {
            // A Map is wrapped in a JSONObject; any other value, null included, is handed straight
            // to SozvCallContext.fromJson. Any exception it throws becomes null.
            when (value) {
                is Map<*, *> -> SozvCallContext.fromJson(JSONObject(value))
                else -> SozvCallContext.fromJson(value)
            }
        }.getOrNull()

        /** Разбирает [SozvChatAgent] из JSON-объекта, JSON-строки или Map. */
        private fun agentOf(value: Any?): SozvChatAgent? = runCatching {
            when (value) {
                is JSONObject -> SozvChatAgent.fromJson(value)
                is Map<*, *> -> SozvChatAgent.fromJson(JSONObject(value))
                // Объект может прийти JSON-строкой.
                is String -> value.trim().takeIf { it.startsWith("{") }?.let {
                    SozvChatAgent.fromJson(JSONObject(it))
                }
                else -> null
            }
        }.getOrNull()

        internal fun normalizeRole(raw: String?): String =
            if (raw?.trim()?.lowercase() == ROLE_CALLEE) ROLE_CALLEE else ROLE_CALLER

        /**
         * Non-string values such as numbers are ignored, so a numeric token counts as missing.
         */
        private fun text(value: Any?): String? =
            (value as? String)?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * A Number is truncated before the zero test, so 0.5 reads as false. Strings outside the
         * listed words give null, so the caller's default applies.
         */
        private fun flag(value: Any?): Boolean? = when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase()) {
                "true", "yes", "1" -> true
                "false", "no", "0" -> false
                else -> null
            }
            else -> null
        }

        /** CSS-цвет (`#RGB`, `#RRGGBB`, `#AARRGGBB`) или число → Android color int. */
        internal fun parseColor(value: Any?): Int? {
            // A Number is taken as a raw ARGB int; a Long keeps only its low 32 bits.
            if (value is Number) return value.toInt()
            // Нечитаемый цвет не применяется — возвращается null.
            val raw = (value as? String)?.trim()?.removePrefix("#") ?: return null
            // Rejects an empty string or any character that is not a hex digit before the length
            // is checked.
            if (raw.isEmpty() || raw.any { Character.digit(it, 16) < 0 }) return null
            return when (raw.length) {
                3 -> {
                    // Each digit is doubled and alpha forced to opaque: "5AE" becomes "55AAEE",
                    // then 0xFF55AAEE.
                    val expanded = raw.map { "$it$it" }.joinToString("")
                    (expanded.toLong(16) or 0xFF000000L).toInt()
                }
                // Six digits carry no alpha, so full opacity is ORed in.
                6 -> (raw.toLong(16) or 0xFF000000L).toInt()
                // Eight digits are taken as AARRGGBB exactly; going through Long lets values at or
                // above 0x80000000 wrap into a negative Int without overflow errors.
                8 -> raw.toLong(16).toInt()
                else -> null
            }
        }

        /**
         * An opaque colour is written as six digits, and any other alpha as eight:
         * DEFAULT_ACCENT_COLOR gives "#5A82EA", and 0x805A82EA gives "#805A82EA".
         */
        private fun formatColor(color: Int): String =
            if (color ushr 24 == 0xFF) String.format("#%06X", color and 0xFFFFFF)
            else String.format("#%08X", color)
    }
}
