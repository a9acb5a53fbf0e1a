/*
 * Sends lifecycle actions to the two foreground service classes and promotes a service with type
 * fallbacks. sendAction picks a primary class by kind and adds the other class where an action
 * must reach both. It marks every target after the first as reapply-only, so only the primary
 * edits shared state. startForegroundSafely retries with narrower type masks when RECORD_AUDIO is
 * missing or the system rejects a type, ending with an untyped call.
 */
package com.peltelin.native_system_audio.foreground

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

object ForegroundServiceLauncher {
    private const val TAG = "ForegroundServiceLauncher"

    /**
     * Tries startForegroundService first. A SecurityException or IllegalStateException is logged
     * and followed by a plain startService; other exceptions propagate.
     */
    fun startService(context: Context, intent: Intent) {
        try {
            context.startForegroundService(intent)
        } catch (error: SecurityException) {
            Log.w(TAG, "startForegroundService denied: ${error.message}")
            context.startService(intent)
        } catch (error: IllegalStateException) {
            Log.w(TAG, "startForegroundService not allowed: ${error.message}")
            context.startService(intent)
        }
    }

    /**
     * MICROPHONE and MICROPHONE_AND_CONNECTED_DEVICE go to NativeForegroundService. Every other
     * kind, including null, goes to NativeConnectedForegroundService.
     */
    fun serviceClassForKind(kind: ForegroundServiceKind?): Class<out Service> =
        if (ForegroundServiceRouting.usesMicrophoneHost(kind)) {
            NativeForegroundService::class.java
        } else {
            NativeConnectedForegroundService::class.java
        }

    fun sendAction(
        context: Context,
        action: String,
        kind: ForegroundServiceKind? = null,
        startIfNeeded: Boolean = false,
        configure: (Intent) -> Unit = {},
    ) {
        val primary = serviceClassForKind(kind)
        val secondary = if (primary == NativeForegroundService::class.java) {
            NativeConnectedForegroundService::class.java
        } else {
            NativeForegroundService::class.java
        }

        // RELEASE and UPDATE always reach both classes, and ACQUIRE reaches both only for mic-host
        // kinds. STOP_ALL uses a fixed order, so NativeForegroundService gets it first. Example:
        // an ACQUIRE for CONNECTED_DEVICE reaches only NativeConnectedForegroundService.
        val targets = when (action) {
            "com.peltelin.native_system_audio.fgs.RELEASE" ->
                listOf(primary, secondary)
            "com.peltelin.native_system_audio.fgs.ACQUIRE" ->
                // MICROPHONE / MICROPHONE_AND_CONNECTED_DEVICE: reach both services.
                if (ForegroundServiceRouting.usesMicrophoneHost(kind)) {
                    listOf(primary, secondary)
                } else {
                    listOf(primary)
                }
            "com.peltelin.native_system_audio.fgs.UPDATE" ->
                // Update goes to both services; the second one only reapplies the snapshot.
                listOf(primary, secondary)
            "com.peltelin.native_system_audio.fgs.STOP_ALL" ->
                listOf(NativeForegroundService::class.java, NativeConnectedForegroundService::class.java)
            else -> listOf(primary)
        }

        // The first target applies the state change, and later targets get reapply_only so they
        // only re-read the snapshot.
        targets.forEachIndexed { index, serviceClass ->
            val reapplyOnly = index > 0
            val intent = Intent(context, serviceClass).apply {
                this.action = action
                if (reapplyOnly) {
                    putExtra("reapply_only", true)
                }
                // configure runs after reapply_only is set, so every target receives the same kind
                // and notification extras.
                configure(this)
            }
            // Only the first ACQUIRE target, and only when startIfNeeded is true, goes through
            // startForegroundService. Every other send uses plain startService.
            if (
                startIfNeeded &&
                action == "com.peltelin.native_system_audio.fgs.ACQUIRE" &&
                index == 0
            ) {
                startService(context, intent)
            } else {
                context.startService(intent)
            }
        }
    }

    /**
     * With NONE types or below Q, calls the untyped startForeground. If the microphone bit is
     * requested without RECORD_AUDIO, it recurses without that bit. If a typed call fails, it
     * retries with fallbackTypes, or else with the mic bit removed, and passes NONE as the next
     * fallback. Example: MICROPHONE|CONNECTED_DEVICE is rejected with fallback CONNECTED_DEVICE,
     * so it retries with CONNECTED_DEVICE; if that also fails, no fallback remains and the untyped
     * call runs.
     */
    fun startForegroundSafely(
        service: Service,
        notificationId: Int,
        notification: Notification,
        serviceTypes: Int,
        fallbackTypes: Int = ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE,
    ) {
        if (serviceTypes == ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        ) {
            service.startForeground(notificationId, notification)
            return
        }

        // Checked here because the permission check and both fallback choices below depend on it.
        val includesMicrophone =
            (serviceTypes and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0
        if (
            includesMicrophone &&
            ContextCompat.checkSelfPermission(
                service,
                android.Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(TAG, "RECORD_AUDIO not granted, skip MICROPHONE FGS type")
            startForegroundSafely(
                service = service,
                notificationId = notificationId,
                notification = notification,
                serviceTypes = serviceTypes and
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE.inv(),
                fallbackTypes = fallbackTypes,
            )
            return
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                service.startForeground(notificationId, notification, serviceTypes)
            } else {
                service.startForeground(notificationId, notification, serviceTypes)
            }
        } catch (error: SecurityException) {
            Log.d(TAG, "startForeground with types=$serviceTypes failed: ${error.message}")
            // Fallback order: the caller's fallbackTypes first, then serviceTypes minus the
            // microphone bit when other bits remain. A mask that is exactly MICROPHONE goes
            // straight to NONE.
            val nextFallback = when {
                fallbackTypes != ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE -> fallbackTypes
                includesMicrophone &&
                    serviceTypes != ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE ->
                    serviceTypes and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE.inv()
                else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
            }
            // Skipping a retry with an unchanged or NONE mask bounds the recursion to a few steps.
            if (nextFallback != ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE && nextFallback != serviceTypes) {
                startForegroundSafely(
                    service = service,
                    notificationId = notificationId,
                    notification = notification,
                    serviceTypes = nextFallback,
                    fallbackTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE,
                )
            } else {
                // Last resort. An exception from this untyped call propagates out of the catch
                // block.
                service.startForeground(notificationId, notification)
            }
        } catch (error: Throwable) {
            Log.d(TAG, "startForeground with types=$serviceTypes failed: ${error.message}")
            // Same fallback rules for any other failure of the typed call.
            val nextFallback = when {
                fallbackTypes != ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE -> fallbackTypes
                includesMicrophone &&
                    serviceTypes != ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE ->
                    serviceTypes and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE.inv()
                else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
            }
            if (nextFallback != ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE && nextFallback != serviceTypes) {
                startForegroundSafely(
                    service = service,
                    notificationId = notificationId,
                    notification = notification,
                    serviceTypes = nextFallback,
                    fallbackTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE,
                )
            } else {
                service.startForeground(notificationId, notification)
            }
        }
    }
}
