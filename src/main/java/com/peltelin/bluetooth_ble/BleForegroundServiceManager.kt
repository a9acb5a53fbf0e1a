/*
 * Maps BLE connection events onto one shared CONNECTED_DEVICE foreground service from
 * ForegroundServices, and builds the notification title and text from the connection state, device
 * name and device address. The start and update paths follow the same pattern: if the service is
 * already active, they only update the notification. Otherwise a compareAndSet on the companion
 * flag held lets just one caller acquire while the service is still starting. A failed acquire
 * resets the flag and, like any other exception, becomes a false return. Stopping clears the flag
 * and then calls releaseFully, and all instances share that flag.
 */
package com.peltelin.bluetooth_ble

import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import com.peltelin.native_system_audio.foreground.ForegroundNotificationConfig
import com.peltelin.native_system_audio.foreground.ForegroundServiceKind
import com.peltelin.native_system_audio.foreground.ForegroundServices
import java.util.concurrent.atomic.AtomicBoolean

/**
 * BLE 前台服务管理器 - 基于 [ForegroundServices]（类型 CONNECTED_DEVICE）。
 */
class BleForegroundServiceManager(private val context: Context) {

    companion object {
        private const val TAG = "BleForegroundServiceManager"

        /**
         * Shared by every instance through the companion object. It is set once an acquire has
         * been requested, so callers arriving before isActive turns true skip a second acquire.
         * stopForegroundServiceForConnection clears it, and so does an acquire that throws.
         */
        private val held = AtomicBoolean(false)
    }

    /**
     * Does nothing beyond logging and always returns true.
     */
    fun initialize(): Boolean {
        Log.d(TAG, "前台服务管理器已接入 native_system_audio.ForegroundServices")
        return true
    }

    fun startForegroundService(
        deviceName: String? = null,
        deviceAddress: String? = null
    ): Boolean {
        // A non-null deviceName only selects the CONNECTING state; the name itself is not passed
        // on. With deviceName null the state is null, so the title is "蓝牙连接服务" and, given an
        // address, the text is "设备: <address>".
        return startForegroundServiceForConnection(deviceAddress, if (deviceName != null) BluetoothProfile.STATE_CONNECTING else null)
    }

    fun stopForegroundService(): Boolean = stopForegroundServiceForConnection()

    /**
     * 服务未运行且尚未申请时才 [ForegroundServices.acquire]；
     * 已在运行时只 [ForegroundServices.update] 通知，避免重复申请。
     */
    fun startForegroundServiceForConnection(
        deviceAddress: String?,
        connectionState: Int?,
    ): Boolean {
        return try {
            // deviceName is passed as null, so the text comes from the address or from the state
            // alone; connected is true only for STATE_CONNECTED.
            val (title, text) = notificationText(
                deviceAddress = deviceAddress,
                connectionState = connectionState,
                connected = connectionState == BluetoothProfile.STATE_CONNECTED,
                deviceName = null,
            )
            val cfg = ForegroundNotificationConfig(title = title, content = text)
            val app = context.applicationContext
            if (ForegroundServices.isActive(ForegroundServiceKind.CONNECTED_DEVICE)) {
                // The service can be active while held is still false, for example after an
                // acquire made elsewhere; setting the flag keeps later callers on this update
                // branch or away from a second acquire until a stop.
                held.set(true)
                ForegroundServices.update(app, ForegroundServiceKind.CONNECTED_DEVICE, cfg)
                Log.d(TAG, "蓝牙 CONNECTED_DEVICE 前台服务已在运行，仅更新通知")
            } else {
                // Only the caller that flips held from false to true acquires. A caller that loses
                // the race only logs and still returns true, and its notification text is not
                // applied.
                if (held.compareAndSet(false, true)) {
                    try {
                        ForegroundServices.acquire(app, ForegroundServiceKind.CONNECTED_DEVICE, cfg)
                    } catch (e: Exception) {
                        // Resetting the flag before rethrowing lets a later call try the acquire
                        // again; the outer catch turns the failure into false.
                        held.set(false)
                        throw e
                    }
                    Log.d(TAG, "已申请蓝牙 CONNECTED_DEVICE 前台服务")
                } else {
                    Log.d(TAG, "前台服务正在拉起中，跳过重复申请")
                }
            }
            // True means the request was handled, including the skipped duplicate; it does not
            // mean the service is running.
            true
        } catch (e: Exception) {
            Log.d(TAG, "申请前台服务失败: ${e.message}", e)
            false
        }
    }

