/*
 * Bridges Flutter to Azure speech services over four method channels (AST, translation, TTS and
 * ASR), each paired with an event channel whose sink is stored when Dart listens and cleared on
 * cancel. onAttachedToEngine must run first: it wires the channels, registers the "azure" provider
 * with the shared method and PCM registries, and builds the A/B helper pairs that the handlers
 * later configure. For real-time translation, PCM arrives through pushAudioToA/B or the registry
 * pusher and goes to instance A or B of the engine that astEngine selects. Synthesized audio comes
 * back through callbacks that post it to the left or right output channel under a per-side mutex.
 * Event sends and router writes are posted to the main looper, while longer work runs in
 * coroutines that complete the MethodChannel result later.
 */
package com.peltelin.microsoft_speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.peltelin.microsoft_speech.internal.AzureConfiguration
import com.peltelin.microsoft_speech.internal.AzureSpeechTranslationService
import com.peltelin.microsoft_speech.internal.IntegratedSpeechTranslationService
import com.peltelin.microsoft_speech.internal.MicrosoftAsrServiceImpl
import com.peltelin.microsoft_speech.internal.MicrosoftTTSServiceImpl
import com.peltelin.microsoft_speech.internal.MicrosoftTranslationAndTtsService
import com.peltelin.microsoft_speech.internal.MicrosoftTranslationServiceImpl
import com.peltelin.microsoft_speech.internal.TranslationConfiguration
import com.peltelin.microsoft_speech.internal.utils.FileLogger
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
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The lateinit channels and context are assigned only in onAttachedToEngine, so any handler call
 * or detach before attach throws UninitializedPropertyAccessException.
 */
class MicrosoftSpeechPlugin : FlutterPlugin {
    private lateinit var astChannel: MethodChannel
    private lateinit var astEventChannel: EventChannel
    /**
     * Null until Dart listens on ast_events and again after cancel; sendAstEvent checks it before
     * posting.
     */
    private var astEventSink: EventChannel.EventSink? = null
    private lateinit var translationChannel: MethodChannel
    private lateinit var translationEventChannel: EventChannel
    private var translationEventSink: EventChannel.EventSink? = null
    private lateinit var ttsChannel: MethodChannel
    private lateinit var ttsEventChannel: EventChannel
    /**
     * sendTtsEvent does not check this sink itself; speakOnce refuses to queue work while it is
     * null.
     */
    private var ttsEventSink: EventChannel.EventSink? = null
    private lateinit var asrChannel: MethodChannel
    private lateinit var asrEventChannel: EventChannel
    /**
     * startContinuousRecognition refuses to start while this is null; other ASR events sent
     * without a listener are dropped.
     */
    private var asrEventSink: EventChannel.EventSink? = null

    /**
     * Application context from the binding, used to build the integrated helpers and to locate
     * filesDir for the process output.
     */
    private lateinit var context: Context

    internal val tag = "MicrosoftSpeechPlugin"
    /**
     * Event sinks and the output PCM router are called only through posts to this handler, so
     * callers on IO threads or coroutines hop back to the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed audio-write coroutine from cancelling the scope and later
     * writes.
     */
    private val bleWriteScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Serializes the left-side writes launched by callback A, so chunks are posted to the router
     * in the order their coroutines acquire the lock.
     */
    internal val bleLeftMutex = Mutex()

    /**
     * Same role for callback B and the right channel; separate locks keep left and right writes
     * from waiting on each other.
     */
    internal val bleRightMutex = Mutex()

    /** 微软实时翻译（双实例，与 BLE 的 A/B 绑定） */
    internal var microsoftAstHelperA: IntegratedSpeechTranslationService? = null
    internal var microsoftAstHelperB: IntegratedSpeechTranslationService? = null
    /**
     * Second engine pair, used instead of the integrated helpers when astEngine is
     * speech_translation or live_interpreter; both pairs are created on attach, but pushes, start
     * and stop touch only the pair that the engine selects.
     */
    internal var speechTranslationHelperA: AzureSpeechTranslationService? = null
    internal var speechTranslationHelperB: AzureSpeechTranslationService? = null

    /** 文本翻译 REST provider，当前固定为 microsoft */
    private var translationRestProvider = "microsoft"

    /** AST 实例数量（1 或 2）：为 1 时只启用 A */
    private var astInstanceCount = 2
    private var currentAstProvider = "azure"
    /**
     * After initializeIntegrated it is one of integrated, live_interpreter or speech_translation,
     * and it is read at call time to choose which helper pair receives audio, start and stop.
     */
    private var astEngine = "integrated"

    /**
     * initializeIntegrated clamps the count to 1..2 and the default is 2, so this holds for every
     * value the code sets; it is still a function so that each check reads the current count.
     */
    internal fun isAstAEnabled(): Boolean = astInstanceCount >= 1

    /**
     * False after initializeIntegrated with instanceCount 1 or less (e.g. 0 clamps to 1), which
     * skips every B-side initialize, push, start and stop.
     */
    internal fun isAstBEnabled(): Boolean = astInstanceCount >= 2

    /**
     * live_interpreter shares the AzureSpeechTranslationService path with speech_translation; the
     * difference between the two is passed as the isLiveInterpreter flag at initialize.
     */
    internal fun usesSpeechTranslationEngine(): Boolean =
        astEngine == "speech_translation" || astEngine == "live_interpreter"

