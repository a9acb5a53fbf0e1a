/*
 * Bridges Flutter to Android classic Bluetooth over two channels: a method channel for device
 * queries and MAC-based connects, and an event channel that streams adapter state and device
 * connect or disconnect events. onMethodCall sends each call to a private handler, which calls
 * ClassicBluetoothHelper asynchronously and answers the Flutter Result from the helper's
 * callbacks. The event side depends on eventSink, which is set when Flutter starts listening and
 * cleared on cancel. Starting to listen also starts helper monitoring and immediately reports the
 * current adapter state. Every outgoing event goes through sendEvent and is a map with a type and
 * a millisecond timestamp.
 */
package com.peltelin.classic_bluetooth

import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** ClassicBluetoothPlugin */
class ClassicBluetoothPlugin: FlutterPlugin, MethodCallHandler {

    private val TAG = "ClassicBluetoothPlugin"
    /**
     * The lateinit fields are assigned only in onAttachedToEngine, so touching any of them before
     * the engine attaches throws UninitializedPropertyAccessException.
     */
    private lateinit var channel : MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var context: Context
    private lateinit var bluetoothHelper: ClassicBluetoothHelper
    /**
     * Null until Flutter listens on the event channel and reset to null on cancel; while it is
     * null, sendEvent silently drops events.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        bluetoothHelper = ClassicBluetoothHelper(context)

        // 设置MethodChannel
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.peltelin.classic_bluetooth/methods")
        channel.setMethodCallHandler(this)

        // 设置EventChannel用于状态事件回调
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.peltelin.classic_bluetooth/events")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // The sink is stored before monitoring starts so that callbacks fired during
                // startup, and the immediate state report, already have a destination.
                eventSink = events
                startBluetoothStateMonitoring()
                // 立即上报一次当前蓝牙适配器状态
                reportCurrentBluetoothState()
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
                // Clearing the sink first means any helper callback that is still arriving is
                // dropped by sendEvent rather than sent to a cancelled stream.
                bluetoothHelper.stopBluetoothStateMonitoring()
            }
        })
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getConnectedDevices" -> {
                // 获取经典蓝牙连接设备
                getConnectedDevices(result)
            }
            "isBluetoothEnabled" -> {
                result.success(bluetoothHelper.isBluetoothEnabled())
            }
            "getAllConnectedDevices" -> {
                // 获取所有经典蓝牙连接设备（HEADSET + A2DP，去重合并）
                getAllConnectedDevices(result)
            }
            "connectByMac" -> {
                Log.d(TAG,"connectByMac: 尝试连接")
                // The "macAddress" key takes precedence, and "address" is only a fallback; a blank
                // string counts as missing, just like null.
                val macAddress = call.argument<String>("macAddress")
                    ?: call.argument<String>("address")
                if (macAddress.isNullOrBlank()) {
                    Log.d(TAG,"connectByMac: 缺少 macAddress 参数")
                    result.error("MISSING_PARAM", "macAddress 参数不能为空", null)
                    return
                }
                Log.d(TAG,"connectByMac: 尝试连接 $macAddress")
                // The whole call is passed on, so connectByMac reads the argument again with the
                // same key order.
                connectByMac(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun getConnectedDevices(result: Result) {
        val isEnabled = bluetoothHelper.isBluetoothEnabled()
        if (!isEnabled) {
            // 蓝牙未开启时返回空列表
            result.success(emptyList<Map<String, String>>())
            return
        }

        // This queries only the HEADSET profile, and helper errors are passed on unchanged as
        // Flutter errors.
        bluetoothHelper.getConnectedBluetoothDevices(
            BluetoothProfile.HEADSET,
            object : ClassicBluetoothHelper.BluetoothDevicesCallback {
                override fun onSuccess(devices: List<Map<String, String>>) {
                    result.success(devices)
                }

                override fun onError(code: String, message: String) {
                    result.error(code, message, null)
                }
            }
        )
    }

    /**
     * 获取所有经典蓝牙连接设备
     * 异步逐步查询 HEADSET → A2DP，用 LinkedHashMap 按 address 去重合并后返回
     */
    private fun getAllConnectedDevices(result: Result) {
        val isEnabled = bluetoothHelper.isBluetoothEnabled()
        if (!isEnabled) {
            // 蓝牙未开启时返回空列表
            result.success(emptyList<Map<String, String>>())
            return
        }

        // This map is shared by the nested callbacks. Insertion order keeps HEADSET devices ahead
        // of A2DP-only ones in the returned list.
        val deviceMap = LinkedHashMap<String, Map<String, String>>()

        // Step 1: 查询 HEADSET (profile=1)
        bluetoothHelper.getConnectedBluetoothDevices(
            BluetoothProfile.HEADSET,
            object : ClassicBluetoothHelper.BluetoothDevicesCallback {
                override fun onSuccess(devices: List<Map<String, String>>) {
                    addDevices(deviceMap, devices)

                    // Step 2: 查询 A2DP (profile=2)
                    bluetoothHelper.getConnectedBluetoothDevices(
                        BluetoothProfile.A2DP,
                        object : ClassicBluetoothHelper.BluetoothDevicesCallback {
                            override fun onSuccess(devices: List<Map<String, String>>) {
                                addDevices(deviceMap, devices)
                                result.success(deviceMap.values.toList())
                            }

                            // A2DP failure still counts as success, returning whatever HEADSET
                            // collected, which may be an empty list.
                            override fun onError(code: String, message: String) {
                                // A2DP 失败不影响已有结果
                                result.success(deviceMap.values.toList())
                            }
                        }
                    )
                }

                override fun onError(code: String, message: String) {
                    // HEADSET 失败，继续查 A2DP
                    bluetoothHelper.getConnectedBluetoothDevices(
                        BluetoothProfile.A2DP,
                        object : ClassicBluetoothHelper.BluetoothDevicesCallback {
                            override fun onSuccess(devices: List<Map<String, String>>) {
                                addDevices(deviceMap, devices)
                                result.success(deviceMap.values.toList())
                            }

                            override fun onError(code: String, message: String) {
                                // When both profiles fail, Flutter receives an empty list, not an
                                // error, so errors never reach the caller from this method.
                                result.success(emptyList<Map<String, String>>())
                            }
                        }
                    )
                }
            }
        )
    }

