/*
 * Keeps a bounded, lock-guarded history of timestamped app-side actions and, when a classic ACL
 * link drops, correlates the drop with that history. Callers record actions through mark.
 * dumpAclDisconnect later reads the newest action and its age, turns the HCI reason code and bond
 * state into labels, and picks one verdict from a fixed priority of rules. It then logs one error
 * line and returns the same fields as an ordered map. The history is process-wide state in a
 * singleton, so all reads and writes go through one lock.
 */
package com.peltelin.bluetooth_native_core.shared

import android.bluetooth.BluetoothDevice
import android.util.Log
import java.util.ArrayDeque
import java.util.Locale

/**
 * 经典蓝牙 ACL 断开现场诊断：记录最近的应用侧动作，解析 ACL 断开原因码的含义，
 * 并输出带原因码与线索的日志。
 */
internal object ClassicAclDiag {
    private const val TAG = "ClassicAclDiag"
    /**
     * Capacity of the history: once 24 actions are held, each new mark evicts the oldest, so the
     * 25th call drops the first.
     */
    private const val MAX_ACTIONS = 24

    /**
     * One history entry: wall-clock milliseconds, a caller-chosen source tag that the verdict
     * rules match by substring, and free-form detail.
     */
    data class Action(val atMs: Long, val source: String, val detail: String)

    /**
     * Every access to recent synchronizes on this object, because ArrayDeque is not thread-safe
     * and mark may be called from any thread.
     */
    private val lock = Any()
    private val recent = ArrayDeque<Action>(MAX_ACTIONS)

    /**
     * 记录一次应用侧相关动作（与编码器、写命令、系统断开等做时间相关性关联用）。
     */
    fun mark(source: String, detail: String = "") {
        val a = Action(System.currentTimeMillis(), source, detail)
        synchronized(lock) {
            if (recent.size >= MAX_ACTIONS) recent.removeFirst()
            recent.addLast(a)
        }
        /**
         * Logging happens outside the lock, so the critical section covers only the deque update.
         */
        Log.i(TAG, "APP_ACTION source=${source} detail=${detail}")
    }

    fun recentSnapshot(limit: Int = 12): List<Action> = synchronized(lock) {
        // The deque is copied under the lock, and the newest limit entries come back oldest-first;
        // with 5 entries and limit 12 all 5 are returned, and a negative limit makes takeLast
        // throw.
        recent.toList().takeLast(limit)
    }

    fun lastAction(): Action? = synchronized(lock) { recent.lastOrNull() }

    /** 当前时刻距「最近一次 mark」的毫秒差（无记录则 -1） */
    fun msSinceLastAction(): Long {
        val a = lastAction() ?: return -1L
        // The value is wall-clock based, so dumpAclDisconnect's 0..2500 window treats a negative
        // difference like having no recent action.
        return System.currentTimeMillis() - a.atMs
    }

    fun formatRecent(limit: Int = 12): String {
        val list = recentSnapshot(limit)
        if (list.isEmpty()) return "(none)"
        val now = System.currentTimeMillis()
        // An action marked 300 ms ago with source closeCodec and detail x renders as -300ms
        // closeCodec(x); an empty detail omits the parentheses.
        return list.joinToString(" | ") { a ->
            val age = now - a.atMs
            "-${age}ms ${a.source}${if (a.detail.isEmpty()) "" else "(${a.detail})"}"
        }
    }

    /**
     * HCI 断开原因码转为可读标签；未列出的码输出为 HCI_0x 加十六进制。
     */
    fun labelAclReason(reason: Int): String = when (reason) {
        // For example, 0x16 maps to Connection Terminated by Local Host, while unlisted 0x2a falls
        // through to HCI_0x2A.
        0x05 -> "Authentication Failure"
        0x13 -> "Remote User Terminated Connection"
        0x14 -> "Remote Device Low Resources"
        0x15 -> "Remote Power Off"
        0x16 -> "Connection Terminated by Local Host"
        0x08 -> "Connection Timeout"
        0x1a -> "Unsupported Remote Feature"
        0x22 -> "LMP Response Timeout"
        0x3b -> "Unacceptable Connection Parameters"
        -1 -> "UNKNOWN_OR_MISSING"
        else -> "HCI_0x${Integer.toHexString(reason).uppercase(Locale.US)}"
    }

