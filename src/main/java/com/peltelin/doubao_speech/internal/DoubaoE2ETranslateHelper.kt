/*
 * Runs a streaming speech-translation session over an OkHttp WebSocket, turning caller-supplied
 * audio into protobuf TaskRequest frames and server responses into Callback events. initialize
 * must come first: it builds the client, stores the config and callback, and starts network
 * monitoring. startContinuousTranslation then opens a socket whose listener sends StartSession and
 * a warm-up chunk, and flushes queued audio when the first server message arrives. pushAudioData
 * sends audio or queues it, and stopContinuousTranslation sends FinishSession. sessionLock, the
 * connection generation counter and the current webSocket keep stale sockets, restarts and
 * network-driven reconnects from acting on the live session.
 */
package com.peltelin.doubao_speech.internal

import android.content.Context
import android.util.Log
import com.peltelin.native_system_audio.NetworkStateMonitor
import data.speech.ast.ReqParams
import data.speech.ast.TranslateRequest
import data.speech.ast.TranslateResponse
import data.speech.common.RequestMeta
import data.speech.event.Type
import data.speech.understanding.Audio
import data.speech.understanding.User
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Doubao端到端语音翻译助手——核心同传实现。
 */
class DoubaoE2ETranslateHelper(private val context: Context) {
    internal val TAG = "DoubaoE2ETranslateHelper"

    /**
     * Session start, finish and error events receive the session id, while the partial and final
     * text and audio events receive the current utterance id in their sessionId parameter.
     */
    interface Callback {
        fun onSessionStarted(sessionId: String)
        fun onPartialSourceText(sessionId: String, text: String)
        fun onFinalSourceText(sessionId: String, finalText: String)
        fun onPartialText(sessionId: String, text: String)
        fun onFinalTranslatedText(sessionId: String, finalText: String)
        fun onPartialAudio(sessionId: String, data: ByteArray)
        fun onSessionFinished(sessionId: String, finalText: String, finalAudio: ByteArray)
        fun onSessionError(sessionId: String, code: Int, message: String)
    }

    // ---- Config copy
    private var conf: Config = Config()

    /**
     * Null until initialize runs; startContinuousTranslation returns false while it is null.
     */
    private var client: OkHttpClient? = null
    /**
     * Set only in onOpen after StartSession is enqueued, and cleared by markDisconnected or
     * closeSocketAndResetState; listener callbacks compare against it to drop events from any
     * other socket.
     */
    private var webSocket: WebSocket? = null

    /**
     * Built as "sess-<millis>-<uuid>" on each start and kept across sub-sessions until the next
     * start.
     */
    private var sessionId: String = ""
    // 当前源语/译文片段ID
    internal var currentUtteranceId: String? = null

    private val networkMonitor = NetworkStateMonitor(context)

    // 回调接口
    private var callback: Callback? = null

    // 会话生命周期与收发锁，避免并发写入
    private val sessionLock = Any()

    // socket生命周期代，用于屏蔽旧连接回调
    private val connectionGeneration = AtomicInteger(0)

    // 连接建立前的音频缓存（防止 start -> send 过早）
    private val pendingAudioData = ArrayDeque<ByteArray>()
    /**
     * Queue cap: when 120 chunks are waiting, pushAudioData removes the oldest before adding, so
     * the queue never grows past 120.
     */
    private val maxPendingAudioChunks = 120

    // 连接后等待服务端首包再发送缓存音频
    private val hasServerReadyEvent = AtomicBoolean(false)
    // 每一条连接生命周期内只允许清空一次 pendingAudioData
    private val hasFlushedPendingAfterOpen = AtomicBoolean(false)

    // 静音预热包
    private val warmupSilentChunk = ByteArray(640) // 20ms @ 16kHz, 16bit, mono

    // 接收累积器
    private val recvAudio = ByteArrayOutputStream()
    /**
     * Cleared on TranslationSubtitleStart and at every sub-session, so it holds only the current
     * utterance's translated pieces.
     */
    private val recvText = ArrayList<String>()      // 译文累积
    private val recvSourceText = ArrayList<String>() // 源语累积

    // 音频分片缓冲
    private var audioChunkBuffer = ByteArray(0)

