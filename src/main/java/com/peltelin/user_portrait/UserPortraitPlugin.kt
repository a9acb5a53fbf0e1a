/*
 * Connects a Flutter method channel to UserPortrait: attaching to the engine opens the channel and
 * initializes the store with the application context, and the channel answers only the clean call.
 */
package com.peltelin.user_portrait

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class UserPortraitPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.peltelin.user_portrait")
        channel.setMethodCallHandler(this)
        UserPortrait.initialize(flutterPluginBinding.applicationContext)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "clean") {
            UserPortrait.clean()
            result.success(null)
            return
        }
        // Any other method name is reported to Dart as not implemented.
        result.notImplemented()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only stops handling calls; the store and its receiver stay as they are.
        channel.setMethodCallHandler(null)
    }
}
