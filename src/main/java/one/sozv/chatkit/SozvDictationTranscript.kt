package one.sozv.chatkit

import kotlin.math.abs

/** Pure transcript bookkeeping for voice dictation. */
class SozvDictationTranscript {
    /** Words already committed to the draft (the part the user sees as settled). */
    var confirmed: List<String> = emptyList()
        private set

    /** The newest partial hypothesis from the recognizer. */
    var current: List<String> = emptyList()
        private set

    /** The longer hypothesis held back after the recognizer shrank it. */
    var held: List<String> = emptyList()
        private set

    /** Words confirmed during the current recognition task. */
    private var taskWords: List<String> = emptyList()

    /** The volatile tail: a held hypothesis, or the held words plus the current partial. */
    val pending: List<String>
        get() = if (hasPrefix(held, current)) held else held + current

    val all: List<String>
        get() = confirmed + pending

    /** The draft text: committed words plus the fluid tail. */
    val text: String
        get() = all.joinToString(" ")

    /** A new recognition task started: commit any leftover tail, keep nothing pending. */
    fun newTask() {
        commit()
        // This is reset after commit, so repeats are only dropped within one task.
        taskWords = emptyList()
    }

    /** Applies one recognizer callback. A much shorter hypothesis that is a prefix of the
     * previous one keeps the previous one held; otherwise the previous one is confirmed. */
    fun result(text: String?, final: Boolean) {
        text?.let { spoken ->
            var words = split(spoken)
            // Drop a repeat of the words this task already confirmed.
            if (taskWords.isNotEmpty() && hasPrefix(words, taskWords)) {
                words = words.drop(taskWords.size)
            }
            val basis = held.ifEmpty { current }
            // This branch runs when the basis has at least 4 words and the new hypothesis is less
            // than half its length. With 6 basis words, 2 new words trigger it and 3 don't.
            if (basis.size >= 4 && words.size * 2 < basis.size) {
                if (hasPrefix(basis, words)) {
                    // A shorter prefix of the basis: keep the longer hypothesis held.
                    held = basis
                } else {
                    // The new words are not a prefix, so the recognizer has moved on and the basis
                    // is kept as confirmed text.
                    confirm(basis)
                    held = emptyList()
                }
            } else if (held.isNotEmpty() && !hasPrefix(words, held) && !hasPrefix(held, words)) {
                confirm(held)
                held = emptyList()
            } else if (held.isNotEmpty() && words.size >= held.size) {
                // The new words extend the held ones, so current now covers them.
                held = emptyList()
            }
            current = words
        }
        if (final) commit()
    }

    /** Moves the whole pending tail into the confirmed draft. */
    fun commit() {
        confirm(pending)
        held = emptyList()
        current = emptyList()
    }

    /** Replaces one confirmed word with the words of [value] (spoken correction). */
    fun replace(index: Int, value: String) {
        if (index !in confirmed.indices) return
        confirmed = confirmed.subList(0, index) + split(value) + confirmed.subList(index + 1, confirmed.size)
    }

    /** Finds where a selected word is now: the match nearest [near] wins, else [near] clamped
     * to the last confirmed index. */
    fun indexOf(word: String, near: Int): Int? {
        if (near in confirmed.indices && confirmed[near] == word) return near
        return confirmed.indices
            .filter { confirmed[it] == word }
            .minByOrNull { abs(it - near) }
            ?: if (confirmed.isEmpty()) null else near.coerceAtMost(confirmed.size - 1)
    }

    private fun confirm(words: List<String>) {
        confirmed = confirmed + words
        taskWords = taskWords + words
    }

    companion object {
        fun split(value: String) = value.split(Regex("\\s+")).filter { it.isNotBlank() }

        /**
         * Case and punctuation are ignored, so "Hello," matches "hello".
         */
        fun norm(word: String) = word.lowercase().filter(Char::isLetterOrDigit)

        fun hasPrefix(words: List<String>, prefix: List<String>): Boolean {
            if (prefix.size > words.size) return false
            return prefix.indices.all { norm(words[it]) == norm(prefix[it]) }
        }

        /** The recorder readout: elapsed seconds rendered as m:ss. */
        fun clock(elapsedMs: Long): String {
            // A negative time shows as 0:00. 125000 ms shows as 2:05.
            val seconds = (elapsedMs.coerceAtLeast(0L) / 1000L)
            return "${seconds / 60}:${"%02d".format(seconds % 60)}"
        }
    }
}
