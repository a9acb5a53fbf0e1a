// Stand-in for the DashScope inference WebSocket (/api-ws/v1/inference): run-task / continue-task /
// finish-task in, task-started / result-generated / task-finished / task-failed out. ASR ("asr") takes
// binary PCM and recognises how much speech arrived (a partial every half second, the final sentence at
// finish-task); TTS ("tts") takes the text of continue-task and answers binary PCM at the asked sample
// rate, 50 ms per character. A key that does not look like a DashScope key ("sk-...") gets HTTP 401.
package io.flutter.host

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.util.Locale

/**
 * Each accepted connection gets its own Task, whose fields carry one task across frames: run-task
 * sets the task id that later events echo, the sample rate and the language, binary frames only
 * add to the byte count, and continue-task text accumulates until finish-task, which ends ASR with
 * one final sentence and TTS with speech() audio cut into 3200-byte frames.
 */
object DashScopeInferenceServer {
    fun start(): String = dashScopeWebSocket("/api-ws/v1/inference") { Task() }

    private class Task : WebSocketListener() {
        private var taskId = ""
        private var task = ""
        private var language = ""
        private var sampleRate = 16000
        private var audioBytes = 0
        private var partials = 0
        private val text = StringBuilder()

        private fun event(ws: WebSocket, name: String, payload: JSONObject = JSONObject(), header: JSONObject = JSONObject()) {
            ws.send(JSONObject().put("header", header.put("task_id", taskId).put("event", name).put("attributes", JSONObject()))
                .put("payload", payload).toString())
        }

        private fun sentence(end: Boolean) = JSONObject().put("output", JSONObject().put("sentence", JSONObject()
            .put("begin_time", 0).put("end_time", audioBytes * 1000L / (sampleRate * 2)).put("sentence_end", end)
            .put("text", "[$language] " + String.format(Locale.ROOT, "%.1f s of speech", audioBytes / (sampleRate * 2.0)))))

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            val header = msg.getJSONObject("header")
            val payload = msg.optJSONObject("payload") ?: JSONObject()
            when (header.optString("action")) {
                "run-task" -> {
                    taskId = header.optString("task_id")
                    task = payload.optString("task")
                    val params = payload.optJSONObject("parameters") ?: JSONObject()
                    sampleRate = params.optInt("sample_rate", 16000)
                    language = params.optJSONArray("language_hints")?.join(",")?.replace("\"", "") ?: "auto"
                    if (payload.optString("model").isEmpty()) {
                        event(webSocket, "task-failed", header = JSONObject().put("error_code", "InvalidParameter").put("error_message", "model is required"))
                    } else {
                        event(webSocket, "task-started")
                    }
                }
                "continue-task" -> this.text.append(payload.optJSONObject("input")?.optString("text").orEmpty())
                "finish-task" -> when {
                    task == "asr" -> {
                        if (audioBytes > 0) event(webSocket, "result-generated", sentence(true))
                        event(webSocket, "task-finished")
                    }
                    this.text.isBlank() -> event(webSocket, "task-failed",
                        header = JSONObject().put("error_code", "InvalidParameter").put("error_message", "text is empty"))
                    else -> {
                        val pcm = DashScopeRealtimeServer.speech(this.text.toString(), sampleRate / 20)
                        for (at in pcm.indices step 3200) webSocket.send(pcm.copyOfRange(at, minOf(at + 3200, pcm.size)).toByteString())
                        event(webSocket, "task-finished")
                    }
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            audioBytes += bytes.size
            if (audioBytes / sampleRate > partials) {
                partials++
                event(webSocket, "result-generated", sentence(false))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }
}
