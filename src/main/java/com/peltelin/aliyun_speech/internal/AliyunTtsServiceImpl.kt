/*
 * Converts one text at a time into PCM audio over a DashScope WebSocket session and blocks the
 * calling thread until that session ends. initialize must run first; it stores the config and
 * callback and builds the client. synthesize then opens a socket whose listener sends run-task,
 * then the text and finish-task after task-started, and collects binary frames until an ending
 * event, failure, stop or timeout counts down a per-session latch. Every frame both goes into a
 * full buffer returned at the end and is re-sliced into fixed-size streaming chunks. Callbacks
 * from any socket other than the current one are ignored.
 */
package com.peltelin.aliyun_speech.internal

import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * 阿里云百炼 CosyVoice V2 TTS 服务实现
 *
 * 通过 WebSocket 双工协议对接百炼 DashScope。一次 utterance 对应一轮 WebSocket 会话：
 *  1. 连接到 [TtsConfig.wsUrl] 并附带 Bearer 鉴权
 *  2. 发送 `run-task` 启动合成任务
 *  3. 收到 `task-started` 事件后下发 `continue-task`（携带合成文本）和 `finish-task`
 *  4. 持续接收二进制音频帧，拼接为完整 PCM 音频，并按 1280 字节切片回调
 *  5. 收到 `task-finished` 事件结束会话
 *
 * 因为 OkHttp 的 WebSocketListener 都是异步回调，而 [synthesize] 是同步语义，
 * 这里使用 [CountDownLatch] 阻塞当前线程等待会话完成。
 */
internal class AliyunTtsServiceImpl {

    companion object {
        const val DEFAULT_WS_URL = "wss://dashscope.aliyuncs.com/api-ws/v1/inference"

        const val DEFAULT_MODEL = "cosyvoice-v2"

        /** 默认朗读音色 */
        const val DEFAULT_VOICE = "longxiaochun_v2"

        /**
         * Upper bound for the latch wait in synthesize; a session that never ends is reported as a
         * failure after 120 seconds and its socket is released.
         */
        private const val SYNTHESIS_TIMEOUT_SECONDS = 120L

        private const val TAG = "ThirdParty"
    }

    /** TTS 配置 */
    data class TtsConfig(
        /** 阿里云百炼 API Key */
        val apiKey: String,
        /** WebSocket 地址 */
        val wsUrl: String = DEFAULT_WS_URL,
        /** 模型名 */
        val model: String = DEFAULT_MODEL,
        /** 音色名 */
        val voiceName: String = DEFAULT_VOICE,
        /** 输出音频采样率（Hz） */
        val sampleRate: Int = 16000,
        /** 语速 */
        val speechRate: Double = 1.0,
        /** 音调 */
        val speechPitch: Double = 1.0,
        /** 音量 */
        val speechVolume: Int = 50,
    )

    /**
     * TTS 回调接口
     */
    interface TtsCallback {
        /** 合成开始 */
        fun onSynthesisStarted(utteranceId: String, text: String)

        /** 合成进度（阿里云无细粒度进度，仅在收到音频帧时回调 0.5） */
        fun onSynthesisProgress(utteranceId: String, text: String, progress: Float)

        /** 合成完成，回传完整音频 */
        fun onSynthesisCompleted(utteranceId: String, text: String, fullAudio: ByteArray)

        /** 音频块生成（用于流式传输） */
        fun onAudioChunkGenerated(utteranceId: String, text: String, audioChunk: ByteArray)

        /** 合成失败 */
        fun onSynthesisFailed(utteranceId: String, text: String, error: String)

        /** 错误回调 */
        fun onError(message: String)
    }

    /**
     * Built by initialize and nulled by dispose; synthesize dereferences it with !!, so synthesize
     * must follow a successful initialize.
     */
    private var client: OkHttpClient? = null

    /**
     * The socket of the running session. Every listener callback compares its socket to this
     * field, and releaseSocket nulls it, so frames from a closed or replaced connection are
     * dropped.
     */
    private var webSocket: WebSocket? = null

    private var callback: TtsCallback? = null

    /**
     * Snapshot read once at the start of each synthesize, so a setVoice during a session only
     * affects the next one.
     */
    private var currentConfig: TtsConfig? = null

