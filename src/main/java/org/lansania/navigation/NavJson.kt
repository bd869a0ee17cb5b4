package org.lansania.navigation

/**
 * Minimal JSON reader and writer. Objects read as Map<String, Any?>, arrays as List<Any?>,
 * integers as Long, other numbers as Double, JSON null as null.
 */
internal object NavJson {
    /** The parsed value, or null when the text is not one complete JSON value. */
    fun parseOrNull(text: String): Any? =
        try {
            val reader = Reader(text)
            val value = reader.value()
            reader.skipSpace()
            if (reader.atEnd) value else null
        } catch (e: IllegalArgumentException) {
            null
        }

    fun write(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean -> out.append(value)
            // JSON has no NaN or infinity.
            is Double -> out.append(if (value.isFinite()) value.toString() else "null")
            is Float -> out.append(if (value.isFinite()) value.toString() else "null")
            is Number -> out.append(value.toString())
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((key, item) in value) {
                    if (!first) out.append(',')
                    first = false
                    quote(out, key.toString())
                    out.append(':')
                    write(out, item)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                var first = true
                for (item in value) {
                    if (!first) out.append(',')
                    first = false
                    write(out, item)
                }
                out.append(']')
            }
            else -> quote(out, value.toString())
        }
    }

    private fun quote(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(private val text: String) {
        private var i = 0

        val atEnd: Boolean get() = i >= text.length

        fun skipSpace() {
            while (i < text.length && text[i].let { it == ' ' || it == '\t' || it == '\n' || it == '\r' }) i++
        }

        private fun fail(): Nothing = throw IllegalArgumentException("bad JSON at $i")

        private fun peek(): Char = if (i < text.length) text[i] else fail()

        fun value(): Any? {
            skipSpace()
            return when (peek()) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> number()
            }
        }

        private fun literal(word: String, value: Any?): Any? {
            if (!text.startsWith(word, i)) fail()
            i += word.length
            return value
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            i++
            skipSpace()
            if (peek() == '}') { i++; return map }
            while (true) {
                skipSpace()
                if (peek() != '"') fail()
                val key = string()
                skipSpace()
                if (peek() != ':') fail()
                i++
                map[key] = value()
                skipSpace()
                when (peek()) {
                    ',' -> i++
                    '}' -> { i++; return map }
                    else -> fail()
                }
            }
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            i++
            skipSpace()
            if (peek() == ']') { i++; return list }
            while (true) {
                list.add(value())
                skipSpace()
                when (peek()) {
                    ',' -> i++
                    ']' -> { i++; return list }
                    else -> fail()
                }
            }
        }

        private fun string(): String {
            val out = StringBuilder()
            i++
            while (true) {
                val c = peek()
                i++
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        val e = peek()
                        i++
                        when (e) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                if (i + 4 > text.length) fail()
                                out.append(text.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: fail())
                                i += 4
                            }
                            else -> fail()
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun number(): Any {
            val start = i
            var fractional = false
            while (i < text.length) {
                val c = text[i]
                if (c in '0'..'9' || c == '-' || c == '+') {
                    i++
                } else if (c == '.' || c == 'e' || c == 'E') {
                    fractional = true
                    i++
                } else {
                    break
                }
            }
            val raw = text.substring(start, i)
            if (raw.isEmpty()) fail()
            if (!fractional) raw.toLongOrNull()?.let { return it }
            return raw.toDoubleOrNull() ?: fail()
        }
    }
}