    /**
     * 生成结构化线索并打到同一 TAG，返回包含各线索与结论的 key-value。
     *
     * @return 结构化诊断字段（含 verdict）
     */
    fun dumpAclDisconnect(
        name: String?,
        address: String?,
        bondState: Int,
        aclReason: Int,
        a2dpConnected: Boolean?,
        hfpConnected: Boolean?,
        /** 附加的 profile 事件描述，可省略 */
        profileEvent: String? = null,
    ): Map<String, String> {
        val last = lastAction()
        // sinceMs is -1 when nothing was ever marked, which falls outside every 0..2500 window
        // below.
        val sinceMs = msSinceLastAction()
        val reasonLabel = labelAclReason(aclReason)
        // linkedMapOf keeps insertion order, so the returned map lists fields in this order, with
        // profileEvent and verdict appended last; null profile flags become unknown.
        val clues = linkedMapOf(
            "name" to (name ?: "未知设备"),
            "address" to (address ?: ""),
            "bondState" to bondStateToString(bondState),
            "aclReason" to aclReason.toString(),
            "aclReasonLabel" to reasonLabel,
            "a2dpConnected" to (a2dpConnected?.toString() ?: "unknown"),
            "hfpConnected" to (hfpConnected?.toString() ?: "unknown"),
            "msSinceLastAppAction" to sinceMs.toString(),
            "lastAppAction" to (last?.let { "${it.source}:${it.detail}" } ?: ""),
            "recentAppActions" to formatRecent(),
        )
        // A null or empty profileEvent adds no key at all rather than an empty value.
        if (profileEvent != null && profileEvent.isNotEmpty()) {
            clues["profileEvent"] = profileEvent
        }
        // The first matching rule wins, and a recent app action outranks the reason code: a 0x16
        // drop 800 ms after a closeCodec mark yields LIKELY_AFTER_APP_CALL_TEARDOWN, while the
        // same drop 3000 ms later yields LIKELY_LOCAL_HOST_TERMINATED.
        val verdict: String = when {
            // Matching ignores case and is plain substring search, so a source like
            // ui.CloseCodec.tap also matches.
            sinceMs in 0..2500 && last != null &&
                    (last.source.contains("closeCodec", ignoreCase = true) ||
                     last.source.contains("disconnectSpp", ignoreCase = true) ||
                     last.source.contains("sendOffCmd", ignoreCase = true)) -> "LIKELY_AFTER_APP_CALL_TEARDOWN"
            sinceMs in 0..2500 && last != null && last.source.contains("ble.disconnect", true) ->
                "LIKELY_AFTER_APP_BLE_DISCONNECT"
            sinceMs in 0..2500 && last != null && last.source.contains("connectByMac", true) ->
                "LIKELY_AFTER_APP_CLASSIC_CONNECT"
            aclReason == 0x16 ->
                "LIKELY_LOCAL_HOST_TERMINATED"
            aclReason == 0x13 ->
                "LIKELY_REMOTE_USER_TERMINATED"
            aclReason == 0x08 ->
                "LIKELY_CONNECTION_TIMEOUT"
            // Only an explicit false for both profiles counts here; an unknown (null) state for
            // either falls through to INCONCLUSIVE.
            a2dpConnected == false && hfpConnected == false -> "PROFILES_ALREADY_DOWN_THEN_ACL"
            else -> "INCONCLUSIVE_CHECK_RECENT_ACTIONS"
        }
        clues["verdict"] = verdict
        val sb = StringBuilder()
        sb.append("ACL_DISCONNECTED ")
        sb.append("name=").append(clues["name"]).append(' ')
        sb.append("mac=").append(clues["address"]).append(' ')
        sb.append("bond=").append(clues["bondState"]).append(' ')
        // The raw reason prints in decimal beside its label, e.g. reason=22(Connection Terminated
        // by Local Host) for 0x16.
        sb.append("reason=").append(aclReason).append('(').append(reasonLabel).append(") ")
        sb.append("a2dp=").append(clues["a2dpConnected"]).append(' ')
        sb.append("hfp=").append(clues["hfpConnected"]).append(' ')
        sb.append("msSinceAppAction=").append(sinceMs).append(' ')
        sb.append("last=").append(clues["lastAppAction"]).append(' ')
        sb.append("verdict=").append(verdict).append(' ')
        sb.append("recent=").append(clues["recentAppActions"])
        Log.e(TAG, sb.toString())
        return clues
    }

    /**
     * Unlisted values keep the raw number, e.g. 7 becomes BOND_7.
     */
    private fun bondStateToString(bondState: Int): String = when (bondState) {
        BluetoothDevice.BOND_NONE -> "BOND_NONE"
        BluetoothDevice.BOND_BONDING -> "BOND_BONDING"
        BluetoothDevice.BOND_BONDED -> "BOND_BONDED"
        else -> "BOND_$bondState"
    }
}
