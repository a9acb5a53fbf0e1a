/*
 * Fans out device PCM chunks and wakeup signals, first to one internal handler and then to every
 * keyed listener. It also holds shared state that other code sets or reads: the mono target
 * channel, the meeting-live Opus pause flag, a time window that suppresses headless meeting wake,
 * and hooks to query or close device recording. Fields are volatile or concurrent maps, so writes
 * on one thread are seen by readers on others.
 */
package com.peltelin.native_audio_bridge

import java.util.concurrent.ConcurrentHashMap
import kotlin.ranges.coerceAtLeast

/**
 * 设备音频入口：把 PCM 与唤醒信号转发给 handler 及各监听器。
 */
object DeviceToAstAudioIngress {
    /** PCM 观察者 */
    private val listeners: ConcurrentHashMap<String, (ByteArray, Int) -> Unit> = ConcurrentHashMap()
    
    /**
     * Single slot: setHandler replaces any previous handler, and null turns it off.
     */
    @Volatile
    private var handler: ((ByteArray, Int) -> Unit)? = null
    
    /** 唤醒事件处理器 */
    @Volatile
    private var wakeupHandler: ((Boolean) -> Unit)? = null
    
    /** 唤醒观察者 */
    private val wakeupListeners: ConcurrentHashMap<String, (Boolean, Boolean, Boolean) -> Unit> = ConcurrentHashMap()

    /**
     * 单声道模式下的目标通道。
     * 取值：A 或 B（非 B 一律视为 A）。
     */
    @Volatile
    var monoTargetServiceId: String = "A"
        set(value) {
            // Lowercase b becomes B; any other value, such as a or C, falls back to A.
            field = when {
                value.equals("B", ignoreCase = true) -> "B"
                else -> "A"
            }
        }

    @Volatile
    private var meetingLiveOpusPaused: Boolean = false

    @Volatile
    var meetingLivePauseHook: ((Boolean) -> Unit)? = null

    /** 在此毫秒时刻之前压制 headless 会议唤醒 */
    @Volatile
    private var suppressMeetingWakeHeadlessUntilMs: Long = 0L

    @JvmStatic
    fun setMeetingLiveOpusPaused(paused: Boolean) {
        // The hook fires only on a real change, so setting true twice invokes it once; exceptions
        // from the hook are swallowed.
        val changed = meetingLiveOpusPaused != paused
        meetingLiveOpusPaused = paused
        if (changed) {
            try {
                meetingLivePauseHook?.invoke(paused)
            } catch (_: Exception) {
            }
        }
    }

    @JvmStatic
    fun isMeetingLiveOpusPaused(): Boolean = meetingLiveOpusPaused

    fun setHandler(h: ((ByteArray, Int) -> Unit)?) {
        handler = h
    }

    fun setWakeupHandler(h: ((Boolean) -> Unit)?) {
        wakeupHandler = h
    }

    fun addListener(key: String, listener: (ByteArray, Int) -> Unit) {
        listeners[key] = listener
    }

    fun removeListener(key: String) {
        listeners.remove(key)
    }

    fun addWakeupListener(key: String, listener: (Boolean, Boolean, Boolean) -> Unit) {
        wakeupListeners[key] = listener
    }

    fun removeWakeupListener(key: String) {
        wakeupListeners.remove(key)
    }

    /**
     * The internal handler gets each chunk before any listener; listener order follows map
     * iteration and is not fixed.
     */
    fun deliverStereoPcm(data: ByteArray, channel: Int) {
        // 1) 内部 handler（单态）
        handler?.invoke(data, channel)
        // 2) 外部监听器（多态）
        for ((_, listener) in listeners) listener(data, channel)
    }

    fun deliverWakeupSignalReceived(
        started: Boolean = true,
        forceMeeting: Boolean = false,
        forceAi: Boolean = false
    ) {
        // The wakeup handler receives only started; the two force flags reach listeners alone.
        wakeupHandler?.invoke(started)
        for ((_, listener) in wakeupListeners) listener(started, forceMeeting, forceAi)
    }

    /** 在 [forMs] 内不再触发会议 headless；只会延长、不会缩短已有窗口 */
    fun suppressMeetingWakeHeadless(forMs: Long = 4_000L) {
        // A negative forMs is clamped to zero. With now=1000 and forMs=4000, until=5000, which
        // replaces a stored 3000 but not a stored 6000.
        val until = System.currentTimeMillis() + forMs.coerceAtLeast(0L)
        if (until > suppressMeetingWakeHeadlessUntilMs) {
            suppressMeetingWakeHeadlessUntilMs = until
        }
    }

    fun shouldSuppressMeetingWakeHeadless(): Boolean {
        return System.currentTimeMillis() < suppressMeetingWakeHeadlessUntilMs
    }

    /** 查询会议唤醒录音是否活跃的回调 */
    @Volatile
    var isMeetingWakeRecordingActiveHook: (() -> Boolean)? = null

    fun isMeetingWakeRecordingActive(): Boolean {
        // A missing hook, or one that throws, counts as not active.
        return try { isMeetingWakeRecordingActiveHook?.invoke() == true } catch (_: Exception) { false }
    }

    /** 关闭设备录音的回调 */
    @Volatile
    var closeDeviceRecordingHook: (() -> Unit)? = null

    fun requestCloseDeviceRecording() {
        try { closeDeviceRecordingHook?.invoke() } catch (_: Exception) { /* ignore */ }
    }
}
