package org.lansania.navigation

/**
 * A structured piece of a navigation announcement's audio, kept as separate
 * parts rather than one string so a client can assemble the sentence itself.
 */
data class NavAudioPart(
    val kind: Kind,
    /** The locale-bank key of a fragment. */
    val key: String? = null,
    /** The resolved noun (street name or digit run). */
    val name: String? = null,
    /** The spoken form of the part. */
    val spoken: String? = null,
    /** The grammatical case [name] should be given, read from the "case" field. */
    val grammaticalCase: String? = null,
    /** DISTANCE: the magnitude. */
    val value: Double? = null,
    /** DISTANCE: the unit, e.g. "m". */
    val unit: String? = null
) {
    enum class Kind(val rawValue: String) {
        /** A locale-bank fragment, identified by [key]. */
        FRAGMENT("fragment"),
        /** A street name, given in [name]. */
        STREET("street"),
        /** A cardinal number. */
        CARDINAL("cardinal"),
        /** An ordinal number. */
        ORDINAL("ordinal"),
        /** A distance as [value] and [unit]. */
        DISTANCE("distance"),
        UNKNOWN("unknown");

        companion object {
            /**
             * A missing or unrecognised "type" becomes UNKNOWN instead of failing the parse.
             */
            fun fromRaw(raw: String?): Kind = values().firstOrNull { it.rawValue == raw } ?: UNKNOWN
        }
    }

    companion object {
        /**
         * Returns null only when json is not a dictionary; a field of the wrong type becomes null
         * rather than throwing.
         */
        internal fun fromJson(json: Any?): NavAudioPart? {
            val obj = NavJsonValues.dict(json) ?: return null
            // Any JSON number, integer or fractional, is widened to Double for value.
            return NavAudioPart(
                kind = Kind.fromRaw(obj["type"] as? String),
                key = obj["key"] as? String,
                name = obj["name"] as? String,
                spoken = obj["spoken"] as? String,
                grammaticalCase = obj["case"] as? String,
                value = (obj["value"] as? Number)?.toDouble(),
                unit = obj["unit"] as? String
            )
        }
    }
}
