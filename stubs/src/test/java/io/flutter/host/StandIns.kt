// Installs the stand-ins the Android host lacks under Robolectric, before the program starts: the
// system calendar and media providers, a microphone that hears a steady 440 Hz tone in real time, and the
// system text-to-speech engine, which binds and reports success to each new TextToSpeech.
package io.flutter.host

import android.provider.CalendarContract
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import kotlin.math.PI
import kotlin.math.sin

object StandIns {
    fun install() {
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(MediaStoreProviderStandIn::class.java, MediaStore.AUTHORITY)
        ShadowAudioRecord.setSourceProvider { record -> ToneMicrophone(record.sampleRate, record.channelCount) }
    }

    private var boundTts: TextToSpeech? = null

    fun bindTextToSpeech() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        if (tts === boundTts) return
        boundTts = tts
        shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
    }

    /** 16-bit PCM of a 440 Hz tone, delivered no faster than a real microphone records it. */
    class ToneMicrophone(private val sampleRate: Int, private val channels: Int) : ShadowAudioRecord.AudioRecordSource {
        private var frame = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val frames = sizeInBytes / (2 * channels)
            Thread.sleep(frames * 1000L / sampleRate)
            var at = offsetInBytes
            repeat(frames) {
                val sample = (8000 * sin(2 * PI * 440 * frame++ / sampleRate)).toInt()
                repeat(channels) {
                    audioData[at++] = sample.toByte()
                    audioData[at++] = (sample shr 8).toByte()
                }
            }
            return frames * 2 * channels
        }
    }
}
