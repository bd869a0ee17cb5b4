/*
 * Turns a conversation list's arguments and state into an ordered list of typed rows for a list
 * view, and formats the text those rows show. build adds an optional host header, a controls row
 * and a support row. It then adds either one flat section, or a live section followed by a
 * collapsible ended section, with a notice or skeleton rows when there is nothing to list.
 * visibleItems applies the active filter and search query; both layouts and the ended section's
 * match check use it. Each Row carries a string key built from its kind and, for items, section,
 * id and position.
 */
package one.sozv.chatkit.list

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import one.sozv.chatkit.SozvMessageText

object SozvConversationListRows {
    /**
     * Number of placeholder rows shown while there is no snapshot; each Skeleton gets its own
     * index and this total.
     */
    const val SKELETON_ROWS: Int = 4

    fun build(
        args: SozvConversationListArgs,
        state: SozvConversationListState,
        loading: Boolean,
        hasHeader: Boolean,
        headerRevision: Int,
        closedPages: Boolean = false,
    ): List<Row> {
        val rows = mutableListOf<Row>()
        if (hasHeader) rows.add(Row.HostHeader(headerRevision))
        // A single filter offers no choice, so filters appear only when there are at least two;
        // e.g. [ALL] gives an empty list and, with search off, no Controls row.
        val filters = args.filters.takeIf { it.size > 1 }.orEmpty()
        if (args.searchEnabled || filters.isNotEmpty()) rows.add(Row.Controls(search = args.searchEnabled, filters = filters))
        // The support row needs both a support entry in the snapshot and showSupport.
        state.snapshot?.support?.takeIf { args.showSupport }?.let {
            rows.add(Row.Support(it, state.supportBusy))
        }

        val isSectioned = args.layout != SozvConversationListLayout.FLAT
        val ended = state.snapshot?.items.orEmpty()
        // Paged closed items are appended, skipping those already in the snapshot.
        val endedPages = if (isSectioned && closedPages && state.snapshot != null) {
            // Snapshot ids go into a hash set, so each paged item is checked without scanning the
            // snapshot list.
            val endedIDs = ended.map(SozvConversationItem::id).toHashSet()
            state.closedItems.filterNot { it.id in endedIDs }
        } else emptyList()
        // Snapshot items keep their order and come first, followed by the paged closed items.
        val items = ended + endedPages
        val visible = visibleItems(items, args, state.filter, state.query)
        val query = state.query.trim()
        if (!isSectioned) {
            // Order matters: the error notice only when nothing has loaded and no load is running,
            // then skeletons, then the query notice, then the filter notice, then empty. The
            // addSection call after it adds nothing when visible is empty.
            when {
                state.snapshot == null && state.lastError != null && !loading -> rows.add(Row.Notice("error", retry = true, icon = "error"))
                state.snapshot == null -> repeat(SKELETON_ROWS) { rows.add(Row.Skeleton(it, SKELETON_ROWS)) }
                visible.isEmpty() && items.isNotEmpty() && args.searchEnabled && query.isNotEmpty() ->
                    rows.add(Row.Notice("noMatchesFor", retry = false, icon = "search", query = query, hintKey = "noMatchesHint"))
                visible.isEmpty() && items.isNotEmpty() ->
                    rows.add(Row.Notice("noMatches", retry = false, icon = if (state.filter == SozvConversationFilter.GROUPS) "groups" else "unread"))
                visible.isEmpty() -> rows.add(Row.Notice("empty", retry = false, hintKey = "emptyHint"))
            }
            // A null title means the flat section gets Item rows only, with no Header.
            addSection(rows, "flat", null, visible)
            return rows
        }

        // This is built before the notices, because the empty notice is dropped when an ended
        // section will still appear, e.g. no items but a positive closedCount with paging.
        val closedSection = if (state.snapshot != null) closedSection(args, state, closedPages, items, visible) else null

        if (state.snapshot == null && state.lastError != null && !loading) {
            rows.add(Row.Notice("error", retry = true, icon = "error"))
        } else if (state.snapshot == null) {
            repeat(SKELETON_ROWS) { rows.add(Row.Skeleton(it, SKELETON_ROWS)) }
        } else if (visible.isEmpty() && items.isNotEmpty() && args.searchEnabled && query.isNotEmpty()) {
            rows.add(Row.Notice("noMatchesFor", retry = false, icon = "search", query = query, hintKey = "noMatchesHint"))
        } else if (visible.isEmpty() && items.isNotEmpty()) {
            rows.add(Row.Notice("noMatches", retry = false, icon = if (state.filter == SozvConversationFilter.GROUPS) "groups" else "unread"))
        } else if (visible.isEmpty() && closedSection == null) {
            rows.add(Row.Notice("empty", retry = false, hintKey = "emptyHint"))
        }
        // Only live items go here; visible ended items appear only inside the closed section.
        addSection(rows, "live", "liveSection", visible.filter { it.isLive })
        if (closedSection != null) rows += closedSection
        return rows
    }

