/*
 * Bridges BleService to Flutter. Method channel calls start or stop scanning and connect or
 * disconnect, and BleService callbacks become maps tagged "transport": "ble". Raw audio goes to
 * the data event channel and every other event goes to the status channel. Each sink is stored
 * when Flutter listens and cleared on cancel, so events that arrive with no listener are dropped.
 * Attaching initializes BleService, registers this plugin as a callback and routes left and right
 * output PCM into BleService. Detaching removes those registrations and the channel handlers.
 */
package com.peltelin.bluetooth_ble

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

/** Flutter 插件入口：对外提供蓝牙 / BLE MethodChannel + EventChannel。 */
class BluetoothBlePlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    BleService.Callback {

    companion object {
        private const val TAG = "BluetoothBlePlugin"

        private const val METHOD_CHANNEL = "com.peltelin.bluetooth/ble/methods"
        private const val DATA_EVENT_CHANNEL = "com.peltelin.bluetooth/ble/data_events"
        private const val STATUS_EVENT_CHANNEL = "com.peltelin.bluetooth/ble/status_events"
    }

    private lateinit var context: Context
    private lateinit var methodChannel: MethodChannel
    private lateinit var dataEventChannel: EventChannel
    private lateinit var statusEventChannel: EventChannel

    private var statusEventSink: EventChannel.EventSink? = null
    private var dataEventSink: EventChannel.EventSink? = null
    /**
     * EventSink calls must happen on the platform (main) thread, so sends from other threads are
     * posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext

        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)

        dataEventChannel = EventChannel(binding.binaryMessenger, DATA_EVENT_CHANNEL)
        statusEventChannel = EventChannel(binding.binaryMessenger, STATUS_EVENT_CHANNEL)

        dataEventChannel.setStreamHandler(streamHandler(
            onListen = { sink -> dataEventSink = sink },
            onCancel = { dataEventSink = null }
        ))

        statusEventChannel.setStreamHandler(streamHandler(
            onListen = { sink -> statusEventSink = sink },
            onCancel = { statusEventSink = null }
        ))

        // Connection will be initiated by Flutter via method calls
        BleService.initialize(context)
        BleService.addCallback(this)

        // Left and right channel PCM from the router go to separate BleService writers. They are
        // unregistered again in onDetachedFromEngine.
        AstOutputPcmRouter.registerBle(
            { BleService.writeExternalLeftAudioData(it) },
            { BleService.writeExternalRightAudioData(it) },
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        BleService.removeCallback(this)
        AstOutputPcmRouter.unregisterBle()
        methodChannel.setMethodCallHandler(null)
        dataEventChannel.setStreamHandler(null)
        statusEventChannel.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startScan" -> {
                // A missing uuids argument becomes an empty list, which is passed on to BleService
                // unchanged.
                val uuids = call.argument<List<String>>("uuids") ?: emptyList()
                // Dart sends the timeout as an Int, which is widened to Long here. It defaults to
                // 15000 when absent.
                val timeout = call.argument<Int>("timeout")?.toLong() ?: 15000L
                val force = call.argument<Boolean>("force") ?: false
                // The reply is whatever startScan returns, so Flutter sees the service's own
                // success flag.
                result.success(BleService.startScan(uuids, timeout, force))
            }

            "stopScan" -> {
                BleService.stopScan()
                result.success(true)
            }

            "connect" -> {
                // Accept both "address" (preferred) or "deviceId"
                val addr = call.argument<String>("address") ?: call.argument<String>("deviceId")
                // A missing or empty address answers false without touching BleService. Otherwise
                // true only means the connect was requested, not that the link is up.
                if (addr.isNullOrEmpty()) {
                    result.success(false)
                } else {
                    BleService.connect(addr)
                    result.success(true)
                }
            }

            "disconnect" -> {
                BleService.disconnect()
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    // ── BleService.Callback ──

    override fun onScanResult(devices: List<Map<String, Any>>) {
        // Empty scan batches are never forwarded, so Flutter only receives non-empty device lists.
        if (devices.isNotEmpty()) {
            sendStatusEvent(
                mapOf(
                    "type" to "scanResult",
                    "devices" to devices,
                    "transport" to "ble",
                ),
                "发送 BLE 扫描结果异常",
            )
        }
    }

    override fun onConnectionStateChanged(state: Int) {
        sendStatusEvent(
            mapOf(
                "type" to "connectionStateChanged",
                "state" to state,
                "stateStr" to connectionStateLabel(state),
                "transport" to "ble",
            ),
            "发送 BLE 连接状态异常",
        )
    }

    /**
     * A null deviceAddress is sent as an empty string. The reason key is added only when it is
     * non-empty, so Flutter must treat it as optional.
     */
    override fun onSecondaryChipConnectionStateChangedDetail(state: Int, deviceAddress: String?, reason: String?) {
        val payload = mutableMapOf<String, Any>(
            "type" to "secondaryChipConnectionStateChanged",
            "state" to state,
            "stateStr" to connectionStateLabel(state),
            "transport" to "ble",
            "deviceAddress" to (deviceAddress ?: ""),
        )
        if (!reason.isNullOrEmpty()) {
            payload["reason"] = reason
        }
        sendStatusEvent(payload, "发送 BLE 副芯片状态异常")
    }

