/*
 * Streams 16-bit mono PCM audio to a realtime speech WebSocket and turns the server's JSON replies
 * into flat event maps for an Emitter. initialize stores the credentials and emitter; connect
 * signs the URL with HMAC-SHA256 and opens the socket, whose listener ignores callbacks from any
 * socket but the current one. appendPcm16 opens a stream with a status 0 frame and continues it
 * with status 1. commitAndRespond or clearBuffer closes the stream with an empty status 2 frame
 * and advances the turn counter. Incoming messages are decoded from Base64 into speech,
 * transcript, assistant-text and assistant-audio events, with responseStarted and assistantText
 * carried across messages within a response.
 */
package com.peltelin.iflytek_speech.internal

import android.util.Base64
import android.util.Log

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

class AiuiV3RealtimeHelper {
    /**
     * includeAudio is mutable so setIncludeAudio can change it after initialize; it is read when a
     * stream's first frame is built and again for each incoming message.
     */
    data class Config(
        val appId: String,
        val apiKey: String,
        val apiSecret: String,
        val wsUrl: String,
        val scene: String,
        val voice: String,
        val prompt: String,
        val inputMode: String,
        val deviceId: String,
        var includeAudio: Boolean,
    )

    /**
     * Each payload holds a "type" key plus any extra pairs passed to emit, and listener events
     * call it from the socket's callback thread.
     */
    fun interface Emitter {
        fun emit(payload: Map<String, Any?>)
    }

    private val client = OkHttpClient()

    private var emitter: Emitter? = null
    private var socket: WebSocket? = null
    private var config: Config? = null

    /**
     * Set true only in onOpen and cleared on failure, close or disconnect, so audio is rejected
     * until the server accepts the session.
     */
    private var ready = false
    /**
     * True means the next appended chunk opens a new stream and carries the parameter block.
     */
    private var firstAudioFrame = true
    /**
     * Feeds stmid in oneshot mode and the responseId, so turn 0 gives "audio-0" and "aiui-0".
     */
    private var turn = 0
    private val assistantText = StringBuilder()
    private var responseStarted = false

    /**
     * On blank credentials nothing is stored, so a later connect finds no config and returns
     * false.
     */
    fun initialize(config: Config, emitter: Emitter): Boolean {
        if (config.appId.isBlank() || config.apiKey.isBlank() || config.apiSecret.isBlank()) {
            return false
        }
        this.config = config
        this.emitter = emitter
        return true
    }

    fun connect(): Boolean {
        val cfg = config ?: return false
        // Closing and nulling the previous socket first makes its late callbacks fail the identity
        // checks below.
        disconnect()

        return try {
            val request =
                Request.Builder()
                    .url(buildAuthenticatedUrl(cfg))
                    .build()

            socket =
                client.newWebSocket(
                    request,
                    object : WebSocketListener() {
                        override fun onOpen(
                            webSocket: WebSocket,
                            response: Response,
                        ) {
                            if (socket !== webSocket) return
                            ready = true
                            firstAudioFrame = true
                            emit("session_opened")
                        }

                        override fun onMessage(
                            webSocket: WebSocket,
                            text: String,
                        ) {
                            if (socket !== webSocket) return
                            handleMessage(text)
                        }

                        override fun onMessage(
                            webSocket: WebSocket,
                            bytes: ByteString,
                        ) {
                            if (socket !== webSocket) return
                            handleMessage(bytes.utf8())
                        }

                        override fun onFailure(
                            webSocket: WebSocket,
                            t: Throwable,
                            response: Response?,
                        ) {
                            if (socket !== webSocket) return
                            ready = false
                            emit("error", "code" to "aiui_ws", "message" to (t.message ?: "AIUI connection failed"))
                        }

                        override fun onClosed(
                            webSocket: WebSocket,
                            code: Int,
                            reason: String,
                        ) {
                            if (socket !== webSocket) return
                            ready = false
                            emit("session_closed", "code" to code, "reason" to reason)
                        }
                    },
                )
            // True only means the handshake was queued; readiness is reported later by
            // session_opened.
            true
        } catch (e: Exception) {
            emit("error", "code" to "aiui_connect", "message" to (e.message ?: "AIUI connect failed"))
            false
        }
    }

    fun isReady(): Boolean = ready

    fun appendPcm16(data: ByteArray): Boolean {
        // Returns false before the session opens or for an empty chunk; otherwise the result is
        // whether the frame was queued on the socket.
        if (!ready || data.isEmpty()) return false
        // status 0 opens the audio stream, 1 continues it
        val status = if (firstAudioFrame) 0 else 1
        val frame = buildAudioFrame(data, status = status, includeParameters = firstAudioFrame)
        firstAudioFrame = false
        return socket?.send(frame.toString()) ?: false
    }

