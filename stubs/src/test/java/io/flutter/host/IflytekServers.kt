// Stand-ins for the iFlytek cloud services that iflytek_speech talks to, each on 127.0.0.1 with a
// free port: the AST real-time recognition WebSocket, the OTS text translation HTTPS API, the TTS
// WebSocket (wss) and the AIUI v3 WebSocket. They speak the protocol as the plugin's clients write
// and parse it, check the signature fields only as far as their shape, and answer from their
// input: recognised text tells how much audio arrived, a translation is derived from its text,
// synthesis returns PCM whose length follows the text.
package io.flutter.host

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.math.sin

/**
 * Each public function starts a MockWebServer whose dispatcher checks the handshake request and
 * then either refuses it with a 401 JSON message or upgrades it to a new session listener, and
 * returns the address the client should dial. Session listeners keep their own counters of
 * received audio, so every connection starts from zero.
 */
object IflytekServers {
    /** 16 kHz 16-bit mono: bytes per millisecond. */
    private const val BYTES_PER_MS = 32
    /** AST ends a sentence with a final result once a second of audio has arrived. */
    private const val SENTENCE_BYTES = 1000 * BYTES_PER_MS
    /** Synthesis gives 100 ms of PCM per character of text. */
    private const val PCM_PER_CHAR = 100 * BYTES_PER_MS
    private val LANGUAGE = Regex("[a-z]{2,3}")

    private fun serve(tls: Boolean = false, answer: (RecordedRequest) -> MockResponse): MockWebServer =
        MockWebServer().apply {
            if (tls) LocalTls.serve(this)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start()
        }

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun unb64(text: String?): ByteArray? = try { Base64.getDecoder().decode(text ?: "") } catch (e: IllegalArgumentException) { null }
    private fun refused(message: String) = MockResponse().setResponseCode(401).setBody(JSONObject().put("message", message).toString())

    /** A 440 Hz tone of [bytes] bytes of 16-bit little-endian PCM. */
    private fun tone(bytes: Int) = ByteArray(bytes and 1.inv()).also { out ->
        for (i in 0 until out.size / 2) {
            val v = (8000 * sin(2 * Math.PI * 440 * i / 16000)).toInt()
            out[2 * i] = v.toByte()
            out[2 * i + 1] = (v shr 8).toByte()
        }
    }

    /** Authorization of the signed-URL services: base64 of api_key, algorithm, headers and an HMAC-SHA256 signature. */
    private fun signedUrlProblem(request: RecordedRequest): String? {
        val url = request.requestUrl ?: return "no url"
        val auth = unb64(url.queryParameter("authorization"))?.toString(Charsets.UTF_8) ?: return "authorization is not base64"
        val m = Regex("api_key=\"([^\"]+)\",\\s*algorithm=\"hmac-sha256\",\\s*headers=\"host date request-line\",\\s*signature=\"([^\"]+)\"").matchEntire(auth)
            ?: return "authorization has the wrong shape"
        // Only the decoded length is checked, so any api_key with a 32-byte signature passes; the
        // real service recomputes the HMAC with the account's secret and rejects a mismatch.
        if (unb64(m.groupValues[2])?.size != 32) return "signature is not an HMAC-SHA256"
        if (url.queryParameter("date").isNullOrBlank() || url.queryParameter("host").isNullOrBlank()) return "date and host are required"
        return null
    }

