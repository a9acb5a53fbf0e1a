/*
 * Holds process-wide reference counts and notification configs for each foreground kind. Every
 * mutating method edits both maps under the object's lock and returns a snapshot built inside that
 * same lock, so the result matches the change just made. A kind is active while its count is
 * positive, and its config is kept only as long as its count.
 */
package com.peltelin.native_system_audio.foreground

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal object ForegroundServiceState {
    private val refCounts = ConcurrentHashMap<ForegroundServiceKind, AtomicInteger>()
    private val configs = ConcurrentHashMap<ForegroundServiceKind, ForegroundNotificationConfig>()

    @Synchronized
    fun acquire(
        kind: ForegroundServiceKind,
        config: ForegroundNotificationConfig?,
    ): ForegroundServiceSnapshot {
        // Counts nest: two acquires and then one release leave the count at 1, so the kind stays
        // active.
        refCounts.getOrPut(kind) { AtomicInteger(0) }.incrementAndGet()
        // A non-null config replaces the stored one; null keeps an earlier config, or installs the
        // default if none exists.
        if (config != null) {
            configs[kind] = config
        } else if (!configs.containsKey(kind)) {
            configs[kind] = ForegroundNotificationConfig()
        }
        return snapshot()
    }

    @Synchronized
    fun release(kind: ForegroundServiceKind): ForegroundServiceSnapshot {
        val refCount = refCounts[kind] ?: return snapshot()
        // At zero the kind is removed entirely, so a later acquire starts again from 1 with no
        // leftover config.
        if (refCount.decrementAndGet() <= 0) {
            refCounts.remove(kind)
            configs.remove(kind)
        }
        return snapshot()
    }

    @Synchronized
    fun releaseFully(kind: ForegroundServiceKind): ForegroundServiceSnapshot {
        refCounts.remove(kind)
        configs.remove(kind)
        return snapshot()
    }

    @Synchronized
    fun update(
        kind: ForegroundServiceKind,
        config: ForegroundNotificationConfig,
    ): ForegroundServiceSnapshot {
        // Ignored for inactive kinds, so no config is stored without a count.
        if ((refCounts[kind]?.get() ?: 0) <= 0) {
            return snapshot()
        }
        configs[kind] = config
        return snapshot()
    }

    @Synchronized
    fun clearAll(): ForegroundServiceSnapshot {
        refCounts.clear()
        configs.clear()
        return snapshot()
    }

    @Synchronized
    fun snapshot(): ForegroundServiceSnapshot {
        val activeCounts = refCounts.filterValues { it.get() > 0 }
        val activeKinds = activeCounts.keys.toSet()
        if (activeKinds.isEmpty()) {
            return ForegroundServiceSnapshot(
                activeKinds = emptySet(),
                mergedServiceTypeFlags = 0,
                displayKind = null,
                displayConfig = null,
            )
        }

        // Service-type flags of all active kinds are OR-ed together; for example, flags 0x1 and
        // 0x4 give 0x5.
        val mergedFlags = activeKinds.fold(0) { acc, kind -> acc or kind.serviceTypeFlags }
        // The first kind with the highest display priority owns the notification.
        val displayKind = activeKinds.maxByOrNull { it.displayPriority }
        val displayConfig = displayKind?.let { configs[it] ?: ForegroundNotificationConfig() }
        return ForegroundServiceSnapshot(
            activeKinds = activeKinds,
            mergedServiceTypeFlags = mergedFlags,
            displayKind = displayKind,
            displayConfig = displayConfig,
        )
    }
}
