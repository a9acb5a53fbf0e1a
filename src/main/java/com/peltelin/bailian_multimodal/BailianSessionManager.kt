/*
 * Runs one spoken dialog session against a cloud multimodal dialog SDK. start() builds a
 * phone-microphone recorder, the downstream PCM player and a MultiModalDialog, and from then on
 * the SDK drives the work through dialogCallback. Recorder bytes reach dialog.sendAudioData only
 * while forwardPhoneAudio is true; synthesized speech is queued in pcmPlayer, whose start and end
 * callbacks report the response state back to the dialog. Text events are saved through
 * BailianChatStorage and passed to the Listener, and RESPONDING_DETAIL events may carry commands
 * that end the session, search music over HTTP or change media volume. stop() and teardown() clear
 * the pendingLock-guarded flags and the main-looper timers, so nothing carries over into the next
 * start().
 */
package com.peltelin.bailian_multimodal

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.SurfaceView
import com.alibaba.ty.conv.ConvConstants
import com.alibaba.ty.conv.ConvEvent
import com.velriria.multimodal_dialog.Constant
import com.velriria.multimodal_dialog.MultiModalDialog
import com.velriria.multimodal_dialog.data.IDialogCallback
import com.velriria.multimodal_dialog.data.TYError
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam
import com.velriria.multimodal_dialog.record.IRecorderCallback
import com.velriria.multimodal_dialog.record.TYAudioRecorder
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 阿里百炼多模态语音对话会话管理（基于 tongyi multimodal SDK）。
 *
 * 上行固定使用手机麦克风，下行 PCM 由 BailianPcmPlayer 播放；
 * 云端下发的指令（退出、点歌、音量、表情/电机）在这里解析，BLE 相关指令仅记录日志。
 */
