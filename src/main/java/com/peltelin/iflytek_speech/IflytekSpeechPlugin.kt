/*
 * Connects Flutter to two speech-translation service instances and one realtime voice-assistant
 * helper. On attach it registers itself under the key "iflytek" in the shared bridge registries,
 * so method calls, PCM, realtime calls, device audio and wakeup signals from other plugins reach
 * it, and it also serves its own method and event channels. For translation, initializeIntegrated
 * sets up helpers A and B with mirrored language pairs. Their callbacks turn service events into
 * maps for the event bridge and event sink, and send synthesized audio to the output router. For
 * the realtime path, handleRealtimeCall drives AiuiV3RealtimeHelper, fed either by phone-mic
 * capture or by device audio once realtimeDeviceIngressActive is set by a wakeup.
 */
package com.peltelin.iflytek_speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.iflytek_speech.internal.AiuiV3RealtimeHelper
import com.peltelin.iflytek_speech.internal.IflytekIntegratedSpeechService
import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import com.peltelin.native_audio_bridge.AstProviderEventBridge
import com.peltelin.native_audio_bridge.AstProviderMethodHandler
import com.peltelin.native_audio_bridge.AstProviderMethodRegistry
import com.peltelin.native_audio_bridge.AstProviderPcmPusher
import com.peltelin.native_audio_bridge.AstProviderPcmRegistry
import com.peltelin.native_audio_bridge.RealtimeProviderAudioIngressHandler
import com.peltelin.native_audio_bridge.RealtimeProviderAudioIngressRegistry
import com.peltelin.native_audio_bridge.RealtimeProviderEventBridge
import com.peltelin.native_audio_bridge.RealtimeProviderMethodHandler
import com.peltelin.native_audio_bridge.RealtimeProviderMethodRegistry
import com.peltelin.native_audio_bridge.RealtimeProviderWakeupHandler
import com.peltelin.native_audio_bridge.RealtimeProviderWakeupRegistry
import com.peltelin.native_system_audio.VoiceCommMicCapture
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** IflytekSpeechPlugin */
class IflytekSpeechPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Set in onAttachedToEngine, so the helpers, the lazy mic capture and every method handler
     * need the engine to be attached first.
     */
    private lateinit var context: Context
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Null while no Dart listener is subscribed; events then reach only the shared event bridge.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * A recognizes the first configured language and translates into the second, and B does the
     * reverse. Both are created on attach, whatever the instance count.
     */
    private var helperA: IflytekIntegratedSpeechService? = null
    private var helperB: IflytekIntegratedSpeechService? = null
    private val tag = "IflytekSpeechPlugin"
    private val realtimeHelper = AiuiV3RealtimeHelper()
    private val voiceCommCapture by lazy { VoiceCommMicCapture(context) }
    /**
     * Read by the device-audio ingress callback and written by the wakeup handler and realtime
     * method calls, which can run on different threads. Volatile makes each write visible to the
     * other threads.
     */
    @Volatile private var realtimeDeviceIngressActive = false

    /**
     * Starts at 2, so both instances take audio before initializeIntegrated runs. That call is the
     * only writer and clamps the value to 1..2.
     */
    private var activeInstanceCount = 2

    /**
     * Event-sink emits and output-router writes are posted through this handler so that they run
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The count only ever holds 1 or 2, so A is always enabled and only B can be turned off.
     */
    private val isAEnabled: Boolean
        get() = activeInstanceCount >= 1

    private val isBEnabled: Boolean
        get() = activeInstanceCount >= 2

    private fun logInstanceState(stage: String) {
        Log.d(tag, "$stage: activeInstanceCount=$activeInstanceCount, isAEnabled=$isAEnabled, isBEnabled=$isBEnabled")
    }

    /**
     * The context is stored before the helpers are built because they, and the lazily created mic
     * capture, are constructed from it.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "iflytek_speech/ast")
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "iflytek_speech/ast_events")
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })

        helperA = IflytekIntegratedSpeechService(context)
        helperB = IflytekIntegratedSpeechService(context)

        // AST calls that arrive through the shared registry take the same path as calls on this
        // plugin's own channel.
        AstProviderMethodRegistry.register("iflytek", object : AstProviderMethodHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                this@IflytekSpeechPlugin.onMethodCall(call, result)
            }
        })
        // PCM for a disabled instance is dropped silently. With a count of 1, everything pushed to
        // B is lost.
        AstProviderPcmRegistry.register("iflytek", object : AstProviderPcmPusher {
            override fun pushAudioToA(data: ByteArray) {
                if (isAEnabled) helperA?.pushAudioData(data)
            }

            override fun pushAudioToB(data: ByteArray) {
                if (isBEnabled) helperB?.pushAudioData(data)
            }
        })
        RealtimeProviderMethodRegistry.register("iflytek", object : RealtimeProviderMethodHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                this@IflytekSpeechPlugin.handleRealtimeCall(call, result)
            }
        })
        RealtimeProviderAudioIngressRegistry.register("iflytek", object : RealtimeProviderAudioIngressHandler {
            override fun onAudioIngress(data: ByteArray, channel: Int) {
                // Device audio is ignored until a wakeup sets the flag, so it never mixes with
                // phone-mic audio in the helper.
                if (!realtimeDeviceIngressActive) return
                if (data.isEmpty()) return
                // A channel value of 2 is treated as interleaved stereo and reduced to its right
                // channel; any other value is passed through as mono.
                val monoPcm = if (channel == 2) stereoRightToMono(data) else data
                realtimeHelper.appendPcm16(monoPcm)
            }
        })
        // A device wakeup switches the assistant's input from the phone microphone to device audio.
        RealtimeProviderWakeupRegistry.register("iflytek", object : RealtimeProviderWakeupHandler {
            override fun onWakeupSignal() {
                // The phone capture is stopped before the flag is set, so the two sources never
                // both append to the helper.
                voiceCommCapture.stop()
                realtimeDeviceIngressActive = true
            }
        })
    }

    /**
     * Handles realtime-assistant calls that arrive from the shared realtime registry. Each call is
     * delegated to realtimeHelper, and its return value is the reply.
     */
    private fun handleRealtimeCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                // Every missing argument falls back to a default. The Dart key "instructions"
                // becomes the prompt, and a missing commitResponseIncludesAudio means audio is
                // included.
                val config = AiuiV3RealtimeHelper.Config(
                    appId = call.argument<String>("appId") ?: "",
                    apiKey = call.argument<String>("apiKey") ?: "",
                    apiSecret = call.argument<String>("apiSecret") ?: "",
                    wsUrl = call.argument<String>("wsUrl") ?: "wss://aiui.xf-yun.com/v3/aiint/sos",
                    scene = call.argument<String>("scene") ?: "main_box",
                    voice = call.argument<String>("voice") ?: "x6_lingxiaoyue_pro",
                    prompt = call.argument<String>("instructions") ?: "",
                    inputMode = call.argument<String>("inputMode") ?: "manual",
                    deviceId = call.argument<String>("deviceId") ?: "deepvoice",
                    includeAudio = call.argument<Boolean>("commitResponseIncludesAudio") ?: true,
                )
                // Each event from the helper is forwarded to the realtime event bridge under
                // "iflytek". The reply is whatever initialize returns.
                result.success(realtimeHelper.initialize(config) { event ->
                    RealtimeProviderEventBridge.emit("iflytek", event)
                })
            }

            "connect" -> result.success(realtimeHelper.connect())
            "startNativeVadCapture" -> {
                // After a wakeup the device already supplies audio, so the phone mic is not
                // started and the call still reports success.
                if (realtimeDeviceIngressActive) {
                    result.success(true)
                    return
                }
                // Phone-mic chunks go straight into the helper. The reply is whether capture could
                // be started.
                val started = voiceCommCapture.start { chunk ->
                    realtimeHelper.appendPcm16(chunk)
                }
                result.success(started)
            }
            "appendAudio" -> {
                // A missing data argument ends the branch with an invalid_args error, and nothing
                // is appended.
                val data = call.argument<ByteArray>("data")
                    ?: return result.error("invalid_args", "data is required", null)
                result.success(realtimeHelper.appendPcm16(data))
            }
            "clearBuffer" -> result.success(realtimeHelper.clearBuffer())
            "commitAndRespond" -> result.success(realtimeHelper.commitAndRespond())
            "interrupt" -> result.success(realtimeHelper.interrupt())
            "setTools" -> result.success(true)
            "submitToolResult" -> result.success(true)
            "syncWakeConfigFromServer" -> result.success(true)
            "prepareNativeMicCapture" -> result.success(true)
            "setCommitResponseIncludesAudio" -> {
                // A missing value switches audio back on.
                val includeAudio = call.argument<Boolean>("includeAudio") ?: true
                result.success(realtimeHelper.setIncludeAudio(includeAudio))
            }
            "setEnableSearch" -> result.success(true)
            "disconnect" -> {
                // Clearing the flag means the next session uses the phone mic until another wakeup
                // arrives.
                voiceCommCapture.stop()
                realtimeDeviceIngressActive = false
                result.success(realtimeHelper.disconnect())
            }
            "dispose" -> {
                // Same reset as disconnect, but the helper is disposed and the reply is always
                // true.
                voiceCommCapture.stop()
                realtimeDeviceIngressActive = false
                realtimeHelper.dispose()
                result.success(true)
            }
            "stopNativeVadCapture" -> {
                // Capture is stopped before the helper is told the capture has finished. The flag
                // is then cleared, so a later start uses the phone mic again.
                voiceCommCapture.stop()
                realtimeHelper.finishContinuousCapture()
                realtimeDeviceIngressActive = false
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Takes the right channel of 16-bit little-endian interleaved stereo, bytes 2 and 3 of each
     * 4-byte frame. For example, 8 input bytes [L0a L0b R0a R0b L1a L1b R1a R1b] become [R0a R0b
     * R1a R1b].
     */
    private fun stereoRightToMono(data: ByteArray): ByteArray {
        val frames = data.size / 4
        val out = ByteArray(frames * 2)
        var si = 0
        var di = 0
        // Only whole frames are copied. A 10-byte input holds 2 frames and gives 4 output bytes,
        // and its last 2 bytes are dropped, which matches the size computed from data.size / 4.
        while (di + 3 < data.size) {
            out[si++] = data[di + 2]
            out[si++] = data[di + 3]
            di += 4
        }
        return out
    }

    /**
     * Handles the AST translation methods. Calls come both from this plugin's channel and from the
     * shared AST registry.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initializeIntegrated" -> {
                val supportedLanguagesValue = call.argument<List<String>>("supportedLanguages")
                val defaultSupportedLanguages = listOf(
                    "zh-CN", "en-US", "zh", "en", "zh-CN-XiaoxiaoNeural", "en-US-AriaNeural"
                )
                val supportedLanguages = supportedLanguagesValue ?: defaultSupportedLanguages
                // A missing count means 2. The clamp turns 0 or less into 1 and 3 or more into 2,
                // and the log below reports the change.
                val requestedInstanceCount = call.argument<Int>("instanceCount") ?: 2
                val wasBEnabled = isBEnabled
                activeInstanceCount = requestedInstanceCount.coerceIn(1, 2)
                // B is disposed only on a drop from two instances to one. A is never disposed here
                // because it stays enabled.
                if (wasBEnabled && !isBEnabled) helperB?.dispose()
                if (requestedInstanceCount != activeInstanceCount) {
                    Log.d(tag, "initializeIntegrated: instanceCount=$requestedInstanceCount is clamped to $activeInstanceCount")
                }
                logInstanceState("initializeIntegrated")

                // The list is read by position: source languages, then translation codes, then TTS
                // voices. If only ["ja-JP", "fr-FR"] is given, the translation codes and voices
                // fall back to the defaults at indexes 2 to 5.
                val languageA = supportedLanguages.getOrElse(0) { "zh-CN" }
                val languageB = supportedLanguages.getOrElse(1) { "en-US" }
                val translationLanguageA = supportedLanguages.getOrElse(2) { "zh" }
                val translationLanguageB = supportedLanguages.getOrElse(3) { "en" }
                val ttsVoiceA = supportedLanguages.getOrElse(4) { "zh-CN-XiaoxiaoNeural" }
                val ttsVoiceB = supportedLanguages.getOrElse(5) { "en-US-AriaNeural" }
                val isBroadcastTranslation: Boolean? = call.argument<Boolean>("isBroadcastTranslation")
                val enableAudioSynthesis = call.argument<Boolean>("enableAudioSynthesis") ?: true
                val enableAutoLanguageDetection: Boolean? = call.argument<Boolean>("enableAutoLanguageDetection")
                val xfyunAppId = call.argument<String>("xfyunAppId") ?: ""
                val xfyunAccessKeyId = call.argument<String>("xfyunAccessKeyId") ?: ""
                val xfyunAccessKeySecret = call.argument<String>("xfyunAccessKeySecret") ?: ""
                val iflytekHost = call.argument<String>("iflytekHost") ?: "ntrans.xfyun.cn"

                val azureConfig = IflytekIntegratedSpeechService.AzureConfiguration("", "")
                val iflytekConfig = IflytekIntegratedSpeechService.IflytekTranslationConfiguration(
                    appId = xfyunAppId,
                    apiKey = xfyunAccessKeyId,
                    apiSecret = xfyunAccessKeySecret,
                    host = iflytekHost
                )
                // Each instance speaks the other side's language, so it uses the other side's TTS voice.
                val configA = IflytekIntegratedSpeechService.ServiceConfiguration(
                    sourceLanguage = languageA,
                    targetLanguage = languageB,
                    translationSourceLanguage = translationLanguageA,
                    translationTargetLanguage = translationLanguageB,
                    currentVoice = ttsVoiceB,
                    enableAudioSynthesis = enableAudioSynthesis,
                    enableAutoLanguageDetection = enableAutoLanguageDetection ?: false,
                    xfyunAppId = xfyunAppId,
                    xfyunAccessKeyId = xfyunAccessKeyId,
                    xfyunAccessKeySecret = xfyunAccessKeySecret,
                    astUrl = call.argument<String>("iflytekAstUrl"),
                    ttsUrl = call.argument<String>("iflytekTtsUrl"),
                )
                // The mirror of configA, with source and target swapped and A's voice used for B's
                // output.
                val configB = IflytekIntegratedSpeechService.ServiceConfiguration(
                    sourceLanguage = languageB,
                    targetLanguage = languageA,
                    translationSourceLanguage = translationLanguageB,
                    translationTargetLanguage = translationLanguageA,
                    currentVoice = ttsVoiceA,
                    enableAudioSynthesis = enableAudioSynthesis,
                    enableAutoLanguageDetection = enableAutoLanguageDetection ?: false,
                    xfyunAppId = xfyunAppId,
                    xfyunAccessKeyId = xfyunAccessKeyId,
                    xfyunAccessKeySecret = xfyunAccessKeySecret,
                    astUrl = call.argument<String>("iflytekAstUrl"),
                    ttsUrl = call.argument<String>("iflytekTtsUrl"),
                )

                // The labels "A" and "B" tag every event and also choose the output channel for
                // synthesized audio.
                val callbackA = callback("A", translationTargetLanguage = translationLanguageB)
                val callbackB = callback("B", translationTargetLanguage = translationLanguageA)

                // Answers once both initializations finish, without blocking the main thread they
                // report back on. A is initialized before B, and B is still initialized when A
                // fails. A disabled instance counts as success, and a null helper counts as failure.
                MainScope().launch {
                    val okA = if (!isAEnabled) true else helperA?.initialize(
                        azureConfig = azureConfig,
                        translationConfig = iflytekConfig,
                        serviceConfig = configA,
                        callback = callbackA
                    ) ?: false
                    val okB = if (!isBEnabled) true else helperB?.initialize(
                        azureConfig = azureConfig,
                        translationConfig = iflytekConfig,
                        serviceConfig = configB,
                        callback = callbackB
                    ) ?: false
                    // Sent from the main-thread coroutine after both awaits. Dart therefore gets
                    // one boolean even though two initializations ran.
                    result.success(okA && okB)
                }
            }

            "startContinuousTranslation" -> {
                logInstanceState("startContinuousTranslation")
                // B is started only if A started. A disabled instance counts as started, and a
                // missing helper counts as failed. With a count of 1, the reply is A's result
                // alone.
                val startA = if (isAEnabled) helperA?.startContinuousTranslation() ?: false else true
                val ok = if (startA) {
                    if (isBEnabled) helperB?.startContinuousTranslation() ?: false else true
                } else {
                    false
                }
                result.success(ok)
            }

            "stopContinuousTranslation" -> {
                logInstanceState("stopContinuousTranslation")
                // The stop results are not checked, and the reply is always true.
                if (isAEnabled) helperA?.stopContinuousTranslation()
                if (isBEnabled) helperB?.stopContinuousTranslation()
                result.success(true)
            }

            "pushAudioToA" -> {
                // A missing data argument gives an invalid_args error. Data for a disabled
                // instance is dropped, but the reply is still true.
                val data = call.argument<ByteArray>("data")
                    ?: return result.error("invalid_args", "data is required", null)
                if (isAEnabled) helperA?.pushAudioData(data)
                result.success(true)
            }

            "pushAudioToB" -> {
                val data = call.argument<ByteArray>("data")
                    ?: return result.error("invalid_args", "data is required", null)
                if (isBEnabled) helperB?.pushAudioData(data)
                result.success(true)
            }

            "recognizeCallback" -> {
                result.success(true)
            }

            "path" -> {
                val path = call.argument<String>("filePath") ?: ""
                val file = File(path)
                // A path that does not exist is rejected at once with FILE_NOT_FOUND, and no
                // thread is started.
                if (!file.exists()) {
                    result.error("FILE_NOT_FOUND", "音频文件不存在: $path", null)
                    return
                }
                // The file is read off the main thread. Success is sent straight away, so it means
                // only that the read was scheduled, not that audio played.
                Thread {
                    try {
                        val wavBytes = file.readBytes()
                        // The first 44 bytes are treated as the WAV header and skipped. A file of
                        // 44 bytes or less is ignored without any error reaching Dart.
                        if (wavBytes.size <= 44) return@Thread
                        val pcmData = wavBytes.copyOfRange(44, wavBytes.size)
                        // The raw PCM goes to the right output channel, the same channel A's
                        // synthesized speech uses.
                        mainHandler.post {
                            AstOutputPcmRouter.writeRightChannel(pcmData)
                        }
                    } catch (e: Exception) {
                        // A read failure is only logged, because the caller has already been told
                        // the call succeeded.
                        Log.d(tag, "path 读取 WAV 失败: ${e.message}")
                    }
                }.start()
                result.success(true)
            }

            "dispose" -> {
                logInstanceState("dispose")
                // Both helpers are disposed here, whatever the current count, as in
                // onDetachedFromEngine.
                helperA?.dispose()
                helperB?.dispose()
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Builds the listener for one instance. Only recognition, translation and error callbacks
     * produce events, and the other callbacks do nothing apart from routing synthesized audio.
     */
    private fun callback(
        serviceId: String,
        translationTargetLanguage: String
    ): IflytekIntegratedSpeechService.ServiceEventCallback {
        return object : IflytekIntegratedSpeechService.ServiceEventCallback {
            override fun onServiceInitialized() {}

            override fun onRecognitionStarted() {
                val event = mapOf("type" to "sessionStarted", "serviceId" to serviceId)
                AstProviderEventBridge.emit("iflytek", event)
                // Every event goes to the shared bridge first and then to the plugin's own event
                // channel, if one is listening, on the main thread as the engine requires.
                mainHandler.post { eventSink?.success(event) }
            }

            override fun onRecognitionStopped() {
                val event = mapOf("type" to "sessionStopped", "serviceId" to serviceId)
                AstProviderEventBridge.emit("iflytek", event)
                mainHandler.post { eventSink?.success(event) }
            }

            /**
             * Partial results are sent as "recognizing" and final ones as "recognized". Confidence
             * is not passed on.
             */
            override fun onRecognizing(utteranceId: String, text: String, language: String, confidence: Float) {
                val event = mapOf(
                    "type" to "recognizing",
                    "serviceId" to serviceId,
                    "utteranceId" to utteranceId,
                    "text" to text,
                    "language" to language
                )
                AstProviderEventBridge.emit("iflytek", event)
                mainHandler.post { eventSink?.success(event) }
            }

            override fun onRecognized(utteranceId: String, text: String, language: String, confidence: Float) {
                val event = mapOf(
                    "type" to "recognized",
                    "serviceId" to serviceId,
                    "utteranceId" to utteranceId,
                    "text" to text,
                    "language" to language
                )
                AstProviderEventBridge.emit("iflytek", event)
                mainHandler.post { eventSink?.success(event) }
            }

            override fun onTranslationStarted(utteranceId: String, text: String) {}

            /**
             * Only the translated text and its language are sent. The original text is left out,
             * so listeners match it through utteranceId.
             */
            override fun onTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String) {
                val event = mapOf(
                    "type" to "translated",
                    "serviceId" to serviceId,
                    "utteranceId" to utteranceId,
                    "translatedText" to translatedText,
                    "targetLanguage" to targetLanguage
                )
                AstProviderEventBridge.emit("iflytek", event)
                mainHandler.post { eventSink?.success(event) }
            }

            /**
             * Partial translations are sent as "translatedInterim", with the same fields as final
             * ones.
             */
            override fun onInterimTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String) {
                val event = mapOf(
                    "type" to "translatedInterim",
                    "serviceId" to serviceId,
                    "utteranceId" to utteranceId,
                    "translatedText" to translatedText,
                    "targetLanguage" to targetLanguage
                )
                AstProviderEventBridge.emit("iflytek", event)
                mainHandler.post { eventSink?.success(event) }
            }

            /**
             * A translation failure becomes a plain "error" event. It looks the same as one from
             * onError, because neither carries the failing text or the component.
             */
            override fun onTranslationFailed(utteranceId: String, text: String, error: String) {
                val event = mapOf(
                    "type" to "error",
                    "serviceId" to serviceId,
                    "message" to error
                )
                AstProviderEventBridge.emit("iflytek", event)
                mainHandler.post { eventSink?.success(event) }
            }

            override fun onSynthesisStarted(utteranceId: String, text: String) {}
            override fun onSynthesisProgress(utteranceId: String, text: String, progress: Float) {}
            // Synthesized speech goes to the output router on the main thread: A's on the right
            // channel, B's on the left, as the other AST providers route theirs.
            override fun onSynthesisAudioGenerated(utteranceId: String, text: String, audioData: ByteArray) {
                mainHandler.post {
                    if (serviceId == "A") AstOutputPcmRouter.writeRightChannel(audioData) else AstOutputPcmRouter.writeLeftChannel(audioData)
                }
            }
            override fun onSynthesisCompleted(utteranceId: String, text: String) {}
            override fun onSynthesisFailed(utteranceId: String, text: String, error: String) {}

            /**
             * Errors from any component of the instance are sent this way, and only the message is
             * kept.
             */
            override fun onError(component: String, error: String) {
                val event = mapOf(
                    "type" to "error",
                    "serviceId" to serviceId,
                    "message" to error
                )
                AstProviderEventBridge.emit("iflytek", event)
                mainHandler.post { eventSink?.success(event) }
            }

            override fun onStateChanged(component: String, isActive: Boolean) {}
        }
    }

    /**
     * The registries are cleared first, so no more bridge calls or audio reach this plugin. Then
     * the channels are released, the phone mic is stopped, and all three helpers are disposed.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        AstProviderMethodRegistry.unregister("iflytek")
        AstProviderPcmRegistry.unregister("iflytek")
        RealtimeProviderMethodRegistry.unregister("iflytek")
        RealtimeProviderAudioIngressRegistry.unregister("iflytek")
        RealtimeProviderWakeupRegistry.unregister("iflytek")
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        voiceCommCapture.stop()
        helperA?.dispose()
        helperB?.dispose()
        realtimeHelper.dispose()
    }
}
