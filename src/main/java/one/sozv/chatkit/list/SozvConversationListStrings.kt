/*
 * Holds the conversation list's texts in four languages and builds the map a list screen reads.
 * merged picks a table from the language part of the requested locale, or of the device locale
 * when none is given. It then layers English, that table and the host overrides, and the later map
 * wins for each key. Placeholders stay in the values for callers to fill.
 */
package one.sozv.chatkit.list

import java.util.Locale

/**
 * Textos da tela de conversas por idioma. [merged] parte do inglês, aplica o idioma pedido
 * (ou o do aparelho) e por fim as substituições do host; "{{query}}" e "{{text}}" são
 * preenchidos por quem usa.
 */
object SozvConversationListStrings {

    /**
     * Every merge starts from this map, so a key that another table lacks still resolves to the
     * English text.
     */
    private val en = mapOf(
        "liveSection" to "Active",
        "endedSection" to "Ended",
        "liveBadge" to "Live",
        "joinCall" to "Join call",
        "ownMessage" to "You: {{text}}",
        "empty" to "No conversations yet",
        "emptyHint" to "Your chats will appear here",
        "error" to "Couldn't load conversations",
        "retry" to "Retry",
        "noMatches" to "Nothing here",
        "noMatchesFor" to "No results for “{{query}}”",
        "noMatchesHint" to "Try another search",
        "searchPlaceholder" to "Search",
        "closeSearch" to "Close search",
        "showMore" to "Show more",
        "loadMoreFailed" to "Couldn't load. Tap to retry",
        "supportTitle" to "Support",
        "supportSubtitle" to "We're online",
        "supportNoAgents" to "No agents available now",
        "chatAction" to "Chat with support",
        "callAction" to "Call support",
        "videoAction" to "Video call support",
        "filterAll" to "All",
        "filterUnread" to "Unread",
        "filterGroups" to "Groups",
    )

    /**
     * Used for language "ru". It has the same keys as the English table, so each of its entries
     * replaces the English one.
     */
    private val ru = mapOf(
        "liveSection" to "Активные",
        "endedSection" to "Завершённые",
        "liveBadge" to "Сейчас",
        "joinCall" to "Присоединиться",
        "ownMessage" to "Вы: {{text}}",
        "empty" to "Пока нет бесед",
        "emptyHint" to "Здесь появятся ваши чаты",
        "error" to "Не удалось загрузить беседы",
        "retry" to "Повторить",
        "noMatches" to "Здесь пусто",
        "noMatchesFor" to "Ничего не найдено по «{{query}}»",
        "noMatchesHint" to "Попробуйте другой запрос",
        "searchPlaceholder" to "Поиск",
        "closeSearch" to "Закрыть поиск",
        "showMore" to "Показать ещё",
        "loadMoreFailed" to "Не загрузилось. Нажмите, чтобы повторить",
        "supportTitle" to "Поддержка",
        "supportSubtitle" to "Мы на связи",
        "supportNoAgents" to "Сейчас нет свободных операторов",
        "chatAction" to "Написать в поддержку",
        "callAction" to "Позвонить в поддержку",
        "videoAction" to "Видеозвонок в поддержку",
        "filterAll" to "Все",
        "filterUnread" to "Непрочитанные",
        "filterGroups" to "Группы",
    )

    /**
     * Used for "es". Regional tags such as es-MX or es_419 also land here, because merged keeps
     * only the part before the first hyphen.
     */
    private val es = mapOf(
        "liveSection" to "Activas",
        "endedSection" to "Finalizadas",
        "liveBadge" to "En curso",
        "joinCall" to "Unirse",
        "ownMessage" to "Tú: {{text}}",
        "empty" to "Aún no hay conversaciones",
        "emptyHint" to "Tus chats aparecerán aquí",
        "error" to "No se pudieron cargar las conversaciones",
        "retry" to "Reintentar",
        "noMatches" to "No hay nada aquí",
        "noMatchesFor" to "Sin resultados para «{{query}}»",
        "noMatchesHint" to "Prueba otra búsqueda",
        "searchPlaceholder" to "Buscar",
        "closeSearch" to "Cerrar búsqueda",
        "showMore" to "Mostrar más",
        "loadMoreFailed" to "No se pudo cargar. Toca para reintentar",
        "supportTitle" to "Soporte",
        "supportSubtitle" to "Estamos en línea",
        "supportNoAgents" to "No hay agentes disponibles",
        "chatAction" to "Escribir a soporte",
        "callAction" to "Llamar a soporte",
        "videoAction" to "Videollamada a soporte",
        "filterAll" to "Todas",
        "filterUnread" to "No leídas",
        "filterGroups" to "Grupos",
    )

    /**
     * Used for "pt", including pt-BR and pt_PT after merged strips the region.
     */
    private val pt = mapOf(
        "liveSection" to "Ativas",
        "endedSection" to "Encerradas",
        "liveBadge" to "Ao vivo",
        "joinCall" to "Entrar na chamada",
        "ownMessage" to "Você: {{text}}",
        "empty" to "Nenhuma conversa ainda",
        "emptyHint" to "Suas conversas aparecerão aqui",
        "error" to "Não foi possível carregar as conversas",
        "retry" to "Tentar de novo",
        "noMatches" to "Nada por aqui",
        "noMatchesFor" to "Nenhum resultado para “{{query}}”",
        "noMatchesHint" to "Tente outra busca",
        "searchPlaceholder" to "Buscar",
        "closeSearch" to "Fechar busca",
        "showMore" to "Mostrar mais",
        "loadMoreFailed" to "Falha ao carregar. Toque para tentar de novo",
        "supportTitle" to "Suporte",
        "supportSubtitle" to "Estamos online",
        "supportNoAgents" to "Nenhum atendente disponível",
        "chatAction" to "Conversar com o suporte",
        "callAction" to "Ligar para o suporte",
        "videoAction" to "Videochamada com o suporte",
        "filterAll" to "Todas",
        "filterUnread" to "Não lidas",
        "filterGroups" to "Grupos",
    )

    /** Textos para [locale] (null: idioma do aparelho) com [overrides] do host por cima. */
    @JvmStatic
    fun merged(locale: String?, overrides: Map<String, String>?): Map<String, String> {
        // A null or blank locale falls back to the device language. Underscores become hyphens and
        // the region is dropped, so "pt_BR" becomes "pt-BR" and then "pt". Lowercasing with the
        // root locale turns "RU" into "ru" whatever the device locale is.
        val language = (locale?.trim()?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().language)
            .replace('_', '-').substringBefore('-').lowercase(Locale.ROOT)
        // Any other language code, including an unknown or malformed one, gets the English table.
        val table = when (language) {
            "ru" -> ru
            "es" -> es
            "pt" -> pt
            else -> en
        }
        // Map plus keeps the right-hand value on duplicate keys, so host overrides beat the locale
        // table, which beats English. Override keys that none of the tables has are added as they
        // are.
        return en + table + overrides.orEmpty()
    }
}
