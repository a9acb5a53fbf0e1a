/*
 * Connects Flutter to the BLE and SPP Bluetooth services. Calls on the legacy method channel are
 * handed to BluetoothUnifiedMethodRouter, and a second internal channel pushes left and right PCM
 * bytes into AstOutputPcmRouter. The adapter registers itself as a callback with BleService and
 * SppService and turns each callback into a map event sent through BluetoothUnifiedEventHub under
 * the "ble" scope. onAttachedToEngine must run before onMethodCall or onDetachedFromEngine,
 * because the lateinit channels, context and companionManager are assigned there. The activity
 * reference is held only between the activity attach and detach calls.
 */
package com.peltelin.bluetooth_unified.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.peltelin.bluetooth_ble.BleCompanionManager
import com.peltelin.bluetooth_ble.BleService
import com.peltelin.bluetooth_spp.SppService
import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class BluetoothUnifiedHostAdapter : MethodChannel.MethodCallHandler,
    PluginRegistry.ActivityResultListener,
    BleService.Callback,
    SppService.Callback {

    private val tag = "BluetoothUnifiedHost"
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var methodChannel: MethodChannel
    private lateinit var internalAudioChannel: MethodChannel
    /**
     * Built at construction, then given the plugin binding in onAttachedToEngine and cleared in
     * onDetachedFromEngine.
     */
    private val eventHub = BluetoothUnifiedEventHub(tag = tag, mainHandler = mainHandler)

    private lateinit var context: Context
    private var activity: android.app.Activity? = null

    private lateinit var companionManager: BleCompanionManager

    /**
     * The Dart side must open a MethodChannel with exactly this name, or its calls never reach
     * onMethodCall.
     */
    private val legacyChannelName = "com.peltelin.ble_service"

    // Preserve legacy Dart event-channel scope.
    private val legacyEventScope = "ble"

    fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(tag, "legacy unified channel onAttachedToEngine")

        methodChannel = MethodChannel(binding.binaryMessenger, legacyChannelName)
        methodChannel.setMethodCallHandler(this)
        internalAudioChannel = MethodChannel(binding.binaryMessenger, "bluetooth_unified/internal_audio")
        // Both audio methods need a ByteArray "data" argument. A missing or null value answers
        // INVALID_ARGUMENT, and the PCM router is not called. Any other method name answers
        // notImplemented.
        internalAudioChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "writeExternalLeftAudioData" -> {
                    val data = call.argument<ByteArray>("data")
                    if (data == null) {
                        result.error("INVALID_ARGUMENT", "data is required", null)
                        // The labelled return leaves only this lambda, which skips the router
                        // write and the second result call.
                        return@setMethodCallHandler
                    }
                    AstOutputPcmRouter.writeLeftChannel(data)
                    result.success(true)
                }
                "writeExternalRightAudioData" -> {
                    val data = call.argument<ByteArray>("data")
                    if (data == null) {
                        result.error("INVALID_ARGUMENT", "data is required", null)
                        return@setMethodCallHandler
                    }
                    AstOutputPcmRouter.writeRightChannel(data)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        eventHub.setup(binding)

        context = binding.applicationContext

        // companionManager is assigned before the onConnectPidResolved lambda is installed. The
        // lambda reads that lateinit property each time it runs.
        BleService.initialize(context)
        BleService.addCallback(this)
        companionManager = BleCompanionManager.getInstance(context)
        SppService.initialize(context)
        SppService.addCallback(this)
        // When SPP resolves a device PID on connect, the stored paired PID for that MAC is
        // overwritten. The lambda receives (mac, pidHex) but passes them to overwritePairedPid in
        // the order (pidHex, mac).
        SppService.onConnectPidResolved = { mac, pidHex ->
            companionManager.overwritePairedPid(pidHex, mac)
        }
    }

    /**
     * Reverses the engine setup: both channel handlers, both service callbacks and the PID hook
     * are cleared. Event hub state is cleared last.
     */
    fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        internalAudioChannel.setMethodCallHandler(null)

        BleService.removeCallback(this)
        SppService.removeCallback(this)
        SppService.onConnectPidResolved = null
        eventHub.clear()
    }

    fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // A listener is added here and again on reattach.
        binding.addActivityResultListener(this)
        activity = binding.activity
    }

    fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        binding.addActivityResultListener(this)
        activity = binding.activity
    }

    fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every legacy-channel call is delegated, with the shared companion manager. If engine
        // attach has not yet run, reading the lateinit companionManager throws.
        BluetoothUnifiedMethodRouter.handle(call, result, companionManager)
    }

    override fun onScanResult(devices: List<Map<String, Any>>) {
        eventHub.emitScanResult(legacyEventScope, devices)
    }

    override fun onConnectionStateChanged(state: Int) {
        eventHub.emitConnectionStateChanged(legacyEventScope, state)
    }

    override fun onSecondaryChipConnectionStateChangedDetail(state: Int, deviceAddress: String?, reason: String?) {
        // Maps the numeric state to a display label. Unknown values keep their number, e.g. 7
        // gives "SecondaryChip Unknown State(7)".
        val stateStr = when (state) {
            0 -> "SecondaryChip Disconnected"
            1 -> "SecondaryChip Connecting"
            2 -> "SecondaryChip Connected"
            3 -> "SecondaryChip Disconnecting"
            4 -> "SecondaryChip Connection Error"
            5 -> "SecondaryChip Descriptor Write Read Success"
            else -> "SecondaryChip Unknown State($state)"
        }
        // Only state 2 counts as connected. State 5 (descriptor write/read success) still reports
        // isConnected false.
        val isConnected = (state == 2)
        // A null deviceAddress is sent as an empty string, so Dart always gets a String for that
        // key.
        val event = mutableMapOf<String, Any?>(
            "type" to "secondaryChipConnectionStateChanged",
            "state" to state,
            "stateStr" to stateStr,
            "isConnected" to isConnected,
            "deviceAddress" to (deviceAddress ?: "")
        )
        // The "reason" key is present only when a non-empty reason exists, so listeners must treat
        // it as optional.
        if (!reason.isNullOrEmpty()) {
            event["reason"] = reason
        }
        eventHub.sendStatusEvent(
            scope = legacyEventScope,
            data = event,
            errorLabel = "发送副芯片详细状态异常"
        )
        Log.d(tag, "副芯片详细状态已发送: state=$stateStr, deviceAddress=$deviceAddress, reason=$reason")
    }

    override fun onSecondaryChipConnectionsCountChanged(count: Int, addresses: List<String>) {
        eventHub.sendStatusEvent(
            scope = legacyEventScope,
            data = mapOf(
                "type" to "secondaryChipConnectionsCountChanged",
                "count" to count,
                "addresses" to addresses
            ),
            errorLabel = "发送副芯片连接数量变化异常"
        )
        Log.d(tag, "副芯片连接数量变化已发送: count=$count, addresses=$addresses")
    }

    override fun onAudioDataReceived(data: ByteArray, channel: Int) {
        // Raw audio bytes go through the data path rather than the status path used by the other
        // callbacks.
        eventHub.sendDataEvent(
            scope = legacyEventScope,
            data = mapOf(
                "type" to "audioData",
                "data" to data,
                "channel" to channel
            ),
            errorLabel = "发送音频数据异常"
        )
    }

    override fun onWakeupSignalReceived() {
        // Wakeup start and end share the type "wakeup" and differ only by the "started" flag.
        eventHub.sendStatusEvent(
            scope = legacyEventScope,
            data = mapOf(
                "type" to "wakeup",
                "started" to true
            ),
            errorLabel = "发送唤醒信号异常"
        )
    }

    override fun onWakeupEnded() {
        eventHub.sendStatusEvent(
            scope = legacyEventScope,
            data = mapOf(
                "type" to "wakeup",
                "started" to false
            ),
            errorLabel = "发送结束唤醒信号异常"
        )
    }

    /**
     * Status 1 is forwarded only when headless meeting-wake suppression is off. Any other status
     * is always forwarded, e.g. status 0 sends started false. Both cases carry forceMeeting true
     * so Dart can tell these apart from plain wakeup events.
     */
    override fun onMeetingLiveRecordingRequested(status: Int) {
        // Status 1 means a wakeup start request.
        if (status == 1 &&
            DeviceToAstAudioIngress.shouldSuppressMeetingWakeHeadless()
        ) {
            Log.d(tag, "skip Flutter wakeup START: suppressMeetingWakeHeadless")
            return
        }
        eventHub.sendStatusEvent(
            scope = legacyEventScope,
            data = mapOf(
                "type" to "wakeup",
                "status" to status,
                "started" to (status == 1),
                "forceMeeting" to true
            ),
            errorLabel = "发送会议助手现场录音信号异常"
        )
    }

    override fun onCallTranslationRequested(started: Boolean) {
        eventHub.sendStatusEvent(
            scope = legacyEventScope,
            data = mapOf(
                "type" to "callTranslation",
                "started" to started
            ),
            errorLabel = "发送通话翻译信号异常"
        )
    }

    override fun onAiWakeRequested(started: Boolean) {
        eventHub.sendStatusEvent(
            scope = legacyEventScope,
            data = mapOf(
                "type" to "aiWake",
                "started" to started
            ),
            errorLabel = "发送 AI 唤醒信号异常"
        )
    }

    override fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {
        eventHub.emitDeviceInfoReceived(legacyEventScope, infoType, infoData)
    }

    /**
     * Returns true for every request code, which tells Flutter this listener handled every
     * activity result it receives.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = true

}
