package com.peltelin.aliyun_speech.internal

import android.content.Context
import android.util.Base64
import android.util.Log
import com.peltelin.native_system_audio.NetworkStateMonitor
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper class for Aliyun Bailian E2E Realtime Speech Translation (OpenAI Realtime style).
 *
 * Connects to: wss://dashscope.aliyuncs.com/api-ws/v1/realtime?model=qwen3-livetranslate-flash-realtime
 */
class AliyunBailianE2EHelper(private val context: Context) {

    val TAG = "ThirdParty"
    /**
     * The monitor is released and registered again on every `initialize`. Its availability
     * callback is the only trigger for `scheduleReconnectAfterNetworkRestore`.
     */
    private val networkMonitor = NetworkStateMonitor(context)

    /**
     * `apiKey` is sent as a Bearer token. `appId` is appended as the `model` query parameter when
     * `wsUrl` has no query, and it also picks the default preset voice. `sourceLanguage` and
     * `targetLanguage` go into `session.update`.
     */
    data class Config(
        val wsUrl: String = "wss://dashscope.aliyuncs.com/api-ws/v1/realtime",
        val apiKey: String = "",
        val appId: String = "qwen3-livetranslate-flash-realtime",
        val sampleRate: Int = 16000,
        val sourceLanguage: String = "zh",
        val targetLanguage: String = "en",
        val voice: String = "",
        val enableVoiceClone: Boolean = true,
        val voiceCloneFrequency: String = "once",
        val enableAudioSynthesis: Boolean = true
    )

    /**
     * For the partial and final text and audio callbacks, the `sessionId` argument carries the
     * per-utterance id from `currentUtteranceId`. `onSessionStarted`, `onSessionFinished` and
     * `onSessionError` receive the connection's `sessionId`.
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

    /**
     * This is replaced on every `initialize`. It is read when connecting, when building
     * `session.update`, and on each audio delta.
     */
    private var conf = Config()
    var callback: Callback? = null
    /**
     * This is created only in `initialize`. `startContinuousConversation` returns false while it
     * is null, so `initialize` must be called first.
     */
    private var client: OkHttpClient? = null
    /**
     * This holds the current socket. Every listener callback except `onOpen` compares its socket
     * with this field and ignores the call when they differ. Clearing the field is therefore what
     * makes an old socket's callbacks stale.
     */
    var webSocket: WebSocket? = null
    /**
     * A new id is generated on every connect attempt, including automatic restarts and
     * network-restore reconnects.
     */
    var sessionId = ""
    /**
     * This is incremented once per connect attempt and captured by that attempt's listener. An
     * `onOpen` from an earlier attempt sees a newer value and closes its own socket.
     */
    val connectionGeneration = AtomicInteger(0)
    // Stable utterance id within a response
    private var currentUtteranceId: String? = null

    // Data buffers
    private val fullTextBuffer = StringBuilder()
    /**
     * This collects the resampled 16 kHz audio of the whole connection and is handed to
     * `onSessionFinished` on close. It is reset only when a new connection starts.
     */
    private val fullAudioBuffer = ByteArrayOutputStream()

    // Internal translation accumulation buffers
    private val recvTextBuffer = StringBuilder()
    private val recvText = mutableListOf<String>()
    /**
     * This holds the tail of fewer than 1280 bytes left between audio deltas. It is flushed on
     * `response.done`.
     */
    private var audioChunkBuffer = ByteArray(0)

    // Track current response
    private val utteranceSeq = AtomicLong(0)
    /**
     * Ids combine the current time with an increasing counter, so two utterances started in the
     * same millisecond still differ, for example "utt-<ms>-1" then "utt-<ms>-2".
     */
    private fun nextUtteranceId(): String = "utt-${System.currentTimeMillis()}-${utteranceSeq.incrementAndGet()}"

    // State tracking
    val isStarted = AtomicBoolean(false)
    /**
     * This allows at most one pending delayed restart. It is set by `restartSession` and cleared
     * in its coroutine's `finally`.
     */
    private val isRestarting = AtomicBoolean(false)
    /**
     * This blocks starts, restarts and reconnects from `dispose` until the next `initialize`.
     */
    private val isDisposed = AtomicBoolean(false)
    /**
     * This is true from a start request until `stopContinuousConversation`. Network-restore
     * reconnects happen only while it is set.
     */
    private val sessionRequested = AtomicBoolean(false)

