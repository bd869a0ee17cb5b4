/*
 * One-call wrappers that create library objects or do one cache lookup.
 */
package okhttp3

import android.media.AudioRecord
import android.media.AudioTrack
import java.util.StringJoiner
import java.util.concurrent.CompletableFuture

fun createAudioRecordBuilder() = AudioRecord.Builder()

fun createAudioTrackBuilder() = AudioTrack.Builder()

/**
 * ClassValue computes the value for a type on first use, then returns the cached one.
 */
fun getCachedValue(cache: ClassValue<*>, type: Class<*>): Any? = cache.get(type)

fun createStringJoiner(
    delimiter: CharSequence,
    prefix: CharSequence,
    suffix: CharSequence
) = StringJoiner(delimiter, prefix, suffix)

fun createCompletableFuture() = CompletableFuture<Any>()
