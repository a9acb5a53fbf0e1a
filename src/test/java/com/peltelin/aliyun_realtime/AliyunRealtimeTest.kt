/*
 * Drives the realtime voice plugin end to end under Robolectric: each test starts a DartSide host,
 * calls methods on a method channel and records what the matching event channel emits, using the
 * URL returned by StandInServers.start as the socket endpoint. The connect helper sets the order
 * most tests rely on: listen first, then initialize, then connect, then wait for session_opened.
 * Played audio is counted through ShadowAudioTrack listeners. The realtime_bridge/realtime
 * channel, together with DeviceToAstAudioIngress, covers chat history, native VAD capture and
 * wake-up sync.
 */
package com.peltelin.aliyun_realtime

import android.Manifest
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.StandInServers
import io.flutter.host.TestAudio
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class AliyunRealtimeTest {
    private lateinit var dart: DartSide
    private val ch = "aliyun_realtime/methods"
    /**
     * Lazy, so a server is started only by tests that read url, and once per test instance; JUnit
     * builds a new instance for each test.
     */
    private val url by lazy { StandInServers.start("dashscope_realtime") }

    @Before
    fun setUp() {
        dart = DartSide.start()
        // RECORD_AUDIO is granted before any call so the tests that capture from the microphone,
        // such as native VAD capture, are not refused.
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() = dart.finish()

    /**
     * Keeps only map events whose type entry equals type; any other values in the list are
     * skipped.
     */
    private fun List<Any?>.ofType(type: String) = filterIsInstance<Map<*, *>>().filter { it["type"] == type }

    /**
     * Builds a function tool declaration in which every named parameter is a string property;
     * tool("x", "q") gives properties {q: {type: string}}.
     */
    private fun tool(name: String, vararg params: String) = mapOf("type" to "function", "function" to mapOf("name" to name,
        "parameters" to mapOf("type" to "object", "properties" to params.associateWith { mapOf("type" to "string") })))

    /** Initializes and connects on [channel], then waits for the session; returns the events. */
    private fun connect(channel: String = ch, events: String = "aliyun_realtime/events", args: Map<String, Any> = emptyMap()): List<Any?> {
        // Listening starts before initialize so no early event is lost; the returned list keeps
        // filling as events arrive. The map plus lets args override the default apiKey, wsUrl and
        // provider.
        val list = dart.listen(events)
        dart.call(channel, "initialize", mapOf("apiKey" to "sk-test", "wsUrl" to url, "provider" to "aliyun") + args)
        assertEquals(Reply.Success(true), dart.call(channel, "connect"))
        assertTrue(dart.waitUntil { list.ofType("session_opened").isNotEmpty() })
        return list
    }

    @Test
    fun audioAndImageTurnIsTranscribedAndAnswered() {
        // Replies carry no audio here, so the turn is judged on its text events alone.
        val events = connect(args = mapOf("commitResponseIncludesAudio" to false))
        // 1000 ms of PCM is what the expected transcript reports as 1.0 s.
        dart.call(ch, "appendAudio", mapOf("data" to TestAudio.pcm(1000)))
        assertEquals(Reply.Success(true), dart.call(ch, "appendImage", mapOf("data" to byteArrayOf(-1, -40, -1, -32))))
        assertEquals(Reply.Success(true), dart.call(ch, "commitAndRespond"))
        dart.waitUntil { events.ofType("response_done").isNotEmpty() }
        assertEquals("Heard 1.0 s of speech.", events.ofType("user_transcript_done")[0]["text"])
        assertEquals("Heard 1.0 s of speech. I saw 1 image(s).", events.ofType("assistant_text_done")[0]["text"])
        // A fresh 200 ms append is dropped by clearBuffer, so the commit that follows has nothing
        // to send and answers false.
        dart.call(ch, "appendAudio", mapOf("data" to TestAudio.pcm(200)))
        dart.call(ch, "clearBuffer")
        assertEquals(Reply.Success(false), dart.call(ch, "commitAndRespond"))
    }

    @Test
    fun builtinToolsRunNativelyAndDeferredToolsGoToDart() {
        val events = connect(args = mapOf("commitResponseIncludesAudio" to false, "bochaApiKey" to "sk-bocha",
            "bochaBaseUrl" to StandInServers.start("bocha")))
        // Of the three tools, the clock and the information query are answered natively, while
        // make_phone_call goes to Dart as a tool_call event.
        dart.call(ch, "setTools", mapOf("tools" to listOf(tool("get_current_datetime"), tool("general_information_query", "query"),
            tool("make_phone_call", "contact")), "toolChoice" to "auto"))
        dart.call(ch, "sendText", mapOf("text" to "get_current_datetime: which day is it?"))
        dart.waitUntil { events.ofType("assistant_text_done").size == 1 }
        // The clock answer is matched on a fixed substring, since the time itself varies.
        assertTrue(events.ofType("assistant_text_done")[0]["text"].toString().contains("手机系统本地时间"))
        dart.call(ch, "sendText", mapOf("text" to "general_information_query tides"))
        dart.waitUntil { events.ofType("assistant_text_done").size == 2 }
        // The expected reply carries the call id, numbered by turn (2 here), and the search
        // summary for the query.
        assertEquals("Tool call_general_information_query_2 answered: 摘要：Summary 2 about general_information_query tides",
            events.ofType("assistant_text_done")[1]["text"])
        dart.call(ch, "sendText", mapOf("text" to "make_phone_call Ada"))
        dart.waitUntil { events.ofType("tool_call").isNotEmpty() }
        val call = events.ofType("tool_call").single()
        // arguments stays a JSON string, and the whole sent text fills the contact parameter.
        assertEquals("{\"contact\":\"make_phone_call Ada\"}", call["arguments"])
        // callId from the tool_call event ties the result to the call; the output map is sent as
        // the JSON {"ok":true} that the next reply echoes.
        dart.call(ch, "submitToolResult", mapOf("toolCallId" to call["callId"], "output" to mapOf("ok" to true)))
        dart.waitUntil { events.ofType("assistant_text_done").size == 3 }
        assertEquals("Tool call_make_phone_call_3 answered: {\"ok\":true}", events.ofType("assistant_text_done")[2]["text"])
        // With search on, the native tools other than the clock are declined.
        dart.call(ch, "setEnableSearch", mapOf("enabled" to true))
        dart.call(ch, "sendText", mapOf("text" to "general_information_query tides"))
        dart.waitUntil { events.ofType("assistant_text_done").size == 4 }
        assertTrue(events.ofType("assistant_text_done")[3]["text"].toString().contains("当前会话已开启联网搜索"))
    }

    @Test
    fun interruptCancelsTheReplyAndDropsItsLateText() {
        val events = connect(args = mapOf("commitResponseIncludesAudio" to false))
        // The text has twelve words, so fewer than 12 text deltas shows the reply was cut short.
        dart.call(ch, "sendText", mapOf("text" to "one two three four five six seven eight nine ten eleven twelve"))
        dart.waitUntil { events.ofType("assistant_text_delta").isNotEmpty() }
        // Interrupt is sent after the first delta, while the reply is still streaming.
        assertEquals(Reply.Success(true), dart.call(ch, "interrupt"))
        dart.waitUntil { events.ofType("response_done").isNotEmpty() }
        assertEquals("cancelled", events.ofType("response_done")[0]["status"])
        // No assistant_text_done may appear, even for text that reached the socket after the
        // cancel.
        assertEquals(emptyList<Any>(), events.ofType("assistant_text_done"))
        assertTrue(events.ofType("assistant_text_delta").size < 12)
    }

    @Test
    fun headlessTurnsPlayTheAssistantAndKeepHistoryForTheBridge() {
        var played = 0
        // Counts bytes written to any AudioTrack. It is registered before connecting so the first
        // reply is included.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        // With pcm16 output, each reply character is 480 bytes: 24000 samples/s × 2 bytes × 0.01
        // s.
        val events = connect(args = mapOf("outputAudioFormat" to "pcm16"))
        dart.call(ch, "sendText", mapOf("text" to "hi"))
        dart.waitUntil { events.ofType("response_done").isNotEmpty() }
        dart.call(ch, "appendAudio", mapOf("data" to TestAudio.pcm(500)))
        dart.call(ch, "commitAndRespond")
        dart.waitUntil { events.ofType("response_done").size == 2 }
        // 24 kHz PCM16 of 10 ms per reply character: "You said "hi". " and "Heard 0.5 s of speech. ".
        dart.waitUntil(3000) { played >= (15 + 23) * 480 }
        // The wait returns at the total, and the exact check then rules out surplus bytes: 38
        // characters × 480 = 18240.
        assertEquals((15 + 23) * 480, played)
        // History is read through the bridge channel for provider aliyun. The expected rows hold
        // no user row for the typed "hi", only one for the spoken turn.
        val history = JSONArray((dart.call("realtime_bridge/realtime", "loadChatHistory", mapOf("provider" to "aliyun")) as Reply.Success).value as String)
        assertEquals(listOf("ai" to "You said \"hi\".", "user" to "Heard 0.5 s of speech.", "ai" to "Heard 0.5 s of speech."),
            (0 until history.length()).map { history.getJSONObject(it).let { m -> m.getString("type") to m.getString("content") } })
    }

    @Test
    fun assistantPcmPlaysThroughTheNativePlayer() {
        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        assertEquals(Reply.Success(true), dart.call(ch, "startAssistantPcmPlayback", mapOf("sampleRate" to 24000)))
        // 4800 bytes go in between start and stop.
        assertEquals(Reply.Success(true), dart.call(ch, "appendAssistantPcm", mapOf("data" to ByteArray(4800))))
        dart.call(ch, "stopAssistantPcmPlayback")
        // played already equals 4800 once stopAssistantPcmPlayback returns, so every appended byte
        // has been written by then.
        assertEquals(4800, played)
        // Without a data argument the call answers with the invalid_args error code.
        assertEquals("invalid_args", (dart.call(ch, "appendAssistantPcm") as Reply.Error).code)
    }

    @Test
    fun nativeVadCaptureThroughTheBridgeFeedsTheMicrophone() {
        // The session is opened through the bridge channels with inputMode vad, and speech_started
        // is expected once captured microphone audio flows.
        val events = connect("realtime_bridge/realtime", "realtime_bridge/realtime_events", mapOf("inputMode" to "vad"))
        assertEquals(Reply.Success(true), dart.call("realtime_bridge/realtime", "startNativeVadCapture"))
        assertTrue(dart.waitUntil(3000) { events.ofType("speech_started").isNotEmpty() })
        dart.call("realtime_bridge/realtime", "stopNativeVadCapture")
    }

    @Test
    fun bleWakeupReconnectsFromTheSyncedConfigInVadModeOnDeviceAudio() {
        // The plugin's own channel answers false to syncWakeConfigFromServer; the bridge channel
        // stores the config and answers true.
        assertEquals(Reply.Success(false), dart.call(ch, "syncWakeConfigFromServer", mapOf("wsUrl" to url)))
        assertEquals(Reply.Success(true), dart.call("realtime_bridge/realtime", "syncWakeConfigFromServer",
            mapOf("provider" to "aliyun", "apiKey" to "sk-test", "wsUrl" to url, "vadSilenceDurationMs" to 150, "commitResponseIncludesAudio" to false)))
        val events = dart.listen("realtime_bridge/realtime_events")
        // With no prior connect, the wake-up signal alone opens a session from the synced config.
        DeviceToAstAudioIngress.deliverWakeupSignalReceived(true, false, true)
        assertTrue(dart.waitUntil { events.ofType("session_opened").isNotEmpty() })
        // The 600 ms of PCM is fed in 1280-byte chunks, pausing 40 ms between them.
        TestAudio.pcm(600).toList().chunked(1280).forEach { DeviceToAstAudioIngress.deliverStereoPcm(it.toByteArray(), 1); dart.pause(40) }
        dart.waitUntil { events.ofType("response_done").isNotEmpty() }
        // subList(1, 4) skips the first event and checks that the VAD events and the transcript
        // come next, in order.
        assertEquals(listOf("speech_started", "speech_stopped", "user_transcript_done"), events.filterIsInstance<Map<*, *>>().map { it["type"] }.subList(1, 4))
    }

    @Test
    fun bleWakeupDuringAManualSessionReconnectsItInVadMode() {
        // A session connected without vad inputMode is opened first; the wake-up must replace it
        // with one in VAD mode.
        val events = connect("realtime_bridge/realtime", "realtime_bridge/realtime_events", mapOf("vadSilenceDurationMs" to 150, "commitResponseIncludesAudio" to false))
        dart.call("realtime_bridge/realtime", "sendText", mapOf("text" to "a reply still streaming when the earbuds wake"))
        dart.waitUntil { events.ofType("assistant_text_delta").isNotEmpty() }
        // The old socket's close is answered only after its reply, when the new session is already open.
        DeviceToAstAudioIngress.deliverWakeupSignalReceived(true, false, true)
        // Two session_opened events are expected: the first session's and the one the wake-up
        // opens.
        assertTrue(dart.waitUntil { events.ofType("session_opened").size == 2 })
        dart.pause(500)
        TestAudio.pcm(600).toList().chunked(1280).forEach { DeviceToAstAudioIngress.deliverStereoPcm(it.toByteArray(), 1); dart.pause(40) }
        // A transcript shows the device audio reached the new session.
        assertTrue(dart.waitUntil(3000) { events.ofType("user_transcript_done").isNotEmpty() })
    }

    @Test
    fun missingOrRefusedKeyIsReportedAsAnError() {
        val events = dart.listen("aliyun_realtime/events")
        // With no apiKey, connect answers false at once and an error with code -1 is emitted.
        dart.call(ch, "initialize", mapOf("wsUrl" to url))
        assertEquals(Reply.Success(false), dart.call(ch, "connect"))
        // A key the server refuses yields error code 401, followed by session_closed.
        dart.call(ch, "initialize", mapOf("wsUrl" to url, "apiKey" to "bad"))
        dart.call(ch, "connect")
        dart.waitUntil { events.ofType("session_closed").isNotEmpty() }
        assertEquals(listOf(-1, 401), events.ofType("error").map { it["code"] })
    }

    @Test
    fun headlessTurnWithTheDefaultOutputFormatIsPlayed() {
        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        // connect() passes no outputAudioFormat, so this checks that the default also plays 15
        // characters × 480 bytes.
        val events = connect()
        dart.call(ch, "sendText", mapOf("text" to "hi"))
        dart.waitUntil { events.ofType("response_done").isNotEmpty() }
        dart.waitUntil(3000) { played >= 15 * 480 }
        assertEquals(15 * 480, played)
    }
}