    // Coroutine scope for background tasks
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Initialize the helper with Aliyun credentials and configuration.
     */
    fun initialize(config: Config, cb: Callback): Boolean {
        // The previous monitor registration is released before a new listener is registered below.
        networkMonitor.dispose()
        try {
            // Close errors are swallowed so that re-initialization always continues.
            webSocket?.close(1000, "reinitialize")
        } catch (_: Exception) {}
        webSocket = null
        // All flags are reset, so a helper that was disposed earlier becomes usable again.
        isStarted.set(false)
        isDisposed.set(false)
        isRestarting.set(false)
        sessionRequested.set(false)
        conf = config.copy(
            sourceLanguage = config.sourceLanguage,
            targetLanguage = config.targetLanguage
        )
        this.callback = cb
        Log.d(TAG, "initialize: wsUrl=${conf.wsUrl}, model=${conf.appId}, src=${conf.sourceLanguage}, tgt=${conf.targetLanguage}, voice=${conf.voice}, enableVoiceClone=${conf.enableVoiceClone}, voiceCloneFrequency=${conf.voiceCloneFrequency}")
        // A read timeout of 0 disables OkHttp's read timeout, so long silences between utterances
        // don't fail the socket. The 30-second ping still detects a dead connection.
        client = OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build()
        // Only network recovery acts here. A dropped socket itself is handled by the listener's
        // `onFailure` or `onClosed`.
        networkMonitor.initialize(object : NetworkStateMonitor.NetworkStateListener {
            override fun onNetworkAvailable() { scheduleReconnectAfterNetworkRestore() }
            override fun onNetworkLost() {}
        })
        return true
    }

    /**
     * Start DashScope-compatible streaming conversation.
     */
    fun startContinuousConversation(): Boolean {
        // `sessionRequested` is set before the `isStarted` check, so calling this on a live
        // session still marks a session as wanted.
        if (isDisposed.get()) return false
        if (client == null) return false
        sessionRequested.set(true)
        // `isStarted` turns true only in `onOpen`. A call made while a handshake is pending
        // therefore continues and opens a new connection, and the generation check makes the older
        // socket close itself when it opens.
        if (isStarted.get()) return true

        sessionId = "sess-${System.currentTimeMillis()}-${UUID.randomUUID()}"
        Log.d(TAG, "startContinuousConversation: sessionId=${sessionId}")
        // Per-connection buffers are cleared, so `onSessionFinished` reports only what this
        // connection received.
        recvTextBuffer.setLength(0)
        fullTextBuffer.setLength(0)
        fullAudioBuffer.reset()
        currentUtteranceId = null

        // Example: the default `wsUrl` has no "?", so it becomes
        // `.../realtime?model=qwen3-livetranslate-flash-realtime`. A URL that already has a query
        // is used unchanged.
        val url = if (conf.wsUrl.contains("?")) conf.wsUrl else "${conf.wsUrl}?model=${conf.appId}"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${conf.apiKey}")
            .build()
        // This listener's generation is captured here and compared in `onOpen`.
        val generation = connectionGeneration.incrementAndGet()

        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (generation != connectionGeneration.get()) {
                    try {
                        webSocket.close(1000, "stale-open")
                    } catch (_: Exception) {}
                    return
                }
                Log.d(TAG, "onOpen: code=${response.code}")
                // The socket is recorded when the connect starts, so a handshake failure reaches
                // `onFailure`; it is recorded again here before `session.update` is sent.
                this@AliyunBailianE2EHelper.webSocket = webSocket
                isStarted.set(true)
                // `session.update` is sent before `onSessionStarted`, so the configuration is on
                // the wire before the caller is told the session started.
                sendSessionUpdate(webSocket)
                this@AliyunBailianE2EHelper.callback?.onSessionStarted(sessionId)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Events from a socket that has been replaced or cleared are dropped, so they
                // cannot touch the current utterance state.
                if (webSocket != this@AliyunBailianE2EHelper.webSocket) {
                    Log.d(TAG, "onMessage: ignore stale websocket callback")
                    return
                }
                handleJsonMessage(text)
            }

