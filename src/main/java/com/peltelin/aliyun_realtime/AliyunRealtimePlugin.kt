/*
 * Bridges a Flutter app to a realtime voice session run by AliyunOmniRealtimeHelper. Method calls
 * from this plugin's own channel and from the shared provider registry configure, connect and feed
 * the helper, and the helper's events go back through the shared event bridge and this plugin's
 * event channel. Microphone audio reaches the helper from VoiceCommMicCapture on the phone, or
 * from device ingress PCM after a wakeup signal, and bleRealtimeIngressActive decides which source
 * is used. When the bridge has no active sink, assistant audio is played natively and transcripts
 * are persisted. Assistant playback, disconnect, dispose and wakeup reconnect all run on one
 * single-thread executor in submission order, and results from that thread are posted back to the
 * main looper.
 */
package com.peltelin.aliyun_realtime

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.peltelin.aliyun_realtime.internal.AliyunOmniRealtimeHelper
import com.peltelin.aliyun_realtime.internal.AliyunRealtimeInitSnapshotStore
import com.peltelin.aliyun_realtime.internal.HeadlessAliyunChatPersistence
import com.peltelin.native_audio_bridge.RealtimeProviderAudioIngressHandler
import com.peltelin.native_audio_bridge.RealtimeProviderAudioIngressRegistry
import com.peltelin.native_audio_bridge.RealtimeProviderEventBridge
import com.peltelin.native_audio_bridge.RealtimeProviderMethodHandler
import com.peltelin.native_audio_bridge.RealtimeProviderMethodRegistry
import com.peltelin.native_audio_bridge.RealtimeProviderWakeupHandler
import com.peltelin.native_audio_bridge.RealtimeProviderWakeupRegistry
import com.peltelin.native_system_audio.AudioRouteController
import com.peltelin.native_system_audio.PcmStreamPlayer
import com.peltelin.native_system_audio.VoiceCommMicCapture
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class AliyunRealtimePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * These lateinit fields are set in onAttachedToEngine. Reading them earlier throws, and that
     * includes the lazy capture below and every method call handler.
     */
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var appContext: Context
    /**
     * Set by this plugin's stream handler on listen and cleared on cancel. Events posted while it
     * is null are not delivered on this channel.
     */
    private var eventSink: EventChannel.EventSink? = null
    private val helper = AliyunOmniRealtimeHelper()
    /**
     * Lazy because appContext is only known after attach. The first start or stop creates the
     * capture, so neither may happen before onAttachedToEngine.
     */
    private val voiceCommCapture by lazy { VoiceCommMicCapture(appContext) }
    /**
     * Shared by the headless path and the Flutter-driven playback methods. Every call on it is
     * made inside an assistantPcmExecutor task.
     */
    private val assistantPcmOut = PcmStreamPlayer()
    /** 助手 PCM 播放与会话收尾统一在此单线程上串行执行 */
    private val assistantPcmExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "aliyun-realtime-assistant-pcm").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every helper event enters emitToFlutter through this emitter. The same instance is passed to
     * each initialize call, both from Flutter and from a wakeup reconnect.
     */
    private val realtimeEmitter = AliyunOmniRealtimeHelper.Emitter { event -> emitToFlutter(event) }

    private val tag = "AliyunRealtimePlugin"
    /**
     * Key under which the three registries hold this plugin's handlers and under which events go
     * to the shared bridge. onDetachedFromEngine unregisters with the same key.
     */
    private val providerId = "aliyun"
    /** 无 Flutter 监听时，助手 PCM 是否已由原生播放器启动。 */
    private var headlessNativeAssistantPcmStarted = false
    /**
     * Written on the main thread by initialize and on the executor by a wakeup reconnect, and read
     * from event callbacks. It stays null until initialize runs or a wakeup loads the stored
     * snapshot.
     */
    @Volatile
    private var lastConfig: AliyunOmniRealtimeHelper.Config? = null
    /** BLE 唤醒后使用设备上行 PCM16，不使用手机 VoiceCommMicCapture。 */
    @Volatile
    private var bleRealtimeIngressActive = false
    /**
     * The same onMethodCall is registered on this plugin's method channel and in the shared
     * provider registry, so calls arriving either way take one path.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        helper.setAppContext(appContext)

        methodChannel = MethodChannel(binding.binaryMessenger, "aliyun_realtime/methods")
        eventChannel = EventChannel(binding.binaryMessenger, "aliyun_realtime/events")

        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            }
        )
        RealtimeProviderMethodRegistry.register(providerId, object : RealtimeProviderMethodHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                this@AliyunRealtimePlugin.onMethodCall(call, result)
            }
        })
        RealtimeProviderAudioIngressRegistry.register(providerId, object : RealtimeProviderAudioIngressHandler {
            override fun onAudioIngress(data: ByteArray, channel: Int) {
                onDeviceRealtimeIngress(data, channel)
            }
        })
        RealtimeProviderWakeupRegistry.register(providerId, object : RealtimeProviderWakeupHandler {
            override fun onWakeupSignal() {
                onBleWakeupFromDevice()
            }
        })
    }

    /**
     * Each event takes up to three routes: the headless handler when the shared bridge has no
     * active sink, the bridge itself, and this plugin's sink on the main thread. The headless
     * branch does not stop the other two routes.
     */
    private fun emitToFlutter(event: Map<String, Any?>) {
        if (!RealtimeProviderEventBridge.hasActiveSink()) {
            handleHeadlessRealtimeEmission(event)
        }
        RealtimeProviderEventBridge.emit(providerId, event)
        mainHandler.post {
            eventSink?.success(event)
        }
    }

    /**
     * 事件桥无活动 sink 时，由原生播放助手 PCM，并持久化助手文本与用户转写。
     */
    private fun handleHeadlessRealtimeEmission(event: Map<String, Any?>) {
        // Events without a string type are ignored. Persistence uses the provider name from
        // lastConfig, or the same default that configFromRealtimeInitArgs uses.
        val type = event["type"] as? String ?: return
        val clientBridge = lastConfig?.clientBridgeProvider ?: "aliyun"
        when (type) {
            "response_created" -> {
                // Each new response first stops playback left over from the previous one. Queuing
                // the stop on the executor keeps it ahead of the deltas queued after it.
                assistantPcmExecutor.execute {
                    headlessNativeAssistantPcmStarted = false
                    assistantPcmOut.stop()
                }
            }
            "assistant_audio_delta" -> {
                // Deltas are dropped when there is no config or when responses are configured
                // without audio.
                val cfg = lastConfig ?: return
                if (!cfg.commitResponseIncludesAudio) return
                val b64 = event["delta"] as? String ?: return
                if (b64.isEmpty()) return
                val fmt = lastConfig?.outputAudioFormat ?: "pcm16"
                // Only format names containing "16" or "24" are played here, as 16-bit PCM. For
                // example "pcm16" and "pcm24" pass and other formats are skipped.
                if (!fmt.contains("16", ignoreCase = true) && !fmt.contains("24", ignoreCase = true)) return
                assistantPcmExecutor.execute {
                    // The player is opened lazily on the first delta at a fixed 24000 Hz, mono,
                    // 16-bit, whatever the format string says. If start returns false, the flag
                    // stays false and the next delta tries to start again.
                    if (!headlessNativeAssistantPcmStarted) {
                        headlessNativeAssistantPcmStarted =
                            assistantPcmOut.start(appContext, 24000, 1, 16)
                    }
                    if (headlessNativeAssistantPcmStarted) {
                        try {
                            // A malformed base64 chunk is logged and skipped. Playback stays open
                            // for the following chunks.
                            val pcm = Base64.decode(b64, Base64.NO_WRAP)
                            if (pcm.isNotEmpty()) {
                                assistantPcmOut.append(appContext, pcm, 24000, 1, 16)
                            }
                        } catch (e: Exception) {
                            Log.d(tag, "headless assistant pcm decode: ${e.message}")
                        }
                    }
                }
            }
            "assistant_audio_done" -> {
                // Both audio_done and response_done stop the player. Whichever arrives first ends
                // playback, and the later one repeats the stop.
                assistantPcmExecutor.execute {
                    headlessNativeAssistantPcmStarted = false
                    assistantPcmOut.stop()
                }
            }
            "assistant_text_done" -> {
                // Text events are persisted directly on the emitting thread, not on the executor.
                val text = event["text"] as? String ?: return
                HeadlessAliyunChatPersistence.appendAssistantText(appContext, clientBridge, text)
            }
            "user_transcript_done" -> {
                val text = event["text"] as? String ?: return
                HeadlessAliyunChatPersistence.appendUserTranscript(appContext, clientBridge, text)
            }
            "response_done" -> {
                assistantPcmExecutor.execute {
                    headlessNativeAssistantPcmStarted = false
                    assistantPcmOut.stop()
                }
            }
            else -> Unit
        }
    }

    /** 从交错的双声道 PCM16 帧中取第二声道，得到单声道 PCM16。 */
    private fun stereoToUserMicMonoPcm16(data: ByteArray): ByteArray {
        // Each frame holds 4 bytes: two for the first channel, then two for the second. A 10-byte
        // input gives 2 whole frames and a 4-byte output made of bytes 2, 3, 6 and 7. A trailing
        // partial frame is dropped, and byte order within a sample is kept.
        val frames = data.size / 4
        val out = ByteArray(frames * 2)
        var oi = 0
        for (i in 0 until frames) {
            val p = i * 4
            out[oi++] = data[p + 2]
            out[oi++] = data[p + 3]
        }
        return out
    }

    private fun onDeviceRealtimeIngress(data: ByteArray, channelCount: Int) {
        // Device PCM is forwarded only after a wakeup sets the flag, and only until stop,
        // disconnect, dispose or detach clears it.
        if (!bleRealtimeIngressActive) return
        if (data.isEmpty()) return
        // Mono data goes to the helper unchanged, stereo is reduced to its second channel, and any
        // other channel count drops the chunk.
        val pcm16 = when (channelCount) {
            1 -> data
            2 -> stereoToUserMicMonoPcm16(data)
            else -> return
        }
        helper.appendPcm16(pcm16)
    }

    private fun applyMediaRouteAfterBleWakeup() {
        AudioRouteController.applyMediaRouteAfterBleWakeup(appContext)
    }

    private fun playBleWakeupChime() {
        try {
            // Volume 95 is on ToneGenerator's 0 to 100 scale. If creating the generator throws,
            // the failure is only logged and the wakeup goes on.
            val manager = ToneGenerator(AudioManager.STREAM_MUSIC, 95)
            manager.startTone(ToneGenerator.TONE_PROP_BEEP, 160)
            // Release is delayed by 200 ms so the 160 ms beep finishes before the generator is
            // freed.
            mainHandler.postDelayed({
                try {
                    manager.release()
                } catch (_: Exception) {
                    // 无害
                }
            }, 200)
        } catch (e: Exception) {
            Log.d(tag, "BLE wakeup chime: ${e.message}")
        }
    }

    private fun onBleWakeupFromDevice() {
        // The in-memory config takes priority. Otherwise the snapshot saved by
        // syncWakeConfigFromServer is loaded, so a wakeup can start a session before Flutter has
        // called initialize.
        val cfg = lastConfig
            ?: AliyunRealtimeInitSnapshotStore.load(appContext)
        if (cfg == null || cfg.apiKey.isBlank()) {
            Log.d(tag, "BLE wakeup: no config (await getAppConfig wake sync or snapshot missing)")
            return
        }
        // A loaded snapshot is kept as lastConfig, so headless playback and persistence can read
        // it.
        if (lastConfig == null) {
            lastConfig = cfg
        }
        // The phone mic is stopped before ingress is switched on, so only the device source feeds
        // the helper after a wakeup.
        voiceCommCapture.stop()
        applyMediaRouteAfterBleWakeup()
        playBleWakeupChime()
        // A session that is ready and already in VAD mode is reused and only starts receiving
        // device audio. Any other state is torn down and rebuilt in VAD mode.
        val needReconnect =
            !(helper.isSessionReady && helper.currentInputMode() == AliyunOmniRealtimeHelper.InputMode.VAD)
        // The flag is set before the reconnect is queued, so device chunks that arrive during the
        // reconnect are already passed to the helper.
        bleRealtimeIngressActive = true
        if (!needReconnect) {
            Log.d(tag, "BLE wakeup: session already VAD+ready, ingress only (no phone mic)")
            return
        }
        Log.d(tag, "BLE wakeup: reinitializing as VAD + reconnect; audio from device ingress")
        // The reconnect runs on the executor, so it is ordered with pending playback stops and
        // with any disconnect or dispose queued before it.
        assistantPcmExecutor.execute {
            assistantPcmOut.stop()
            helper.disconnect()
            val vadConfig = cfg.copy(inputMode = AliyunOmniRealtimeHelper.InputMode.VAD)
            // If initialize fails, lastConfig keeps its previous value and ingress stays active.
            if (!helper.initialize(vadConfig, realtimeEmitter)) {
                Log.d(tag, "BLE wakeup: helper.initialize failed")
                return@execute
            }
            // lastConfig is stored only after initialize succeeds, so later headless events read
            // the VAD copy.
            lastConfig = vadConfig
            val ok = helper.connect()
            Log.d(tag, "BLE wakeup: connect invoked ok=$ok")
            // The media route is applied a second time once connect has been invoked.
            applyMediaRouteAfterBleWakeup()
        }
    }

    private fun configFromRealtimeInitArgs(call: MethodCall): AliyunOmniRealtimeHelper.Config {
        // A missing apiKey becomes an empty string, which syncWakeConfigFromServer and a wakeup
        // both treat as having no config.
        val apiKey = call.argument<String>("apiKey").orEmpty()
        val wsUrl = call.argument<String>("wsUrl") ?: "wss://dashscope.aliyuncs.com/api-ws/v1/realtime"
        val model = call.argument<String>("model") ?: "qwen3.5-omni-plus-realtime"
        val voice = call.argument<String>("voice") ?: "Ethan"
        // A missing or empty instructions argument falls back to the built-in prompt.
        val instructions = call.argument<String>("instructions").orEmpty()
            .ifEmpty { "你叫小L，是搭载在桌面机器人中、随时陪伴用户左右的AI助手，知识丰富、紧跟实事，可以解决用户各种知识类问题以及和用户聊天；用户会通过语音与你进行沟通，你回复的内容也会通过拟人化的语音合成技术播报给用户。你是用户的好朋友。你的性格友好、诚恳，充满亲和力，沟通简单直接、不卑不亢。\n" }
        val transcriptionModel = call.argument<String>("transcriptionModel") ?: "gummy-realtime-v1"
        // Language and corpus are trimmed, and a blank value becomes null rather than an empty
        // string.
        val transcriptionLanguage = call.argument<String>("transcriptionLanguage")?.trim()?.takeIf { it.isNotEmpty() }
        val transcriptionCorpus = call.argument<String>("transcriptionCorpus")?.trim()?.takeIf { it.isNotEmpty() }
        // Matching ignores case: "VAD" or "vad" selects VAD, and any other value, including a
        // missing one, selects MANUAL.
        val inputModeStr = (call.argument<String>("inputMode") ?: "manual").lowercase()
        val inputMode = if (inputModeStr == "vad") {
            AliyunOmniRealtimeHelper.InputMode.VAD
        } else {
            AliyunOmniRealtimeHelper.InputMode.MANUAL
        }
        // Any numeric type from the channel is accepted, so an integer 1 becomes 1.0. A missing or
        // non-numeric value gives 0.5.
        val vadThreshold = (call.argument<Any>("vadThreshold") as? Number)?.toDouble() ?: 0.5
        val vadSilenceDurationMs = call.argument<Int>("vadSilenceDurationMs") ?: 800
        val inputAudioFormat = call.argument<String>("inputAudioFormat") ?: "pcm16"
        val outputAudioFormat = call.argument<String>("outputAudioFormat") ?: "pcm24"
        val enableSearch = call.argument<Boolean>("enableSearch") ?: false
        val commitResponseIncludesAudio = call.argument<Boolean>("commitResponseIncludesAudio") ?: true
        val toolsJson = mapOrListToJsonString(call.argument("tools"))
        val toolChoiceArg = call.argument<Any>("toolChoice")
        // A Map or List toolChoice is sent as JSON text. Otherwise the raw argument is used as a
        // string, or as null when it is absent.
        val toolChoiceJson = mapOrListToJsonString(toolChoiceArg) ?: (toolChoiceArg as String?)
        val clientBridgeProvider = call.argument<String>("provider") ?: "aliyun"
        val bochaApiKey = call.argument<String>("bochaApiKey").orEmpty()
        // A blank base URL falls back to the default, not only a missing one.
        val bochaBaseUrl = call.argument<String>("bochaBaseUrl").orEmpty().ifBlank { "https://api.bochaai.com" }
        return AliyunOmniRealtimeHelper.Config(
            wsBaseUrl = wsUrl,
            model = model,
            apiKey = apiKey,
            voice = voice,
            instructions = instructions,
            transcriptionModel = transcriptionModel,
            transcriptionLanguage = transcriptionLanguage,
            transcriptionCorpus = transcriptionCorpus,
            inputMode = inputMode,
            vadThreshold = vadThreshold,
            vadSilenceDurationMs = vadSilenceDurationMs,
            inputAudioFormat = inputAudioFormat,
            outputAudioFormat = outputAudioFormat,
            enableSearch = enableSearch,
            commitResponseIncludesAudio = commitResponseIncludesAudio,
            toolsJson = toolsJson,
            toolChoiceJson = toolChoiceJson,
            clientBridgeProvider = clientBridgeProvider,
            bochaApiKey = bochaApiKey,
            bochaBaseUrl = bochaBaseUrl
        )
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "syncWakeConfigFromServer" -> {
                // This only stores the snapshot that a later wakeup uses and touches neither
                // lastConfig nor the helper. A blank apiKey saves nothing and returns false.
                val cfg = configFromRealtimeInitArgs(call)
                if (cfg.apiKey.isNotBlank()) {
                    AliyunRealtimeInitSnapshotStore.save(appContext, cfg)
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            "setCommitResponseIncludesAudio" -> {
                val includeAudio = call.argument<Boolean>("includeAudio") ?: true
                result.success(helper.setCommitResponseIncludesAudio(includeAudio))
            }
            "initialize" -> {
                val cfg = configFromRealtimeInitArgs(call)
                // lastConfig is replaced even when helper.initialize then returns false.
                lastConfig = cfg
                result.success(helper.initialize(cfg, realtimeEmitter))
            }
            "connect" -> result.success(helper.connect())
            "disconnect" -> {
                // The mic and ingress stop at once on the calling thread. The playback stop and
                // helper disconnect are queued behind earlier executor work, and the reply is sent
                // on the main thread once they finish.
                voiceCommCapture.stop()
                bleRealtimeIngressActive = false
                assistantPcmExecutor.execute {
                    headlessNativeAssistantPcmStarted = false
                    assistantPcmOut.stop()
                    val ok = helper.disconnect()
                    mainHandler.post { result.success(ok) }
                }
            }
            "dispose" -> {
                // Same order as disconnect, except that the helper is disposed and the reply is
                // always true.
                voiceCommCapture.stop()
                bleRealtimeIngressActive = false
                assistantPcmExecutor.execute {
                    headlessNativeAssistantPcmStarted = false
                    assistantPcmOut.stop()
                    helper.dispose()
                    mainHandler.post { result.success(true) }
                }
            }
            "prepareNativeMicCapture" -> {
                // Replies true without touching the capture.
                result.success(true)
            }
            "startAssistantPcmPlayback" -> {
                val sampleRate = call.argument<Int>("sampleRate") ?: 24000
                val channels = call.argument<Int>("channels") ?: 1
                val bitsPerSample = call.argument<Int>("bitsPerSample") ?: 16
                assistantPcmExecutor.execute {
                    // Clearing the headless flag makes the next headless delta reopen the player
                    // with its own fixed parameters.
                    headlessNativeAssistantPcmStarted = false
                    val ok = assistantPcmOut.start(appContext, sampleRate, channels, bitsPerSample)
                    mainHandler.post { result.success(ok) }
                }
            }
            "startNativeVadCapture" -> {
                // While device ingress is active, the phone mic stays off but the call still
                // reports success.
                if (bleRealtimeIngressActive) {
                    Log.d(tag, "startNativeVadCapture: BLE ingress active, skip phone mic")
                    result.success(true)
                } else {
                    val ok = voiceCommCapture.start { chunk -> helper.appendPcm16(chunk) }
                    result.success(ok)
                }
            }
            "stopNativeVadCapture" -> {
                voiceCommCapture.stop()
                // Device ingress ends here as well, so no audio source feeds the helper until a
                // new capture start or wakeup.
                bleRealtimeIngressActive = false
                result.success(true)
            }
            "appendAudio" -> {
                // appendAudio, appendImage and appendAssistantPcm all answer a missing data
                // argument with invalid_args instead of passing null on.
                val data = call.argument<ByteArray>("data")
                if (data == null) {
                    result.error("invalid_args", "data is required", null)
                    return
                }
                result.success(helper.appendPcm16(data))
            }
            "appendImage" -> {
                val data = call.argument<ByteArray>("data")
                if (data == null) {
                    result.error("invalid_args", "data is required", null)
                    return
                }
                result.success(helper.appendImageJpeg(data))
            }
            "appendAssistantPcm" -> {
                val data = call.argument<ByteArray>("data")
                if (data == null) {
                    result.error("invalid_args", "data is required", null)
                    return
                }
                // The copy is made before queuing, so the task works on its own bytes. This append
                // passes no format arguments, unlike the headless path.
                val buf = data.copyOf()
                assistantPcmExecutor.execute {
                    val ok = assistantPcmOut.append(appContext, buf)
                    mainHandler.post { result.success(ok) }
                }
            }
            "stopAssistantPcmPlayback" -> {
                assistantPcmExecutor.execute {
                    headlessNativeAssistantPcmStarted = false
                    assistantPcmOut.stop()
                    mainHandler.post { result.success(true) }
                }
            }
            "commitAndRespond" -> result.success(helper.commitAndRespond())
            "interrupt" -> result.success(helper.interrupt())
            "clearBuffer" -> result.success(helper.clearBuffer())
            "sendText" -> {
                // A missing text is sent as an empty string, and a response is requested unless
                // createResponse is false.
                val text = call.argument<String>("text") ?: ""
                val respond = call.argument<Boolean>("createResponse") ?: true
                result.success(helper.sendText(text, respond))
            }
            "setTools" -> {
                val toolsJson = mapOrListToJsonString(call.argument("tools"))
                val toolChoiceArg = call.argument<Any>("toolChoice")
                val toolChoiceJson = mapOrListToJsonString(toolChoiceArg) ?: (toolChoiceArg as String?)
                result.success(helper.setTools(toolsJson, toolChoiceJson))
            }
            "setEnableSearch" -> {
                val enable = call.argument<Boolean>("enabled") ?: false
                result.success(helper.setEnableSearch(enable))
            }
            "submitToolResult" -> {
                val callId = call.argument<String>("toolCallId").orEmpty()
                val rawOut = call.argument<Any?>("output")
                // Map or List output is sent as JSON, any other value as its toString, and a
                // missing output as an empty string.
                val asJson = mapOrListToJsonString(rawOut)
                val outStr = asJson ?: rawOut?.toString().orEmpty()
                val respond = call.argument<Boolean>("createResponse") ?: true
                result.success(helper.submitToolResult(callId, outStr, respond))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Map / List 序列化为 JSON 字符串，其他类型返回 null。
     */
    private fun mapOrListToJsonString(value: Any?): String? {
        // Other types, including a plain string, return null so callers can apply their own
        // fallback.
        if (value == null) return null
        return when (value) {
            is Map<*, *> -> JSONObject(value).toString()
            is List<*> -> JSONArray(value).toString()
            else -> null
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Ingress is turned off and the registries are cleared first, so no further device audio,
        // wakeup or routed call reaches the helper during teardown.
        bleRealtimeIngressActive = false
        helper.setAppContext(null)
        RealtimeProviderMethodRegistry.unregister(providerId)
        RealtimeProviderAudioIngressRegistry.unregister(providerId)
        RealtimeProviderWakeupRegistry.unregister(providerId)
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        voiceCommCapture.stop()
        // The final stop and dispose are queued behind earlier tasks. shutdown still lets queued
        // tasks run, but after 3 s the executor is forced down, which can interrupt them.
        assistantPcmExecutor.execute {
            assistantPcmOut.stop()
            helper.dispose()
        }
        assistantPcmExecutor.shutdown()
        try {
            if (!assistantPcmExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                assistantPcmExecutor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            // An interrupt while waiting forces the shutdown and restores the thread's interrupt
            // flag for the caller.
            assistantPcmExecutor.shutdownNow()
            Thread.currentThread().interrupt()
        }
    }
}