class BailianSessionManager(
    private val context: Context,
    private val config: Config,
    private val listener: Listener,
) {
    companion object {
        private const val TAG = "BailianSessionManager"

        // AI 状态值
        private const val BLE_AI_STATE_SPEECH_END: Int = 0
        /**
         * These AI state codes are only passed to sendBleAiState, which logs them and returns
         * early unless bleAudioActive is true.
         */
        private const val BLE_AI_STATE_THINKING: Int = 1
        private const val BLE_AI_STATE_SPEECH_START: Int = 2
        private const val BLE_AI_STATE_CLOSED: Int = 3
        private const val BLE_AI_STATE_LISTENING: Int = 4

        // BLE 上行命令
        private const val BLE_CMD_EMOTION: Int = 6
        private const val BLE_CMD_AI_STATE: Int = 7

        // 表情 label → payload
        private val emotionLabelToPayload: Map<String, Int> = mapOf(
            "happy" to 0,
            "angry" to 1,
            "" to 2,
            "scared" to 3,
            "tired" to 4,
            "proud" to 5,
            "bored" to 6,
            "confused" to 7,
            "dance" to 8,
            "sing" to 9,
        )

        // 电机 motor_action → action；5=左右摇摆
        private val motorLabelToAction: Map<String, Int> = mapOf(
            "stop_move" to 0,
            "random_move" to 1,
            "lyric_sway" to 2,
            "dj_sway" to 3,
            "" to 4,
            "left_right_sway" to 5,
        )
    }

    /**
     * Settings from the caller. start() passes url, workspaceId, appId and apiKey to the dialog;
     * voice and downstreamSampleRate go into the downstream request parameters, and
     * downstreamSampleRate also sizes the player.
     */
    data class Config(
        val apiKey: String,
        val workspaceId: String,
        val appId: String,
        val url: String,
        val voice: String,
        val upstreamSampleRate: Int,
        val downstreamFormat: String,
        val downstreamSampleRate: Int
    )

    /**
     * Callbacks run on whatever thread triggers them: SDK callback threads, the main looper, or
     * worker threads such as music-search, which calls onMusicPlaylist.
     */
    interface Listener {
        fun onState(state: String)
        fun onAiText(text: String, isFinal: Boolean, id: Long)  // id: storage row id, -1 if not saved
        /** 语音识别出的用户原文 */
        fun onUserText(text: String, isFinal: Boolean, id: Long)
        /** 语音点歌场景：搜索结果列表，tracksJson 为 JSON 数组 */
        fun onMusicPlaylist(tracksJson: String, id: Long)
        /** 播放列表当前索引变化 */
        fun onMusicIndexChanged(index: Int)
        /**
         * source is the name of the SDK's volume source enum value.
         */
        fun onSoundLevel(level: Float, source: String)
        /**
         * code is START_FAILED, START_RESULT_FAILED or SEND_TEXT_FAILED from this class, or the
         * SDK error key from onErrorReceived.
         */
        fun onError(code: String, message: String)
    }

    /**
     * Every chat row is written here under sessionId. Rows from speech events are saved only for
     * final text, and music search results are saved as a music-card row.
     */
    private val chatStorage = BailianChatStorage(context)
    /**
     * Nothing in this class reassigns it, so all saved rows share this session key.
     */
    private var sessionId: String = "default"

    /**
     * This is read from SDK callbacks, recorder callbacks and main-looper runnables, so it is
     * volatile. It becomes true only at the very end of a successful start(), and teardown() sets
     * it back to false.
     */
    @Volatile private var running = false
    /**
     * start() and teardown() both set this to false, and sendBleAiState does nothing while it is
     * false.
     */
    @Volatile private var bleAudioActive = false
    /**
     * teardown() does not null this reference. The next start() destroys the leftover dialog
     * before it creates a new one.
     */
    private var dialog: MultiModalDialog? = null
    private var phoneRecorder: TYAudioRecorder? = null
    private var tonePlayer: MediaPlayer? = null
    /**
     * A fresh id is made for each start(): a random UUID with its dashes removed, so it is 32 hex
     * characters.
     */
    private var taskId: String = ""
    /**
     * Holds the last state passed through sendBleAiState, so repeated states are skipped. It is
     * reset to -1 on start(), which lets the first state through.
     */
    @Volatile private var lastBleAiState: Int = -1
    /** 当前对话绑定的用户 id，用作请求参数 userId。null = 未登录/匿名 */
    private var currentUserId: String? = null
    /** 当前会话的开场白文本；onReadyToSpeech 时通过 requestToRespond 发送 */
    @Volatile private var greetingPrompt: String? = null
    /** 当前会话的用户画像参数；onReadyToSpeech 时通过 updateInfo 注入。null = 不注入 */
    @Volatile private var userPromptParams: JSONObject? = null
    /** SDK 已回调 onReadyToSpeech，之后才允许 sendText */
    @Volatile private var readyToSpeech = false
    /** 是否把手机麦克风音频转发给 SDK：句尾时关闭，进入 listening 时重新打开 */
    @Volatile private var forwardPhoneAudio = true
    /** 当前上行音频格式 */
    private var currentUpstreamFormat: String = "pcm"

    /**
     * Guards pendingStopAfterTts, aiMusicCommandPending and ttsActive, and the posting and removal
     * of their two timeout runnables. This keeps player callbacks, command parsing and music-start
     * requests from racing.
     */
    private val pendingLock = Any()

    /**
     * 待 TTS 播完后再 stop 的标记位。
     *
     * 收到 quit / quit_videochat / hangup 等结束指令时不立刻 stop，否则最后一段回复音频会被丢弃。
     * 流程：设置 pendingStopAfterTts=true → pcmPlayer.onPlayOver 里检查 → 播完再 stop。
     * 安全阀：TTS 未开始播放时，3s 后若仍未消费则强制 stop。
     */
    private var pendingStopAfterTts = false
    /**
     * Both pending timeouts run on the main looper through this handler, so removeCallbacks on it
     * cancels them.
     */
    private val pendingHandler = Handler(Looper.getMainLooper())
    /** AI 主动点了音乐，等待音乐播放请求到来 */
    private var aiMusicCommandPending = false
    /**
     * Fires after markAiMusicCommand's timeout. Once the flag is cleared, a later music start
     * counts as manual and stops the session at once.
     */
    private val aiMusicCommandResetRunnable = Runnable {
        if (aiMusicCommandPending) {
            Log.d(TAG, "aiMusicCommandPending 超时未消费，自动复位")
            aiMusicCommandPending = false
        }
    }
    /** TTS 是否正在扬声器上播放（onPlayStart / onPlayOver 维护）；播放中不装超时兜底 */
    private var ttsActive = false
    private val pendingStopFallbackRunnable = Runnable {
        if (pendingStopAfterTts && running) {
            Log.d(TAG, "pendingStopAfterTts 超时未消费（TTS 没触发 onPlayOver），强制 stop()")
            pendingStopAfterTts = false
            Thread({ stop() }, "bailian-pending-stop-fallback").start()
        }
    }


    /** 标记一次 AI 触发的音乐指令，超时后自动复位 */
    private fun markAiMusicCommand(timeoutMs: Long = 10_000) {
        // Removing before posting restarts the timer. For example, next at t=0s and previous at
        // t=4s leave the flag set until t=14s.
        synchronized(pendingLock) {
            aiMusicCommandPending = true
            pendingHandler.removeCallbacks(aiMusicCommandResetRunnable)
            pendingHandler.postDelayed(aiMusicCommandResetRunnable, timeoutMs)
        }
    }

    /** 置位待停旗；TTS 尚未播放时装 3s 超时兜底 */
    private fun markPendingStopAfterTts() {
        // When TTS is already playing, no fallback is posted, because onPlayOver will consume the
        // flag. When it is not playing, stop() is forced after 3s.
        synchronized(pendingLock) {
            pendingStopAfterTts = true
            pendingHandler.removeCallbacks(pendingStopFallbackRunnable)
            if (!ttsActive) pendingHandler.postDelayed(pendingStopFallbackRunnable, 3_000)
        }
    }

    /** 原子消费 pendingStopAfterTts 标记，返回是否之前是 true */
    private fun consumePendingStopAfterTts(): Boolean = synchronized(pendingLock) {
        // Test-and-clear under the lock, so only one caller sees true and a deferred stop is
        // launched once. It also cancels the fallback so stop() does not run a second time from
        // the timer.
        if (pendingStopAfterTts) {
            pendingStopAfterTts = false
            pendingHandler.removeCallbacks(pendingStopFallbackRunnable)
            true
        } else {
            false
        }
    }

    /** 音乐开始播放时调用：AI 指令触发的点歌等 TTS 播完再停止会话，手动点播立即停止 */
    fun requestStopOnMusicPlay() {
        // The return inside synchronized releases the lock. When the session is not running, this
        // call does nothing at all.
        var musicCommandHandled = false
        synchronized(pendingLock) {
            if (!running) return
            // An AI-triggered music command is consumed here: its reset timer is dropped and the
            // same deferred-stop setup as markPendingStopAfterTts is applied inline under the one
            // lock.
            if (aiMusicCommandPending) {
                aiMusicCommandPending = false
                pendingHandler.removeCallbacks(aiMusicCommandResetRunnable)
                musicCommandHandled = true
                pendingStopAfterTts = true
                pendingHandler.removeCallbacks(pendingStopFallbackRunnable)
                if (!ttsActive) pendingHandler.postDelayed(pendingStopFallbackRunnable, 3_000)
            }
        }
        if (musicCommandHandled) {
            Log.d(TAG, "指令触发的音乐播放，等待 TTS 播完再停止会话")
            return
        }
        // 用户手动点播：立即停止
        Log.d(TAG, "手动播放音乐，立即停止会话")
        // Any music start with no pending AI command stops the session on a worker thread.
        Thread({ stop() }, "bailian-stop-on-music").start()
    }

    // ---- 60s 无语音自动结束会话 ----
    // 进入 LISTENING 时启动 60s 定时器，进入其他状态时取消。
    private val idleHandler = Handler(Looper.getMainLooper())
    /**
     * Posted when the dialog enters listening and removed on every other state and in teardown().
     * It fires only if the dialog stays in listening for 60s.
     */
    private val idleRunnable = Runnable {
        if (running) {
            Log.d(TAG, "idle 60s without speech → stop session")
            Thread({ stop() }, "bailian-idle-stop").start()
        }
    }
    /**
     * Removing before posting means each new listening state restarts the full 60s window.
     */
    private fun scheduleIdleTimeout() {
        idleHandler.removeCallbacks(idleRunnable)
        idleHandler.postDelayed(idleRunnable, 60_000)
    }
    private fun cancelIdleTimeout() {
        idleHandler.removeCallbacks(idleRunnable)
    }

    /**
     * 下行 PCM 播放器，采样率取自 config.downstreamSampleRate
     */
    private val pcmPlayer: BailianPcmPlayer = BailianPcmPlayer(config.downstreamSampleRate, object : BailianPcmPlayer.Callback {
        // Tells the dialog that playback has begun and marks TTS as active. With ttsActive true, a
        // later markPendingStopAfterTts waits for onPlayOver instead of arming the 3s fallback.
        override fun onPlayStart() {
            try { dialog?.sendResponseStarted() } catch (e: Throwable) {
                Log.d(TAG, "sendResponseStarted failed: ${e.message}")
            }
            synchronized(pendingLock) {
                ttsActive = true
                // TTS 已开始播放，撤掉安全阀 fallback，等 onPlayOver 再 stop
                if (pendingStopAfterTts) {
                    pendingHandler.removeCallbacks(pendingStopFallbackRunnable)
                }
            }
        }
        // The end of the response is reported only after queued audio has drained. waitMs is
        // pending playback plus delayMs plus 100, clamped to 150..800ms: 300+50+100 gives 450;
        // 0+0+100 is raised to 150; 1000+0+100 is cut to 800.
        override fun onPlayOver(interrupted: Boolean, delayMs: Int) {
            // 等剩余排队音频播完再通知 SDK 回复结束，等待时间限制在 150~800ms
            val waitMs = (pcmPlayer.pendingPlaybackMs() + delayMs + 100).coerceIn(150L, 800L)
            Log.d(TAG, "onPlayOver interrupted=$interrupted → sendResponseEnded in $waitMs" + "")
            // The delayed block runs on the main looper. ttsActive is cleared before the pending
            // flag is consumed, so a quit that arrived during playback stops the session only once
            // the response has ended.
            Handler(Looper.getMainLooper()).postDelayed({
                try { dialog?.sendResponseEnded() } catch (e: Throwable) {
                    Log.d(TAG, "sendResponseEnded failed: ${e.message}")
                }
                synchronized(pendingLock) { ttsActive = false }
                if (consumePendingStopAfterTts()) {
                    Log.d(TAG, "")
                    Thread({ stop() }, "bailian-deferred-stop").start()
                }
            }, waitMs)
        }
    })

    /**
     * All SDK events enter here. State and event callbacks gate the recorder, drive pcmPlayer and
     * feed text and commands to the parsers below.
     */
    private val dialogCallback = object : IDialogCallback {
        override fun onStartResult(isSuccess: Boolean, errorInfo: TYError?) {
            Log.d(TAG, "onStartResult success=$isSuccess error=${errorInfo?.toString()}")
            if (!isSuccess) {
                // A failed start is reported to the listener, but the session is not torn down
                // here.
                listener.onError("START_RESULT_FAILED", errorInfo?.message ?: "unknown")
            }
        }

        // Queued TTS is dropped only when the SDK confirms the interrupt that interrupt()
        // requested.
        override fun onInterruptResult(isSuccess: Boolean, errorInfo: TYError?) {
            Log.d(TAG, "onInterruptResult success=$isSuccess")
            if (isSuccess) {
                try {
                    pcmPlayer.interruptPlayback()
                } catch (e: Throwable) {
                    Log.d(TAG, "pcmPlayer.interruptPlayback failed: ${e.message}")
                }
            }
        }

        // sendText is unlocked from here. The user prompt params are pushed through updateInfo
        // before the greeting request is sent, and nothing clears either value before the next
        // start(), so both are sent again on every onReadyToSpeech.
        override fun onReadyToSpeech(dialogId: String?) {
            readyToSpeech = true
            Log.d(TAG, "*** onReadyToSpeech *** dialogId=$dialogId")
            sendBleAiState(BLE_AI_STATE_LISTENING)
            val promptParams = userPromptParams
            if (promptParams != null) {
                try {
                    val param = MultiModalRequestParam.builder()
                        .bizParams(
                            MultiModalRequestParam.BizParams.builder()
                                .userPromptParams(promptParams)
                                .build()
                        )
                        .build()
                    dialog?.updateInfo(param.getParametersAsJson())
                    Log.d(TAG, "已注入 userPromptParams: $promptParams")
                } catch (e: Throwable) {
                    Log.d(TAG, "updateInfo(userPromptParams) failed: ${e.message}")
                }
            }
            val greeting = greetingPrompt
            if (greeting != null) {
                try {
                    dialog?.requestToRespond("transcript", greeting, JSONObject())
                    Log.d(TAG, "已发送欢迎提示: $greeting")
                } catch (e: Throwable) {
                    Log.d(TAG, "requestToRespond(greeting) failed: ${e.message}")
                }
            }
        }

        override fun onConvStateChangedCallback(state: ConvConstants.DialogState) {
            // Callbacks that arrive before start() sets running, or after teardown(), change no
            // state.
            if (!running) {
                Log.d(TAG, "onConvStateChangedCallback($state) ignored: running=false")
                return
            }
            // The when covers all four dialog states and maps each one to the name given to
            // Listener.onState.
            val stateName = when (state) {
                ConvConstants.DialogState.DIALOG_LISTENING -> "listening"
                ConvConstants.DialogState.DIALOG_THINKING -> "thinking"
                ConvConstants.DialogState.DIALOG_RESPONDING -> "responding"
                ConvConstants.DialogState.DIALOG_IDLE -> "idle"
            }
            listener.onState(stateName)
            // Listening turns microphone forwarding back on after EVENT_SENTENCE_END turned it
            // off.
            if (state == ConvConstants.DialogState.DIALOG_LISTENING) {
                forwardPhoneAudio = true
                Log.d(TAG, "forwardPhoneAudio = true (listening)")
            }
            // Both IDLE and LISTENING map to the listening AI state.
            when (state) {
                ConvConstants.DialogState.DIALOG_LISTENING -> sendBleAiState(BLE_AI_STATE_LISTENING)
                ConvConstants.DialogState.DIALOG_THINKING -> sendBleAiState(BLE_AI_STATE_THINKING)
                ConvConstants.DialogState.DIALOG_RESPONDING -> sendBleAiState(BLE_AI_STATE_SPEECH_START)
                ConvConstants.DialogState.DIALOG_IDLE -> sendBleAiState(BLE_AI_STATE_LISTENING)
            }
            if (state == ConvConstants.DialogState.DIALOG_LISTENING) {
                scheduleIdleTimeout()
            } else {
                cancelIdleTimeout()
            }
        }

        override fun onConvSoundLevelCallback(audioLevel: Float, audioType: Constant.TYVolumeSourceType) {
            listener.onSoundLevel(audioLevel, audioType.name)
        }

        override fun onSpeechTimeout(timeoutMs: Long) {
            Log.d(TAG, "onSpeechTimeout $timeoutMs" + "")
        }

        // Errors other than no-input and audio-timeout are reported and torn down directly, with
        // no dialog.stop() and no hangup tone. Audio timeouts instead post stop() to the main
        // looper, which stops the dialog and plays the tone.
        override fun onErrorReceived(errorInfo: TYError) {
            Log.d(TAG, "onErrorReceived: $errorInfo")
            val message = errorInfo.message ?: "unknown"
            if (!message.contains("NoInputAudioError") && !message.contains("audio timeout")) {
                val friendly = extractFriendlyError(message) ?: message
                listener.onError(errorInfo.key.toString(), friendly)
                try {
                    teardown()
                } catch (e: Throwable) {
                    Log.d(TAG, "teardown after error failed: ${e.message}")
                }
                return
            }
            Log.d(TAG, "")
            Handler(Looper.getMainLooper()).post { stop() }
        }

        // Event types are handled in a fixed order: sentence end mutes the uplink, output started
        // resets the player for the new round, and output completed tells the player that no more
        // audio is coming.
        override fun onConvEventCallback(event: ConvEvent?) {
            if (event == null) return
            val eventType = event.eventType
            val response = event.response
            if (eventType == ConvConstants.ConvEventType.EVENT_SENTENCE_END) {
                forwardPhoneAudio = false
                Log.d(TAG, "forwardPhoneAudio = false (sentence end)")
            }
            if (eventType == ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_STARTED) {
                try {
                    pcmPlayer.restartForNewRound()
                } catch (e: Throwable) {
                    Log.d(TAG, "pcmPlayer.restartForNewRound failed: ${e.message}")
                }
            }
            if (eventType == ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_COMPLETED) {
                try {
                    pcmPlayer.markFinishSend()
                } catch (e: Throwable) {
                    Log.d(TAG, "pcmPlayer.markFinishSend failed: ${e.message}")
                }
            }
            // Heartbeat and network-status responses are kept out of the log but are still parsed.
            if (!response.isNullOrBlank()) {
                if (!response.contains("HeartBeat") && !response.contains("NetworkStatus")) {
                    Log.d(TAG, "[event] type=$eventType response=$response")
                }
                // Every JSON response goes through the text parser, and only RESPONDING_DETAIL
                // also goes through the command parser. A non-JSON response throws inside
                // JSONObject and is ignored.
                try {
                    val json = JSONObject(response)
                    parseTextFromResponse(eventType, json)
                    if (eventType == ConvConstants.ConvEventType.EVENT_RESPONDING_DETAIL) {
                        parseCommandFromResponse(json)
                    }
                } catch (e: Exception) {
                    // 非 JSON 响应忽略
                }
            }
        }

        override fun onSynthesizedSpeech(bytes: ByteArray?) {
            // A null chunk is dropped.
            pcmPlayer.enqueue(bytes ?: return)
        }

        override fun onKeyWordSpotted(word: String?, type: Constant.KeyWordsType) {
            Log.d(TAG, "onKeyWordSpotted: $word ($type)")
        }

        override fun onDebugInfoTrack(level: Int, type: Constant.TYDebugInfoType, debugInfo: String?) {
        }

        override fun onGotRenderView(renderView: SurfaceView?) {
        }

        override fun onPlaybackAudioData(bytes: ByteArray?) {
        }
    }

    val isRunning: Boolean get() = running

    /**
     * Shares the instance monitor with stop, interrupt, sendText and dispose. The user id,
     * greeting, prompt params and lastBleAiState are overwritten even when the session is already
     * running, and in that case the call returns true without creating a new session.
     */
    @Synchronized
    fun start(
        useBleAudio: Boolean,
        userId: String? = null,
        greeting: String? = null,
        promptParams: Map<String, Any?>? = null
    ): Boolean {
        // A blank or null userId becomes null, so buildRequestParams falls back to the device id.
        currentUserId = userId?.takeIf { it.isNotBlank() }
        bleAudioActive = false
        if (useBleAudio) {
            Log.d(TAG, "useBleAudio=true is ignored; audio uplink is phone microphone only")
        }
        lastBleAiState = -1
        greetingPrompt = greeting?.takeIf { it.isNotBlank() }
        // An empty map becomes null, so nothing is injected. A non-empty map is converted with
        // JSONObject(Map).
        userPromptParams = promptParams?.takeIf { it.isNotEmpty() }
            ?.let { JSONObject(it) }
        // 上行固定走手机麦克风 PCM
        currentUpstreamFormat = "pcm"
        if (running) {
            Log.d(TAG, "start() called while already running")
            return true
        }
        // 清理上一轮可能残留的 TTS/STOP pending 状态
        synchronized(pendingLock) {
            // Clears leftovers from a session that ended without teardown so that an old deferred
            // stop or music flag cannot end the new session.
            pendingStopAfterTts = false
            aiMusicCommandPending = false
            ttsActive = false
            pendingHandler.removeCallbacks(pendingStopFallbackRunnable)
            pendingHandler.removeCallbacks(aiMusicCommandResetRunnable)
        }
        // 前一轮残留的 dialog 先 destroy，防止双份会话
        dialog?.let { stale ->
            try { stale.destroy(); Log.d(TAG, "destroyed stale dialog before new start()") }
            catch (t: Throwable) { Log.d(TAG, "destroy stale dialog failed: ${t.message}") }
        }
        // While this is null, recorder data captured before the new dialog is assigned is dropped.
        dialog = null
        try {
            forwardPhoneAudio = true
            phoneRecorder = TYAudioRecorder("", context, object : IRecorderCallback {
                override fun onRecorderStart() {
                    Log.d(TAG, "TYAudioRecorder: 录音开始")
                }
                override fun onRecorderStop() {
                    Log.d(TAG, "TYAudioRecorder: 录音停止")
                }
                override fun onRecorderData(data: ByteArray?, len: Int, firstPack: Boolean): Int {
                    if (data == null) return 0
                    // While the uplink is muted between sentence end and listening, captured audio
                    // is discarded, not queued. The callback always returns 0.
                    if (!forwardPhoneAudio) return 0
                    try { dialog?.sendAudioData(data) } catch (t: Throwable) {
                        Log.d(TAG, "TYAudioRecorder sendAudioData failed: ${t.message}")
                    }
                    return 0
                }
                override fun onRecordStateChanged(state: TYAudioRecorder.RecordState) {
                    Log.d(TAG, "TYAudioRecorder: 状态变化: $state")
                }
            }, 7)

            // The player starts before the dialog exists, so it is ready for the first
            // onSynthesizedSpeech chunk.
            pcmPlayer.start()

            // 启用 SDK 内置回声消除
            MultiModalDialog.wsUseInternalAEC = true

            // Uses a WebSocket chain in tap-to-talk mode, which matches the upstream mode set in
            // buildRequestParams.
            val dialog = MultiModalDialog(
                context, config.url,
                Constant.ChainMode.WEBSOCKET,
                config.workspaceId, config.appId,
                Constant.DialogMode.TAP2TALK
            )
            this.dialog = dialog
            // 对话超时 60s
            try {
                // Dialog timeout of 60,000 ms. If setting it fails, the error is logged and start
                // continues.
                dialog.dialogTimeout = 60_000
            } catch (t: Throwable) {
                Log.d(TAG, "setDialogTimeout failed: ${t.message}")
            }
            taskId = UUID.randomUUID().toString().replace("-", "")
            val params = buildRequestParams()
            // 记录实际下发的请求参数 JSON
            try {
                Log.d(TAG, "createConversation params: ${params.getParametersAsJson()}")
            } catch (t: Throwable) {
                Log.d(TAG, "dump params failed: ${t.message}")
            }
            // The callback is registered before dialog.start. The recorder is resumed on its own
            // thread so start() does not block on it, and running is set only after every step has
            // succeeded.
            dialog.createConversation(params, dialogCallback)
            phoneRecorder?.let { r -> Thread { r.resume() }.start() }
            dialog.start(config.apiKey, "", taskId)
            running = true
            Log.d(TAG, "Bailian session started (mic-only, useBleAudioRequested=$useBleAudio, taskId=$taskId)")
            return true
        } catch (e: Throwable) {
            Log.d(TAG, "start failed", e)
            listener.onError("START_FAILED", e.message ?: e.toString())
            teardown()
            return false
        }
    }

    /**
     * When not running, this returns at once, so repeated or concurrent stop requests after the
     * first one do nothing. It logs up to six caller frames so the log shows which path ended the
     * session.
     */
    @Synchronized
    fun stop() {
        if (!running) return
        // 诊断：记录 stop 被谁调用（跳过前 3 帧后取 6 帧）
        val stack = Thread.currentThread().stackTrace
            .drop(3).take(6)
            .joinToString("") { "${it.className.substringAfterLast('.')}.${it.methodName}" }
        Log.d(TAG, "Bailian session stop() called by: $stack")
        try {
            dialog?.stop()
        } catch (t: Throwable) {
            Log.d(TAG, "dialog.stop failed: ${t.message}")
        }
        // The hangup tone plays before teardown, so it plays only on stop() paths, not on error
        // teardowns.
        playTone(R.raw.hangup)
        teardown()
        Log.d(TAG, "Bailian session stopped")
    }

    /**
     * The player is cleared only when onInterruptResult reports success.
     */
    @Synchronized
    fun interrupt() {
        try { dialog?.interrupt() } catch (t: Throwable) { Log.d(TAG, "dialog.interrupt failed: ${t.message}") }
    }

    /** 向当前会话发送文本 */
    @Synchronized
    fun sendText(text: String) {
        // Blank text, no active dialog, or a dialog not yet ready all make this return silently
        // apart from a log line. Only a failure from the SDK call itself is reported through
        // onError.
        if (text.isBlank()) return
        val d = dialog
        if (d == null || !running) {
            Log.d(TAG, "sendText ignored: no active dialog (running=$running)")
            return
        }
        // 须在 onReadyToSpeech 之后才能发送
        if (!readyToSpeech) {
            Log.d(TAG, "sendText ignored: session not ready yet (readyToSpeech=false)")
            return
        }
        try {
            d.requestToRespond("transcript", text, JSONObject())
            Log.d(TAG, "requestToRespond sent transcript=\"$text\"")
        } catch (t: Throwable) {
            Log.d(TAG, "requestToRespond failed: ${t.message}")
            listener.onError("SEND_TEXT_FAILED", t.message ?: t.toString())
        }
    }

    /**
     * stop() already clears readyToSpeech when it runs; setting it here also covers a session that
     * was never running.
     */
    @Synchronized
    fun dispose() {
        Log.d(TAG, "dispose() called")
        stop()
        readyToSpeech = false
    }

    /**
     * Any previous tone player is released first. A player that completes releases itself, and
     * MediaPlayer.create returning null leaves tonePlayer null.
     */
    private fun playTone(resId: Int) {
        try {
            tonePlayer?.release()
            tonePlayer = MediaPlayer.create(context, resId)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        } catch (t: Throwable) {
            Log.d(TAG, "playTone failed: ${t.message}")
        }
    }

    /** BLE 已禁用：仅记录 AI 状态变化（去重）。 */
    private fun sendBleAiState(state: Int) {
        // Returns early unless bleAudioActive is true. Repeated states are dropped, so only
        // changes are logged.
        if (!bleAudioActive) return
        if (state == lastBleAiState) return
        lastBleAiState = state
        val payload = String.format("", state)
        Log.d(TAG, "BLE disabled, skip AI state: 0x$payload")
    }

    /**
     * Shared by stop(), a failed start() and fatal SDK errors. The CLOSED state is sent before
     * bleAudioActive is cleared, because sendBleAiState ignores calls once that flag is false; the
     * listener is told idle last.
     */
    private fun teardown() {
        cancelIdleTimeout()
        // 清掉所有延迟标记/auto-reset runnable，避免残留到下一次会话
        synchronized(pendingLock) {
            pendingStopAfterTts = false
            aiMusicCommandPending = false
            ttsActive = false
            pendingHandler.removeCallbacks(pendingStopFallbackRunnable)
            pendingHandler.removeCallbacks(aiMusicCommandResetRunnable)
        }
        sendBleAiState(BLE_AI_STATE_CLOSED)
        bleAudioActive = false
        running = false
        readyToSpeech = false

        try {
            // The recorder is paused and then released. Errors from either call are logged, and
            // the reference is nulled regardless.
            phoneRecorder?.pause()
            phoneRecorder?.release()
        } catch (t: Throwable) {
            Log.d(TAG, "phoneRecorder release failed: ${t.message}")
        }
        phoneRecorder = null
        try { pcmPlayer.stop() } catch (t: Throwable) {}
        listener.onState("idle")
    }

    /**
     * The user id is the logged-in id when present, otherwise the device's ANDROID_ID, falling
     * back to a fixed string if that is null or the lookup throws. The device uuid is always the
     * device id, even when a user is logged in.
     */
    private fun buildRequestParams(): MultiModalRequestParam {
        // user_id 优先用登录用户 id，匿名/未登录时兜底 ANDROID_ID
        val anonDeviceId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "lumi-android"
        } catch (t: Throwable) { "lumi-android" }
        val userId = currentUserId ?: anonDeviceId
        val clientInfo = MultiModalRequestParam.ClientInfo.builder()
            .device(
                MultiModalRequestParam.ClientInfo.Device.builder()
                    .uuid(anonDeviceId)  // 设备标识始终使用 ANDROID_ID
                    .build()
            )
            .userId(userId)
            .build()

        val replaceWord = MultiModalRequestParam.UpStream.ReplaceWord()
        replaceWord.target = ""
        replaceWord.source = ""
        replaceWord.matchMode = "partial"

        // The upstream is marked as audio-and-video in tap-to-talk mode, with the single
        // replace-word rule as ASR post-processing.
        val upStream = MultiModalRequestParam.UpStream.builder()
            .type("AudioAndVideo")
            .mode(Constant.DialogMode.TAP2TALK.value)
            .asrPostProcessing(listOf(replaceWord))
            .build()

        // 下行只指定音色和采样率，收到的 PCM 交给 BailianPcmPlayer 播放
        val downStream = MultiModalRequestParam.DownStream.builder()
            .voice(config.voice)
            .sampleRate(config.downstreamSampleRate)
            .build()

        return MultiModalRequestParam.builder()
            .clientInfo(clientInfo)
            .upStream(upStream)
            .downStream(downStream)
            .build()
    }

    /**
     * 解析 SDK 推送事件中的文本。
     * 文本取自 output.text / output.content（无 output 时取外层），先 text 回退 content。
     * output.finished 或句尾/本轮结束类事件视为完整一句。
     */
    private fun parseTextFromResponse(type: ConvConstants.ConvEventType, json: JSONObject) {
        // 文本可能在 payload 里，也可能在顶层，兼容两种
        val payload = json.optJSONObject("payload") ?: json
        // Looks in payload when present, otherwise in the top level; inside that, output when
        // present, otherwise the same object.
        val output = payload.optJSONObject("output")
        val source = output ?: payload
        // text wins when it is non-empty, then content; when both are missing the result is empty
        // and the event is ignored.
        val text = source.optString("text").takeIf { it.isNotEmpty() }
            ?: source.optString("content").takeIf { it.isNotEmpty() }
            .orEmpty()
        if (text.isBlank()) return
        // finished is read only from output, so an event without output counts as final only
        // through its type.
        val finished = output?.optBoolean("finished", false) ?: false
        // 句尾 ⇔ 模型明确说 finished，或到达本句 / 本轮 / 本会话终点
        val isAccumulatedFinal = !finished && (
            type == ConvConstants.ConvEventType.EVENT_SENTENCE_END ||
            type == ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_COMPLETED ||
            type == ConvConstants.ConvEventType.EVENT_CONVERSATION_COMPLETED
        )
        // A RESPONDING_DETAIL with finished=true is final. A SENTENCE_END without finished is
        // final through its type. A RESPONDING_DETAIL without finished is partial and gets savedId
        // -1.
        val isFinal = finished || isAccumulatedFinal
        // Only these three event types count as user speech. Every other event type with text,
        // command-bearing details included, is treated as AI text.
        val isUserSpeech = type == ConvConstants.ConvEventType.EVENT_HUMAN_SPEAKING_DETAIL ||
            type == ConvConstants.ConvEventType.EVENT_SEND_SPEECH ||
            type == ConvConstants.ConvEventType.EVENT_STOP_SPEECH
        // 只有结束的一句才落库，进行中的事件只通知 UI 刷新
        val savedId = if (isFinal && text.isNotBlank()) {
            // Only final text is saved, so the stored row id goes to the listener; partial updates
            // get -1 and are not stored.
            chatStorage.save(sessionId, if (isUserSpeech) "user" else "", text)
        } else {
            -1L
        }
        if (isUserSpeech) {
            listener.onUserText(text, isFinal, savedId)
        } else {
            listener.onAiText(text, isFinal, savedId)
        }
    }
    /**
     * 从 RESPONDING_DETAIL 的 payload.output.extra_info 里解析 commands（或 tool_calls）字段，然后执行。
     */
    private fun parseCommandFromResponse(json: JSONObject) {
        // Each missing level from payload through output to extra_info is logged and ends parsing.
        // JSON errors are caught here and never reach onConvEventCallback.
        try {
            val payload = json.optJSONObject("payload") ?: run {
                Log.d(TAG, "[cmd] payload 不存在")
                return
            }
            val output = payload.optJSONObject("output") ?: run {
                Log.d(TAG, "[cmd] output 不存在")
                return
            }
            // extra_info 可能是 JSON 字符串，也可能直接是对象
            val extraRaw = output.opt("extra_info") ?: run {
                Log.d(TAG, "[cmd] extra_info 不存在")
                return
            }
            Log.d(TAG, "[cmd] extra_info type=${extraRaw.javaClass.simpleName}")
            // extra_info may arrive as a nested object or as a JSON string. A string that is not
            // valid JSON throws and is caught below.
            val extra = when (extraRaw) {
                is JSONObject -> extraRaw
                is String -> {
                    if (extraRaw.isBlank()) { Log.d(TAG, ""); return }
                    JSONObject(extraRaw)
                }
                else -> { Log.d(TAG, "[cmd] extra_info 未知类型: ${extraRaw.javaClass}"); return }
            }
            // optString returns an empty string for a missing key and the JSON text for an array
            // value, so both cases can be compared by length.
            val commandsStr = extra.optString("commands")
            val toolCallsStr = extra.optString("tool_calls")
            // commands wins when its text is longer than six characters; otherwise tool_calls is
            // used under the same test, and if neither qualifies nothing is executed.
            val commands = when {
                commandsStr.length > 6 -> commandsStr
                toolCallsStr.length > 6 -> toolCallsStr
                else -> null
            }
            if (commands != null) {
                Log.d(TAG, "" + commands)
                executeCommands(commands)
            }
        } catch (e: Exception) {
            Log.d(TAG, "parseCommandFromResponse failed", e)
        }
    }

    /**
     * 执行云端推送的命令列表：
     *  - quit/quit_videochat/hangup → TTS 播完后停止会话
     *  - music_search_play → 搜索歌曲并构建播放列表
     *  - resume_play/stop/next/previous/music_close → 已禁用，仅记录
     *  - 音量增减 → 调系统媒体音量
     *  - 表情 / 电机指令 → BLE 已禁用，仅记录
     */
    private fun executeCommands(commandJson: String) {
        try {
            // A string that is not a JSON array throws and is logged, so no command runs. Entries
            // that are not objects, or that have no usable name, are skipped.
            val arr = JSONArray(commandJson)
            for (i in 0 until arr.length()) {
                val cmd = arr.optJSONObject(i) ?: continue
                // name 为空时回退到备用字段
                val name = cmd.optString("name").takeIf { it.isNotBlank() }
                    ?: cmd.optString("").takeIf { it.isNotBlank() }
                    ?: continue
                // Names are trimmed and lowercased, so " Quit" matches quit.
                val command = name.trim().lowercase()
                Log.d(TAG, "" + command)

                when (command) {
                    // 结束类指令：服务端发完命令后还会继续推 TTS，等 TTS 播完再停止
                    "quit", "quit_videochat", "hangup" -> {
                        Log.d(TAG, "" + command + " 指令，等 TTS 播完后停止会话")
                        // The stop is deferred because TTS for the reply is still streaming after
                        // the command arrives.
                        markPendingStopAfterTts()
                    }
                    // 语音点歌：从 params.keywords 提取歌名后搜索
                    "music_search_play" -> {
                        // Only a non-blank keyword starts a search. The search runs on its own
                        // thread because it makes a blocking HTTP call.
                        val raw = extractMusicKeywords(cmd)
                        Log.d(TAG, "music_search_play 指令: keywords=$raw raw=$cmd")
                        if (!raw.isNullOrBlank()) {
                            markAiMusicCommand()
                            // 异步触发 HTTP 搜索并构建播放列表
                            Thread({ searchMusic(raw) }, "music-search").start()
                        }
                    }
                    /** 音乐播放类指令：已禁用 */
                    "resume_play" -> Log.d(TAG, "继续播放音乐（已禁用原生 music_playback，跳过）")
                    "stop" -> Log.d(TAG, "暂停音乐（已禁用原生 music_playback，跳过）")
                    "next" -> {
                        Log.d(TAG, "下一首（已禁用原生 music_playback，跳过）")
                        // next and previous are otherwise only logged, but they still mark an AI
                        // music command, so a music start within the timeout waits for TTS before
                        // stopping.
                        markAiMusicCommand()
                    }
                    "previous" -> {
                        Log.d(TAG, "上一首（已禁用原生 music_playback，跳过）")
                        markAiMusicCommand()
                    }
                    "music_close" -> Log.d(TAG, "关闭音乐（已禁用原生 music_playback，跳过）")
                    // 调系统媒体音量
                    "increase_volume_default" -> {
                        Log.d(TAG, "")
                        adjustVolume(up = true)
                    }
                    "decrease_volume_default" -> {
                        Log.d(TAG, "")
                        adjustVolume(up = false)
                    }
                    else -> {
                        // 匹配表情命令
                        if (emotionLabelToPayload.containsKey(command)) {
                            // Emotion labels are checked before motor labels. In both cases the
                            // value is only logged.
                            val payload = emotionLabelToPayload[command]!!
                            val hex = String.format("", payload)
                            Log.d(TAG, "表情指令(已忽略，BLE disabled): $command payload=0x$hex")
                        }
                        // 匹配电机命令
                        else if (motorLabelToAction.containsKey(command)) {
                            val action = motorLabelToAction[command]!!
                            Log.d(TAG, "电机指令(已忽略，BLE disabled): $command action=$action")
                        } else {
                            Log.d(TAG, "未识别的指令 name=$command" + "")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "executeCommands 解析失败: ${e.message}")
        }
    }

    /**
     * 通过 AudioManager.adjustStreamVolume 调整媒体音量（STREAM_MUSIC），并显示系统音量 UI。
     */
    private fun adjustVolume(up: Boolean) {
        // Each call moves STREAM_MUSIC by one step and shows the system volume UI. Failures are
        // logged only.
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                if (up) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI
            )
        } catch (t: Throwable) {
            Log.d(TAG, "adjustVolume failed: ${t.message}")
        }
    }

    /** 提取 keywords 入参 */
    private fun extractMusicKeywords(cmd: JSONObject): String? {
        // Returns the first keywords entry whose normValue or value is non-blank, preferring
        // normValue. For example, if the first keywords entry has both blank and a later one has
        // value "x", the result is "x"; with no params array the result is null.
        val params = cmd.optJSONArray("params") ?: return null
        for (i in 0 until params.length()) {
            val p = params.optJSONObject(i) ?: continue
            if (p.optString("name") == "keywords") {
                val normValue = p.optString("normValue")
                if (normValue.isNotBlank()) return normValue
                val value = p.optString("value")
                if (value.isNotBlank()) return value
            }
        }
        return null
    }

    /** 调用服务端的音乐搜索 API，成功后构建播放列表 */
    private fun searchMusic(keywords: String) {
        // The server URL and token come from BailianNativeBridge; without a URL no request is
        // sent. The token is sent as the raw Authorization value only when it is non-blank.
        val serverUrl = BailianNativeBridge.musicSearchServerUrl
        val token = BailianNativeBridge.musicSearchToken
        if (serverUrl.isNullOrBlank()) {
            Log.d(TAG, "[music] SERVER_URL 未配置，跳过搜索")
            return
        }
        val url = serverUrl.trimEnd(*charArrayOf()) + "/api/home/music_search"
        // 只记录 token 是否存在及长度，便于排查鉴权问题
        Log.d(TAG, "[music] token=${if (token == null) "<null>" else "<redacted>"} (len=${token?.length ?: 0})")
        try {
            // Asks for up to 20 results starting at offset 0.
            val body = JSONObject().apply {
                put("keywords", keywords)
                put("searchtype", 0)
                put("limit", 20)
                put("offset", 0)
            }.toString()
            Log.d(TAG, "[music] POST $url body=$body")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (!token.isNullOrBlank()) setRequestProperty("Authorization", token)
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // The body comes from the error stream on non-2xx codes; that body is only logged, and
            // handleMusicSearchResult runs for 2xx only.
            val code = conn.responseCode
            val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.let { it.bufferedReader(Charsets.UTF_8).use { r -> r.readText() } }
                .orEmpty()
            Log.d(TAG, "[music] 响应 code=$code body=$resp")
            conn.disconnect()
            if (code in 200..299) {
                handleMusicSearchResult(resp)
            }
        } catch (e: Throwable) {
            Log.d(TAG, "" + e.message, e)
        }
    }

    /**
     * 处理服务端返回的搜索结果：入库并通知 listener，停止对话，然后设置播放列表并从第一首开始播放。
     */
    private fun handleMusicSearchResult(respJson: String) {
        // The JSON code field must be 0; a missing data object or musics array, or an empty one,
        // ends processing without touching the session.
        try {
            val root = JSONObject(respJson)
            if (root.optInt("code", -1) != 0) {
                Log.d(TAG, "" + root.optString("msg"))
                return
            }
            val data = root.optJSONObject("data")
                ?: return
            val musics = data.optJSONArray("musics")
                ?: return
            if (musics.length() == 0) {
                Log.d(TAG, "")
                return
            }
            // 构建 tracks 数组（消息格式 / 播放列表共用）
            val tracks = JSONArray()
            // Entries that are not objects are skipped. Missing fields become empty strings
            // through optString.
            for (i in 0 until musics.length()) {
                val m = musics.optJSONObject(i) ?: continue
                tracks.put(JSONObject().apply {
                    put("", m.optLong(""))
                    put("name", m.optString("name"))
                    put("singer", m.optString("singer"))
                    put("image", m.optString("image"))
                    put("url", m.optString("url", ""))
                })
            }
            val tracksJson = tracks.toString()
            Log.d(TAG, "[music] 构造 ${tracks.length()}" + "")
            // 1. 入库 + 通知 listener
            val savedId = chatStorage.save(sessionId, "music-card", tracksJson)
            listener.onMusicPlaylist(tracksJson, savedId)
            // 2. 停止对话，释放扬声器和麦克风
            Thread({ stop() }, "bailian-music-stop").start()
            // 3. 设置播放列表并从第一首起播
            BailianNativeBridge.setMusicPlaylist(context, tracksJson, 0)
            Thread({ BailianNativeBridge.playMusicAtIndex(context, 0) }, "music-play-first").start()
        } catch (e: Throwable) {
            Log.d(TAG, "" + e.message, e)
        }
    }
    /**
     * 播放单首音乐：先获取播放 url；原生播放已禁用，始终返回 false。
     */
    fun playMusicById(id: Long, name: String, singer: String): Boolean {
        // Makes a blocking HTTP request, so it must not be called on the main thread. It returns
        // false whether or not a URL is found.
        val directUrl = fetchMusicUrl(id)
        if (!directUrl.isNullOrBlank()) {
            Log.d(TAG, "[music] native playback disabled: id=$id name=$name")
            return false
        }
        Log.d(TAG, "[music] id=$id" + "")
        return false
    }

    /**
     * 调服务端获取歌曲播放 URL
     */
    fun fetchMusicUrl(id: Long): String? {
        // Shares its URL, token, timeouts and response handling with searchMusic. Every failure
        // path returns null: no server URL, a non-2xx status, a JSON code other than 0, a blank
        // URL or an exception.
        val serverUrl = BailianNativeBridge.musicSearchServerUrl
        val token = BailianNativeBridge.musicSearchToken
        if (serverUrl.isNullOrBlank()) {
            Log.d(TAG, "[music_url] SERVER_URL 未配置")
            return null
        }
        val url = serverUrl.trimEnd(*charArrayOf()) + "/api/home/music_url"
        return try {
            val body = JSONObject().put("", id).toString()
            Log.d(TAG, "[music_url] POST $url body=$body")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (!token.isNullOrBlank()) setRequestProperty("Authorization", token)
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.let { it.bufferedReader(Charsets.UTF_8).use { r -> r.readText() } }.orEmpty()
            Log.d(TAG, "[music_url] 响应 code=$code body=$resp")
            conn.disconnect()
            if (code !in 200..299) return null
            val rj = JSONObject(resp)
            if (rj.optInt("code", -1) != 0) return null
            // data 可能是 {"url": "..."} 或直接 "..."
            val d = rj.opt("data")
            when (d) {
                is JSONObject -> d.optString("url").takeIf { it.isNotBlank() }
                is String -> d.takeIf { it.isNotBlank() }
                else -> null
            }
        } catch (e: Throwable) {
            Log.d(TAG, "" + e.message, e)
            null
        }
    }

    /**
     * 从错误 JSON 中提取可读的错误信息：优先 payload.output.error_message，其次 header.error_message，
     * 有 error_name 时拼成 "name: message"。
     */
    private fun extractFriendlyError(raw: String): String? {
        // The substring check skips JSON parsing for messages that cannot contain a readable
        // error. A parse failure returns null, so onErrorReceived falls back to the raw message.
        if (raw.isBlank() || !raw.contains("error_message")) return null
        return try {
            val root = JSONObject(raw)
            val output = root.optJSONObject("payload")?.optJSONObject("output")
            val message = output?.optString("error_message")?.takeIf { it.isNotEmpty() }
                ?: root.optJSONObject("header")?.optString("error_message")?.takeIf { it.isNotEmpty() }
            val errorName = output?.optString("error_name")?.takeIf { it.isNotEmpty() }
            // With error_name "E" and message "M" the result is "E: M"; with only one of them,
            // that one is returned; with neither, null.
            if (message != null && errorName != null) {
                "$errorName: $message"
            } else {
                message ?: errorName
            }
        } catch (e: Exception) {
            null
        }
    }
}