    override fun onSecondaryChipConnectionsCountChanged(count: Int, addresses: List<String>) {
        sendStatusEvent(
            mapOf(
                "type" to "secondaryChipConnectionsCountChanged",
                "count" to count,
                "addresses" to addresses,
                "transport" to "ble",
            ),
            "发送 BLE 副芯片数量异常",
        )
    }

    /**
     * This is the only event that uses the data channel. The raw bytes and the channel index are
     * passed through as-is.
     */
    override fun onAudioDataReceived(data: ByteArray, channel: Int) {
        sendDataEvent(
            mapOf(
                "type" to "audioData",
                "data" to data,
                "channel" to channel,
                "transport" to "ble",
            ),
            "发送 BLE 音频数据异常",
        )
    }

    /**
     * Start and end both use type "wakeup" and differ only in the started flag. This one is true
     * and onWakeupEnded sends false.
     */
    override fun onWakeupSignalReceived() {
        sendStatusEvent(
            mapOf(
                "type" to "wakeup",
                "transport" to "ble",
                "started" to true,
            ),
            "发送 BLE 唤醒事件异常",
        )
    }

    override fun onWakeupEnded() {
        sendStatusEvent(
            mapOf(
                "type" to "wakeup",
                "transport" to "ble",
                "started" to false,
            ),
            "发送 BLE 结束唤醒事件异常",
        )
    }

    /**
     * Only status 1 counts as a start and can be suppressed. Any other status is always sent, with
     * started false and forceMeeting true, e.g. status 0 gives started=false.
     */
    override fun onMeetingLiveRecordingRequested(status: Int) {
        // 原生侧要求抑制会议唤醒时，不向 Flutter 发送开始事件。
        if (status == 1 && DeviceToAstAudioIngress.shouldSuppressMeetingWakeHeadless()) {
            Log.d(TAG, "skip Flutter wakeup START: suppressMeetingWakeHeadless")
            return
        }
        sendStatusEvent(
            mapOf(
                "type" to "wakeup",
                "transport" to "ble",
                "status" to status,
                "started" to (status == 1),
                "forceMeeting" to true,
            ),
            "发送 BLE 会议助手现场录音事件异常",
        )
    }

    override fun onCallTranslationRequested(started: Boolean) {
        sendStatusEvent(
            mapOf(
                "type" to "callTranslation",
                "transport" to "ble",
                "started" to started,
            ),
            "发送 BLE 通话翻译事件异常",
        )
    }

    override fun onAiWakeRequested(started: Boolean) {
        sendStatusEvent(
            mapOf(
                "type" to "aiWake",
                "transport" to "ble",
                "started" to started,
            ),
            "发送 BLE AI 唤醒事件异常",
        )
    }

    override fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {
        // The map is copied so the caller's infoData is not modified. Because putIfAbsent is used,
        // keys already in infoData win: if infoData has "type" set to "battery", that value is
        // sent instead of "deviceInfo".
        val payload = infoData.toMutableMap()
        payload.putIfAbsent("type", "deviceInfo")
        payload.putIfAbsent("result", infoType)
        payload.putIfAbsent("transport", "ble")
        sendStatusEvent(payload, "发送 BLE 设备信息异常")
    }

    //  Helpers

    private fun connectionStateLabel(state: Int): String = when (state) {
        // The numeric codes come from BleService. Any value outside 0 to 5 gets a label such as
        // "Unknown State(7)".
        0 -> "Disconnected"
        1 -> "Connecting"
        2 -> "Connected"
        3 -> "Disconnecting"
        4 -> "Connection Error"
        5 -> "Descriptor Write Read Success"
        else -> "Unknown State($state)"
    }

    private fun sendStatusEvent(data: Map<String, Any>, errorPrefix: String) {
        sendEvent(statusEventSink, data, errorPrefix)
    }

    private fun sendDataEvent(data: Map<String, Any>, errorPrefix: String) {
        sendEvent(dataEventSink, data, errorPrefix)
    }

    /**
     * The sink is read when this is called, so a posted send still uses that sink even if Flutter
     * cancels before it runs.
     */
    private fun <T> sendEvent(sink: EventChannel.EventSink?, data: T, errorPrefix: String) {
        if (sink == null) return
        // On the main thread the event is delivered immediately. From other threads it is queued
        // on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Send failures are logged rather than thrown, so they never propagate back into the
            // BleService callback that triggered them.
            try { sink.success(data) } catch (e: Exception) {
                Log.d(TAG, "$errorPrefix: ${e.message}", e)
            }
        } else {
            mainHandler.post {
                try { sink.success(data) } catch (e: Exception) {
                    Log.d(TAG, "$errorPrefix: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Adapts two lambdas into a StreamHandler. The listen and cancel arguments from Dart are
     * ignored.
     */
    private fun streamHandler(
        onListen: (EventChannel.EventSink) -> Unit,
        onCancel: () -> Unit,
    ) = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            onListen.invoke(events)
        }

        override fun onCancel(arguments: Any?) {
            onCancel.invoke()
        }
    }
}
