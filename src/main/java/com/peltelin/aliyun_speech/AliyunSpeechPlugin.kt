/*
 * Connects Flutter to native speech services over four pairs of method and event channels. The
 * integrated "ast" pair drives two AliyunBailianE2EHelper instances for two-way live translation,
 * and separate ASR, TTS and text-translation pairs are backed by their own service objects. On
 * attach the plugin also registers itself under "aliyun" with the audio bridge's method and PCM
 * registries, so calls and input PCM can come from that bridge as well as from Dart. Helper
 * callbacks turn results into map events, sent both to AstProviderEventBridge and, through the
 * main-thread handler, to the Dart sink, while synthesized audio is routed to the left or right
 * output by instance id. activeInstanceCount, set by initializeIntegrated, decides which helpers
 * receive audio and lifecycle calls, so initializeIntegrated is expected before start, stop or
 * dispose.
 */
package com.peltelin.aliyun_speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.peltelin.aliyun_speech.internal.AliyunAsrServiceImpl
import com.peltelin.aliyun_speech.internal.AliyunBailianE2EHelper
import com.peltelin.aliyun_speech.internal.AliyunTranslationServiceImpl
import com.peltelin.aliyun_speech.internal.AliyunTtsServiceImpl
import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import com.peltelin.native_audio_bridge.AstProviderEventBridge
import com.peltelin.native_audio_bridge.AstProviderMethodHandler
import com.peltelin.native_audio_bridge.AstProviderMethodRegistry
import com.peltelin.native_audio_bridge.AstProviderPcmPusher
import com.peltelin.native_audio_bridge.AstProviderPcmRegistry

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AliyunSpeechPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Set by the "ast" stream handler's onListen and cleared on cancel. Posted runnables read it
     * when they run, so events produced while Dart is not listening are lost for Dart but still
     * reach AstProviderEventBridge.
     */
    internal var eventSink: EventChannel.EventSink? = null
    /**
     * helperA serves instance "A" and helperB serves instance "B". Both are built once on attach
     * and then reinitialized, not recreated, by each initializeIntegrated call.
     */
    private var helperA: AliyunBailianE2EHelper? = null
    private var helperB: AliyunBailianE2EHelper? = null
    internal val tag = "Native"
    
    // 三段式服务方法通道
    private lateinit var asrMethodChannel: MethodChannel
    private lateinit var ttsMethodChannel: MethodChannel
    private lateinit var translationMethodChannel: MethodChannel
    
    // 三段式服务事件通道
    private lateinit var asrEventChannel: EventChannel
    private lateinit var ttsEventChannel: EventChannel
    private lateinit var translationEventChannel: EventChannel
    
    // 事件接收器
    private var asrEventSink: EventChannel.EventSink? = null
    private var ttsEventSink: EventChannel.EventSink? = null
    private var translationEventSink: EventChannel.EventSink? = null
    
    // 服务实现
    private var asrImpl: AliyunAsrServiceImpl? = null
    private var ttsImpl: AliyunTtsServiceImpl? = null
    private var translationImpl: AliyunTranslationServiceImpl? = null
    
    /**
     * Runs on the IO dispatcher with a SupervisorJob, so a failing synthesis or translation job
     * does not cancel the scope or its sibling jobs. The scope is cancelled only in
     * onDetachedFromEngine.
     */
    private val workScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 多实例配置参数（默认启用两个实例）
    private var activeInstanceCount: Int = 2
    /**
     * Matters only with one instance. When true, A's translated audio plays in both ears. When
     * false, A's audio plays right and the raw input pushed to A through the PCM registry is
     * mirrored to the left.
     */
    private var isBroadcastTranslation: Boolean = true
    /**
     * Read on every onPartialAudio call, so a later initializeIntegrated changes routing even for
     * callbacks that are already installed. It is also copied into both helper configs.
     */
    internal var enableAudioSynthesis: Boolean = true
    private var enableAutoLanguageDetection: Boolean = false

    /**
     * activeInstanceCount starts at 2 and is clamped to 1..2, so A is always enabled and only B's
     * gate ever changes.
     */
    private fun isAEnabled() = activeInstanceCount >= 1
    private fun isBEnabled() = activeInstanceCount >= 2

    private fun logInstanceState(stage: String) {
        Log.d(tag, "$stage: activeInstanceCount=$activeInstanceCount, isAEnabled=${isAEnabled()}, isBEnabled=${isBEnabled()}")
    }

    /**
     * 根据单/双实例语义，统一将音频写入 native 输出 track
     * 
     * 单实例输出逻辑：
     * - activeInstanceCount == 1 且 isBroadcastTranslation == true：实例1同时输出到左右声道
     * - activeInstanceCount == 1 且 isBroadcastTranslation == false：实例1输出到右声道
     * - activeInstanceCount == 2：实例0输出到左声道，实例1输出到右声道
     */
    internal fun writeAudioToUnifiedOutput(serviceId: String, data: ByteArray) {
        // Empty chunks return before any router write, so no zero-length data reaches either
        // channel.
        if (data.isEmpty()) return
        
        // 实例1（serviceId=="A"）的输出处理
        if (serviceId == "A") {
            // 总是输出到右声道
            AstOutputPcmRouter.writeRightChannel(data)
            
            // 单实例模式 + 广播开启：同时输出到左声道
            if (activeInstanceCount == 1 && isBroadcastTranslation) {
                Log.d(tag, "fdfd111: data.size=${data.size}")
                AstOutputPcmRouter.writeLeftChannel(data)
            }
            // Returning here keeps A's audio out of the left-only write below. Any other
            // serviceId, including "B", falls through to the left channel. With two instances, A
            // goes right and B goes left; with one instance and broadcast on, A goes to both.
            return
        }
        
        // 实例0（serviceId=="B"）的输出处理
        // 总是输出到左声道
        AstOutputPcmRouter.writeLeftChannel(data)
    }

    /**
     * Builds the channels and both helpers before registering with the bridge registries, so any
     * call or PCM push routed here finds the helpers in place rather than silently skipping the
     * null-safe helper calls.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "aliyun_speech/ast")
        eventChannel = EventChannel(binding.binaryMessenger, "aliyun_speech/ast_events")
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(args: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(args: Any?) {
                eventSink = null
            }
        })
        
        // 设置三段式服务通道
        setupThreeStageChannels(binding)
        
        helperA = AliyunBailianE2EHelper(context)
        helperB = AliyunBailianE2EHelper(context)
        // Forwards straight to this plugin's onMethodCall, so bridge calls use the same method
        // names, argument keys, instance gating and replies as calls on "aliyun_speech/ast".
        AstProviderMethodRegistry.register("aliyun", object : AstProviderMethodHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                this@AliyunSpeechPlugin.onMethodCall(call, result)
            }
        })
        // Unlike the method-channel "pushAudioToA" branch, this path also writes the raw input to
        // the left output when one instance runs with broadcast off. That is what fills the left
        // ear in that mode while A's translation plays on the right.
        AstProviderPcmRegistry.register("aliyun", object : AstProviderPcmPusher {
            override fun pushAudioToA(data: ByteArray) {
                if (isAEnabled()) {
                    helperA?.pushAudioData(data)
                    // 单实例模式 + 广播关闭：原始音频写入左声道
                    if (activeInstanceCount == 1 && !isBroadcastTranslation) {
                        AstOutputPcmRouter.writeLeftChannel(data)
                    }
                }
            }

            override fun pushAudioToB(data: ByteArray) {
                // With one instance B is disabled, so its input is dropped here without being
                // buffered.
                if (isBEnabled()) {
                    helperB?.pushAudioData(data)
                }
            }
        })
    }
    
    /**
     * Each service gets the same pattern: an inner-class method handler that reads and replaces
     * the plugin's impl fields, and a stream handler that stores or clears that service's own
     * sink.
     */
    private fun setupThreeStageChannels(binding: FlutterPlugin.FlutterPluginBinding) {
        // ASR 通道
        asrMethodChannel = MethodChannel(binding.binaryMessenger, "aliyun_speech/asr")
        asrEventChannel = EventChannel(binding.binaryMessenger, "aliyun_speech/asr_events")
        // The ASR handler refuses startContinuousRecognition until asrEventSink is set, so Dart
        // must listen on asr_events before starting.
        asrMethodChannel.setMethodCallHandler(AsrMethodHandler())
        asrEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(args: Any?, events: EventChannel.EventSink?) {
                asrEventSink = events
            }

            override fun onCancel(args: Any?) {
                asrEventSink = null
            }
        })
        
        // TTS 通道
        ttsMethodChannel = MethodChannel(binding.binaryMessenger, "aliyun_speech/tts")
        ttsEventChannel = EventChannel(binding.binaryMessenger, "aliyun_speech/tts_events")
        ttsMethodChannel.setMethodCallHandler(TtsMethodHandler())
        ttsEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(args: Any?, events: EventChannel.EventSink?) {
                ttsEventSink = events
            }

            override fun onCancel(args: Any?) {
                ttsEventSink = null
            }
        })
        
        // 翻译通道
        translationMethodChannel = MethodChannel(binding.binaryMessenger, "aliyun_speech/translation")
        translationEventChannel = EventChannel(binding.binaryMessenger, "aliyun_speech/translation_events")
        translationMethodChannel.setMethodCallHandler(TranslationMethodHandler())
        translationEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(args: Any?, events: EventChannel.EventSink?) {
                translationEventSink = events
            }

            override fun onCancel(args: Any?) {
                translationEventSink = null
            }
        })
    }

    /**
     * Flutter channel sinks must be called on the platform thread, while service and helper
     * callbacks may run on other threads, so every sink call is posted here. Posted runnables run
     * in posting order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The sink is looked up when the runnable runs, not when it is posted, so events posted just
     * before a cancel are dropped.
     */
    private fun emitAsrEvent(payload: Map<String, Any>) {
        mainHandler.post { asrEventSink?.success(payload) }
    }
    private fun emitTtsEvent(payload: Map<String, Any>) {
        mainHandler.post { ttsEventSink?.success(payload) }
    }
    internal fun emitTranslationEvent(payload: Map<String, Any>) {
        mainHandler.post { translationEventSink?.success(payload) }
    }
    
    /**
     * Returns a new adapter on each call, and each ASR initialize receives its own. Results become
     * maps keyed by "type". Session start and stop carry only the type; canceled and error carry
     * the service's message under different keys.
     */
    private fun asrCallback(): AliyunAsrServiceImpl.AsrCallback {
        return object : AliyunAsrServiceImpl.AsrCallback {
            override fun onRecognizing(text: String, confidence: Float) {
                emitAsrEvent(mapOf(
                    "type" to "recognizing",
                    "text" to text,
                    "confidence" to confidence
                ))
            }

            override fun onRecognized(text: String, confidence: Float) {
                emitAsrEvent(mapOf(
                    "type" to "recognized",
                    "text" to text,
                    "confidence" to confidence
                ))
            }

            override fun onSessionStarted() {
                emitAsrEvent(mapOf("type" to "sessionStarted"))
            }

            override fun onSessionStopped() {
                emitAsrEvent(mapOf("type" to "sessionStopped"))
            }

            override fun onCanceled(error: String) {
                emitAsrEvent(mapOf(
                    "type" to "canceled",
                    "error" to error
                ))
            }

            override fun onError(message: String) {
                emitAsrEvent(mapOf(
                    "type" to "error",
                    "message" to message
                ))
            }
        }
    }
    
    /**
     * Progress is not forwarded, and completion does not send the full audio. Audio chunk events
     * carry no utteranceId, so chunks can only be tied to an utterance by their order after its
     * "started" event. Both failure callbacks use type "error" and are told apart by errorCode:
     * SYNTH_FAILED with an utteranceId, or TTS_ERROR without one.
     */
    private fun ttsCallback(): AliyunTtsServiceImpl.TtsCallback {
        return object : AliyunTtsServiceImpl.TtsCallback {
            override fun onSynthesisStarted(utteranceId: String, text: String) {
                emitTtsEvent(mapOf(
                    "type" to "started",
                    "utteranceId" to utteranceId
                ))
            }

            override fun onSynthesisProgress(utteranceId: String, text: String, progress: Float) {
                // 进度回调，暂时不需要转发
            }

            override fun onAudioChunkGenerated(utteranceId: String, text: String, audioChunk: ByteArray) {
                emitTtsEvent(mapOf(
                    "type" to "audioData",
                    "data" to audioChunk
                ))
            }

            override fun onSynthesisCompleted(utteranceId: String, text: String, fullAudio: ByteArray) {
                emitTtsEvent(mapOf(
                    "type" to "completed",
                    "utteranceId" to utteranceId
                ))
            }

            override fun onSynthesisFailed(utteranceId: String, text: String, errorMessage: String) {
                emitTtsEvent(mapOf(
                    "type" to "error",
                    "utteranceId" to utteranceId,
                    "errorMessage" to errorMessage,
                    "errorCode" to "SYNTH_FAILED"
                ))
            }

            override fun onError(errorMessage: String) {
                emitTtsEvent(mapOf(
                    "type" to "error",
                    "errorMessage" to errorMessage,
                    "errorCode" to "TTS_ERROR"
                ))
            }
        }
    }

    /**
     * Reached from the "ast" channel and from the bridge registry alike. Every branch replies
     * exactly once, with success, error or notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pushAudioToA" -> {
                // A missing "data" gives invalid_args. With B disabled, "pushAudioToB" still
                // replies true, so true only means the call was accepted, not that a helper got
                // the audio.
                val data = call.argument<ByteArray>("data")
                Log.d(tag, "pushAudioToA: data.size=${data?.size}")
                if (data == null) {
                    result.error("invalid_args", "data is required", null)
                    return
                }
                // This path only feeds helper A; it never mirrors input to the left channel the
                // way the registry pusher does.
                if (isAEnabled()) helperA?.pushAudioData(data)
                result.success(true)
            }
            "pushAudioToB" -> {
                val data = call.argument<ByteArray>("data")
                if (data == null) {
                    result.error("invalid_args", "data is required", null)
                    return
                }
                if (isBEnabled()) helperB?.pushAudioData(data)
                result.success(true)
            }
            "initializeIntegrated" -> {
                // Languages are taken by position: index 2 is targetLanguageRaw, index 3 is
                // sourceLanguageRaw, and indexes 4 and 5 are B's and A's voices. With the default
                // list ["zh-CN","en-US","zh","en"], target is "zh", source is "en" and both voices
                // are "". A three-item list keeps its index 2 and falls back to "en" for index 3.
                val supportedLanguages = call.argument<List<String>>("supportedLanguages") ?: listOf("zh-CN", "en-US", "zh", "en")
                val targetLanguageRaw = supportedLanguages.getOrElse(2) { "zh" }
                val sourceLanguageRaw = supportedLanguages.getOrElse(3) { "en" }
                // A missing key becomes the empty string and is passed on unchecked, unlike the
                // three-stage initializers, which reject an empty key.
                val apiKey = call.argument<String>("alibabaAppKey") ?: ""
                val model = call.argument<String>("alibabaAppId") ?: "qwen3-livetranslate-flash-realtime"
                val url = call.argument<String>("alibabaAppURL") ?: "wss://dashscope.aliyuncs.com/api-ws/v1/realtime"

                // 读取多实例配置参数
                val requestedInstanceCount = call.argument<Int>("instanceCount") ?: 2
                // B's state is captured before the count changes, so a switch from 2 to 1 disposes
                // helperB. The clamp maps 0 to 1 and 5 to 2. Going from 1 to 2 creates nothing;
                // helperB is simply initialized again below.
                val wasBEnabled = isBEnabled()
                activeInstanceCount = requestedInstanceCount.coerceIn(1, 2)
                if (wasBEnabled && !isBEnabled()) helperB?.dispose()
                // Each call resets these flags: a missing key restores the default rather than
                // keeping the previous value.
                isBroadcastTranslation = call.argument<Boolean>("isBroadcastTranslation") ?: true
                enableAudioSynthesis = call.argument<Boolean>("enableAudioSynthesis") ?: true
                enableAutoLanguageDetection = call.argument<Boolean>("enableAutoLanguageDetection") ?: false

                if (requestedInstanceCount != activeInstanceCount) {
                    Log.d(tag, "initializeIntegrated: instanceCount=$requestedInstanceCount is clamped to $activeInstanceCount")
                }
                logInstanceState("initializeIntegrated")

                // A takes targetLanguageRaw as its source and sourceLanguageRaw as its target,
                // with voice index 5, so the defaults make A translate "zh" to "en". configB is
                // the mirror: "en" to "zh" with voice index 4. Both share the URL, key, model and
                // clone settings.
                val configA = AliyunBailianE2EHelper.Config(
                    wsUrl = url,
                    apiKey = apiKey,
                    appId = model,
                    sourceLanguage = targetLanguageRaw,
                    targetLanguage = sourceLanguageRaw,
                    voice = supportedLanguages.getOrElse(5) { "" },
                    enableVoiceClone = call.argument<Boolean>("enableVoiceClone") ?: true,
                    voiceCloneFrequency = call.argument<String>("voiceCloneFrequency") ?: "once"
                    , enableAudioSynthesis = enableAudioSynthesis
                )
                val configB = AliyunBailianE2EHelper.Config(
                    wsUrl = url,
                    apiKey = apiKey,
                    appId = model,
                    sourceLanguage = sourceLanguageRaw,
                    targetLanguage = targetLanguageRaw,
                    voice = supportedLanguages.getOrElse(4) { "" },
                    enableVoiceClone = call.argument<Boolean>("enableVoiceClone") ?: true,
                    voiceCloneFrequency = call.argument<String>("voiceCloneFrequency") ?: "once"
                    , enableAudioSynthesis = enableAudioSynthesis
                )

                Log.d(tag, "initializeIntegrated: enableVoiceClone=${configA.enableVoiceClone}, voiceCloneFrequency=${configA.voiceCloneFrequency}")

                // A声道：targetLanguageRaw -> sourceLanguageRaw
                val okA = if (isAEnabled()) helperA?.initialize(configA, callback("A", sourceLanguageRaw, targetLanguageRaw)) ?: false else true
                // B声道：sourceLanguageRaw -> targetLanguageRaw
                val okB = if (isBEnabled()) helperB?.initialize(configB, callback("B", targetLanguageRaw, sourceLanguageRaw)) ?: false else true
                // Each callback gets its labels in swapped order, which matches its config: A
                // reports "en" as targetLanguage and "zh" as the recognized language. A disabled
                // instance counts as success, so with one instance the reply reflects A alone. A
                // null helper or a failed initialize yields false.
                result.success(okA && okB)
            }
            "startContinuousTranslation" -> {
                logInstanceState("startContinuousTranslation")
                // Only enabled helpers are called, and both calls run even if the first fails. The
                // reply is true only when every enabled helper reports success.
                val okA = if (isAEnabled()) helperA?.startContinuousConversation() ?: false else true
                val okB = if (isBEnabled()) helperB?.startContinuousConversation() ?: false else true
                result.success(okA && okB)
            }
            "stopContinuousTranslation" -> {
                logInstanceState("stopContinuousTranslation")
                val okA = if (isAEnabled()) helperA?.stopContinuousConversation() ?: false else true
                val okB = if (isBEnabled()) helperB?.stopContinuousConversation() ?: false else true
                result.success(okA && okB)
            }
            "recognizeCallback" -> {
                // Accepts the call and replies true without touching any helper.
                result.success(true)
            }
            "path" -> {
                // Plays a WAV file's samples on the right output. Existence is checked
                // synchronously, so a missing file gets an error reply. Reading happens on a new
                // thread and the reply is sent first, so read errors and too-short files are only
                // logged or skipped.
                val filePath = call.argument<String>("filePath") ?: ""
                val file = File(filePath)
                if (!file.exists()) {
                    result.error("FILE_NOT_FOUND", "音频文件不存在: $filePath", null)
                    return
                }
                Thread {
                    try {
                        val allBytes = file.readBytes()
                        // After the fixed 44-byte header, a 1,044-byte file yields 1,000 PCM
                        // bytes. A file of 44 bytes or fewer has nothing to play and is skipped.
                        val wavHeaderSize = 44 // 标准WAV头固定44字节
                        if (allBytes.size <= wavHeaderSize) return@Thread // 无有效音频数据

                        // 跳过WAV头，写入纯PCM数据
                        val pcmData = allBytes.copyOfRange(wavHeaderSize, allBytes.size)
                        // The router write is posted to the main thread, so it runs in order with
                        // other main-thread work.
                        mainHandler.post {
                            AstOutputPcmRouter.writeRightChannel(pcmData)
                        }
                    } catch (e: Exception) {
                        Log.d(tag, "path 读取 WAV 失败: ${e.message}")
                    }
                }.start()

                result.success(true)
            }
            "dispose" -> {
                // Only enabled helpers are disposed; helperB was already disposed when the count
                // dropped to 1. The helper objects stay allocated, so a later initializeIntegrated
                // can reuse them.
                logInstanceState("dispose")
                if (isAEnabled()) helperA?.dispose()
                if (isBEnabled()) helperB?.dispose()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * serviceId tags each event and picks the output channel. targetLanguage labels translation
     * events and sourceLanguage labels recognition events. Each text event is emitted
     * synchronously to the bridge on the callback's thread, and the same map is posted to the Dart
     * sink. The session id is sent as "sessionId" on start and stop events but as "utteranceId" on
     * text events, and error events carry none.
     */
    private fun callback(serviceId: String, targetLanguage: String, sourceLanguage: String): AliyunBailianE2EHelper.Callback {
        return object : AliyunBailianE2EHelper.Callback {
            override fun onSessionStarted(sessionId: String) {
                val event = mapOf(
                    "type" to "sessionStarted",
                    "serviceId" to serviceId,
                    "sessionId" to sessionId
                )
                AstProviderEventBridge.emit("aliyun", event)
                mainHandler.post { eventSink?.success(event) }

            }

            override fun onPartialText(sessionId: String, text: String) {
                val event = mapOf(
                    "type" to "translatedInterim",
                    "serviceId" to serviceId,
                    "utteranceId" to sessionId,
                    "translatedText" to text,
                    "targetLanguage" to targetLanguage
                )
                AstProviderEventBridge.emit("aliyun", event)
                mainHandler.post { eventSink?.success(event) }
            }

            override fun onPartialSourceText(sessionId: String, text: String) {
                val event = mapOf(
                    "type" to "recognizing",
                    "serviceId" to serviceId,
                    "utteranceId" to sessionId,
                    "text" to text,
                    "language" to sourceLanguage
                )
                AstProviderEventBridge.emit("aliyun", event)
                mainHandler.post { eventSink?.success(event) }
            }
            override fun onFinalSourceText(sessionId: String, finalText: String) {
                val event = mapOf(
                    "type" to "recognized",
                    "serviceId" to serviceId,
                    "utteranceId" to sessionId,
                    "text" to finalText,
                    "language" to sourceLanguage
                )
                AstProviderEventBridge.emit("aliyun", event)
                mainHandler.post { eventSink?.success(event) }
            }
            override fun onFinalTranslatedText(sessionId: String, finalText: String) {
                val event = mapOf(
                    "type" to "translated",
                    "serviceId" to serviceId,
                    "utteranceId" to sessionId,
                    "translatedText" to finalText,
                    "targetLanguage" to targetLanguage
                )
                AstProviderEventBridge.emit("aliyun", event)
                mainHandler.post { eventSink?.success(event) }
            }

            /**
             * Synthesized audio never becomes an event; it goes only to the output router through
             * writeAudioToUnifiedOutput.
             */
            override fun onPartialAudio(sessionId: String, data: ByteArray) {
                Log.d(tag, "onPartialAudio: serviceId=$serviceId sessionId=$sessionId data.size=${data.size}")
                if (enableAudioSynthesis) {
                    writeAudioToUnifiedOutput(serviceId, data)
                }
            }

            /**
             * finalText and finalAudio are not forwarded; only the session id reaches listeners.
             */
            override fun onSessionFinished(sessionId: String, finalText: String, finalAudio: ByteArray) {
                val event = mapOf(
                    "type" to "sessionStopped",
                    "serviceId" to serviceId,
                    "sessionId" to sessionId
                )
                AstProviderEventBridge.emit("aliyun", event)
                mainHandler.post { eventSink?.success(event) }
            }

            override fun onSessionError(sessionId: String, code: Int, message: String) {
                val event = mapOf(
                    "type" to "error",
                    "serviceId" to serviceId,
                    "code" to code,
                    "message" to message
                )
                AstProviderEventBridge.emit("aliyun", event)
                mainHandler.post { eventSink?.success(event) }
            }

            
        }
    }

    /**
     * Unregisters from both registries first so no bridge call reaches helpers being disposed.
     * Both helpers are then disposed regardless of the instance count.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        AstProviderMethodRegistry.unregister("aliyun")
        AstProviderPcmRegistry.unregister("aliyun")
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        // 清理三段式通道（确保所有通道均被清理）
        asrMethodChannel.setMethodCallHandler(null)
        asrEventChannel.setStreamHandler(null)
        ttsMethodChannel.setMethodCallHandler(null)
        ttsEventChannel.setStreamHandler(null)
        translationMethodChannel.setMethodCallHandler(null)
        translationEventChannel.setStreamHandler(null)
        asrEventSink = null
        ttsEventSink = null
        translationEventSink = null
        helperA?.dispose()
        helperB?.dispose()
        
        // 清理三段式服务实现
        try {
            // An exception from one dispose skips the later ones in this block, but all three
            // references are still cleared below.
            asrImpl?.dispose()
            ttsImpl?.dispose()
            translationImpl?.dispose()
        } catch (e: Exception) {
            Log.d(tag, "三段式服务释放失败: ${e.message}")
        }
        asrImpl = null
        ttsImpl = null
        translationImpl = null
        
        // Cancelled last, which cancels any synthesis or translation jobs still running in the
        // scope.
        workScope.cancel()
    }

    // ASR Method Handler
    private inner class AsrMethodHandler : MethodChannel.MethodCallHandler {
        /**
         * "initialize" reuses an existing asrImpl and gives it the new config and a fresh
         * callback. The key comes from "alibabaAppKey", then "subscriptionKey", and
         * supportedLanguages defaults to a one-item list holding the chosen language.
         */
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "initialize" -> {
                    val config = AliyunAsrServiceImpl.AsrConfig(
                        apiKey = call.argument<String>("alibabaAppKey") 
                            ?: call.argument<String>("subscriptionKey") ?: "",
                        wsUrl = call.argument<String>("alibabaAppURL") 
                            ?: "wss://dashscope.aliyuncs.com/api-ws/v1/inference",
                        model = call.argument<String>("model") ?: "paraformer-realtime-v2",
                        language = call.argument<String>("language") ?: "zh-CN",
                        sampleRate = call.argument<Int>("sampleRate") ?: 16000,
                        enableAutoLanguageDetection = call.argument<Boolean>("enableAutoLanguageDetection") ?: false,
                        supportedLanguages = call.argument<List<String>>("supportedLanguages") 
                            ?: listOf(call.argument<String>("language") ?: "zh-CN")
                    )
                    // The key is checked before any impl is created, so a rejected call leaves an
                    // earlier impl and its config in place.
                    if (config.apiKey.isEmpty()) {
                        result.error("INVALID_ARGUMENTS", "缺少阿里云百炼 API Key", null)
                        return
                    }
                    val impl = asrImpl ?: AliyunAsrServiceImpl().also { asrImpl = it }
                    val ok = impl.initialize(config, asrCallback())
                    result.success(ok)
                }
                "startContinuousRecognition" -> {
                    val impl = asrImpl
                    if (impl == null) {
                        result.error("NOT_INITIALIZED", "ASR 服务未初始化", null)
                        return
                    }
                    if (asrEventSink == null) {
                        result.error("EVENT_CHANNEL_NOT_READY", "请先监听 aliyun_speech/asr_events", null)
                        return
                    }
                    // The reply is the impl's own start result, and is reached only after both the
                    // initialization and listener checks pass.
                    impl.startContinuousRecognition().let { result.success(it) }
                }
                "stopContinuousRecognition" -> {
                    // Stop, like dispose, replies true even when ASR was never initialized.
                    asrImpl?.stopContinuousRecognition()
                    result.success(true)
                }
                "pushAudio" -> {
                    val data = call.argument<ByteArray>("data")
                    if (data == null) {
                        result.error("invalid_args", "data is required", null)
                        return
                    }
                    // 将音频数据喂给 ASR 服务
                    result.success(asrImpl?.pushAudioData(data) ?: false)
                }
                "dispose" -> {
                    asrImpl?.dispose()
                    asrImpl = null
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    // TTS Method Handler
    inner class TtsMethodHandler : MethodChannel.MethodCallHandler {
        /**
         * Follows the same initialize-reuse and key-check rules as the ASR handler, with TTS
         * defaults for model, voice, rate, pitch and volume.
         */
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "initialize" -> {
                    val config = AliyunTtsServiceImpl.TtsConfig(
                        apiKey = call.argument<String>("alibabaAppKey") 
                            ?: call.argument<String>("subscriptionKey") ?: "",
                        wsUrl = call.argument<String>("alibabaAppURL") 
                            ?: "wss://dashscope.aliyuncs.com/api-ws/v1/inference",
                        model = call.argument<String>("model") ?: "cosyvoice-v2",
                        voiceName = call.argument<String>("voice") ?: "longxiaochun_v2",
                        sampleRate = call.argument<Int>("sampleRate") ?: 16000,
                        speechRate = call.argument<Double>("speechRate") ?: 1.0,
                        speechPitch = call.argument<Double>("speechPitch") ?: 1.0,
                        speechVolume = call.argument<Int>("speechVolume") ?: 50
                    )
                    if (config.apiKey.isEmpty()) {
                        result.error("INVALID_ARGUMENTS", "缺少阿里云百炼 API Key", null)
                        return
                    }
                    val impl = ttsImpl ?: AliyunTtsServiceImpl().also { ttsImpl = it }
                    val ok = impl.initialize(config, ttsCallback())
                    result.success(ok)
                }
                "speakOnce" -> {
                    // Text is checked before initialization, so an empty text is reported even
                    // when TTS is not initialized. A non-empty "voice" is applied through setVoice
                    // before synthesis starts.
                    val text = call.argument<String>("text") ?: ""
                    if (text.isEmpty()) {
                        result.error("invalid_args", "text is required", null)
                        return
                    }
                    val impl = ttsImpl
                    if (impl == null) {
                        result.error("TTS_NOT_INITIALIZED", "TTS 服务未初始化", null)
                        return
                    }
                    // 设置音色
                    call.argument<String>("voice")?.let { voice ->
                        if (voice.isNotEmpty()) impl.setVoice(voice)
                    }
                    // 异步合成（结果通过事件通道推送）
                    val utteranceId = "utt-${System.currentTimeMillis()}"
                    // Synthesis runs on the IO scope and the reply comes back at once, so true
                    // only means the job was launched; the outcome arrives through the events
                    // built by ttsCallback.
                    workScope.launch { impl.synthesize(utteranceId, text) }
                    result.success(true)
                }
                "stop" -> {
                    ttsImpl?.stop()
                    result.success(true)
                }
                "setVoice" -> {
                    val voiceId = call.argument<String>("voice") ?: ""
                    if (voiceId.isEmpty()) {
                        result.error("invalid_args", "voice is required", null)
                        return
                    }
                    val impl = ttsImpl
                    if (impl == null) {
                        result.error("TTS_NOT_INITIALIZED", "TTS 服务未初始化", null)
                        return
                    }
                    // Unlike speakOnce, this replies with setVoice's own result.
                    result.success(impl.setVoice(voiceId))
                }
                "dispose" -> {
                    ttsImpl?.dispose()
                    ttsImpl = null
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    // Translation Method Handler
    inner class TranslationMethodHandler : MethodChannel.MethodCallHandler {
        /**
         * The translation config is a string map: optional endpoint, model, retry and timeout
         * values are added only when present, and the numbers are turned into strings.
         */
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "initialize" -> {
                    val apiKey = call.argument<String>("alibabaAppKey") 
                        ?: call.argument<String>("subscriptionKey") ?: ""
                    if (apiKey.isEmpty()) {
                        result.error("INVALID_ARGUMENTS", "缺少阿里云百炼 API Key", null)
                        return
                    }
                    val config = mutableMapOf<String, String>().apply {
                        put("apiKey", apiKey)
                        call.argument<String>("endpoint")?.let { put("endpoint", it) }
                        call.argument<String>("model")?.let { put("model", it) }
                        call.argument<Int>("maxRetryAttempts")?.let { put("maxRetryAttempts", it.toString()) }
                        call.argument<Int>("timeout")?.let { put("timeout", it.toString()) }
                    }
                    val impl = translationImpl ?: AliyunTranslationServiceImpl().also { translationImpl = it }
                    val ok = impl.initialize(config)
                    result.success(ok)
                }
                "translateText" -> {
                    val text = call.argument<String>("text") ?: ""
                    if (text.isEmpty()) {
                        result.error("invalid_args", "text is required", null)
                        return
                    }
                    val impl = translationImpl
                    if (impl == null) {
                        result.error("NOT_INITIALIZED", "翻译服务未初始化", null)
                        return
                    }
                    val sourceLang = call.argument<String>("sourceLanguage") ?: ""
                    val targetLang = call.argument<String>("targetLanguage") ?: ""
                    // 异步翻译，结果通过事件通道返回
                    emitTranslationEvent(mapOf(
                        "type" to "translationStarted",
                        "text" to text,
                        "sourceLanguage" to sourceLang,
                        "targetLanguage" to targetLang
                    ))
                    // The "translationStarted" event is posted before the job launches, and all
                    // events go through the same main-thread handler, so it reaches Dart before
                    // the matching "translated" or "translationFailed" event. The reply does not
                    // wait for the outcome.
                    workScope.launch {
                        val translationResult = impl.translateText(text, sourceLang, targetLang)
                        if (translationResult.success) {
                            emitTranslationEvent(mapOf(
                                "type" to "translated",
                                "originalText" to text,
                                "translatedText" to (translationResult.translatedText ?: ""),
                                "targetLanguage" to targetLang
                            ))
                        } else {
                            // When the result has no error text, the failure event falls back to a
                            // fixed message.
                            emitTranslationEvent(mapOf(
                                "type" to "translationFailed",
                                "text" to text,
                                "error" to (translationResult.error ?: "翻译失败")
                            ))
                        }
                    }
                    result.success(true)
                }
                "dispose" -> {
                    // Clears the impl so the next "translateText" gets NOT_INITIALIZED until
                    // "initialize" runs again.
                    translationImpl?.dispose()
                    translationImpl = null
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }
}
