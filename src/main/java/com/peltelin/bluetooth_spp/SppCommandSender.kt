/*
 * Builds and paces outgoing command packets to a device over an SPP link, and parses incoming byte
 * chunks into device reports that it hands to a Callback. Outgoing packets are a 4-bit sequence
 * byte, a command type and data. Packets go out at once when nothing is pending, and otherwise
 * wait in a queue. That queue is drained by processNextCommand, which runs when a reply arrives,
 * when the one-second timeout fires, or on a 20 ms retry posted to the main-thread Handler.
 * Incoming data goes through processReceivedData, which splits it into 5-byte-header packets and
 * routes each one through processLXDeviceNotification by command type.
 */
package com.peltelin.bluetooth_spp

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.bluetooth_native_core.protocol.ABMateCommands
import com.peltelin.bluetooth_native_core.shared.RecordingFile
import com.peltelin.bluetooth_native_core.shared.WakeAudioPacketNormalizer
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * SPP 命令发送器
 * LX命令协议（标准SPP协议）：
 * - 命令发送：Frag Info(1B) + 命令类型(1B) + 命令数据(NB)
 */
class SppCommandSender {

    /**
     * Timing constants: 20 ms is used both to retry a failed send and to space out OTA data
     * packets, and 1000 ms limits how long a normal command blocks the queue while it waits for a
     * reply.
     */
    companion object {
        private const val TAG = "SppCommandSender"
        private const val QUEUE_RETRY_DELAY_MS = 20L
        /** 等待命令回复的超时时间 */
        private const val REPLY_TIMEOUT_MS = 1000L // 1秒
    }

