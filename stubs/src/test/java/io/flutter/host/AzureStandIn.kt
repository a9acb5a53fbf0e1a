// Stand-in for the Azure cloud services the Microsoft speech plugin talks to, on 127.0.0.1:
// - the Translator REST API (POST /translate?api-version=3.0&to=..[&from=..], JSON [{"text"}] in,
//   [{"translations":[{"text","to"}]}] out; a missing key answers 401 with {"error":{...}});
// - the speech service WebSocket the Speech SDK speaks (text frames "headers CRLF CRLF body", binary
//   frames with a 2-byte header length): recognition (speech.hypothesis / speech.phrase), translation
//   (translation.hypothesis / translation.phrase with the target languages, translation.synthesis
//   audio) and synthesis (audio frames for the SSML it gets).
// A request without a subscription key is refused with 401, as the services do.
// Answers come from the input: the recognised text tells how many milliseconds of speech (non-silent
// 16 kHz 16-bit PCM) arrived, a phrase ends after 300 ms of silence or at the end of the audio, a
// translation is "[language] text", and synthesis returns 16 kHz 16-bit PCM of 20 ms per character.
package io.flutter.host

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.abs
import kotlin.math.sin

object AzureStandIn {
    private const val FRAME = 640           // 20 ms of 16 kHz 16-bit mono PCM
    private const val SILENCE_END_MS = 300
    private const val TICKS_PER_MS = 10_000L