    fun stopForegroundServiceForConnection(): Boolean {
        return try {
            // Cleared before releaseFully, so even if the release throws, the next start takes the
            // acquire path again.
            held.set(false)
            ForegroundServices.releaseFully(context.applicationContext, ForegroundServiceKind.CONNECTED_DEVICE)
            Log.d(TAG, "已释放蓝牙 CONNECTED_DEVICE 前台服务")
            true
        } catch (e: Exception) {
            Log.d(TAG, "释放前台服务失败: ${e.message}", e)
            false
        }
    }

    fun updateNotification(
        deviceName: String?,
        deviceAddress: String?,
        isConnected: Boolean
    ): Boolean {
        // The Boolean maps only to CONNECTED or DISCONNECTED, so this path never produces the
        // "connecting" texts.
        val legacyState = if (isConnected) {
            BluetoothProfile.STATE_CONNECTED
        } else {
            BluetoothProfile.STATE_DISCONNECTED
        }
        // Falls back to the name when no address is given; because deviceName is also passed, a
        // non-blank name still takes precedence in the text.
        val targetAddress = if (deviceAddress != null) deviceAddress else deviceName
        return try {
            val (title, text) = notificationText(
                deviceAddress = targetAddress,
                connectionState = legacyState,
                connected = isConnected,
                deviceName = deviceName,
            )
            val cfg = ForegroundNotificationConfig(title = title, content = text)
            val app = context.applicationContext
            // Same update-or-acquire logic as startForegroundServiceForConnection, without the
            // success logs.
            if (ForegroundServices.isActive(ForegroundServiceKind.CONNECTED_DEVICE)) {
                held.set(true)
                ForegroundServices.update(app, ForegroundServiceKind.CONNECTED_DEVICE, cfg)
            } else {
                if (held.compareAndSet(false, true)) {
                    try {
                        ForegroundServices.acquire(app, ForegroundServiceKind.CONNECTED_DEVICE, cfg)
                    } catch (e: Exception) {
                        held.set(false)
                        throw e
                    }
                } else {
                    Log.d(TAG, "前台服务正在拉起中，跳过重复申请（断开/连接文案稍后以最新状态为准）")
                }
            }
            true
        } catch (e: Exception) {
            Log.d(TAG, "更新通知失败: ${e.message}", e)
            false
        }
    }

    fun isForegroundServiceRunning(): Boolean =
        ForegroundServices.isActive(ForegroundServiceKind.CONNECTED_DEVICE)

    fun cleanup() {
        stopForegroundServiceForConnection()
    }

    fun getNotificationId(): Int = 0

    private fun notificationText(
        deviceAddress: String?,
        connectionState: Int?,
        connected: Boolean,
        deviceName: String?,
    ): Pair<String, String> {
        // Connected takes priority over the state; null or any state other than CONNECTING and
        // DISCONNECTED gives the generic title.
        val title = when {
            connected -> "蓝牙设备已连接"
            connectionState == BluetoothProfile.STATE_CONNECTING -> "蓝牙设备连接中"
            connectionState == BluetoothProfile.STATE_DISCONNECTED -> "蓝牙设备已断开"
            else -> "蓝牙连接服务"
        }
        // The name is preferred over the address. With a name, any state other than connected or
        // CONNECTING reads as "已断开". With only an address, an unknown state gives "设备: <address>".
        val text = when {
            !deviceName.isNullOrBlank() -> when {
                connected -> "已连接到 $deviceName"
                connectionState == BluetoothProfile.STATE_CONNECTING -> "正在连接 $deviceName"
                else -> "已断开 $deviceName"
            }
            !deviceAddress.isNullOrBlank() -> when {
                connected -> "已连接到 $deviceAddress"
                connectionState == BluetoothProfile.STATE_CONNECTING -> "正在连接 $deviceAddress"
                connectionState == BluetoothProfile.STATE_DISCONNECTED -> "已断开 $deviceAddress"
                else -> "设备: $deviceAddress"
            }
            // With neither a name nor an address, only DISCONNECTED produces "设备未连接"; every other
            // case reads "维持蓝牙连接稳定性".
            connected -> "维持蓝牙连接稳定性"
            connectionState == BluetoothProfile.STATE_DISCONNECTED -> "设备未连接"
            else -> "维持蓝牙连接稳定性"
        }
        return title to text
    }
}