    /**
     * Shared entry for A-side audio from the method channel, the PCM registry pusher and
     * streamAudioFile; the bytes go unchanged to the current engine's helper and are dropped
     * without notice when A is disabled or the helper is null.
     */
    private fun pushAstAudioToA(data: ByteArray) {
        if (!isAstAEnabled()) return
        if (usesSpeechTranslationEngine()) {
            speechTranslationHelperA?.pushAudioData(data)
        } else {
            microsoftAstHelperA?.pushAudioData(data)
        }
    }

    /**
     * Mirror of pushAstAudioToA for side B, and also gated by instanceCount.
     */
    private fun pushAstAudioToB(data: ByteArray) {
        if (!isAstBEnabled()) return
        if (usesSpeechTranslationEngine()) {
            speechTranslationHelperB?.pushAudioData(data)
        } else {
            microsoftAstHelperB?.pushAudioData(data)
        }
    }

    /**
     * The router write runs later on the main thread, after the caller's mutex has been released,
     * so the lock orders the posts rather than covering the write itself.
     */
    internal fun writeExternalLeftAudioData(data: ByteArray) {
        mainHandler.post { AstOutputPcmRouter.writeLeftChannel(data) }
    }

    internal fun writeExternalRightAudioData(data: ByteArray) {
        mainHandler.post { AstOutputPcmRouter.writeRightChannel(data) }
    }

    /**
     * The event goes to the shared provider bridge under "azure" synchronously on the caller's
     * thread, even when no Dart listener exists; only delivery to the local sink is skipped then.
     */
    private fun sendAstEvent(event: Map<String, Any>) {
        AstProviderEventBridge.emit("azure", event)
        if (astEventSink == null) {
            FileLogger.w(tag, "无法发送AST事件：事件通道未准备好")
            return
        }
        // The sink is read again inside the post because onCancel may clear it between the check
        // and the run; the safe call then drops the event.
        mainHandler.post {
            try {
                astEventSink?.success(event)
            } catch (e: Exception) {
                FileLogger.e(tag, "发送AST事件失败: ${e.message}")
            }
        }
    }

    /**
     * Unlike sendAstEvent there is no bridge; translateText refuses to start when this sink is
     * null, so its translationStarted event has a listener when it is sent.
     */
    internal fun sendTranslationEvent(event: Map<String, Any>) {
        if (translationEventSink == null) {
            FileLogger.w(tag, "无法发送翻译事件：事件通道未准备好")
            return
        }
        mainHandler.post {
            try {
                translationEventSink?.success(event)
            } catch (e: Exception) {
                FileLogger.e(tag, "发送翻译事件失败: ${e.message}")
            }
        }
    }

    /**
     * No readiness check or warning here: a missing sink just drops the event inside the posted
     * block.
     */
    internal fun sendTtsEvent(event: Map<String, Any>) {
        mainHandler.post {
            try {
                ttsEventSink?.success(event)
            } catch (e: Exception) {
                FileLogger.e(tag, "发送 TTS 事件失败: ${e.message}")
            }
        }
    }

    /**
     * Same pattern for ASR: events sent while no listener is attached are dropped without logging.
     */
    internal fun sendAsrEvent(event: Map<String, Any>) {
        mainHandler.post {
            try {
                asrEventSink?.success(event)
            } catch (e: Exception) {
                FileLogger.e(tag, "发送 ASR 事件失败: ${e.message}")
            }
        }
    }

