// Stand-in for the DashScope realtime WebSocket (/api-ws/v1/realtime?model=...): the omni assistant
// models and the livetranslate models, in the JSON events the app's clients write and parse. A key
// that does not look like a DashScope key ("sk-...") is refused with HTTP 401 at the handshake.
// Answers come from the input: transcripts tell how much speech arrived, replies quote the text and
// tool output they got and count the images, a tool the user's text names is called (call id
// call_<name>_<n>), and audio out is
// 24 kHz PCM16 whose length follows the reply text. Server VAD ends a turn after the session's
// silence_duration_ms of quiet audio following speech; livetranslate translates each second of audio.
package io.flutter.host

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * A DashScope WebSocket endpoint on 127.0.0.1 at [path]: a handshake with a DashScope key ("sk-...") is
 * upgraded to the socket [listener] makes for it, any other gets HTTP 401.
 */
internal fun dashScopeWebSocket(path: String, listener: (RecordedRequest) -> WebSocketListener): String {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            if (request.getHeader("Authorization")?.startsWith("Bearer sk-") != true) {
                MockResponse().setResponseCode(401).setBody("""{"code":"InvalidApiKey","message":"Invalid API-key provided."}""")
            } else {
                MockResponse().withWebSocketUpgrade(listener(request))
            }
    }
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    return "ws://127.0.0.1:${server.port}$path"
}

object DashScopeRealtimeServer {
    fun start(): String = dashScopeWebSocket("/api-ws/v1/realtime") { Session(it.requestUrl?.queryParameter("model").orEmpty()) }

    /** 24 kHz mono PCM16 (a quiet triangle wave) lasting 10 ms per character of [text]. */
    fun speech(text: String, samplesPerChar: Int = 240): ByteArray {
        val out = ByteArray(text.length * samplesPerChar * 2)
        for (i in 0 until out.size / 2) {
            val v = ((i % 40) - 20) * 200
            out[2 * i] = v.toByte()
            out[2 * i + 1] = (v shr 8).toByte()
        }
        return out
    }

    private class Session(val model: String) : WebSocketListener() {
        private val translate = model.contains("livetranslate")
        /**
         * Every connection reports the same session id, sess_1, whereas the real service gives
         * each session its own id.
         */
        private val session = JSONObject().put("id", "sess_1").put("object", "realtime.session").put("model", model)
        private val ids = AtomicInteger()
        private val worker = Executors.newSingleThreadExecutor()
        private val pending = mutableListOf<String>()
        private var ws: WebSocket? = null
        private var audioBytes = 0
        private var images = 0
        private var speaking = false
        private var quietMs = 0
        private var utterances = 0
        private var toolCalls = 0
        @Volatile private var cancelled = false

        private fun send(type: String, fields: JSONObject = JSONObject()) {
            ws?.send(fields.put("type", type).put("event_id", "event_${ids.incrementAndGet()}").toString())
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            send("session.created", JSONObject().put("session", session))
        }

        /** A reply being streamed is finished before the close is answered. */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            worker.execute { webSocket.close(1000, null) }
            worker.shutdown()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = JSONObject(text)
            when (event.optString("type")) {
                "session.update" -> {
                    val update = event.optJSONObject("session") ?: JSONObject()
                    update.keys().forEach { session.put(it, update.get(it)) }
                    if (translate && session.optJSONObject("translation")?.optString("language").isNullOrEmpty()) {
                        send("error", JSONObject().put("error", JSONObject().put("type", "invalid_request_error")
                            .put("code", "invalid_value").put("message", "translation.language is required")))
                    } else {
                        send("session.updated", JSONObject().put("session", session))
                    }
                }
                "input_audio_buffer.append" -> onAudio(Base64.getDecoder().decode(event.optString("audio")))
                "input_audio_buffer.commit" -> commit()
                "input_audio_buffer.clear" -> {
                    audioBytes = 0
                    send("input_audio_buffer.cleared")
                }
                "input_image_buffer.append" -> images++
                "conversation.item.create" -> {
                    val item = event.getJSONObject("item").put("id", "item_${ids.incrementAndGet()}")
                    when (item.optString("type")) {
                        "message" -> pending += "You said \"${item.getJSONArray("content").getJSONObject(0).optString("text")}\"."
                        "function_call_output" -> pending += "Tool ${item.optString("call_id")} answered: ${item.optString("output").lines().lastOrNull { it.isNotBlank() }.orEmpty().take(80)}"
                    }
                    send("conversation.item.created", JSONObject().put("item", item))
                }
                "response.create" -> respond(event.optJSONObject("response")?.optJSONArray("modalities") ?: session.optJSONArray("modalities"))
                "response.cancel" -> cancelled = true
            }
        }