    @Synchronized
    fun commitAndRespond(): Boolean {
        // Requires at least one chunk since the last commit, since there is no open stream to
        // close otherwise.
        if (!ready || firstAudioFrame) return false
        // The closing frame is built before turn is incremented, so with turn 0 in oneshot mode it
        // still carries stmid "audio-0".
        val frame = buildAudioFrame(ByteArray(0), status = 2, includeParameters = false)
        val sent = socket?.send(frame.toString()) ?: false
        // Resetting here makes the next chunk open a fresh stream, and the new turn changes both
        // stmid and the next responseId.
        firstAudioFrame = true
        turn += 1
        responseStarted = false
        assistantText.clear()
        return sent
    }

    fun finishContinuousCapture(): Boolean {
        // Only vad mode with an open stream commits; any other case returns true without sending.
        if (config?.inputMode == "vad" && !firstAudioFrame) {
            return commitAndRespond()
        }
        return true
    }

    @Synchronized
    fun clearBuffer(): Boolean {
        if (!ready) return false
        if (!firstAudioFrame) {
            socket?.send(buildAudioFrame(ByteArray(0), status = 2, includeParameters = false).toString())
        }
        firstAudioFrame = true
        turn += 1
        return true
    }

    /**
     * Nothing is sent to the server; only local end-of-response events are emitted.
     */
    fun interrupt(): Boolean {
        emit("assistant_audio_done")
        emit("response_done")
        return true
    }

    /**
     * With no config this has no effect but still returns true; the tts block reflects the change
     * only from the next stream's first frame.
     */
    fun setIncludeAudio(include: Boolean): Boolean {
        config?.includeAudio = include
        return true
    }

    /**
     * ready is cleared first so appendPcm16 rejects at once, and since socket is nulled the
     * listener drops this socket's later onClosed, so no session_closed is emitted for it.
     */
    fun disconnect(): Boolean {
        ready = false
        socket?.close(1000, "client disconnect")
        socket = null
        return true
    }

    /**
     * After this, connect returns false and emit does nothing until initialize is called again.
     */
    fun dispose() {
        disconnect()
        emitter = null
        config = null
    }

    /**
     * vad mode sends a fixed stmid "0" and interact_mode "continuous"; any other inputMode uses
     * "audio-<turn>" and "oneshot".
     */
    private fun buildAudioFrame(
        data: ByteArray,
        status: Int,
        includeParameters: Boolean,
    ): JSONObject {
        val cfg = config!!
        val header =
            JSONObject()
                .put("appid", cfg.appId)
                .put("sn", cfg.deviceId)
                .put("status", status)
                .put("stmid", if (cfg.inputMode == "vad") "0" else "audio-$turn")
                .put("scene", cfg.scene)
                .put("interact_mode", if (cfg.inputMode == "vad") "continuous" else "oneshot")
                .put("os_sys", "android")

        // Declares raw 16 kHz, mono, 16-bit audio; an empty array encodes to an empty string,
        // which is what status 2 closing frames send.
        val audioPayload =
            JSONObject()
                .put("status", status)
                .put("audio", Base64.encodeToString(data, Base64.NO_WRAP))
                .put("encoding", "raw")
                .put("sample_rate", 16000)
                .put("channels", 1)
                .put("bit_depth", 16)
                .put("frame_size", 0)

        val frame =
            JSONObject()
                .put("header", header)
                .put("payload", JSONObject().put("audio", audioPayload))

        // The parameter block goes only on the first frame of a stream, configuring recognition,
        // the prompt and optional speech output.
        if (includeParameters) {
            val parameter =
                JSONObject()
                    .put(
                        "iat",
                        JSONObject()
                            .put("vgap", 50)
                            .put("iat", JSONObject().put("encoding", "utf8").put("compress", "raw").put("format", "json")),
                    )
                    .put(
                        "nlp",
                        JSONObject()
                            .put("new_session", "false")
                            .put("prompt", cfg.prompt)
                            .put("nlp", JSONObject().put("encoding", "utf8").put("compress", "raw").put("format", "json")),
                    )
            // Speech synthesis is requested only when includeAudio is true at the moment the
            // stream opens.
            if (cfg.includeAudio) {
                parameter.put(
                    "tts",
                    JSONObject()
                        .put("vcn", cfg.voice)
                        .put("speed", 50)
                        .put("volume", 50)
                        .put("pitch", 50)
                        .put(
                            "tts",
                            JSONObject()
                                .put("encoding", "raw")
                                .put("sample_rate", 16000)
                                .put("channels", 1)
                                .put("bit_depth", 16)
                                .put("frame_size", 0),
                        ),
                )
            }
            frame.put("parameter", parameter)
        }
        return frame
    }

