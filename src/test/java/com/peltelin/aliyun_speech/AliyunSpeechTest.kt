/*
 * Exercises the speech plugin's four services over their own method and event channels on a
 * DartSide host: two-way speech translation (AST) with its A and B instances, speech recognition,
 * speech synthesis and text translation. Server URLs come from StandInServers.start. Audio leaving
 * AST is caught by a mirror registered on AstOutputPcmRouter, which adds up bytes per channel name
 * in out. setUp registers that mirror and tearDown removes it, since the router is reached
 * statically rather than through the test instance. Most tests also check the error codes returned
 * before initialization or with a refused key.
 */
package com.peltelin.aliyun_speech

import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.StandInServers
import io.flutter.host.TestAudio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class AliyunSpeechTest {
    private lateinit var dart: DartSide
    /**
     * Bytes of AST output per channel name ("left", "right"). The map is concurrent because the
     * mirror may be called off the test thread.
     */
    private val out = ConcurrentHashMap<String, Int>()

    @Before
    fun setUp() {
        dart = DartSide.start()
        // merge adds each chunk's size to the running total for its channel.
        AstOutputPcmRouter.registerOutputMirror { data, channel, _ -> out.merge(channel, data.size, Int::plus) }
    }

    @After
    fun tearDown() {
        // The mirror is removed before finish so the next test does not inherit it.
        AstOutputPcmRouter.unregisterOutputMirror()
        dart.finish()
    }

    private fun List<Any?>.ofType(type: String) = filterIsInstance<Map<*, *>>().filter { it["type"] == type }

    /**
     * Each call starts a new server. A count of 2 yields instances A and B, and the expected
     * results in these tests line up with the third and fourth supportedLanguages entries.
     */
    private fun astArgs(key: String = "sk-test", count: Int = 2) = mapOf(
        "alibabaAppKey" to key, "alibabaAppURL" to StandInServers.start("dashscope_realtime"),
        "supportedLanguages" to listOf("zh-CN", "en-US", "zh", "fr"), "instanceCount" to count)

    @Test
    fun astTranslatesAIntoTheRightAndBIntoTheLeftChannelAt16k() {
        val events = dart.listen("aliyun_speech/ast_events")
        val ast = "aliyun_speech/ast"
        assertEquals(Reply.Success(true), dart.call(ast, "initializeIntegrated", astArgs()))
        dart.call(ast, "startContinuousTranslation")
        // One sessionStarted event per instance.
        dart.waitUntil { events.ofType("sessionStarted").size == 2 }
        dart.call(ast, "pushAudioToA", mapOf("data" to TestAudio.pcm(1000)))
        // B receives 2000 ms and A 1000 ms, and three translations are awaited in all.
        dart.call(ast, "pushAudioToB", mapOf("data" to TestAudio.pcm(2000)))
        dart.waitUntil { events.ofType("translated").size == 3 }
        // associate keeps the last translated event for each serviceId.
        val translated = events.ofType("translated").associate { it["serviceId"] to it["translatedText"] }
        assertEquals("fr: zh speech #1 (1.0 s)", translated["A"])
        assertEquals("zh: fr speech #2 (1.0 s)", translated["B"])
        // 24 kHz reply audio of 10 ms per character arrives resampled to 16 kHz, in whole 1280-byte chunks.
        assertEquals(24 * 320, out["right"])
        // At 16 kHz PCM16, 10 ms is 320 bytes, so a 24-character reply is 7680 bytes, exactly six
        // 1280-byte chunks; B's two replies put twice that on left.
        assertEquals(2 * 24 * 320, out["left"])
        dart.call(ast, "stopContinuousTranslation")
        assertTrue(dart.waitUntil { events.ofType("sessionStopped").size == 2 })
    }

    @Test
    fun astThroughSpeechBridgeWithOneInstanceBroadcastsAOnBothChannels() {
        val events = dart.listen("speech_bridge/ast_events")
        // With a single instance through the bridge, only A exists and its output is sent to both
        // channels.
        dart.call("speech_bridge/ast", "initializeIntegrated", astArgs(count = 1) + ("provider" to "aliyun"))
        dart.call("speech_bridge/ast", "startAstSession")
        dart.waitUntil { events.ofType("sessionStarted").isNotEmpty() }
        // Stereo PCM enters through DeviceToAstAudioIngress in 2560-byte chunks, with 2 as the
        // second argument.
        TestAudio.pcm(1000, channels = 2).toList().chunked(2560).forEach { DeviceToAstAudioIngress.deliverStereoPcm(it.toByteArray(), 2) }
        dart.waitUntil { events.ofType("translated").isNotEmpty() }
        // The pause gives any extra translation or audio time to show up before the exact checks.
        dart.pause(300)
        assertEquals(listOf("A"), events.ofType("translated").map { it["serviceId"] })
        assertEquals(24 * 320, out["right"])
        assertEquals(24 * 320, out["left"])
        dart.call("speech_bridge/ast", "dispose")
    }

    @Test
    fun astRefusedKeyIsReportedOnceAndNotRetried() {
        val events = dart.listen("aliyun_speech/ast_events")
        dart.call("aliyun_speech/ast", "initializeIntegrated", astArgs(key = "bad", count = 1))
        dart.call("aliyun_speech/ast", "startContinuousTranslation")
        dart.waitUntil { events.isNotEmpty() }
        // After the first event, 600 ms more must pass with nothing new: the 401 is sent once and
        // no retry emits another.
        dart.pause(600)
        assertEquals(listOf(401), events.ofType("error").map { it["code"] })
        assertEquals(1, events.size)
    }

    @Test
    fun asrRecognisesHowMuchSpeechArrived() {
        val asr = "aliyun_speech/asr"
        val args = mapOf("alibabaAppKey" to "sk-test", "alibabaAppURL" to StandInServers.start("dashscope_inference"), "language" to "en-US")
        dart.call(asr, "initialize", args)
        // Starting before anyone listens on asr_events is refused with EVENT_CHANNEL_NOT_READY.
        assertEquals("EVENT_CHANNEL_NOT_READY", (dart.call(asr, "startContinuousRecognition") as Reply.Error).code)
        val events = dart.listen("aliyun_speech/asr_events")
        dart.call(asr, "startContinuousRecognition")
        // 1500 ms of PCM is reported as 1.5 s in the recognized text, labelled with the language
        // set at initialize.
        dart.call(asr, "pushAudio", mapOf("data" to TestAudio.pcm(1500)))
        dart.waitUntil { events.ofType("sessionStarted").isNotEmpty() }
        dart.call(asr, "stopContinuousRecognition")
        dart.waitUntil { events.ofType("sessionStopped").isNotEmpty() }
        assertEquals(listOf("[en] 1.5 s of speech"), events.ofType("recognized").map { it["text"] })
        // Initializing without a key and URL is rejected with INVALID_ARGUMENTS.
        assertEquals("INVALID_ARGUMENTS", (dart.call(asr, "initialize", mapOf("language" to "en-US")) as Reply.Error).code)
    }

    @Test
    fun asrRefusedKeyCancelsTheSession() {
        val asr = "aliyun_speech/asr"
        val events = dart.listen("aliyun_speech/asr_events")
        dart.call(asr, "initialize", mapOf("alibabaAppKey" to "bad", "alibabaAppURL" to StandInServers.start("dashscope_inference")))
        dart.call(asr, "startContinuousRecognition")
        assertTrue(dart.waitUntil { events.ofType("canceled").isNotEmpty() })
        // A refused key surfaces as a canceled event whose error text includes 401.
        assertTrue(events.ofType("canceled")[0]["error"].toString().contains("401"))
    }

    @Test
    fun ttsStreamsPcmWhoseLengthFollowsTheText() {
        val tts = "aliyun_speech/tts"
        val events = dart.listen("aliyun_speech/tts_events")
        // speakOnce before initialize answers TTS_NOT_INITIALIZED.
        assertEquals("TTS_NOT_INITIALIZED", (dart.call(tts, "speakOnce", mapOf("text" to "Hi")) as Reply.Error).code)
        dart.call(tts, "initialize", mapOf("alibabaAppKey" to "sk-test", "alibabaAppURL" to StandInServers.start("dashscope_inference")))
        dart.call(tts, "speakOnce", mapOf("text" to "Good morning"))
        assertTrue(dart.waitUntil { events.ofType("completed").isNotEmpty() })
        // 50 ms of 16 kHz PCM16 per character, handed on in 1280-byte multiples and then the rest.
        assertEquals(12 * 1600, events.ofType("audioData").sumOf { (it["data"] as ByteArray).size })
        // 12 characters × 1600 bytes (16000 × 2 × 0.05) = 19200 = 15 × 1280; dropLast(1) lets the
        // final chunk be a remainder.
        assertTrue(events.ofType("audioData").dropLast(1).all { (it["data"] as ByteArray).size % 1280 == 0 })
    }

    @Test
    fun ttsRefusedKeyFailsAtOnceInsteadOfTimingOut() {
        val tts = "aliyun_speech/tts"
        val events = dart.listen("aliyun_speech/tts_events")
        dart.call(tts, "initialize", mapOf("alibabaAppKey" to "bad", "alibabaAppURL" to StandInServers.start("dashscope_inference")))
        dart.call(tts, "speakOnce", mapOf("text" to "Hello"))
        assertTrue(dart.waitUntil(3000) { events.ofType("error").isNotEmpty() })
        // The refusal is reported as an error event with code SYNTH_FAILED, within the 3000 ms
        // wait.
        assertEquals("SYNTH_FAILED", events.ofType("error")[0]["errorCode"])
    }

    @Test
    fun textTranslationAnswersOnTheEventChannel() {
        val tr = "aliyun_speech/translation"
        val events = dart.listen("aliyun_speech/translation_events")
        // Without a key, initialize answers INVALID_ARGUMENTS.
        assertEquals("INVALID_ARGUMENTS", (dart.call(tr, "initialize", mapOf("endpoint" to "x")) as Reply.Error).code)
        val endpoint = StandInServers.start("dashscope_chat")
        dart.call(tr, "initialize", mapOf("alibabaAppKey" to "sk-test", "endpoint" to endpoint))
        dart.call(tr, "translateText", mapOf("text" to "早上好", "sourceLanguage" to "zh-CN", "targetLanguage" to "en-US"))
        dart.waitUntil { events.ofType("translated").isNotEmpty() }
        assertEquals("[English] 早上好", events.ofType("translated")[0]["translatedText"])
        // The plugin is re-initialized with a refused key and a single attempt; the failure
        // carries the server's message text.
        dart.call(tr, "initialize", mapOf("alibabaAppKey" to "bad", "endpoint" to endpoint, "maxRetryAttempts" to 1))
        dart.call(tr, "translateText", mapOf("text" to "早上好", "targetLanguage" to "en"))
        dart.waitUntil { events.ofType("translationFailed").isNotEmpty() }
        assertEquals("Incorrect API key provided.", events.ofType("translationFailed")[0]["error"])
    }

    @Test
    fun astLabelsRecognisedSpeechWithTheSpokenLanguage() {
        val events = dart.listen("aliyun_speech/ast_events")
        val ast = "aliyun_speech/ast"
        dart.call(ast, "initializeIntegrated", astArgs())
        dart.call(ast, "startContinuousTranslation")
        dart.waitUntil { events.ofType("sessionStarted").size == 2 }
        dart.call(ast, "pushAudioToA", mapOf("data" to TestAudio.pcm(1000)))
        dart.call(ast, "pushAudioToB", mapOf("data" to TestAudio.pcm(1000)))
        dart.waitUntil { events.ofType("recognized").size == 2 }
        // Each recognized event carries the language its instance hears.
        assertEquals(mapOf("A" to "zh", "B" to "fr"), events.ofType("recognized").associate { it["serviceId"] to it["language"] })
        dart.call(ast, "dispose")
    }

    @Test
    fun astDeliversTheTailOfEachReplysAudio() {
        val events = dart.listen("aliyun_speech/ast_events")
        val ast = "aliyun_speech/ast"
        // Replacing the fourth language with yue makes A's reply one character longer, 25, so its
        // audio ends in a partial chunk.
        val args = astArgs() + ("supportedLanguages" to listOf("zh-CN", "en-US", "zh", "yue"))
        dart.call(ast, "initializeIntegrated", args)
        dart.call(ast, "startContinuousTranslation")
        dart.waitUntil { events.ofType("sessionStarted").size == 2 }
        dart.call(ast, "pushAudioToA", mapOf("data" to TestAudio.pcm(1000)))
        // 8000 = 6 × 1280 + 320, so the next check passes only once the trailing 320 bytes are
        // delivered as well.
        dart.waitUntil { events.ofType("translated").isNotEmpty() }
        // "yue: zh speech #1 (1.0 s)" is 25 characters: 8000 bytes at 16 kHz, not a multiple of 1280.
        assertTrue(dart.waitUntil { out["right"] == 25 * 320 })
        dart.call(ast, "dispose")
    }
}
