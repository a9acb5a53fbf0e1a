/*
 * Forwards event maps to a Flutter EventChannel sink, but only for the currently selected
 * provider, and drops the rest. Each event is posted to the main looper because the sink must be
 * called on the platform thread, so emit can run on any thread.
 */
package com.peltelin.native_audio_bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.EventChannel

/**
 * Simple provider scoped event bridge.
 */
object AstProviderEventBridge {
    private const val TAG = "AstProviderEventBridge"
    @Volatile private var sink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var currentProvider: String = "azure"

    fun setSink(eventSink: EventChannel.EventSink?) { sink = eventSink }
    fun setCurrentProvider(provider: String) { currentProvider = provider }
    fun currentProviderId(): String = currentProvider

    fun emit(provider: String, payload: Map<String, Any>) {
        // Exact string match, so "Azure" does not match the default "azure".
        if (provider != currentProvider) return
        mainHandler.post {
            try { sink?.success(payload) } catch (e: Exception) { Log.d(TAG, "emit failed: ${e.message}") }
        }
    }
}
