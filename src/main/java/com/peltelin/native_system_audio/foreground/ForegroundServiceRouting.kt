/*
 * Maps kinds to one of two service hosts: the mic host takes MICROPHONE and
 * MICROPHONE_AND_CONNECTED_DEVICE, and the connected host takes everything else. It also gives
 * each host's allowed type mask, NONE below Q, in the form ForegroundServiceHost takes as
 * allowedServiceTypes.
 */
package com.peltelin.native_system_audio.foreground

import android.content.pm.ServiceInfo
import android.os.Build

/**
 * Picks the host Service and its allowed FGS types from the active kinds.
 * MICROPHONE_AND_CONNECTED_DEVICE stays on the mic host.
 */
object ForegroundServiceRouting {
    private val micHostKinds = setOf(
        ForegroundServiceKind.MICROPHONE,
        ForegroundServiceKind.MICROPHONE_AND_CONNECTED_DEVICE,
    )

    fun usesMicrophoneHost(kind: ForegroundServiceKind?): Boolean =
        kind != null && kind in micHostKinds

    /**
     * True when any active kind is a mic-host kind; an empty set gives false.
     */
    fun snapshotUsesMicrophoneHost(snapshot: ForegroundServiceSnapshot): Boolean =
        snapshot.activeKinds.any { it in micHostKinds }

    val microphoneHostAllowedTypes: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
        }

    val connectedHostAllowedTypes: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
        }
}
