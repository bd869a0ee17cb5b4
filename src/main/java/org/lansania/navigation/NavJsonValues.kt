package org.lansania.navigation

/**
 * Typed reads of values produced by [NavJson]; a value of the wrong type gives null.
 */
internal object NavJsonValues {
    @Suppress("UNCHECKED_CAST")
    fun dict(value: Any?): Map<String, Any?>? = value as? Map<String, Any?>

    /** Elements that are not objects are skipped. */
    fun dictList(value: Any?): List<Map<String, Any?>>? = (value as? List<*>)?.mapNotNull(::dict)

    /** Any JSON number; a fractional one is truncated. */
    fun int(value: Any?): Int? = (value as? Number)?.toInt()

    fun double(value: Any?): Double? = (value as? Number)?.toDouble()

    /** Elements that are not strings are skipped. */
    fun stringList(value: Any?): List<String>? = (value as? List<*>)?.filterIsInstance<String>()
}