            // The server is only expected to send JSON text, so binary frames are logged and
            // ignored.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                Log.d(TAG, "Received unexpected binary message: size=${bytes.size}")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket != this@AliyunBailianE2EHelper.webSocket) {
                    Log.d(TAG, "onFailure: ignore stale websocket callback")
                    return
                }
                val msg = t.message ?: "unknown"
                // Without an HTTP response, for example on a network error, the code reported is
                // -1.
                val code = response?.code ?: -1
                Log.d(TAG, "onFailure: $msg code=$code")
                this@AliyunBailianE2EHelper.callback?.onSessionError(sessionId, code, msg)
                markDisconnected(webSocket)
                // Authentication rejections (401/403) are reported but not retried, since
                // reconnecting with the same key would fail again. Every other failure, including
                // -1, schedules a restart.
                if (code == 401 || code == 403) {
                    return
                }
                restartSession()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket != this@AliyunBailianE2EHelper.webSocket) {
                    Log.d(TAG, "onClosed: ignore stale websocket callback")
                    return
                }
                Log.d(TAG, "onClosed: code=$code reason=$reason")
                markDisconnected(webSocket)
                // A normal close reports the accumulated translated text and audio and does not
                // restart.
                this@AliyunBailianE2EHelper.callback?.onSessionFinished(sessionId, fullTextBuffer.toString(), fullAudioBuffer.toByteArray())
            }
        }

        Log.d(TAG, "connecting to $url")
        // `newWebSocket` returns at once; the handshake continues in the background and reports
        // through the listener.
        webSocket = client!!.newWebSocket(request, listener)
        return true
    }

    fun restartSession() {
        if (isDisposed.get()) {
            return
        }
        // The compare-and-set lets only the first of concurrent failure or restart requests
        // proceed.
        if (!isRestarting.compareAndSet(false, true)) {
            Log.d(TAG, "restartSession: already restarting, skip duplicate request")
            return
        }
        Log.d(TAG, "restartSession: performing auto-restart...")
        try { webSocket?.close(1000, "restarting") } catch (_: Exception) {}
        // The field is cleared before the old socket's close completes, so its `onClosed` is
        // treated as stale and no `onSessionFinished` is sent for it.
        webSocket = null
        isStarted.set(false)
        scope.launch {
            try {
                delay(250)
                Log.d(TAG, "restartSession: delayed restart task running")
                // After the 250 ms pause, nothing is started if `dispose` ran or another path
                // already connected.
                if (!isDisposed.get() && !isStarted.get()) {
                    val ok = startContinuousConversation()
                    Log.d(TAG, "restartSession: startContinuousConversation result=$ok")
                }
            } catch (e: Exception) {
                Log.d(TAG, "restartSession: coroutine failed", e)
            } finally {
                // The flag is cleared even when the start throws, so later failures can still
                // restart.
                isRestarting.set(false)
            }
        }
    }

    private fun scheduleReconnectAfterNetworkRestore() {
        // Guard: Prevent reconnection after dispose
        if (isDisposed.get()) {
            return
        }

        scope.launch {
            // The 500 ms wait lets the network settle. The state is then checked again, because a
            // restart or user stop may have happened meanwhile.
            delay(500)
            if (isDisposed.get() || isStarted.get() || !sessionRequested.get()) {
                return@launch
            }

            // Verify network is actually available before reconnecting
            if (!networkMonitor.checkNetworkStatus()) {
                return@launch
            }

            // Evict idle pooled connections
            client?.connectionPool?.evictAll()

            // Guard: Skip if restart already in progress
            if (isRestarting.get()) {
                Log.d(TAG, "scheduleReconnectAfterNetworkRestore: restart in progress, skip")
                return@launch
            }

            Log.d(TAG, "scheduleReconnectAfterNetworkRestore: network back, starting session")
            startContinuousConversation()
        }
    }

    /**
     * The field is cleared only when `ws` is still current, so a late callback from a replaced
     * socket cannot disconnect the newer one.
     */
    fun markDisconnected(ws: WebSocket) {
        if (webSocket == ws) {
            webSocket = null
            isStarted.set(false)
        }
    }

    /**
     * Example: target "yue" gives "Kiki". Otherwise the default `appId`
     * "qwen3-livetranslate-flash-realtime" contains neither "3.5" nor "3-5", so the voice is
     * "Cherry"; a model name containing "3.5" gives "Tina".
     */
    private fun defaultPresetVoice(): String {
        if (conf.targetLanguage == "yue") return "Kiki"
        val model = conf.appId.lowercase()
        return if (model.contains("3.5") || model.contains("3-5")) "Tina" else "Cherry"
    }

    /**
     * With cloning off, the configured voice wins, else the preset. With cloning on, "once" and
     * "always" (any case) use "default", and "never" uses the configured voice even when it is
     * empty. Any other value falls back to "default".
     */
    private fun resolveSessionVoice(): String {
        if (!conf.enableVoiceClone) {
            return if (conf.voice.isNotEmpty()) conf.voice else defaultPresetVoice()
        }
        return when (conf.voiceCloneFrequency.lowercase()) {
            "once", "always" -> "default"
            "never" -> {
                if (conf.voice.isNotEmpty()) conf.voice else {
                    Log.w(TAG, "enableVoiceClone with frequency=never requires a cloned voice ID")
                    conf.voice
                }
            }
            else -> {
                Log.w(TAG, "Unknown voiceCloneFrequency=${conf.voiceCloneFrequency}, fallback to default")
                "default"
            }
        }
    }

    /**
     * session.update for Aliyun E2E / OpenAI Realtime.
     */
    fun sendSessionUpdate(ws: WebSocket) {
        // Send errors are only logged, so `onOpen` still goes on to call `onSessionStarted`.
        try {
            val event = JSONObject()
            event.put("type", "session.update")

            val sessionConfig = JSONObject()

            // Source transcription
            val transcription = JSONObject()
            transcription.put("model", "qwen3.5-livetranslate-flash-realtime")
            transcription.put("language", conf.sourceLanguage)
            sessionConfig.put("input_audio_transcription", transcription)

            // Translation
            val translation = JSONObject()
            translation.put("language", conf.targetLanguage)
            sessionConfig.put("translation", translation)

            // Input audio format
            sessionConfig.put("input_audio_format", "pcm16")

            // With synthesis on, the server is asked for text and 24 kHz audio, plus clone options
            // when cloning is enabled. Otherwise only text is requested and no audio deltas are
            // expected.
            if (conf.enableAudioSynthesis) {
                sessionConfig.put("voice", resolveSessionVoice())
                if (conf.enableVoiceClone) {
                    sessionConfig.put("enable_voice_clone", true)
                    val cloneOptions = JSONObject()
                    cloneOptions.put("frequency", conf.voiceCloneFrequency.lowercase())
                    sessionConfig.put("voice_clone_options", cloneOptions)
                }
                sessionConfig.put("output_audio_format", "pcm24")
                val modalities = JSONArray()
                modalities.put("text")
                modalities.put("audio")
                sessionConfig.put("modalities", modalities)
            } else {
                val modalities = JSONArray()
                modalities.put("text")
                sessionConfig.put("modalities", modalities)
            }

            event.put("session", sessionConfig)
            ws.send(event.toString())
            Log.d(TAG, "Sent session.update: $event")
        } catch (e: Exception) {
            Log.d(TAG, "Error sending session.update", e)
        }
    }

    /**
     * This uses linear interpolation at three input samples per two output samples. Example: 6
     * input samples (12 bytes) give 4 outputs at positions 0, 1.5, 3 and 4.5, so output 1 is the
     * mean of inputs 1 and 2. An odd trailing byte is dropped by `size / 2`.
     */
    private fun resample24kTo16k(input: ByteArray): ByteArray {
        val inputShorts = ShortArray(input.size / 2)
        ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(inputShorts)
        
        // 24k -> 16k ratio is 1.5
        val outputSize = (inputShorts.size * 2) / 3
        val outputShorts = ShortArray(outputSize)
        for (i in 0 until outputSize) {
            val inputPos = (i * 1.5).toFloat()
            val left = inputPos.toInt()
            val frac = inputPos - left
            if (left + 1 < inputShorts.size) {
                // The weights sum to 1, so the result stays within the 16-bit range. `toInt`
                // truncates toward zero.
                outputShorts[i] = (inputShorts[left] * (1 - frac) + inputShorts[left + 1] * frac).toInt().toShort()
            } else if (left < inputShorts.size) {
                // Use left even if frac > 0 at the end
                outputShorts[i] = inputShorts[left]
            }
        }
        
        val outputBytes = ByteArray(outputShorts.size * 2)
        ByteBuffer.wrap(outputBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(outputShorts)
        return outputBytes
    }

    /**
     * Events are dispatched by `type`, and unknown types are ignored. Malformed JSON or any other
     * exception is logged and the event is dropped, so the connection is unaffected.
     */
    fun handleJsonMessage(text: String) {
        try {
            val json = JSONObject(text)
            val type = json.optString("type") ?: return

            when (type) {
                "session.created" -> Log.d(TAG, "Session created")
                "session.updated" -> Log.d(TAG, "Session updated")

                "error" -> {
                    val err = json.optJSONObject("error")
                    val msg = err?.optString("message") ?: "Unknown error"
                    val code = err?.optString("code") ?: ""
                    Log.d(TAG, "Error from server: $code - $msg")
                    // Server errors are always reported with code 1012, whatever the server's own
                    // code. The socket stays open and no restart happens.
                    callback?.onSessionError(sessionId, 1012, msg)
                }

                // 1. Real-time partial source text
                "conversation.item.input_audio_transcription.text" -> {
                    val partialText = json.optString("text", "")
                    if (partialText.isNotEmpty()) {
                        // The utterance id is created lazily by whichever event of a turn comes
                        // first. It is shared by source text, translated text and audio until
                        // `response.done` clears it.
                        val utteranceId = currentUtteranceId ?: nextUtteranceId().also { currentUtteranceId = it }
                        Log.d(TAG, "onPartialSourceText: $partialText")
                        callback?.onPartialSourceText(utteranceId, partialText)
                    }
                }

                // 2. Final source text
                "conversation.item.input_audio_transcription.completed" -> {
                    var finalSourceText = ""
                    val item = json.optJSONObject("item")
                    val content = item?.optJSONArray("content")
                    // The transcript of the first content element typed `input_audio` is used. An
                    // empty result produces no callback.
                    if (content != null && content.length() > 0) {
                        for (i in 0 until content.length()) {
                            val contentItem = content.optJSONObject(i)
                            if (contentItem?.optString("type") == "input_audio") {
                                finalSourceText = contentItem.optString("transcript", "")
                                break
                            }
                        }
                    }
                    // Fallback to root transcript if item path is different
                    if (finalSourceText.isEmpty()) {
                        finalSourceText = json.optString("transcript", "")
                    }
                    
                    if (finalSourceText.isNotEmpty()) {
                        val utteranceId = currentUtteranceId ?: nextUtteranceId().also { currentUtteranceId = it }
                        Log.d(TAG, "utteranceId: $utteranceId, onFinalSourceText: $finalSourceText")
                        callback?.onFinalSourceText(utteranceId, finalSourceText)
                    }
                }

                "response.audio_transcript.delta" -> {
                    val delta = json.optString("delta", "")
                    if (delta.isNotEmpty()) {
                        val utteranceId = currentUtteranceId ?: nextUtteranceId().also { currentUtteranceId = it }
                        // The deltas are kept so that `response.audio_transcript.done` can fall
                        // back to them when it carries no transcript.
                        recvTextBuffer.append(delta)
                        Log.d(TAG, "onPartialText: $delta")
                        callback?.onPartialText(utteranceId, delta)
                    }
                }

                "response.audio.delta" -> {
                    // Returning here ends only the handling of this event.
                    if (!conf.enableAudioSynthesis) {
                        return
                    }
                    val audioBase64 = json.optString("delta", "")
                    if (audioBase64.isNotEmpty()) {
                        try {
                            val audioData = Base64.decode(audioBase64, Base64.DEFAULT)
                            if (audioData.isEmpty()) return
                            
                            // Server audio is 24 kHz (pcm24); resample to 16 kHz
                            // before buffering and delivering it.
                            val resampled = resample24kTo16k(audioData)
                            
                            try {
                                // A buffer write failure is ignored so that live delivery below
                                // still happens.
                                fullAudioBuffer.write(resampled)
                            } catch (e: Exception) {}
                            
                            Log.d(TAG, "onPartialAudio: rawSize=${audioData.size} resampledSize=${resampled.size}")
                            processAudioChunk(resampled)
                        } catch (e: Exception) {
                            Log.d(TAG, "Base64 decode error", e)
                        }
                    }
                }

                "response.audio_transcript.done" -> {
                    // The server transcript is preferred, with the accumulated deltas as a
                    // fallback. Turns are joined with a space in `fullTextBuffer`, so "Hello" and
                    // then "World" become "Hello World".
                    var text = json.optString("transcript", "")
                    if (text.isEmpty()) {
                        text = recvTextBuffer.toString()
                    }
                    val utteranceId = currentUtteranceId ?: nextUtteranceId().also { currentUtteranceId = it }
                    Log.d(TAG, "utteranceId: $utteranceId, onFinalTranslatedText: $text")
                    callback?.onFinalTranslatedText(utteranceId, text)
                    if (fullTextBuffer.isNotEmpty()) {
                        fullTextBuffer.append(" ")
                    }
                    fullTextBuffer.append(text)
                    recvTextBuffer.setLength(0)
                }

                "response.done" -> {
                    Log.d(TAG, "Response done")
                    // The sub-chunk remainder is flushed here so that a response's last audio is
                    // delivered before the next turn starts.
                    if (audioChunkBuffer.isNotEmpty()) {
                        val utteranceId = currentUtteranceId ?: nextUtteranceId().also { currentUtteranceId = it }
                        callback?.onPartialAudio(utteranceId, audioChunkBuffer)
                        audioChunkBuffer = ByteArray(0)
                    }
                    // Reset current utterance for next turn
                    currentUtteranceId = null
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "handleJsonMessage error: ${e.message}")
        }
    }

    /**
     * At 16-bit samples, 1280 bytes is 640 samples, which is 40 ms at the 16 kHz produced by
     * `resample24kTo16k`.
     */
    private fun processAudioChunk(data: ByteArray, chunkSize: Int = 1280) {
        if (data.isNotEmpty()) {
            // Each append allocates a new array holding the old tail plus the new data.
            audioChunkBuffer += data
        }
        // Only whole multiples of `chunkSize` are delivered. The rest waits for the next delta or `response.done`.
        // For example, a buffer of 3000 bytes delivers 2560 bytes and keeps 440.
        val multiple = (audioChunkBuffer.size / chunkSize) * chunkSize
        if (multiple > 0) {
            val chunkToSend = audioChunkBuffer.copyOfRange(0, multiple)
            val utteranceId = currentUtteranceId ?: nextUtteranceId().also { currentUtteranceId = it }
            callback?.onPartialAudio(utteranceId, chunkToSend)
            audioChunkBuffer = audioChunkBuffer.copyOfRange(multiple, audioChunkBuffer.size)
        }
    }

    /**
     * Push raw PCM audio data to the stream as an input_audio_buffer.append event.
     */
    fun pushAudioData(data: ByteArray): Boolean {
        // Audio is sent only while a socket exists and `onOpen` has run. During a handshake or
        // restart this returns false and the data is not queued.
        val ws = webSocket ?: return false
        if (!isStarted.get()) return false
        try {
            // Okio's `base64()` produces standard Base64 with no line breaks.
            val base64Audio = data.toByteString().base64()
            val msg = JSONObject().apply {
                put("type", "input_audio_buffer.append")
                put("audio", base64Audio)
            }
            ws.send(msg.toString())
            return true
        } catch (e: Exception) {
            Log.d(TAG, "pushAudioData error", e)
            return false
        }
    }

    fun stopContinuousConversation(): Boolean {
        // Clearing the request first stops network-restore reconnects. The socket stays current
        // until its `onClosed`, which then reports `onSessionFinished`. The call returns true even
        // when no socket exists.
        sessionRequested.set(false)
        webSocket?.close(1000, "User stopped")
        return true
    }

    fun dispose() {
        // The flag is set first so that delayed restart and reconnect tasks already running see it
        // and do nothing.
        isDisposed.set(true)
        networkMonitor.dispose()
        try { webSocket?.close(1000, "dispose") } catch (_: Exception) {}
        // Clearing the field makes the `onClosed` from this close count as stale, so no
        // `onSessionFinished` follows `dispose`.
        webSocket = null
        isStarted.set(false)
        // Pending coroutines are cancelled; the scope stays usable for a later `initialize`.
        scope.coroutineContext.cancelChildren()
    }
}
