/*
 * Contract that AstProviderMethodRegistry.dispatch calls with one forwarded Flutter method call
 * and its result.
 */
package com.peltelin.native_audio_bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface AstProviderMethodHandler {
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result)
}