    // 正在重启标志，防止并发的多次重启
    private val isRestarting = AtomicBoolean(false)
    /**
     * Set by dispose and cleared by initialize; while set, start, restart and network reconnect
     * all return early.
     */
    private val isDisposed = AtomicBoolean(false)
    /**
     * True after startContinuousTranslation and false after stop or initialize; a network
     * reconnect runs only while it is true.
     */
    private val sessionRequested = AtomicBoolean(false)

    private val utteranceSeq = AtomicLong(0)
    /**
     * Produces ids like "utt-<millis>-7"; the counter is never reset, so two ids made in the same
     * millisecond still differ.
     */
    internal fun nextUtteranceId(): String = "utt-${System.currentTimeMillis()}-${utteranceSeq.incrementAndGet()}"

    // 会话是否已启动
    private val isStarted = AtomicBoolean(false)

    /**
     * Replaced in initialize once dispose has cancelled it, because a cancelled scope cannot
     * launch the delayed restart or reconnect jobs.
     */
    private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Can be called again on a live helper: it tears down the old monitor, socket and in-flight
     * calls before it installs the new config, callback and client.
     */
    fun initialize(config: Config, cb: Callback): Boolean {
        Log.d(TAG, "initialize: wsUrl=${config.wsUrl}, resourceId=${config.resourceId}")
        // 重新初始化时先停掉旧监听和旧连接，避免callback/socket残留
        networkMonitor.dispose()
        // clearPending is false here, so audio queued before reinitializing stays in the queue and
        // goes out on the next connection.
        closeSocketAndResetState(reason = "reinitialize", code = 1000, clearPending = false)
        client?.dispatcher?.cancelAll()
        client?.connectionPool?.evictAll()

        conf = config
        callback = cb
        // All three flags are reset so a helper that was disposed, or stuck mid-restart, can start
        // again.
        isDisposed.set(false)
        isRestarting.set(false)
        sessionRequested.set(false)
        // dispose cancelled the old scope; a new one lets restarts and reconnects run again.
        if (!scope.isActive) scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // 允许长连接：ping保活 + readTimeout=0 避免读超时
        client = OkHttpClient.Builder()
            .pingInterval(
                30L,
                TimeUnit.SECONDS,
            )
            .readTimeout(0L, TimeUnit.SECONDS)
            .build()
        Log.d(TAG, "initialize: client created")

        // 初始化网络监控
        networkMonitor.initialize(object : NetworkStateMonitor.NetworkStateListener {
            // Network monitor callbacks only schedule a delayed reconnect; loss is ignored because
            // the socket callbacks handle it.
            override fun onNetworkAvailable() {
                scheduleReconnectAfterNetworkRestore()
            }

            override fun onNetworkLost() { /* no-op */ }
        })
        // Always returns true.
        return true
    }

    /**
     * 自动重启会话
     */
    private fun restartSession() {
        // Called on a timeout session error, a send failure, or a socket failure; it drops the
        // current socket and starts a fresh session after a short delay.
        if (isDisposed.get()) {
            Log.d(TAG, "restartSession: ignored because helper disposed")
            return
        }
        // 防止并发多次重启
        if (!isRestarting.compareAndSet(false, true)) {
            Log.d(TAG, "restartSession: already restarting, skip duplicate request")
            return
        }
        Log.d(TAG, "restartSession: performing auto-restart...")
        // 先关闭并清理旧会话
        closeSocketAndResetState(reason = "restarting", code = 1000, clearPending = false)
        // 协程里短暂延迟后重新启动
        scope.launch {
            try {
                delay(250L)
                Log.d(TAG, "restartSession: delayed restart task running")
                // Skips the restart when the helper was disposed or another path already brought a
                // session up during the 250 ms wait.
                if (isDisposed.get() || isStarted.get()) {
                    Log.d(TAG, "restartSession: skip restart, disposed=${isDisposed.get()} started=${isStarted.get()}")
                    return@launch
                }
                val ok = startContinuousTranslation()
                Log.d(TAG, "restartSession: startContinuousTranslation result=$ok")
            } catch (e: Exception) {
                Log.d(TAG, "restartSession: coroutine failed", e)
            } finally {
                // Runs even if startContinuousTranslation throws, so the flag never stays stuck at
                // true.
                isRestarting.set(false)
            }
        }
    }

