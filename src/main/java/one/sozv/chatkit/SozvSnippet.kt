/*
 * Models a chat message's structured card as an immutable data class. It is built either from
 * loosely typed JSON or on the client through Builder. JSON enters through the public parse entry
 * points and reaches a private parser that tracks depth. That parser uses small JSONObject readers
 * (str, bool, num, objects, strings) to coerce scalars, accept alias keys and fall back to
 * alternate shapes. Builder trims and drops blank input before assembling the same class. Derived
 * properties then compute display values from the stored fields.
 */
package one.sozv.chatkit

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor

/**
 * A structured card attached to a chat message: a ride, a route, a place, a receipt and so on.
 *
 * Parsing is lenient: malformed input yields null or drops the offending fields instead of throwing.
 */
data class SozvSnippet(
    val type: Type,
    /** The type string as it was sent. */
    val rawType: String,
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val address: String? = null,
    val about: String? = null,
    /** Status pill: a short label plus a tone that picks its color. */
    val status: Status? = null,
    val source: Source? = null,
    /** Photo URLs, in order. Only http(s) URLs are kept. */
    val photos: List<String> = emptyList(),
    val price: String? = null,
    val tags: List<String> = emptyList(),
    /** Icon/title/subtitle/value rows. */
    val rows: List<Row> = emptyList(),
    val route: Route? = null,
    val lines: List<Line> = emptyList(),
    val total: Line? = null,
    val actions: List<Action> = emptyList(),
    /** Map apps that can open or deep-link this route. */
    val routeApps: List<RouteApp> = emptyList(),
    val driver: Driver? = null,
    val time: String? = null,
    val payment: Payment? = null,
    val map: MapPoint? = null,
    val more: More? = null,
    val order: String? = null,
    val live: Boolean = false,
    val pin: Boolean? = null,
    val placeKind: String? = null,
    val attribution: String? = null,
) {
    /**
     * The leading status text is stripped first, then the result goes through
     * subtitleDroppingRoute with this card's route; a null subtitle stays null at both steps.
     */
    val displaySubtitle: String?
        get() = subtitleDroppingRoute(subtitleDroppingStatus(subtitle, status?.text), route)

    /**
     * An explicit order wins; otherwise the first action whose payload holds a usable order_id
     * supplies it. Example: order null, payloads {} then {"order_id": 42} gives "42"; a blank
     * string id is skipped and the scan moves on.
     */
    val orderNumber: String?
        get() {
            order?.let { return it }
            for (action in actions) {
                val payload = action.payload ?: continue
                if (!payload.has("order_id") || payload.isNull("order_id")) continue
                // Only strings and numbers count; objects, arrays and booleans are skipped.
                // Numbers use toString, so 42 gives "42" and 42.5 gives "42.5".
                when (val value = payload.opt("order_id")) {
                    is String -> value.trim().takeIf { it.isNotEmpty() }?.let { return it }
                    is Number -> return value.toString()
                }
            }
            return null
        }

    /** True only when `pin` is explicitly true. */
    val isPinned: Boolean
        get() = pin == true

    /**
     * Returns a copy and leaves the receiver unchanged; passing null returns the flag to
     * unspecified, so isPinned becomes false.
     */
    fun withPin(pin: Boolean?): SozvSnippet = copy(pin = pin)

    /**
     * Unknown type strings map to CARD, while rawType keeps the string as sent.
     */
    enum class Type(val wire: String) {
        RIDE("ride"),
        ROUTE("route"),
        PLACE("place"),
        QUOTE("quote"),
        SHIFT("shift"),
        RECEIPT("receipt"),
        CARD("card");

        companion object {
            @JvmStatic
            fun of(raw: String?): Type {
                // Input is trimmed and lowercased before matching, so " Ride " maps to RIDE; null
                // or anything unmatched gives CARD.
                val value = raw?.trim()?.lowercase()
                return entries.firstOrNull { it.wire == value } ?: CARD
            }
        }
    }

    enum class Tone(val wire: String) {
        OK(""),
        WARN("warn"),
        BAD(""),
        MUTED("muted");

        companion object {
            /**
             * Same matching as Type.of, with MUTED as the fallback for null or unmatched text.
             */
            fun of(raw: String?): Tone {
                val value = raw?.trim()?.lowercase()
                return entries.firstOrNull { it.wire == value } ?: MUTED
            }
        }
    }

    /**
     * Button styles; missing or unknown names fall back to SECONDARY.
     */
    enum class Style(val wire: String) {
        PRIMARY("primary"),
        SECONDARY("secondary"),
        DANGER("danger");

        companion object {
            fun of(raw: String?): Style {
                val value = raw?.trim()?.lowercase()
                return entries.firstOrNull { it.wire == value } ?: SECONDARY
            }
        }
    }

    data class Status(val text: String, val tone: Tone)

    data class Source(val label: String, val own: Boolean)

    data class Row(val icon: String?, val title: String, val subtitle: String?, val value: String?)

    /** A route endpoint; coordinates are optional. */
    data class Point(val label: String, val lat: Double?, val lon: Double?) {
        /**
         * Both coordinates must be non-null; a point with only one of them counts as having none.
         */
        val hasCoordinates: Boolean get() = lat != null && lon != null
    }

    data class Route(
        val from: Point?,
        val to: Point,
        val eta: String?,
        /** Path as lat/lon pairs. */
        val path: List<Pair<Double, Double>>? = null,
    )

    data class Line(val label: String, val value: String)

    data class Action(
        val id: String,
        val title: String,
        val style: Style,
        val icon: String?,
        val payload: JSONObject?,
    )

    data class RouteApp(
        val id: String,
        val title: String,
        val subtitle: String?,
        val urlTemplate: String?,
        val own: Boolean,
        val supportsVias: Boolean = false,
    )

    /**
     * ratingText defaults to formatRating(rating), so 4.0 shows as "4" and 4.5 as "4.5"; the
     * parser passes the sent text instead, such as "4,8".
     */
    data class Driver(
        val name: String,
        val photo: String?,
        val rating: Double?,
        val phone: String?,
        val ratingText: String? = rating?.let { formatRating(it) },
    )

    /**
     * A payment status that arrives without a tone gets MUTED.
     */
    data class Payment(
        val label: String,
        val status: String?,
        val statusTone: Tone = Tone.MUTED,
    )

    /** Map coordinates with an optional zoom level. */
    data class MapPoint(val lat: Double, val lon: Double, val zoom: Int?)

    /** A "+N more" tail with the remaining cards inline. */
    data class More(val title: String, val count: Int, val items: List<SozvSnippet>)

    /**
     * Builds a snippet on the client, trimming values and dropping blank ones.
     */
    class Builder(
        private val type: Type,
        private val id: String,
        private val title: String,
    ) {
        private var subtitle: String? = null
        private var address: String? = null
        private var about: String? = null
        private var status: Status? = null
        private var source: Source? = null
        private val photos: MutableList<String> = mutableListOf()
        private var price: String? = null
        private val tags: MutableList<String> = mutableListOf()
        private val rows: MutableList<Row> = mutableListOf()
        private var route: Route? = null
        private val lines: MutableList<Line> = mutableListOf()
        private var total: Line? = null
        private val actions: MutableList<Action> = mutableListOf()
        private val routeApps: MutableList<RouteApp> = mutableListOf()
        private var driver: Driver? = null
        private var time: String? = null
        private var payment: Payment? = null
        private var map: MapPoint? = null
        // moreTitle stays null until more or addMoreItem is called; any non-null value, even an
        // empty one, makes build emit a More tail.
        private var moreTitle: String? = null
        private var moreCount: Int = 0
        private val moreItems: MutableList<SozvSnippet> = mutableListOf()
        private var order: String? = null
        private var live: Boolean = false
        private var pin: Boolean? = null
        private var placeKind: String? = null
        private var attribution: String? = null

        // Shared by most setters: it trims and turns blank text into null, which the setters treat
        // as "drop this value".
        private fun clean(value: String?): String? =
            value?.trim()?.takeIf { it.isNotEmpty() }

        fun subtitle(value: String?) = apply { subtitle = clean(value) }

        fun address(value: String?) = apply { address = clean(value) }

        fun about(value: String?) = apply { about = clean(value) }

        // A blank text clears any status set earlier instead of keeping it.
        fun status(text: String?, tone: Tone) = apply {
            status = clean(text)?.let { Status(it, tone) }
        }

        fun source(label: String?, own: Boolean) = apply {
            source = clean(label)?.let { Source(it, own) }
        }

        /** Keeps only http(s) URLs. */
        fun addPhoto(url: String) = apply {
            val cleaned = clean(url)
            if (cleaned != null && (cleaned.startsWith("https://") || cleaned.startsWith("http://"))) {
                photos.add(cleaned)
            }
        }

        fun price(value: String?) = apply { price = clean(value) }

        fun addTag(value: String) = apply { clean(value)?.let { tags.add(it) } }

        // Rows without a non-blank title are skipped; optional parts become null when blank.
        fun addRow(icon: String?, title: String, subtitle: String?, value: String?) = apply {
            val t = clean(title) ?: return@apply
            rows.add(Row(clean(icon), t, clean(subtitle), clean(value)))
        }

        // The endpoints are stored as given and only eta is cleaned; the builder sets no path.
        fun route(from: Point?, to: Point, eta: String?) = apply {
            route = Route(from, to, clean(eta))
        }

        // The label is required; the value is trimmed and kept even when blank.
        fun addLine(label: String, value: String) = apply {
            val l = clean(label) ?: return@apply
            lines.add(Line(l, value.trim()))
        }

        // A blank label clears any total set earlier.
        fun total(label: String, value: String) = apply {
            total = clean(label)?.let { Line(it, value.trim()) }
        }

        // Both id and title must be non-blank, or the action is skipped without notice.
        fun addAction(id: String, title: String, style: Style, icon: String?, payload: JSONObject?) = apply {
            val trimmedId = clean(id) ?: return@apply
            val trimmedTitle = clean(title) ?: return@apply
            actions.add(Action(trimmedId, trimmedTitle, style, clean(icon), payload))
        }

        /** Dropped if no `id`. */
        fun addRouteApp(id: String, title: String, subtitle: String?, urlTemplate: String?, own: Boolean) = apply {
            // The title falls back to the id when blank, and supportsVias keeps its default of
            // false.
            val trimmedId = clean(id) ?: return@apply
            routeApps.add(RouteApp(trimmedId, clean(title) ?: trimmedId, clean(subtitle), clean(urlTemplate), own))
        }

        // A blank name clears the driver; ratingText is then derived from rating by Driver's
        // default.
        fun driver(name: String, photo: String?, rating: Double?, phone: String?) = apply {
            driver = clean(name)?.let { Driver(it, clean(photo), rating, clean(phone)) }
        }

        fun time(value: String?) = apply { time = clean(value) }

        fun payment(label: String?, status: String?) = apply {
            payment = clean(label)?.let { Payment(it, clean(status)) }
        }

        // Unlike the two-argument overload, which leaves Payment's MUTED default, this one sets
        // the tone explicitly.
        fun payment(label: String?, status: String?, tone: Tone) = apply {
            payment = clean(label)?.let { Payment(it, clean(status), tone) }
        }

        fun order(value: String?) = apply { order = clean(value) }

        /** The zoom, if given, is clamped to 3..19. */
        fun map(lat: Double, lon: Double, zoom: Int?) = apply {
            // Example: zoom 25 becomes 19, zoom 1 becomes 3, and null stays null; the coordinates
            // are stored without range checks.
            map = MapPoint(lat, lon, zoom?.let { it.coerceIn(3, 19) })
        }

        fun more(title: String?, count: Int) = apply {
            // A blank title is stored as an empty non-null value, so the tail still exists; build
            // may raise the count to the number of items.
            moreTitle = clean(title) ?: ""
            moreCount = count
        }

        /** Starts the tail if needed; the item's own `more` is dropped. */
        fun addMoreItem(item: SozvSnippet) = apply {
            if (moreTitle == null) moreTitle = ""
            // Clearing the nested tail keeps tails one level deep, the same limit the parser
            // applies through depth.
            moreItems.add(item.copy(more = null))
        }

        fun live(value: Boolean) = apply { live = value }
        fun pin(value: Boolean?) = apply { pin = value }

        /** Trimmed and lowercased. */
        fun placeKind(value: String?) = apply {
            placeKind = clean(value)?.lowercase()
        }

        fun attribution(value: String?) = apply { attribution = clean(value) }

        // Lists are copied with toList, so later builder calls don't change a built snippet. A
        // blank title falls back to the type's wire name, such as "ride". The tail count is the
        // larger of the declared count and the items added: more("More", 2) with 3 items gives 3.
        fun build(): SozvSnippet = SozvSnippet(
            type = type,
            rawType = type.wire,
            id = id.trim(),
            title = title.trim().ifEmpty { type.wire },
            subtitle = subtitle,
            address = address,
            about = about,
            status = status,
            source = source,
            photos = photos.toList(),
            price = price,
            tags = tags.toList(),
            rows = rows.toList(),
            route = route,
            lines = lines.toList(),
            total = total,
            actions = actions.toList(),
            routeApps = routeApps.toList(),
            driver = driver,
            time = time,
            payment = payment,
            map = map,
            more = moreTitle?.let { More(it, count = maxOf(moreCount, moreItems.size), items = moreItems.toList()) },
            order = order,
            live = live,
            pin = pin,
            placeKind = placeKind,
            attribution = attribution,
        )
    }

    companion object {
        /**
         * Exposed as a static field for Java callers.
         */
        @JvmField
        val PLACE_KINDS: List<String> = listOf(
            "coffee", "food", "bar", "bakery", "icecream", "fastfood", "carwash",
            "fuel", "charge", "tyres", "store", "parking", "hotel", "other",
        )

        /**
         * The snippet stored under `snippet` in a message's metadata, or null.
         * A `pinned` flag beside it, when present, overrides the snippet's own pin.
         */
        @JvmStatic
        fun fromMessageMetadata(metadata: JSONObject?): SozvSnippet? {
            if (metadata == null) return null
            // A missing or unparseable snippet returns null, even when a pinned flag is present.
            val parsed = parse(metadata.optJSONObject("snippet")) ?: return null
            // pinned is read through bool, so "yes" or 1 pins the card, while an unrecognized
            // string leaves the snippet's own pin.
            return metadata.bool("pinned")?.let(parsed::withPin) ?: parsed
        }

        @JvmStatic
        fun parse(json: String): SozvSnippet? =
            runCatching { parse(JSONObject(json)) }.getOrNull()

        @JvmStatic
        fun parse(json: JSONObject?): SozvSnippet? = parse(json, depth = 0)

        @JvmStatic
        fun parseList(array: JSONArray?): List<SozvSnippet> =
            (0 until (array?.length() ?: 0)).mapNotNull { parse(array?.optJSONObject(it)) }

        @JvmStatic
        fun subtitleDroppingRoute(subtitle: String?, route: Route?): String? {
            if (subtitle == null) return null
            // Without a route there is nothing to compare against, so the subtitle is returned
            // untouched.
            if (route == null) return subtitle
            // Endpoint labels are trimmed and lowercased, and blank ones are filtered out, since
            // contains on a blank label would match every part.
            val endpoints = listOfNotNull(route.from?.label, route.to.label)
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
            val kept = subtitle.split(*charArrayOf())
                .map { it.trim { ch -> ch.isWhitespace() || ch == ',' } }
                .filter { part ->
                    if (part.isEmpty() || part.contains("") || part.contains("->")) return@filter false
                    val normalized = part.lowercase()
                    endpoints.none { normalized.contains(it) }
                }
                .joinToString("")
            return kept.ifEmpty { null }
        }

        @JvmStatic
        fun subtitleDroppingStatus(subtitle: String?, status: String?): String? {
            if (subtitle == null) return null
            val statusWords = status?.lowercase()?.filterNot(Char::isWhitespace).orEmpty()
            if (statusWords.isEmpty()) return subtitle
            var subtitleIndex = 0
            var statusIndex = 0
            while (subtitleIndex < subtitle.length && statusIndex < statusWords.length) {
                val ch = subtitle[subtitleIndex]
                if (!ch.isWhitespace()) {
                    // Any mismatch returns the subtitle unchanged.
                    if (ch.lowercaseChar() != statusWords[statusIndex]) return subtitle
                    statusIndex += 1
                }
                subtitleIndex += 1
            }
            // The subtitle ran out before the status did, so there is no prefix match.
            if (statusIndex < statusWords.length) return subtitle
            // This is a word-boundary check: with status "On the way", "On the wayside" stops at
            // 's' and is returned whole.
            if (subtitleIndex < subtitle.length && subtitle[subtitleIndex].isLetterOrDigit()) return subtitle
            while (subtitleIndex < subtitle.length &&
                (subtitle[subtitleIndex].isWhitespace() || "".contains(subtitle[subtitleIndex]))
            ) {
                subtitleIndex += 1
            }
            // A subtitle that was only the status, such as "On the way", becomes null.
            return subtitle.substring(subtitleIndex).trim().ifEmpty { null }
        }

        /**
         * Whole finite values drop the fraction, so 5.0 gives "5" and 4.75 gives "4.75"; NaN fails
         * the equality test and prints as "NaN".
         */
        internal fun formatRating(value: Double): String =
            if (value == floor(value) && !value.isInfinite()) value.toLong().toString() else value.toString()

        /**
         * depth counts how far down the more items this call is; only depth zero reads a tail.
         */
        private fun parse(source: JSONObject?, depth: Int): SozvSnippet? {
            if (source == null) return null
            val nestedSnippet = source.optJSONObject("snippet")
            // When kind is "snippet" and a snippet object sits beside it, the inner object is
            // parsed as the card; otherwise the object itself is.
            val json = if (nestedSnippet != null && source.str("kind") == "snippet") nestedSnippet else source

            // The title is the only required field; without it the whole card is null.
            val title = json.str("title") ?: return null
            val rawType = json.str("type") ?: "card"

            // `fields` is read only when `lines` yields nothing.
            val lines = json.objects("lines").mapNotNull(::line)
                .ifEmpty { json.objects("fields").mapNotNull(::line) }

            // `buttons` is read only when `actions` yields nothing; the first
            // button defaults to primary, the rest to secondary.
            val actions = json.objects("actions").mapNotNull { parseAction(it) }
                .ifEmpty {
                    // Example: buttons [a, b, c] without style keys give PRIMARY, SECONDARY and
                    // SECONDARY; an explicit style on any button overrides this.
                    json.objects("buttons").mapIndexedNotNull { index, raw ->
                        parseAction(raw, defaultStyle = if (index == 0) Style.PRIMARY else Style.SECONDARY)
                    }
                }

            // An object without usable text falls through to the string form, which str rejects
            // for objects, so the status is then null.
            val statusObj = json.optJSONObject("status")
            val status = statusObj?.str("text")
                ?.let { Status(it, Tone.of(statusObj.str("tone"))) }
                ?: json.str("status")?.let { Status(it, Tone.MUTED) }

            // Same object-or-string pattern as status; a plain string source is never own.
            val sourceObj = json.optJSONObject("source")
            val src = sourceObj?.str("label")
                ?.let { Source(it, sourceObj.optBoolean("", false)) }
                ?: json.str("source")?.let { Source(it, false) }

            val routeJson = json.optJSONObject("route")
            // The route exists only when its destination point resolves; the origin is optional.
            val end = routeJson?.let { point(it, "") }
            val route = if (routeJson != null && end != null) {
                val path = routeJson.optJSONArray("path")
                val count = path?.length() ?: 0
                // Invalid pairs are dropped one by one, and the rest of the path is kept.
                val points = (0 until count).mapNotNull { index ->
                    val pair = path?.optJSONArray(index) ?: return@mapNotNull null
                    if (pair.length() != 2) return@mapNotNull null
                    val latitude = pair.optDouble(0, Double.NaN)
                    val longitude = pair.optDouble(1, Double.NaN)
                    // The range checks also reject infinities, since they fall outside both
                    // ranges.
                    if (!latitude.isNaN() &&
                        !longitude.isNaN() &&
                        latitude in -90.0..90.0 &&
                        longitude in -180.0..180.0
                    ) {
                        latitude to longitude
                    } else {
                        null
                    }
                }.take(128)
                // The 128 cap applies after filtering, so it counts valid points; fewer than 2
                // leaves path null. Example: [[55.7,37.6],[91,0],[55.8,37.7]] keeps two points.
                Route(point(routeJson, "from"), end, routeJson.str(""), path = if (points.size < 2) null else points)
            } else {
                null
            }

            val total = json.optJSONObject("total")?.let { line(it) }

            val routeApps = json.objects("route_apps").mapNotNull { raw ->
                val id = raw.str("") ?: return@mapNotNull null
                // The title falls back from title to name to the id.
                RouteApp(
                    id = id,
                    title = raw.str("title") ?: raw.str("name") ?: id,
                    subtitle = raw.str("subtitle"),
                    urlTemplate = raw.str("url_template"),
                    own = raw.optBoolean("", false),
                )
            }

            // A bare string becomes a driver with only a name.
            val driverObj = json.optJSONObject("driver")
            val driver = when {
                // A driver object without a name yields no driver; the bare-string branch is not
                // tried, because the object branch was chosen.
                driverObj != null -> driverObj.str("name")?.let { name ->
                    val ratingText = driverObj.str("rating")
                    // rating is read as a number first, else as text with a comma decimal, so
                    // "4,8" becomes 4.8 while ratingText keeps "4,8".
                    Driver(
                        name = name,
                        photo = driverObj.str("photo")?.takeIf { it.startsWith("https://") || it.startsWith("http://") },
                        rating = driverObj.num("rating") ?: ratingText?.replace(',', '.')?.toDoubleOrNull(),
                        phone = driverObj.str("phone"),
                        ratingText = ratingText,
                    )
                }
                json.str("driver") != null -> Driver(name = json.str("driver")!!, photo = null, rating = null, phone = null)
                else -> null
            }

            // The time comes from the when key.
            val time = json.str("when")

            val paymentObj = json.optJSONObject("payment")
            // Example: {"label":"Card","status":{"text":"Paid","tone":"warn"}} gives tone WARN,
            // while a flat status string keeps MUTED. An object without a label falls to
            // str("payment"), which returns null for objects.
            val payment = paymentObj?.str("label")?.let { label ->
                val nestedStatus = paymentObj.optJSONObject("status")
                if (nestedStatus != null) {
                    Payment(label, nestedStatus.str("text"), Tone.of(nestedStatus.str("tone")))
                } else {
                    Payment(label, paymentObj.str("status"))
                }
            } ?: json.str("payment")?.let { Payment(it, null) }

            // Either alias set may supply a coordinate; a missing or out-of-range coordinate drops
            // the whole map.
            val mapObj = json.optJSONObject("map")
            val map = mapObj?.let {
                val lat = it.num("lat") ?: it.num("latitude")
                val lon = it.num("lon") ?: it.num("lng") ?: it.num("longitude")
                if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
                    null
                } else {
                    // The zoom is truncated, then clamped: 21.7 becomes 19, and 2.9 becomes 2,
                    // then 3.
                    MapPoint(lat, lon, it.num("zoom")?.toInt()?.coerceIn(3, 19))
                }
            }

            // Nested items parse at depth 1, which reads no more, so tails never nest.
            val moreObj = if (depth > 0) null else json.optJSONObject("more")
            val more = moreObj?.let {
                val inline = it.objects("items").mapNotNull { raw -> parse(raw, depth + 1) }
                // Example: count 5 with two parsable items keeps 5; a missing or non-positive
                // count uses the item count; no items and no count gives no tail.
                val count = it.num("count")?.toInt()?.takeIf { value -> value > 0 } ?: inline.size
                if (inline.isEmpty() && count == 0) {
                    null
                } else {
                    More(it.str("title") ?: "", count, inline)
                }
            }

            return SozvSnippet(
                type = Type.of(rawType),
                rawType = rawType,
                id = json.str("") ?: "",
                title = title,
                subtitle = json.str("subtitle"),
                address = json.str("address"),
                about = json.str("about"),
                status = status,
                source = src,
                photos = json.strings("photos").filter { it.startsWith("https://") || it.startsWith("http://") },
                price = json.str("price"),
                tags = json.strings("tags"),
                rows = json.objects("rows").mapNotNull {
                    // Rows without a title are dropped.
                    val rowTitle = it.str("title") ?: return@mapNotNull null
                    Row(
                        icon = it.str("icon"),
                        title = rowTitle,
                        subtitle = it.str("subtitle"),
                        value = it.str("value"),
                    )
                },
                route = route,
                lines = lines,
                total = total,
                actions = actions,
                routeApps = routeApps,
                driver = driver,
                time = time,
                payment = payment,
                map = map,
                more = more,
                order = json.str("order"),
                live = json.bool("live") ?: false,
                pin = json.bool("pin"),
                placeKind = json.str("kind")?.lowercase(),
                attribution = json.str("attribution"),
            )
        }

        /**
         * A scalar (string, number or boolean) as trimmed text; null when the key is
         * absent, null, blank, or holds an object or array.
         */
        private fun JSONObject.str(key: String): String? {
            // Example: 12 gives "12", true gives "true", "  " gives null, and {"a":1} gives null.
            if (!has(key) || isNull(key)) return null
            val text = when (val v = opt(key)) {
                is String -> v
                is Number, is Boolean -> v.toString()
                else -> return null
            }
            text.trim().takeIf { it.isNotEmpty() }?.let { return it }
            return null
        }

        /** Accepts booleans, numbers (non-zero is true) and strings such as "true", "1" or "yes". */
        private fun JSONObject.bool(key: String): Boolean? {
            if (!has(key) || isNull(key)) return null
            // Numbers go through toInt, so 0.5 truncates to 0 and reads as false; strings other
            // than the listed words give null.
            return when (val v = opt(key)) {
                is Boolean -> v
                is Number -> v.toInt() != 0
                is String -> when (v.trim().lowercase()) {
                    "true", "1", "yes" -> true
                    "false", "0", "" -> false
                    else -> null
                }
                else -> null
            }
        }

        /** Accepts numbers and numeric strings; NaN and infinities are rejected. */
        private fun JSONObject.num(key: String): Double? {
            if (!has(key) || isNull(key)) return null
            // Example: "12.5" gives 12.5; the string "NaN" parses but is rejected below.
            val value = when (val raw = opt(key)) {
                is Number -> raw.toDouble()
                is String -> raw.trim().toDoubleOrNull()
                else -> null
            } ?: return null
            return value.takeIf { !it.isNaN() && !it.isInfinite() }
        }

        private fun JSONObject.objects(key: String): List<JSONObject> {
            // A missing or non-array key gives an empty list, and non-object entries are skipped.
            val array = optJSONArray(key) ?: return emptyList()
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }

        /** String and number entries only, trimmed and non-blank. */
        private fun JSONObject.strings(key: String): List<String> {
            val array = optJSONArray(key) ?: return emptyList()
            return (0 until array.length()).mapNotNull { i ->
                if (array.isNull(i)) return@mapNotNull null
                // Numbers are stringified, so [1, " a ", null, true] gives ["1", "a"].
                when (val value = array.opt(i)) {
                    is String, is Number -> value.toString().trim().takeIf { it.isNotEmpty() }
                    else -> null
                }
            }
        }

        private fun point(node: JSONObject, key: String): Point? {
            // A nested object is tried first. If it has no label, str on the same key returns null
            // for objects, so no point results; a plain string gives a label-only point.
            node.optJSONObject(key)?.let { nested -> point(nested)?.let { return it } }
            return node.str(key)?.let { Point(label = it, lat = null, lon = null) }
        }

        /** A labelled point; each coordinate is kept when present. */
        private fun point(json: JSONObject): Point? {
            // Each coordinate may be null on its own, and no range check is applied here.
            val lon = json.num("lon") ?: json.num("lng") ?: json.num("longitude")
            val lat = json.num("lat") ?: json.num("latitude")
            return Point(label = json.str("label") ?: return null, lat = lat, lon = lon)
        }

        /**
         * A missing label drops the line, while a missing value still yields a line with a blank
         * value.
         */
        private fun line(json: JSONObject): Line? =
            json.str("label")?.let { Line(it, json.str("value") ?: "") }

        private fun parseAction(json: JSONObject, defaultStyle: Style? = null): Action? {
            val id = json.str("") ?: return null
            val title = json.str("title") ?: json.str("label") ?: return null
            // defaultStyle applies only when the style key is absent; a style key that is present
            // but null or unknown gives SECONDARY.
            val style = if (json.has("style")) Style.of(json.str("style")) else defaultStyle ?: Style.SECONDARY
            return Action(id, title, style, json.str("icon"), json.optJSONObject("payload"))
        }
    }
}
