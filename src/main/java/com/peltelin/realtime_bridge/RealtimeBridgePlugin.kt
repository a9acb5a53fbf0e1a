/*
 * Connects Flutter to the realtime voice providers. It routes method calls, device audio and BLE
 * wake signals to the handler registered under the current provider id, and passes provider events
 * back to Dart through an event channel. The method handler and both ingress listeners share four
 * volatile fields: the current provider, whether it was chosen explicitly, the wake destination
 * and the force-AI flag. Provider writes are made under the plugin's monitor. onAttachedToEngine
 * must run first, because it sets the lateinit context and channels that every other member uses.
 */
package com.peltelin.realtime_bridge

import android.content.Context
import android.util.Log

import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import com.peltelin.native_audio_bridge.RealtimeProviderAudioIngressRegistry
import com.peltelin.native_audio_bridge.RealtimeProviderEventBridge
import com.peltelin.native_audio_bridge.RealtimeProviderMethodRegistry
import com.peltelin.native_audio_bridge.RealtimeProviderWakeupRegistry
import com.peltelin.native_system_audio.BleWakeMeetingRecorder

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class RealtimeBridgePlugin : FlutterPlugin {
    private lateinit var realtimeMethod: MethodChannel
    private lateinit var realtimeEvents: EventChannel

    private lateinit var appContext: Context

    /**
     * These keys are used to add the listeners at attach and to remove the same listeners in
     * onDetachedFromEngine.
     */
    private val ingressListenerKey = "realtime_bridge_bt_ingress"
    private val wakeupListenerKey = "realtime_bridge_bt_wakeup"
    /**
     * This preferences file and key keep the wake destination across restarts; only "meeting" or
     * "ai" is ever written.
     */
    private val wakeDestinationPrefs = "realtime_bridge_wake_destination"
    private val wakeDestinationKey = "destination"

    @Volatile
    private var currentRealtimeProvider: String = "aliyun"
    /**
     * While false, ensureProviderSelected resets the provider to "aliyun" before every audio or
     * wake dispatch.
     */
    @Volatile
    private var providerExplicitlySet: Boolean = false
    /** 唤醒后的去向："meeting" 或 "ai" */
    @Volatile
    private var wakeDestination: String = "meeting"
    /** BLE 唤醒要求强制走 AI realtime 时置位，不受 [wakeDestination] 影响 */
    @Volatile
    private var forceAiIngress: Boolean = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // This must be assigned before loadWakeDestination, which reads preferences through
        // appContext; otherwise the lateinit access throws.
        appContext = binding.applicationContext
        wakeDestination = loadWakeDestination()
        // The registration is guarded by a flag inside the object, so attaching again does not
        // register the handlers twice.
        StubRealtimeProviders.register()
        realtimeMethod = MethodChannel(binding.binaryMessenger, "realtime_bridge/realtime")
        realtimeEvents = EventChannel(binding.binaryMessenger, "realtime_bridge/realtime_events")

        realtimeMethod.setMethodCallHandler(realtimeMethodHandler())

        realtimeEvents.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // The sink is handed over on listen and cleared on cancel, so provider events have
                // no target while Dart is not listening.
                RealtimeProviderEventBridge.setSink(events)
            }

            override fun onCancel(arguments: Any?) {
                RealtimeProviderEventBridge.setSink(null)
            }
        })

        DeviceToAstAudioIngress.addListener(ingressListenerKey) { data, channel ->
            val route = wakeDestination != "meeting"
            val feedAi = route || forceAiIngress
            if (!feedAi) {
                return@addListener
            }
            ensureProviderSelected()
            RealtimeProviderAudioIngressRegistry.dispatch(
                currentRealtimeProvider,
                data,
                channel
            )
        }

        // The recorder is given the application context before the wake listener is added.
        BleWakeMeetingRecorder.install(appContext)

        // A wake that forces AI clears or sets the force flag from started, and dispatches only
        // when it is set. Any other wake dispatches only when it is started, meeting is not forced
        // and the destination is not "meeting".
        DeviceToAstAudioIngress.addWakeupListener(wakeupListenerKey) { started, forceMeeting, forceAi ->
            when {
                forceAi -> {
                    // Assigned before the early return, so a forced wake with started false
                    // also clears an earlier force.
                    forceAiIngress = started
                    if (!started) {
                        return@addWakeupListener
                    }
                    ensureProviderSelected()
                    Log.d(
                        "RealtimeBridgePlugin",
                        "BLE wakeup start → force AI (CONTROL_AI)"
                    )
                    RealtimeProviderWakeupRegistry.dispatch(currentRealtimeProvider)
                }
                // This handles an unforced wake: it is ignored when meeting is forced or the
                // destination is "meeting", which falls to the else branch.
                !forceMeeting && wakeDestination != "meeting" -> {
                    if (!started) {
                        return@addWakeupListener
                    }
                    ensureProviderSelected()
                    RealtimeProviderWakeupRegistry.dispatch(currentRealtimeProvider)
                }
                else -> Unit
            }
        }
    }

    private fun realtimeMethodHandler(): MethodChannel.MethodCallHandler =
        MethodChannel.MethodCallHandler { call, result ->
            when (call.method) {
                "setWakeDestination" -> {
                    // The value is case-insensitive: "Meeting" maps to "meeting", while "AI",
                    // "foo" or any non-meeting value maps to "ai", and a missing argument counts
                    // as "meeting".
                    val raw = call.argument<String>("destination") ?: "meeting"
                    wakeDestination = if (raw.lowercase() == "meeting") "meeting" else "ai"
                    // Persisting it lets loadWakeDestination restore the choice on the next
                    // attach.
                    persistWakeDestination(wakeDestination)
                    Log.d(
                        "RealtimeBridgePlugin",
                        "setWakeDestination=" + wakeDestination
                    )
                    result.success(true)
                }
                "loadChatHistory" -> {
                    // The key is chosen as historyProvider, then provider, then the current
                    // provider; it is not normalized, so "gpt" and "openai" keep separate
                    // histories.
                    val hp = call.argument<String>("historyProvider")
                        ?: call.argument<String>("provider")
                        ?: currentRealtimeProvider
                    // The result is null when nothing has been saved for that key.
                    result.success(RealtimeChatHistoryStore.load(appContext, hp))
                }
                "saveChatHistory" -> {
                    val hp = call.argument<String>("historyProvider")
                        ?: call.argument<String>("provider")
                        ?: currentRealtimeProvider
                    // A missing json argument is stored as an empty string, which overwrites
                    // earlier history.
                    val json = call.argument<String>("json") ?: ""
                    RealtimeChatHistoryStore.save(appContext, hp, json)
                    result.success(true)
                }
                "syncWakeConfigFromServer" -> {
                    val provider = normalizedRealtimeProvider(effectiveRealtimeProvider(call))
                    synchronized(this@RealtimeBridgePlugin) {
                        currentRealtimeProvider = provider
                        // The provider counts as explicit only if the call carried one; otherwise
                        // the next audio or wake resets it to "aliyun".
                        providerExplicitlySet = extractRealtimeProvider(call).isNotEmpty()
                        RealtimeProviderEventBridge.setCurrentProvider(currentRealtimeProvider)
                    }
                    Log.d(
                        "RealtimeBridgePlugin",
                        "syncWakeConfigFromServer dispatch provider=$provider"
                    )
                    // The result is passed on to the registered handler, which answers it.
                    RealtimeProviderMethodRegistry.dispatch(provider, call, result)
                }
                else -> {
                    // For example, provider "ChatGPT" is lowercased to "chatgpt" and normalized to
                    // "openai"; with no provider argument, the current provider is reused.
                    val provider = normalizedRealtimeProvider(effectiveRealtimeProvider(call))

                    if (call.method == "setProvider") {
                        synchronized(this@RealtimeBridgePlugin) {
                            currentRealtimeProvider = provider
                            // This is set true even when the call had no provider argument, which
                            // pins the current provider against the "aliyun" fallback.
                            providerExplicitlySet = true
                            RealtimeProviderEventBridge.setCurrentProvider(currentRealtimeProvider)
                        }
                        Log.d(
                            "RealtimeBridgePlugin",
                            "setProvider: provider=$currentRealtimeProvider"
                        )
                        result.success(true)
                        return@MethodCallHandler
                    }

                    // 携带 provider 时更新当前 provider；initialize 未携带时沿用当前 provider。
                    if (extractRealtimeProvider(call).isNotEmpty() || call.method == "initialize") {
                        synchronized(this@RealtimeBridgePlugin) {
                            currentRealtimeProvider = provider
                            // For initialize without a provider, the flag is cleared. So a
                            // provider kept from before, such as "openai", is replaced by "aliyun"
                            // at the next audio or wake dispatch.
                            providerExplicitlySet = extractRealtimeProvider(call).isNotEmpty()
                            RealtimeProviderEventBridge.setCurrentProvider(currentRealtimeProvider)
                        }
                    }
                    Log.d(
                        "RealtimeBridgePlugin",
                        "dispatch method=${call.method}, provider=$provider"
                    )
                    RealtimeProviderMethodRegistry.dispatch(provider, call, result)
                }
            }
        }

    /**
     * This locks the plugin instance, the same monitor as the synchronized blocks, so the
     * check-and-reset cannot interleave with setProvider.
     */
    @Synchronized
    private fun ensureProviderSelected() {
        if (providerExplicitlySet) {
            return
        }
        currentRealtimeProvider = "aliyun"
        RealtimeProviderEventBridge.setCurrentProvider(currentRealtimeProvider)
    }

    /**
     * It returns an empty string when the arguments are not a map or "provider" is missing or not
     * a String, and otherwise returns the value lowercased.
     */
    private fun extractRealtimeProvider(call: MethodCall): String {
        val args = call.arguments as? Map<*, *> ?: return ""
        val provider = args["provider"] as? String
        return provider?.lowercase().orEmpty()
    }

    private fun effectiveRealtimeProvider(call: MethodCall): String {
        val provider = extractRealtimeProvider(call)
        return if (provider.isNotEmpty()) provider else currentRealtimeProvider
    }

    /**
     * Matching is exact on lowercase ids, and any unknown value, including an empty one, falls
     * back to "aliyun". As a result, currentRealtimeProvider only ever holds one of these four
     * ids.
     */
    private fun normalizedRealtimeProvider(provider: String): String =
        when (provider) {
            "aliyun", "alibaba", "omni", "aliyun_omni" -> "aliyun"
            "doubao", "bytedance", "volcano" -> "doubao"
            "openai", "gpt", "chatgpt" -> "openai"
            "iflytek", "xfyun", "aiui" -> "iflytek"
            else -> "aliyun"
        }

    private fun loadWakeDestination(): String {
        val prefs = appContext.getSharedPreferences(wakeDestinationPrefs, Context.MODE_PRIVATE)
        // A missing value reads as "meeting", and any stored value other than "meeting" reads as
        // "ai".
        val raw = prefs.getString(wakeDestinationKey, "meeting")?.lowercase() ?: "meeting"
        return if (raw == "meeting") "meeting" else "ai"
    }

    private fun persistWakeDestination(destination: String) {
        // apply() writes the value to disk asynchronously, but the in-memory value is visible at
        // once.
        appContext.getSharedPreferences(wakeDestinationPrefs, Context.MODE_PRIVATE)
            .edit()
            .putString(wakeDestinationKey, destination)
            .apply()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // This clears the handlers and removes both listeners under the same keys used at attach;
        // the stub registrations stay in their registries.
        realtimeMethod.setMethodCallHandler(null)
        realtimeEvents.setStreamHandler(null)
        DeviceToAstAudioIngress.removeListener(ingressListenerKey)
        DeviceToAstAudioIngress.removeWakeupListener(wakeupListenerKey)
        RealtimeProviderEventBridge.setSink(null)
    }
}
