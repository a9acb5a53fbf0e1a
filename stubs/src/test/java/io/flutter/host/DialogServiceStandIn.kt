// Stand-in for the cloud multimodal dialog service (WebSocket inference endpoint, model
// "multimodal-dialog"), speaking its protocol as MultiModalDialog writes and parses it. Up: JSON
// text frames {header: {action: run-task | continue-task | finish-task, task_id}, payload: {input:
// {directive, app_id, dialog_id, type, text}, parameters}} and binary 16 kHz PCM. Down: JSON events
// {header: {event, task_id}, payload: {output: {event, dialog_id, ...}}} and binary PCM.
// It answers from its input:
//  - Start (a Bearer key at the upgrade, an app_id): Started with a dialog_id, then Listening.
//  - SendSpeech opens the microphone for one utterance: voiced frames are speech and 300 ms of
//    silence after them ends it: SpeechStarted, SpeechContent "heard <ms> ms of speech" (how much
//    speech arrived), SpeechEnded, Thinking, then the reply "You said: heard <ms> ms of speech".
//  - RequestToRespond: type transcript speaks its text as given, prompt replies "You said: <text>";
//    a text "play <keywords>" adds a music_search_play command in extra_info.commands.
//  - A reply: Responding, RespondingStarted, RespondingContent (half the text), then PCM at the
//    downstream sample_rate, 50 ms per character, streamed in real time, then RespondingContent
//    (all of it, finished true) and RespondingEnded; the client's LocalRespondingEnded brings
//    Listening back.
//  - RequestToSpeak cuts a reply short: RequestAccepted, Listening. Stop: Stopped, then it closes.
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
import java.net.InetAddress
import java.util.UUID
import kotlin.math.sin
import kotlin.math.sqrt

