/*
 * Routes PCM chunks for the left and right channels to one writer set: the SPP writers while their
 * connection check returns true, else the BLE writers if registered, else the legacy writers from
 * bind. An optional mirror gets every chunk that passes the channel filter, tagged with its side
 * and with the format of a trace marked just before. Callers mark a trace and then write, and each
 * write consumes that side's pending trace whether or not the chunk is forwarded. All state lives
 * in volatile fields set by register and unregister pairs, with no locking between them.
 */
package com.peltelin.native_audio_bridge

import android.os.SystemClock

object AstOutputPcmRouter {
    data class PcmFormat(
        val sampleRateHz: Int = 16000,
        val channels: Int = 1,
        val bitsPerSample: Int = 16,
    )

    data class WriteTrace(
        val source: String,
        val serviceId: String,
        val channel: String,
        val size: Int,
        val format: PcmFormat = PcmFormat(),
        val startedAtNs: Long,
    )

    @Volatile private var legacyLeft: ((ByteArray) -> Unit)? = null
    @Volatile private var legacyRight: ((ByteArray) -> Unit)? = null
    @Volatile private var bleLeft: ((ByteArray) -> Unit)? = null
    @Volatile private var bleRight: ((ByteArray) -> Unit)? = null
    @Volatile private var sppLeft: ((ByteArray) -> Unit)? = null
    @Volatile private var sppRight: ((ByteArray) -> Unit)? = null
    @Volatile private var outputMirror: ((ByteArray, String, PcmFormat?) -> Unit)? = null
    @Volatile private var sppConnected: (() -> Boolean)? = null
    /**
     * Only ever "right" or "both"; "right" suppresses left writes, while right writes are never
     * filtered.
     */
    @Volatile private var outputChannel: String = "both"
    /**
     * Set by a mark call and cleared by the next consume or write on the same side; a second mark
     * before a write replaces the first.
     */
    @Volatile private var pendingLeftTrace: WriteTrace? = null
    @Volatile private var pendingRightTrace: WriteTrace? = null

    fun bind(leftWriter: (ByteArray) -> Unit, rightWriter: (ByteArray) -> Unit) {
        legacyLeft = leftWriter
        legacyRight = rightWriter
    }

    fun unbind() {
        legacyLeft = null
        legacyRight = null
    }

    fun registerBle(leftWriter: (ByteArray) -> Unit, rightWriter: (ByteArray) -> Unit) {
        bleLeft = leftWriter
        bleRight = rightWriter
    }

    fun unregisterBle() {
        bleLeft = null
        bleRight = null
    }

    fun registerSpp(
        isConnected: () -> Boolean,
        leftWriter: (ByteArray) -> Unit,
        rightWriter: (ByteArray) -> Unit,
    ) {
        sppConnected = isConnected
        sppLeft = leftWriter
        sppRight = rightWriter
    }

    fun registerOutputMirror(writer: (ByteArray, String, PcmFormat?) -> Unit) {
        outputMirror = writer
    }

    fun unregisterOutputMirror() {
        outputMirror = null
    }

    fun unregisterSpp() {
        sppConnected = null
        sppLeft = null
        sppRight = null
    }

    /**
     * The check ignores case, so "RIGHT" gives "right", while "left" or "" gives "both".
     */
    fun setOutputChannel(channel: String) {
        // Only "right" is honoured; anything else means both channels
        outputChannel = if (channel.lowercase() == "right") "right" else "both"
    }

    /**
     * Only the format is read by writeLeftChannel; the source, serviceId, size and
     * elapsedRealtimeNanos timestamp reach callers only through consumeLeftTrace.
     */
    fun markLeftTrace(
        source: String,
        serviceId: String,
        size: Int,
        sampleRateHz: Int = 16000,
        channels: Int = 1,
        bitsPerSample: Int = 16,
    ) {
        pendingLeftTrace = WriteTrace(
            source = source,
            serviceId = serviceId,
            channel = "left",
            size = size,
            format = PcmFormat(
                sampleRateHz = sampleRateHz,
                channels = channels,
                bitsPerSample = bitsPerSample,
            ),
            startedAtNs = SystemClock.elapsedRealtimeNanos(),
        )
    }

    fun markRightTrace(
        source: String,
        serviceId: String,
        size: Int,
        sampleRateHz: Int = 16000,
        channels: Int = 1,
        bitsPerSample: Int = 16,
    ) {
        pendingRightTrace = WriteTrace(
            source = source,
            serviceId = serviceId,
            channel = "right",
            size = size,
            format = PcmFormat(
                sampleRateHz = sampleRateHz,
                channels = channels,
                bitsPerSample = bitsPerSample,
            ),
            startedAtNs = SystemClock.elapsedRealtimeNanos(),
        )
    }

    /**
     * Returns null if nothing was marked since the last consume or write on this side.
     */
    fun consumeLeftTrace(): WriteTrace? {
        val trace = pendingLeftTrace
        pendingLeftTrace = null
        return trace
    }

    fun consumeRightTrace(): WriteTrace? {
        val trace = pendingRightTrace
        pendingRightTrace = null
        return trace
    }

    fun writeLeftChannel(data: ByteArray) {
        // Consumed before the channel check, so a trace for a suppressed chunk cannot carry over
        // to the next left write.
        val trace = consumeLeftTrace()
        if (outputChannel == "right") return
        // The mirror runs before the transport choice and gets the chunk even when no transport
        // writer is set; the format is null when no trace was pending.
        outputMirror?.invoke(data, "left", trace?.format)
        // Read into a local so the null check and the call use the same function.
        val connected = sppConnected
        if (connected != null && connected()) {
            // While SPP is connected, only the SPP writer is used
            sppLeft?.invoke(data)
            return
        }
        // BLE wins over the legacy writers; legacy is used only when SPP is not connected and no
        // BLE writer is set.
        val writer = bleLeft
        if (writer != null) {
            writer(data)
            return
        }
        // With no writer set, the chunk reaches only the mirror.
        legacyLeft?.invoke(data)
    }

    /**
     * Same precedence as the left side, but with no outputChannel check.
     */
    fun writeRightChannel(data: ByteArray) {
        val trace = consumeRightTrace()
        outputMirror?.invoke(data, "right", trace?.format)
        val connected = sppConnected
        if (connected != null && connected()) {
            // While SPP is connected, only the SPP writer is used
            sppRight?.invoke(data)
            return
        }
        val writer = bleRight
        if (writer != null) {
            writer(data)
            return
        }
        legacyRight?.invoke(data)
    }
}
