/*
 * Streams raw PCM audio over a WebSocket to a speech-recognition service and passes its JSON
 * events on to an AsrCallback. initialize stores the config and callback and builds the HTTP
 * client. startContinuousRecognition opens a socket whose listener sends run-task when it opens,
 * and pushAudioData queues audio until the task-started event, then flushes the queue and sends
 * later chunks directly as binary frames. stopContinuousRecognition sends finish-task, and
 * task-finished, task-failed, a failure or a close mark the session stopped. Listener events are
 * dropped unless their socket is the current one, which releaseSocket clears; initialize must
 * precede start, and after dispose only a new initialize makes the instance usable again.
 */
package com.peltelin.aliyun_speech.internal

import android.util.Log
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

internal class AliyunAsrServiceImpl {
    companion object {
        private const val TAG = "ThirdParty"
        const val DEFAULT_WS_URL = "wss://dashscope.aliyuncs.com/api-ws/v1/inference"
        const val DEFAULT_MODEL = "paraformer-realtime-v2"
    }

    /**
     * Results arrive from OkHttp's WebSocket listener thread, while onError can also fire on the
     * caller's thread during initialize or start. onRecognizing carries partial text for the
     * current sentence, and onRecognized carries its final text once the service sets
     * sentence_end.
     */
    interface AsrCallback {
        fun onSessionStarted()
        fun onRecognizing(text: String, confidence: Float)
        fun onRecognized(text: String, confidence: Float)
        fun onError(message: String)
        fun onCanceled(error: String)
        fun onSessionStopped()
    }

    /**
     * apiKey is sent as a bearer token. sampleRate goes into the run-task parameters.
     * supportedLanguages defaults to a one-item list holding language and is read only when
     * enableAutoLanguageDetection is true.
     */
    data class AsrConfig(
        val apiKey: String,
        val wsUrl: String = DEFAULT_WS_URL,
        val model: String = DEFAULT_MODEL,
        val language: String = "zh-CN",
        val sampleRate: Int = 16000,
        val enableAutoLanguageDetection: Boolean = false,
        val supportedLanguages: List<String> = listOf(language),
    )

    private var client: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    private var conf: AsrConfig? = null
    private var callback: AsrCallback? = null

    /**
     * isRecognizing is true from a successful start until stop or markStopped. isTaskStarted is
     * true only between task-started and markStopped, and it decides whether pushAudioData buffers
     * or sends. isDisposed makes start and push return false after dispose.
     */
    private val isRecognizing = AtomicBoolean(false)
    private val isTaskStarted = AtomicBoolean(false)
    private val isDisposed = AtomicBoolean(false)

    /**
     * Regenerated on each start; buildHeader puts it into both run-task and finish-task, so both
     * messages name the same task.
     */
    private var taskId: String = ""
    private val pendingAudio = ArrayDeque<ByteArray>()
    /**
     * Guards pendingAudio and the check of isTaskStarted in pushAudioData, so a chunk cannot be
     * buffered after the task-started flush has emptied the queue.
     */
    private val pendingAudioLock = Any()

    fun initialize(config: AsrConfig, callback: AsrCallback): Boolean {
        return try {
            if (config.apiKey.isBlank()) {
                Log.d(TAG, "初始化失败: apiKey 为空")
                callback.onError("初始化失败: 缺少阿里云百炼 API Key")
                return false
            }
            // Closes any socket left from an earlier session before its config and callback are
            // replaced.
            releaseSocket("reinitialize")
            this.conf = config
            this.callback = callback
            isDisposed.set(false)
            // A read timeout of 0 disables it, so long silences on the streaming socket do not
            // fail the read, while a ping every 30 seconds keeps the connection alive.
            client = OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .build()
            Log.d(TAG, "初始化阿里云 ASR: model=${config.model}, lang=${config.language}, autoDetect=${config.enableAutoLanguageDetection}")
            true
        } catch (e: Exception) {
            Log.d(TAG, "初始化失败", e)
            callback.onError("初始化失败: ${e.message}")
            false
        }
    }