    private fun closedSection(
        args: SozvConversationListArgs,
        state: SozvConversationListState,
        closedPages: Boolean,
        items: List<SozvConversationItem>,
        visible: List<SozvConversationItem>,
    ): List<Row>? {
        val ended = items.filterNot(SozvConversationItem::isLive)
        // With paging the count comes from the snapshot's closedCount; otherwise it counts
        // non-live snapshot items. It is null when there is no snapshot.
        val count = if (closedPages) state.snapshot?.closedCount else state.snapshot?.items?.count { !it.isLive }
        val visibleEnded = visible.filterNot(SozvConversationItem::isLive)
        val searching = args.searchEnabled && state.query.isNotBlank()
        // True when a search is active or the filter removed some ended items.
        val hasMatches = searching || visibleEnded.size != ended.size
        // A paging error keeps the section even with no items or count, so its retry row can show.
        if (ended.isEmpty() && (count ?: 0) <= 0 && !(closedPages && state.closedError != null)) return null
        // If a search or filter is active and no ended item matches, the whole section is left out
        // rather than showing an empty header.
        if (hasMatches && visibleEnded.isEmpty()) return null

        // Searching forces the section open and makes the header non-toggleable, so results can't
        // be collapsed.
        val expanded = searching || state.closedExpanded
        // Room for the header, every visible ended item and one trailing row.
        val section = ArrayList<Row>(visibleEnded.size + 2)
        // Spinner only during the first page load; later loads show on the ShowMore row instead.
        val loadingInitial = closedPages && state.closedLoading && !state.closedLoadedOnce
        section.add(Row.Header(
            section = "ended",
            titleKey = "endedSection",
            count = count,
            expanded = expanded,
            loading = loadingInitial && expanded,
            toggleable = !searching,
        ))
        // A collapsed section is the header alone.
        if (!expanded) return section

        // A failed load takes precedence over closedHasMore. No more row is shown before the first
        // page has loaded, or when no pages remain.
        val trailing = when {
            !closedPages || searching -> null
            state.closedError != null && !state.closedLoading -> Row.ShowMore(loading = false, failed = true, index = 0, count = 0)
            !state.closedHasMore || !state.closedLoadedOnce -> null
            else -> Row.ShowMore(loading = state.closedLoading, failed = false, index = 0, count = 0)
        }
        // The trailing row counts toward item positions; e.g. 3 items plus ShowMore gives item
        // indices 0 to 2, ShowMore index 3, and count 4 for all of them.
        val rowCount = visibleEnded.size + if (trailing == null) 0 else 1
        visibleEnded.forEachIndexed { index, item -> section.add(Row.Item("ended", item, index, rowCount)) }
        // The placeholder index and count of 0 are replaced here through copy.
        trailing?.let { section.add(it.copy(index = visibleEnded.size, count = rowCount)) }
        return section
    }

    private fun addSection(
        rows: MutableList<Row>,
        section: String,
        titleKey: String?,
        items: List<SozvConversationItem>,
    ) {
        // An empty section adds neither a header nor items.
        if (items.isEmpty()) return
        if (titleKey != null) rows.add(Row.Header(section, titleKey))
        items.forEachIndexed { index, item -> rows.add(Row.Item(section, item, index, items.size)) }
    }

    fun visibleItems(
        items: List<SozvConversationItem>,
        args: SozvConversationListArgs,
        filter: SozvConversationFilter,
        query: String,
    ): List<SozvConversationItem> {
        // The stored filter is used only if it is one of at least two offered filters; otherwise
        // ALL applies.
        val effectiveFilter = if (args.filters.size > 1 && filter in args.filters) filter else SozvConversationFilter.ALL
        // With search off the needle is empty, so every item that passes the filter is kept. Both
        // sides are lowercased with Locale.ROOT.
        val needle = query.trim().lowercase(Locale.ROOT).takeIf { args.searchEnabled }.orEmpty()
        return items.filter { item ->
            effectiveFilter.matches(item) && (
                needle.isEmpty() ||
                    searchable(item, args).any { it.lowercase(Locale.ROOT).contains(needle) }
                )
        }
    }

