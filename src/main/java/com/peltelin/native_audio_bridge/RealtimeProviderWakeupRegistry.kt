/*
 * Keeps one wakeup handler per provider id. Dispatch calls it outside the lock, and an unknown id
 * makes dispatch do nothing.
 */
package com.peltelin.native_audio_bridge

object RealtimeProviderWakeupRegistry {
    private val lock = Any()
    private val byId: MutableMap<String, RealtimeProviderWakeupHandler> = mutableMapOf()

    fun register(id: String, handler: RealtimeProviderWakeupHandler) =
        synchronized(lock) { byId[id] = handler }

    fun unregister(id: String) {
        synchronized(lock) { byId.remove(id) }
    }

    fun dispatch(id: String) {
        val h = synchronized(lock) { byId[id] } ?: return
        h.onWakeupSignal()
    }
}
