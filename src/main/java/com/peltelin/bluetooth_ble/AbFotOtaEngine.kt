/*
 * Drives a firmware upgrade over a BLE link. start hashes the file, writes a handshake, and after
 * a short delay queries the device version; the reply leads to an upgrade request whose answer
 * sets the start offset, block size and packet size. Each block opens with an 0xA0 packet holding
 * the address and length, then 0x20 continuation packets, each sent only after onWriteComplete or
 * a 30 ms fallback. After a block the engine waits up to 10 s for a status from onNotification,
 * which starts the next block, finishes, restarts the version query or stops, and stopInternal
 * resets all shared state.
 */
package com.peltelin.bluetooth_ble

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.bluetooth_native_core.protocol.AbFotCommands
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * AB 系列 FOTA（命令域 0x90 / 0x91 / 0x92，数据包 0xA0 / 0x20）
 *
 * 数据包序：写完成(onWriteComplete) 后才发下一包；30ms 兜底；10s handler 超时（仅等待设备回包时）。
 * 状态：0x00 块确认，0xFF 成功，0xFE 重新查版本。
 */
class AbFotOtaEngine(
    private val writeRaw: (ByteArray) -> Boolean,
    private val notifyStatus: (Int, Double) -> Unit,
    private val attPayloadLimit: () -> Int,
) {
    companion object {
        private const val TAG = "AbFotOtaEngine"
        private const val DEFAULT_BLOCK_SIZE = 4096
        private const val DEFAULT_PACKET_SIZE = 240
        private const val RESPONSE_TIMEOUT_MS = 10_000L
        private const val AUTH_DELAY_MS = 200L
    }

    /**
     * Runs on the main looper, so delayed sends, fallbacks and the response timeout all execute on
     * the main thread, and stopInternal clears every pending callback here.
     */
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    var isInProgress: Boolean = false
        private set

    private var filePath = ""
    private var fileSize = 0
    /**
     * 0xFFFF is also what parseFotVersion16 returns when the version string holds no number.
     */
    private var otaFirmwareVersion = 0xFFFF
    private var hash4 = byteArrayOf(-1, -1, -1, -1)
    private var packetSize = DEFAULT_PACKET_SIZE
    private var blockSize = DEFAULT_BLOCK_SIZE
    /**
     * fileOffset is the next file byte to send and advances only in readFileChunk; blockOffset
     * marks where the current block began, so their difference is the bytes already sent in this
     * block.
     */
    private var fileOffset = 0
    private var blockOffset = 0
    private var lastProgress = 0.0
    /**
     * Sequence byte for each outgoing packet; nextSeq wraps it from 255 to 0.
     */
    private var seq = 0
    private var allowedUpdate = false
    /**
     * Set while the current block is being streamed; onWriteComplete only sends again while it is
     * true.
     */
    private var blockSendActive = false
    private var awaitingWriteComplete = false
    /**
     * Incremented per packet so that fallback callbacks posted for an earlier packet do nothing
     * once a newer packet has gone out.
     */
    private var writeGeneration = 0
    private var waitingDeviceStatus = false

    /**
     * Armed after every request that expects a reply and after each finished block; if it fires,
     * the upgrade ends through failAndStop.
     */
    private val responseTimeout = Runnable {
        if (!isInProgress) return@Runnable
        Log.e(TAG, "等待设备响应超时")
        failAndStop(0x1003)
    }

    val progress: Double
        get() {
            if (fileSize <= 0) return 0.0
            return lastProgress.coerceIn(0.0, 100.0)
        }

    /**
     * Returns false without notifying when the file is missing or the handshake write fails; once
     * it returns true, later failures arrive only through notifyStatus.
     */
    fun start(filePath: String, version: String): Boolean {
        // Clears any earlier run first so its pending callbacks and offsets cannot leak into this
        // one.
        stopInternal(notify = false)

        val file = File(filePath)
        if (!file.exists() || !file.isFile) {
            Log.e(TAG, "OTA 文件无效: $filePath")
            return false
        }

        this.filePath = filePath
        fileSize = file.length().toInt()
        otaFirmwareVersion = parseFotVersion16(version)
        hash4 = computeMd5Hash4(file)
        fileOffset = 0
        blockOffset = 0
        blockSize = DEFAULT_BLOCK_SIZE
        // The link limit caps the packet size, but the size never drops below 20; a limit of 185
        // gives 185, a limit of 512 gives 240.
        packetSize = minOf(DEFAULT_PACKET_SIZE, attPayloadLimit().coerceAtLeast(20))
        lastProgress = 0.0
        seq = 0
        isInProgress = true

        Log.i(
            TAG,
            "AB FOT 开始 size=$fileSize version=0x${otaFirmwareVersion.toString(16)} hash=${hash4.joinToString("") { "%02X".format(it) }}",
        )

        if (!writeRaw(AbFotCommands.AUTH_CODE.copyOf())) {
            Log.e(TAG, "握手写入失败")
            stopInternal(notify = false)
            return false
        }

        // The isInProgress check drops the delayed query if stop ran during the 200 ms wait.
        handler.postDelayed({
            if (!isInProgress) return@postDelayed
            sendGetVersion()
        }, AUTH_DELAY_MS)
        return true
    }

    fun stop(): Boolean {
        stopInternal(notify = false)
        Log.i(TAG, "AB FOT 已停止")
        return true
    }

    /** BLE characteristic.write 完成（GATT 回调）后调用，驱动数据包下一包 */
    fun onWriteComplete() {
        if (!isInProgress) return
        awaitingWriteComplete = false
        if (blockSendActive) runDataSend()
    }

    fun onNotification(data: ByteArray) {
        // A notification is cmd, one skipped byte, then payload, so under three bytes there is no
        // payload.
        if (data.size < 3) {
            Log.w(TAG, "通知过短 len=${data.size}")
            return
        }
        val cmd = data[0].toInt() and 0xFF
        val payload = data.copyOfRange(2, data.size)
        Log.i(TAG, "收通知 cmd=0x${cmd.toString(16)} payloadLen=${payload.size}")
        when (cmd) {
            0x90 -> {
                if (payload.isEmpty()) return
                processNotifyStatus(payload[0].toInt() and 0xFF)
            }
            0x91 -> {
                // The timeout is cancelled before the payload is checked, so even an empty 0x91
                // reply stops the 10 s timer.
                cancelResponseTimeout()
                if (payload.isEmpty()) return
                processGetInfo(payload[0], if (payload.size > 1) payload.copyOfRange(1, payload.size) else ByteArray(0))
            }
            0x92 -> {
                processGetInfoTlv(payload)
            }
            else -> Log.d(TAG, "忽略 cmd=0x${cmd.toString(16)}")
        }
    }

    /**
     * The reply to sub-type 1 reaches processGetInfo, which answers with sendUpgradeRequest.
     */
    private fun sendGetVersion() {
        val pkt = byteArrayOf(
            0x91.toByte(),
            nextSeq(),
            0x01,
        )
        Log.i(TAG, "发送查版本 0x91")
        if (!writeRaw(pkt)) {
            failAndStop(2)
            return
        }
        armResponseTimeout()
    }

    /**
     * Appends the 16-bit version low byte first, then the four hash bytes; version 0x0102 is sent
     * as 02 01.
     */
    private fun sendUpgradeRequest() {
        val pkt = byteArrayOf(
            0x91.toByte(),
            nextSeq(),
            0x02,
        ) + shortToLe(otaFirmwareVersion) + hash4
        Log.i(TAG, "发送升级请求 0x91/0x02 ver=0x${otaFirmwareVersion.toString(16)}")
        if (!writeRaw(pkt)) {
            failAndStop(2)
            return
        }
        armResponseTimeout()
    }

    private fun processGetInfo(subType: Byte, extra: ByteArray) {
        when (subType.toInt()) {
            1 -> {
                if (extra.size >= 2) {
                    // The device version is only logged; the upgrade request is sent even when
                    // these bytes are missing.
                    val v = (extra[0].toInt() and 0xFF) or ((extra[1].toInt() and 0xFF) shl 8)
                    Log.i(TAG, "设备固件版本=$v")
                }
                sendUpgradeRequest()
            }
            2 -> applyUpgradeParams(extra)
            else -> Log.d(TAG, "未处理 GetInfo sub=0x${subType.toUByte().toString(16)}")
        }
    }

    /** TLV：tag(1) + len(1) + value，tag=2 为升级参数 */
    private fun processGetInfoTlv(payload: ByteArray) {
        var index = 0
        // Needs two bytes for tag and length; a length running past the payload ends parsing,
        // other tags are skipped and only the first tag 2 entry is applied.
        while (index + 1 < payload.size) {
            val tag = payload[index]
            val len = payload[index + 1].toInt() and 0xFF
            index += 2
            if (index + len > payload.size) break
            val value = payload.copyOfRange(index, index + len)
            index += len
            if (tag.toInt() == 2) {
                cancelResponseTimeout()
                applyUpgradeParams(value)
                return
            }
        }
    }

    /**
     * Needs at least 11 bytes; the start address and block size are read as 4-byte little-endian
     * values, and the flag must equal 1.
     */
    private fun applyUpgradeParams(value: ByteArray) {
        if (value.size < 11) {
            Log.e(TAG, "升级参数过短: ${value.size}")
            failAndStop(0x1001)
            return
        }
        // 升级地址(4) + 块大小(4) + 单包长度(2) + 升级标识(1)
        fileOffset = leToInt(value, 0)
        blockSize = leToInt(value, 4)
        packetSize = (value[8].toInt() and 0xFF) or ((value[9].toInt() and 0xFF) shl 8)
        allowedUpdate = (value[10].toInt() and 0xFF) == 1
        // A packet size of zero falls back to 240 before the clamp; device 512 with limit 244
        // gives 244.
        val attLimit = attPayloadLimit().coerceAtLeast(20)
        if (packetSize <= 0) packetSize = DEFAULT_PACKET_SIZE
        packetSize = minOf(packetSize, attLimit)
        if (blockSize <= 0 && blockSize != -1) blockSize = DEFAULT_BLOCK_SIZE
        Log.i(TAG, "升级参数 start=$fileOffset block=$blockSize packet=$packetSize allow=$allowedUpdate")
        if (!allowedUpdate) {
            failAndStop(0x1001)
            return
        }
        // A non-zero start address resumes a partial upload and is first reported with 0xFE;
        // offset 51200 of 102400 gives 50.0.
        if (fileSize > 0 && fileOffset > 0) {
            lastProgress = (fileOffset * 100.0 / fileSize).coerceIn(0.0, 100.0)
            notifyStatus(0xFE, lastProgress)
        }
        blockSendActive = true
        sendOtaStart()
    }

    private fun processNotifyStatus(status: Int) {
        Log.i(TAG, "状态 status=$status offset=$fileOffset/$fileSize waiting=$waitingDeviceStatus")
        when (status) {
            // When the whole file has been sent, 100 is reported but isInProgress stays true;
            // otherwise the next block starts.
            0x00 -> {
                cancelResponseTimeout()
                waitingDeviceStatus = false
                if (fileOffset >= fileSize) {
                    lastProgress = 100.0
                    notifyStatus(0x00, 100.0)
                    return
                }
                blockSendActive = true
                sendOtaStart()
            }
            0xFF -> {
                cancelResponseTimeout()
                lastProgress = 100.0
                notifyStatus(0xFF, 100.0)
                stopInternal(notify = false)
            }
            // Streaming stops and the timer is cancelled, yet the engine stays in progress with no
            // timer armed.
            0xFD -> {
                cancelResponseTimeout()
                blockSendActive = false
                waitingDeviceStatus = false
                notifyStatus(0xFD, lastProgress)
            }
            // The timeout is not cancelled here because sendGetVersion re-arms it, which replaces
            // any pending one.
            0xFE -> {
                notifyStatus(0xFE, lastProgress)
                sendGetVersion()
            }
            0x80 -> {
                cancelResponseTimeout()
                failAndStop(0x80)
            }
            else -> {
                cancelResponseTimeout()
                notifyStatus(status, lastProgress)
                stopInternal(notify = false)
            }
        }
    }

    /**
     * The block length in the header is the smaller of the file bytes left and blockSize; 102400
     * bytes from offset 0 with 4096-byte blocks gives 4096.
     */
    private fun sendOtaStart() {
        if (!isInProgress || fileOffset >= fileSize) {
            blockSendActive = false
            return
        }
        val totalLen = totalLengthToBeSent()
        // Set before reading so readFileChunk measures bytes sent within this block from this
        // point.
        blockOffset = fileOffset
        val prefix = byteArrayOf(
            0xA0.toByte(),
            nextSeq(),
        ) + intToLe(fileOffset) + intToLe(totalLen)
        val data = readFileChunk(prefix.size) ?: run {
            failAndStop(0x1005)
            return
        }
        val pkt = prefix + data
        Log.i(TAG, "块首包 addr=$blockOffset totalLen=$totalLen pkt=${pkt.size}")
        emitPacket(pkt)
    }

    private fun sendOtaContinue() {
        // The two-byte header leaves eight more data bytes per packet than the ten-byte first
        // header.
        val prefix = byteArrayOf(0x20, nextSeq())
        val data = readFileChunk(prefix.size) ?: run {
            failAndStop(0x1005)
            return
        }
        emitPacket(prefix + data)
    }

    /** 块发完后不再发包，等待设备状态通知 */
    private fun runDataSend() {
        // Called after each completed write: either the next continuation goes out, or the block
        // is done and sending stops until a status notification, with the timeout armed.
        if (!isInProgress || !blockSendActive) return
        if (canSendNow()) {
            sendOtaContinue()
            return
        }
        if (isBlockSendFinish()) {
            blockSendActive = false
            waitingDeviceStatus = true
            Log.i(TAG, "块发完，等待设备确认 offset=$fileOffset")
            armResponseTimeout()
            updateProgress()
        }
    }

    private fun canSendNow(): Boolean = allowedUpdate && !isBlockSendFinish()

    private fun isBlockSendFinish(): Boolean {
        if (blockSize == -1) return fileOffset >= fileSize
        return fileOffset - blockOffset >= blockSize || fileOffset >= fileSize
    }

    private fun totalLengthToBeSent(): Int {
        val remaining = fileSize - fileOffset
        if (blockSize == -1) return remaining
        return minOf(remaining, blockSize)
    }

    /**
     * The chunk is the smallest of the room left in the packet, the room left in the block and the
     * bytes left in the file; with packet 240, header 10, block 4096 and 4000 bytes already sent,
     * it is 96.
     */
    private fun readFileChunk(headerSize: Int): ByteArray? {
        val baseChunk = if (blockSize == -1) fileSize else blockSize
        val maxByPacket = packetSize - headerSize
        val maxByBlock = if (blockSize == -1) {
            baseChunk
        } else {
            baseChunk - (fileOffset - blockOffset)
        }
        val chunkLen = minOf(maxByPacket, maxByBlock, fileSize - fileOffset)
        if (chunkLen <= 0) return byteArrayOf()
        return try {
            val raf = RandomAccessFile(filePath, "r")
            raf.use {
                it.seek(fileOffset.toLong())
                val buf = ByteArray(chunkLen)
                val read = it.read(buf)
                // A null result, from end-of-file or an exception, makes the caller end the
                // upgrade with failAndStop.
                if (read <= 0) return null
                // fileOffset moves by the bytes actually read, which is what advances both the
                // block and the file.
                fileOffset += read
                updateProgress()
                if (read == chunkLen) buf else buf.copyOf(read)
            }
        } catch (e: Exception) {
            Log.e(TAG, "读文件失败: ${e.message}", e)
            null
        }
    }

    private fun emitPacket(packet: ByteArray, retries: Int = 0) {
        // The 20 ms retry after a failed write and the 30 ms fallback after a good one both act
        // only if this is still the latest generation.
        val gen = ++writeGeneration
        awaitingWriteComplete = true
        val writeOk = writeRaw(packet)
        if (!writeOk) {
            awaitingWriteComplete = false
            Log.e(TAG, "写入失败")
            // The same packet is retried every 20 ms; a link that stays down for the 10 s reply
            // window ends the upgrade like any other write failure.
            if (retries >= RESPONSE_TIMEOUT_MS / 20L) {
                failAndStop(2)
                return
            }
            handler.postDelayed({
                if (isInProgress && writeGeneration == gen) emitPacket(packet, retries + 1)
            }, 20L)
            return
        }
        updateProgress()
        // 写完成回调未到时，30ms 后兜底继续
        handler.postDelayed({
            // Checking awaitingWriteComplete stops a second send when the real onWriteComplete
            // already arrived for this packet.
            if (awaitingWriteComplete && writeGeneration == gen) {
                onWriteComplete()
            }
        }, 30L)
    }

    /**
     * Only increases are reported, so calls from readFileChunk and emitPacket for the same offset
     * notify once.
     */
    private fun updateProgress() {
        if (fileSize <= 0) return
        val pct = (fileOffset * 100.0 / fileSize).coerceIn(0.0, 100.0)
        if (pct <= lastProgress) return
        lastProgress = pct
        notifyStatus(0, lastProgress)
    }

    /**
     * Returns the current value, then advances it; 255 is returned and seq becomes 0.
     */
    private fun nextSeq(): Byte {
        val value = seq and 0xFF
        seq = (seq + 1) and 0xFF
        return value.toByte()
    }

    private fun armResponseTimeout() {
        // Cancelling first keeps one pending timeout and restarts the full 10 s window.
        cancelResponseTimeout()
        handler.postDelayed(responseTimeout, RESPONSE_TIMEOUT_MS)
    }

    private fun cancelResponseTimeout() {
        handler.removeCallbacks(responseTimeout)
    }

    private fun failAndStop(status: Int) {
        // Progress is captured before stopInternal zeroes it; only the low byte of the status is
        // passed, so 0x1005 arrives as 0x05.
        val p = lastProgress
        stopInternal(notify = false)
        notifyStatus(status and 0xFF, p)
    }

    private fun stopInternal(notify: Boolean) {
        // Removes every callback on this handler, including the timeout, the delayed query and the
        // write fallbacks; packetSize, blockSize, version and hash are set again by start.
        handler.removeCallbacksAndMessages(null)
        isInProgress = false
        awaitingWriteComplete = false
        blockSendActive = false
        waitingDeviceStatus = false
        allowedUpdate = false
        fileOffset = 0
        blockOffset = 0
        fileSize = 0
        lastProgress = 0.0
        filePath = ""
        seq = 0
        if (notify) notifyStatus(0, 0.0)
    }

    /** 2byte 版本：app 传 "主版本.次版本" 或数字 */
    private fun parseFotVersion16(version: String): Int {
        // Parts that are not numbers are dropped; "1.2" gives 0x0102, "3.300" gives 0x032C because
        // each part keeps eight bits, and "300" gives 300.
        val parts = version.split(".").mapNotNull { it.trim().toIntOrNull() }
        return when {
            parts.size >= 2 -> ((parts[0] and 0xFF) shl 8) or (parts[1] and 0xFF)
            parts.size == 1 -> parts[0].coerceIn(0x0001, 0xFFFF)
            else -> version.toIntOrNull()?.coerceIn(0x0001, 0xFFFF) ?: 0xFFFF
        }
    }

    /**
     * Keeps only the first four MD5 bytes; any read error yields four 0xFF bytes instead of
     * failing start.
     */
    private fun computeMd5Hash4(file: File): ByteArray {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    digest.update(buf, 0, n)
                }
            }
            digest.digest().copyOf(4)
        } catch (e: Exception) {
            Log.e(TAG, "MD5 失败: ${e.message}")
            byteArrayOf(-1, -1, -1, -1)
        }
    }

    /**
     * Low byte first: 0x00001000 becomes 00 10 00 00.
     */
    private fun intToLe(v: Int): ByteArray = byteArrayOf(
        (v and 0xFF).toByte(),
        ((v shr 8) and 0xFF).toByte(),
        ((v shr 16) and 0xFF).toByte(),
        ((v shr 24) and 0xFF).toByte(),
    )

    private fun shortToLe(v: Int): ByteArray = byteArrayOf(
        (v and 0xFF).toByte(),
        ((v shr 8) and 0xFF).toByte(),
    )

    /**
     * Bytes FF FF FF FF read as -1.
     */
    private fun leToInt(b: ByteArray, offset: Int): Int =
        (b[offset].toInt() and 0xFF) or
            ((b[offset + 1].toInt() and 0xFF) shl 8) or
            ((b[offset + 2].toInt() and 0xFF) shl 16) or
            ((b[offset + 3].toInt() and 0xFF) shl 24)
}