    /**
     * Everything the handlers rely on is set here, so this must complete before any handler call
     * reaches the helpers or the context.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext

        // AST Integration
        astChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "microsoft_speech/ast")
        // The channel handler and the registry delegate below are separate AstMethodHandler
        // instances. Being inner classes, they share this plugin's helpers and settings.
        astChannel.setMethodCallHandler(AstMethodHandler())
        // Lets other plugins route AST method calls for the "azure" provider into the same logic
        // as microsoft_speech/ast; removed again in onDetachedFromEngine.
        AstProviderMethodRegistry.register(
            "azure",
            object : AstProviderMethodHandler {
                private val delegate = AstMethodHandler()
                override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                    delegate.onMethodCall(call, result)
                }
            },
        )
        // Registry entry through which external audio sources reach pushAstAudioToA/B without a
        // MethodChannel round trip.
        AstProviderPcmRegistry.register(
            "azure",
            object : AstProviderPcmPusher {
                override fun pushAudioToA(data: ByteArray) {
                    pushAstAudioToA(data)
                }

                override fun pushAudioToB(data: ByteArray) {
                    pushAstAudioToB(data)
                }
            },
        )

        // AST Translation Integration
        translationChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "microsoft_speech/translation")
        translationChannel.setMethodCallHandler(TranslationMethodHandler())

        astEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "microsoft_speech/ast_events")
        // The stream handlers only store and clear their sink; each sender decides what happens
        // when it is null.
        astEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                astEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                astEventSink = null
            }
        })

        translationEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "microsoft_speech/translation_events")
        translationEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                translationEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                translationEventSink = null
            }
        })

        ttsChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "microsoft_speech/tts")
        ttsChannel.setMethodCallHandler(TtsMethodHandler())
        ttsEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "microsoft_speech/tts_events")
        ttsEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                ttsEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                ttsEventSink = null
            }
        })

        asrChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "microsoft_speech/asr")
        asrChannel.setMethodCallHandler(AsrMethodHandler())
        asrEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "microsoft_speech/asr_events")
        asrEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                asrEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                asrEventSink = null
            }
        })

        // 初始化翻译服务（双实例）
        microsoftAstHelperA = IntegratedSpeechTranslationService(context)
        microsoftAstHelperB = IntegratedSpeechTranslationService(context)
        // Both engine pairs are built up front whichever engine Dart later picks;
        // initializeIntegrated only configures them.
        speechTranslationHelperA = AzureSpeechTranslationService()
        speechTranslationHelperB = AzureSpeechTranslationService()

        // 初始化微软翻译服务
        microsoftTranslationService = MicrosoftTranslationServiceImpl()
    }

    /**
     * Registry entries are removed first, so other plugins stop reaching this instance before its
     * channel handlers and services are released.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        AstProviderMethodRegistry.unregister("azure")
        AstProviderPcmRegistry.unregister("azure")
        astChannel.setMethodCallHandler(null)
        translationChannel.setMethodCallHandler(null)
        astEventChannel.setStreamHandler(null)
        translationEventChannel.setStreamHandler(null)
        ttsChannel.setMethodCallHandler(null)
        ttsEventChannel.setStreamHandler(null)
        // Cancelling the supervisor itself cancels queued and running speakOnce jobs and leaves
        // ttsScope unable to run new ones.
        ttsSupervisor.cancel()
        microsoftTtsImpl?.dispose()
        microsoftTtsImpl = null
        asrChannel.setMethodCallHandler(null)
        asrEventChannel.setStreamHandler(null)
        microsoftAsrImpl?.dispose()
        microsoftAsrImpl = null

        // The four dispose calls share one try, so an exception from an earlier helper skips the
        // ones after it; only the message is logged.
        try {
            microsoftAstHelperA?.dispose()
            microsoftAstHelperB?.dispose()
            speechTranslationHelperA?.dispose()
            speechTranslationHelperB?.dispose()
        } catch (e: Exception) {
            FileLogger.e(tag, "释放资源失败: ${e.message}")
        }
    }

    // ------------------------------AST集成-----------------------------------------------------------

    inner class AstMethodHandler : MethodChannel.MethodCallHandler {
        /**
         * Push calls answer at once, initializeIntegrated answers from a main-thread coroutine
         * after helper setup, and start, stop and dispose turn exceptions into error codes.
         */
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "pushAudioToA" -> {
                    // A missing data argument yields invalid_args; an empty array is forwarded as
                    // is.
                    val data = call.argument<ByteArray>("data")
                    if (data == null) {
                        result.error("invalid_args", "data is required", null)
                        return
                    }
                    pushAstAudioToA(data)
                    result.success(true)
                }
                "pushAudioToB" -> {
                    val data = call.argument<ByteArray>("data")
                    if (data == null) {
                        result.error("invalid_args", "data is required", null)
                        return
                    }
                    pushAstAudioToB(data)
                    result.success(true)
                }
                "initializeIntegrated" -> {
                    // An empty or absent provider counts as azure; any other name is rejected
                    // before any setting changes.
                    val providerName = call.argument<String>("provider").orEmpty()
                    if (providerName.isNotEmpty() && providerName != "azure") {
                        result.error(
                            "PROVIDER_MOVED",
                            "Provider '$providerName' has been moved to its dedicated plugin",
                            null
                        )
                        return
                    }

                    // The list is positional rather than a plain language list: 0 and 1 are
                    // recognition languages for A and B, 2 and 3 translation codes, 4 and 5 voice
                    // names. Missing positions take the defaults below, so a two-entry list gets
                    // translation codes zh-Hans/en-US and voices
                    // zh-CN-XiaoxiaoNeural/en-US-AriaNeural.
                    val supportedLanguages = call.argument<List<String>>("supportedLanguages") ?: listOf("zh-CN")

                    val instanceCount = call.argument<Int>("instanceCount") ?: 2
                    // Example: instanceCount 3 becomes 2 and 0 becomes 1, and the log line records
                    // the change; the clamped value governs all later push, start and stop calls,
                    // not only this initialization.
                    astInstanceCount = instanceCount.coerceIn(1, 2)
                    if (instanceCount != astInstanceCount) {
                        Log.d(tag, "initializeIntegrated: instanceCount=$instanceCount is clamped to $astInstanceCount")
                    }

                    // 从supportedLanguages推导AST的语言配置（第一个是A，第二个是B）
                    val lang0 = supportedLanguages.getOrElse(0) { "zh-CN" }

                    val lang1 = supportedLanguages.getOrElse(1) { "en-US" }
                    val translationLanguageA = supportedLanguages.getOrElse(2) { "zh-Hans" }
                    val translationLanguageB = supportedLanguages.getOrElse(3) { "en-US" }
                    val ttsVoiceA = supportedLanguages.getOrElse(4) { "zh-CN-XiaoxiaoNeural" }
                    val ttsVoiceB = supportedLanguages.getOrElse(5) { "en-US-AriaNeural" }
                    val enableAudioSynthesis = call.argument<Boolean>("enableAudioSynthesis") ?: true
                    val isBroadcastTranslation = call.argument<Boolean>("isBroadcastTranslation") ?: false
                    val enableAutoLanguageDetection = call.argument<Boolean>("enableAutoLanguageDetection") ?: false
                    // With detection on and languages en-US and en-US, distinct leaves a single
                    // candidate; empty codes are filtered, which happens only when the list itself
                    // holds empty strings, since the defaults are nonempty.
                    val autoDetectSourceLanguages = if (enableAutoLanguageDetection) {
                        listOf(lang0, lang1).filter { it.isNotEmpty() }.distinct()
                    } else {
                        emptyList()
                    }
                    Log.d(tag, "initializeIntegrated: enableAutoLanguageDetection=$enableAutoLanguageDetection, autoDetectSourceLanguages=$autoDetectSourceLanguages")

                    // 未知引擎回退到 integrated
                    val requestedEngine = (call.argument<String>("astEngine") ?: "integrated").lowercase()
                    // The request is lowercased first, so "Live_Interpreter" is accepted as
                    // live_interpreter.
                    astEngine = when (requestedEngine) {
                        "integrated", "live_interpreter", "speech_translation" -> requestedEngine
                        else -> "integrated"
                    }
                    Log.d(tag, "initializeIntegrated: supportedLanguages=$supportedLanguages astEngine=$astEngine")
                    currentAstProvider = "azure"

                    // Absent credentials become empty strings and are passed on; nothing here
                    // rejects an empty key or region.
                    val subscriptionKey = call.argument<String>("subscriptionKey") ?: ""
                    val region = call.argument<String>("region") ?: ""
                    val azureTranslationKey = call.argument<String>("azureTranslationKey") ?: ""
                    // Unlike the speech region, the translation region falls back to cn-north-1
                    // rather than to an empty string.
                    val translationRegion = call.argument<String>("azureTranslationRegion") ?: "cn-north-1"
                    val host = call.argument<String>("host") ?: ""
                    val translationEndpoint = call.argument<String>("azureTranslationEndpoint") ?: ""

                    if (currentAstProvider == "azure") {
                        Log.d(tag, "initializeIntegrated: ttsVoiceB${ttsVoiceB}, ttsVoiceA${ttsVoiceA}")
                        val azureConfig = AzureConfiguration(
                            subscriptionKey = subscriptionKey,
                            region = region,
                            host = host
                        )

                        // One text-translation config is shared by both integrated instances; the
                        // speech-translation engine does not receive it.
                        val translationConfig = TranslationConfiguration(
                            subscriptionKey = azureTranslationKey,
                            region = translationRegion,
                            endpoint = translationEndpoint
                        )

                        // 先计算好正向配置（lang0->lang1）
                        val translationConfig0 = IntegratedSpeechTranslationService.ServiceConfiguration(
                            sourceLanguage = lang0,
                            targetLanguage = lang1,
                            currentVoice = ttsVoiceB,
                            translationSourceLanguage = translationLanguageA,
                            translationTargetLanguage = translationLanguageB,
                            enableAutoLanguageDetection = enableAutoLanguageDetection,
                            autoDetectSourceLanguages = autoDetectSourceLanguages,
                            sourceTtsVoice = ttsVoiceA,
                            targetTtsVoice = ttsVoiceB,
                            enableAudioSynthesis = enableAudioSynthesis
                        )
                        // 再计算反向配置（lang1->lang0）
                        val translationConfig1 = IntegratedSpeechTranslationService.ServiceConfiguration(
                            sourceLanguage = lang1,
                            targetLanguage = lang0,
                            currentVoice = ttsVoiceA,
                            translationSourceLanguage = translationLanguageB,
                            translationTargetLanguage = translationLanguageA,
                            enableAutoLanguageDetection = enableAutoLanguageDetection,
                            autoDetectSourceLanguages = autoDetectSourceLanguages,
                            sourceTtsVoice = ttsVoiceB,
                            targetTtsVoice = ttsVoiceA,
                            enableAudioSynthesis = enableAudioSynthesis
                        )

                        // A handles lang0->lang1 and its audio goes left; B handles lang1->lang0
                        // and goes right. config0 uses ttsVoiceB as currentVoice and config1 uses
                        // ttsVoiceA, so each side speaks with the voice listed for its target,
                        // e.g. zh-CN->en-US uses en-US-AriaNeural with the defaults.
                        val callbackA = AstEventCallback(
                            "A", "$lang0->$lang1", { event -> sendAstEvent(event) }, {
                                    data ->
                                bleWriteScope.launch(start = CoroutineStart.UNDISPATCHED) {
                                    // UNDISPATCHED runs up to the lock on the callback's own
                                    // thread, so an uncontended chunk is posted before the
                                    // callback returns; a contended one suspends and resumes on IO
                                    // once the lock frees.
                                    bleLeftMutex.withLock {
                                        writeExternalLeftAudioData(data)
                                    }
                                }
                            }
                        )
                        val callbackB = AstEventCallback(
                            "B", "$lang1->$lang0", { event -> sendAstEvent(event) }, {
                                    data ->
                                bleWriteScope.launch(start = CoroutineStart.UNDISPATCHED) {
                                    bleRightMutex.withLock {
                                        writeExternalRightAudioData(data)
                                    }
                                }
                            }
                        )

                        // Only the speech-translation engine receives this flag; for
                        // speech_translation it is false.
                        val isLiveInterpreter = astEngine == "live_interpreter"

                        // 设置翻译服务 A/B 的标识
                        speechTranslationHelperA?.serviceId = "A"
                        // The ids are set on every call, even when the integrated engine or a
                        // single instance is selected.
                        speechTranslationHelperB?.serviceId = "B"

                        // The Dart call completes only after initialize has returned for the
                        // enabled helpers of the chosen engine; the other pair is left untouched.
                        kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main) {
                            if (usesSpeechTranslationEngine()) {
                                if (isAstAEnabled()) {
                                    speechTranslationHelperA?.initialize(azureConfig, translationConfig0, isLiveInterpreter, callbackA)
                                }
                                if (isAstBEnabled()) {
                                    speechTranslationHelperB?.initialize(azureConfig, translationConfig1, isLiveInterpreter, callbackB)
                                }
                            } else {
                                if (isAstAEnabled()) {
                                    // Integrated helpers get the shared text-translation config in
                                    // addition to their direction config.
                                    microsoftAstHelperA?.initialize(azureConfig, translationConfig, translationConfig0, callbackA)
                                }
                                if (isAstBEnabled()) {
                                    microsoftAstHelperB?.initialize(azureConfig, translationConfig, translationConfig1, callbackB)
                                }
                            }
                            result.success(true)
                        }
                    } else {
                        result.error("PROVIDER_MOVED", "Provider has been moved to its dedicated plugin", null)
                    }
                }

                "startContinuousTranslation" -> {
                    // An exception from A's start skips B's start and becomes
                    // START_CONTINUOUS_TRANSLATION_ERROR with its message.
                    try {
                        FileLogger.d(tag, "开启双向翻译 engine=$astEngine")
                        if (usesSpeechTranslationEngine()) {
                            if (isAstAEnabled()) speechTranslationHelperA?.startContinuousTranslation()
                            if (isAstBEnabled()) speechTranslationHelperB?.startContinuousTranslation()
                        } else {
                            if (isAstAEnabled()) microsoftAstHelperA?.startContinuousTranslation()
                            if (isAstBEnabled()) microsoftAstHelperB?.startContinuousTranslation()
                        }
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("START_CONTINUOUS_TRANSLATION_ERROR", e.message, null)
                    }
                }

                "stopContinuousTranslation" -> {
                    // Uses the same engine and instance checks as start, so stop reaches the pair
                    // that start reached as long as initializeIntegrated was not called in
                    // between.
                    try {
                        FileLogger.d(tag, "停止双向翻译")
                        if (usesSpeechTranslationEngine()) {
                            if (isAstAEnabled()) speechTranslationHelperA?.stopContinuousTranslation()
                            if (isAstBEnabled()) speechTranslationHelperB?.stopContinuousTranslation()
                        } else {
                            if (isAstAEnabled()) microsoftAstHelperA?.stopContinuousTranslation()
                            if (isAstBEnabled()) microsoftAstHelperB?.stopContinuousTranslation()
                        }
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("STOP_CONTINUOUS_TRANSLATION_ERROR", e.message, null)
                    }
                }

                "dispose" -> {
                    try {
                        FileLogger.d(tag, "释放双向 AST 资源")
                        // Unlike start and stop, dispose releases both engine types of each
                        // enabled side regardless of astEngine; a side disabled by instanceCount 1
                        // is not disposed here but is in onDetachedFromEngine.
                        if (isAstAEnabled()) { microsoftAstHelperA?.dispose(); speechTranslationHelperA?.dispose() }
                        if (isAstBEnabled()) { microsoftAstHelperB?.dispose(); speechTranslationHelperB?.dispose() }
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("AST_DISPOSE_ERROR", e.message, null)
                    }
                }

                "recognizeCallback" -> {
                    // Acknowledges the call; apart from the log line it does nothing.
                    FileLogger.d(tag, "recognizeCallback:")
                    result.success(true)
                }

                "path" -> {
                    // A missing filePath becomes an empty path, for which File.exists returns
                    // false, so the reply is FILE_NOT_FOUND.
                    val filePath = call.argument<String>("filePath") ?: ""
                    try {
                        val file = File(filePath)
                        // success is sent as soon as the read is scheduled; later read or size
                        // errors are only logged by streamAudioFile and never reach Dart.
                        if (file.exists()) {
                            // 使用协程读取本地音频文件
                            CoroutineScope(Dispatchers.IO).launch {
                                streamAudioFile(file)
                            }
                            result.success(true)
                        } else {
                            result.error("FILE_NOT_FOUND", "音频文件不存在: $filePath", null)
                        }
                    } catch (e: Exception) {
                        result.error("READ_FILE_ERROR", "读取音频文件失败: ${e.message}", null)
                    }
                }

                else -> result.notImplemented()
            }
        }

        /** 从真实音频文件流式读取并发送（去除 WAV 头部） - 在IO线程中执行 */
        internal suspend fun streamAudioFile(file: File) {
            // The whole file is read into memory and everything after a fixed 44-byte header is
            // treated as PCM; the header is skipped, not parsed. Example: a 32044-byte file yields
            // 32000 bytes, while a file of 44 bytes or fewer is logged and ignored.
            try {
                // 读取音频文件，去除WAV头部（44字节）
                val wavHeaderSize = 44
                val fileBytes = file.readBytes()
                if (fileBytes.size <= wavHeaderSize) {
                    FileLogger.e("TAG", "WAV 文件长度不足，无法去除头部: ${fileBytes.size} 字节")
                    return
                }
                val pcmData = fileBytes.copyOfRange(wavHeaderSize, fileBytes.size)
                // The push is switched to the main thread; only side A receives the file audio, as
                // one buffer, and only when A is enabled.
                withContext(Dispatchers.Main) {
                    pushAstAudioToA(pcmData)
                }
            } catch (e: Exception) {
                FileLogger.e("TAG", "读取音频文件失败: ${e.message}")
            }
        }
    }

    // ------------------------------AST翻译-----------------------------------------------------------
    private var microsoftTranslationService: MicrosoftTranslationServiceImpl? = null
    /**
     * Created on demand by initialize1 and reused; dispose1 releases it but keeps the reference,
     * so later process calls still find a non-null service.
     */
    private var microsoftTranslationAndTtsService: MicrosoftTranslationAndTtsService? = null

    // ------------------------------TTS-----------------------------------------------------------


    internal var microsoftTtsImpl: MicrosoftTTSServiceImpl? = null
    internal var ttsSubscriptionKey: String = ""
    internal var ttsRegion: String = ""
    internal var ttsHost: String = ""
    /**
     * Default voice for speakOnce when the call carries no nonblank voice; setVoice ignores null
     * or blank values.
     */
    private var ttsVoiceName: String = "zh-CN-XiaoxiaoNeural"
    /**
     * Parent of every speakOnce job: stop cancels its children, and detach cancels the supervisor
     * itself.
     */
    private val ttsSupervisor = SupervisorJob()
    private val ttsScope = CoroutineScope(Dispatchers.IO + ttsSupervisor)
    internal val ttsJobMutex = Mutex()
    /**
     * Used where the TTS service requires a callback but only the synthesized bytes are needed.
     */
    internal val noopTtsCallback: MicrosoftTTSServiceImpl.TtsCallback = NoopTtsCallback

    inner class TtsMethodHandler : MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "initialize" -> {
                    // The values are stored even when the reply is false, so a later initialize
                    // replaces them; an empty host is allowed.
                    ttsSubscriptionKey = call.argument<String>("subscriptionKey") ?: ""
                    ttsRegion = call.argument<String>("region") ?: ""
                    ttsHost = call.argument<String>("host") ?: ""
                    result.success(ttsSubscriptionKey.isNotEmpty() && ttsRegion.isNotEmpty())
                }
                "setVoice" -> {
                    val voice = call.argument<String>("voice")
                    if (!voice.isNullOrBlank()) {
                        ttsVoiceName = voice
                    }
                    result.success(true)
                }
                "speakOnce" -> {
                    // A null text is rejected, but empty text is accepted and queued.
                    val text = call.argument<String>("text")
                    if (text == null) {
                        result.error("INVALID_ARGUMENTS", "text不能为空", null)
                        return
                    }
                    val voice = call.argument<String>("voice")?.takeIf { !it.isBlank() } ?: ttsVoiceName
                    // The checks run in order (text, credentials, then event sink), and the first
                    // one that fails is reported.
                    if (ttsSubscriptionKey.isEmpty() || ttsRegion.isEmpty()) {
                        result.error("TTS_NOT_INITIALIZED", "请先初始化 TTS", null)
                        return
                    }
                    if (ttsEventSink == null) {
                        result.error("EVENT_CHANNEL_NOT_READY", "TTS 事件通道未就绪", null)
                        return
                    }
                    result.success(true)
                    // The reply is sent before synthesis starts, so outcomes arrive only as TTS
                    // events. ttsSynthesize holds the mutex, so speakOnce requests run one after
                    // another. Key and region are read when the job runs, not when it is queued.
                    ttsScope.launch {
                        ttsSynthesize(this@MicrosoftSpeechPlugin, voice, text)
                    }
                }
                "stop" -> {
                    // cancelChildren leaves the supervisor active, so later speakOnce calls still
                    // run; the current service object's stop is then called as well.
                    ttsSupervisor.cancelChildren()
                    microsoftTtsImpl?.stop()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    // ------------------------------ASR-----------------------------------------------------------
    private var microsoftAsrImpl: MicrosoftAsrServiceImpl? = null

    inner class AsrMethodHandler : MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "initialize" -> {
                    // An explicit language wins, otherwise the first supportedLanguages entry,
                    // otherwise zh-CN; the auto-detect list is the full array, or just lang when
                    // the array is empty. Example: no language and supportedLanguages [en-US,
                    // ja-JP] give lang en-US and candidates [en-US, ja-JP].
                    val key = call.argument<String>("subscriptionKey").orEmpty()
                    val reg = call.argument<String>("region").orEmpty()
                    val arr = call.argument<List<String>?>("supportedLanguages") ?: emptyList()
                    val single = call.argument<String?>("language")
                    val lang = single ?: (arr.firstOrNull() ?: "zh-CN")
                    val enableAuto = call.argument<Boolean?>("enableAutoLanguageDetection") ?: false
                    val autoList = if (arr.isEmpty()) listOf(lang) else arr
                    // Credentials are checked before the old service is disposed, so a call with
                    // an empty key or region leaves the current recognizer in place.
                    if (key.isEmpty() || reg.isEmpty()) {
                        result.error("BAD_ARGS", "subscriptionKey 与 region 不能为空", null)
                        return
                    }
                    // The previous service is released before the new one starts; if the new
                    // initialize fails, that one is disposed too and the field stays null.
                    microsoftAsrImpl?.dispose()
                    microsoftAsrImpl = null
                    val impl = MicrosoftAsrServiceImpl()
                    val cfg = MicrosoftAsrServiceImpl.AsrConfig(key, reg, lang, enableAuto, autoList, call.argument<String>("host") ?: "")
                    val ok = impl.initialize(cfg, AsrEventForwarder(this@MicrosoftSpeechPlugin))
                    if (ok) microsoftAsrImpl = impl else impl.dispose()
                    result.success(ok)
                }
                "startContinuousRecognition" -> {
                    val impl = microsoftAsrImpl
                    if (impl == null) {
                        result.error("NOT_INITIALIZED", "请先 initialize", null)
                        return
                    }
                    if (asrEventSink == null) {
                        result.error("EVENT_CHANNEL_NOT_READY", "请先监听 microsoft_speech/asr_events", null)
                        return
                    }
                    // The reply carries the service's own start outcome.
                    result.success(impl.startContinuousRecognition())
                }
                "stopContinuousRecognition" -> {
                    microsoftAsrImpl?.stopContinuousRecognition()
                    result.success(true)
                }
                "pushAudio" -> {
                    // Missing or empty audio answers false; with no service the audio is dropped
                    // yet the reply is still true.
                    val bytes = call.argument<ByteArray>("data")
                    if (bytes == null || bytes.isEmpty()) {
                        result.success(false)
                        return
                    }
                    microsoftAsrImpl?.pushAudioData(bytes)
                    result.success(true)
                }
                "dispose" -> {
                    microsoftAsrImpl?.dispose()
                    microsoftAsrImpl = null
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Two independent services share this channel: initialize1, process and dispose1 drive the
     * combined translate-and-speak service, while initialize, translateText and dispose drive the
     * text-only REST service. Long calls complete their result from a GlobalScope IO coroutine.
     */
    inner class TranslationMethodHandler : MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "initialize1" -> {
                    // The speech-prefixed names are tried first and the plain names second, and
                    // translation credentials default to the speech ones. Example: a call with
                    // only subscriptionKey and region sets all four values from those two.
                    val speechSubscriptionKey =
                        call.argument<String>("speechSubscriptionKey")
                            ?: call.argument<String>("subscriptionKey") ?: ""
                    val speechRegion = call.argument<String>("speechRegion")
                        ?: call.argument<String>("region") ?: ""
                    val translationSubscriptionKey = call.argument<String>("translationSubscriptionKey") ?: speechSubscriptionKey
                    val translationRegion = call.argument<String>("translationRegion") ?: speechRegion
                    FileLogger.d(tag, "initialize1 called, speechRegion=$speechRegion, translationRegion=$translationRegion")
                    // The service is created and stored before its initialization runs, so process
                    // finds it even if that initialization later fails.
                    val service = microsoftTranslationAndTtsService
                        ?: MicrosoftTranslationAndTtsService().also { microsoftTranslationAndTtsService = it }
                    val speechHost = call.argument<String>("speechHost") ?: ""
                    val translationEndpoint = call.argument<String>("translationEndpoint") ?: ""
                    kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) {
                        translationAndTtsInitialize(
                            speechSubscriptionKey,
                            speechRegion,
                            translationSubscriptionKey,
                            translationRegion,
                            speechHost,
                            translationEndpoint,
                            service,
                            this@MicrosoftSpeechPlugin,
                            result
                        )
                    }
                }

                "process" -> {
                    // All four strings must be present, but empty strings pass these checks.
                    val text = call.argument<String>("text")
                    if (text == null) {
                        result.error("INVALID_ARGUMENTS", "text不能为空", null)
                        return
                    }
                    val sourceLanguage = call.argument<String>("sourceLanguage")
                    if (sourceLanguage == null) {
                        result.error("INVALID_ARGUMENTS", "sourceLanguage不能为空", null)
                        return
                    }
                    val targetLanguage = call.argument<String>("targetLanguage")
                    if (targetLanguage == null) {
                        result.error("INVALID_ARGUMENTS", "targetLanguage不能为空", null)
                        return
                    }

                    val targetTTSLanguage = call.argument<String>("targetTTSLanguage")
                    if (targetTTSLanguage == null) {
                        result.error("INVALID_ARGUMENTS", "targetTTSLanguage不能为空", null)
                        return
                    }


                    FileLogger.d(
                        tag,
                        "process called, textLength=${text.length}, source=$sourceLanguage, target=$targetLanguage, targetTTSLanguage=$targetTTSLanguage"
                    )

                    // process requires initialize1 to have created the service at least once.
                    val service = microsoftTranslationAndTtsService
                    if (service == null) {
                        result.error("SERVICE_NOT_INITIALIZED", "请先调用 initialize", null)
                        return
                    }

                    // The file is named by target language alone; each request translates and
                    // synthesizes its own text and overwrites tts_output/<targetLanguage>.wav.
                    val cacheDir = File(context.filesDir, "tts_output")
                    kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) {
                        translationProcessAndSave(service, text, sourceLanguage, targetLanguage, targetTTSLanguage, cacheDir, this@MicrosoftSpeechPlugin, result)
                    }
                }

                "dispose1" -> {
                    FileLogger.d(tag, "dispose1 called, releasing MicrosoftTranslationAndTtsService")
                    microsoftTranslationAndTtsService?.dispose()
                    result.success(true)
                }

                "initialize" -> {
                    // The requested provider is lowercased and used only for the volcano warning;
                    // the REST provider is reset to microsoft in every case.
                    val provider = call.argument<String>("provider")?.lowercase() ?: "microsoft"
                    translationRestProvider = "microsoft"

                    try {
                        if (provider == "volcano") {
                            FileLogger.w(tag, "Volcano 翻译已移除，initialize 改走 microsoft")
                        }
                        // accessKey is a fallback name for the key and location for the region;
                        // the endpoint defaults to the public Translator host, retries to 3 and
                        // timeout to 10000. Reading them as Number lets an Int or a Long from Dart
                        // both convert.
                        val subscriptionKey =
                            call.argument<String>("subscriptionKey")
                                ?: call.argument<String>("accessKey")
                                ?: ""
                        val location = call.argument<String>("location")
                        val region = call.argument<String>("region") ?: location ?: ""
                        val endpoint = call.argument<String>("endpoint")
                            ?: "https://api.cognitive.microsofttranslator.com"
                        val maxRetryAttempts = call.argument<Number>("maxRetryAttempts")?.toInt() ?: 3
                        val timeout = call.argument<Number>("timeout")?.toLong() ?: 10000L

                        // Created on first use and reused by later initialize and translateText
                        // calls.
                        val service = microsoftTranslationService
                            ?: MicrosoftTranslationServiceImpl().also { microsoftTranslationService = it }

                        kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) {
                            translationInitialize(service, subscriptionKey, region, endpoint, maxRetryAttempts, timeout, this@MicrosoftSpeechPlugin, result)
                        }
                    } catch (e: Exception) {
                        // This catch covers only argument reading and service creation; the
                        // launched work reports through translationInitialize, which receives the
                        // result.
                        result.error("TRANSLATION_INIT_ERROR", e.message, null)
                    }
                }

                "translateText" -> {
                    val text = call.argument<String>("text")
                    if (text == null) {
                        result.error("INVALID_ARGUMENTS", "text不能为空", null)
                        return
                    }
                    val sourceLanguage = call.argument<String>("sourceLanguage")
                    if (sourceLanguage == null) {
                        result.error("INVALID_ARGUMENTS", "sourceLanguage不能为空", null)
                        return
                    }
                    val targetLanguage = call.argument<String>("targetLanguage")
                    if (targetLanguage == null) {
                        result.error("INVALID_ARGUMENTS", "targetLanguage不能为空", null)
                        return
                    }

                    Log.d(tag, "translateText: text=$text, sourceLanguage=$sourceLanguage, targetLanguage=$targetLanguage")

                    // 检查事件通道是否准备好
                    if (translationEventSink == null) {
                        result.error(
                            "EVENT_CHANNEL_NOT_READY",
                            "事件通道未准备好，无法执行翻译",
                            null
                        )
                        return
                    }

                    Log.d(tag, "translateText: 发送 translationStarted 事件")

                    // A per-call provider overrides the stored one, but every value ends up on the
                    // microsoft service; volcano only adds a warning.
                    val requestedProvider = call.argument<String>("provider")
                    val effectiveProvider = (requestedProvider ?: translationRestProvider).lowercase()
                    if (effectiveProvider == "volcano") {
                        FileLogger.w(tag, "Volcano 翻译已移除，translateText 改走 microsoft")
                    }
                    Log.d(tag, "translateText: provider=microsoft")
                    // Created here on demand when initialize has not run yet.
                    val service = microsoftTranslationService
                        ?: MicrosoftTranslationServiceImpl().also { microsoftTranslationService = it }

                    // 发送翻译开始事件
                    sendTranslationEvent(
                        mapOf(
                            "type" to "translationStarted",
                            "text" to text,
                            "sourceLanguage" to sourceLanguage,
                            "targetLanguage" to targetLanguage
                        )
                    )

                    // translationStarted is posted before the work is launched, and later events
                    // also go through the main handler, so Dart sees it first.
                    kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) {
                        translationText(service, text, sourceLanguage, targetLanguage, this@MicrosoftSpeechPlugin, result)
                    }

                }

                "dispose" -> {
                    try {
                        // Releases the REST service but keeps the reference, so later
                        // translateText calls reuse the same object.
                        microsoftTranslationService?.dispose()
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("TRANSLATION_DISPOSE_ERROR", e.message, null)
                    }
                }

                else -> result.notImplemented()
            }
        }
    }
}
