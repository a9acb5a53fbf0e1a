/*
 * Handles the BLE scan broadcast: BleCompanionManager processes the scan results first, then the
 * receiver tries to start the BLE foreground service and install BleWakeMeetingRecorder. If either
 * step throws, it falls back to launching the app's own launch activity with extras that ask it to
 * start the BLE service.
 */
package com.peltelin.bluetooth_ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.peltelin.native_system_audio.BleWakeMeetingRecorder

/**
 * 接收 BLE 扫描唤醒事件的广播接收者
 */
class BleWakeReceiver : BroadcastReceiver() {
    private val TAG = "BleWakeReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.peltelin.bluetooth_ble.ACTION_BLE_SCAN") {
            // 将扫描结果的处理委托给管理器
            BleCompanionManager.getInstance(context).handleBackgroundScanResults(intent)

            // This runs after the results are handed off, so the scan results are processed even
            // when the service start fails.
            startBleForeground(context)
        }
    }

    private fun startBleForeground(context: Context) {
        try {
            BleForegroundServiceManager(context.applicationContext).startForegroundService()
            // This is only reached if the service start did not throw. A failure here also
            // triggers the activity fallback.
            BleWakeMeetingRecorder.install(context.applicationContext)
        } catch (e: Exception) {
            Log.d(TAG, "申请蓝牙前台服务失败: ${e.message}", e)
            try {
                // getLaunchIntentForPackage returns null when the package has no launch activity.
                // In that case nothing is started and nothing is logged.
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("auto_start_ble_service", true)
                    putExtra("ble_service_action", "com.peltelin.bluetooth_ble.ACTION_BLE_SCAN")
                }
                if (launchIntent != null) {
                    context.startActivity(launchIntent)
                }
            } catch (ex: Exception) {
                Log.d(TAG, "通过 Activity 拉起失败: ${ex.message}")
            }
        }
    }
}
