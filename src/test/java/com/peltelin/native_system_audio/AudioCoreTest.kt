/*
 * Covers native_system_audio/methods and the channels around it. These include recording from the
 * microphone, voice-communication capture, device ingress and screen capture into WAV, as well as
 * PCM playback, audio routes, foreground services, file moves, offline enhancement, and
 * speech_bridge and realtime_bridge routing. Each test gets a fresh DartSide with RECORD_AUDIO
 * granted. Audio comes from TestAudio, DeviceToAstAudioIngress, AstOutputPcmRouter or
 * MediaProjectionStandIn. WAV output is checked by wavInfo, and system state is read from
 * AudioManager, NotificationManager and ForegroundServices.
 */
package com.peltelin.native_system_audio

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import com.peltelin.native_audio_bridge.AstProviderMethodHandler
import com.peltelin.native_audio_bridge.AstProviderMethodRegistry
import com.peltelin.native_audio_bridge.AstProviderPcmPusher
import com.peltelin.native_audio_bridge.AstProviderPcmRegistry
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import com.peltelin.native_system_audio.foreground.ForegroundServiceKind
import com.peltelin.native_system_audio.foreground.ForegroundServices
import com.peltelin.native_system_audio.foreground.NativeConnectedForegroundService
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.MediaProjectionStandIn
import io.flutter.host.TestAudio
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioCoreTest {
    private lateinit var dart: DartSide
    private val audio = "native_system_audio/methods"

    @Before
    fun setUp() {
        dart = DartSide.start()
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() = dart.finish()

    /**
     * Resolves name inside filesDir of the current DartSide's context.
     */
    private fun file(name: String) = File(dart.context.filesDir, name)

    /** (sampleRate, channels, data size) from a WAV header, checked against the file length. */
    private fun wavInfo(file: File): Triple<Int, Int, Int> {
        // These offsets follow the 44-byte PCM header: the RIFF size at 4 must be length − 8,
        // channels sit at 22, the sample rate at 24, and the data size at 40 must be length − 44.
        val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(file.readBytes(), 0, 4))
        assertEquals(file.length().toInt() - 8, b.getInt(4))
        assertEquals(file.length().toInt() - 44, b.getInt(40))
        return Triple(b.getInt(24), b.getShort(22).toInt(), b.getInt(40))
    }

    /**
     * Totals the payload bytes of audio_data_events maps.
     */
    private fun sizes(events: List<Any?>) = events.sumOf { ((it as Map<*, *>)["data"] as ByteArray).size }

    @Test
    fun microphoneRecordingWritesWavAndStreamsTheSameAudio() {
        val events = dart.listen("native_system_audio/audio_data_events")
        // With acceptAudioData, what is written is also streamed, so the WAV's data size must
        // equal the sum of the streamed chunks.
        dart.call(audio, "enableRecord", mapOf("audioSourceType" to 0, "filePath" to file("mic.wav").path, "acceptAudioData" to true))
        dart.waitUntil { events.size >= 2 }
        assertEquals(Reply.Success(true), dart.call(audio, "stopRecord", mapOf("isSave" to true)))
        // Gives the writer 50 ms after stopRecord before the header is read.
        dart.pause(50)
        val (rate, channels, size) = wavInfo(file("mic.wav"))
        assertEquals(16000 to 1, rate to channels)
        assertEquals(sizes(events), size)
    }

    @Test
    fun microphoneRecorderReleasesOnlyItsOwnForegroundHold() {
        dart.call(audio, "acquireForegroundService", mapOf("kind" to "microphone"))
        dart.call(audio, "startMicrophoneRecord", mapOf("filePath" to file("m.wav").path))
        dart.call(audio, "stopRecord")
        // The microphone hold acquired explicitly survives stopRecord; the recorder releases only
        // the hold it took itself.
        assertTrue(ForegroundServices.isActive(ForegroundServiceKind.MICROPHONE))
        dart.call(audio, "releaseForegroundService", mapOf("kind" to "microphone"))
    }

    @Test
    fun deviceIngressIsDenoisedIntoWavUntilPaused() {
        // audioSourceType 3 records what DeviceToAstAudioIngress delivers, denoised in real time.
        dart.call(audio, "enableRecord", mapOf("audioSourceType" to 3, "filePath" to file("dev.wav").path, "realtimeDenoise" to true))
        val pcm = TestAudio.pcm(1000, noise = 1500)
        // The second of audio is delivered in 1280-byte chunks.
        pcm.toList().chunked(1280).forEach { DeviceToAstAudioIngress.deliverStereoPcm(it.toByteArray(), 1) }
        dart.call(audio, "setMeetingLiveOpusPaused", mapOf("paused" to true))
        // While paused, this second full delivery is not written, so the data size equals one copy
        // of pcm.
        DeviceToAstAudioIngress.deliverStereoPcm(pcm, 1)
        dart.call(audio, "stopRecord", mapOf("isSave" to true))
        assertEquals(pcm.size, wavInfo(file("dev.wav")).third)
        // A realtimeDenoise recording leaves a mark, and consumeRealtimeEnhanced answers true for
        // its path.
        assertEquals(Reply.Success(true), dart.call("com.peltelin.audio_enhance", "consumeRealtimeEnhanced", mapOf("path" to file("dev.wav").path)))
    }

    @Test
    fun realtimeEnhancedMarkIsConsumedOnceForANonCanonicalPath() {
        // "./dev2.wav" is not canonical; the mark must still match that same string when it is
        // given back.
        val path = File(dart.context.filesDir, "./dev2.wav").path
        dart.call(audio, "enableRecord", mapOf("audioSourceType" to 3, "filePath" to path, "realtimeDenoise" to true))
        TestAudio.pcm(1000, noise = 1500).toList().chunked(1280).forEach { DeviceToAstAudioIngress.deliverStereoPcm(it.toByteArray(), 1) }
        dart.call(audio, "stopRecord", mapOf("isSave" to true))
        val enhance = "com.peltelin.audio_enhance"
        assertEquals(Reply.Success(true), dart.call(enhance, "consumeRealtimeEnhanced", mapOf("path" to path)))
        // The mark is cleared on its first read, so the second query answers false.
        assertEquals(Reply.Success(false), dart.call(enhance, "consumeRealtimeEnhanced", mapOf("path" to path)))
    }

    @Test
    fun microphoneStoppedBeforeItsStartCompletesHoldsNoForeground() {
        var reply: Reply? = null
        // send lets stopRecord run before startMicrophoneRecord has replied; the start then
        // answers false and leaves no microphone hold.
        dart.send(audio, "startMicrophoneRecord", mapOf("filePath" to file("q.wav").path)) { reply = it }
        dart.call(audio, "stopRecord")
        dart.waitUntil { reply != null }
        assertEquals(Reply.Success(false), reply)
        assertFalse(ForegroundServices.isActive(ForegroundServiceKind.MICROPHONE))
    }

    @Test
    fun voiceCaptureStartedInTheCallSceneLeavesNormalModeWhenDone() {
        val am = dart.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        dart.call(audio, "setRealtimeAudioRoute", mapOf("route" to "voice_communication"))
        dart.call(audio, "startVoiceCommMicCapture", mapOf("filePath" to file("vc2.wav").path))
        dart.call(audio, "setRealtimeAudioRoute", mapOf("route" to "media"))
        // Capture began under voice_communication, and stopping it after the route changed to
        // media must still leave MODE_NORMAL.
        dart.call(audio, "stopVoiceCommMicCapture")
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
    }

    @Test
    fun screenCaptureAfterDisposeStillStreamsSystemAudio() {
        val events = dart.listen("native_system_audio/audio_data_events")
        // Calling dispose before requestScreenCapture must not keep capture from streaming audio.
        dart.call(audio, "dispose")
        dart.call(audio, "requestScreenCapture", mapOf("width" to 320, "height" to 640))
        // The RESULT_OK consent answer starts capture, and audio events must arrive within 3 s.
        dart.answerActivityResult(Activity.RESULT_OK, MediaProjectionStandIn.consentResult())
        assertTrue(dart.waitUntil(3000) { events.isNotEmpty() })
        dart.call(audio, "stopScreenCapture")
    }

    @Test
    fun screenCaptureRunsPlaybackCaptureUntilStopped() {
        val events = dart.listen("native_system_audio/audio_data_events")
        assertEquals(Reply.Success(true), dart.call(audio, "requestScreenCapture", mapOf("width" to 320, "height" to 640)))
        dart.answerActivityResult(Activity.RESULT_OK, MediaProjectionStandIn.consentResult())
        assertEquals(Reply.Success(true), dart.call(audio, "isScreenCapturing"))
        assertTrue(dart.waitUntil(3000) { events.isNotEmpty() })
        dart.call(audio, "stopScreenCapture")
        assertEquals(Reply.Success(false), dart.call(audio, "isScreenCapturing"))
    }

    @Test
    fun voiceCommCaptureWrites16kMonoWav() {
        dart.call(audio, "startVoiceCommMicCapture", mapOf("filePath" to file("vc.wav").path))
        dart.pause(1200)
        // After 1.2 s of capture, the WAV must be 16 kHz mono and not empty.
        assertEquals(Reply.Success(true), dart.call(audio, "stopVoiceCommMicCapture", mapOf("isSave" to true)))
        val (rate, channels, size) = wavInfo(file("vc.wav"))
        assertEquals(16000 to 1, rate to channels)
        assertTrue(size > 0)
    }

    @Test
    fun pcmPlaybackPlaysAppendedAndMirroredAudioAlsoAfterDispose() {
        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        dart.call(audio, "dispose")
        // mirrorChannels lists only left, so router output on the right channel is not played.
        assertEquals(Reply.Success(true), dart.call(audio, "startPcmPlayback", mapOf("sampleRate" to 16000, "mirrorChannels" to listOf("left"))))
        dart.call(audio, "appendPcm", mapOf("data" to ByteArray(3200)))
        AstOutputPcmRouter.writeLeftChannel(ByteArray(640))
        AstOutputPcmRouter.writeRightChannel(ByteArray(320))
        // 3200 appended bytes plus 640 from the left mirror make 3840; the exact equality below
        // also proves the 320 bytes written to the right channel were left out.
        dart.waitUntil { played >= 3840 }
        dart.call(audio, "stopPcmPlayback")
        assertEquals(3840, played)
    }

    @Test
    fun audioRoutesFollowTheRequestedScene() {
        val am = dart.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        dart.call(audio, "setRealtimeAudioRoute", mapOf("route" to "voice_communication"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        dart.call(audio, "setRealtimeAudioRoute", mapOf("route" to "media"))
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        // With output type 2, the vad route selects MODE_IN_COMMUNICATION.
        dart.call(audio, "setTranslationAudioOutput", mapOf("type" to 2))
        dart.call(audio, "setRealtimeAudioRoute", mapOf("route" to "vad"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        dart.call(audio, "restoreSystemAudioRoute")
        dart.call(audio, "applyMediaRouteAfterBleWakeup")
        // Restoring the system route and then applying the route after a wakeup ends in
        // MODE_NORMAL with Bluetooth SCO off.
        assertEquals(AudioManager.MODE_NORMAL to false, am.mode to am.isBluetoothScoOn)
    }

    @Test
    fun foregroundServiceShowsItsNotificationUntilReleased() {
        val nm = dart.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        dart.call(audio, "acquireForegroundService", mapOf("kind" to "connectedDevice", "title" to "Earbuds"))
        dart.call(audio, "updateForegroundService", mapOf("kind" to "connectedDevice", "content" to "Translating"))
        // Exactly one notification is shown, and its text extra holds the updated content.
        val shown = nm.activeNotifications.single().notification.extras
        assertEquals("Translating", shown.getCharSequence("android.text").toString())
        dart.call(audio, "releaseForegroundService", mapOf("kind" to "connectedDevice"))
        // Releasing the connectedDevice kind stops its service.
        assertNull(dart.service(NativeConnectedForegroundService::class.java))
        // An unknown kind answers INVALID_KIND.
        assertEquals("INVALID_KIND", (dart.call(audio, "releaseForegroundService", mapOf("kind" to "radio")) as Reply.Error).code)
    }

    @Test
    fun bleWakeRecordsDeviceAudioBetweenWakeStartAndEnd() {
        // With destination meeting, a wakeup starts a meeting recording that
        // getBleWakeMeetingRecording reports.
        dart.call("realtime_bridge/realtime", "setWakeDestination", mapOf("destination" to "meeting"))
        DeviceToAstAudioIngress.deliverWakeupSignalReceived(true)
        // idle runs the queued main-looper work, so the recording has started before it is
        // queried.
        dart.idle()
        @Suppress("UNCHECKED_CAST")
        val recording = (dart.call(audio, "getBleWakeMeetingRecording") as Reply.Success).value as Map<String, Any?>
        assertEquals(true, recording["active"])
        DeviceToAstAudioIngress.deliverStereoPcm(TestAudio.pcm(500), 1)
        // Passing false ends the wakeup, which closes the WAV and speaks a prompt.
        DeviceToAstAudioIngress.deliverWakeupSignalReceived(false)
        dart.idle()
        assertEquals(16000, wavInfo(File(recording["filePath"] as String)).first)
        // tts is private, so it is read by reflection to reach its shadow and the last text it
        // spoke.
        val tts = BleWakeMeetingPrompt.javaClass.getDeclaredField("tts").apply { isAccessible = true }.get(BleWakeMeetingPrompt)
        assertEquals("会议录音已结束", shadowOf(tts as TextToSpeech).lastSpokenText)
    }

    @Test
    fun renameAndMoveRecordedFiles() {
        dart.call(audio, "enableRecord", mapOf("audioSourceType" to 0, "filePath" to file("a.wav").path))
        dart.call(audio, "stopRecord", mapOf("isSave" to true))
        // newName has no extension, and the file becomes b.wav in the same directory.
        assertEquals(Reply.Success(true), dart.call(audio, "renameFile", mapOf("filePath" to file("a.wav").path, "newName" to "b")))
        assertEquals(Reply.Success(true), dart.call(audio, "moveFile", mapOf("sourcePath" to file("b.wav").path, "destPath" to file("x/c.wav").path)))
        assertTrue(file("x/c.wav").exists() && !file("b.wav").exists())
        // b.wav has already been moved, so a second move answers false.
        assertEquals(Reply.Success(false), dart.call(audio, "moveFile", mapOf("sourcePath" to file("b.wav").path, "destPath" to file("d.wav").path)))
    }

    @Test
    fun enhanceWavFileWritesQuieterMonoWav() {
        // The noisy input is stereo, and the result is checked to be mono.
        val noisy = TestAudio.wav(file("noisy.wav"), TestAudio.pcm(1000, channels = 2, noise = 1500), channels = 2)
        val enhance = "com.peltelin.audio_enhance"
        assertEquals(Reply.Success(true), dart.call(enhance, "isAvailable"))
        assertEquals(Reply.Success(file("clean.wav").path), dart.call(enhance, "enhanceWavFile", mapOf("inputPath" to noisy.path, "outputPath" to file("clean.wav").path)))
        val clean = file("clean.wav").readBytes()
        assertEquals(1, wavInfo(file("clean.wav")).second)
        // 200..400 ms holds noise only: the denoiser must take most of it out.
        fun energy(bytes: ByteArray, from: Int, step: Int) = (0 until 3200).sumOf { i ->
            val s = ByteBuffer.wrap(bytes, 44 + (from + i) * step, 2).order(ByteOrder.LITTLE_ENDIAN).short.toLong(); s * s }
        // Samples 3200..6399 are compared: the mono output is read at a 2-byte step, and the
        // stereo input at a 4-byte step, so only its left channel is read. The output's energy
        // times 4 must stay below the input's.
        assertTrue(energy(clean, 3200, 2) * 4 < energy(noisy.readBytes(), 3200, 4))
        // Without inputPath, the call answers the coded error ARG.
        assertEquals("ARG", (dart.call(enhance, "enhanceWavFile", mapOf("outputPath" to "x")) as Reply.Error).code)
    }

    @Test
    fun speechBridgeRoutesCallsAndDevicePcmToTheChosenProvider() {
        val calls = mutableListOf<String>()
        val toA = mutableListOf<ByteArray>()
        val toB = mutableListOf<ByteArray>()
        // The handlers are registered under doubao while the bridge is initialized with provider
        // volcano, so the bridge must map volcano to the doubao registrations.
        AstProviderMethodRegistry.register("doubao", object : AstProviderMethodHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) { calls += call.method; result.success(true) }
        })
        AstProviderPcmRegistry.register("doubao", object : AstProviderPcmPusher {
            override fun pushAudioToA(data: ByteArray) { toA += data }
            override fun pushAudioToB(data: ByteArray) { toB += data }
        })
        val bridge = "speech_bridge/ast"
        // With threshold 100, the left sample of 50 reaches B as zeros, while the right sample of
        // 1000 passes to A unchanged.
        dart.call(bridge, "setLowVolumeThreshold", mapOf("threshold" to 100))
        assertEquals(Reply.Success(true), dart.call(bridge, "initializeIntegrated", mapOf("provider" to "volcano")))
        dart.call(bridge, "startAstSession")
        // Stereo frames (left 50, right 1000): the right channel goes to A, the left one (filtered to 0) to B.
        DeviceToAstAudioIngress.deliverStereoPcm(byteArrayOf(50, 0, -24, 3), 2)
        // With target b, mono deliveries go to B alone.
        dart.call(audio, "setAstInputTarget", mapOf("serviceId" to "b"))
        DeviceToAstAudioIngress.deliverStereoPcm(byteArrayOf(-24, 3), 1)
        dart.call(bridge, "dispose")
        // After dispose, this delivery reaches neither side, which the lists below confirm.
        DeviceToAstAudioIngress.deliverStereoPcm(byteArrayOf(-24, 3), 1)
        // startAstSession is forwarded to the provider as startContinuousTranslation.
        assertEquals(listOf("initializeIntegrated", "startContinuousTranslation", "dispose"), calls)
        assertEquals(listOf(listOf<Byte>(-24, 3)), toA.map { it.toList() })
        assertEquals(listOf(listOf<Byte>(0, 0), listOf<Byte>(-24, 3)), toB.map { it.toList() })
    }

    @Test
    fun realtimeBridgeKeepsHistoryAndWakeDestinationAndForwards() {
        val rt = "realtime_bridge/realtime"
        dart.call(rt, "saveChatHistory", mapOf("provider" to "openai", "json" to "[1]"))
        // History saved under openai is found under OpenAI, so the provider name matches
        // regardless of case.
        assertEquals(Reply.Success("[1]"), dart.call(rt, "loadChatHistory", mapOf("historyProvider" to "OpenAI")))
        dart.call(rt, "setWakeDestination", mapOf("destination" to "AI"))
        // The destination is stored lowercased in shared preferences.
        assertEquals("ai", dart.context.getSharedPreferences("realtime_bridge_wake_destination", Context.MODE_PRIVATE).getString("destination", null))
        dart.call(rt, "setProvider", mapOf("provider" to "gpt"))
        // gpt has no realtime implementation, so connect answers not_implemented.
        assertEquals("not_implemented", (dart.call(rt, "connect") as Reply.Error).code)
    }
}
