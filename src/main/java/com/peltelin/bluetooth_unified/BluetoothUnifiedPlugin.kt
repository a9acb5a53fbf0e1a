/*
 * Registers as a Flutter plugin and forwards each of its six engine and activity lifecycle
 * callbacks, unchanged, to a single host adapter, so all channel and activity handling lives in
 * that adapter.
 */
package com.peltelin.bluetooth_unified

import com.peltelin.bluetooth_unified.host.BluetoothUnifiedHostAdapter
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class BluetoothUnifiedPlugin : FlutterPlugin, ActivityAware {
    /**
     * Created once with the plugin, so the attach and detach calls of one plugin instance all
     * reach the same adapter and its state.
     */
    private val hostAdapter = BluetoothUnifiedHostAdapter()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        hostAdapter.onAttachedToEngine(binding)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        hostAdapter.onDetachedFromEngine(binding)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        hostAdapter.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        hostAdapter.onDetachedFromActivityForConfigChanges()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        hostAdapter.onReattachedToActivityForConfigChanges(binding)
    }

    override fun onDetachedFromActivity() {
        hostAdapter.onDetachedFromActivity()
    }
}
