package com.peltelin.native_audio_bridge

import kotlin.jvm.JvmStatic

/**
 * Global switch for broadcast ingress.
 *
 * Default: disabled.
 */
object AstBroadcastIngressGate {
    /**
     * Volatile so a change made on one thread is seen by readers on others.
     */
    @Volatile
    private var enabled: Boolean = false

    @JvmStatic
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    @JvmStatic
    fun isEnabled(): Boolean = enabled
}
