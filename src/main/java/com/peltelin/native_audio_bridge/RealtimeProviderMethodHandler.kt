/*
 * Contract that RealtimeProviderMethodRegistry.dispatch calls with one forwarded Flutter method
 * call and its result.
 */
package com.peltelin.native_audio_bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface RealtimeProviderMethodHandler {
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result)
}
