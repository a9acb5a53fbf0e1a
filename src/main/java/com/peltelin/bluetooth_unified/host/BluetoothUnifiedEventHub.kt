/*
 * Sends status and data event maps to Flutter over six event channels: a combined status and data
 * pair, plus a pair each for "ble" and "spp". Call setup first; each stream handler stores its
 * sink when the Dart side listens and nulls it on cancel, and the send methods read those sinks.
 * Each event goes to the combined channel tagged with a "transport" key, and also to the matching
 * per-transport channel when the scope is "ble" or "spp". Delivery moves to the main looper when
 * called from another thread, and sink failures are logged rather than thrown.
 */
package com.peltelin.bluetooth_unified.host

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

internal class BluetoothUnifiedEventHub(
    private val tag: String,
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) {
    /**
     * Each channel is paired with its sink; a sink is null before listen and after cancel, and
     * events meant for a null sink are dropped.
     */
    private var dataEventChannel: EventChannel? = null
    private var dataEventSink: EventChannel.EventSink? = null
    private var statusEventChannel: EventChannel? = null
    private var statusEventSink: EventChannel.EventSink? = null
    private var bleDataEventChannel: EventChannel? = null
    private var bleDataEventSink: EventChannel.EventSink? = null
    private var bleStatusEventChannel: EventChannel? = null
    private var bleStatusEventSink: EventChannel.EventSink? = null
    private var sppDataEventChannel: EventChannel? = null
    private var sppDataEventSink: EventChannel.EventSink? = null
    private var sppStatusEventChannel: EventChannel? = null
    private var sppStatusEventSink: EventChannel.EventSink? = null

    /**
     * Each handler writes only its own sink field, so listening on one stream does not enable
     * delivery on the others.
     */
    fun setup(binding: FlutterPlugin.FlutterPluginBinding) {
        dataEventChannel = EventChannel(
            binding.binaryMessenger,
            "com.peltelin.ble_service/data_events"
        ).also { channel ->
            channel.setStreamHandler(streamHandler(
                onListenCallback = { dataEventSink = it },
                onCancelCallback = { dataEventSink = null }
            ))
        }
        statusEventChannel = EventChannel(
            binding.binaryMessenger,
            "com.peltelin.ble_service/status_events"
        ).also { channel ->
            channel.setStreamHandler(streamHandler(
                onListenCallback = { statusEventSink = it },
                onCancelCallback = { statusEventSink = null }
            ))
        }
        bleDataEventChannel = EventChannel(
            binding.binaryMessenger,
            "com.peltelin.ble_service/ble/data_events"
        ).also { channel ->
            channel.setStreamHandler(streamHandler(
                onListenCallback = { bleDataEventSink = it },
                onCancelCallback = { bleDataEventSink = null }
            ))
        }
        bleStatusEventChannel = EventChannel(
            binding.binaryMessenger,
            "com.peltelin.ble_service/ble/status_events"
        ).also { channel ->
            channel.setStreamHandler(streamHandler(
                onListenCallback = { bleStatusEventSink = it },
                onCancelCallback = { bleStatusEventSink = null }
            ))
        }
        sppDataEventChannel = EventChannel(
            binding.binaryMessenger,
            "com.peltelin.ble_service/spp/data_events"
        ).also { channel ->
            channel.setStreamHandler(streamHandler(
                onListenCallback = { sppDataEventSink = it },
                onCancelCallback = { sppDataEventSink = null }
            ))
        }
        sppStatusEventChannel = EventChannel(
            binding.binaryMessenger,
            "com.peltelin.ble_service/spp/status_events"
        ).also { channel ->
            channel.setStreamHandler(streamHandler(
                onListenCallback = { sppStatusEventSink = it },
                onCancelCallback = { sppStatusEventSink = null }
            ))
        }
    }

    /**
     * Unregisters each channel's stream handler; channels that were never set up are skipped by
     * the safe calls.
     */
    fun clear() {
        dataEventChannel?.setStreamHandler(null)
        statusEventChannel?.setStreamHandler(null)
        bleDataEventChannel?.setStreamHandler(null)
        bleStatusEventChannel?.setStreamHandler(null)
        sppDataEventChannel?.setStreamHandler(null)
        sppStatusEventChannel?.setStreamHandler(null)
    }

    /**
     * For example, scope "ble" with {type: x} sends {type: x, transport: "ble"} to both the
     * combined and the ble status sinks; any scope other than "ble" or "spp" reaches only the
     * combined sink.
     */
    fun sendStatusEvent(scope: String, data: Map<String, Any?>, errorLabel: String) {
        val payload = attachTransport(scope, data)
        sendEvent(statusEventSink, payload, errorLabel)
        when (scope) {
            "ble" -> sendEvent(bleStatusEventSink, payload, errorLabel)
            "spp" -> sendEvent(sppStatusEventSink, payload, errorLabel)
        }
    }

    /**
     * Same routing as sendStatusEvent on the data sinks, e.g. scope "spp" sends one payload to the
     * combined data sink and to the spp data sink.
     */
    fun sendDataEvent(scope: String, data: Map<String, Any?>, errorLabel: String) {
        val payload = attachTransport(scope, data)
        sendEvent(dataEventSink, payload, errorLabel)
        when (scope) {
            "ble" -> sendEvent(bleDataEventSink, payload, errorLabel)
            "spp" -> sendEvent(sppDataEventSink, payload, errorLabel)
        }
    }

    /**
     * An empty device list emits nothing, so listeners never get a scan result with no devices.
     */
    fun emitScanResult(transport: String, devices: List<Map<String, Any>>) {
        if (devices.isNotEmpty()) {
            sendStatusEvent(
                transport,
                mapOf("type" to "scanResult", "devices" to devices),
                "发送扫描结果异常"
            )
        }
    }

    /**
     * Sends the numeric state with a readable label, e.g. 2 gives stateStr "Connected" and 9 gives
     * "Unknown State(9)".
     */
    fun emitConnectionStateChanged(transport: String, state: Int) {
        sendStatusEvent(
            transport,
            mapOf(
                "type" to "connectionStateChanged",
                "state" to state,
                "stateStr" to connectionStateLabel(state)
            ),
            "发送连接状态异常"
        )
    }

    fun emitDeviceInfoReceived(
        transport: String,
        infoType: Int,
        infoData: Map<String, Any>
    ) {
        // Works on a copy so the caller's map is untouched; putIfAbsent keeps any "type" or
        // "result" already in infoData, so the defaults apply only when those keys are absent.
        val payload = infoData.toMutableMap()
        payload.putIfAbsent("type", "deviceInfo")
        payload.putIfAbsent("result", infoType)
        // Only the low byte is formatted, without padding: infoType 0x1A5 logs as a5, and 10 logs
        // as a.
        val infoTypeHex = (infoType and 0xFF).toString(16)
        val cmd = payload["command"]
        val success = payload["success"]
        // Sink readiness is only logged, to show whether Flutter listeners exist at send time; it
        // does not change delivery.
        val sinkReady = statusEventSink != null
        val bleSinkReady = bleStatusEventSink != null
        Log.i(tag, "[BleCmd] EventHub→Flutter transport=$transport infoType=0x$infoTypeHex command=$cmd success=$success statusSink=$sinkReady bleStatusSink=$bleSinkReady")
        sendStatusEvent(transport, payload, "发送设备信息异常")
    }

    /**
     * An existing "transport" entry in data wins over the scope argument, because putIfAbsent
     * leaves it in place.
     */
    private fun attachTransport(transport: String, data: Map<String, Any?>): Map<String, Any?> {
        val payload = data.toMutableMap()
        payload.putIfAbsent("transport", transport)
        return payload
    }

    /**
     * Codes 0 through 5 get fixed labels; any other value keeps its number in the label.
     */
    private fun connectionStateLabel(state: Int): String {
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

    // Event sinks must be called on the main thread; post there when called from elsewhere.
    private fun <T> sendEvent(eventSink: EventChannel.EventSink?, data: T, errorPrefix: String) {
        // Without a listener the event is discarded, not queued.
        if (eventSink == null) {
            return
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                eventSink.success(data)
            } catch (e: Exception) {
                // Exceptions from the sink are logged at debug level and swallowed, so they do not
                // reach the caller.
                Log.d(tag, "$errorPrefix: ${e.message}", e)
            }
        } else {
            // The sink reference is captured when posting, so a cancel that nulls the field before
            // this runs does not stop this delivery.
            mainHandler.post {
                try {
                    eventSink.success(data)
                } catch (e: Exception) {
                    Log.d(tag, "$errorPrefix: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Adapts the two callbacks into a StreamHandler; the listen and cancel arguments are ignored.
     */
    private fun streamHandler(
        onListenCallback: (EventChannel.EventSink) -> Unit,
        onCancelCallback: () -> Unit
    ): EventChannel.StreamHandler {
        return object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                onListenCallback(events)
            }

            override fun onCancel(arguments: Any?) {
                onCancelCallback()
            }
        }
    }
}