object DialogServiceStandIn {
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.getHeader("Authorization")?.removePrefix("Bearer ").isNullOrBlank()) {
                    return MockResponse().setResponseCode(401)
                        .setBody("{\"code\":\"InvalidApiKey\",\"message\":\"Invalid API-key provided.\"}")
                }
                return MockResponse().withWebSocketUpgrade(Session())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "ws://127.0.0.1:${server.port}/api-ws/v1/inference"
    }

    private class Session : WebSocketListener() {
        private var taskId = ""
        private var dialogId = ""
        private var sampleRate = 24000
        private var state = "Idle"
        private var micOpen = false
        private var speechMs = 0
        private var silenceMs = 0
        private var awaitingPlayback = false
        /** Bumped by RequestToSpeak and Stop: a reply still streaming stops when it changes. */
        private var replyGeneration = 0

        @Synchronized
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            val input = msg.getJSONObject("payload").optJSONObject("input") ?: JSONObject()
            taskId = msg.getJSONObject("header").optString("task_id", taskId)
            when (input.optString("directive")) {
                "Start" -> start(webSocket, input, msg.getJSONObject("payload").optJSONObject("parameters"))
                "SendSpeech" -> if (state == "Listening") micOpen = true
                "RequestToRespond" -> {
                    micOpen = false
                    val said = input.optString("text")
                    reply(webSocket, if (input.optString("type") == "prompt") "You said: $said" else said)
                }
                "RequestToSpeak" -> {
                    replyGeneration++
                    awaitingPlayback = false
                    event(webSocket, JSONObject().put("event", "RequestAccepted"))
                    setState(webSocket, "Listening")
                }
                "LocalRespondingEnded" -> if (awaitingPlayback) {
                    awaitingPlayback = false
                    setState(webSocket, "Listening")
                }
                "Stop" -> {
                    replyGeneration++
                    micOpen = false
                    event(webSocket, JSONObject().put("event", "Stopped"))
                    webSocket.close(1000, "stopped")
                }
                "HeartBeat" -> event(webSocket, JSONObject().put("event", "HeartBeat"))
            }
        }

        @Synchronized
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!micOpen) return
            val pcm = bytes.toByteArray()
            val ms = pcm.size / 2 * 1000 / 16000
            if (rms(pcm) > 1000) {
                if (speechMs == 0) event(webSocket, JSONObject().put("event", "SpeechStarted"))
                speechMs += ms
                silenceMs = 0
            } else if (speechMs > 0) {
                silenceMs += ms
                if (silenceMs >= 300) {
                    val heard = "heard $speechMs ms of speech"
                    micOpen = false
                    speechMs = 0
                    silenceMs = 0
                    event(webSocket, JSONObject().put("event", "SpeechContent").put("text", heard).put("finished", true))
                    event(webSocket, JSONObject().put("event", "SpeechEnded"))
                    setState(webSocket, "Thinking")
                    reply(webSocket, "You said: $heard")
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = Unit

        private fun start(webSocket: WebSocket, input: JSONObject, parameters: JSONObject?) {
            if (input.optString("app_id").isEmpty()) {
                webSocket.send(JSONObject()
                    .put("header", JSONObject().put("event", "task-failed").put("task_id", taskId)
                        .put("error_code", "InvalidParameter").put("error_message", "app_id is required"))
                    .put("payload", JSONObject()).toString())
                return
            }
            sampleRate = parameters?.optJSONObject("downstream")?.optInt("sample_rate", sampleRate) ?: sampleRate
            dialogId = input.optString("dialog_id").ifEmpty { UUID.randomUUID().toString() }
            webSocket.send(JSONObject().put("header", JSONObject().put("event", "task-started").put("task_id", taskId))
                .put("payload", JSONObject()).toString())
            event(webSocket, JSONObject().put("event", "Started"))
            setState(webSocket, "Listening")
        }

        private fun reply(webSocket: WebSocket, text: String) {
            setState(webSocket, "Responding")
            event(webSocket, JSONObject().put("event", "RespondingStarted"))
            event(webSocket, JSONObject().put("event", "RespondingContent").put("text", text.take(text.length / 2)).put("finished", false))
            val generation = ++replyGeneration
            val pcm = tone(text.length * 50)
            Thread {
                for (offset in pcm.indices step sampleRate / 5) {
                    Thread.sleep(100)
                    synchronized(this) {
                        if (generation != replyGeneration) return@Thread
                        webSocket.send(pcm.toByteString(offset, minOf(sampleRate / 5, pcm.size - offset)))
                    }
                }
                val done = JSONObject().put("event", "RespondingContent").put("text", text).put("finished", true)
                if (text.startsWith("play ")) {
                    val command = JSONObject().put("name", "music_search_play")
                        .put("params", JSONArray().put(JSONObject().put("name", "keywords").put("value", text.removePrefix("play "))))
                    done.put("extra_info", JSONObject().put("commands", JSONArray().put(command).toString()))
                }
                synchronized(this) {
                    if (generation != replyGeneration) return@Thread
                    event(webSocket, done)
                    event(webSocket, JSONObject().put("event", "RespondingEnded"))
                    awaitingPlayback = true
                }
            }.start()
        }

        private fun setState(webSocket: WebSocket, newState: String) {
            if (newState == state) return
            state = newState
            event(webSocket, JSONObject().put("event", "DialogStateChanged").put("state", newState))
        }

        private fun event(webSocket: WebSocket, output: JSONObject) {
            webSocket.send(JSONObject()
                .put("header", JSONObject().put("event", "result-generated").put("task_id", taskId))
                .put("payload", JSONObject().put("output", output.put("dialog_id", dialogId)))
                .toString())
        }

        /** 16-bit mono PCM of a 330 Hz tone at the downstream sample rate. */
        private fun tone(ms: Int): ByteArray {
            val samples = sampleRate * ms / 1000
            val pcm = ByteArray(samples * 2)
            for (i in 0 until samples) {
                val v = (sin(2 * Math.PI * 330 * i / sampleRate) * 4000).toInt()
                pcm[2 * i] = v.toByte()
                pcm[2 * i + 1] = (v shr 8).toByte()
            }
            return pcm
        }

        private fun rms(pcm: ByteArray): Double {
            var sum = 0.0
            for (i in 0 until pcm.size / 2) {
                val s = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)).toShort().toDouble()
                sum += s * s
            }
            return sqrt(sum / maxOf(1, pcm.size / 2))
        }
    }
}
