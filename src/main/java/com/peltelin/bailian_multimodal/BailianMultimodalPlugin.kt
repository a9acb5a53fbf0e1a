/*
 * Connects Flutter's Dart side to the native session and music layer. onMethodCall routes each
 * method name to BailianNativeBridge and answers through MethodChannel.Result, while session
 * callbacks arrive through the Listener overrides and are forwarded to the EventChannel sink as
 * Map payloads. onAttachedToEngine must run first: it captures the application context, creates
 * both channels and registers this object as the bridge's UI listener, and onDetachedFromEngine
 * reverses those steps. startSession needs an earlier successful configure. Music play and URL
 * calls each run on a new thread and post their reply back to the main looper, which also delivers
 * every event.
 */
package com.peltelin.bailian_multimodal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter 插件主入口。
 *
 * 负责把 Dart 层的 MethodChannel / EventChannel 与底层的
 * [BailianSessionManager] / [BailianNativeBridge] 串起来。
 *
 * MethodChannel（Dart → Native）：
 *  - `configure`（参数：apiKey / workspaceId / appId / url，可选：voice / upstreamSampleRate / downstreamFormat / downstreamSampleRate）
 *  - `startSession`（可选：userId / useBleAudio / greeting / promptParams）
 *  - `stopSession`
 *  - `sendText`（参数：text）
 *  - `interrupt`
 *  - `dispose`
 *  - `isSessionRunning`
 *
 * EventChannel（Native → Dart，Map payload）：
 *  - state：    { type: 'state', state: String }
 *  - userText： { type: 'userText', text: String, final: bool, id: Long }
 *  - aiText：   { type: 'aiText', text: String, final: bool, id: Long }
 *  - soundLevel：{ type: 'soundLevel', level: Double, source: String }
 *  - error：    { type: 'error', code: String, message: String }
 *  - musicPlaylist：{ type: 'musicPlaylist', tracksJson: String, id: Long }
 *  - musicIndex：{ type: 'musicIndex', index: Int }
 */
class BailianMultimodalPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    BailianSessionManager.Listener {

    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var context: Context
    /**
     * Replies and events are posted through this main-looper handler, because Flutter expects
     * channel traffic on the platform thread and the worker threads below would otherwise answer
     * from the wrong thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var eventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        eventChannel.setStreamHandler(this)
        // From here on, session callbacks reach the Listener overrides below and flow out as
        // events.
        BailianNativeBridge.setUiListener(this)
        Log.d(TAG, "BailianMultimodal plugin attached")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The UI listener is cleared before the channels are torn down, so the bridge stops
        // pushing events toward an engine that is going away.
        BailianNativeBridge.setUiListener(null)
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
    }

    /**
     * Branches that call the bridge synchronously answer true after the call returns, without
     * checking its outcome. The music branches answer later from a worker thread. Names not listed
     * fall through to notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "configure" -> handleConfigure(call, result)
            "startSession" -> handleStartSession(call, result)
            "stopSession" -> {
                BailianNativeBridge.stop()
                result.success(true)
            }
            "sendText" -> {
                // A missing text argument is forwarded as an empty string, not rejected.
                val text = call.argument<String>("text") ?: ""
                BailianNativeBridge.sendText(text)
                result.success(true)
            }
            "interrupt" -> {
                BailianNativeBridge.interrupt()
                result.success(true)
            }
            "dispose" -> {
                BailianNativeBridge.dispose()
                result.success(true)
            }
            "isSessionRunning" -> result.success(BailianNativeBridge.isSessionRunning())
            "setGreeting" -> {
                // An absent greeting stays null after the safe trim and is passed to the bridge as
                // null.
                val g = call.argument<String?>("greeting")?.trim()
                BailianNativeBridge.setGreeting(context, g)
                result.success(true)
            }
            "setGreetingPool" -> {
                @Suppress("UNCHECKED_CAST")
                val pool = call.argument<List<String>>("pool") ?: emptyList()
                BailianNativeBridge.setGreetingPool(context, pool)
                result.success(true)
            }
            "clearConfig" -> {
                BailianNativeBridge.clearPersistedConfig(context)
                result.success(true)
            }
            "ensureBleCallback" -> {
                // A thrown exception is reported as success(false), not as a channel error, so
                // Dart always receives a boolean here.
                runCatching {
                    BailianNativeBridge.ensureBleCallback(context)
                }.onSuccess {
                    result.success(true)
                }.onFailure {
                    Log.d(TAG, "ensureBleCallback failed: ${it.message}")
                    result.success(false)
                }
            }
            "setMusicSearchConfig" -> {
                val serverUrl = call.argument<String?>("serverUrl")?.trim()
                val token = call.argument<String?>("token")?.trim()
                BailianNativeBridge.setMusicSearchConfig(context, serverUrl, token)
                result.success(true)
            }
            "clearChatHistory" -> {
                // Without a sessionId the call falls back to "default", the same key
                // loadChatHistory uses, so the two calls act on the same history.
                val sessionId = call.argument<String?>("sessionId") ?: "default"
                BailianNativeBridge.clearChatHistory(context, sessionId)
                result.success(true)
            }
            "playMusicById" -> {
                // Dart integers can arrive as Int or Long depending on their size, and callers may
                // also send strings. Every shape becomes a Long. For example, "42" becomes 42,
                // while "abc", null or any other type becomes 0, which the check below rejects.
                val id = when (val raw = call.argument<Any?>("id")) {
                    is Int -> raw.toLong()
                    is Long -> raw
                    is Number -> raw.toLong()
                    is String -> raw.toLongOrNull() ?: 0L
                    else -> 0L
                }
                val name = call.argument<String?>("name").orEmpty()
                val singer = call.argument<String?>("singer").orEmpty()
                // Zero doubles as the marker for a bad or missing id, so only positive ids go on
                // to playback.
                if (id <= 0L) {
                    result.error("INVALID_ARGUMENTS", "id 非法", null)
                    return
                }
                // Each request gets its own named thread. The result is posted back to the main
                // looper, so the reply is sent from the platform thread.
                Thread({
                    val ok = BailianNativeBridge.playMusicById(context, id, name, singer)
                    mainHandler.post { result.success(ok) }
                }, "bailian-music-play").start()
            }
            "playMusicFromList" -> {
                // 传入完整播放列表 JSON，从指定 index 开始播放。
                val tracksJson = call.argument<String?>("tracksJson")
                // A missing index starts playback at 0. It is not range-checked here, unlike in
                // playMusicAtIndex.
                val index = call.argument<Int?>("index") ?: 0
                if (tracksJson.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENTS", "tracksJson 非法", null)
                    return
                }
                Thread({
                    val ok = BailianNativeBridge.playMusicFromList(context, tracksJson, index)
                    mainHandler.post { result.success(ok) }
                }, "bailian-music-from-list").start()
            }
            "fetchMusicUrl" -> {
                // Uses the same id conversion as playMusicById: unparsable or absent values become
                // 0 and are rejected.
                val id = when (val raw = call.argument<Any?>("id")) {
                    is Int -> raw.toLong()
                    is Long -> raw
                    is Number -> raw.toLong()
                    is String -> raw.toLongOrNull() ?: 0L
                    else -> 0L
                }
                if (id <= 0L) {
                    result.error("INVALID_ARGUMENTS", "id 非法", null)
                    return
                }
                Thread({
                    val playUrl = BailianNativeBridge.fetchMusicUrl(context, id)
                    // Whatever fetchMusicUrl returns, including null, is passed to Dart unchanged.
                    mainHandler.post { result.success(playUrl) }
                }, "music-url-fetch").start()
            }
            "playMusicAtIndex" -> {
                // Defaulting to -1 lets a missing index fail the same negative check as an
                // explicit negative value.
                val index = call.argument<Int?>("index") ?: -1
                if (index < 0) {
                    result.error("INVALID_ARGUMENTS", "index 非法", null)
                    return
                }
                Thread({
                    val ok = BailianNativeBridge.playMusicAtIndex(context, index)
                    mainHandler.post { result.success(ok) }
                }, "bailian-music-at")
                .start()
            }
            "startForegroundService" -> {
                // 由 Dart 层主动调用以拉起前台服务。
                runCatching {
                    // A failure to start the service is logged and reported as false, matching
                    // ensureBleCallback.
                    BailianMediaService.start(context)
                }.onSuccess {
                    Log.d(TAG, "BailianMediaService 启动请求已发出")
                    result.success(true)
                }.onFailure {
                    Log.d(TAG, "BailianMediaService 启动失败: ${it.message}")
                    result.success(false)
                }
            }
            "loadChatHistory" -> {
                val sessionId = call.argument<String?>("sessionId") ?: "default"
                // Defaults are a page of 200 messages from offset 0. Unlike the music calls, this
                // load runs on the calling thread before replying.
                val limit = call.argument<Int?>("limit") ?: 200
                val offset = call.argument<Int?>("offset") ?: 0
                val msgs = BailianNativeBridge.loadChatHistory(context, sessionId, limit, offset)
                result.success(msgs)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The four required strings are trimmed, and if any is empty after trimming the call fails
     * with INVALID_CONFIG and nothing is stored. Optional fields are not trimmed and fall back to
     * the voice shown, 16000 upstream, "pcm" and 48000 downstream.
     */
    private fun handleConfigure(call: MethodCall, result: MethodChannel.Result) {
        val apiKey = call.argument<String?>("apiKey")?.trim().orEmpty()
        val workspaceId = call.argument<String?>("workspaceId")?.trim().orEmpty()
        val appId = call.argument<String?>("appId")?.trim().orEmpty()
        val url = call.argument<String?>("url")?.trim().orEmpty()
        if (apiKey.isEmpty() || workspaceId.isEmpty() || appId.isEmpty() || url.isEmpty()) {
            result.error("INVALID_CONFIG", "apiKey/workspaceId/appId/url must not be empty", null)
            return
        }
        val config = BailianSessionManager.Config(
            apiKey = apiKey,
            workspaceId = workspaceId,
            appId = appId,
            url = url,
            voice = call.argument<String>("voice") ?: "longxiaochun_v2",
            upstreamSampleRate = call.argument<Int>("upstreamSampleRate")
                ?: 16000,
            downstreamFormat = call.argument<String>("downstreamFormat")
                ?: "pcm",
            downstreamSampleRate = call.argument<Int>("downstreamSampleRate")
                ?: 48000
        )
        BailianNativeBridge.configure(context, config)
        Log.d(TAG, "Configured: workspace=$workspaceId appId=$appId voice=${config.voice}")
        result.success(true)
    }

