/*
 * Tests the microsoft_speech channels (ast, translation, tts and asr) and the speech_bridge path
 * to them. They run against one server from AzureStandIn, which serves both the speech WebSocket
 * host and the translation HTTP endpoint. Test audio is written to temp files by
 * AzureStandIn.writePcm and then read back as bytes or passed as a path. Results are awaited as
 * typed event maps, and synthesized PCM is counted per channel by an AstOutputPcmRouter mirror
 * registered in startAst. The size checks rest on 640 bytes of synthesis per character of text and
 * on a 46-byte header.
 */
package com.peltelin.microsoft_speech

import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import io.flutter.host.AzureStandIn
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MicrosoftSpeechTest {
    private var dart: DartSide? = null
    /**
     * Pairs of channel name and chunk size from the mirror. The list is thread-safe because it is
     * read while waitUntil polls.
     */
    private val routed = CopyOnWriteArrayList<Pair<String, Int>>()

    @After
    fun tearDown() {
        AstOutputPcmRouter.unregisterOutputMirror()
        dart?.finish()
    }

    private fun start() = DartSide.start().also { dart = it }

    /**
     * name is the temp file's suffix, so passing ".wav" gives a file ending in .wav for the path
     * method.
     */
    private fun pcm(speechMs: Int, name: String = "speech.pcm") =
        File.createTempFile("azure", name).also { AzureStandIn.writePcm(it, speechMs, 400) }

    @Suppress("UNCHECKED_CAST")
    private fun DartSide.events(channel: String, type: String) =
        events(channel).filterIsInstance<Map<String, Any?>>().filter { it["type"] == type }

    /**
     * On timeout the assertion message lists every event seen on the channel, which shows what
     * arrived instead.
     */
    private fun DartSide.awaitEvent(channel: String, type: String, timeoutMs: Long = 10_000, where: (Map<String, Any?>) -> Boolean = { true }) =
        assertTrue("no $type on $channel: ${events(channel)}", waitUntil(timeoutMs) { events(channel, type).any(where) })

    private fun astArgs(vararg extra: Pair<String, Any?>) = hashMapOf<String, Any?>(
        "provider" to "azure", "subscriptionKey" to "key", "region" to "eastasia", "azureTranslationKey" to "key",
        "host" to speechHost, "azureTranslationEndpoint" to translator,
        "supportedLanguages" to arrayListOf("zh-CN", "en-US", "zh-Hans", "en", "zh-CN-XiaoxiaoNeural", "en-US-AriaNeural"),
    ).apply { putAll(extra) }

    /**
     * The listener and the mirror are set before initializing, so no early event or chunk is
     * missed.
     */
    private fun DartSide.startAst(vararg extra: Pair<String, Any?>) {
        listen(AST_EVENTS)
        AstOutputPcmRouter.registerOutputMirror { data, channel, _ -> routed += channel to data.size }
        assertEquals(Reply.Success(true), call(AST, "initializeIntegrated", astArgs(*extra)))
        assertEquals(Reply.Success(true), call(AST, "startContinuousTranslation"))
    }

    @Test
    fun astTranslatesPushedSpeechAndRoutesItsSynthesisToTheLeft() {
        val dart = start()
        dart.startAst()
        dart.call(AST, "pushAudioToA", hashMapOf("data" to pcm(1000).readBytes()))
        dart.awaitEvent(AST_EVENTS, "synthesisCompleted")
        assertEquals("听到1000毫秒语音", dart.events(AST_EVENTS, "recognized").single()["text"])
        val translated = dart.events(AST_EVENTS, "translated").single()
        // Side A recognizes the Chinese speech and translates it into en.
        assertEquals(listOf("A", "[en] 听到1000毫秒语音", "en"), listOf(translated["serviceId"], translated["translatedText"], translated["targetLanguage"]))
        // The stand-in speaks 20 ms (640 bytes) per character of the translation.
        dart.waitUntil { routed.sumOf { it.second } >= 15 * 640 }
        // "[en] 听到1000毫秒语音" is 15 characters, so 15 × 640 = 9600 bytes, all on the left channel.
        assertEquals(15 * 640, routed.filter { it.first == "left" }.sumOf { it.second })
    }

    @Test
    fun astSideBTranslatesBackWithItsOwnVoiceToTheRight() {
        val dart = start()
        dart.startAst()
        dart.call(AST, "pushAudioToB", hashMapOf("data" to pcm(600).readBytes()))
        dart.awaitEvent(AST_EVENTS, "synthesisCompleted")
        val translated = dart.events(AST_EVENTS, "translated").single()
        // Side B goes the other way and translates into zh-Hans.
        assertEquals(listOf("B", "[zh-Hans] heard 600 ms of speech", "zh-Hans"), listOf(translated["serviceId"], translated["translatedText"], translated["targetLanguage"]))
        dart.waitUntil { routed.sumOf { it.second } >= 32 * 640 }
        // "[zh-Hans] heard 600 ms of speech" is 32 characters: 32 × 640 = 20480 bytes, all on the
        // right channel.
        assertEquals(32 * 640, routed.filter { it.first == "right" }.sumOf { it.second })
    }

    @Test
    fun astPathStreamsAWavFileAndAMissingFileIsNotFound() {
        val dart = start()
        dart.startAst("instanceCount" to 1)
        // A missing file answers FILE_NOT_FOUND at once, while an existing one is streamed and its
        // results arrive as events.
        assertEquals("FILE_NOT_FOUND", (dart.call(AST, "path", hashMapOf("filePath" to "/no/such.wav")) as Reply.Error).code)
        dart.call(AST, "path", hashMapOf("filePath" to pcm(600, ".wav").absolutePath))
        dart.awaitEvent(AST_EVENTS, "recognized") { it["text"] == "听到600毫秒语音" }
    }

    @Test
    fun astSpeechTranslationEngineTranslatesInTheService() {
        val dart = start()
        // With astEngine speech_translation, the same translated text arrives, and the synthesis
        // still goes only to the left channel.
        dart.startAst("astEngine" to "speech_translation", "instanceCount" to 1)
        dart.call(AST, "pushAudioToA", hashMapOf("data" to pcm(400).readBytes()))
        dart.awaitEvent(AST_EVENTS, "synthesisCompleted")
        assertEquals("[en] 听到400毫秒语音", dart.events(AST_EVENTS, "translated").single()["translatedText"])
        assertTrue(routed.all { it.first == "left" } && routed.isNotEmpty())
    }

    @Test
    fun astWithoutKeyReportsTheServiceRefusalAndOtherProvidersMoved() {
        val dart = start()
        // On this channel, provider iflytek answers PROVIDER_MOVED instead of initializing.
        assertEquals("PROVIDER_MOVED", (dart.call(AST, "initializeIntegrated", astArgs("provider" to "iflytek")) as Reply.Error).code)
        // A blank key still initializes; the refusal shows up only after audio is pushed, as an
        // error event containing 401.
        dart.startAst("subscriptionKey" to "", "instanceCount" to 1)
        dart.call(AST, "pushAudioToA", hashMapOf("data" to pcm(200).readBytes()))
        dart.awaitEvent(AST_EVENTS, "error") { (it["error"] as String).contains("401") }
    }

    @Test
    fun speechBridgeReachesTheAzureProvider() {
        val dart = start()
        dart.listen("speech_bridge/ast_events")
        assertEquals(Reply.Success(true), dart.call("speech_bridge/ast", "initializeIntegrated", astArgs("instanceCount" to 1)))
        assertEquals(Reply.Success(true), dart.call("speech_bridge/ast", "startAstSession"))
        dart.call("speech_bridge/ast", "pushAudioToA", hashMapOf("data" to pcm(400).readBytes()))
        dart.awaitEvent("speech_bridge/ast_events", "translated") { it["translatedText"] == "[en] 听到400毫秒语音" }
    }

    @Test
    fun translateTextAnswersThroughItsEvents() {
        val dart = start()
        val args = hashMapOf("text" to "你好", "sourceLanguage" to "zh-Hans", "targetLanguage" to "en")
        // Without a listener, translateText answers EVENT_CHANNEL_NOT_READY, even before
        // initialize.
        assertEquals("EVENT_CHANNEL_NOT_READY", (dart.call(TRANSLATION, "translateText", args) as Reply.Error).code)
        dart.listen(TRANSLATION_EVENTS)
        assertEquals(Reply.Success(true), dart.call(TRANSLATION, "initialize", hashMapOf("subscriptionKey" to "key", "region" to "eastasia", "endpoint" to translator)))
        assertEquals(Reply.Success(true), dart.call(TRANSLATION, "translateText", args))
        dart.awaitEvent(TRANSLATION_EVENTS, "translated")
        assertEquals("[en] 你好", dart.events(TRANSLATION_EVENTS, "translated").single()["translatedText"])
    }

    @Test
    fun processWritesTheWavOfEachText() {
        val dart = start()
        val args = hashMapOf("text" to "早上好", "sourceLanguage" to "zh-Hans", "targetLanguage" to "en", "targetTTSLanguage" to "en-US-AriaNeural")
        // process before initialize1 answers SERVICE_NOT_INITIALIZED.
        assertEquals("SERVICE_NOT_INITIALIZED", (dart.call(TRANSLATION, "process", args) as Reply.Error).code)
        dart.call(TRANSLATION, "initialize1", hashMapOf("subscriptionKey" to "key", "region" to "eastasia", "speechHost" to speechHost, "translationEndpoint" to translator))
        val first = File((dart.call(TRANSLATION, "process", args) as Reply.Success).value as String)
        // The output is named after the target language in filesDir/tts_output, so every process
        // call with target en rewrites this same file.
        assertEquals(File(dart.context.filesDir, "tts_output/en.wav"), first)
        assertArrayEquals("RIFF".toByteArray(), first.readBytes().copyOf(4))
        // "[en] 早上好" has 8 characters, so the file is 46 + 8 × 640 = 5166 bytes.
        assertEquals(WAV_HEADER + "[en] 早上好".length * 640L, first.length())
        // A new text is translated and spoken anew, not answered from the earlier file.
        dart.call(TRANSLATION, "process", args.apply { put("text", "晚上好，朋友") })
        // "[en] 晚上好，朋友" has 11 characters, so the same file grows to 46 + 11 × 640 = 7086 bytes.
        assertEquals(WAV_HEADER + "[en] 晚上好，朋友".length * 640L, first.length())
    }

    @Test
    fun speakOnceEmitsStartedAudioAndCompleted() {
        val dart = start()
        // Initialization is checked before the listener: first TTS_NOT_INITIALIZED, then
        // EVENT_CHANNEL_NOT_READY.
        assertEquals("TTS_NOT_INITIALIZED", (dart.call(TTS, "speakOnce", hashMapOf("text" to "Hi")) as Reply.Error).code)
        dart.call(TTS, "initialize", hashMapOf("subscriptionKey" to "key", "region" to "eastasia", "host" to speechHost))
        assertEquals("EVENT_CHANNEL_NOT_READY", (dart.call(TTS, "speakOnce", hashMapOf("text" to "Hi")) as Reply.Error).code)
        dart.listen(TTS_EVENTS)
        dart.call(TTS, "setVoice", hashMapOf("voice" to "en-US-AriaNeural"))
        assertEquals(Reply.Success(true), dart.call(TTS, "speakOnce", hashMapOf("text" to "Hello there")))
        dart.awaitEvent(TTS_EVENTS, "completed")
        assertEquals(listOf("started", "audioData", "completed"), dart.events(TTS_EVENTS).map { (it as Map<*, *>)["type"] })
        // "Hello there" has 11 characters, so the single audioData chunk is 46 + 7040 = 7086
        // bytes, header included.
        assertEquals(WAV_HEADER + 11 * 640, (dart.events(TTS_EVENTS, "audioData").single()["data"] as ByteArray).size)
    }

    @Test
    fun asrRecognizesPushedAudio() {
        val dart = start()
        val args = hashMapOf("subscriptionKey" to "key", "region" to "", "language" to "en-US", "host" to speechHost)
        // A blank region answers BAD_ARGS, and nothing is initialized.
        assertEquals("BAD_ARGS", (dart.call(ASR, "initialize", args) as Reply.Error).code)
        assertEquals(Reply.Success(true), dart.call(ASR, "initialize", args.apply { put("region", "eastasia") }))
        assertEquals("EVENT_CHANNEL_NOT_READY", (dart.call(ASR, "startContinuousRecognition") as Reply.Error).code)
        dart.listen(ASR_EVENTS)
        assertEquals(Reply.Success(true), dart.call(ASR, "startContinuousRecognition"))
        dart.call(ASR, "pushAudio", hashMapOf("data" to pcm(800).readBytes()))
        dart.awaitEvent(ASR_EVENTS, "recognized")
        assertEquals("heard 800 ms of speech", dart.events(ASR_EVENTS, "recognized").single()["text"])
        dart.call(ASR, "stopContinuousRecognition")
        // Stopping is confirmed by a sessionStopped event, not only by the call's reply.
        dart.awaitEvent(ASR_EVENTS, "sessionStopped")
    }

    @Test
    fun asrAutoDetectWithOneLanguageRecognizesThatLanguage() {
        val dart = start()
        // Auto-detection with only zh-CN listed must recognize as zh-CN, so the Chinese text comes
        // back.
        val args = hashMapOf("subscriptionKey" to "key", "region" to "eastasia", "language" to "zh-CN", "enableAutoLanguageDetection" to true, "host" to speechHost)
        assertEquals(Reply.Success(true), dart.call(ASR, "initialize", args))
        dart.listen(ASR_EVENTS)
        assertEquals(Reply.Success(true), dart.call(ASR, "startContinuousRecognition"))
        dart.call(ASR, "pushAudio", hashMapOf("data" to pcm(800).readBytes()))
        dart.awaitEvent(ASR_EVENTS, "recognized")
        assertEquals("听到800毫秒语音", dart.events(ASR_EVENTS, "recognized").single()["text"])
    }

    companion object {
        // The Speech SDK puts a 46-byte RIFF header before the synthesized PCM.
        const val WAV_HEADER = 46
        const val AST = "microsoft_speech/ast"
        const val AST_EVENTS = "microsoft_speech/ast_events"
        const val TRANSLATION = "microsoft_speech/translation"
        const val TRANSLATION_EVENTS = "microsoft_speech/translation_events"
        const val TTS = "microsoft_speech/tts"
        const val TTS_EVENTS = "microsoft_speech/tts_events"
        const val ASR = "microsoft_speech/asr"
        const val ASR_EVENTS = "microsoft_speech/asr_events"
        /**
         * Started lazily on the first use of speechHost or translator, and then shared by every
         * use of this companion.
         */
        private val server by lazy { AzureStandIn.start() }
        /**
         * speechHost and translator use the same port: ws for speech and http for translation.
         */
        val speechHost get() = "ws://127.0.0.1:${server.port}"
        val translator get() = "http://127.0.0.1:${server.port}"
    }
}
