/*
 * Microphone-host foreground service, wired like NativeConnectedForegroundService but giving its
 * ForegroundServiceHost only snapshots that ForegroundServiceRouting assigns to the microphone
 * host. Its companion also defines the intent actions and extra keys that ForegroundServices
 * writes.
 */
package com.peltelin.native_system_audio.foreground

import android.app.Service
import android.content.Intent
import android.os.IBinder

class NativeForegroundService : Service() {
    private val host = ForegroundServiceHost(
        service = this,
        tag = TAG,
        allowedServiceTypes = ForegroundServiceRouting.microphoneHostAllowedTypes,
        shouldManageSnapshot = ForegroundServiceRouting::snapshotUsesMicrophoneHost,
    )

    /**
     * The host decides the start-mode value returned to the system.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        host.onStartCommand(intent, startId)

    override fun onDestroy() {
        host.onDestroy()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_ACQUIRE = "com.peltelin.native_system_audio.fgs.ACQUIRE"
        const val ACTION_RELEASE = "com.peltelin.native_system_audio.fgs.RELEASE"
        const val ACTION_UPDATE = "com.peltelin.native_system_audio.fgs.UPDATE"
        const val ACTION_STOP_ALL = "com.peltelin.native_system_audio.fgs.STOP_ALL"

        /**
         * Carries the kind's enum name, as written from kind.name.
         */
        const val EXTRA_KIND = "kind"
        /**
         * Set only by ForegroundServices.releaseFully, after the kind's state has already been
         * cleared.
         */
        const val EXTRA_REAPPLY_ONLY = "reapply_only"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CONTENT = "content"
        const val EXTRA_CHANNEL_ID = "channel_id"
        const val EXTRA_CHANNEL_NAME = "channel_name"
        const val EXTRA_CHANNEL_DESCRIPTION = "channel_description"
        const val EXTRA_SMALL_ICON = "small_icon"

        private const val TAG = "NativeForegroundService"
    }
}