    /**
     * 按 address 去重合并，保持 key=address, value=Map 格式
     */
    private fun addDevices(
        deviceMap: LinkedHashMap<String, Map<String, String>>,
        devices: List<Map<String, String>>
    ) {
        // For the same address, the first entry wins. For example, if HEADSET yields {name A,
        // address X} and A2DP yields {name B, address X} and {name C, address Y}, the result is
        // [A/X, C/Y].
        for (device in devices) {
            // Entries without an address are skipped entirely. Any keys other than name and
            // address are dropped from the stored map.
            val address = device["address"] ?: continue
            if (!deviceMap.containsKey(address)) {
                deviceMap[address] = mapOf(
                    "name" to (device["name"] ?: "未知设备"),
                    "address" to address
                )
            }
        }
    }

    private fun connectByMac(call: MethodCall, result: Result) {
        // 1. 从通道获取参数并校验
        val mac = call.argument<String>("macAddress")
            ?: call.argument<String>("address")
        if (mac.isNullOrBlank()) {
            result.error("INVALID_ARGUMENT", "缺少 macAddress 参数", null)
            return
        }
        // 2. 调用核心方法发起连接（带回调）
        bluetoothHelper.connectDeviceByMac(
            macAddress = mac,
            callback = object : ClassicBluetoothHelper.BluetoothConnectCallback {
                override fun onSuccess(device: Map<String, String>) {
                    Log.d(TAG,"连接成功: $device")
                    // 连接成功后：发送设备连接事件
                    emitDeviceConnectedEvent(device) // 触发设备连接事件
                    result.success(device) // 最终返回结果
                }

                override fun onError(code: String, message: String) {
                    Log.d(TAG,"连接失败: $code, $message")
                    result.error(code, message, null)
                }

            }
        )
    }

