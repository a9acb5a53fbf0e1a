/*
 * Receiver that RealtimeProviderAudioIngressRegistry.dispatch hands each audio chunk and its
 * channel number to.
 */
package com.peltelin.native_audio_bridge

interface RealtimeProviderAudioIngressHandler {
    fun onAudioIngress(data: ByteArray, channel: Int)
}
