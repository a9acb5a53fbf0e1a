/*
 * Routes a Flutter method call to the handler stored for a provider id. The lookup holds a lock
 * and the handler is invoked outside it. Registering again under an id replaces the old handler.
 */
package com.peltelin.native_audio_bridge

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object RealtimeProviderMethodRegistry {
    private const val TAG = "RealtimeProviderMethodRegistry"
    private val lock = Any()
    private val byId: MutableMap<String, RealtimeProviderMethodHandler> = mutableMapOf()

    fun register(id: String, handler: RealtimeProviderMethodHandler) =
        synchronized(lock) { byId[id] = handler }

    fun unregister(id: String) {
        synchronized(lock) { byId.remove(id) }
    }

    fun dispatch(id: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = synchronized(lock) { byId[id] }
        if (handler == null) {
            Log.d(TAG, "dispatch: no handler for id=$id method=${call.method}")
            // An unknown id replies notImplemented, so the caller still gets an answer.
            result.notImplemented()
            return
        }
        Log.d(TAG, "dispatch: id=$id method=${call.method}")
        handler.onMethodCall(call, result)
    }
}
