/*
 * Maps ids to PCM pushers and forwards audio bytes to the A or B path of the pusher under that id.
 * The lookup is locked; the push runs unlocked.
 */
package com.peltelin.native_audio_bridge

object AstProviderPcmRegistry {
    private val lock = Any()
    private val byId: MutableMap<String, AstProviderPcmPusher> = mutableMapOf()

    fun register(id: String, pusher: AstProviderPcmPusher) = synchronized(lock) {
        byId[id] = pusher
    }

    fun unregister(id: String) {
        synchronized(lock) {
            byId.remove(id)
        }
    }

    fun pushAudioToA(id: String, data: ByteArray) {
        // An unknown id drops the data silently, with no log or error.
        val pusher = synchronized(lock) { byId[id] } ?: return
        pusher.pushAudioToA(data)
    }

    fun pushAudioToB(id: String, data: ByteArray) {
        val pusher = synchronized(lock) { byId[id] } ?: return
        pusher.pushAudioToB(data)
    }
}
