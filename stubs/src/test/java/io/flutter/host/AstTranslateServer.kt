// Stand-in for the AST v2 speech translation WebSocket (/api/v4/ast/v2/translate, binary protobuf
// frames: TranslateRequest in, TranslateResponse out). The handshake needs the four X-Api-* headers
// (presence only). StartSession answers SessionStarted; every second of non-silent 16 kHz 16-bit
// PCM that arrives in TaskRequests (and the rest at FinishSession) becomes one utterance: source
// subtitle start/response/end telling how much speech arrived, translation subtitle
// start/response/end derived from it, and in s2s mode a TTSResponse of PCM whose length follows the
// translation. FinishSession answers SessionFinished; a session that gets no frame for 3 s fails
// with "Timeout waiting next packet", as the service does.
package io.flutter.host

import com.google.protobuf.ByteString
import data.speech.ast.TranslateRequest
import data.speech.ast.TranslateResponse
import data.speech.common.ResponseMeta
import data.speech.event.Type
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlin.math.sin

object AstTranslateServer {
    const val PATH = "/api/v4/ast/v2/translate"
    private const val BYTES_PER_SECOND = 32_000
    private const val IDLE_MS = 3_000L
    private val headers = listOf("X-Api-App-Key", "X-Api-Access-Key", "X-Api-Resource-Id", "X-Api-Connect-Id")
    private val timer = Timer("ast-stand-in", true)

    /** Starts the server and answers with its base URL; the client connects to base + [PATH]. */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path?.substringBefore('?') != PATH -> MockResponse().setResponseCode(404)
                headers.any { request.getHeader(it) == null } -> MockResponse().setResponseCode(401)
                else -> MockResponse().withWebSocketUpgrade(Session())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "ws://127.0.0.1:${server.port}"
    }

    private class Session : WebSocketListener() {
        private var sessionId = ""
        private var mode = ""
        private var source = ""
        private var target = ""
        private var speechBytes = 0
        private var sequence = 0
        private var idle: TimerTask? = null

        override fun onOpen(webSocket: WebSocket, response: Response) = watch(webSocket)

        @Synchronized
        override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
            watch(webSocket)
            val request = TranslateRequest.parseFrom(bytes.toByteArray())
            when {
                request.event == Type.StartSession -> {
                    sessionId = request.requestMeta.sessionID
                    mode = request.request.mode
                    source = request.request.sourceLanguage
                    target = request.request.targetLanguage
                    send(webSocket, Type.SessionStarted)
                }
                mode.isEmpty() -> fail(webSocket, "${request.event} before StartSession")
                request.event == Type.TaskRequest -> {
                    val pcm = request.sourceAudio.binaryData
                    if ((0 until pcm.size()).any { pcm.byteAt(it) != 0.toByte() }) speechBytes += pcm.size()
                    while (speechBytes >= BYTES_PER_SECOND) {
                        utterance(webSocket, BYTES_PER_SECOND)
                        speechBytes -= BYTES_PER_SECOND
                    }
                }
                request.event == Type.FinishSession -> {
                    if (speechBytes > 0) utterance(webSocket, speechBytes)
                    speechBytes = 0
                    idle?.cancel()
                    send(webSocket, Type.SessionFinished)
                }
                else -> fail(webSocket, "unexpected event ${request.event}")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            idle?.cancel()
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            idle?.cancel()
        }

        private fun watch(webSocket: WebSocket) {
            idle?.cancel()
            idle = timer.schedule(IDLE_MS) { synchronized(this@Session) { fail(webSocket, "Timeout waiting next packet") } }
        }

        private fun utterance(webSocket: WebSocket, bytes: Int) {
            val heard = "${bytes * 1000 / BYTES_PER_SECOND} ms of $source speech"
            val translated = "[$target] $heard"
            for (type in listOf(Type.SourceSubtitleStart, Type.SourceSubtitleResponse, Type.SourceSubtitleEnd)) send(webSocket, type, heard)
            for (type in listOf(Type.TranslationSubtitleStart, Type.TranslationSubtitleResponse, Type.TranslationSubtitleEnd)) send(webSocket, type, translated)
            if (mode == "s2s") send(webSocket, Type.TTSResponse, data = tone(translated.length * 1280))
        }

        private fun fail(webSocket: WebSocket, message: String) {
            idle?.cancel()
            send(webSocket, Type.SessionFailed, meta = ResponseMeta.newBuilder().setStatusCode(45000000).setMessage(message))
        }

        private fun send(webSocket: WebSocket, type: Type, text: String = "", data: ByteArray = ByteArray(0),
                         meta: ResponseMeta.Builder = ResponseMeta.newBuilder()) {
            val response = TranslateResponse.newBuilder()
                .setResponseMeta(meta.setSessionID(sessionId).setSequence(++sequence))
                .setEvent(type)
                .setText(text)
                .setData(ByteString.copyFrom(data))
                .build()
            webSocket.send(okio.ByteString.of(*response.toByteArray()))
        }

        /** 16-bit little-endian PCM of a 440 Hz tone at 16 kHz. */
        private fun tone(size: Int) = ByteArray(size).also { out ->
            for (i in 0 until size / 2) {
                val v = (8000 * sin(2 * Math.PI * 440 * i / 16000)).toInt()
                out[2 * i] = v.toByte()
                out[2 * i + 1] = (v shr 8).toByte()
            }
        }
    }
}