    /**
     * Handlers are detached before the helper is stopped and disposed, so no new channel call or
     * listen can reach a disposed helper.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        bluetoothHelper.stopBluetoothStateMonitoring()
        bluetoothHelper.dispose()
    }

    /**
     * 同步获取并上报当前系统蓝牙适配器状态（在 onListen 时立刻发出）
     */
    private fun reportCurrentBluetoothState() {
        try {
            // A device with no Bluetooth adapter returns without sending anything. Any exception,
            // for example a permission failure reading the state, is only logged.
            val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter() ?: return
            // Raw adapter integers are mapped to the same strings the monitoring callback uses, so
            // both sources produce identically shaped stateChanged events.
            val stateString = when (adapter.state) {
                android.bluetooth.BluetoothAdapter.STATE_ON -> "on"
                android.bluetooth.BluetoothAdapter.STATE_OFF -> "off"
                android.bluetooth.BluetoothAdapter.STATE_TURNING_ON -> "turningOn"
                android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF -> "turningOff"
                else -> "unknown"
            }
            sendEvent(mapOf(
                "type" to "stateChanged",
                "state" to stateString,
                "timestamp" to System.currentTimeMillis()
            ))
        } catch (e: Exception) {
            Log.d(TAG, "蓝牙状态获取失败", e)
        }
    }

    // 设置状态监听
    private fun startBluetoothStateMonitoring() {
        bluetoothHelper.startBluetoothStateMonitoring(object : ClassicBluetoothHelper.BluetoothStateCallback {
            // The when is exhaustive over the helper's enum, so adding a new BluetoothState value
            // will make this stop compiling until it is mapped.
            override fun onBluetoothStateChanged(state: ClassicBluetoothHelper.BluetoothState) {
                // 转换状态为字符串发送到Flutter
                val stateString = when (state) {
                    ClassicBluetoothHelper.BluetoothState.ON -> "on"
                    ClassicBluetoothHelper.BluetoothState.OFF -> "off"
                    ClassicBluetoothHelper.BluetoothState.TURNING_ON -> "turningOn"
                    ClassicBluetoothHelper.BluetoothState.TURNING_OFF -> "turningOff"
                    ClassicBluetoothHelper.BluetoothState.UNKNOWN -> "unknown"
                }
                sendEvent(mapOf(
                    "type" to "stateChanged",
                    "state" to stateString,
                    "timestamp" to System.currentTimeMillis()
                ))
            }

            override fun onDeviceConnected(device: Map<String, String>) {
                // 使用统一方法发送设备连接事件
                emitDeviceConnectedEvent(device)
            }

            override fun onDeviceDisconnected(device: Map<String, String>) {
                // Missing fields fall back to an empty address and the placeholder name, matching
                // emitDeviceConnectedEvent, so Dart always receives both keys.
                val address = device["address"] ?: ""
                val name = device["name"] ?: "未知设备"
                Log.e(TAG, "deviceDisconnected → Flutter name=$name mac=$address" +
                        " verdict=${device["verdict"]} reason=${device["aclReasonLabel"]}" +
                        " msSinceApp=${device["msSinceLastAppAction"]} last=${device["lastAppAction"]}")
                // Unlike connect events, the full helper map, including diagnostic keys such as
                // verdict and aclReasonLabel, is forwarded unchanged under "diag".
                sendEvent(mapOf(
                    "type" to "deviceDisconnected",
                    "device" to mapOf(
                        "name" to name,
                        "address" to address
                    ),
                    // 一并透出断连诊断信息（verdict/aclReason 等）
                    "diag" to device,
                    "timestamp" to System.currentTimeMillis()
                ))
            }
        })
    }
    /**
     * 设备连接时触发事件回调
     */
    private fun emitDeviceConnectedEvent(device: Map<String, String>) {
        // This is shared by connectByMac and the monitoring callback, so both connect paths
        // produce the same event shape: a nested device map holding only name and address.
        val event = mapOf(
            "type" to "deviceConnected",
            "device" to mapOf(
                "name" to (device["name"] ?: "未知设备"),
                "address" to (device["address"] ?: "")
            ),
            "timestamp" to System.currentTimeMillis()
        )
        Log.d(TAG,"经典蓝牙设备连接")
        sendEvent(event)
    }

    private fun sendEvent(event: Map<String, Any>) {
        try {
            // Exceptions thrown while delivering an event are logged and swallowed, so a failing
            // sink never breaks a helper callback or a pending method result.
            eventSink?.success(event)
        } catch (e: Exception) {
            Log.d(TAG, "事件发送失败", e)
        }
    }
}
