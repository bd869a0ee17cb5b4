package one.sozv.chatkit.call

import android.media.AudioFormat
import kotlin.math.sqrt

/**
 * Level of the raw microphone capture, fed from the audio module's sample callback and read by
 * the talk-level poll. [take] returns the loudest level since the previous take (0..1).
 */
internal object NativeMicLevel {
    private val lock = Any()
    private var peak = 0.0

    fun onSamples(data: ByteArray?, audioFormat: Int) {
        if (data == null || data.isEmpty()) return
        // Only 16-bit PCM is measured; other formats leave the level as it is.
        if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) return
        var sum = 0.0
        val count = data.size / 2
        if (count == 0) return
        for (i in 0 until count) {
            val sample = ((data[2 * i + 1].toInt() shl 8) or (data[2 * i].toInt() and 0xFF)).toShort()
            val v = sample / 32768.0
            sum += v * v
        }
        val rms = sqrt(sum / count)
        synchronized(lock) { if (rms > peak) peak = rms }
    }

    fun take(): Double = synchronized(lock) { peak.also { peak = 0.0 } }
}
