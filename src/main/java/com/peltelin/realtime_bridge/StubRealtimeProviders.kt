/*
 * Fills the three provider registries with placeholder handlers for "openai" and "doubao", so
 * dispatches to those ids find a handler. Method calls are answered with the error code
 * "not_implemented". Audio chunks and wake signals are only logged and then dropped. register() is
 * meant to be called once per process; a volatile flag makes repeated calls do nothing.
 */
package com.peltelin.realtime_bridge

import android.util.Log

import com.peltelin.native_audio_bridge.RealtimeProviderAudioIngressHandler
import com.peltelin.native_audio_bridge.RealtimeProviderAudioIngressRegistry
import com.peltelin.native_audio_bridge.RealtimeProviderMethodHandler
import com.peltelin.native_audio_bridge.RealtimeProviderMethodRegistry
import com.peltelin.native_audio_bridge.RealtimeProviderWakeupHandler
import com.peltelin.native_audio_bridge.RealtimeProviderWakeupRegistry

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object StubRealtimeProviders {
    private const val TAG = "StubRealtimeProviders"

    @Volatile
    private var registered = false

    fun register() {
        // Repeated calls, such as a second engine attach, return at once without registering
        // again.
        if (registered) return
        registered = true
        registerProvider("openai")
        registerProvider("doubao")
    }

    private fun registerProvider(id: String) {
        // Each id gets one handler of each kind, so the method, audio and wake dispatch for that
        // id all reach a stub.
        RealtimeProviderMethodRegistry.register(id, MethodHandler(id))
        RealtimeProviderAudioIngressRegistry.register(id, AudioIngressHandler(id))
        RealtimeProviderWakeupRegistry.register(id, WakeupHandler(id))
    }

    private class MethodHandler(private val id: String) : RealtimeProviderMethodHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            Log.d(TAG, "provider=$id method=${call.method} is not implemented")
            // On the Dart side, this error arrives as a PlatformException with code
            // "not_implemented".
            result.error("not_implemented", "Realtime provider not implemented yet: $id", null)
        }
    }

    private class AudioIngressHandler(private val id: String) : RealtimeProviderAudioIngressHandler {
        override fun onAudioIngress(data: ByteArray, channel: Int) {
            // Only the chunk size and channel are logged; the bytes are discarded.
            Log.d(TAG, "drop audio for unimplemented provider=$id size=${data.size} channel=$channel")
        }
    }

    private class WakeupHandler(private val id: String) : RealtimeProviderWakeupHandler {
        override fun onWakeupSignal() {
            Log.d(TAG, "drop wakeup for unimplemented provider=$id")
        }
    }
}