    fun startContinuousRecognition(): Boolean {
        if (isDisposed.get()) return false
        // conf is null until initialize succeeds, and again after dispose.
        val config = conf ?: run { callback?.onError("未初始化"); return false }
        // A repeated start reports success without opening a second socket.
        if (isRecognizing.get()) {
            Log.d(TAG, "识别已在进行中")
            return true
        }
        return try {
            taskId = UUID.randomUUID().toString().replace("-", "")
            isTaskStarted.set(false)
            synchronized(pendingAudioLock) { pendingAudio.clear() }

            val request = Request.Builder()
                .url(config.wsUrl)
                .header("Authorization", "Bearer ${config.apiKey}")
                .header("X-DashScope-DataInspection", "enable")
                .build()

            // Closing the old socket and nulling the reference makes its listener ignore any later
            // events. It also resets isTaskStarted and empties the queue again.
            releaseSocket("restart")
            synchronized(this) {
                // client is built in the same initialize call that sets conf, and a throw here is
                // caught below and reported through onError.
                webSocket = client!!.newWebSocket(request, buildListener(config))
            }
            isRecognizing.set(true)
            true
        } catch (e: Exception) {
            Log.d(TAG, "启动连续识别失败", e)
            callback?.onError("启动识别失败: ${e.message}")
            false
        }
    }

