package one.sozv.chatkit.list

import one.sozv.chatkit.call.SozvTenantCallArgs

/**
 * Configuração da tela "Conversas": idioma, tema, cor de destaque, textos,
 * linha de suporte, layout, horário, filtros, busca e paginação das conversas
 * fechadas.
 *
 * [searchReveal] governa *quando* o campo de busca aparece (apenas com
 * [searchEnabled]): [SozvConversationSearchReveal.ALWAYS] (default) ou
 * [SozvConversationSearchReveal.ON_PULL] (revelado no pull).
 */
data class SozvConversationListArgs(
    val locale: String?,
    val themeMode: String?,
    val isDarkTheme: Boolean?,
    val accentColor: Int?,
    val texts: Map<String, String>?,
    val showSupport: Boolean,
    val layout: SozvConversationListLayout,
    val showsTime: Boolean,
    val filters: List<SozvConversationFilter>,
    val searchEnabled: Boolean,
    val searchReveal: SozvConversationSearchReveal = SozvConversationSearchReveal.ALWAYS,
    val closedPageSize: Int = DEFAULT_CLOSED_PAGE_SIZE
) {
    companion object {
        /** Linhas da aba de conversas fechadas por página. */
        const val DEFAULT_CLOSED_PAGE_SIZE = 20

        /** Builder com os padrões: [showSupport] true, [layout] SECTIONS,
         * [showsTime] false, sem filtros, [searchEnabled] false,
         * [searchReveal] ALWAYS, [closedPageSize] [DEFAULT_CLOSED_PAGE_SIZE]. */
        @JvmStatic
        fun builder(): Builder = Builder()

        /**
         * Reconstrói a partir de um mapa serializado. Chaves ausentes ou de
         * tipo inesperado viram o default; locale/themeMode em branco resolvem
         * para ausente.
         */
        @JvmStatic
        fun fromMap(map: Map<String, Any>?): SozvConversationListArgs {
            // A missing map gives exactly the builder defaults.
            if (map == null) return builder().build()
            // Entries whose value is not a String are dropped, so {"a": "x", "b": 1} keeps only
            // "a".
            val texts = (map["texts"] as? Map<*, *>)?.entries
                ?.mapNotNull { (key, value) -> (value as? String)?.let { key as String to it } }
                ?.toMap()
            return builder()
                .locale(map["locale"] as? String)
                .themeMode(map["themeMode"] as? String)
                .darkTheme(map["isDarkTheme"] as? Boolean)
                .accentColorArgb(SozvTenantCallArgs.parseColor(map["accentColor"]))
                .texts(texts)
                .showSupport(map["showSupport"] as? Boolean ?: true)
                .layout(SozvConversationListLayout.fromKey(map["layout"] as? String))
                .showsTime(map["showsTime"] as? Boolean ?: false)
                .filters((map["filters"] as? List<*>)?.mapNotNull {
                    // Non-string or unrecognized filter keys are dropped; the builder then removes
                    // duplicates.
                    SozvConversationFilter.fromKey(it as? String)
                })
                .searchEnabled(map["searchEnabled"] as? Boolean ?: false)
                .searchReveal(SozvConversationSearchReveal.fromKey(map["searchReveal"] as? String))
                .closedPageSize((map["closedPageSize"] as? Number)?.toInt()
                    ?: DEFAULT_CLOSED_PAGE_SIZE)
                .build()
        }
    }

    /** Constrói o args na mão: mirror do [fromMap] pra montar direto. */
    class Builder {
        private var locale: String? = null
        private var themeMode: String? = null
        private var darkTheme: Boolean? = null
        private var accentColor: Int? = null
        private var texts: Map<String, String>? = null
        /**
         * These defaults must stay in line with the fallbacks used in fromMap and with the
         * builder() documentation.
         */
        private var showSupport = true
        private var layout: SozvConversationListLayout = SozvConversationListLayout.SECTIONS
        private var showsTime = false
        private var filters: List<SozvConversationFilter> = emptyList()
        private var searchEnabled = false
        private var searchReveal: SozvConversationSearchReveal = SozvConversationSearchReveal.ALWAYS
        private var closedPageSize = DEFAULT_CLOSED_PAGE_SIZE

        /**
         * Whitespace is trimmed and a blank result is stored as null, so " pt-BR " becomes "pt-BR"
         * and "  " becomes null.
         */
        fun locale(value: String?) = apply { locale = value?.trim()?.takeIf { it.isNotEmpty() } }
        fun themeMode(value: String?) = apply { themeMode = value?.trim()?.takeIf { it.isNotEmpty() } }
        fun darkTheme(value: Boolean?) = apply { darkTheme = value }
        fun accentColor(value: Int) = apply { accentColor = value }
        /** Cor de destaque em texto; valores não-parseáveis resolvem para ausente. */
        fun accentColor(value: String?) = apply { accentColor = SozvTenantCallArgs.parseColor(value) }
        /**
         * Unlike accentColor(Int), this overload accepts null. It is what fromMap and newBuilder
         * use, so an absent color stays absent.
         */
        fun accentColorArgb(value: Int?) = apply { accentColor = value }
        /** Dicionário completo de textos da tela (cópia do mapa recebido). */
        fun texts(value: Map<String, String>?) = apply { texts = value?.toMap() }
        /** Sobrescreve uma chave do dicionário de textos. */
        fun text(key: String, value: String) = apply { texts = (texts ?: emptyMap()) + (key to value) }
        fun showSupport(value: Boolean) = apply { showSupport = value }
        fun layout(value: SozvConversationListLayout) = apply { layout = value }
        fun showsTime(value: Boolean) = apply { showsTime = value }
        /**
         * distinct() keeps the first occurrence of each filter, so the given order survives minus
         * repeats.
         */
        fun filters(value: List<SozvConversationFilter>?) = apply { filters = (value ?: emptyList()).distinct() }
        fun searchEnabled(value: Boolean) = apply { searchEnabled = value }
        fun searchReveal(value: SozvConversationSearchReveal?) = apply {
            searchReveal = value ?: SozvConversationSearchReveal.ALWAYS
        }
        /**
         * Zero or negative sizes become 1. This also covers fromMap, where a fractional number is
         * first truncated by toInt(), so 0.5 ends up as 1.
         */
        fun closedPageSize(value: Int) = apply { closedPageSize = value.coerceAtLeast(1) }

        /**
         * Trimming, deduplication and clamping happen only in the setters. Building through the
         * constructor directly skips them.
         */
        fun build() = SozvConversationListArgs(
            locale = locale, themeMode = themeMode, isDarkTheme = darkTheme,
            accentColor = accentColor, texts = texts,
            showSupport = showSupport, layout = layout, showsTime = showsTime,
            filters = filters,
            searchEnabled = searchEnabled, searchReveal = searchReveal,
            closedPageSize = closedPageSize,
        )
    }

    /** Builder pré-preenchido com os valores atuais. */
    fun newBuilder() = Builder().locale(locale).themeMode(themeMode).darkTheme(isDarkTheme)
        .accentColorArgb(accentColor).texts(texts).showSupport(showSupport).layout(layout)
        .showsTime(showsTime).filters(filters).searchEnabled(searchEnabled)
        .searchReveal(searchReveal).closedPageSize(closedPageSize)

    /** true quando o campo de busca deve começar oculto (revelado no pull). */
    internal val pullRevealsSearch: Boolean
        get() = searchEnabled && searchReveal == SozvConversationSearchReveal.ON_PULL

    /** [themeMode] "dark"/"light" prevalece sobre [isDarkTheme]. */
    internal val resolvedDark: Boolean?
        get() = when (themeMode?.trim()?.lowercase()) {
            "dark" -> true
            "light" -> false
            else -> isDarkTheme
        }
}