    /**
     * Started by onNetworkAvailable; unlike restartSession it needs the session to have been
     * requested and not yet stopped.
     */
    private fun scheduleReconnectAfterNetworkRestore() {
        if (isDisposed.get()) {
            return
        }
        scope.launch {
            // 网络恢复后稍作延迟再重连
            delay(500L)
            // The reconnect runs only when a session was asked for and none is started, the network
            // check passes and no restart is in progress.
            if (isDisposed.get() || isStarted.get() || !sessionRequested.get()) {
                return@launch
            }
            // A second check after the 500 ms delay, since the network can drop again in that
            // window.
            if (!networkMonitor.checkNetworkStatus()) {
                return@launch
            }
            // 释放旧连接池
            client?.connectionPool?.evictAll()
            // Checked after the pool eviction so a restart already under way is not duplicated by
            // this reconnect.
            if (isRestarting.get()) {
                Log.d(TAG, "scheduleReconnectAfterNetworkRestore: restart already in progress, skip")
                return@launch
            }
            Log.d(TAG, "scheduleReconnectAfterNetworkRestore: network back, starting session")
            // The Boolean result is ignored; failures show up later through the listener
            // callbacks.
            startContinuousTranslation()
        }
    }

    /**
     * 启动实时同传
     */
    fun startContinuousTranslation(): Boolean {
        Log.d(TAG, "startContinuousTranslation: isStarted=${isStarted.get()} clientIsNull=${client==null}")

        // 防止重复启动
        if (isDisposed.get()) return false
        if (client == null) return false
        // Set before the isStarted check so a network reconnect stays allowed even when this call
        // finds a session already running.
        sessionRequested.set(true)
        // Returns true without a new socket when a session is already up; only a closed or failed
        // socket allows a new one.
        if (isStarted.get()) return true

        // ---- 会话与缓冲区初始化 ----
        synchronized(sessionLock) {
            sessionId = "sess-${System.currentTimeMillis()}-${UUID.randomUUID()}"
            Log.d(TAG, "startContinuousTranslation: sessionId=$sessionId")
            recvAudio.reset()
            recvText.clear()
            recvSourceText.clear()
            currentUtteranceId = null
        }

        // A new connect id is made per socket, while the session id is the one generated just
        // above.
        val connectId = UUID.randomUUID().toString()
        val request = Request.Builder()
            .url(conf.wsUrl)
            .header("X-Api-App-Key", conf.appKey)
            .header("X-Api-Access-Key", conf.accessKey)
            .header("X-Api-Resource-Id", conf.resourceId)
            .header("X-Api-Connect-Id", connectId)
            .build()

        // Each start bumps the generation; the listener keeps its own value, so an older
        // connection opening late sees a mismatch and closes itself.
        val generation = connectionGeneration.incrementAndGet()

        val listener = object : WebSocketListener() {
            // Tells onFailure whether this socket ever opened, which separates a failed handshake
            // from a drop of a live session.
            private var opened = false

            override fun onOpen(ws: WebSocket, response: Response) {
                if (generation != connectionGeneration.get()) {
                    // 收到过期连接回调，直接关闭并忽略
                    try {
                        ws.close(1000, "stale-open")
                    } catch (_: Exception) {}
                    return
                }
                Log.d(TAG, "onOpen: code=${response.code} logid=${response.header("X-Tt-Logid")}")
                opened = true
                // Both flags are reset per connection, so the queue is flushed once after this
                // socket's first server message.
                hasServerReadyEvent.set(false)
                hasFlushedPendingAfterOpen.set(false)
                // 1. 先发送 StartSession
                val startRequest = makeStartRequest(sessionId)
                val startBytes = startRequest.toByteArray()
                val startSent = ws.send(startBytes.toByteString())
                // send returns false when the frame cannot be queued; the socket is then closed,
                // and webSocket and isStarted stay untouched.
                if (!startSent) {
                    Log.d(TAG, "onOpen: StartSession enqueue failed")
                    try {
                        ws.close(1011, "start-session-send-failed")
                    } catch (_: Exception) {}
                    return
                }
                Log.d(TAG, "onOpen: StartSession sent")
                // Assigned only after StartSession is queued, so onMessage and onClosed ignore
                // this socket until now.
                webSocket = ws
                isStarted.set(true)
                // 2. StartSession 后发送warmup包，收到服务端首包后再从pending清空
                sendWarmupPacket(ws)
                callback?.onSessionStarted(sessionId)
            }

            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                // Messages from any socket other than the current one are dropped before they
                // touch shared buffers.
                if (ws != webSocket) {
                    Log.d(TAG, "onMessage: ignore stale websocket callback")
                    return
                }
                // Only the first message on this socket flushes the queue; the second flag makes
                // sure the flush happens once per connection.
                if (hasServerReadyEvent.compareAndSet(false, true)) {
                    // 服务端首包到达后发送pending音频
                    if (hasFlushedPendingAfterOpen.compareAndSet(false, true)) {
                        flushPendingAudio(ws)
                    }
                }
                Log.d(TAG, "onMessage: ${bytes.size} bytes")
                // The whole frame is parsed as one TranslateResponse, and event, text and audio
                // payload are read from it.
                val resp = TranslateResponse.parseFrom(bytes.toByteArray())
                val evt = resp.event
                val text = resp.text
                val audio = resp.data.toByteArray()
                Log.d(TAG, "onMessage: event=$evt textLen=${text?.length ?: 0} audioLen=${audio.size}")
                when (evt) {
                    Type.UsageResponse -> Log.d(TAG, "onMessage: UsageResponse")
                    Type.SessionFailed, Type.SessionCanceled -> {
                        val msg = if (resp.hasResponseMeta()) resp.responseMeta.message else ""
                        Log.d(TAG, "onMessage: session error event=$evt msg=$msg")
                        // A server "Timeout waiting next packet" message restarts the session with
                        // no onSessionError; any other failure or cancel is reported with code
                        // 1011 and closes the socket.
                        if (msg.contains("Timeout waiting next packet", ignoreCase = true)) {
                            Log.d(TAG, "onMessage: detected timeout error, triggering auto-restart")
                            restartSession()
                        } else {
                            callback?.onSessionError(sessionId, 1011, msg)
                            ws.close(1011, msg)
                        }
                        return
                    }

                    Type.SessionFinished -> {
                        Log.d(TAG, "onMessage: SessionFinished")
                        // Pieces are joined with spaces; since recvText is cleared at each
                        // TranslationSubtitleEnd, this holds only text received since the last
                        // completed translation.
                        val allText = recvText.joinToString(" ")
                        val allAudio = recvAudio.toByteArray()
                        callback?.onSessionFinished(sessionId, allText, allAudio)
                        ws.close(1000, "Completed")
                        return
                    }
                    else -> {
                        // Audio from any event other than the three handled above is kept in
                        // recvAudio for onSessionFinished and also re-chunked for onPartialAudio.
                        if (audio.isNotEmpty()) {
                            recvAudio.write(audio)
                            Log.d(TAG, "onMessage: partial audio appended size=${audio.size}")
                            // 分片发送音频给回调
                            processAudioChunk(audio)
                        }
                        // Text events, including the Start and End markers, are handled only when
                        // the message carries non-blank text.
                        if (!text.isNullOrBlank()) {
                            when (evt) {
                                // 源语识别结果事件处理
                                Type.SourceSubtitleStart -> {
                                    Log.d(TAG, "onMessage: SourceSubtitleStart")
                                    recvSourceText.clear()
                                    // A new utterance id starts here and is shared by the
                                    // following source, translation and audio events until the
                                    // sub-session resets it.
                                    currentUtteranceId = nextUtteranceId()
                                }
                                Type.SourceSubtitleResponse -> {
                                    Log.d(TAG, "onMessage: SourceSubtitleResponse text='$text'")
                                    // When no SourceSubtitleStart was seen, an utterance id is
                                    // made on first use and stored, so later events of the
                                    // utterance reuse it.
                                    val uid = currentUtteranceId ?: nextUtteranceId().also { currentUtteranceId = it }
                                    recvSourceText.add(text)
                                    callback?.onPartialSourceText(uid, text)
                                }
                                Type.SourceSubtitleEnd -> {
                                    Log.d(TAG, "onMessage: SourceSubtitleEnd")
                                    val uid = currentUtteranceId ?: nextUtteranceId().also { currentUtteranceId = it }
                                    // E.g. partial pieces "hello" and "world" arrive as the final
                                    // source text "hello world".
                                    val finalSourceText = recvSourceText.joinToString(" ")
                                    callback?.onFinalSourceText(uid, finalSourceText)
                                }
                                // 译文字幕事件处理
                                Type.TranslationSubtitleStart -> {
                                    Log.d(TAG, "onMessage: TranslationSubtitleStart")
                                    // Starts the translated text for the new utterance; the source
                                    // pieces are kept until the sub-session reset.
                                    recvText.clear()
                                }
                                Type.TranslationSubtitleResponse -> {
                                    Log.d(TAG, "onMessage: TranslationSubtitleResponse text='$text'")
                                    val uid = currentUtteranceId ?: nextUtteranceId().also { currentUtteranceId = it }
                                    recvText.add(text)
                                    callback?.onPartialText(uid, text)
                                }
                                Type.TranslationSubtitleEnd -> {
                                    Log.d(TAG, "onMessage: TranslationSubtitleEnd")
                                    val uid = currentUtteranceId ?: nextUtteranceId().also { currentUtteranceId = it }
                                    // Pieces are joined with spaces, in the same way as the source
                                    // text.
                                    val finalText = recvText.joinToString(" ")
                                    callback?.onFinalTranslatedText(uid, finalText)
                                    // 开始继续下轮子会话
                                    startNewSubSession(ws)
                                }
                                // 其他事件仅记录日志
                                else -> {
                                    Log.d(TAG, "onMessage: partial text appended text='$text' (compat)")
                                }
                            }
                        }
                    }
                }
            }

            // Reports to the callback, then may restart; a failure from an older connection that
            // has already been replaced is ignored.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                // A failed handshake never became webSocket; it is still the newest attempt's.
                val beforeOpen = !opened && generation == connectionGeneration.get() && !isDisposed.get()
                if (ws != webSocket && !beforeOpen) {
                    Log.d(TAG, "onFailure: ignore stale websocket callback")
                    return
                }
                val msg = t.message ?: "unknown"
                val code = response?.code ?: -1
                Log.d(TAG, "onFailure: $msg code=$code")
                // Clears webSocket and isStarted only when ws is still current, so a failed
                // handshake leaves a newer socket alone.
                markDisconnected(ws)
                // The error is reported first, then an automatic restart is attempted; a failed
                // handshake is retried only where shouldAutoRestart allows it (never on 4xx).
                callback?.onSessionError(sessionId, code, msg)
                // 执行自动重连
                if (!beforeOpen || shouldAutoRestart(msg, code)) restartSession()
            }

