/*
 * On the boot-completed broadcast, starts the BLE foreground service and installs
 * BleWakeMeetingRecorder. Any exception is logged and swallowed. Unlike BleWakeReceiver, it has no
 * activity-launch fallback.
 */
package com.peltelin.bluetooth_ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.peltelin.native_system_audio.BleWakeMeetingRecorder

/** 开机自启：拉起 CONNECTED_DEVICE 前台服务。 */
class BootReceiver : BroadcastReceiver() {
    private val TAG = "BootReceiver"
    override fun onReceive(ctx: Context, i: Intent) {
        if (i.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d(TAG, "BOOT_COMPLETED -> acquire CONNECTED_DEVICE foreground service")
            try {
                BleForegroundServiceManager(ctx.applicationContext)
                    .startForegroundService()
                // The recorder is installed only if the service start did not throw.
                BleWakeMeetingRecorder.install(ctx.applicationContext)
            } catch (e: Exception) {
                Log.d(TAG, "启动前台服务失败: ${e.message}", e)
            }
        }
    }
}
