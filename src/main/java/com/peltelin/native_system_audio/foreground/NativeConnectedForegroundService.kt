/*
 * Second foreground service, which hands its whole start and destroy lifecycle to a
 * ForegroundServiceHost limited to the connected-host service types; it does not support binding.
 */
package com.peltelin.native_system_audio.foreground

import android.app.Service
import android.content.Intent
import android.os.IBinder

class NativeConnectedForegroundService : Service() {
    /**
     * Manages a snapshot only when something is running and ForegroundServiceRouting does not
     * assign it to the microphone host, so for a running snapshot exactly one of this and
     * NativeForegroundService's predicate holds.
     */
    private val host = ForegroundServiceHost(
        service = this,
        tag = TAG,
        allowedServiceTypes = ForegroundServiceRouting.connectedHostAllowedTypes,
        shouldManageSnapshot = { snapshot ->
            snapshot.isRunning && !ForegroundServiceRouting.snapshotUsesMicrophoneHost(snapshot)
        },
    )

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        host.onStartCommand(intent, startId)

    override fun onDestroy() {
        host.onDestroy()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "NativeConnectedForegroundService"
    }
}
