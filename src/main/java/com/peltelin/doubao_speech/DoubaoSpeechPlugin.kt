/*
 * Bridges a Flutter method and event channel pair to two translation helpers that run in opposite
 * directions: A translates the source language into the target, and B translates back.
 * initializeIntegrated must run first. It fixes the instance count (1 or 2) and the broadcast and
 * synthesis flags, and it builds both configs; start, stop and push then act only on the enabled
 * helpers. Input PCM arrives either over the channel or through the shared PCM registry, and
 * synthesized audio from the helper callbacks goes to the left or right output channel by instance
 * id. Helper callbacks become event maps, sent to the shared event bridge and, on the main thread,
 * to the Flutter event sink.
 */
package com.peltelin.doubao_speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.doubao_speech.internal.Config
import com.peltelin.doubao_speech.internal.DoubaoE2ETranslateHelper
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
import java.util.concurrent.atomic.AtomicInteger

/**
 * The same instance is the channel handler and is also registered in the shared method registry,
 * so calls from either route end up in onMethodCall.
 */
class DoubaoSpeechPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Set only while the Dart side is listening; events emitted while it is null still reach the
     * shared bridge but are dropped for the channel.
     */
    private var eventSink: EventChannel.EventSink? = null
    private val tag = "DoubaoSpeechPlugin"
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented at the start of every initializeIntegrated call; isAstInitGenerationCurrent
     * compares a captured value against it.
     */
    private val astInitGeneration = AtomicInteger(0)
    private var helperA: DoubaoE2ETranslateHelper? = null
    private var helperB: DoubaoE2ETranslateHelper? = null

    /**
     * After any initializeIntegrated call this is 1 or 2: with 2 both helpers run, and with 1 only
     * A runs.
     */
    private var activeInstanceCount: Int = 2
    private var isBroadcastTranslation: Boolean = false
    private var enableAudioSynthesis: Boolean = true
    private var enableAutoLanguageDetection: Boolean = false

    private fun nextAstInitGeneration(): Int = astInitGeneration.incrementAndGet()

    private fun isAstInitGenerationCurrent(generation: Int): Boolean =
        astInitGeneration.get() == generation

    /**
     * A is enabled for any count of 1 or more, B only for 2, so B can never be enabled without A.
     */
    private fun isAEnabled(): Boolean = activeInstanceCount >= 1
    private fun isBEnabled(): Boolean = activeInstanceCount >= 2



    private fun logInstanceState(stage: String) {
        Log.d(
            tag,
            "$stage: activeInstanceCount=$activeInstanceCount, isAEnabled=${isAEnabled()}, isBEnabled=${isBEnabled()}, isBroadcastTranslation=$isBroadcastTranslation"
        )
    }

    /**
     * Routing examples: with count 2, A's audio goes right and B's goes left; with count 1 and
     * broadcast on, A's audio goes to both channels. Empty chunks are dropped before any write.
     */
    private fun writeAudioToUnifiedOutput(serviceId: String, data: ByteArray) {
        if (data.isEmpty()) return

        if (serviceId == "A") {
            AstOutputPcmRouter.writeRightChannel(data)

            if (activeInstanceCount == 1 && isBroadcastTranslation) {
                Log.d(tag, "fdfd111: data.size=${data.size}")
                AstOutputPcmRouter.writeLeftChannel(data)
            }
        } else {
            AstOutputPcmRouter.writeLeftChannel(data)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Both helpers are created on every attach, whatever the count later set by
        // initializeIntegrated.
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "doubao_speech/ast")
        eventChannel = EventChannel(binding.binaryMessenger, "doubao_speech/ast_events")
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
        helperA = DoubaoE2ETranslateHelper(context)
        helperB = DoubaoE2ETranslateHelper(context)
        AstProviderMethodRegistry.register("doubao", object : AstProviderMethodHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                this@DoubaoSpeechPlugin.onMethodCall(call, result)
            }
        })
        // The registry path is a second input route that applies the same enable checks as the
        // channel push methods, but it also records trace marks.
        AstProviderPcmRegistry.register("doubao", object : AstProviderPcmPusher {
            override fun pushAudioToA(data: ByteArray) {
                if (isAEnabled()) {
                    Log.d(tag, "pushAudioToA: data.size=${data.size}")
                    AstOutputPcmRouter.markLeftTrace("doubao", "A", data.size)
                    helperA?.pushAudioData(data)

                    // With one instance and no broadcast, the raw input is copied to the left
                    // channel, which B's synthesized audio would otherwise fill.
                    if (activeInstanceCount == 1 && !isBroadcastTranslation) {
                        AstOutputPcmRouter.writeLeftChannel(data)
                    }
                }
            }
            override fun pushAudioToB(data: ByteArray) {
                // With a count of 1 these pushes are ignored silently, with no error reported to
                // the pusher.
                if (isBEnabled()) {
                    Log.d(tag, "pushAudioToB: data.size=${data.size}")
                    AstOutputPcmRouter.markRightTrace("doubao", "b", data.size)
                    helperB?.pushAudioData(data)
                }
            }
        })
    }

    /**
     * The bridge is called on the caller's thread, while the sink is only touched on the main
     * looper, because Flutter event sinks must be used on the platform thread.
     */
    private fun emitEvent(payload: Map<String, Any>) {
        AstProviderEventBridge.emit("doubao", payload)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            eventSink?.success(payload)
        } else {
            mainHandler.post {
                eventSink?.success(payload)
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initializeIntegrated" -> {
                // This marks a new initialization generation before any state changes.
                nextAstInitGeneration()
                val wsUrl = call.argument<String>("wsUrl") ?: "wss://openspeech.bytedance.com/api/v4/ast/v2/translate"
                val appKey = call.argument<String>("appKey") ?: ""
                val accessKey = call.argument<String>("accessKey") ?: ""
                val resourceId = call.argument<String>("resourceId") ?: "volc.service_type.10053"
                val supportedLanguages = call.argument<List<String>>("supportedLanguages") ?: listOf("zh-CN", "en-US", "zh", "en")
                val requestedInstanceCount = call.argument<Int>("instanceCount") ?: 2
                val wasBEnabled = isBEnabled()
                // Out-of-range requests are clamped, for example 0 becomes 1 and 5 becomes 2.
                activeInstanceCount = requestedInstanceCount.coerceIn(1, 2)
                // Only a drop from two instances to one disposes B; A is never disposed here.
                if (wasBEnabled && !isBEnabled()) helperB?.dispose()
                isBroadcastTranslation = call.argument<Boolean>("isBroadcastTranslation") ?: false
                enableAudioSynthesis = call.argument<Boolean>("enableAudioSynthesis") ?: true
                enableAutoLanguageDetection = call.argument<Boolean>("enableAutoLanguageDetection") ?: false
                if (requestedInstanceCount != activeInstanceCount) {
                    Log.d(
                        tag,
                        "initializeIntegrated: instanceCount=$requestedInstanceCount is clamped to $activeInstanceCount"
                    )
                }
                logInstanceState("initializeIntegrated")

                // Only entries 2 and 3 of the list are used, so the default list gives A zh→en and
                // B en→zh; a list of three entries makes the target fall back to "en".
                val sourceA = if (supportedLanguages.size > 2) supportedLanguages[2] else "zh"
                val targetA = if (supportedLanguages.size > 3) supportedLanguages[3] else "en"
                
                val configA = Config(
                    wsUrl = wsUrl,
                    appKey = appKey,
                    accessKey = accessKey,
                    resourceId = resourceId,
                    sourceLanguage = sourceA,
                    targetLanguage = targetA,
                    enableAudioSynthesis = enableAudioSynthesis
                )
                
                // B is A with the languages swapped, so the two helpers translate in opposite
                // directions.
                val configB = Config(
                    wsUrl = wsUrl,
                    appKey = appKey,
                    accessKey = accessKey,
                    resourceId = resourceId,
                    sourceLanguage = targetA,
                    targetLanguage = sourceA,
                    enableAudioSynthesis = enableAudioSynthesis
                )

                // A disabled helper counts as success, while an enabled but null helper counts as
                // failure; the callbacks receive A's languages in the order (target, source) and
                // B's swapped.
                val initA = if (isAEnabled()) helperA?.initialize(configA, callback("A", targetA, sourceA)) ?: false else true
                val initB = if (isBEnabled()) helperB?.initialize(configB, callback("B", sourceA, targetA)) ?: false else true
                result.success(initA && initB)
            }
            "startContinuousTranslation" -> {

                logInstanceState("startContinuousTranslation")
                val okA = if (isAEnabled()) helperA?.startContinuousTranslation() ?: false else true
                // B is started only if A started, so a failure of A leaves B untouched and the
                // reply false.
                val okB = if (okA) (if (isBEnabled()) helperB?.startContinuousTranslation() ?: false else true) else false
                result.success(okB)

            }
            "stopContinuousTranslation" -> {

                logInstanceState("stopContinuousTranslation")
                val okA = if (isAEnabled()) helperA?.stopContinuousTranslation() ?: false else true
                // Unlike start, B is stopped whatever A's result; the reply is the AND of both.
                val okB = if (isBEnabled()) helperB?.stopContinuousTranslation() ?: false else true
                result.success(okA && okB)

            }
            "pushAudioToA" -> {
                val data = call.argument<ByteArray>("data")
                Log.d(tag, "pushAudioToA: data.size=${data?.size}")
                // Unlike the registry route, the channel route rejects a missing payload with an
                // error.
                if (data == null) {
                    result.error("invalid_args", "data is required", null)
                } else {
                    // The reply is true even when A is disabled and the data is dropped.
                    if (isAEnabled()) {
                        helperA?.pushAudioData(data)
                    }
                    result.success(true)
                }
            }
            "pushAudioToB" -> {
                val data = call.argument<ByteArray>("data")
                if (data == null) {
                    result.error("invalid_args", "data is required", null)
                } else {
                    // As with A, a disabled B still gives a true reply.
                    if (isBEnabled()) {
                        helperB?.pushAudioData(data)
                    }
                    result.success(true)
                }
            }
            "dispose" -> {

                logInstanceState("dispose")

                // Both helpers are disposed here, whatever the current count, as in
                // onDetachedFromEngine.
                helperA?.dispose()
                helperB?.dispose()
                result.success(true)
            }
            "path" -> {
                val filePath = call.argument<String>("filePath") ?: ""
                val file = File(filePath)
                // A missing path argument becomes an empty path, which goes through the same
                // existence check.
                if (!file.exists()) {
                    result.error("FILE_NOT_FOUND", "音频文件不存在: $filePath", null)
                    return
                }
                // 在后台线程读取文件，避免阻塞主线程
                Thread {
                    try {
                        val fileData = file.readBytes()
                        // The payload is taken as everything after a fixed 44-byte header: a
                        // 1044-byte file yields 1000 PCM bytes, and a file of 44 bytes or less
                        // yields nothing.
                        val wavHeaderSize = 44  // WAV 文件头大小
                        if (fileData.size > wavHeaderSize) {
                            val pcmData = fileData.copyOfRange(wavHeaderSize, fileData.size)
                            // The write is posted back to the main looper rather than run on the
                            // reader thread.
                            mainHandler.post { AstOutputPcmRouter.writeRightChannel(pcmData) }
                        }
                    } catch (e: Exception) {
                        Log.d(tag, "path 读取 WAV 失败: ${e.message}")
                    }
                }.start()
                // The reply comes before the read finishes, so read failures are only logged and
                // never reach the caller.
                result.success(true)
            }
            "recognizeCallback" -> {

                // Only logs and acknowledges the call; no state changes.
                Log.d(tag, "recognizeCallback")
                result.success(true)

            }
            else -> result.notImplemented()
        }
    }

    /**
     * The instance's target language is reported as "targetLanguage" in translation events, its
     * source language as "language" in recognition events.
     */
    private fun callback(serviceId: String, targetLanguage: String, sourceLanguage: String): DoubaoE2ETranslateHelper.Callback {
        return object : DoubaoE2ETranslateHelper.Callback {
            override fun onSessionStarted(sessionId: String) {
                Log.d(tag, "onSessionStarted: serviceId=$serviceId sessionId=$sessionId targetLanguage=$targetLanguage")
                // Session start and stop events carry "sessionId", while text events carry the
                // same id as "utteranceId".
                emitEvent(mapOf("type" to "sessionStarted", "serviceId" to serviceId, "sessionId" to sessionId))
            }
            override fun onPartialText(sessionId: String, text: String) {
                Log.d(tag, "onPartialText: serviceId=$serviceId sessionId=$sessionId text=$text targetLanguage=$targetLanguage")
                emitEvent(mapOf("type" to "translatedInterim", "serviceId" to serviceId, "utteranceId" to sessionId, "translatedText" to text, "targetLanguage" to targetLanguage))
            }
            override fun onPartialSourceText(sessionId: String, text: String) {
                Log.d(tag, "onPartialSourceText: serviceId=$serviceId sessionId=$sessionId text=$text targetLanguage=$targetLanguage")
                emitEvent(mapOf("type" to "recognizing", "serviceId" to serviceId, "utteranceId" to sessionId, "text" to text, "language" to sourceLanguage))
            }
            override fun onFinalSourceText(sessionId: String, finalText: String) {
                Log.d(tag, "onFinalSourceText: serviceId=$serviceId sessionId=$sessionId finalText=$finalText targetLanguage=$targetLanguage")
                emitEvent(mapOf("type" to "recognized", "serviceId" to serviceId, "utteranceId" to sessionId, "text" to finalText, "language" to sourceLanguage))
            }
            override fun onFinalTranslatedText(sessionId: String, finalText: String) {
                Log.d(tag, "onFinalTranslatedText: serviceId=$serviceId sessionId=$sessionId finalText=$finalText targetLanguage=$targetLanguage")
                emitEvent(mapOf("type" to "translated", "serviceId" to serviceId, "utteranceId" to sessionId, "translatedText" to finalText, "targetLanguage" to targetLanguage))
            }
            override fun onPartialAudio(sessionId: String, data: ByteArray) {
                Log.d(tag, "onPartialAudio: serviceId=$serviceId sessionId=$sessionId data.size=${data.size}")
                // The flag is read when each chunk arrives, so a later initializeIntegrated call
                // changes routing for sessions already running.
                if (enableAudioSynthesis) {
                    writeAudioToUnifiedOutput(serviceId, data)
                }
            }
            override fun onSessionFinished(sessionId: String, finalText: String, finalAudio: ByteArray) {
                Log.d(tag, "onSessionFinished: serviceId=$serviceId sessionId=$sessionId finalText=$finalText finalAudio.size=${finalAudio.size}")
                // The final text and audio passed here are only logged; the event carries just the
                // ids.
                emitEvent(mapOf("type" to "sessionStopped", "serviceId" to serviceId, "sessionId" to sessionId))
            }
            override fun onSessionError(sessionId: String, code: Int, message: String) {
                Log.d(tag, "onSessionError: serviceId=$serviceId sessionId=$sessionId code=$code message=$message")
                emitEvent(mapOf("type" to "error", "serviceId" to serviceId, "code" to code, "message" to message))
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Registrations are removed before the helpers are disposed, so neither route can reach a
        // helper while it is being disposed.
        AstProviderMethodRegistry.unregister("doubao")
        AstProviderPcmRegistry.unregister("doubao")
        // The channels are lateinit, so this assumes onAttachedToEngine has already run.
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        helperA?.dispose()
        helperB?.dispose()
    }
}
