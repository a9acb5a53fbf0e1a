// Stand-in for the phone's microphone in a quiet room, for turn-taking dialogs (StandIns' default
// microphone hears a steady tone): Robolectric's AudioRecord reads, each taking as long as the
// 16-bit mono audio it returns. It gives silence unless someone speaks: speak(ms) puts that much
// of a 440 Hz tone into the next reads; speak(0) just makes the room quiet.
package io.flutter.host

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.sin

object MicStandIn {
    /** Speech still to come, in microseconds. */
    private var speechUs = 0L

    /** Someone speaks into the microphone for [ms] milliseconds, from the next read on. */
    @Synchronized
    fun speak(ms: Long) {
        speechUs = ms * 1000
        ShadowAudioRecord.setSourceProvider { record -> Source(record) }
    }

    /** Takes up to [samples] samples of speech at [rate]; answers how many are speech. */
    @Synchronized
    private fun takeSpeech(samples: Int, rate: Int): Int {
        val voiced = minOf(samples.toLong(), speechUs * rate / 1_000_000).toInt()
        speechUs = maxOf(0L, speechUs - voiced * 1_000_000L / rate)
        return voiced
    }

    private class Source(private val record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
        private var phase = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val rate = record.sampleRate
            val samples = sizeInBytes / 2
            val voiced = takeSpeech(samples, rate)
            for (i in 0 until samples) {
                val v = if (i < voiced) (sin(2 * Math.PI * 440 * phase / rate) * 8000).toInt() else 0
                phase++
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            Thread.sleep(samples * 1000L / rate)
            return samples * 2
        }
    }
}