            // A normal close only marks the session disconnected; unlike onFailure it never
            // triggers a restart.
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (ws != webSocket) {
                    Log.d(TAG, "onClosed: ignore stale websocket callback")
                    return
                }
                Log.d(TAG, "onClosed: code=$code reason=$reason")
                try {
                    recvAudio.close()
                } catch (_: Exception) {}
                markDisconnected(ws)
            }
        }

        Log.d(TAG, "startContinuousTranslation: connecting wsUrl=${conf.wsUrl}")
        // The earlier null check makes the !! hold unless initialize or dispose replaces the
        // client in between.
        client!!.newWebSocket(request, listener)
        Log.d(TAG, "startContinuousTranslation: newWebSocket invoked")
        // True means only that a connection was requested; whether it opened is reported through
        // onSessionStarted or onSessionError.
        return true
    }

    /**
     * 启动新的子会话，清理缓冲区
     */
    internal fun startNewSubSession(ws: WebSocket) {
        synchronized(sessionLock) {
            // 复用原有的sessionId
            Log.d(TAG, "startNewSubSession: keeping sessionId=$sessionId clearing buffers")
            // 清理当前语音片段的缓冲区
            recvText.clear()
            recvSourceText.clear()
            currentUtteranceId = null
        }
    }

    /**
     * Emits audio in whole blocks of size bytes and keeps the rest: with 300 bytes left over and
     * 2500 arriving, total is 2800, 2560 are emitted and 240 are kept.
     */
    private fun processAudioChunk(inc: ByteArray, size: Int = 1280) {
        if (inc.isNotEmpty()) {
            audioChunkBuffer += inc
        }
        val total = audioChunkBuffer.size
        val emitLen = (total / size) * size
        if (emitLen > 0) {
            val out = audioChunkBuffer.copyOfRange(0, emitLen)
            // Partial audio is tagged with the current utterance id, creating one if no subtitle
            // event has set it yet.
            val uid = currentUtteranceId ?: nextUtteranceId().also { currentUtteranceId = it }
            callback?.onPartialAudio(uid, out)
            audioChunkBuffer = audioChunkBuffer.copyOfRange(emitLen, audioChunkBuffer.size)
        }
    }

    fun pushAudioData(data: ByteArray): Boolean {
        val ws = webSocket
        // Before the socket is current and started, and while earlier audio is still buffered for
        // the first server message, audio is buffered and true is returned. At 120
        // chunks the oldest chunk is dropped to make room.
        // Sends happen under sessionLock so audio chunks and the finish request are not written
        // concurrently. A failed send marks the socket disconnected, requests a restart and
        // returns false, and that chunk is not re-queued.
        val ok = synchronized(sessionLock) {
            // Once anything is queued, new audio joins the queue even on a ready socket, so chunks
            // leave in the order they were pushed.
            if (ws == null || !isStarted.get() || !hasServerReadyEvent.get() || pendingAudioData.isNotEmpty()) {
                // 缓存以待连接建立后送出
                while (pendingAudioData.size >= maxPendingAudioChunks) {
                    pendingAudioData.removeFirst()
                }
                pendingAudioData.addLast(data)
                return true
            }
            // Each chunk becomes its own TaskRequest frame carrying the current session id.
            val req = makeChunkRequest(sessionId, data)
            val bytes = req.toByteArray()
            val sent = ws.send(bytes.toByteString())
            if (!sent) {
                Log.d(TAG, "pushAudioData: send failed, socket likely disconnected")
                markDisconnected(ws)
                restartSession()
            }
            sent
        }
        return ok
    }

    /**
     * Returns false without sending when there is no current socket; sessionRequested is cleared
     * first in any case so network recovery does not reopen the session.
     */
    fun stopContinuousTranslation(): Boolean {
        Log.d(TAG, "stopContinuousTranslation: wsIsNull=${webSocket==null}")
        sessionRequested.set(false)
        val ws = webSocket ?: return false
        val ok = synchronized(sessionLock) {
            // Audio still waiting for the server's first message goes out before the finish request.
            flushPendingAudio(ws)
            val finish = makeFinishRequest(sessionId)
            val bytes = finish.toByteArray()
            // Only the FinishSession request is sent here; closing and the final onSessionFinished
            // come from the server's SessionFinished reply.
            val sent = ws.send(bytes.toByteString())
            if (!sent) {
                Log.d(TAG, "stopContinuousTranslation: send finish failed")
                markDisconnected(ws)
            }
            Log.d(TAG, "stopContinuousTranslation: sent=$sent")
            sent
        }
        return ok
    }

    /**
     * Cancels the scope last, so coroutines that are pending see isDisposed and no launch can
     * reuse the cancelled scope until initialize replaces it.
     */
    fun dispose() {
        Log.d(TAG, "dispose: begin")
        isDisposed.set(true)
        networkMonitor.dispose()
        // Unlike restarts and reinitializing, dispose also empties the audio queue.
        closeSocketAndResetState(reason = "dispose", code = 1000, clearPending = true)
        try { recvAudio.close() } catch (_: Exception) {}
        scope.cancel()
        Log.d(TAG, "dispose: done")
    }

    /**
     * Clears webSocket and isStarted at once, so callbacks arriving later from the closed socket
     * are treated as stale.
     */
    private fun closeSocketAndResetState(reason: String, code: Int, clearPending: Boolean = true) {
        try {
            webSocket?.close(code, reason)
        } catch (_: Exception) {
        }
        webSocket = null
        isStarted.set(false)
        if (clearPending) {
            // 清理连接建立前的缓存音频
            synchronized(sessionLock) {
                pendingAudioData.clear()
            }
        }
    }

    /**
     * Compares against the current socket so a late callback from an old socket cannot clear a
     * newer session.
     */
    private fun markDisconnected(ws: WebSocket) {
        if (webSocket == ws) {
            webSocket = null
            isStarted.set(false)
        }
    }

    /**
     * The snapshot drains the queue and the sends happen under the same lock. After the
     * first failed send, the packets left in the snapshot are dropped and a restart is requested.
     */
    private fun flushPendingAudio(ws: WebSocket) {
        synchronized(sessionLock) {
            // The queue is copied out in FIFO order first, so the oldest chunk is sent first.
            val pending = ArrayList<ByteArray>()
            while (pendingAudioData.isNotEmpty()) {
                pending.add(pendingAudioData.removeFirst())
            }
            if (pending.isNotEmpty()) {
                Log.d(TAG, "flushPendingAudio: count=${pending.size}")
            }
            for (packet in pending) {
                val req = makeChunkRequest(sessionId, packet)
                val out = req.toByteArray()
                val sent = ws.send(out.toByteString())
                if (!sent) {
                    Log.d(TAG, "flushPendingAudio: send failed while flushing")
                    markDisconnected(ws)
                    restartSession()
                    break
                }
            }
        }
    }

    /**
     * Sends one silent chunk right after StartSession; a failed send is only logged and does not
     * cause a restart.
     */
    private fun sendWarmupPacket(ws: WebSocket) {
        val warmupReq = makeChunkRequest(sessionId, warmupSilentChunk)
        val out = warmupReq.toByteArray()
        val sent = ws.send(out.toByteString())
        Log.d(TAG, "sendWarmupPacket: sent=$sent size=${warmupSilentChunk.size}")
    }

    /**
     * Used only for failed handshakes: code 403 gives false; code -1 with a message containing
     * "Timeout" gives true, since the match is case-insensitive.
     */
    private fun shouldAutoRestart(message: String, code: Int): Boolean {
        if (isDisposed.get()) {
            return false
        }
        // 4xx客户端错误不自动重连
        if (code in 400..499) {
            return false
        }
        val normalized = message.lowercase()
        return normalized.contains("socket is not connected") ||
            normalized.contains("broken pipe") ||
            normalized.contains("connection reset") ||
            normalized.contains("timeout")
    }

    // 构建首包Full Client Request
    internal fun makeStartRequest(sessionId: String): TranslateRequest {
        Log.d(TAG, "makeStartRequest: sessionId=$sessionId")
        val user = User.newBuilder()
            .setUid("ast_android_client")
            .setDid("ast_android_client")
            .setPlatform("android")
            .build()

        val srcAudio = Audio.newBuilder()
            .setFormat("wav")
            .setRate(16000)
            .setBits(16)
            .setChannel(1)
            .build()

        val dstAudio = Audio.newBuilder()
            .setFormat("pcm")
            .setRate(16000)
            .build()

        // enableAudioSynthesis chooses between speech-to-speech and speech-to-text results.
        val mode = if (conf.enableAudioSynthesis) "s2s" else "s2t"
        val req = ReqParams.newBuilder()
            .setMode(mode)
            .setSourceLanguage(conf.sourceLanguage)
            .setTargetLanguage(conf.targetLanguage)
            .build()

        val requestMeta = RequestMeta.newBuilder()
            .setSessionID(sessionId)
            .build()

        val translateRequest = TranslateRequest.newBuilder()
            .setRequestMeta(requestMeta)
            .setEvent(Type.StartSession)
            .setUser(user)
            .setSourceAudio(srcAudio)
            .setRequest(req)
        if (conf.enableAudioSynthesis) {
            translateRequest.setTargetAudio(dstAudio)
        }
        return translateRequest.build()
    }

    // 构建音频分片请求
    private fun makeChunkRequest(sessionId: String, chunk: ByteArray): TranslateRequest {
        val src = Audio.newBuilder()
            .setFormat("wav")
            .setRate(16000)
            .setBits(16)
            .setChannel(1)
            .setBinaryData(com.google.protobuf.ByteString.copyFrom(chunk))
            .build()

        val requestMeta = RequestMeta.newBuilder()
            .setSessionID(sessionId)
            .build()

        return TranslateRequest.newBuilder()
            .setRequestMeta(requestMeta)
            .setEvent(Type.TaskRequest)
            .setUser(User.newBuilder().setUid("ast_android_client").setDid("ast_android_client").build())
            .setSourceAudio(src)
            .build()
    }

    /**
     * Carries an empty source audio message with the FinishSession event, and no audio payload.
     */
    private fun makeFinishRequest(sessionId: String): TranslateRequest {
        Log.d(TAG, "makeFinishRequest: sessionId=$sessionId")
        val requestMeta = RequestMeta.newBuilder()
            .setSessionID(sessionId)
            .build()

        return TranslateRequest.newBuilder()
            .setRequestMeta(requestMeta)
            .setEvent(Type.FinishSession)
            .setUser(User.newBuilder().setUid("ast_android_client").setDid("ast_android_client").build())
            .setSourceAudio(Audio.newBuilder().build())
            .build()
    }

}
