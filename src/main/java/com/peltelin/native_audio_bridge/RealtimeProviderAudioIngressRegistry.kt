/*
 * Keeps one audio ingress handler per provider id and forwards each chunk to it. Registering the
 * same id again replaces the earlier handler.
 */
package com.peltelin.native_audio_bridge

object RealtimeProviderAudioIngressRegistry {
    private val lock = Any()
    private val byId: MutableMap<String, RealtimeProviderAudioIngressHandler> = mutableMapOf()

    fun register(id: String, handler: RealtimeProviderAudioIngressHandler) = synchronized(lock) {
        byId[id] = handler
    }

    fun unregister(id: String) {
        synchronized(lock) {
            byId.remove(id)
        }
    }

    fun dispatch(id: String, data: ByteArray, channel: Int) {
        // An unknown id drops the chunk silently.
        val h = synchronized(lock) { byId[id] } ?: return
        h.onAudioIngress(data, channel)
    }
}
