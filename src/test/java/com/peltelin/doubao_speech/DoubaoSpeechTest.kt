/*
 * Drives the speech translation channels against AstTranslateServer. It covers speech-to-text in
 * both directions and speech-to-speech through speech_bridge, fed from DeviceToAstAudioIngress. It
 * also covers sessions restarting after server timeouts, a rejected handshake, and dispose after
 * shrinking to one instance. JUnit builds a new instance for each test, so every test gets its own
 * DartSide, server URL and output mirror. The mirror records the channel and size of each PCM
 * block that AstOutputPcmRouter plays, and tearDown unregisters it before finishing the DartSide.
 * Events tell the two sessions apart by a serviceId of A or B.
 */
package com.peltelin.doubao_speech

import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import io.flutter.host.AstTranslateServer
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.TestAudio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DoubaoSpeechTest {
    private val ast = "doubao_speech/ast"
    private val dart = DartSide.start()
    /**
     * The server's start result with PATH appended forms the wsUrl for every initialise.
     */
    private val url = AstTranslateServer.start() + AstTranslateServer.PATH
    private val routed = CopyOnWriteArrayList<Pair<String, Int>>()

    init {
        // Registered in init, so it catches output from the very start of each test.
        AstOutputPcmRouter.registerOutputMirror { pcm, channel, _ -> routed += channel to pcm.size }
    }

    @After
    fun tearDown() {
        AstOutputPcmRouter.unregisterOutputMirror()
        dart.finish()
    }

    @Suppress("UNCHECKED_CAST")
    private fun events(channel: String = "doubao_speech/ast_events") = dart.events(channel).map { it as Map<String, Any> }

    private fun count(type: String, channel: String = "doubao_speech/ast_events") = events(channel).count { it["type"] == type }

    /**
     * Every initialise carries wsUrl, appKey and accessKey; extra pairs are added after them and
     * override a key that repeats.
     */
    private fun initialize(channel: String, vararg args: Pair<String, Any>) =
        dart.call(channel, "initializeIntegrated", mapOf("wsUrl" to url, "appKey" to "app", "accessKey" to "key", *args))

    @Test
    fun speechToTextTranslatesBothDirectionsAndStopEndsTheSessions() {
        dart.listen("doubao_speech/ast_events")
        // Audio synthesis is off, so no PCM may be routed in this part of the test.
        assertEquals(Reply.Success(true), initialize(ast, "enableAudioSynthesis" to false))
        assertEquals(Reply.Success(true), dart.call(ast, "startContinuousTranslation"))
        // Without an instanceCount, two sessions start, A and B.
        dart.waitUntil { count("sessionStarted") == 2 }
        dart.call(ast, "pushAudioToA", mapOf("data" to TestAudio.pcm(1000)))
        dart.call(ast, "pushAudioToB", mapOf("data" to TestAudio.pcm(500)))
        assertEquals(Reply.Success(true), dart.call(ast, "stopContinuousTranslation"))
        dart.waitUntil { count("sessionStopped") == 2 }
        // A's events in full order, from sessionStarted to sessionStopped.
        assertEquals(listOf("sessionStarted", "recognizing", "recognized", "translatedInterim", "translated", "sessionStopped"),
            events().filter { it["serviceId"] == "A" }.map { it["type"] })
        // Each side's translation reflects its own pushed duration and source language: 1000 ms
        // for A and 500 ms for B.
        assertEquals(mapOf("A" to "[en] 1000 ms of zh speech", "B" to "[zh] 500 ms of en speech"),
            events().filter { it["type"] == "translated" }.associate { it["serviceId"] to it["translatedText"] })
        // Nothing is routed while synthesis is off.
        assertEquals(emptyList<Any>(), routed)
        // path plays a WAV's PCM on the right.
        dart.call(ast, "path", mapOf("filePath" to TestAudio.wav(File.createTempFile("speech", ".wav"), TestAudio.pcm(100)).path))
        dart.waitUntil { routed.isNotEmpty() }
        // TestAudio.pcm(100) plays as one 3200-byte block on the right.
        assertEquals(listOf("right" to 3200), routed)
    }

    @Test
    fun speechToSpeechThroughTheBridgeTakesDevicePcmAndSpeaksEachSideOnItsChannel() {
        val bridge = "speech_bridge/ast"
        val events = "speech_bridge/ast_events"
        dart.listen(events)
        initialize(bridge, "provider" to "doubao")
        dart.call(bridge, "startAstSession")
        dart.waitUntil { count("sessionStarted", events) == 2 }
        // Stereo device PCM that has to feed both sessions.
        DeviceToAstAudioIngress.deliverStereoPcm(TestAudio.pcm(1000, channels = 2), 2)
        dart.waitUntil { count("translated", events) == 2 && routed.size == 2 }
        dart.call(bridge, "dispose")
        // Both sessions must have recognized speech from the single stereo push.
        assertEquals(setOf("A", "B"), events(events).filter { it["type"] == "recognized" }.map { it["serviceId"] }.toSet())
        // A's translation plays on the right, B's on the left: 1280 bytes per character of "[en] 1000 ms of zh speech".
        assertEquals(mapOf("right" to 32000, "left" to 32000), routed.toMap())
    }

    @Test
    fun serverTimeoutRestartsTheSessionAlsoAfterDisposeAndReinitialise() {
        dart.listen("doubao_speech/ast_events")
        // An instanceCount of 1 starts only one session.
        initialize(ast, "instanceCount" to 1)
        dart.call(ast, "startContinuousTranslation")
        dart.waitUntil { count("sessionStarted") == 1 }
        // Disposing and then initialising again must not stop the timeout restart from working.
        dart.call(ast, "dispose")
        initialize(ast, "instanceCount" to 1)
        dart.call(ast, "startContinuousTranslation")
        dart.waitUntil { count("sessionStarted") == 2 }
        // The stand-in fails a session that gets no packet for 3 s; the helper opens a new one.
        assertTrue(dart.waitUntil(6_000) { count("sessionStarted") == 3 })
        assertEquals(0, count("error"))
    }

    @Test
    fun rejectedHandshakeIsReportedOnceAsAnError() {
        dart.listen("doubao_speech/ast_events")
        // Replacing translate in the URL makes the handshake fail; no keys are passed this time.
        dart.call(ast, "initializeIntegrated", mapOf("wsUrl" to url.replace("translate", "unknown"), "instanceCount" to 1))
        dart.call(ast, "startContinuousTranslation")
        dart.waitUntil { count("error") > 0 }
        // Waits another second, so a repeated error from retries would show up.
        dart.pause(1_000)
        // Exactly one error event, with code 404.
        assertEquals(listOf(404), events().filter { it["type"] == "error" }.map { it["code"] })
    }

    @Test
    fun disposeAfterShrinkingToOneInstanceAlsoEndsB() {
        dart.listen("doubao_speech/ast_events")
        initialize(ast)
        dart.call(ast, "startContinuousTranslation")
        dart.waitUntil { count("sessionStarted") == 2 }
        // Initialising again with one instance while both sessions run.
        initialize(ast, "instanceCount" to 1)
        dart.call(ast, "dispose")
        // The stand-in fails a session that stays idle for 3 s; a live B would then restart.
        dart.pause(4_500)
        // B must have started exactly once, so dispose must have ended it.
        assertEquals(1, events().count { it["serviceId"] == "B" && it["type"] == "sessionStarted" })
    }
}