    /** AST: binary PCM in; interim results, a final result per second of audio, `{"end":true}` closes. */
    fun ast(): String {
        val server = serve { request ->
            val url = request.requestUrl!!
            val problem = when {
                url.encodedPath != "/ast/communicate/v1" -> "unknown path"
                url.queryParameter("appId").isNullOrBlank() || url.queryParameter("accessKeyId").isNullOrBlank() -> "appId and accessKeyId are required"
                url.queryParameter("utc")?.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}")) != true -> "utc has the wrong shape"
                unb64(url.queryParameter("signature"))?.size != 20 -> "signature is not an HMAC-SHA1"
                url.queryParameter("audio_encode") != "pcm_s16le" || url.queryParameter("samplerate") != "16000" -> "unsupported audio"
                else -> null
            }
            if (problem != null) refused(problem) else MockResponse().withWebSocketUpgrade(AstSession())
        }
        return "ws://127.0.0.1:${server.port}/ast/communicate/v1"
    }

    private class AstSession : WebSocketListener() {
        private val sessionId = UUID.randomUUID().toString()
        private var sentenceBytes = 0
        private var segId = 0

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(JSONObject().put("msg_type", "action").put("sessionId", sessionId)
                .put("data", JSONObject().put("action", "started").put("sessionId", sessionId)).toString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            sentenceBytes += bytes.size
            if (sentenceBytes >= SENTENCE_BYTES) sendSentence(webSocket) else webSocket.send(result(final = false))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!JSONObject(text).optBoolean("end")) return
            if (sentenceBytes > 0) sendSentence(webSocket)
            webSocket.close(1000, "end")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun sendSentence(webSocket: WebSocket) {
            webSocket.send(result(final = true))
            sentenceBytes = 0
            segId++
        }

        private fun result(final: Boolean): String {
            // Unlike real recognition, the words only count audio: after 16000 bytes the interim
            // text is "heard 500 ms", and at 32000 bytes a final result "heard 1000 ms." is sent
            // before the count resets.
            val words = listOf("heard" to "n", " ${sentenceBytes / BYTES_PER_MS}" to "n", " ms" to "n") + if (final) listOf("." to "p") else emptyList()
            val ws = JSONArray(words.map { (w, wp) -> JSONObject().put("cw", JSONArray().put(JSONObject().put("w", w).put("wp", wp))) })
            val st = JSONObject().put("type", if (final) "0" else "1").put("rt", JSONArray().put(JSONObject().put("ws", ws)))
            val data = JSONObject().put("seg_id", segId).put("cn", JSONObject().put("st", st)).put("ls", false)
            return JSONObject().put("msg_type", "result").put("res_type", "asr").put("data", data).toString()
        }
    }

    /** OTS over HTTPS; answers with its host (and port), as iflytekHost takes it. */
    fun ots(): String {
        val server = serve(tls = true) { request ->
            val body = request.body.readUtf8()
            val digest = "SHA-256=" + b64(MessageDigest.getInstance("SHA-256").digest(body.toByteArray()))
            val auth = request.getHeader("Authorization").orEmpty()
            val m = Regex("api_key=\"([^\"]+)\", algorithm=\"hmac-sha256\", headers=\"host date request-line digest\", signature=\"([^\"]+)\"").matchEntire(auth)
            when {
                request.method != "POST" || request.path != "/v2/ots" -> MockResponse().setResponseCode(404)
                m == null || unb64(m.groupValues[2])?.size != 32 -> refused("HMAC signature cannot be verified")
                request.getHeader("Digest") != digest -> refused("HMAC signature does not match")
                request.getHeader("Date").isNullOrBlank() -> refused("date is required")
                else -> MockResponse().setBody(translate(JSONObject(body)).toString())
            }
        }
        return "127.0.0.1:${server.port}"
    }

    private fun translate(request: JSONObject): JSONObject {
        val business = request.getJSONObject("business")
        val from = business.optString("from")
        val to = business.optString("to")
        val sid = "ots" + UUID.randomUUID().toString().take(8)
        if (!from.matches(LANGUAGE) || !to.matches(LANGUAGE)) {
            return JSONObject().put("code", 10105).put("message", "illegal from/to: $from/$to").put("sid", sid)
        }
        val text = String(unb64(request.getJSONObject("data").optString("text")) ?: ByteArray(0), Charsets.UTF_8)
        // Nothing is translated: with to "en" and text "hola", dst is "[en] hola".
        val trans = JSONObject().put("src", text).put("dst", "[$to] $text")
        return JSONObject().put("code", 0).put("message", "success").put("sid", sid)
            .put("data", JSONObject().put("result", JSONObject().put("from", from).put("to", to).put("trans_result", trans)))
    }

    /** TTS over wss: one JSON frame in, base64 PCM frames out, the last with status 2. */
    fun tts(): String {
        val server = serve(tls = true) { request ->
            val problem = if (request.requestUrl?.encodedPath != "/v2/tts") "unknown path" else signedUrlProblem(request)
            if (problem != null) refused(problem) else MockResponse().withWebSocketUpgrade(TtsSession())
        }
        return "https://127.0.0.1:${server.port}/v2/tts"
    }

    private class TtsSession : WebSocketListener() {
        private val sid = "tts" + UUID.randomUUID().toString().take(8)

        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = JSONObject(text)
            val business = request.getJSONObject("business")
            val charset = when (business.optString("tte")) {
                "UTF8" -> Charsets.UTF_8
                "UNICODE" -> Charsets.UTF_16LE
                else -> null
            }
            if (business.optString("aue") != "raw" || charset == null || business.optString("vcn").isBlank()) {
                webSocket.send(JSONObject().put("code", 10163).put("message", "illegal business params: $business").put("sid", sid).toString())
                webSocket.close(1000, null)
                return
            }
            val words = String(unb64(request.getJSONObject("data").optString("text")) ?: ByteArray(0), charset)
            // Real synthesis returns speech, but here each character gives 3200 bytes of a 440 Hz
            // tone, so "hi" yields 6400 bytes, sent as a single frame with status 2.
            val pcm = tone(words.length * PCM_PER_CHAR)
            val chunk = 6400
            var offset = 0
            do {
                val end = minOf(offset + chunk, pcm.size)
                val data = JSONObject().put("audio", b64(pcm.copyOfRange(offset, end))).put("ced", "$end").put("status", if (end == pcm.size) 2 else 1)
                // Sent with plain slashes (org.json writes "\/"), as the client reads the frame with regexes.
                webSocket.send(JSONObject().put("code", 0).put("message", "success").put("sid", sid).put("data", data).toString().replace("\\/", "/"))
                offset = end
            } while (offset < pcm.size)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    /** AIUI v3: JSON audio frames in; event, iat, nlp and (when asked for) tts payloads out. */
    fun aiui(): String {
        val server = serve { request ->
            val problem = if (request.requestUrl?.encodedPath != "/v3/aiint/sos") "unknown path" else signedUrlProblem(request)
            if (problem != null) refused(problem) else MockResponse().withWebSocketUpgrade(AiuiSession())
        }
        return "ws://127.0.0.1:${server.port}/v3/aiint/sos"
    }

    private class AiuiSession : WebSocketListener() {
        private val sid = "aiui" + UUID.randomUUID().toString().take(8)
        private var streamBytes = 0
        private var speak = false

        private fun send(webSocket: WebSocket, name: String, payload: JSONObject, code: Int = 0, message: String = "success") {
            val header = JSONObject().put("code", code).put("message", message).put("sid", sid).put("status", payload.optInt("status", 1))
            webSocket.send(JSONObject().put("header", header).put("payload", JSONObject().put(name, payload)).toString())
        }

        private fun text(status: Int, value: String) = JSONObject().put("status", status).put("text", b64(value.toByteArray()))

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = JSONObject(text)
            val header = frame.getJSONObject("header")
            if (header.optString("appid").isBlank() || !header.optString("scene").matches(Regex("\\w+"))) {
                val error = JSONObject().put("code", 10105).put("message", "illegal scene: ${header.optString("scene")}").put("sid", sid).put("status", 2)
                webSocket.send(JSONObject().put("header", error).toString())
                return
            }
            val status = header.optInt("status")
            val audio = unb64(frame.optJSONObject("payload")?.optJSONObject("audio")?.optString("audio")) ?: ByteArray(0)
            if (status == 0) {
                streamBytes = 0
                speak = frame.optJSONObject("parameter")?.has("tts") == true
                send(webSocket, "event", text(1, JSONObject().put("key", "Bos").toString()))
            }
            streamBytes += audio.size
            val heard = listOf("heard", " ${streamBytes / BYTES_PER_MS}", " ms")
            val iat = { st: Int -> text(st, JSONObject().put("text", JSONObject().put("ws", JSONArray(heard.map { w ->
                JSONObject().put("cw", JSONArray().put(JSONObject().put("w", w)))
            }))).toString()) }
            if (audio.isNotEmpty()) send(webSocket, "iat", iat(1))
            if (status != 2) return
            send(webSocket, "event", text(1, JSONObject().put("key", "Eos").toString()))
            send(webSocket, "iat", iat(2))
            // The nlp reply is a fixed sentence naming the audio length, not an understanding of
            // what was said.
            val reply = listOf("You sent me ", "${streamBytes / BYTES_PER_MS} ms of audio.")
            send(webSocket, "nlp", text(1, reply[0]))
            send(webSocket, "nlp", text(2, reply[1]))
            if (!speak) return
            val pcm = tone(reply.joinToString("").length * PCM_PER_CHAR)
            for (offset in pcm.indices step 6400) {
                val end = minOf(offset + 6400, pcm.size)
                send(webSocket, "tts", JSONObject().put("status", if (end == pcm.size) 2 else 1).put("audio", b64(pcm.copyOfRange(offset, end))))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }
}