    /** 当前会话是否正在合成，保证同一时刻只有一轮合成 */
    private val isSynthesizing = AtomicBoolean(false)

    /** 是否已被 dispose：dispose 后 synthesize 直接短路 */
    private val isDisposed = AtomicBoolean(false)

    /** 当前会话状态，供异步回调读取 */
    private var currentUtteranceId: String = ""

    /**
     * Read by the streaming and progress callbacks, which run on OkHttp threads and do not receive
     * the text directly.
     */
    private var currentText: String = ""

    /**
     * 32 hex characters (a random UUID without dashes), regenerated per session and put into every
     * header by buildHeader.
     */
    private var taskId: String = ""

    /**
     * Null means success. Set by finishWithError or stop, and read by synthesize after the latch
     * releases.
     */
    private var synthesisError: String? = null

    /** 当前会话的完成信号 */
    private var synthesisLatch: CountDownLatch? = null

    /* 用于缓存从 WebSocket 中持续进入的字节，以供后续 TTS 处理 */
    private var ttsDataBuffer = ByteArray(0)
    /**
     * Receives every non-empty binary frame of the session in arrival order. It is reset at the
     * start of synthesize and returned whole on success.
     */
    private val fullAudioBuffer = ByteArrayOutputStream()


    /**
     * 初始化 TTS 客户端
     *
     * @param config 配置，apiKey 必填
     * @param callback 回调
     * @return 成功返回 true
     */
    fun initialize(config: TtsConfig, callback: TtsCallback): Boolean {
        return try {
            // Returns before touching any state, so a previous config, callback and client stay in
            // place.
            if (config.apiKey.isBlank()) {
                Log.d(TAG,"初始化失败: apiKey 为空")
                callback.onError("初始化失败: 缺少阿里云百炼 API Key")
                return false
            }
            currentConfig = config
            this.callback = callback
            // Clears the dispose flag, so a disposed instance can be initialized again with a
            // fresh client.
            isDisposed.set(false)

            // pingInterval 让 OkHttp 周期 ping，保持长连接。
            client = OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)        // 周期 ping，保活
                .readTimeout(0, TimeUnit.SECONDS)         // 全双工长流，无空闲超时（由 synthesisLatch 兜底）
                .build()
            Log.d(TAG,"初始化阿里云 TTS: model=${config.model}, voice=${config.voiceName}")
            true
        } catch (e: Exception) {
            Log.d(TAG,"初始化失败", e)
            callback.onError("初始化失败: ${e.message}")
            false
        }
    }

    /**
     * 设置音色
     */
    fun setVoice(voiceName: String): Boolean {
        // Without a prior initialize there is no config to copy, so the call fails.
        val cfg = currentConfig ?: return false
        if (voiceName.isBlank()) return false
        currentConfig = cfg.copy(voiceName = voiceName)
        Log.d(TAG,"切换音色: $voiceName")
        return true
    }

    /**
     * Falls back to the default voice before initialize and after dispose.
     */
    fun currentVoice(): String = currentConfig?.voiceName ?: DEFAULT_VOICE

    /**
     * 同步合成（在合成线程中阻塞调用）
     *
     * 流程：建立 WebSocket → 发送 run-task → task-started → 发送 continue-task 与
     * finish-task → 接收音频帧 → task-finished → 返回完整 PCM 字节。
     *
     * 取消实现：stop() 会关闭 WebSocket 并把 [synthesisError] 设为 "已取消"，触发
     * latch 提前释放，[synthesize] 检测到 error 后回调 onSynthesisFailed 并返回
     * null。
     *
     * @param utteranceId 句子唯一 ID
     * @param text 待合成文本
     * @return 完整 PCM 音频字节；失败或取消返回 null
     */
    fun synthesize(utteranceId: String, text: String): ByteArray? {
        val cfg = currentConfig
        if (cfg == null) {
            callback?.onError("未初始化")
            return null
        }
        if (isDisposed.get()) return null
        // Claims the single session slot atomically; a concurrent caller gets null with no
        // callbacks.
        if (!isSynthesizing.compareAndSet(false, true)) {
            Log.d(TAG,"正在合成中，忽略请求: $utteranceId")
            return null
        }
        // Blank text frees the slot again and returns null without any callback.
        if (text.isBlank()) {
            isSynthesizing.set(false)
            return null
        }

        currentUtteranceId = utteranceId
        currentText = text
        // Done before buildListener runs, so the run-task header sent on open carries this
        // session's ID.
        taskId = UUID.randomUUID().toString().replace("-", "")
        ttsDataBuffer = ByteArray(0)
        fullAudioBuffer.reset()
        synthesisError = null
        // Kept in a local as well, so the await below always waits on this session's latch even if
        // the field changes.
        val sessionLatch = CountDownLatch(1)
        synthesisLatch = sessionLatch
        isSynthesizing.set(true)
        callback?.onSynthesisStarted(utteranceId, text)

        return try {
            // The API key goes in a Bearer header; the config passed here is the snapshot taken
            // above.
            val request = Request.Builder()
                .url(cfg.wsUrl)
                .header("Authorization", "Bearer ${cfg.apiKey}")
                .header("X-DashScope-DataInspection", "enable")
                .build()

            // WebSocket 异步建连；onMessage 会把音频字节追加入 ttsDataBuffer，
            // 并在达到切片边界时通过回调发送给调用方（流式转发场景）。
            webSocket = client!!.newWebSocket(request, buildListener(cfg, text))

            // 阻塞等待会话完成（成功/失败/取消均 countDown）
            val finished = sessionLatch.await(SYNTHESIS_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // On timeout the socket is released, so any frames that arrive later for it are
            // ignored.
            if (!finished) {
                Log.d(TAG,"合成超时: $utteranceId")
                callback?.onSynthesisFailed(utteranceId, text, "合成超时")
                releaseSocket("timeout")
                return null
            }
            // stop, task-failed and socket failures all release the latch the same way as
            // task-finished; only this error field tells them apart.
            val err = synthesisError
            if (err != null) {
                callback?.onSynthesisFailed(utteranceId, text, err)
                null
            } else {
                // Flushing first delivers the final partial chunk before onSynthesisCompleted.
                // With 3000 bytes received, 2560 were already streamed and the remaining 440 are
                // sent here.
                flushAudioBuffer()
                val all = fullAudioBuffer.toByteArray()
                callback?.onSynthesisCompleted(utteranceId, text, all)
                all
            }
        } catch (e: Exception) {
            Log.d(TAG,"合成异常", e)
            callback?.onSynthesisFailed(utteranceId, text, e.message ?: "未知异常")
            null
        } finally {
            // 其余会话状态在 synthesize 入口复位，无需在此重置。
            isSynthesizing.set(false)
            // After this, countDown calls from stop or from stray events have no latch to act on.
            synthesisLatch = null
        }
    }

    /**
     * 构建 WebSocket 回调监听器
     */
    private fun buildListener(cfg: TtsConfig, text: String): WebSocketListener = object : WebSocketListener() {

        /** 本监听器所属会话的 latch，用于识别过期连接 */
        private val sessionLatch = synthesisLatch

        override fun onOpen(ws: WebSocket, response: Response) {
            Log.d(TAG, "onOpen: code=${response.code}")
            // Sends nothing if the latch was replaced by a newer session or already counted down
            // by stop, timeout or error.
            if (sessionLatch == null || sessionLatch !== synthesisLatch || sessionLatch.count == 0L) return
            this@AliyunTtsServiceImpl.webSocket = ws
            // 1. 发送 run-task
            sendRunTask(ws, cfg)
        }

        override fun onMessage(ws: WebSocket, bytes: ByteString) {
            // Binary frames from a socket that was released or replaced are discarded.
            if (ws !== this@AliyunTtsServiceImpl.webSocket) return
            // 2. 接收音频帧，按收到顺序依次拼接
            val buf = bytes.toByteArray()
            if (buf.isEmpty()) return
            // 追加到完整音频，合成结束后整体返回
            try { fullAudioBuffer.write(buf) } catch (_: Exception) {}
            processSynthesisAudioChunk(buf)
            // 简单进度回报（阿里云无服务端进度回报，此处语义化为已收到音频）
            callback?.onSynthesisProgress(currentUtteranceId, currentText, 0.5f)
        }

        override fun onMessage(ws: WebSocket, textFrame: String) {
            if (ws !== this@AliyunTtsServiceImpl.webSocket) return
            // 3. 处理文本事件帧（task-started / task-finished / task-failed）
            handleJsonMessage(textFrame, text)
        }

        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            // 忽略非当前连接的过期回调
            if (ws !== this@AliyunTtsServiceImpl.webSocket) return
            // A socket failure ends the session as an error, which also releases the latch and the
            // socket.
            val msg = t.message ?: "unknown"
            Log.d(TAG,"onFailure: $msg code=${response?.code ?: -1}")
            finishWithError(msg)
        }

        override fun onClosed(ws: WebSocket, code: Int, reason: String) {
            if (ws !== this@AliyunTtsServiceImpl.webSocket) return
            Log.d(TAG, "onClosed: code=$code reason=$reason")
            val latch = synthesisLatch
            // A count above zero means neither task-finished nor an error has ended the session
            // yet.
            if (latch != null && latch.count > 0) {
                // task-finished 尚未收到就被关闭 -> 视为意外中断
                finishWithError("连接提前关闭: $reason")
            }
        }
    }

    /**
     * 发送 run-task 指令
     */
    private fun sendRunTask(ws: WebSocket, cfg: TtsConfig) {
        try {
            // The voice falls back to the default when the config holds an empty name. Format and
            // sample rate describe the PCM returned by synthesize.
            val params = JSONObject().apply {
                put("text_type", "PlainText")
                put("voice", cfg.voiceName.ifEmpty { DEFAULT_VOICE })
                put("format", "pcm")
                put("sample_rate", cfg.sampleRate)
                put("volume", cfg.speechVolume)
                put("rate", cfg.speechRate)
                put("pitch", cfg.speechPitch)
            }
            val payload = JSONObject().apply {
                put("task_group", "audio")
                put("task", "tts")
                put("function", "SpeechSynthesizer")
                put("model", cfg.model)
                put("parameters", params)
                // Input is left empty because the text is only sent after task-started arrives.
                put("input", JSONObject()) // 文本后续通过 continue-task 下发
            }
            val cmd = JSONObject().apply {
                put("header", buildHeader("run-task"))
                put("payload", payload)
            }
            ws.send(cmd.toString())
            Log.d(TAG,"Sent run-task: taskId=$taskId")
        } catch (e: Exception) {
            Log.d(TAG,"发送 run-task 失败", e)
            finishWithError("启动合成任务失败: ${e.message}")
        }
    }

    /**
     * 发送合成文本，并在下发后立刻请求结束本轮会话。
     */
    private fun sendTextAndFinish(ws: WebSocket, text: String) {
        // The text goes out in one continue-task, followed at once by finish-task, so the server
        // ends the task after this single input.
        try {
            val cont = JSONObject().apply {
                put("header", buildHeader("continue-task"))
                put("payload", JSONObject().put("input", JSONObject().put("text", text)))
            }
            ws.send(cont.toString())
            val finish = JSONObject().apply {
                put("header", buildHeader("finish-task"))
                put("payload", JSONObject().put("input", JSONObject()))
            }
            ws.send(finish.toString())
        } catch (e: Exception) {
            Log.d(TAG,"发送合成文本失败", e)
            finishWithError("发送合成文本失败: ${e.message}")
        }
    }

    /**
     * 构建 DashScope WebSocket 事件头
     */
    private fun buildHeader(action: String): JSONObject {
        // Reads the taskId field, so all frames of one session share the ID generated in
        // synthesize.
        return JSONObject().apply {
            put("action", action)
            put("task_id", taskId)
            put("streaming", "duplex")
        }
    }

    /**
     * 处理文本事件帧
     */
    private fun handleJsonMessage(json: String, text: String) {
        try {
            val root = JSONObject(json)
            val header = root.optJSONObject("header")
            // A frame without a header reaches the else branch and is ignored.
            when (header?.optString("event")) {
                "task-started" -> {
                    Log.d(TAG,"task-started")
                    webSocket?.let { sendTextAndFinish(it, text) }
                }
                "task-finished" -> {
                    Log.d(TAG,"task-finished")
                    // Counting down before releasing means the waiting thread sees a completed
                    // session with no error.
                    synthesisLatch?.countDown()
                    releaseSocket("task-finished")
                }
                "task-failed" -> {
                    val code = header.optString("error_code")
                    val msg = header.optString("error_message", "未知错误")
                    Log.d(TAG,"task-failed: $code - $msg")
                    // With code "X" and message "Y" the error becomes "X: Y"; with no code only
                    // the message is used.
                    finishWithError(if (code.isEmpty()) msg else "$code: $msg")
                }
                else -> { /* 其他中间事件可忽略 */
                }
            }
        } catch (e: Exception) {
            // Unparseable frames are only logged; the session then ends through another event or
            // the timeout.
            Log.d(TAG,"handleJsonMessage error: ${e.message}")
        }
    }

    /**
     * 标记本轮合成失败并唤醒等待线程
     */
    private fun finishWithError(message: String) {
        // The error is set before countDown, so synthesize reads this message rather than null
        // when it wakes.
        synthesisError = message
        synthesisLatch?.countDown()
        releaseSocket("error")
    }

    /**
     * 停止当前合成。
     *
     * 置位 synthesisError 并释放 latch，使 synthesize 侧的 await 立即返回并走失败分支，
     * 然后关闭当前 WebSocket。
     */
    fun stop() {
        try {
            // synthesize clears this field at the start of each session, so a stop while idle does
            // not fail the next session.
            synthesisError = "已取消"
            // countDown 让阻塞在 await 的 synthesize 立即继续并落到 error 分支，
            // 回调 onSynthesisFailed。若 synthesize 已返回，latch=null 安全跳过。
            synthesisLatch?.countDown()
            // 关闭当前 ws，之后该连接的回调因 ws !== webSocket 被忽略。
            releaseSocket("stop")
        } catch (e: Exception) {
            Log.d(TAG,"停止合成失败", e)
        }
    }

    /**
     * 释放所有资源
     */
    fun dispose() {
        // Set first so a synthesize entered during teardown returns null at once.
        isDisposed.set(true)
        try {
            stop()
            // 关闭 OkHttp 内部 executor，并清空连接池中的底层连接。
            client?.dispatcher?.executorService?.shutdown()
            // Evicting pooled connections closes idle sockets still held by the client.
            client?.connectionPool?.evictAll()
        } catch (e: Exception) {
            Log.d(TAG,"释放资源失败", e)
        }
        client = null
        currentConfig = null
        callback = null
    }

    /**
     * Closes with status 1000 (normal closure) and nulls the field. Exceptions from close are
     * swallowed so callers always finish their own cleanup.
     */
    private fun releaseSocket(reason: String) {
        val ws = webSocket
        try {
            ws?.close(1000, reason)
        } catch (_: Exception) {
        }
        webSocket = null
    }

    // 分割 TTS 合成音频块：每次发出缓冲区中 ttsDataBufferSize 整数倍的最大部分，余下留待下次；1280 字节 = 16000Hz 16bit 单声道 40ms
    private fun processSynthesisAudioChunk(newTtsData: ByteArray, ttsDataBufferSize: Int = 1280) {
        // Appends the frame, then emits the largest multiple of the chunk size. With 440 bytes
        // held and a 3000-byte frame, the buffer holds 3440 bytes, n is 2560, two chunks' worth go
        // out in one callback, and 880 bytes stay buffered.
        if (newTtsData.isNotEmpty()) ttsDataBuffer += newTtsData
        val n = (ttsDataBuffer.size / ttsDataBufferSize) * ttsDataBufferSize
        // When fewer bytes than one chunk are buffered, nothing is emitted until more arrive or
        // flushAudioBuffer runs.
        if (n > 0) {
            val audioChunk = ttsDataBuffer.copyOfRange(0, n)
            // 通知上层来处理 TTS 流式传输
            callback?.onAudioChunkGenerated(currentUtteranceId, currentText, audioChunk)
            ttsDataBuffer = ttsDataBuffer.copyOfRange(n, ttsDataBuffer.size)
        }
    }

    // 合成结束时，将缓冲区中剩余的 tts 音频数据全部发送，不满 ttsDataBufferSize 也要发完。
    private fun flushAudioBuffer() {
        // Called only on success, so this short tail is the last streamed chunk before
        // onSynthesisCompleted.
        if (ttsDataBuffer.isNotEmpty()) {
            callback?.onAudioChunkGenerated(currentUtteranceId, currentText, ttsDataBuffer)
            ttsDataBuffer = ByteArray(0)
        }
    }
}