    private fun searchable(item: SozvConversationItem, args: SozvConversationListArgs): List<String> =
        listOfNotNull(item.title, item.preview, localizedPreview(item, args), item.contextText)

    private fun localizedPreview(item: SozvConversationItem, args: SozvConversationListArgs): String? =
        item.previewTexts?.let { SozvMessageText.pick(it, args.locale) }

    fun previewText(item: SozvConversationItem, args: SozvConversationListArgs, texts: Map<String, String>): String? {
        // The localized preview wins over the raw one; a blank result gives null.
        val preview = (localizedPreview(item, args) ?: item.preview)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (!item.previewIsOwn) return preview
        // A template without the placeholder is used as a prefix.
        val template = texts["ownMessage"] ?: "{{text}}"
        // E.g. template "You:" with preview "hi" gives "You: hi", while "{{text}} (me)" gives "hi
        // (me)".
        return if (template.contains("{{text}}")) template.replace("{{text}}", preview) else "$template $preview"
    }

    fun initials(item: SozvConversationItem): String {
        // Explicit initials are cut to two characters and uppercased.
        item.initials?.trim()?.takeIf(String::isNotEmpty)?.let { return it.take(2).uppercase(Locale.ROOT) }
        // E.g. "ada  lovelace byron" splits on whitespace runs into ada, lovelace, byron, and the
        // first two give "AL". A blank title yields "" and so "?".
        val initials = item.title.trim()
            .split(Regex("\\s+"))
            .take(2)
            .mapNotNull { it.firstOrNull()?.toString() }
            .joinToString("")
            .uppercase(Locale.ROOT)
        return initials.ifEmpty { "?" }
    }

    /**
     * Zero or negative gives no badge, and 100 gives "99+".
     */
    fun badge(unread: Int): String? = when {
        unread <= 0 -> null
        unread > 99 -> "99+"
        else -> unread.toString()
    }

    fun time(epochMs: Long, locale: String?, nowMs: Long = System.currentTimeMillis()): String {
        // Underscores become hyphens, so "en_US" parses as a language tag. A null or blank locale
        // falls back to the default.
        val resolvedLocale = locale?.trim()?.takeIf(String::isNotEmpty)?.replace('_', '-')
            ?.let(Locale::forLanguageTag) ?: Locale.getDefault()
        // Same calendar day shows a short time; any other day shows a short date.
        val sameDay = sameDay(epochMs, nowMs)
        val formatter = if (sameDay) {
            DateFormat.getTimeInstance(DateFormat.SHORT, resolvedLocale)
        } else {
            DateFormat.getDateInstance(DateFormat.SHORT, resolvedLocale)
        }
        return formatter.format(Date(epochMs))
    }

    /**
     * Calendar.getInstance uses the default time zone, and the days match only if year and
     * day-of-year both match.
     */
    private fun sameDay(a: Long, b: Long): Boolean {
        fun Calendar.reset(value: Long) {
            timeInMillis = value
        }
        val first = Calendar.getInstance().apply { reset(a) }
        val second = Calendar.getInstance().apply { reset(b) }
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
    }

    sealed class Row(val key: String) {
        data class HostHeader(val revision: Int) : Row("host-header")
        data class Controls(val search: Boolean, val filters: List<SozvConversationFilter>) : Row("controls")
        data class Support(val support: SozvSupportRow, val busy: Boolean) : Row("support")
        /**
         * toggleable defaults to whether expanded is set, so the plain headers from addSection are
         * not toggleable.
         */
        data class Header(
            val section: String,
            val titleKey: String,
            val count: Int? = null,
            val expanded: Boolean? = null,
            val loading: Boolean = false,
            val toggleable: Boolean = expanded != null,
        ) : Row("header-$section")
        /**
         * The key includes the index, so one item at a different position gets a different key.
         */
        data class Item(
            val section: String,
            val item: SozvConversationItem,
            val index: Int,
            val count: Int,
        ) : Row("item-$section-${item.id}-$index")
        data class ShowMore(
            val loading: Boolean,
            val failed: Boolean,
            val index: Int,
            val count: Int,
        ) : Row("show-more")
        data class Skeleton(val index: Int, val count: Int) : Row("skeleton-$index")
        /**
         * Every notice shares the key "notice"; build adds at most one.
         */
        data class Notice(
            val textKey: String,
            val retry: Boolean,
            val icon: String = "chats",
            val query: String? = null,
            val hintKey: String? = null,
        ) : Row("notice")
    }
}
