/*
 * Immutable picture of the active foreground kinds, their merged service-type flags and the
 * notification currently shown.
 */
package com.peltelin.native_system_audio.foreground

data class ForegroundServiceSnapshot(
    val activeKinds: Set<ForegroundServiceKind>,
    val mergedServiceTypeFlags: Int,
    val displayKind: ForegroundServiceKind?,
    val displayConfig: ForegroundNotificationConfig?,
) {
    /**
     * True whenever any kind is active.
     */
    val isRunning: Boolean
        get() = activeKinds.isNotEmpty()
}