        private fun seconds(bytes: Int) = String.format(Locale.ROOT, "%.1f s", bytes / 32000.0)

        /** Speech is audio whose mean amplitude passes 500; server VAD ends the turn after enough quiet. */
        private fun onAudio(pcm: ByteArray) {
            audioBytes += pcm.size
            if (translate) {
                while (audioBytes >= 32000) translateUtterance()
                return
            }
            val vad = session.optJSONObject("turn_detection")?.takeIf { it.optString("type") == "server_vad" } ?: return
            var sum = 0L
            for (i in 0 until pcm.size / 2) sum += kotlin.math.abs((pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8))
            val loud = pcm.size >= 2 && sum / (pcm.size / 2) > 500
            if (loud) {
                quietMs = 0
                if (!speaking) send("input_audio_buffer.speech_started")
                speaking = true
            } else if (speaking) {
                quietMs += pcm.size / 32
                if (quietMs >= vad.optInt("silence_duration_ms", 800)) {
                    speaking = false
                    send("input_audio_buffer.speech_stopped")
                    commit()
                    respond(session.optJSONArray("modalities"))
                }
            }
        }

        private fun commit() {
            if (audioBytes == 0) {
                send("error", JSONObject().put("error", JSONObject().put("type", "invalid_request_error")
                    .put("code", "input_audio_buffer_commit_empty").put("message", "buffer is empty")))
                return
            }
            val itemId = "item_${ids.incrementAndGet()}"
            val transcript = "Heard ${seconds(audioBytes)} of speech."
            audioBytes = 0
            pending += transcript
            send("input_audio_buffer.committed", JSONObject().put("item_id", itemId))
            send("conversation.item.input_audio_transcription.completed", JSONObject().put("item_id", itemId).put("transcript", transcript))
        }

        private fun respond(modalities: JSONArray?) {
            val withAudio = modalities?.toString()?.contains("audio") == true
            val inputs = pending.toList().also { pending.clear() }
            val seen = images.also { images = 0 }
            cancelled = false
            worker.execute {
                val rid = "resp_${ids.incrementAndGet()}"
                send("response.created", JSONObject().put("response", JSONObject().put("id", rid).put("status", "in_progress")))
                val last = inputs.lastOrNull().orEmpty()
                val tool = session.optJSONArray("tools")?.let { tools ->
                    (0 until tools.length()).map { tools.getJSONObject(it) }
                        .map { it.optJSONObject("function") ?: it }
                        .firstOrNull { last.startsWith("You said") && last.contains(it.optString("name")) }
                }
                if (tool != null) callTool(rid, tool, last) else message(rid, inputs, seen, withAudio)
            }
        }

