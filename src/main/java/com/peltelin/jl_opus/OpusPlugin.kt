/*
 * Connects a Flutter method channel and event channel to an Opus decode manager, and to a PCM
 * player for live playback of device audio. Method calls create, start, feed, stop and release the
 * manager. Decoded frames, start and complete changes, and errors come back through the manager's
 * callback and are pushed to Dart as maps on the event channel. PCM from DeviceToAstAudioIngress
 * is also forwarded as an event tagged "device_ingress". When realtime playback is enabled, that
 * PCM is scaled by the current gain and appended to the player. Events are dropped while no Dart
 * listener is subscribed.
 */
package com.peltelin.jl_opus

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.bluetooth_native_core.shared.LXOpusAudioManager
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import com.peltelin.native_system_audio.PcmStreamPlayer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * OPUS插件 - 使用LXOpusAudioManager提供OPUS解码功能
 */
class OpusPlugin: FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Application context captured in onAttachedToEngine; building the manager and starting the
     * player both need it, so they can only run after attach.
     */
    private lateinit var context: Context
    /**
     * Null until ensureOpusAudioManager runs, and reset to null on detach; calls that arrive while
     * it is null report false or failure instead of throwing.
     */
    private var opusAudioManager: LXOpusAudioManager? = null
    /**
     * Set by onListen and cleared by onCancel; while it is null every event is discarded.
     */
    private var streamSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One player instance reused across every enable and disable cycle.
     */
    private val realtimePlayback = PcmStreamPlayer()
    /**
     * True only when the latest start of the player returned true; handleExternalPcm reads it to
     * decide whether ingress PCM is played.
     */
    private var realtimeDecodeEnabled = false
    /**
     * Last requested format; dispose and detach pass it back when they disable playback.
     */
    private var realtimeSampleRate = 16000
    private var realtimeChannels = 1
    // 实时播报的线性增益，由 setRealtimePlaybackGain 设置
    private var playbackGainLinear = 1.0f
    /**
     * The same key must be used in addListener and removeListener, or the ingress listener
     * outlives the plugin.
     */
    private val ingressListenerKey = "opus_realtime_playback"

    companion object {
        private const val TAG = "OpusPlugin"
        private const val CHANNEL_NAME = "com.peltelin.opus"
        private const val EVENT_CHANNEL_NAME = "com.peltelin.opus/events"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_NAME)
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                streamSink = events
            }

            override fun onCancel(arguments: Any?) {
                streamSink = null
            }
        })

        // The manager is only constructed here; its initialize() runs on the initOpusDecoder call.
        ensureOpusAudioManager()
        // The lambda's channel parameter is an audio channel count and shadows the MethodChannel
        // field.
        DeviceToAstAudioIngress.addListener(ingressListenerKey) { data, channel ->
            handleExternalPcm(data, channel)
        }
    }

    /**
     * Creates the manager once and wires its callback; later calls keep the existing instance, so
     * initOpusDecoder after dispose reuses the object that cleanup() was called on.
     */
    private fun ensureOpusAudioManager() {
        if (opusAudioManager == null) {
            opusAudioManager = LXOpusAudioManager(context).apply {
                setCallback(object : LXOpusAudioManager.OpusAudioCallback {
                    override fun onAudioDataDecoded(data: ByteArray, channel: Int) {
                        // Decoded frames carry only raw bytes, with no channel or source key,
                        // unlike ingress events.
                        sendEventOnMainThread(mapOf(
                            "event" to "onDecodeStream",
                            "type" to "stream",
                            "data" to data
                        ))
                    }

                    override fun onAudioDataEncoded(data: ByteArray) {
                        // 编码用不到
                    }

                    override fun onDecodeStreamStateChanged(isStarted: Boolean) {
                        if (isStarted) {
                            sendEventOnMainThread(mapOf(
                                "event" to "onStart",
                                "type" to "stream"
                            ))
                        } else {
                            sendEventOnMainThread(mapOf(
                                "event" to "onComplete",
                                "type" to "stream"
                            ))
                        }
                    }

                    override fun onEncodeStreamStateChanged(isStarted: Boolean) {
                        // 不使用编码回调
                    }

                    override fun onError(errorType: String, code: Int, message: String?) {
                        // errorType replaces the usual "stream" value in the type field.
                        sendEventOnMainThread(mapOf(
                            "event" to "onError",
                            "type" to errorType,
                            "code" to code,
                            "message" to message
                        ))
                    }
                })
            }
        }
    }

    private fun sendEventOnMainThread(event: Map<String, Any?>) {
        // Returning early avoids posting work when nobody listens; the posted block still uses ?.
        // because the listener may cancel before it runs.
        if (streamSink == null) {
            return
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            streamSink?.success(event)
            return
        }
        mainHandler.post {
            streamSink?.success(event)
        }
    }

    private fun sendResultOnMainThread(result: Result, value: Any?) {
        // Replies are delivered at once on the main thread and posted to it otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            result.success(value)
            return
        }
        mainHandler.post {
            result.success(value)
        }
    }

    private fun sendErrorOnMainThread(result: Result, errorCode: String, errorMessage: String?, errorDetails: Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            result.error(errorCode, errorMessage, errorDetails)
            return
        }
        mainHandler.post {
            result.error(errorCode, errorMessage, errorDetails)
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initOpusDecoder" -> {
                ensureOpusAudioManager()
                // A false result or a null manager both yield INIT_FAILED.
                if (opusAudioManager?.initialize() == true) {
                    Log.d(TAG, "LXOpusAudioManager 初始化成功")
                    result.success(true)
                } else {
                    sendErrorOnMainThread(result, "INIT_FAILED", "LXOpusAudioManager 初始化失败", null)
                }
            }

            "startDecodeStream" -> {
                // Missing arguments default to no header, mono and 16000 Hz.
                val hasHeader = call.argument<Boolean>("hasHeader") ?: false
                val channel = call.argument<Int>("channel") ?: 1
                val sampleRate = call.argument<Int>("sampleRate") ?: 16000
                // The bitrate is fixed at 16, as the services pass it. A null manager counts as a failed start.
                val started = opusAudioManager?.startDecodeStream(
                    hasHeader = hasHeader,
                    channel = channel,
                    sampleRate = sampleRate,
                    bitrate = 16L
                ) == true

                if (started) {
                    sendResultOnMainThread(result, true)
                } else {
                    sendErrorOnMainThread(result, "DECODE_STREAM_START_FAILED", "启动流解码失败", null)
                }
            }

            "writeAudioStream" -> {
                val data = call.argument<ByteArray>("data")
                // A missing or non-byte-array payload gives INVALID_ARGS; the return leaves
                // onMethodCall only.
                if (data == null) {
                    sendErrorOnMainThread(result, "INVALID_ARGS", "音频数据不能为空", null)
                    return
                }
                // With no manager the bytes are silently dropped, yet the reply is still true.
                opusAudioManager?.processAudioData(data)
                sendResultOnMainThread(result, true)
            }

            "stopDecodeStream" -> {
                // A null manager replies false rather than an error.
                val stopped = opusAudioManager?.stopDecodeStream() == true
                sendResultOnMainThread(result, stopped)
            }

            "isDecoding" -> {
                val isDecoding = opusAudioManager?.isDecoding() == true
                sendResultOnMainThread(result, isDecoding)
            }

            "setRealtimeDecodeEnabled" -> {
                // When disabling, the sample rate and channel are only stored.
                val enabled = call.argument<Boolean>("enabled") ?: false
                val sampleRate = call.argument<Int>("sampleRate") ?: 16000
                val channel = call.argument<Int>("channel") ?: 1
                updateRealtimeDecodeEnabled(enabled, sampleRate, channel)
                sendResultOnMainThread(result, true)
            }

            "setRealtimePlaybackGain" -> {
                // gain 12 对应 1.0x，线性增益 = gain / 12，范围 0.125x ~ 8x
                val gain = call.argument<Double>("gain")?.toFloat() ?: 12.0f
                // Worked: gain 24 gives 2.0x; gain 0.5 gives about 0.042, raised to 0.125; gain
                // 200 gives about 16.7, lowered to 8.
                playbackGainLinear = (gain / 12.0f).coerceIn(0.125f, 8.0f)
                sendResultOnMainThread(result, true)
            }

            "decodeOpusFile" -> {
                result.notImplemented()
            }

            "dispose" -> {
                // Stops playback and cleans up the manager but keeps the instance and the ingress
                // listener registered.
                updateRealtimeDecodeEnabled(false, realtimeSampleRate, realtimeChannels)
                opusAudioManager?.cleanup()
                sendResultOnMainThread(result, true)
            }
            
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Playback stops before the listener is removed. Dropping the manager afterwards lets a
        // later attach build a fresh one.
        updateRealtimeDecodeEnabled(false, realtimeSampleRate, realtimeChannels)
        DeviceToAstAudioIngress.removeListener(ingressListenerKey)
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        opusAudioManager?.cleanup()
        opusAudioManager = null
    }

    private fun updateRealtimeDecodeEnabled(enabled: Boolean, sampleRate: Int, channel: Int) {
        realtimeSampleRate = sampleRate
        realtimeChannels = channel
        if (!enabled) {
            realtimeDecodeEnabled = false
            realtimePlayback.stop()
            return
        }

        // The start result becomes the flag, so a failed start leaves playback off and later
        // ingress PCM is only forwarded as events.
        realtimeDecodeEnabled = realtimePlayback.start(
            context = context,
            sampleRateHz = sampleRate,
            channels = channel,
            bitsPerSample = 16,
        )
        if (!realtimeDecodeEnabled) {
            Log.d(TAG, "实时播报播放器启动失败 sampleRate=$sampleRate channel=$channel")
        }
    }

    private fun handleExternalPcm(data: ByteArray, channel: Int) {
        // Every ingress chunk reaches Dart first, unscaled, whether or not playback is on.
        sendEventOnMainThread(mapOf(
            "event" to "onDecodeStream",
            "type" to "stream",
            "data" to data,
            "channel" to channel,
            "source" to "device_ingress"
        ))
        if (!realtimeDecodeEnabled) {
            return
        }
        // 播放前对 PCM16 应用全局增益
        val audioToPlay = if (playbackGainLinear == 1.0f) {
            data
        } else {
            applyLinearGainPcm16(data, playbackGainLinear)
        }
        // A failed append is only logged, and that chunk is lost.
        if (!realtimePlayback.append(context, audioToPlay)) {
            Log.d(TAG, "实时播报写入失败")
        }
    }

    /// PCM16 LE → Short → ×Linear → 钳位 → PCM16 LE
    private fun applyLinearGainPcm16(input: ByteArray, linear: Float): ByteArray {
        if (input.isEmpty()) return input
        if (linear == 1f) return input
        // 保证 PCM16 对齐
        if (input.size % 2 != 0) return input

        val output = ByteArray(input.size)
        var i = 0
        while (i < input.size) {
            // Masking stops sign extension of the low byte; the high byte keeps its sign, so lo or
            // hi forms the signed sample.
            val lo = input[i].toInt() and 0xFF
            val hi = input[i + 1].toInt() shl 8
            val sample = (lo or hi).toShort()
            // Worked: bytes 0x00, 0x40 give 16384; at 2.0x this is 32768, clamped to 32767 and
            // written back as 0xFF, 0x7F. toInt truncates toward zero.
            val scaled = (sample * linear).toInt().coerceIn(-32768, 32767)
            output[i] = (scaled and 0xFF).toByte()
            // The arithmetic shift then mask extracts the high byte for negative samples too.
            output[i + 1] = (scaled shr 8 and 0xFF).toByte()
            i += 2
        }
        return output
    }
}
