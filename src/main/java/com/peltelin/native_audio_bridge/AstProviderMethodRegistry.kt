/*
 * Routes Flutter method calls to handlers kept under string ids. Register, unregister and lookup
 * share one lock, but the handler runs after the lock is released, so a slow handler does not
 * block registration.
 */
package com.peltelin.native_audio_bridge

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object AstProviderMethodRegistry {
    private const val TAG = "AstProviderMethodRegistry"
    private val lock = Any()
    /**
     * Read and written only while holding lock; registering an id that already exists replaces its
     * handler.
     */
    private val byId: MutableMap<String, AstProviderMethodHandler> = mutableMapOf()

    fun register(id: String, handler: AstProviderMethodHandler) = synchronized(lock) {
        byId[id] = handler
    }

    fun unregister(id: String) {
        synchronized(lock) {
            byId.remove(id)
        }
    }

    /**
     * 按 id 转发方法调用；无对应 handler 时回 notImplemented。
     */
    fun dispatch(id: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = synchronized(lock) { byId[id] }
        if (handler == null) {
            Log.d(TAG, "dispatch: no handler for id=$id method=${call.method}")
            // An unknown or unregistered id answers notImplemented, so the Dart caller still gets
            // a reply.
            result.notImplemented()
            return
        }
        Log.d(TAG, "dispatch: id=$id method=${call.method}")
        handler.onMethodCall(call, result)
    }
}
