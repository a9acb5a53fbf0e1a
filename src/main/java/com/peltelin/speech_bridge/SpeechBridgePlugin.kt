/*
 * Bridges a Flutter method channel and event channel to native speech-translation providers, and
 * feeds device PCM audio to the active provider. Each method call has its provider name mapped to
 * one of four ids and a session method name renamed, then goes through AstProviderMethodRegistry.
 * "initializeIntegrated" records the provider and stereo routing and turns on the audio listener;
 * "dispose" turns it off and resets both to defaults. While the listener is on, each device buffer
 * is split by channel, has quiet samples zeroed and is pushed to the A or B stream of the current
 * provider.
 */
package com.peltelin.speech_bridge

import android.util.Log

import com.peltelin.native_audio_bridge.AstBroadcastIngressGate
import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import com.peltelin.native_audio_bridge.AstProviderEventBridge
import com.peltelin.native_audio_bridge.AstProviderMethodRegistry
import com.peltelin.native_audio_bridge.AstProviderPcmRegistry
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.math.abs

class SpeechBridgePlugin : FlutterPlugin {
    /**
     * Assigned in onAttachedToEngine; onDetachedFromEngine reads both, so it must not run before
     * attach or it throws.
     */
    private lateinit var astMethod: MethodChannel
    private lateinit var astEvents: EventChannel
    
    // AST相关状态
    private var astIngressActive = false
    
    private val logTag = "SpeechBridgePlugin"
    /**
     * Always stored normalized, so it can be passed straight to the PCM registry; dispose puts it
     * back to "azure".
     */
    private var currentAstProvider: String = "azure"
    /**
     * Holds only "left", "right" or "both"; it is read again for every stereo buffer.
     */
    private var stereoInputChannel = "both"
    /**
     * Samples with magnitude below this are zeroed; 0 or a negative value zeroes nothing, since
     * abs is never negative.
     */
    private var lowVolumeThreshold: Short = 0

    /**
     * The same key is used to add and remove the device listener, which lets removal find it.
     */
    private val astIngressListenerKey = "speech_bridge_ast_ingress"

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Initialize AST platform channels
        astMethod = MethodChannel(binding.binaryMessenger, "speech_bridge/ast")
        astEvents = EventChannel(binding.binaryMessenger, "speech_bridge/ast_events")
        
        // 统一注册AST账户方法调用处理器
        // 所有AST账户的方法调用都通过同一个handler分发到对应的账户
        astMethod.setMethodCallHandler(astMethodHandler())
        