    private fun handleStartSession(call: MethodCall, result: MethodChannel.Result) {
        // The bridge holds the config stored by handleConfigure, so a null here means configure
        // has not succeeded yet.
        val config = BailianNativeBridge.currentConfig()
        if (config == null) {
            result.error("NOT_CONFIGURED", "configure() must be called before startSession()", null)
            return
        }
        val useBle = call.argument<Boolean>("useBleAudio") ?: false
        val userId = call.argument<String?>("userId")?.trim()
        val greeting = call.argument<String?>("greeting")?.trim()
        @Suppress("UNCHECKED_CAST")
        val promptParams = call.argument<Map<String, Any?>?>("promptParams")
        // Any Throwable from start becomes START_FAILED carrying its message, or its toString when
        // the message is null, so the Dart future does not hang.
        try {
            val started = BailianNativeBridge.start(context, useBle, userId, greeting, promptParams)
            result.success(started)
        } catch (t: Throwable) {
            Log.d(TAG, "startSession failed", t)
            result.error("START_FAILED", t.message ?: t.toString(), null)
        }
    }

    /**
     * Only one sink is kept. A new listen replaces the previous one.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    // ===== BailianSessionManager.Listener → EventChannel =====

    override fun onState(state: String) {
        postEvent(mapOf("type" to "state", "state" to state))
    }

    override fun onUserText(text: String, isFinal: Boolean, id: Long) {
        postEvent(mapOf("type" to "userText", "text" to text, "final" to isFinal, "id" to id))
    }

    override fun onAiText(text: String, isFinal: Boolean, id: Long) {
        postEvent(mapOf("type" to "aiText", "text" to text, "final" to isFinal, "id" to id))
    }

    override fun onSoundLevel(level: Float, source: String) {
        // The Float level is widened to Double before it is placed in the payload.
        postEvent(mapOf("type" to "soundLevel", "level" to level.toDouble(), "source" to source))
    }

    override fun onError(code: String, message: String) {
        postEvent(mapOf("type" to "error", "code" to code, "message" to message))
    }

    override fun onMusicPlaylist(tracksJson: String, id: Long) {
        postEvent(mapOf("type" to "musicPlaylist", "tracksJson" to tracksJson, "id" to id))
    }

    override fun onMusicIndexChanged(index: Int) {
        postEvent(mapOf("type" to "musicIndex", "index" to index))
    }

    private fun postEvent(payload: Map<String, Any?>) {
        // The sink is read when the runnable runs, not when the event is posted. Events already
        // queued when onCancel runs are therefore dropped, and a failing sink call is logged
        // instead of thrown.
        mainHandler.post {
            runCatching { eventSink?.success(payload) }
                .onFailure { Log.d(TAG, "postEvent failed: ${it.message}") }
        }
    }

    companion object {
        private const val TAG = "BailianMultimodalPlugin"
        private const val METHOD_CHANNEL = "com.peltelin.bailian_multimodal"
        /**
         * Resolves to the method channel name plus "/events". The Dart side must open channels
         * with exactly these two names.
         */
        private const val EVENT_CHANNEL = "$METHOD_CHANNEL/events"
    }
}
