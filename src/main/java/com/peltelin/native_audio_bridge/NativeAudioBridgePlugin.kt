/*
 * Flutter plugin entry point whose attach and detach callbacks do nothing, so attaching it creates
 * no channel and no state.
 */
package com.peltelin.native_audio_bridge

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * 空实现：插件不注册 MethodChannel。
 */
class NativeAudioBridgePlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // 无 MethodChannel，空实现
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // 无 MethodChannel，空实现
    }
}
