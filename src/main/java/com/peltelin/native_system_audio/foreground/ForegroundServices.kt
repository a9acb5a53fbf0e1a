/*
 * Client-side entry points that turn acquire, release, update and stop requests into intents sent
 * through ForegroundServiceLauncher to the service. Each per-kind request names its kind in
 * EXTRA_KIND, and notification fields go in as optional extras. Only releaseFully, update and
 * isActive read or change ForegroundServiceState directly in the calling process; the others just
 * send intents.
 */
package com.peltelin.native_system_audio.foreground

import android.content.Context
import android.content.Intent

object ForegroundServices {
    fun acquire(
        context: Context,
        kind: ForegroundServiceKind,
        config: ForegroundNotificationConfig? = null,
    ): Boolean {
        // Only acquire may start the service (startIfNeeded = true); release, update and stop
        // requests are sent without starting it.
        ForegroundServiceLauncher.sendAction(
            context = context,
            action = NativeForegroundService.ACTION_ACQUIRE,
            kind = kind,
            startIfNeeded = true,
            configure = { intent ->
                intent.putExtra(NativeForegroundService.EXTRA_KIND, kind.name)
                config?.writeTo(intent)
            },
        )
        // Returns true whatever sendAction does, so the boolean does not report delivery.
        return true
    }

    fun release(
        context: Context,
        kind: ForegroundServiceKind,
    ): Boolean {
        ForegroundServiceLauncher.sendAction(
            context = context,
            action = NativeForegroundService.ACTION_RELEASE,
            kind = kind,
            startIfNeeded = false,
            configure = { intent ->
                intent.putExtra(NativeForegroundService.EXTRA_KIND, kind.name)
            },
        )
        return true
    }

    fun releaseFully(
        context: Context,
        kind: ForegroundServiceKind,
    ): Boolean {
        // The shared state is cleared synchronously before the intent goes out, so isActive(kind)
        // is already false when this returns, whatever count the kind held.
        ForegroundServiceState.releaseFully(kind)
        ForegroundServiceLauncher.sendAction(
            context = context,
            action = NativeForegroundService.ACTION_RELEASE,
            kind = kind,
            startIfNeeded = false,
            configure = { intent ->
                intent.putExtra(NativeForegroundService.EXTRA_KIND, kind.name)
                intent.putExtra(NativeForegroundService.EXTRA_REAPPLY_ONLY, true)
            },
        )
        return true
    }

    fun update(
        context: Context,
        kind: ForegroundServiceKind,
        config: ForegroundNotificationConfig,
    ): Boolean {
        // Checked against this process's state: an inactive kind sends nothing and returns false,
        // matching ForegroundServiceState.update, which would ignore it anyway.
        if (!isActive(kind)) {
            return false
        }
        ForegroundServiceLauncher.sendAction(
            context = context,
            action = NativeForegroundService.ACTION_UPDATE,
            kind = kind,
            startIfNeeded = false,
            configure = { intent ->
                intent.putExtra(NativeForegroundService.EXTRA_KIND, kind.name)
                config.writeTo(intent)
            },
        )
        return true
    }

    fun stopAll(context: Context) {
        ForegroundServiceLauncher.sendAction(
            context = context,
            action = NativeForegroundService.ACTION_STOP_ALL,
            startIfNeeded = false,
        )
    }

    /**
     * Reads a fresh snapshot, so it reflects only changes already applied to
     * ForegroundServiceState.
     */
    fun isActive(kind: ForegroundServiceKind): Boolean {
        return ForegroundServiceState.snapshot().activeKinds.contains(kind)
    }

    /**
     * Null fields are skipped, so the intent simply lacks those extras rather than carrying nulls.
     */
    private fun ForegroundNotificationConfig.writeTo(intent: Intent) {
        title?.let { intent.putExtra(NativeForegroundService.EXTRA_TITLE, it) }
        content?.let { intent.putExtra(NativeForegroundService.EXTRA_CONTENT, it) }
        channelId?.let { intent.putExtra(NativeForegroundService.EXTRA_CHANNEL_ID, it) }
        channelName?.let { intent.putExtra(NativeForegroundService.EXTRA_CHANNEL_NAME, it) }
        channelDescription?.let {
            intent.putExtra(NativeForegroundService.EXTRA_CHANNEL_DESCRIPTION, it)
        }
        smallIconResId?.let { intent.putExtra(NativeForegroundService.EXTRA_SMALL_ICON, it) }
    }
}
