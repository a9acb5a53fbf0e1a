/*
 * Drives one foreground Service from intents carrying an ACQUIRE, UPDATE, RELEASE or STOP_ALL
 * action. Each action first changes the shared ForegroundServiceState, then the host reads a
 * snapshot and either promotes the service with a notification and a filtered type mask or stops
 * it. The shouldManageSnapshot predicate decides whether a snapshot belongs to this host, and the
 * host stops itself when it doesn't. isForegroundPromoted records whether startForeground has run,
 * so stopForeground is only called after a promotion.
 */
package com.peltelin.native_system_audio.foreground

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.util.Log

/**
 * Shared lifecycle for [NativeForegroundService] and [NativeConnectedForegroundService].
 * Applies FGS type union only for kinds that belong to this host's [allowedServiceTypes].
 */
internal class ForegroundServiceHost(
    private val service: Service,
    private val tag: String,
    private val allowedServiceTypes: Int,
    private val shouldManageSnapshot: (ForegroundServiceSnapshot) -> Boolean,
) {
    /**
     * Set by promoteForeground and cleared when the service leaves the foreground. stopIfIdle and
     * onDestroy check it so stopForeground is never called on a service that was not promoted.
     */
    private var isForegroundPromoted = false

    /**
     * Returns START_NOT_STICKY only when an ACQUIRE has no usable kind. Every other path returns
     * START_STICKY, including a null intent (as on a sticky restart) or an unknown action, and
     * those match no branch and change nothing.
     */
    fun onStartCommand(intent: Intent?, startId: Int): Int {
        // ForegroundServiceLauncher.sendAction sets reapply_only on every target after the first.
        // Only the first service edits the shared state, and the rest just re-read the snapshot.
        val reapplyOnly = intent?.getBooleanExtra("reapply_only", false)
            ?: false

        when (intent?.action) {
            "com.peltelin.native_system_audio.fgs.ACQUIRE" -> {
                if (!reapplyOnly) {
                    // Promotion happens before the kind is checked. A service started through
                    // startForegroundService therefore still calls startForeground, with
                    // KEEP_ALIVE and a default config, even if it then stops for a missing kind.
                    ensureForegroundFromAcquireIntent(intent!!)
                    val kind = ForegroundServiceKind.fromWireName(
                        intent.getStringExtra("kind"),
                    )
                    if (kind == null) {
                        Log.d(tag, "acquire ignored: missing kind")
                        // With alwaysStop false, the service stays up when the snapshot is running
                        // and owned by this host, and stops otherwise.
                        stopIfIdle(alwaysStop = false)
                        return Service.START_NOT_STICKY
                    }
                    ForegroundServiceState.acquire(kind, readNotificationConfig(intent))
                }
                // Also runs for reapply-only intents, so a secondary host picks up the state the
                // primary changed.
                applySnapshot(ForegroundServiceState.snapshot())
            }

            "com.peltelin.native_system_audio.fgs.UPDATE" -> {
                if (!reapplyOnly) {
                    val kind = ForegroundServiceKind.fromWireName(
                        intent?.getStringExtra("kind"),
                    )
                    val config = intent?.let { readNotificationConfig(it) }
                    // An UPDATE with an unknown kind or no notification extras leaves the state as
                    // it is, but the snapshot is still reapplied below.
                    if (kind != null && config != null) {
                        ForegroundServiceState.update(kind, config)
                    }
                }
                applySnapshot(ForegroundServiceState.snapshot())
            }

            "com.peltelin.native_system_audio.fgs.RELEASE" -> {
                if (!reapplyOnly) {
                    val kind = ForegroundServiceKind.fromWireName(
                        intent?.getStringExtra("kind"),
                    )
                    if (kind != null) {
                        ForegroundServiceState.release(kind)
                    }
                }
                applySnapshot(ForegroundServiceState.snapshot())
            }

            "com.peltelin.native_system_audio.fgs.STOP_ALL" -> {
                // Clears every kind whether or not reapply_only is set, then stops
                // unconditionally.
                ForegroundServiceState.clearAll()
                stopIfIdle(alwaysStop = true)
            }
        }

        return Service.START_STICKY
    }

    fun onDestroy() {
        if (isForegroundPromoted) {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }
        isForegroundPromoted = false
    }

    /**
     * The state does not hold this kind yet, so the notification comes from the intent itself.
     * Example: the snapshot has CONNECTED_DEVICE bits and the kind is MICROPHONE, so mergedTypes
     * holds both. The predicate is asked about the snapshot as it would look after the acquire; if
     * this host would not manage it, only the connected-device bit is declared.
     */
    private fun ensureForegroundFromAcquireIntent(intent: Intent) {
        val kind = ForegroundServiceKind.fromWireName(
            intent.getStringExtra("kind"),
        ) ?: ForegroundServiceKind.KEEP_ALIVE
        val config = readNotificationConfig(intent) ?: ForegroundNotificationConfig()
        val snapshot = ForegroundServiceState.snapshot()
        val mergedTypes = snapshot.mergedServiceTypeFlags or kind.serviceTypeFlags
        promoteForeground(
            kind = kind,
            config = config,
            mergedTypes = mergedTypes,
            forceConnectedOnlyTypes = !shouldManageSnapshot(
                snapshot.copy(
                    activeKinds = snapshot.activeKinds + kind,
                    mergedServiceTypeFlags = mergedTypes,
                ),
            ),
        )
    }

    private fun promoteForeground(
        kind: ForegroundServiceKind,
        config: ForegroundNotificationConfig,
        mergedTypes: Int,
        forceConnectedOnlyTypes: Boolean = false,
    ) {
        val notification = ForegroundNotificationFactory.buildNotification(service, kind, config)
        // The forced branch keeps only the CONNECTED_DEVICE bit that allowedServiceTypes permits.
        // If that bit is not allowed (for example below Q), the result is NONE and
        // ForegroundServiceLauncher falls back to an untyped startForeground.
        val serviceTypes = when {
            forceConnectedOnlyTypes ->
                allowedServiceTypes and ForegroundServiceKind.CONNECTED_DEVICE.serviceTypeFlags
            else -> effectiveServiceTypes(mergedTypes)
        }
        // Every kind uses the same notification id, so each promotion updates one notification
        // instead of posting another.
        ForegroundServiceLauncher.startForegroundSafely(
            service = service,
            notificationId = ForegroundNotificationFactory.unifiedNotificationId(),
            notification = notification,
            serviceTypes = serviceTypes,
            fallbackTypes = ForegroundServiceKind.CONNECTED_DEVICE.serviceTypeFlags,
        )
        isForegroundPromoted = true
    }

    private fun applySnapshot(snapshot: ForegroundServiceSnapshot) {
        // A host that doesn't own the snapshot stops, even while kinds are active.
        if (!shouldManageSnapshot(snapshot)) {
            stopIfIdle(alwaysStop = true)
            return
        }
        if (!snapshot.isRunning) {
            stopIfIdle(alwaysStop = true)
            return
        }
        // When the snapshot has no display kind or config, KEEP_ALIVE and a default config are
        // used.
        val displayKind = snapshot.displayKind ?: ForegroundServiceKind.KEEP_ALIVE
        promoteForeground(
            kind = displayKind,
            config = snapshot.displayConfig ?: ForegroundNotificationConfig(),
            mergedTypes = snapshot.mergedServiceTypeFlags,
        )
    }

    /**
     * Masks the merged flags down to what this host may declare. Example:
     * MICROPHONE|CONNECTED_DEVICE on a host allowing only CONNECTED_DEVICE gives CONNECTED_DEVICE.
     */
    private fun effectiveServiceTypes(merged: Int): Int {
        if (allowedServiceTypes == ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
        }
        return merged and allowedServiceTypes
    }

    private fun stopIfIdle(alwaysStop: Boolean = false) {
        val snapshot = ForegroundServiceState.snapshot()
        // Without alwaysStop, returns early only while the snapshot is running and owned by this
        // host.
        if (!alwaysStop && shouldManageSnapshot(snapshot) && snapshot.isRunning) {
            return
        }
        if (isForegroundPromoted) {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            isForegroundPromoted = false
        }
        service.stopSelf()
    }

    /**
     * Returns null when none of title, content, channel_id or small_icon is present, so callers
     * can tell "no config" apart from a config with null fields. channel_name or
     * channel_description alone do not count. A small_icon of 0 becomes null.
     */
    private fun readNotificationConfig(intent: Intent): ForegroundNotificationConfig? {
        if (!intent.hasExtra("title") &&
            !intent.hasExtra("content") &&
            !intent.hasExtra("channel_id") &&
            !intent.hasExtra("small_icon")
        ) {
            return null
        }
        return ForegroundNotificationConfig(
            title = intent.getStringExtra("title"),
            content = intent.getStringExtra("content"),
            channelId = intent.getStringExtra("channel_id"),
            channelName = intent.getStringExtra("channel_name"),
            channelDescription = intent.getStringExtra(
                "channel_description",
            ),
            smallIconResId = if (intent.hasExtra("small_icon")) {
                intent.getIntExtra("small_icon", 0).takeIf { it != 0 }
            } else {
                null
            },
        )
    }
}
