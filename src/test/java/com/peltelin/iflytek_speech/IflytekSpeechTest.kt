/*
 * Drives the iflytek_speech, speech_bridge and realtime_bridge method channels under Robolectric
 * through a DartSide and checks their replies and the maps they post on event channels. Each test
 * starts its own DartSide and initializes a service with credentials and with URLs of servers from
 * StandInServers. It then pushes PCM, either by a method call or through DeviceToAstAudioIngress,
 * and waits for events. Synthesized output is caught by a mirror on AstOutputPcmRouter, which
 * sorts chunks into the left and right lists by channel name. tearDown undoes both things that
 * start sets up.
 */
package com.peltelin.iflytek_speech

import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.StandInServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class IflytekSpeechTest {
    /**
     * Set by start so that tearDown can finish it; it stays null in a test that never calls start.
     */
    private var dart: DartSide? = null
    /**
     * Chunks the mirror saw on any channel other than "left". The list is thread-safe, so the
     * mirror can append while waitUntil reads.
     */
    private val right = CopyOnWriteArrayList<ByteArray>()
    private val left = CopyOnWriteArrayList<ByteArray>()

    @After
    fun tearDown() {
        // The router is reached through static calls, so a mirror left registered would keep
        // writing into this test's lists during later tests.
        AstOutputPcmRouter.unregisterOutputMirror()
        dart?.finish()
    }

    /**
     * Call this before anything is pushed, so that every synthesized chunk is counted from the
     * first one on.
     */
    private fun start() = DartSide.start().also {
        dart = it
        AstOutputPcmRouter.registerOutputMirror { data, channel, _ -> if (channel == "left") left += data else right += data }
    }

    /**
     * Base arguments for initializeIntegrated. The pairs in extra are put last, so they replace
     * defaults of the same name, as the error test does with a blank secret.
     */
    private fun astArgs(vararg extra: Pair<String, Any?>) = hashMapOf<String, Any?>(
        "xfyunAppId" to "app1", "xfyunAccessKeyId" to "key1", "xfyunAccessKeySecret" to "secret1",
        "iflytekHost" to StandInServers.start("iflytekOts"),
        "iflytekAstUrl" to StandInServers.start("iflytekAst"),
        "iflytekTtsUrl" to StandInServers.start("iflytekTts"),
        "supportedLanguages" to arrayListOf("zh-CN", "en-US", "cn", "en"),
    ).apply { putAll(extra) }

    /**
     * Keeps only the map events whose "type" matches and, when serviceId is given, whose
     * "serviceId" matches too; events that are not maps are dropped.
     */
    @Suppress("UNCHECKED_CAST")
    private fun List<Any?>.ofType(type: String, serviceId: String? = null) =
        filterIsInstance<Map<String, Any?>>().filter { it["type"] == type && (serviceId == null || it["serviceId"] == serviceId) }

    /**
     * Arguments for realtime_bridge initialize, with the same override rule as astArgs.
     */
    private fun realtimeArgs(vararg extra: Pair<String, Any?>) = hashMapOf<String, Any?>(
        "provider" to "iflytek", "appId" to "app1", "apiKey" to "key1", "apiSecret" to "secret1",
        "wsUrl" to StandInServers.start("iflytekAiui"),
    ).apply { putAll(extra) }

    /** [ms] of 16 kHz 16-bit mono PCM. */
    private fun pcm(ms: Int) = ByteArray(ms * 32) { (it % 7).toByte() }

    @Test
    fun astRecognisesTranslatesAndSynthesisesBothSides() {
        val dart = start()
        val ch = "iflytek_speech/ast"
        val events = dart.listen("iflytek_speech/ast_events")
        assertEquals(Reply.Success(true), dart.call(ch, "initializeIntegrated", astArgs()))
        assertEquals(Reply.Success(true), dart.call(ch, "startContinuousTranslation"))
        // Without instanceCount two sessions start, one for side A and one for side B; the restart
        // test, with instanceCount 1, sees just one.
        assertTrue(dart.waitUntil { events.ofType("sessionStarted").size == 2 })
        dart.call(ch, "pushAudioToA", mapOf("data" to pcm(1000)))
        // "[en] heard 1000 ms." has 19 characters, so the wait is for 19 × 3200 = 60800 bytes in
        // total: side A's synthesis is routed to the right channel.
        assertTrue(dart.waitUntil { right.sumOf { it.size } == "[en] heard 1000 ms.".length * 3200 })
        assertEquals("heard 1000 ms.", events.ofType("recognized", "A").single()["text"])
        assertEquals("[en] heard 1000 ms.", events.ofType("translated", "A").single()["translatedText"])
        dart.call(ch, "pushAudioToB", mapOf("data" to pcm(200)))
        // While the session runs, 200 ms of audio yields only an interim translation; B's final
        // recognized text arrives only after stop, as asserted below.
        assertTrue(dart.waitUntil { events.ofType("translatedInterim", "B").isNotEmpty() })
        assertEquals("[cn] heard 200 ms", events.ofType("translatedInterim", "B").single()["translatedText"])
        assertEquals(Reply.Success(true), dart.call(ch, "stopContinuousTranslation"))
        // Both sides must report sessionStopped before B's final recognition is read.
        assertTrue(dart.waitUntil { events.ofType("sessionStopped").size == 2 })
        assertEquals("heard 200 ms.", events.ofType("recognized", "B").single()["text"])
        assertEquals(Reply.Success(true), dart.call(ch, "dispose"))
    }

    @Test
    fun restartRightAfterStopKeepsTranslating() {
        val dart = start(); val ch = "iflytek_speech/ast"
        val events = dart.listen("iflytek_speech/ast_events")
        dart.call(ch, "initializeIntegrated", astArgs("instanceCount" to 1, "enableAudioSynthesis" to false))
        dart.call(ch, "startContinuousTranslation")
        assertTrue(dart.waitUntil { events.ofType("sessionStarted").size == 1 })
        dart.call(ch, "stopContinuousTranslation")
        dart.call(ch, "startContinuousTranslation")
        assertTrue(dart.waitUntil { events.ofType("sessionStarted").size == 2 })
        // After the immediate restart, 1.5 s must pass with no sessionStopped: stopping the first
        // session must not end the second one.
        dart.pause(1_500)
        assertEquals(0, events.ofType("sessionStopped").size)
        dart.call(ch, "pushAudioToA", mapOf("data" to pcm(1000)))
        assertTrue(dart.waitUntil { events.ofType("translated", "A").isNotEmpty() })
    }

    @Test
    fun speechBridgeRoutesDeviceStereoToIflytekAandBWithoutStaleTranslationErrors() {
        val dart = start()
        val events = dart.listen("speech_bridge/ast_events")
        val ch = "speech_bridge/ast"
        assertEquals(Reply.Success(true), dart.call(ch, "initializeIntegrated", astArgs("provider" to "iflytek", "enableAudioSynthesis" to false)))
        dart.call(ch, "startAstSession")
        assertTrue(dart.waitUntil { events.ofType("sessionStarted").size == 2 })
        // 1 s of stereo in 40 ms chunks: the right channel goes to A, the left to B; each partial
        // result cancels the previous one's translation.
        repeat(25) {
            // 40 × 64 = 2560 bytes per call, at 64 bytes per ms of 16-bit stereo at 16 kHz, so 25
            // calls carry 1000 ms, which B's recognized text reports.
            DeviceToAstAudioIngress.deliverStereoPcm(ByteArray(40 * 64) { 1 }, 2)
            dart.pause(40)
        }
        assertTrue(dart.waitUntil { events.ofType("recognized").size == 2 })
        assertEquals("heard 1000 ms.", events.ofType("recognized", "B").single()["text"])
        assertTrue(events.ofType("translatedInterim", "A").isNotEmpty())
        // The extra 500 ms gives any late error from a cancelled translation time to arrive before
        // the error list is asserted empty.
        dart.pause(500)
        assertEquals(emptyList<Any>(), events.ofType("error"))
        dart.call(ch, "stopAstSession")
        assertEquals(Reply.Success(true), dart.call(ch, "dispose"))
    }

    @Test
    fun astBlankCredentialsAndRejectedLanguagesAnswerAsErrors() {
        val dart = start()
        val ch = "iflytek_speech/ast"
        val events = dart.listen("iflytek_speech/ast_events")
        // A blank secret does not fail initializeIntegrated; it surfaces after start as an error
        // event for A, with code 1007 in the message.
        dart.call(ch, "initializeIntegrated", astArgs("xfyunAccessKeySecret" to "", "instanceCount" to 1))
        dart.call(ch, "startContinuousTranslation")
        assertTrue(dart.waitUntil { events.ofType("error", "A").isNotEmpty() })
        assertEquals("讯飞识别错误(1007): Iflytek config missing", events.ofType("error", "A").single()["message"])

        // With "english" in place of "en", the server answers with code 10105 once audio is
        // pushed, and no synthesis reaches the right channel.
        dart.call(ch, "initializeIntegrated", astArgs("instanceCount" to 1, "supportedLanguages" to arrayListOf("zh-CN", "en-US", "cn", "english")))
        dart.call(ch, "startContinuousTranslation")
        dart.call(ch, "pushAudioToA", mapOf("data" to pcm(1000)))
        assertTrue(dart.waitUntil { events.ofType("error", "A").size == 2 })
        assertTrue((events.ofType("error", "A")[1]["message"] as String).startsWith("参数错误(10105)"))
        assertTrue(right.isEmpty())
    }

    @Test
    fun aiuiAssistantAnswersPushedAndDeviceAudio() {
        val dart = start()
        val ch = "realtime_bridge/realtime"
        val events = dart.listen("realtime_bridge/realtime_events")
        // initialize and connect must both answer true before session_opened is awaited.
        assertEquals(Reply.Success(true), dart.call(ch, "initialize", realtimeArgs()))
        assertEquals(Reply.Success(true), dart.call(ch, "connect"))
        assertTrue(dart.waitUntil { events.ofType("session_opened").isNotEmpty() })
        assertEquals(Reply.Success(true), dart.call(ch, "appendAudio", mapOf("data" to pcm(300))))
        assertEquals(Reply.Success(true), dart.call(ch, "commitAndRespond"))
        assertTrue(dart.waitUntil { events.ofType("response_done").isNotEmpty() })
        // The server's transcript and reply both state the length of the audio committed: 300 ms
        // here.
        assertEquals("heard 300 ms", events.ofType("user_transcript_done").single()["text"])
        assertEquals("You sent me 300 ms of audio.", events.ofType("assistant_text_done").single()["text"])
        assertTrue(events.ofType("assistant_audio_delta").isNotEmpty())

        // A device wakeup with the destination "ai" feeds device audio (its right channel) to the assistant.
        dart.call(ch, "setWakeDestination", mapOf("destination" to "ai"))
        DeviceToAstAudioIngress.deliverWakeupSignalReceived()
        // 400 × 64 bytes of zeros is 400 ms of stereo, which matches "heard 400 ms" for the right
        // channel.
        DeviceToAstAudioIngress.deliverStereoPcm(ByteArray(400 * 64), 2)
        dart.call(ch, "commitAndRespond")
        assertTrue(dart.waitUntil { events.ofType("user_transcript_done").size == 2 })
        assertEquals("heard 400 ms", events.ofType("user_transcript_done")[1]["text"])
        assertEquals(Reply.Success(true), dart.call(ch, "interrupt"))
        assertEquals(Reply.Success(true), dart.call(ch, "clearBuffer"))
        assertEquals(Reply.Success(true), dart.call(ch, "disconnect"))
        // After disconnect, appendAudio answers false rather than a coded error.
        assertEquals(Reply.Success(false), dart.call(ch, "appendAudio", mapOf("data" to pcm(100))))
        assertEquals(Reply.Success(true), dart.call(ch, "dispose"))
    }

    @Test
    fun aiuiBlankCredentialsAndUnknownSceneAnswerAsCoded() {
        val dart = start()
        val ch = "realtime_bridge/realtime"
        val events = dart.listen("realtime_bridge/realtime_events")
        // A blank apiSecret makes initialize answer false, and connect then answers false as well.
        assertEquals(Reply.Success(false), dart.call(ch, "initialize", realtimeArgs("apiSecret" to "")))
        assertEquals(Reply.Success(false), dart.call(ch, "connect"))
        // An unknown scene still opens the session; it fails only once audio is sent, with code
        // 10105 in an error event.
        dart.call(ch, "initialize", realtimeArgs("scene" to "no such scene"))
        dart.call(ch, "connect")
        assertTrue(dart.waitUntil { events.ofType("session_opened").isNotEmpty() })
        dart.call(ch, "appendAudio", mapOf("data" to pcm(100)))
        assertTrue(dart.waitUntil { events.ofType("error").isNotEmpty() })
        assertEquals(10105, events.ofType("error").single()["code"])
        // A missing data argument is a coded invalid_args error, which differs from the plain
        // false answered after disconnect.
        assertEquals(Reply.Error("invalid_args", "data is required", null), dart.call(ch, "appendAudio", mapOf<String, Any>()))
    }
}
