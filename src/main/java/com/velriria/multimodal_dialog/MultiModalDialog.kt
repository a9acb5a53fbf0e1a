package com.velriria.multimodal_dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.ty.conv.ConvConstants
import com.alibaba.ty.conv.ConvEvent
import com.velriria.multimodal_dialog.data.IDialogCallback
import com.velriria.multimodal_dialog.data.TYError
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam
import com.velriria.multimodal_dialog.util.ConvLog
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * 多模态对话（WEBSOCKET 链路）。
 *
 * 上行：文本帧为指令（run-task: Start；continue-task: SendSpeech / RequestToRespond / UpdateInfo /
 * RequestToSpeak / LocalRespondingStarted / LocalRespondingEnded；finish-task: Stop），二进制帧为 PCM 音频。
 * 下行：payload.output.event 转成 [IDialogCallback] 回调与 [ConvEvent]（response 为整条消息），
 * 二进制帧为合成音频。服务端进入 Listening 之前不发送音频。
 */
class MultiModalDialog(
    private val context: Context,
    private val url: String,
    private val chainMode: Constant.ChainMode,
    private val workspaceId: String?,
    private val appId: String?,
    private val dialogMode: Constant.DialogMode,
) {
    companion object {
        private const val TAG = "MultiModalDialog"

        /** 上行录音是否启用系统回声消除，由 TYAudioRecorder 读取 */
        @JvmStatic
        var wsUseInternalAEC = false
    }

    /** Listening 状态下超过该时长（ms）仍无人说话时回调 onSpeechTimeout；0 为不计时 */
    var dialogTimeout: Long = 0

    private val client = OkHttpClient()
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private var params: MultiModalRequestParam? = null
    @Volatile private var callback: IDialogCallback? = null
    @Volatile private var webSocket: WebSocket? = null
    private var taskId = ""
    @Volatile private var dialogId: String? = null
    @Volatile private var ready = false
    @Volatile private var audioOpen = false

    private val speechTimeoutRunnable = Runnable {
        callback?.onSpeechTimeout(dialogTimeout)
    }

    fun createConversation(params: MultiModalRequestParam, chatCallback: IDialogCallback) {
        this.params = params
        this.callback = chatCallback
    }

    /**
     * 连接服务并发送 Start；dialogId 为空时开启新对话，taskId 为空时自动生成。
     */
    fun start(apiKey: String, dialogId: String?, taskId: String?) {
        this.taskId = taskId?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString().replace("-", "")
        this.dialogId = dialogId?.takeIf { it.isNotEmpty() }
        ready = false
        audioOpen = false
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $apiKey")
            .build()
        webSocket = client.newWebSocket(request, socketListener)
        ConvLog.i(TAG, "start: url=$url chainMode=$chainMode mode=${dialogMode.value} taskId=${this.taskId}")
        send("run-task", "Start", params?.getParametersAsJson())
    }

    fun stop() {
        send("finish-task", "Stop", null)
    }

    fun interrupt() {
        send("continue-task", "RequestToSpeak", null)
    }

    fun sendAudioData(audioData: ByteArray) {
        if (!audioOpen) return
        webSocket?.send(audioData.toByteString())
        callback?.onConvSoundLevelCallback(soundLevel(audioData), Constant.TYVolumeSourceType.MIC)
    }

    fun sendResponseStarted() {
        send("continue-task", "LocalRespondingStarted", null)
    }

    fun sendResponseEnded() {
        send("continue-task", "LocalRespondingEnded", null)
    }

    fun updateInfo(params: JSONObject) {
        send("continue-task", "UpdateInfo", params)
    }

    /**
     * type 为 "transcript"（直接播报 text）或 "prompt"（text 交给大模型回答）。
     */
    fun requestToRespond(type: String, text: String, params: JSONObject?) {
        send("continue-task", "RequestToRespond", params, input("RequestToRespond").put("type", type).put("text", text))
    }

    fun destroy() {
        timeoutHandler.removeCallbacks(speechTimeoutRunnable)
        audioOpen = false
        callback = null
        webSocket?.close(1000, "destroy")
        webSocket = null
    }

    private fun input(directive: String) = JSONObject()
        .put("workspace_id", workspaceId)
        .put("app_id", appId)
        .put("directive", directive)
        .put("dialog_id", dialogId)

    private fun send(action: String, directive: String, parameters: JSONObject?, input: JSONObject = input(directive)) {
        val ws = webSocket ?: return
        val header = JSONObject()
            .put("action", action)
            .put("task_id", taskId)
            .put("request_id", taskId)
            .put("streaming", "duplex")
        val payload = JSONObject()
            .put("task_group", "aigc")
            .put("function", "generation")
            .put("model", "multimodal-dialog")
            .put("task", "multimodal-generation")
            .put("input", input)
        parameters?.let { payload.put("parameters", it) }
        ConvLog.d(TAG, "send $action $directive")
        ws.send(JSONObject().put("header", header).put("payload", payload).toString())
    }

    /** RMS of 16-bit little-endian PCM, 0..1 */
    private fun soundLevel(pcm: ByteArray): Float {
        val samples = pcm.size / 2
        if (samples == 0) return 0f
        var sum = 0.0
        for (i in 0 until samples) {
            val s = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)).toShort() / 32768.0
            sum += s * s
        }
        return Math.sqrt(sum / samples).toFloat()
    }

    private fun onStateChanged(cb: IDialogCallback, name: String) {
        val state = when (name) {
            "Listening" -> ConvConstants.DialogState.DIALOG_LISTENING
            "Thinking" -> ConvConstants.DialogState.DIALOG_THINKING
            "Responding" -> ConvConstants.DialogState.DIALOG_RESPONDING
            else -> ConvConstants.DialogState.DIALOG_IDLE
        }
        timeoutHandler.removeCallbacks(speechTimeoutRunnable)
        audioOpen = state == ConvConstants.DialogState.DIALOG_LISTENING || dialogMode == Constant.DialogMode.DUPLEX && ready
        cb.onConvStateChangedCallback(state)
        if (state != ConvConstants.DialogState.DIALOG_LISTENING) return
        // 按键/点击模式下，每轮进入 Listening 后先告知服务端开始上传语音
        if (dialogMode != Constant.DialogMode.DUPLEX) send("continue-task", "SendSpeech", null)
        if (dialogTimeout > 0) timeoutHandler.postDelayed(speechTimeoutRunnable, dialogTimeout)
        if (!ready) {
            ready = true
            cb.onReadyToSpeech(dialogId)
        }
    }

    private fun onEvent(cb: IDialogCallback, type: ConvConstants.ConvEventType, text: String) {
        cb.onConvEventCallback(ConvEvent(type, text))
    }

    private val socketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== this@MultiModalDialog.webSocket) return
            val cb = callback ?: return
            val json = try { JSONObject(text) } catch (e: Exception) {
                ConvLog.w(TAG, "non-JSON message: $text")
                return
            }
            val header = json.optJSONObject("header")
            if (header?.optString("event") == "task-failed" || header != null && header.optInt("status_code", 200) != 200) {
                cb.onErrorReceived(TYError(Constant.TYErrorKey.System.ERROR_CODE_UNKNOWN, text))
                return
            }
            val output = json.optJSONObject("payload")?.optJSONObject("output") ?: return
            when (output.optString("event")) {
                "Started" -> {
                    dialogId = output.optString("dialog_id").takeIf { it.isNotEmpty() } ?: dialogId
                    cb.onStartResult(true, null)
                }
                "DialogStateChanged" -> onStateChanged(cb, output.optString("state"))
                "SpeechStarted" -> {
                    timeoutHandler.removeCallbacks(speechTimeoutRunnable)
                    onEvent(cb, ConvConstants.ConvEventType.EVENT_SEND_SPEECH, text)
                }
                "SpeechContent" -> onEvent(cb, ConvConstants.ConvEventType.EVENT_HUMAN_SPEAKING_DETAIL, text)
                "SpeechEnded" -> onEvent(cb, ConvConstants.ConvEventType.EVENT_SENTENCE_END, text)
                "RespondingStarted" -> onEvent(cb, ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_STARTED, text)
                "RespondingContent" -> onEvent(cb, ConvConstants.ConvEventType.EVENT_RESPONDING_DETAIL, text)
                "RespondingEnded" -> onEvent(cb, ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_COMPLETED, text)
                "RequestAccepted" -> cb.onInterruptResult(true, null)
                "Stopped" -> {
                    audioOpen = false
                    onEvent(cb, ConvConstants.ConvEventType.EVENT_CONVERSATION_COMPLETED, text)
                    webSocket.close(1000, "stopped")
                }
                "Error" -> cb.onErrorReceived(TYError(Constant.TYErrorKey.System.ERROR_CODE_UNKNOWN, text))
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (webSocket !== this@MultiModalDialog.webSocket) return
            callback?.onSynthesizedSpeech(bytes.toByteArray())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket !== this@MultiModalDialog.webSocket) return
            audioOpen = false
            val code = when (response?.code) {
                Constant.TYErrorKey.Gateway.ERROR_UNAUTHORIZED_USER,
                Constant.TYErrorKey.Gateway.ERROR_INITIALIZED_LIMIT,
                Constant.TYErrorKey.Gateway.ERROR_QUOTA_EXCEEDED -> response.code
                else -> Constant.TYErrorKey.VoiceChat.ERROR_CODE_CONNECT_FAILED
            }
            val body = runCatching { response?.body?.string() }.getOrNull()
            ConvLog.e(TAG, "connection failed: code=$code ${t.message}")
            callback?.onErrorReceived(TYError(code, body?.takeIf { it.isNotBlank() } ?: t.message ?: t.toString()))
        }
    }
}
