// Installs the stand-ins the Android host lacks under Robolectric, before the program starts: the
// system calendar and media providers, a microphone that hears a steady 440 Hz tone in real time, the
// system text-to-speech engine, which binds and reports success to each new TextToSpeech, the
// external storage documents provider, the Settings screens for overlay permission and app details,
// and an installed Spotify app (its remote is the SDK stand-in in stubs/src/main/java).
package io.flutter.host

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.CalendarContract
import android.provider.MediaStore
import android.provider.Settings
import com.spotify.android.appremote.api.SpotifyAppRemote
import android.speech.tts.TextToSpeech
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import kotlin.math.PI
import kotlin.math.sin

object StandIns {
    fun install() {
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(MediaStoreProviderStandIn::class.java, MediaStore.AUTHORITY)
        ShadowAudioRecord.setSourceProvider { record -> ToneMicrophone(record.sampleRate, record.channelCount) }
        ExternalStorageProviderStandIn.install()
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for (action in listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
            val settings = ComponentName("com.android.settings", "com.android.settings.$action")
            packages.addActivityIfNotPresent(settings)
            packages.addIntentFilterForActivity(settings, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        }
        packages.installPackage(PackageInfo().apply {
            packageName = SpotifyAppRemote.SPOTIFY_PACKAGE_NAME
            applicationInfo = ApplicationInfo().apply { packageName = SpotifyAppRemote.SPOTIFY_PACKAGE_NAME }
        })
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