    /**
     * 命令回调接口
     */
    interface Callback {
        /**
         * Returns whether the link accepted the bytes; on false the packet is put back at the head
         * of the queue.
         */
        fun sendData(data: ByteArray): Boolean
        /**
         * The code treats the value 5 as "connected" and every other value as disconnected.
         */
        fun isConnected(): Int
        fun getRecordFile(): RecordingFile?
        fun notifyDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>)
        fun notifyWakeupSignalReceived()  // 收到唤醒信号
        fun notifyWakeupEnded() {}  // 唤醒结束
        /** 收到会议现场录音控制：1=开始 2=暂停 3=继续 0=结束 */
        fun notifyMeetingLiveRecordingRequested(status: Int) {}
        /** 0x9F / 0x01：进入/退出通话翻译，true=进入 */
        fun notifyCallTranslationRequested(started: Boolean) {}
        /** 0x9F / 0x05：AI 唤醒开始/结束，true=开始 */
        fun notifyAiWakeRequested(started: Boolean) {}
        fun notifySlaveChipStartup(macAddress1: String, macAddress2: String)  // 从类芯片启动上报
        fun notifyRecordingDataReport(opusData: ByteArray)  // 录音数据上报
        /**
         * Receives the parsed values from OTA reports. For command 160 it gets the allow flag, the
         * start address and the block length. For command 163 it gets fixed values: (1, 0, 0) to
         * continue, or (1, -1, 0) after a failure code.
         */
        fun continueUpgrade(upgradeStatus: Int, currentFragInfo: Int, blockLength: Int)  // 继续升级
        /**
         * Read only while handling command 163; if it throws, 0.0 is reported instead.
         */
        fun getOtaProgress(): Double  // 获取OTA进度
    }

    /**
     * 由业务层主动调用，以 OTA 状态（命令 163）的形式向上层上报本地状态。
     * progress：可选的进度百分比，限制在 0～100 之间。
     */
    fun notifyOtaStatus(status: Int, progress: Double? = null) {
        // Does nothing when no callback has been set yet, so setCallback must run first.
        val cb = callback ?: return
        // Keeps only the low byte, so for example 0x1FE is reported as status 0xFE. The "source"
        // key marks the report as locally generated rather than parsed from the device.
        val s = status and 0xFF
        val info = mutableMapOf<String, Any>(
            "success" to true,
            "command" to 163,
            "rawData" to byteArrayOf(s.toByte()),
            "status" to s,
            "source" to "local",
        )
        // A progress of 120.0 is sent as 100.0, and -5.0 as 0.0.
        if (progress != null) {
            info["otaProgress"] = progress.coerceIn(0.0, 100.0)
        }
        cb.notifyDeviceInfoReceived(163, info)
    }

    /**
     * Every send, receive and notification path checks this field first, and each of them does
     * nothing when it is null.
     */
    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    // 命令队列：队列中存储完整的数据包（分片信息 + 命令类型 + 命令数据）
    private val commandQueue = LinkedList<ByteArray>()

    // 等待标志：为 true 时表示可以发送下一条命令
    var isWaitingReply = true
        private set
    /**
     * Holds the status byte of the last reply, not a command type; it stays 0xFF until the first
     * reply arrives.
     */
    var replyCommandType: Int = 0xFF
        private set

    // 当前分片信息
    var currentFragInfo: Int = 0x00

    // 等待响应超时定时器
    private val replyTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper one second after a normal command is sent. If no reply has freed the
     * sender by then, it marks the sender free and pushes the next queued packet. It runs only if
     * it was not cancelled by onCommandResponse or reset.
     */
    private val replyTimeoutRunnable = Runnable {
        if (!isWaitingReply) {
            Log.d(TAG, "SPP命令响应超时，重置等待状态")
            isWaitingReply = true
            processNextCommand()
        }
    }

    // 接收数据缓冲区
    private val receiveBuffer = ConcurrentLinkedQueue<Byte>()
    private val bufferLock = Any()

    // SPP通信通道属性
    var mac1Address: String = ""

    /* ==================== 核心命令方法 ==================== */

    /**
     * 发送LX命令（标准SPP协议）
     * 命令格式：FragInfo(1B) + 命令类型(1B) + 命令数据(NB)
     * @param cmdType 命令类型
     * @param cmdData 命令数据
     * @return 是否成功发送或加入队列
     */
    fun sendLXCommand(cmdType: Byte, cmdData: ByteArray = byteArrayOf()): Boolean {
        // Returns false without queuing when there is no callback or the link is not connected, so
        // nothing is kept for later in those cases.
        val cb = callback ?: return false

        if (cb.isConnected() != 5) {
            Log.d(TAG, "发送失败: SPP未连接")
            return false
        }

        return try {
            // The packet is built with the sequence number current at build time. If the packet is
            // queued, processNextCommand rewrites byte 0 before sending.
            val commandPacket = createLXCommandPacket(cmdType, cmdData)

            // 0xA1/0xA2 数据包不等待回包；队列非空时入队按顺序发送。
            val isSppOtaDataCmd =
                cmdType == 0xA1.toByte()
                        || cmdType == 0xA2.toByte()

            // OTA data packets skip the reply wait. They are sent even while a normal command is
            // still waiting for its reply, and they only queue up behind packets already in the
            // queue, which keeps them in order.
            if (isSppOtaDataCmd) {
                if (commandQueue.isNotEmpty()) {
                    commandQueue.offer(commandPacket)
                    return true
                }
                Log.d(TAG, "SPP OTA数据直发命令: ${commandPacket.joinToString { "%02X".format(it) }}")
                if (cb.sendData(commandPacket)) {
                    // The sequence number wraps within 0..15, so 15 becomes 0 on the next send.
                    currentFragInfo = (currentFragInfo + 1) and 0x0F
                    // Since no reply will come for this packet, a delayed call is posted instead
                    // to keep draining whatever was queued meanwhile.
                    replyTimeoutHandler.postDelayed({ processNextCommand() }, QUEUE_RETRY_DELAY_MS)
                    return true
                } else {
                    // On a failed write the packet goes back to the head of the queue so it keeps
                    // its place. The method still returns false, even though the packet may be
                    // sent later by the retry.
                    commandQueue.addFirst(commandPacket)
                    if (cb.isConnected() == 5) {
                        replyTimeoutHandler.postDelayed({ processNextCommand() }, QUEUE_RETRY_DELAY_MS)
                    }
                    return false
                }
            }

            // A direct send happens only when no reply is pending and nothing is queued ahead.
            // Otherwise the packet joins the queue and is sent when a reply, the timeout or a
            // retry next calls processNextCommand.
            if (isWaitingReply && commandQueue.isEmpty()) {
                Log.d(TAG, "SPP直接发送命令: ${commandPacket.joinToString { "%02X".format(it) }}")
                if (cb.sendData(commandPacket)) {
                    currentFragInfo = (currentFragInfo + 1) and 0x0F
                    isWaitingReply = false
                    startReplyTimeout()
                    true
                } else {
                    commandQueue.addFirst(commandPacket)
                    if (cb.isConnected() == 5) {
                        replyTimeoutHandler.postDelayed({ processNextCommand() }, QUEUE_RETRY_DELAY_MS)
                    }
                    false
                }
            } else {
                // 加入发送队列
                commandQueue.offer(commandPacket)
                // A queued packet counts as success here; nothing is sent until the queue drains.
                true
            }
        } catch (e: Exception) {
            Log.d(TAG, "发送异常: ${e.message}")
            false
        }
    }

    /* ==================== 数据接收处理方法 ==================== */

    /**
     * 处理接收到的数据（按照协议格式解析）
     * LX上报格式：Version(1B) + CmdType(1B) + 状态码(1B) + FragInfo(1B) + 数据长度(1B) + 数据内容(NB)
     * @param data 新接收到的数据片段
     * @return 未处理的数据（如果有）
     */
    fun processReceivedData(data: ByteArray): ByteArray {
        // Returns the bytes that could not be parsed as packets so the caller can keep them; an
        // empty input gives an empty result.
        if (data.isEmpty()) return byteArrayOf()

        // ===== 录音数据检测：优先于指令解析 =====
        // 在解析指令之前先判断是否是录音数据，避免录音数据干扰指令解析
        if (WakeAudioPacketNormalizer.isLikelyWakeAudioPayload(data)) {
            // When the whole chunk looks like wake audio, it is passed on as recording data and no
            // packet parsing is attempted.
            callback?.notifyRecordingDataReport(data)
            return byteArrayOf()  // 录音数据整包消费
        }

        // ===== 非录音数据：按照协议格式解析标准指令 =====
        // 标准格式：Version(1B) + CmdType(1B) + 状态码(1B) + FragInfo(1B) + 数据长度(1B) + 数据内容(NB)
        // 注意：对于不符合格式的数据，不进行业务校验
        
        // 按照协议格式解析指令
        var i = 0
        // Collects bytes that did not start a complete packet, in their original order.
        val remainingData = mutableListOf<Byte>()
        
        // Scans byte by byte. When a complete packet starts at i, the whole packet is consumed.
        // Otherwise only one byte is set aside, and the next offset is tried as a header.
        while (i < data.size) {
            // With fewer than 5 bytes left no header fits, so every remaining byte goes to the
            // leftovers.
            val remaining = data.size - i
            
            // 检查是否满足最小长度要求
            // 最小长度：包头 5 字节
            if (remaining < 5) {
                // 不足以构成一个完整指令，添加剩余字节到remainingData
                remainingData.add(data[i])
                i++
                continue
            }
            
            // 提取包头信息（不进行业务校验，直接解析）
            val status = data[i + 2].toInt() and 0xFF
            // Only bytes i+2 (status) and i+4 (payload length) decide whether a packet starts
            // here. The version, type and sequence bytes are not checked.
            val payloadLen = data[i + 4].toInt() and 0xFF
            
            // 检查状态码是否有效（1, 2, 3）
            if (status == 1 || status == 2 || status == 3) {
                // 状态码有效，尝试解析完整指令
                val totalCmdLen = 5 + payloadLen // 包头5字节 + 数据长度
                
                // 检查数据是否足够构成完整指令
                if (remaining >= totalCmdLen) {
                    // 提取完整指令数据
                    val cmdData = ByteArray(totalCmdLen)
                    // For example, 01 27 03 00 03 95 00 01 has status 3 and length 3, so a packet
                    // of 8 bytes is copied and handled. With only 7 bytes, none of them would form
                    // a packet. The first byte would become leftover and the scan would retry from
                    // the next byte.
                    System.arraycopy(data, i, cmdData, 0, totalCmdLen)
                    
                    Log.d(TAG, "SPP解析到指令包: ${cmdData.joinToString { "%02X".format(it) }}")
                    
                    // 处理LX上报指令
                    processLXDeviceNotification(cmdData)
                    
                    // Skipping the whole packet keeps its payload bytes from being reread as
                    // header candidates.
                    i += totalCmdLen
                    continue
                }
            }
            
            // 包头不完整或状态码无效，当作普通数据处理，添加到remainingData
            remainingData.add(data[i])
            // This also covers a valid header whose payload has not fully arrived. Those bytes are
            // returned one by one as leftovers instead of being held as a partial packet.
            i++
        }
        
        // 返回未处理的数据
        return remainingData.toByteArray()
    }

    /**
     * 处理LX设备上报数据
     * 上报格式：Version(1B) + CmdType(1B) + 状态码(1B) + FragInfo(1B) + 数据长度(1B) + 数据内容(NB)
     */
    private fun processLXDeviceNotification(data: ByteArray) {
        // Only packets cut by processReceivedData reach here. Their payload length already matches
        // the length byte, so the checks below hold for that path.
        if (data.size < 5) {
            Log.d(TAG, "SPP LX上报数据格式错误：数据长度过短")
            return
        }

        // 解析LX上报格式：Version(1B) + CmdType(1B) + 状态码(1B) + FragInfo(1B) + 数据长度(1B) + 数据内容(NB)
        val version = data[0]
        // The version and sequence bytes are read but do not affect how the packet is routed.
        val cmdType = data[1].toInt() and 0xFF
        val status = data[2]
        val fragInfo = data[3]
        val dataLen = data[4].toInt() and 0xFF
        
        // 数据内容从索引5开始（数据长度已经在dataLen中）
        val payload = data.sliceArray(5 until data.size)

        // 判断是否为回复
        if (status == 0x02.toByte()) { // 回复
            // A reply frees the sender and sends the next queued packet before the payload is
            // examined. This happens even if the length check below then rejects the packet.
            onCommandResponse(status.toInt()) // 回复命令处理
            Log.d(TAG, "SPP 收到LX回复: ${data.joinToString(", ") { "0x${it.toInt().and(0xFF).toString(16)}" }}")
        } else if (status == 0x03.toByte()) { // 主动上报
            Log.d(TAG, "SPP 收到LX主动上报: ${data.joinToString(", ") { "0x${it.toInt().and(0xFF).toString(16)}" }}")
        }

        // 验证数据长度
        if (dataLen != payload.size) {
            // A mismatch drops the packet without notifying the callback.
            Log.d(TAG, "SPP LX上报数据长度不匹配: 期望=$dataLen, 实际=${payload.size}")
            return
        }

        Log.d(TAG, "SPP 收到LX上报: cmd=0x${cmdType.toString(16)}, payload=${payload.joinToString(", ") { "0x${it.toInt().and(0xFF).toString(16)}" }}")

        // Every branch below reads payload[0] or later, so empty payloads are reported as a
        // failure and stopped here.
        callback?.let { cb ->
            // 空 payload 时直接忽略后续解析，避免触发异常日志
            if (payload.isEmpty()) {
                Log.d(TAG, "SPP LX上报负载为空，忽略解析: cmd=0x${cmdType.toString(16)}")
                cb.notifyDeviceInfoReceived(
                    cmdType,
                    mapOf(
                        "success" to false,
                        "command" to cmdType,
                        "rawData" to payload,
                        "reason" to "empty_payload"
                    )
                )
                return
            }
            // The codes are decimal: 60 is recording data, 160 and 163 are OTA, and 39 or 40 carry
            // an event code in payload[0]. Any other command is passed up unparsed.
            when (cmdType) {
                60 -> {
                    // 录音数据上报
                    if (payload.size > 5) {
                        // Payload layout for recording data: type, source, an unused byte at index
                        // 2, frame count, frame size, then the audio bytes from index 5 onward.
                        val recordingType = payload[0].toInt() and 0xFF
                        val recordingSource = payload[1].toInt() and 0xFF
                        val frameCount = payload[3].toInt() and 0xFF
                        val frameSize = payload[4].toInt() and 0xFF
                        val opusData = payload.sliceArray(5 until payload.size)

                        // 期望长度 = 帧数 × 帧长；实际数据足够时截取期望长度
                        val expectedDataSize = frameCount * frameSize
                        // With frameCount 4 and frameSize 40 the expected size is 160. 170 audio
                        // bytes are cut to 160, while 150 bytes are passed on whole and logged as
                        // a mismatch. A zero count or size keeps all bytes.
                        val finalOpusData = if (expectedDataSize > 0 && opusData.size >= expectedDataSize) {
                            opusData.sliceArray(0 until expectedDataSize)
                        } else {
                            opusData
                        }

                        if (expectedDataSize > 0 && opusData.size != expectedDataSize) {
                            Log.d(TAG, "SPP 录音数据上报长度不匹配: frameCount=$frameCount frameSize=$frameSize expected=$expectedDataSize actual=${opusData.size}")
                        }
                        Log.d(TAG, "SPP 收到录音数据上报: type=$recordingType source=$recordingSource frameCount=$frameCount frameSize=$frameSize opusSize=${finalOpusData.size}")
                        cb.notifyRecordingDataReport(finalOpusData)
                    } else {
                        Log.d(TAG, "SPP 录音数据上报长度不足: payloadSize=${payload.size}")
                    }
                }
                
                160 -> { // 处理OTA请求响应
                    // Nine bytes are needed: a 4-byte start address, a 4-byte block length and one
                    // allow flag.
                    if (payload.size < 9) {
                        Log.d(TAG, "SPP OTA 请求响应负载长度不足: ${payload.size}")
                        cb.notifyDeviceInfoReceived(cmdType, mapOf(
                            "success" to false,
                            "command" to cmdType,
                            "rawData" to payload,
                            "reason" to "payload_too_short",
                        ))
                        return@let
                    }
                    // Example: payload bytes 00 10 00 00 give a start address of 0x1000, which is
                    // 4096.
                    val startAddress = littleEndianBytesToInt(payload, 0)
                    val blockLength = littleEndianBytesToInt(payload, 4)
                    // allowUpgrade -> 是否允许升级（1=允许）
                    val allowUpgrade = if ((payload[8].toInt() and 0xFF) == 0x01) 1 else 0
                    Log.d(
                        TAG,
                        "SPP OTA 响应解析: startAddress=$startAddress, blockLength=$blockLength, allowUpgrade=$allowUpgrade",
                    )
                    // The start address is passed as the second argument, and the allow flag is 1
                    // only when payload[8] is exactly 0x01.
                    cb.continueUpgrade(allowUpgrade, startAddress, blockLength)
                    cb.notifyDeviceInfoReceived(cmdType, mapOf(
                        "success" to true,
                        "command" to cmdType,
                        "rawData" to payload,
                        "startAddress" to startAddress,
                        "blockLength" to blockLength,
                        "allowUpgrade" to allowUpgrade,
                    ))
                }
                
                163 -> { // 处理OTA状态响应
                    // Only payload[0] is read, and the empty case was already handled above.
                    val otaCode = payload[0].toInt() and 0xFF

                    // 先判断 OTA 结果（status）：除 0/254/255 外均按失败处理。
                    when (otaCode) {
                        0x00 -> {
                            Log.d(TAG, "SPP OTA 状态: 升级正常")
                            // Codes 0x00 and 0xFE both ask the caller to continue. This call comes
                            // before the failure handling below, which 0x00 and 0xFE do not reach.
                            cb.continueUpgrade(1, 0, 0)
                        }
                        0x01 -> {
                            Log.d(TAG, "SPP OTA 状态: 固件一致")
                        }
                        0x02 -> {
                            Log.d(TAG, "SPP OTA 状态: KEY 不匹配")
                        }
                        0x0B -> {
                            Log.d(TAG, "SPP OTA 状态: CRC 校验错误")
                        }
                        0x40 -> {
                            Log.d(TAG, "SPP OTA 状态: Seq 错误")
                        }
                        0x41 -> {
                            Log.d(TAG, "SPP OTA 状态: 数据长度错误")
                        }
                        // 续升级
                        0xFE -> {
                            Log.d(TAG, "SPP OTA 状态: 继续升级")
                            cb.continueUpgrade(1, 0, 0)
                        }
                        0xFD -> {
                            Log.d(TAG, "SPP OTA 状态: 暂停升级")
                        }
                        0xFF -> {
                            Log.d(TAG, "SPP OTA 状态: 升级完成")
                        }
                        else -> {
                            Log.d(TAG, "SPP OTA 状态: 未知($otaCode)")
                        }
                    }

                    // 读取 OTA 进度
                    var otaProgress = 0.0
                    try {
                        // Progress is read for every code, but only 0x00 and 0xFE attach it.
                        otaProgress = cb.getOtaProgress()
                    } catch (e: Exception) {
                        // 忽略进度读取异常，保持默认 0%
                    }

                    // 基础 info
                    val info = mutableMapOf<String, Any>(
                        "success" to true,
                        "command" to cmdType,
                        "rawData" to payload,
                        "status" to otaCode,
                    )

                    // 升级失败/未知：通知上层重发当前包
                    val isSuccess = otaCode == 0x00 || otaCode == 0xFE || otaCode == 0xFF
                    // Every code outside 0x00, 0xFE and 0xFF triggers the resend call (1, -1, 0).
                    // This includes 0x01 and 0xFD, which only log a message in the switch above.
                    if (!isSuccess) {
                        try {
                            cb.continueUpgrade(1, -1, 0)
                        } catch (e: Exception) {
                            Log.d(TAG, "SPP OTA 失败重发当前包时异常: ${e.message}")
                        }
                    }

                    // 正常/续传时附带当前进度，升级完成时回传 100%
                    if (otaCode == 0x00 || otaCode == 0xFE) {
                        // Codes 0x00 and 0xFE send the caller's own progress, 0xFF reports 100.0,
                        // and every other code sends no progress key.
                        info["otaProgress"] = otaProgress
                    } else if (otaCode == 0xFF) {
                        info["otaProgress"] = 100.0
                    }
                    cb.notifyDeviceInfoReceived(cmdType, info)
                }

                /**
                 * 其他指令主动上报
                 */
                39, 40 -> {
                    // 将该指令的上报也通知上层
                    cb.notifyDeviceInfoReceived(
                        cmdType,
                        mutableMapOf(
                            "success" to true,
                            "command" to cmdType,
                            "rawData" to payload
                        ),
                    )
                    // The raw payload has already been reported above, so event codes not matched
                    // below produce only that generic report.
                    val eventCode = payload[0].toInt() and 0xFF
                    Log.d(TAG, "SPP payload[0]=0x${"%02X".format(eventCode)}")
                    when (eventCode) {
                        // 收到唤醒
                        0x95 -> {
                            Log.d(TAG, "SPP 收到唤醒")
                            // 打印cmdType、payload
                            Log.d(TAG, "SPP 收到唤醒: cmd=0x${cmdType.toString(16)}, payload=${payload.joinToString(", ") { "0x${it.toInt().and(0xFF).toString(16)}" }}")
                            // 检查status字段（payload[2]）：1=开始，其他=结束
                            val wakeupStatus = if (payload.size > 2) {
                                // With fewer than three bytes there is no status byte, so the wake
                                // is treated as a start.
                                payload[2].toInt() and 0xFF
                            } else {
                                1 // 缺省按开始处理
                            }
                            
                            if (wakeupStatus == 1) {
                                Log.d(TAG, "SPP 开始唤醒: 创建录音文件")
                                cb.notifyWakeupSignalReceived()
                            } else {
                                Log.d(TAG, "SPP 结束唤醒: ${payload.joinToString(" ") { String.format("%02X", it) }}")
                                cb.notifyWakeupEnded()
                            }
                        }

                        0x93 -> {
                            // 提取MAC地址（跳过前2个字节）
                            val macData = payload.sliceArray(2 until payload.size)
                            // Bytes 0 and 1 are skipped. At least 14 payload bytes are needed for
                            // two 6-byte addresses; a shorter payload stops handling with nothing
                            // reported.
                            if (macData.size < 12) {
                                Log.d(TAG, "SPP MAC数据长度不足: 期望至少12字节，实际${macData.size}字节")
                                return@let
                            }

                            val mac1Bytes = macData.sliceArray(0..5)
                            val mac2Bytes = macData.sliceArray(6..11)

                            // Each byte becomes two uppercase hex digits, and the bytes are joined
                            // by colons, giving text of the form XX:XX:XX:XX:XX:XX.
                            val mac1 = mac1Bytes.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
                            val mac2 = mac2Bytes.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }

                            Log.d(TAG, "SPP 收到MAC信息: mac1=$mac1, mac2=$mac2")
                            cb.notifySlaveChipStartup(mac1, mac2)
                        }

                        0x99 -> {
                            val license = try {
                                // Decoding with replacement characters does not throw on bad
                                // UTF-8, so the result is the text of every byte after the first
                                // two.
                                String(payload.sliceArray(2 until payload.size), Charsets.UTF_8)
                            } catch (e: Exception) {
                                ""
                            }
                            // The license is reported under info type 0x99, not 39 or 40, so the
                            // receiver must dispatch on that value.
                            Log.d(TAG, "SPP 收到设备License: $license")
                            // 以 0x99 作为信息类型上报 License
                            cb.notifyDeviceInfoReceived(
                                eventCode, mutableMapOf(
                                    "success" to true,
                                    "command" to cmdType,
                                    "rawData" to payload,
                                    "license" to license
                                )
                            )
                        }

                        0x9F -> {
                            Log.d(TAG, "SPP 收到 0x9F 扩展上报: cmd=0x${cmdType.toString(16)}, payload=${payload.joinToString(", ") { "0x${it.toInt().and(0xFF).toString(16)}" }}")
                            // 子指令与状态的位置随负载长度而定
                            val subCmd = when {
                                // With four or more bytes, the sub-command is at index 2 and its
                                // status at index 3; with exactly three bytes both shift left by
                                // one. For example, 9F 00 05 01 gives sub-command 5 and status 1,
                                // an AI wake start.
                                payload.size >= 4 -> payload[2].toInt() and 0xFF
                                payload.size >= 3 -> payload[1].toInt() and 0xFF
                                else -> -1
                            }
                            // A payload shorter than three bytes gets sub-command -1 and a default
                            // status of 1.
                            val hallStatus = when {
                                payload.size >= 4 -> payload[3].toInt() and 0xFF
                                payload.size >= 3 -> payload[2].toInt() and 0xFF
                                else -> 1
                            }
                            // The live-recording check comes first, so a sub-command it matches is
                            // never tested against 1, 2, 4 or 5.
                            if (ABMateCommands.MeetingControl.isLiveRecord(subCmd)) {
                                val action = when (hallStatus) {
                                    1 -> "开始"
                                    2 -> "暂停"
                                    3 -> "继续"
                                    0 -> "结束"
                                    else -> "未知($hallStatus)"
                                }
                                Log.d(
                                    TAG,
                                    "SPP 0x9F/CONTROL_LIVE_RECORD 会议现场录音: $action (sub=0x${subCmd.toString(16)})",
                                )
                                cb.notifyMeetingLiveRecordingRequested(hallStatus)
                            } else if (subCmd == 1) {
                                // Only status 1 counts as entering; every other status value
                                // reports an exit.
                                val start = hallStatus == 1
                                Log.d(
                                    TAG,
                                    if (start) {
                                        "SPP 0x9F/CONTROL_CALL_TRANSLATION 进入通话翻译"
                                    } else {
                                        "SPP 0x9F/CONTROL_CALL_TRANSLATION 结束通话翻译"
                                    },
                                )
                                cb.notifyCallTranslationRequested(start)
                            } else if (subCmd == 2) {
                                // Sub-commands 2 and 4 are only logged; no callback is made for
                                // them.
                                Log.d(
                                    TAG,
                                    if (hallStatus == 1) {
                                        "SPP 0x9F/CONTROL_CALL_REC 开始通话录音"
                                    } else {
                                        "SPP 0x9F/CONTROL_CALL_REC 结束通话录音"
                                    },
                                )
                            } else if (subCmd == 4) {
                                Log.d(
                                    TAG,
                                    if (hallStatus == 1) {
                                        "SPP 0x9F/CONTROL_AUDIO_TRANSLATION 进入音视频翻译"
                                    } else {
                                        "SPP 0x9F/CONTROL_AUDIO_TRANSLATION 结束音视频翻译"
                                    },
                                )
                            } else if (subCmd == 5) {
                                // As with call translation, only status 1 means start.
                                val start = hallStatus == 1
                                Log.d(
                                    TAG,
                                    if (start) {
                                        "SPP 0x9F/CONTROL_AI AI 唤醒开始"
                                    } else {
                                        "SPP 0x9F/CONTROL_AI AI 唤醒结束"
                                    },
                                )
                                cb.notifyAiWakeRequested(start)
                            } else {
                                // Unknown sub-commands, including -1 from a short payload, are
                                // only logged.
                                val subHex = subCmd.toString(16)
                                Log.w(TAG, "SPP 0x9F 未知子指令: 0x$subHex")
                            }
                        }
                    }

                }

                else -> { // 将其他指令的回复也上报
                    // The payload is passed up unparsed, marked as a success, with the decimal
                    // command number as the info type.
                    val info = mutableMapOf<String, Any>(
                        "success" to true,
                        "command" to cmdType,
                        "rawData" to payload,
                    )
                    Log.d(TAG, "SPP 收到未知LX上报: cmd=0x${cmdType.toString(16)}, payload=${payload.joinToString(", ") { "0x${it.toInt().and(0xFF).toString(16)}" }}")
                    cb.notifyDeviceInfoReceived(cmdType, info)
                }
            }
        }

    }

    /**
     * 处理命令回复
     * 收到命令响应后继续 processNextCommand 发送队列中的下一包。
     */
    private fun onCommandResponse(responseCommandType: Int) {
        // Marks the sender free and cancels the pending timeout before draining. Without this, the
        // timeout could later send a second queued packet as well.
        isWaitingReply = true
        replyCommandType = responseCommandType
        replyTimeoutHandler.removeCallbacks(replyTimeoutRunnable)
        processNextCommand()
    }

    /**
     * 处理命令队列中的下一个命令
     */
    private fun processNextCommand() {
        // An empty queue leaves the current waiting state alone.
        if (commandQueue.isEmpty()) return

        callback?.let { cb ->
            // 检查连接状态
            if (cb.isConnected() != 5) {
                // On disconnect the sender is marked free, but the queue is kept. Every pending
                // timeout and retry on the Handler is cancelled, so nothing resumes until another
                // call reaches this method.
                Log.d(TAG, "SPP已断开，停止发送队列，等待重新连接")
                isWaitingReply = true
                replyTimeoutHandler.removeCallbacksAndMessages(null)
                return
            }

            // peek rather than poll: the packet leaves the queue only after a successful write.
            val nextPacket = commandQueue.peek() ?: return

            // LX协议命令包格式：Frag Info(1B) + 命令类型(1B) + 命令数据(NB)
            val nextCmdType = if (nextPacket.size > 1) nextPacket[1].toInt() and 0xFF else -1
            // 161/162 不等待回复，发送后直接继续发送下一包
            val nocmdWaiting = nextCmdType == 0xA1 || nextCmdType == 0xA2
            // 普通命令需等待上一条回复后再发送
            if (!nocmdWaiting && !isWaitingReply) return@let

            // Queued packets still carry the sequence number from when they were built, so the
            // current one is written in place. For example, a packet built at 3 that waited while
            // two others went out is sent with 5. Because the write changes the array itself, a
            // retry reuses it.
            nextPacket[0] = (currentFragInfo and 0x0F).toByte()

            Log.d(TAG, "SPP发送队列命令: ${nextPacket.joinToString { "%02X".format(it) }}")

            // When a normal command is still waiting for its reply, this point is never reached.
            // The reply or the timeout will call again.
            if (cb.sendData(nextPacket)) {
                commandQueue.poll() // 移除已发送的命令
                currentFragInfo = (currentFragInfo + 1) and 0x0F  // 递增分片信息
                // OTA data packets free the queue straight away and are paced at 20 ms. Normal
                // commands block it until the reply arrives or the one-second timeout fires.
                if (nocmdWaiting) {
                    replyTimeoutHandler.postDelayed({ processNextCommand() }, QUEUE_RETRY_DELAY_MS)
                } else {
                    // A failed write while still connected is retried in 20 ms. A failed write
                    // after disconnecting leaves the packet queued, with nothing rescheduled.
                    isWaitingReply = false // 等待响应
                    startReplyTimeout()
                }
            } else if (cb.isConnected() == 5) {
                // 稍后重试并保留命令
                replyTimeoutHandler.postDelayed({ processNextCommand() }, QUEUE_RETRY_DELAY_MS)
            }
            // 连接错误时命令保留在队列
        }
    }

    /**
     * 启动回复超时定时器
     */
    private fun startReplyTimeout() {
        // Each normal send posts one timeout. onCommandResponse or reset removes it, and clearing
        // the queue alone does not.
        replyTimeoutHandler.postDelayed(replyTimeoutRunnable, REPLY_TIMEOUT_MS)
    }

    /**
     * 清空命令队列
     */
    fun clearCommandQueue() {
        // 不修改 currentFragInfo
        commandQueue.clear()
    }

    /**
     * 重置发送器状态
     */
    fun reset() {
        // Restores the free state and empties the queue. It also removes every callback posted to
        // the Handler, both the reply timeout and any pending 20 ms retries. The sequence number
        // is kept.
        isWaitingReply = true
        clearCommandQueue()
        replyTimeoutHandler.removeCallbacksAndMessages(null)
    }



    /* ==================== 辅助方法 ==================== */

    /**
     * 创建LX命令包
     * LX命令协议格式：Frag Info(1B) + 命令类型(1B) + 命令数据(NB)
     * @param cmdType 命令类型
     * @param cmdData 命令数据
     * @return 完整的命令数据包
     */
    private fun createLXCommandPacket(cmdType: Byte, cmdData: ByteArray): ByteArray {
        // The packet is two header bytes plus the data, so an empty cmdData gives a 2-byte packet.
        val packetLength = 2 + cmdData.size
        val packet = ByteArray(packetLength)

        // The mask keeps the sequence number in the low four bits even if currentFragInfo was set
        // from outside to a larger value.
        packet[0] = (currentFragInfo and 0x0F).toByte()  // 分片信息（低4位）
        packet[1] = cmdType                              // 命令类型
        
        if (cmdData.isNotEmpty()) {
            System.arraycopy(cmdData, 0, packet, 2, cmdData.size)
        }

        return packet
    }

    /**
     * 将4字节小端数据转换为32位整数
     */
    private fun littleEndianBytesToInt(bytes: ByteArray, offset: Int): Int {
        var value = 0
        // Bytes past the end of the array contribute zero. Since the top byte can reach 0xFF,
        // large values come out negative as an Int.
        for (i in 0..3) {
            if (offset + i < bytes.size) {
                value = value or ((bytes[offset + i].toInt() and 0xFF) shl (8 * i))
            }
        }
        return value
    }

}
