/*
 * Bridges an SPP Bluetooth device to Flutter: Dart calls on the method channel are forwarded to
 * SppService, and SppService reports back through the Callback methods on this class. Each
 * callback builds a map tagged with "transport" = "spp" and pushes it to one of two event
 * channels. Audio frames go to the data channel and every other event goes to the status channel.
 * A sink exists only while Dart listens on that channel, so events raised with no listener are
 * dropped. onAttachedToEngine wires the channels, the service callback and the PCM output route,
 * and onDetachedFromEngine removes them again.
 */
package com.peltelin.bluetooth_spp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BluetoothSppPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, SppService.Callback {

    private lateinit var methodChannel: MethodChannel
    private lateinit var statusEventChannel: EventChannel
    private lateinit var dataEventChannel: EventChannel
    private lateinit var context: Context

    /**
     * Set by the data channel's onListen and cleared by its onCancel; while it is null, sendEvent
     * drops audio events.
     */
    private var dataEventSink: EventChannel.EventSink? = null
    private var statusEventSink: EventChannel.EventSink? = null

    /**
     * EventSink calls are funnelled onto the main looper, because SppService callbacks may arrive
     * on other threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val tag = "BluetoothSppPlugin"

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "com.peltelin.bluetooth/spp/methods")
        methodChannel.setMethodCallHandler(this)

        dataEventChannel = EventChannel(binding.binaryMessenger, "com.peltelin.bluetooth/spp/data_events")
        statusEventChannel = EventChannel(binding.binaryMessenger, "com.peltelin.bluetooth/spp/status_events")

        dataEventChannel.setStreamHandler(streamHandler(
            onListenCallback = { sink -> dataEventSink = sink },
            onCancelCallback = { dataEventSink = null }
        ))
        statusEventChannel.setStreamHandler(streamHandler(
            onListenCallback = { sink -> statusEventSink = sink },
            onCancelCallback = { statusEventSink = null }
        ))

        SppService.initialize(context)
        // From here on SppService can invoke the on* callbacks below; the registration is removed
        // in onDetachedFromEngine.
        SppService.addCallback(this)
        // Route output PCM to the SPP device while it is connected (state 2 or 5)
        AstOutputPcmRouter.registerSpp(
            { SppService.isConnected() == 2 || SppService.isConnected() == 5 },
            { data -> SppService.writeExternalLeftAudioData(data) },
            { data -> SppService.writeExternalRightAudioData(data) }
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The service callback and the PCM route are removed before the handlers are cleared, so
        // no new events or audio are pushed into a detaching engine.
        SppService.removeCallback(this)
        AstOutputPcmRouter.unregisterSpp()
        methodChannel.setMethodCallHandler(null)
        dataEventChannel.setStreamHandler(null)
        statusEventChannel.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startScan" -> {
                // A missing timeout falls back to 10000 ms; for example, timeout 5000 is passed on
                // as 5000L.
                val timeoutMs = call.argument<Int>("timeout")?.toLong()
                    ?: 10000L
                // Dart receives whatever startScan returns.
                result.success(SppService.startScan(timeoutMs))
            }

            "stopScan" -> {
                SppService.stopScan()
                result.success(true)
            }

            "connect" -> {
                val address = call.argument<String>("address")
                val pid = call.argument<String>("pid")
                // A null or empty address answers false without calling the service; pid may be
                // null and is passed through unchanged.
                if (!address.isNullOrEmpty()) {
                    SppService.connect(address, pid)
                    result.success(true)
                } else {
                    result.success(false)
                }
            }

            "disconnect" -> {
                SppService.disconnect()
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    override fun onScanResult(devices: List<Map<String, Any>>) {
        // Empty batches are not forwarded, so Dart only ever sees scanResult events with at least
        // one device.
        if (devices.isNotEmpty()) {
            sendStatusEvent(
                mapOf(
                    "type" to "scanResult",
                    "devices" to devices,
                    "transport" to "spp"
                ),
                errorPrefix = "发送 SPP 扫描结果异常"
            )
        }
    }

    override fun onConnectionStateChanged(state: Int) {
        sendStatusEvent(
            mapOf(
                "type" to "connectionStateChanged",
                "state" to state,
                "stateStr" to connectionStateLabel(state),
                "transport" to "spp"
            ),
            errorPrefix = "发送 SPP 连接状态异常"
        )
    }

    override fun onAudioDataReceived(data: ByteArray, channel: Int) {
        // Audio is the only payload sent on the data channel, which keeps it apart from the status
        // event stream.
        sendDataEvent(
            mapOf(
                "type" to "audioData",
                "data" to data,
                "channel" to channel,
                "transport" to "spp"
            ),
            errorPrefix = "发送 SPP 音频数据异常"
        )
    }

    override fun onWakeupSignalReceived() {
        sendStatusEvent(
            mapOf(
                "type" to "wakeup",
                "transport" to "spp",
                "started" to true
            ),
            errorPrefix = "发送 SPP 唤醒事件异常"
        )
    }

    override fun onWakeupEnded() {
        sendStatusEvent(
            mapOf(
                "type" to "wakeup",
                "transport" to "spp",
                "started" to false
            ),
            errorPrefix = "发送 SPP 结束唤醒事件异常"
        )
    }

    override fun onMeetingLiveRecordingRequested(status: Int) {
        // Only a START (status 1) can be suppressed; any other status is always forwarded, so a
        // stop still reaches Dart.
        if (status == 1 && DeviceToAstAudioIngress.shouldSuppressMeetingWakeHeadless()) {
            Log.d(tag, "skip Flutter wakeup START: suppressMeetingWakeHeadless")
            return
        }
        sendStatusEvent(
            mapOf(
                "type" to "wakeup",
                "transport" to "spp",
                "status" to status,
                "started" to (status == 1),
                "forceMeeting" to true
            ),
            errorPrefix = "发送 SPP 会议助手现场录音事件异常"
        )
    }

    override fun onCallTranslationRequested(started: Boolean) {
        sendStatusEvent(
            mapOf(
                "type" to "callTranslation",
                "transport" to "spp",
                "started" to started
            ),
            errorPrefix = "发送 SPP 通话翻译事件异常"
        )
    }

    override fun onAiWakeRequested(started: Boolean) {
        sendStatusEvent(
            mapOf(
                "type" to "aiWake",
                "transport" to "spp",
                "started" to started
            ),
            errorPrefix = "发送 SPP AI 唤醒事件异常"
        )
    }

    override fun onSecondaryChipConnectionStateChangedDetail(state: Int, deviceAddress: String?, reason: String?) {
        // A null deviceAddress becomes "" because the map holds non-null values; the reason key is
        // added only when it is non-empty.
        val eventData = mutableMapOf<String, Any>(
            "type" to "secondaryChipConnectionStateChanged",
            "state" to state,
            "stateStr" to connectionStateLabel(state),
            "transport" to "spp",
            "deviceAddress" to (deviceAddress ?: "")
        )
        if (!reason.isNullOrEmpty()) {
            eventData["reason"] = reason
        }
        sendStatusEvent(eventData, errorPrefix = "发送 SPP 副芯片状态异常")
    }

    override fun onSecondaryChipConnectionsCountChanged(count: Int, addresses: List<String>) {
        sendStatusEvent(
            mapOf(
                "type" to "secondaryChipConnectionsCountChanged",
                "count" to count,
                "addresses" to addresses,
                "transport" to "spp"
            ),
            errorPrefix = "发送 SPP 副芯片数量异常"
        )
    }

    override fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {
        // putIfAbsent keeps keys that infoData already carries; for example, infoData with type
        // "battery" keeps that type, while result is set to infoType only when infoData has no
        // result.
        val eventData = infoData.toMutableMap()
        eventData.putIfAbsent("type", "deviceInfo")
        eventData.putIfAbsent("result", infoType)
        eventData.putIfAbsent("transport", "spp")
        sendStatusEvent(eventData, errorPrefix = "发送 SPP 设备信息异常")
    }

    private fun connectionStateLabel(state: Int): String {
        // For example, 5 maps to the descriptor label, and 7 yields "Unknown State(7)".
        return when (state) {
            0 -> "Disconnected"
            1 -> "Connecting"
            2 -> "Connected"
            3 -> "Disconnecting"
            4 -> "Connection Error"
            5 -> "Descriptor Write Read Success"
            else -> "Unknown State($state)"
        }
    }

    private fun sendStatusEvent(data: Map<String, Any>, errorPrefix: String) {
        sendEvent(statusEventSink, data, errorPrefix)
    }

    private fun sendDataEvent(data: Map<String, Any>, errorPrefix: String) {
        sendEvent(dataEventSink, data, errorPrefix)
    }

    private fun <T> sendEvent(sink: EventChannel.EventSink?, data: T, errorPrefix: String) {
        // The sink is read once, so a post that is already queued still uses the sink that existed
        // when the event was raised.
        val eventSink = sink ?: return

        // On the main thread the event is delivered at once rather than being queued behind other
        // posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                eventSink.success(data)
            } catch (e: Exception) {
                Log.d(tag, "$errorPrefix: ${e.message}", e)
            }
            return
        }

        // On any other thread the event is posted to the main looper; exceptions are logged at
        // debug level and never rethrown to the caller.
        mainHandler.post {
            try {
                eventSink.success(data)
            } catch (e: Exception) {
                Log.d(tag, "$errorPrefix: ${e.message}", e)
            }
        }
    }

    /**
     * Adapts two lambdas into a StreamHandler, so both channels share one way of tracking their
     * sink.
     */
    private fun streamHandler(
        onListenCallback: (EventChannel.EventSink?) -> Unit,
        onCancelCallback: () -> Unit
    ): EventChannel.StreamHandler {
        return object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                onListenCallback(events)
            }

            override fun onCancel(arguments: Any?) {
                onCancelCallback()
            }
        }
    }
}