        private fun callTool(rid: String, tool: JSONObject, said: String) {
            val args = JSONObject()
            tool.optJSONObject("parameters")?.optJSONObject("properties")?.keys()?.forEach { args.put(it, said.substringAfter('"').substringBeforeLast('"')) }
            val item = JSONObject().put("id", "item_${ids.incrementAndGet()}").put("type", "function_call")
                .put("call_id", "call_${tool.optString("name")}_${++toolCalls}").put("name", tool.optString("name")).put("arguments", args.toString())
            send("response.output_item.added", JSONObject().put("response_id", rid).put("item", item))
            send("response.function_call_arguments.done", JSONObject().put("response_id", rid).put("item_id", item.getString("id"))
                .put("call_id", item.getString("call_id")).put("name", item.getString("name")).put("arguments", item.getString("arguments")))
            send("response.output_item.done", JSONObject().put("response_id", rid).put("item", item))
            send("response.done", JSONObject().put("response", JSONObject().put("id", rid).put("status", "completed").put("output", JSONArray().put(item))))
        }

        private fun message(rid: String, inputs: List<String>, seen: Int, withAudio: Boolean) {
            val text = (inputs.ifEmpty { listOf("Nothing new arrived.") } + (if (seen > 0) listOf("I saw $seen image(s).") else emptyList())).joinToString(" ")
            val itemId = "item_${ids.incrementAndGet()}"
            val item = JSONObject().put("id", itemId).put("type", "message").put("role", "assistant")
            send("response.output_item.added", JSONObject().put("response_id", rid).put("item", item))
            val kind = if (withAudio) "response.audio_transcript" else "response.text"
            for (word in text.split(" ")) {
                Thread.sleep(30)
                if (cancelled) {
                    send("response.done", JSONObject().put("response", JSONObject().put("id", rid).put("status", "cancelled")))
                    return
                }
                send("$kind.delta", JSONObject().put("response_id", rid).put("item_id", itemId).put("delta", "$word "))
                if (withAudio) send("response.audio.delta", JSONObject().put("response_id", rid).put("item_id", itemId)
                    .put("delta", Base64.getEncoder().encodeToString(speech("$word "))))
            }
            if (withAudio) {
                send("response.audio_transcript.done", JSONObject().put("item_id", itemId).put("transcript", text))
                send("response.audio.done", JSONObject().put("item_id", itemId))
            } else {
                send("response.text.done", JSONObject().put("item_id", itemId).put("text", text))
            }
            val content = JSONArray().put(JSONObject().put("type", if (withAudio) "audio" else "text").put(if (withAudio) "transcript" else "text", text))
            // Here usage.total_tokens is just the reply text's character count, whereas the real
            // service reports the tokens it counted for the response.
            send("response.done", JSONObject().put("response", JSONObject().put("id", rid).put("status", "completed")
                .put("output", JSONArray().put(item.put("content", content))).put("usage", JSONObject().put("total_tokens", text.length))))
        }

        /** Livetranslate: each second of audio is one utterance, recognised and translated to the session's language. */
        private fun translateUtterance() {
            audioBytes -= 32000
            val n = ++utterances
            val source = "${session.optJSONObject("input_audio_transcription")?.optString("language")} speech #$n (1.0 s)"
            val target = "${session.getJSONObject("translation").optString("language")}: $source"
            val withAudio = session.optJSONArray("modalities")?.toString()?.contains("audio") == true
            val itemId = "item_${ids.incrementAndGet()}"
            send("conversation.item.input_audio_transcription.text", JSONObject().put("item_id", itemId).put("text", source.substringBefore(" (")))
            send("conversation.item.input_audio_transcription.completed", JSONObject().put("item_id", itemId)
                .put("item", JSONObject().put("content", JSONArray().put(JSONObject().put("type", "input_audio").put("transcript", source)))))
            send("response.audio_transcript.delta", JSONObject().put("item_id", itemId).put("delta", target))
            if (withAudio) send("response.audio.delta", JSONObject().put("item_id", itemId).put("delta", Base64.getEncoder().encodeToString(speech(target))))
            send("response.audio_transcript.done", JSONObject().put("item_id", itemId).put("transcript", target))
            send("response.done", JSONObject().put("response", JSONObject().put("id", "resp_${ids.incrementAndGet()}").put("status", "completed")))
        }
    }
}