    /** Starts the Translator and the speech service on one server; answers its http:// base URL. */
    fun start(): MockWebServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
                    // As the service does, a connection without a subscription key is refused.
                    if (request.getHeader("Ocp-Apim-Subscription-Key").isNullOrEmpty()) MockResponse().setResponseCode(401)
                    else MockResponse().withWebSocketUpgrade(SpeechSession(request.requestUrl!!))
                } else if (request.requestUrl?.encodedPath == "/translate") {
                    translate(request)
                } else {
                    MockResponse().setResponseCode(404)
                }
        }
        start()
    }

    /**
     * Translations here only put the target language in brackets before the text, so "hello" to
     * "de" gives "[de] hello"; the Translator service returns real translated text.
     */
    fun translation(text: String, to: String) = "[$to] $text"

    private fun translate(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        // Only the Ocp-Apim-Subscription-Key header counts as a credential here; the Translator
        // service also accepts an Authorization bearer token.
        if (request.getHeader("Ocp-Apim-Subscription-Key").isNullOrEmpty()) {
            return MockResponse().setResponseCode(401)
                .setBody("""{"error":{"code":401000,"message":"The request is not authorized because credentials are missing or invalid."}}""")
        }
        val to = url.queryParameterValues("to").filterNotNull()
        if (url.queryParameter("api-version") != "3.0" || to.isEmpty()) {
            return MockResponse().setResponseCode(400).setBody("""{"error":{"code":400000,"message":"One of the request inputs is not valid."}}""")
        }
        val items = JSONArray(request.body.readUtf8())
        val out = JSONArray()
        for (i in 0 until items.length()) {
            val text = items.getJSONObject(i).getString("text")
            val translations = JSONArray()
            to.forEach { translations.put(JSONObject().put("text", translation(text, it)).put("to", it)) }
            // Each result holds only translations; the Translator service also adds
            // detectedLanguage when no from parameter is given, which this stub never returns.
            out.put(JSONObject().put("translations", translations))
        }
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(out.toString())
    }

    /** PCM of a 440 Hz tone, 20 ms per character of [text]. */
    fun speech(text: String): ByteArray {
        val samples = text.length * FRAME / 2
        val buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The audio is a 440 Hz sine at amplitude 8000 whatever the text says; only its length
        // follows the text, while the real synthesis speaks the words.
        for (i in 0 until samples) buffer.putShort((8000 * sin(2 * Math.PI * 440 * i / 16000)).toInt().toShort())
        return buffer.array()
    }

    /** Writes [speechMs] of tone then [silenceMs] of silence as 16 kHz 16-bit mono PCM, as a WAV file when [file] ends in .wav. */
    fun writePcm(file: java.io.File, speechMs: Int, silenceMs: Int) {
        val pcm = speech("x".repeat(speechMs / 20)) + ByteArray(silenceMs * 32)
        if (file.name.endsWith(".wav")) TestAudio.wav(file, pcm) else file.apply { parentFile?.mkdirs() }.writeBytes(pcm)
    }

    private class SpeechSession(private val url: okhttp3.HttpUrl) : WebSocketListener() {
        private var context = JSONObject()
        private var requestId = ""
        private var turnId = ""
        private var carry = ByteArray(0)
        private var headerSkipped = false
        private var streamMs = 0L
        private var speechStartMs = -1L
        private var speechMs = 0L
        private var silenceMs = 0L

        override fun onMessage(webSocket: WebSocket, text: String) {
            val split = text.indexOf("\r\n\r\n")
            val headers = parseHeaders(if (split < 0) text else text.substring(0, split))
            val body = if (split < 0) "" else text.substring(split + 4)
            requestId = headers["x-requestid"] ?: requestId
            when (headers["path"]) {
                "speech.context" -> context = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
                "ssml" -> synthesize(webSocket, body)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val data = bytes.toByteArray()
            val headerLength = ((data[0].toInt() and 0xff) shl 8) or (data[1].toInt() and 0xff)
            val headers = parseHeaders(String(data, 2, headerLength, Charsets.US_ASCII))
            if (headers["path"] != "audio") return
            requestId = headers["x-requestid"] ?: requestId
            if (turnId != requestId) {
                turnId = requestId
                headerSkipped = false
                send(webSocket, "turn.start", JSONObject().put("context", JSONObject().put("serviceTag", UUID.randomUUID().toString())))
            }
            var audio = data.copyOfRange(2 + headerLength, data.size)
            if (!headerSkipped && audio.size >= 12 && String(audio, 0, 4, Charsets.US_ASCII) == "RIFF") {
                // The first audio message opens with a WAV header; the PCM starts after its data chunk header.
                val at = String(audio, Charsets.ISO_8859_1).indexOf("data")
                audio = if (at < 0) ByteArray(0) else audio.copyOfRange(minOf(audio.size, at + 8), audio.size)
            }
            headerSkipped = true
            if (data.size == 2 + headerLength) {
                // End of the audio stream: the open phrase ends, then the turn.
                endPhrase(webSocket)
                send(webSocket, "speech.endDetected", JSONObject().put("Offset", streamMs * TICKS_PER_MS))
                send(webSocket, "turn.end", JSONObject())
                return
            }
            carry += audio
            var pos = 0
            while (carry.size - pos >= FRAME) {
                frame(webSocket, carry, pos)
                pos += FRAME
            }
            carry = carry.copyOfRange(pos, carry.size)
        }

        private fun frame(webSocket: WebSocket, pcm: ByteArray, at: Int) {
            var peak = 0
            for (i in at until at + FRAME step 2) {
                peak = maxOf(peak, abs(((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort().toInt()))
            }
            streamMs += 20
            if (peak > 500) {
                if (speechStartMs < 0) {
                    speechStartMs = streamMs - 20
                    send(webSocket, "speech.startDetected", JSONObject().put("Offset", speechStartMs * TICKS_PER_MS))
                }
                speechMs += 20 + silenceMs
                silenceMs = 0
                if (speechMs % 200 == 0L) hypothesis(webSocket)
            } else if (speechStartMs >= 0) {
                silenceMs += 20
                if (silenceMs >= SILENCE_END_MS) endPhrase(webSocket)
            }
        }

        private fun language(): String {
            val languages = context.optJSONObject("languageId")?.optJSONArray("languages")
            return languages?.optString(0)?.takeIf { it.isNotEmpty() }
                ?: context.optJSONObject("phraseDetection")?.optString("language")?.takeIf { it.isNotEmpty() }
                ?: url.queryParameter("language") ?: url.queryParameter("from") ?: "en-US"
        }

        /**
         * Recognition reports only how many milliseconds counted as speech, e.g. twelve loud 20 ms
         * frames in a row give "heard 240 ms of speech"; the real service transcribes the words
         * spoken.
         */
        private fun recognizedText() =
            if (language().startsWith("zh")) "听到${speechMs}毫秒语音" else "heard $speechMs ms of speech"

        private fun targets(): List<String> {
            val fromContext = context.optJSONObject("translation")?.optJSONArray("targetLanguages")
            if (fromContext != null) return (0 until fromContext.length()).map { fromContext.getString(it) }
            return url.queryParameterValues("to").filterNotNull()
        }

        private fun translating() = url.encodedPath.contains("translation") || targets().isNotEmpty()

        private fun voice(): String? = url.queryParameter("voice")
            ?: context.optJSONObject("synthesis")?.optJSONObject("defaultVoices")?.let { v -> v.keys().asSequence().firstOrNull()?.let { v.getString(it) } }

        private fun result(text: String) = JSONObject()
            .put("Offset", speechStartMs * TICKS_PER_MS)
            .put("Duration", speechMs * TICKS_PER_MS)
            .put("PrimaryLanguage", JSONObject().put("Language", language()).put("Confidence", "High"))
            .apply {
                if (translating()) {
                    val list = JSONArray()
                    targets().forEach { list.put(JSONObject().put("Language", it).put("Text", translation(text, it))) }
                    put("Translation", JSONObject().put("TranslationStatus", "Success").put("Translations", list))
                }
            }

        private fun hypothesis(webSocket: WebSocket) {
            val text = recognizedText()
            val body = result(text).put("Text", text)
            send(webSocket, if (translating()) "translation.hypothesis" else "speech.hypothesis", body)
        }

        private fun endPhrase(webSocket: WebSocket) {
            if (speechStartMs < 0) return
            val text = recognizedText()
            val body = result(text).put("RecognitionStatus", "Success").put("DisplayText", text).put("Text", text)
            if (translating()) {
                send(webSocket, "translation.phrase", body)
                if (voice() != null) {
                    val translated = targets().firstOrNull()?.let { translation(text, it) } ?: text
                    sendAudio(webSocket, "translation.synthesis", speech(translated))
                    send(webSocket, "translation.synthesis.end", JSONObject().put("SynthesisStatus", "Success"))
                }
            } else {
                send(webSocket, "speech.phrase", body)
            }
            speechStartMs = -1
            speechMs = 0
            silenceMs = 0
        }

        private fun synthesize(webSocket: WebSocket, ssml: String) {
            // SSML tags become spaces and the remaining text only sets the length of the tone;
            // voice, prosody and every other SSML setting are ignored, unlike the speech service.
            val text = ssml.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
            send(webSocket, "turn.start", JSONObject().put("context", JSONObject().put("serviceTag", UUID.randomUUID().toString())))
            send(webSocket, "response", JSONObject().put("context", JSONObject().put("serviceTag", UUID.randomUUID().toString())))
            sendAudio(webSocket, "audio", speech(text))
            send(webSocket, "turn.end", JSONObject())
        }

        private fun send(webSocket: WebSocket, path: String, body: JSONObject) {
            webSocket.send("X-RequestId: $requestId\r\nContent-Type: application/json; charset=utf-8\r\nPath: $path\r\n\r\n$body")
        }

        private fun sendAudio(webSocket: WebSocket, path: String, pcm: ByteArray) {
            val header = "X-RequestId: $requestId\r\nContent-Type: audio/x-wav\r\nPath: $path\r\n".toByteArray(Charsets.US_ASCII)
            var at = 0
            while (at < pcm.size) {
                val chunk = pcm.copyOfRange(at, minOf(pcm.size, at + 3200))
                val frame = ByteArray(2 + header.size + chunk.size)
                frame[0] = (header.size shr 8).toByte()
                frame[1] = header.size.toByte()
                header.copyInto(frame, 2)
                chunk.copyInto(frame, 2 + header.size)
                webSocket.send(frame.toByteString())
                at += chunk.size
                // Audio streams out as it is synthesized (here five times faster than it plays).
                Thread.sleep(20)
            }
        }

        private fun parseHeaders(text: String): Map<String, String> = text.split("\r\n").mapNotNull { line ->
            val colon = line.indexOf(':')
            if (colon <= 0) null else line.substring(0, colon).trim().lowercase() to line.substring(colon + 1).trim()
        }.toMap()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}
    }
}