    private fun buildListener(config: AsrConfig): WebSocketListener =
        object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.d(TAG, "onOpen: code=${response.code}")
                // The socket is recorded when the connect starts, so a handshake failure reaches
                // onFailure, and a late open of a replaced socket is ignored. Until task-started,
                // pushAudioData buffers audio instead of sending it.
                synchronized(this@AliyunAsrServiceImpl) {
                    if (ws !== webSocket) return
                }
                // run-task goes out only when the socket opens; pushAudioData keeps buffering
                // until the reply event arrives.
                sendRunTask(ws, config)
            }

            override fun onMessage(ws: WebSocket, text: String) {
                if (ws !== webSocket) return
                handleJsonMessage(text)
            }

            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                /* 二进制消息忽略 */
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (ws !== webSocket) return
                val msg = t.message ?: "unknown"
                Log.d(TAG, "onFailure: $msg code=${response?.code ?: -1}")
                markStopped()
                callback?.onCanceled(msg)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (ws !== webSocket) return
                Log.d(TAG, "onClosed: code=$code reason=$reason")
                markStopped()
                callback?.onSessionStopped()
            }
        }

    /* ---------- 发送 ---------- */

    private fun sendRunTask(ws: WebSocket, config: AsrConfig) {
        try {
            // With the defaults and auto-detection off, this yields format pcm, sample_rate 16000
            // and a one-item language_hints array. The key is left out entirely when no hint
            // survives the filter.
            val parameters = JSONObject().apply {
                put("format", "pcm")
                put("sample_rate", config.sampleRate)
                val hints = languageHints(config)
                if (hints.length() > 0) {
                    put("language_hints", hints)
                }
            }
            val payload = JSONObject().apply {
                put("task_group", "audio")
                put("task", "asr")
                put("function", "recognition")
                put("model", config.model)
                put("parameters", parameters)
                put("input", JSONObject())
            }
            val packet = JSONObject().apply {
                put("header", buildHeader("run-task"))
                put("payload", payload)
            }.toString()
            ws.send(packet)
            Log.d(TAG, "Sent run-task: taskId=$taskId")
        } catch (e: Exception) {
            Log.d(TAG, "发送 run-task 失败", e)
            // After a failed send the socket stays open with no task, so pushed audio keeps
            // buffering.
            callback?.onError("启动识别任务失败: ${e.message}")
        }
    }

    /**
     * 生成 language_hints：
     *  - 关闭自动检测：只给当前一种语言
     *  - 开启自动检测：把 supportedLanguages 全部传入
     * 语言码转为短码，去掉空值并去重。
     */
    private fun languageHints(config: AsrConfig): JSONArray {
        val candidates = if (config.enableAutoLanguageDetection)
            config.supportedLanguages
        else
            listOf(config.language)
        return JSONArray().apply {
            candidates
                .map { AliyunLanguageCodes.toShortCode(it) }
                .filter { it.isNotEmpty() }
                .distinct()
                .forEach(::put)
        }
    }

    private fun buildHeader(action: String): JSONObject = JSONObject().apply {
        put("action", action)
        put("task_id", taskId)
        put("streaming", "duplex")
    }

    /* ---------- 接收 ---------- */

    private fun handleJsonMessage(text: String) {
        try {
            val root = JSONObject(text)
            val header = root.optJSONObject("header") ?: return
            // A message without a header, or with any other event name, is ignored.
            when (header.optString("event")) {
                "task-started" -> {
                    Log.d(TAG, "task-started")
                    // Setting the flag and flushing under the same lock keeps buffered chunks
                    // ahead of any chunk pushAudioData sends directly. The nested lock in
                    // flushPendingAudio is re-entered by the same thread.
                    synchronized(pendingAudioLock) {
                        isTaskStarted.set(true)
                        flushPendingAudio()
                    }
                    callback?.onSessionStarted()
                }
                "result-generated" -> {
                    val output = root.optJSONObject("payload")
                        ?.optJSONObject("output")
                        ?.optJSONObject("sentence") ?: return
                    val text = output.optString("text", "")
                    // Empty sentence text produces no callback.
                    if (text.isEmpty()) return
                    val isEnd = output.optBoolean("sentence_end", false)
                    // The confidence values are constants, 0.9 for a finished sentence and 0.5 for
                    // partial text, and are not read from the message.
                    if (isEnd) callback?.onRecognized(text, 0.9f)
                    else callback?.onRecognizing(text, 0.5f)
                }
                "task-finished" -> {
                    Log.d(TAG, "task-finished")
                    markStopped()
                    callback?.onSessionStopped()
                    // Releasing after the callback nulls webSocket, so the later onClosed for this
                    // socket is ignored and onSessionStopped is not delivered twice.
                    releaseSocket("task-finished")
                }
                "task-failed" -> {
                    val code = header.optString("error_code")
                    val msg = header.optString("error_message", "未知错误")
                    Log.d(TAG, "task-failed: $code - $msg")
                    markStopped()
                    callback?.onCanceled(
                        if (code.isEmpty()) msg else "$code: $msg"
                    )
                    releaseSocket("task-failed")
                }
            }
        } catch (e: Exception) {
            // Unparseable JSON is logged and dropped without any callback.
            Log.d(TAG, "handleJsonMessage error: ${e.message}")
        }
    }

    /* ---------- 音频 ---------- */

    fun pushAudioData(data: ByteArray): Boolean {
        if (data.isEmpty()) return false
        if (isDisposed.get()) return false
        synchronized(pendingAudioLock) {
            if (!isTaskStarted.get()) {
            // 任务未开始前缓存音频，最多保留 50 块
                // The buffer holds at most 50 chunks and drops the oldest first, so the 51st chunk
                // pushed before task-started evicts the 1st.
                while (pendingAudio.size >= 50) pendingAudio.removeFirst()
                pendingAudio.addLast(data)
                return true
            }
        }
        // Returns the result of send, which is false when OkHttp's outgoing queue is full or the
        // socket is closing.
        val ws = webSocket ?: return false
        return try {
            ws.send(ByteString.of(*data))
        } catch (e: Exception) {
            Log.d(TAG, "pushAudioData error", e)
            false
        }
    }

    private fun flushPendingAudio() {
        // With no socket the queue is left as is, and releaseSocket clears it later.
        val ws = webSocket ?: return
        val queue = synchronized(pendingAudioLock) {
            val list = pendingAudio.toList()
            pendingAudio.clear()
            list
        }
        for (chunk in queue) {
            // A failed chunk is logged and the remaining chunks are still sent.
            try { ws.send(ByteString.of(*chunk)) } catch (e: Exception) {
                Log.d(TAG, "flushPendingAudio error", e)
            }
        }
    }

    /* ---------- 停止 ---------- */

    fun stopContinuousRecognition() {
        Log.d(TAG, "停止连续识别")
        val ws = webSocket
        // finish-task is sent only while a task is running, and the socket then stays open until
        // task-finished or task-failed releases it. Before task-started there is nothing to
        // finish, so the socket is closed at once.
        if (ws != null && isTaskStarted.get()) {
            try {
                val packet = JSONObject().apply {
                    put("header", buildHeader("finish-task"))
                    put("payload", JSONObject().put("input", JSONObject()))
                }.toString()
                ws.send(packet)
            } catch (e: Exception) {
                Log.d(TAG, "发送 finish-task 失败", e)
                // If finish-task cannot be sent, the socket is closed directly.
                releaseSocket("stop")
            }
        } else {
            releaseSocket("stop")
        }
        // Cleared at once rather than at task-finished, so a new start may begin while the old
        // task winds down; that start's releaseSocket then closes the old socket.
        isRecognizing.set(false)
    }

    private fun markStopped() {
        isRecognizing.set(false)
        isTaskStarted.set(false)
    }

    /* ---------- 释放 ---------- */

    private fun releaseSocket(reason: String) {
        // 1000 is the normal-closure code. Nulling the reference right after makes the listener
        // ignore this socket's own closing events.
        try { webSocket?.close(1000, reason) } catch (_: Exception) {}
        webSocket = null
        markStopped()
        synchronized(pendingAudioLock) { pendingAudio.clear() }
    }

    fun dispose() {
        isDisposed.set(true)
        try {
            releaseSocket("dispose")
            // Stops OkHttp's dispatcher threads and closes pooled connections, which leaves the
            // client unusable, so it is dropped below.
            client?.dispatcher?.executorService?.shutdown()
            client?.connectionPool?.evictAll()
        } catch (e: Exception) {
            Log.d(TAG, "释放资源出错", e)
        }
        client = null
        conf = null
        callback = null
    }
}
