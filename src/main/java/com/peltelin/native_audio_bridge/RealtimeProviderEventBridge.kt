/*
 * Sends realtime provider events to one Flutter EventChannel sink, keeping only the current
 * provider's events and writing to the sink on the main thread. A session_opened that arrives with
 * no sink is kept and replayed once when setSink receives a non-null sink. A session_closed or
 * error drops it.
 */
package com.peltelin.native_audio_bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.EventChannel

/**
 * 多引擎下 EventChannel 通知：只转发当前 provider 的事件。
 */
object RealtimeProviderEventBridge {
    private const val TAG = "RealtimeProviderEventBridge"
    @Volatile
    private var sink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /** 仅该 provider 的事件会发往 EventChannel */
    @Volatile
    private var currentProvider: String = "aliyun"

    /** Flutter EventChannel 监听延迟时，缓存 session_opened，待 setSink 后补发 */
    private var pendingSessionOpened: Map<String, Any>? = null

    fun setSink(eventSink: EventChannel.EventSink?) {
        sink = eventSink
        // Clearing the sink also discards a buffered session_opened, so a later sink never gets a
        // stale one.
        if (eventSink == null) {
            pendingSessionOpened = null
            return
        }
        // 若已缓存 session_opened 则补发一次
        mainHandler.post {
            // Posted so the replay runs on the main thread, after any emit posts already queued.
            pendingSessionOpened?.let { pending ->
                val s = sink
                if (s != null) {
                    try {
                        s.success(pending)
                        Log.d(TAG, "replayed pending session_opened to new EventSink")
                    } catch (e: Exception) {
                        Log.d(TAG, "replay pending failed: ${e.message}")
                    }
                    // Cleared only when a sink existed, and cleared even if success threw.
                    pendingSessionOpened = null
                }
            }
        }
    }

    /** 设置当前会话引擎，仅该引擎的事件会发往 EventChannel */
    fun setCurrentProvider(provider: String) {
        currentProvider = provider
    }

    /** 是否已设置 EventSink */
    fun hasActiveSink(): Boolean = sink != null

    @Suppress("UNCHECKED_CAST")
    fun emit(provider: String, payload: Map<String, Any?>) {
        // 只让当前 provider 的事件发到 EventChannel
        if (provider != currentProvider) return
        mainHandler.post {
            // For example, session_opened with a sink is sent at once; without a sink it is
            // buffered.
            val type = payload["type"] as? String
            // 断开/报错后清除缓存
            if (type == "session_closed" || type == "error") {
                pendingSessionOpened = null
            }
            try {
                val s = sink
                if (s != null) {
                    s.success(payload as Map<String, Any>)
                } else if (type == "session_opened") {
                    // Sink 未就绪，缓存后待 setSink 补发
                    pendingSessionOpened = payload as Map<String, Any>
                    Log.d(TAG, "buffered session_opened (EventSink not ready yet)")
                }
            } catch (e: Exception) {
                Log.d(TAG, "emit failed: ${e.message}")
            }
        }
    }
}