    @Synchronized
    private fun handleMessage(raw: String) {
        try {
            val json = JSONObject(raw)
            val header = json.optJSONObject("header")
            val code = header?.optInt("code", 0) ?: 0
            if (code != 0) {
                emit("error", "code" to code, "message" to (header?.optString("message") ?: "AIUI error"))
                return
            }

            val payload = json.optJSONObject("payload") ?: return
            // The event text is Base64-encoded JSON whose key "Bos" maps to speech_started and
            // "Eos" or "Silence" to speech_stopped; other keys emit nothing.
            payload.optJSONObject("event")?.optString("text")?.takeIf { it.isNotBlank() }?.let { encoded ->
                val event = JSONObject(decodeText(encoded))
                when (event.optString("key")) {
                    "Bos" -> emit("speech_started")
                    "Eos", "Silence" -> emit("speech_stopped")
                }
            }
            payload.optJSONObject("iat")?.let { iat ->
                val text = parseIatText(decodeText(iat.optString("text")))
                if (text.isNotBlank()) {
                    // Status 2 marks the final transcript of the utterance; any other status is
                    // reported as a partial delta.
                    if (iat.optInt("status") == 2) {
                        emit("user_transcript_done", "text" to text)
                    } else {
                        emit("user_transcript_delta", "text" to text)
                    }
                }
            }
            // Decoded text is both streamed as a delta and accumulated, so status 2 can report the
            // whole reply text.
            payload.optJSONObject("nlp")?.let { nlp ->
                startResponseIfNeeded()
                val text = decodeText(nlp.optString("text"))
                if (text.isNotEmpty()) {
                    assistantText.append(text)
                    emit("assistant_text_delta", "delta" to text)
                }
                if (nlp.optInt("status") == 2) {
                    emit("assistant_text_done", "text" to assistantText.toString())
                    // Without audio the response ends with the text; with audio it stays open
                    // until the tts section reaches status 2.
                    if (config?.includeAudio != true) {
                        emit("response_done")
                        responseStarted = false
                    }
                }
            }
            payload.optJSONObject("tts")?.let { tts ->
                startResponseIfNeeded()
                // The audio is forwarded still Base64-encoded, and only while includeAudio is true
                // at the time of the message.
                val audio = tts.optString("audio")
                if (audio.isNotBlank() && config?.includeAudio == true) {
                    emit("assistant_audio_delta", "delta" to audio)
                }
                if (tts.optInt("status") == 2) {
                    emit("assistant_audio_done")
                    emit("response_done")
                    responseStarted = false
                }
            }
        } catch (e: Exception) {
            Log.d("AiuiV3Realtime", "parse message failed: ${e.message}")
        }
    }

    /**
     * Runs once per response, on the first nlp or tts section, so response_created fires once and
     * the text buffer starts empty.
     */
    private fun startResponseIfNeeded() {
        if (responseStarted) return
        responseStarted = true
        assistantText.clear()
        emit("response_created", "responseId" to "aiui-$turn")
    }

    /**
     * Concatenates the first candidate word of each ws entry, read at top level or under "text".
     * For example ws [{cw:[{w:"he"}]},{cw:[{w:"llo"}]}] gives "hello", and entries without cw are
     * skipped.
     */
    private fun parseIatText(raw: String): String {
        val json = JSONObject(raw)
        val ws = json.optJSONArray("ws") ?: json.optJSONObject("text")?.optJSONArray("ws") ?: return ""
        val builder = StringBuilder()
        for (i in 0 until ws.length()) {
            val item = ws.optJSONObject(i) ?: continue
            val cw = item.optJSONArray("cw") ?: continue
            builder.append(cw.optJSONObject(0)?.optString("w") ?: "")
        }
        return builder.toString()
    }

    /**
     * The decoded bytes are read as UTF-8.
     */
    private fun decodeText(value: String): String =
        String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)

    /**
     * Signs the host, the date and the GET request line with the API secret using HMAC-SHA256,
     * wraps the API key and signature in a Base64 authorization value, and appends all three as
     * URL-encoded query parameters.
     */
    private fun buildAuthenticatedUrl(cfg: Config): String {
        val uri = URI(cfg.wsUrl)
        val host = uri.host
        // An empty path is signed as "/" so the request line is never blank.
        val path = if (uri.rawPath.isNullOrBlank()) "/" else uri.rawPath
        val date =
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("GMT") }
                .format(Date())
        val base = "host: $host\ndate: $date\nGET $path HTTP/1.1"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(cfg.apiSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val signature = Base64.encodeToString(mac.doFinal(base.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        val authorization =
            Base64.encodeToString(
                "api_key=\"${cfg.apiKey}\",algorithm=\"hmac-sha256\",headers=\"host date request-line\",signature=\"$signature\"".toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP,
            )
        // trimEnd drops any trailing question marks before the query string is appended.
        return "${uri.toString().trimEnd('?')}?authorization=${java.net.URLEncoder.encode(authorization, "UTF-8")}&host=${java.net.URLEncoder.encode(host, "UTF-8")}&date=${java.net.URLEncoder.encode(date, "UTF-8")}"
    }

    private fun emit(
        type: String,
        vararg extra: Pair<String, Any?>,
    ) {
        // "type" is put first, and the extras follow in the order given.
        emitter?.emit(buildMap {
            put("type", type)
            extra.forEach { put(it.first, it.second) }
        })
    }
}
