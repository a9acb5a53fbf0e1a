/*
 * Android service that forwards start intents to BleForegroundServiceManager. The start action
 * passes the device_address and connection_state extras, the stop action ends that foreground work
 * and stops this service, and any other or null intent calls startForegroundService.
 */
package com.peltelin.bluetooth_ble

import android.app.Service
import android.content.Intent
import android.os.IBinder

@Deprecated("Use BleForegroundServiceManager / ForegroundServices directly")
class BleConnectionService : Service() {

    companion object {
        const val ACTION_START_FOREGROUND_FOR_BLE_CONNECTION = "START_FOREGROUND_FOR_BLE_CONNECTION"
        const val ACTION_STOP_FOREGROUND_FOR_BLE_CONNECTION = "STOP_FOREGROUND_FOR_BLE_CONNECTION"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each command gets a new manager built from the application context.
        val manager = BleForegroundServiceManager(applicationContext)
        when (intent?.action) {
            ACTION_START_FOREGROUND_FOR_BLE_CONNECTION -> {
                manager.startForegroundServiceForConnection(
                    intent.getStringExtra("device_address"),
                    intent.getIntExtra("connection_state", -1),
                )
            }
            ACTION_STOP_FOREGROUND_FOR_BLE_CONNECTION -> {
                manager.stopForegroundServiceForConnection()
                stopSelf()
            }
            else -> manager.startForegroundService()
        }
        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent, which takes the default branch.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