        // The Dart listener's sink is passed to the event bridge, and cleared when the stream is
        // cancelled.
        astEvents.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                AstProviderEventBridge.setSink(events)
            }
            override fun onCancel(arguments: Any?) {
                AstProviderEventBridge.setSink(null)
            }
        })
    }

    private fun astMethodHandler(): MethodChannel.MethodCallHandler = MethodChannel.MethodCallHandler { call, result ->
        when (call.method) {
            "setLowVolumeThreshold" -> {
                // The Int is cut to a Short, so 70000 becomes 4464; a missing value gives 0.
                lowVolumeThreshold = (call.argument<Int>("threshold") ?: 0).toShort()
                result.success(true)
                return@MethodCallHandler
            }
            "initializeIntegrated" -> {
                val newProvider = normalizedProvider(extractProvider(call))
                // The old provider is disposed only while a session is active and the provider
                // really changes.
                if (astIngressActive && currentAstProvider != newProvider) {
                    releaseAstProvider(currentAstProvider)
                }
                currentAstProvider = newProvider
                val args = call.arguments as? Map<*, *>
                val inputChannelParam = (args?.get("stereoInputChannel") as? String)?.lowercase()
                stereoInputChannel = when (inputChannelParam) {
                    "left", "right" -> inputChannelParam
                    else -> "both"
                }
                // 设置AST账户音频输出通道
                AstOutputPcmRouter.setOutputChannel(stereoInputChannel)
                AstProviderEventBridge.setCurrentProvider(currentAstProvider)
                astIngressActive = true
                // There is no return here, so the call falls through to the generic dispatch and
                // the provider also gets "initializeIntegrated" and answers the result.
                updateIngressHandler()
            }
            "dispose" -> {
                // The ingress is switched off before the provider is disposed, so no PCM is pushed
                // to a provider being torn down.
                astIngressActive = false
                updateIngressHandler()
                // For dispose this is always the current provider, whatever provider argument the
                // call holds.
                val targetProvider = resolveDispatchProvider(call)
                val normalizedMethod = normalizedAstMethodName(call.method)
                val targetCall = if (normalizedMethod == call.method) {
                    call
                } else {
                    MethodCall(normalizedMethod, call.arguments)
                }
                AstProviderMethodRegistry.dispatch(targetProvider, targetCall, result)
                // The reset comes after the dispatch so the dispatch above still targets the old
                // provider.
                currentAstProvider = "azure"
                stereoInputChannel = "both"
                AstOutputPcmRouter.setOutputChannel(stereoInputChannel)
                AstProviderEventBridge.setCurrentProvider(currentAstProvider)
                return@MethodCallHandler
            }
        }

        // For example, "startAstSession" with provider "Alibaba" is lowercased to "alibaba",
        // mapped to "aliyun" and sent as "startContinuousTranslation".
        val targetProvider = resolveDispatchProvider(call)
        val normalizedMethod = normalizedAstMethodName(call.method)
        val targetCall = if (normalizedMethod == call.method) {
            call
        } else {
            MethodCall(normalizedMethod, call.arguments)
        }
        AstProviderMethodRegistry.dispatch(targetProvider, targetCall, result)
    }

    private fun normalizedAstMethodName(method: String): String {
        // Map session method names to the translation method names used by providers.
        return when (method) {
            "startAstSession" -> "startContinuousTranslation"
            "stopAstSession" -> "stopContinuousTranslation"
            else -> method
        }
    }

    private fun extractProvider(call: MethodCall): String {
        // Arguments that are not a map, or a missing provider key, give "", which
        // effectiveAstProvider replaces with the current provider.
        val args = call.arguments as? Map<*, *> ?: return ""
        return (args["provider"] as? String)?.lowercase() ?: ""
    }

    private fun effectiveAstProvider(call: MethodCall): String {
        val provider = extractProvider(call)
        return if (provider.isNotEmpty()) provider else currentAstProvider
    }

    private fun resolveDispatchProvider(call: MethodCall): String {
        return if (call.method == "dispose") {
            normalizedProvider(currentAstProvider)
        } else {
            normalizedProvider(effectiveAstProvider(call))
        }
    }

    private fun releaseAstProvider(provider: String) {
        val normalizedProvider = normalizedProvider(provider)
        val disposeCall = MethodCall("dispose", null)
        // This result only logs, so the outcome of the release never reaches Dart.
        val noOpResult = object : MethodChannel.Result {
            override fun success(result: Any?) {
                Log.d(logTag, "releaseAstProvider success id=$normalizedProvider")
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                Log.d(logTag, "releaseAstProvider error id=$normalizedProvider code=$errorCode msg=$errorMessage")
            }

            override fun notImplemented() {
                Log.d(logTag, "releaseAstProvider notImplemented id=$normalizedProvider")
            }
        }
        AstProviderMethodRegistry.dispatch(normalizedProvider, disposeCall, noOpResult)
    }

    /**
     * Any other name, including "", falls back to "azure".
     */
    private fun normalizedProvider(provider: String): String {
        return when (provider) {
            "doubao", "bytedance", "volcano" -> "doubao"
            "aliyun", "alibaba" -> "aliyun"
            "iflytek", "xfyun" -> "iflytek"
            else -> "azure"
        }
    }
    
    /**
     * 处理设备传来的PCM数据
     * 按声道数过滤低音量后分发到A/B账户
     */
    private fun handleDeviceStereoPcm(data: ByteArray, channels: Int) {
        when (channels) {
            1 -> {
                // The copy is needed because filterLowVolumeAudio changes its array in place.
                val filteredData = filterLowVolumeAudio(data.copyOf(), lowVolumeThreshold)
                val targetDispatcher = DeviceToAstAudioIngress.monoTargetServiceId
                // Mono audio goes to B only when the ingress reports "B"; any other value sends it
                // to A.
                if (targetDispatcher == "B") {
                    // 单声道发送到B账户
                    AstProviderPcmRegistry.pushAudioToB(currentAstProvider, filteredData)
                } else {
                    // 单声道发送到A账户（默认）
                    AstProviderPcmRegistry.pushAudioToA(currentAstProvider, filteredData)
                }
            }
            2 -> {
                // Each frame is 4 bytes, one 16-bit sample per channel; a trailing partial frame
                // is dropped, so 10 bytes give 2 frames and 8 bytes are used.
                val frameCount = data.size / 4
                val outA = ByteArray(frameCount * 2)
                val outB = ByteArray(frameCount * 2)
                var index = 0
                var frame = 0
                while (frame < frameCount) {
                    outA[index] = data[frame * 4]
                    outA[index + 1] = data[frame * 4 + 1]
                    outB[index] = data[frame * 4 + 2]
                    outB[index + 1] = data[frame * 4 + 3]
                    index += 2
                    frame += 1
                }
                val filteredA = filterLowVolumeAudio(outA, lowVolumeThreshold)
                val filteredB = filterLowVolumeAudio(outB, lowVolumeThreshold)
                // With "right" only the right channel goes to A; any other value, "left" included,
                // sends right to A and left to B.
                when (stereoInputChannel) {
                    "right" -> {
                        AstProviderPcmRegistry.pushAudioToA(currentAstProvider, filteredB)
                    }
                    else -> {
                        AstProviderPcmRegistry.pushAudioToA(currentAstProvider, filteredB)
                        AstProviderPcmRegistry.pushAudioToB(currentAstProvider, filteredA)
                    }
                }
            }
            else -> {
                // 不处理其他声道数
            }
        }
    }
    
    /**
     * 过滤低音量音频数据，返回处理后的数组。
     */
    private fun filterLowVolumeAudio(audioData: ByteArray, threshold: Short): ByteArray {
        // Samples are read as 16-bit little-endian; an odd final byte is skipped.
        for (i in 0 until audioData.size step 2) {
            if (i + 1 < audioData.size) {
                // The low byte is masked and the high byte keeps its sign: 0xFB,0xFF gives -5, so
                // with threshold 10 both bytes become 0.
                val value = ((audioData[i].toInt() and 0xFF) or (audioData[i + 1].toInt() shl 8)).toShort()
                if (abs(value.toInt()) < threshold) {
                    audioData[i] = 0
                    audioData[i + 1] = 0
                }
            }
        }
        return audioData
    }

    /**
     * The broadcast gate and the device listener both follow astIngressActive, so they are
     * switched together.
     */
    private fun updateIngressHandler() {
        // 控制 AST 发送门控
        AstBroadcastIngressGate.setEnabled(astIngressActive)
        
        // 按 astIngressActive 注册或移除设备音频监听
        if (astIngressActive) {
            Log.d(logTag, "updateIngressHandler: astIngressActive=$astIngressActive")
            DeviceToAstAudioIngress.addListener(astIngressListenerKey) { data, channels ->
                handleDeviceStereoPcm(data, channels)
            }
        } else {
            Log.d(logTag, "updateIngressHandler: removeListener")
            DeviceToAstAudioIngress.removeListener(astIngressListenerKey)
        }
    }

    /**
     * This clears the channel handlers, the gate, the listener and the sink; the provider,
     * stereoInputChannel and the threshold keep their values.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        astMethod.setMethodCallHandler(null)
        astEvents.setStreamHandler(null)
        astIngressActive = false
        AstOutputPcmRouter.setOutputChannel("both")
        AstBroadcastIngressGate.setEnabled(false)
        DeviceToAstAudioIngress.removeListener(astIngressListenerKey)
        AstProviderEventBridge.setSink(null)
    }
}
