/*
 * Receiver for a wakeup signal that RealtimeProviderWakeupRegistry.dispatch delivers for one
 * provider id.
 */
package com.peltelin.native_audio_bridge

interface RealtimeProviderWakeupHandler {
    fun onWakeupSignal()
}
