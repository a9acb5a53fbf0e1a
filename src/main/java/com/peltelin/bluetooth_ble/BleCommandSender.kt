/*
 * Serializes outgoing commands to a BLE device and parses the notification frames it sends back,
 * passing results to a host through CommandSenderCallback. sendLXCommand puts a 4-bit sequence
 * number and the command byte in front of each command. It writes the packet at once when nothing
 * is in flight and queues it otherwise; processNextCommand then writes queued packets one at a
 * time. A normal command holds the sender until onCommandResponse or a 100 ms timeout frees it,
 * while 0xA1/0xA2 only pace the queue with a 50 ms delay. processLXDeviceNotification releases the
 * queue on reply frames and routes audio, OTA and 0x27/0x28 sub-reports to the callback; delayed
 * work runs on the main looper.
 */
package com.peltelin.bluetooth_ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.bluetooth_native_core.protocol.ABMateCommands
import com.peltelin.bluetooth_native_core.shared.RecordingFile
import java.util.LinkedList

/**
 * The queue, sequence counter and in-flight flag belong to the instance and are shared by every
 * send, receive and delayed path of that instance.
 */
class BleCommandSender {
    // 回调接口：通过回调处理所有逻辑
    private var callback: CommandSenderCallback? = null
    
    /**
     * The host side of the sender: it supplies connection state, GATT objects and OTA progress,
     * and it receives parsed reports. Methods with empty default bodies may be left out by
     * implementers.
     */
    interface CommandSenderCallback {
        /**
         * The send methods accept only the value 5 here; any other value makes them return false
         * without writing.
         */
        fun isConnected(): Int  // 返回连接状态
        fun getWriteCharacteristic(): BluetoothGattCharacteristic?
        fun getOtaWriteCharacteristic(): BluetoothGattCharacteristic?
        fun getBluetoothGatt(): BluetoothGatt?
        fun getRecordFile(): RecordingFile?
        fun getRecordFile1(): RecordingFile?
        fun continueUpgrade(upgradeStatus: Int, currentFragInfo: Int, blockLength: Int)
        /**
         * Receives most parsed results as maps with "success", "command" and "rawData" plus
         * command-specific keys. infoType is usually the frame's command byte, but license reports
         * use the payload's first byte, 0x99.
         */
        fun notifyDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>)
        /**
         * Called with two uppercase, colon-separated hex MAC strings taken from a 0x93 sub-report.
         */
        fun notifySlaveChipStartup(macAddress1: String, macAddress2: String)
        fun notifyWakeupSignalReceived()
        fun notifyWakeupEnded() {}
        /**
         * started is true only when the 0x9F sub-value is exactly 1.
         */
        fun notifyCallTranslationRequested(started: Boolean) {}
        fun notifyAiWakeRequested(started: Boolean) {}
        /**
         * Receives the Opus bytes of a 0x3C report, cut to frameCount × frameSize when at least
         * that many bytes arrived.
         */
        fun notifyRecordingDataReport(opusData: ByteArray)
        /**
         * status is the raw 0x9F sub-value, forwarded without any range check.
         */
        fun notifyMeetingLiveRecordingRequested(status: Int) {}
        /**
         * Called first for each device 0xA3 report; any exception it throws is caught and logged.
         */
        fun handleOtaReportStatus(status: Int) {}
        /**
         * Every LX command, written directly or from the queue, goes out on this characteristic
         * through resolveWriteCharacteristic.
         */
        fun getLXWriteCharacteristic(): BluetoothGattCharacteristic?
        /** 当前 OTA 进度百分比 0～100 */
        fun getOtaProgress(): Double
    }

    /**
     * Replaces any previous callback; queued packets stay queued and are later written through the
     * objects of the new one.
     */
    fun setCallback(callback: CommandSenderCallback) {
        this.callback = callback
    }

    /**
     * cmdType is ignored, so A1/A2 and normal commands share the LX characteristic; a null result
     * makes the send fail.
     */
    private fun resolveWriteCharacteristic(
        callback: CommandSenderCallback,
        cmdType: Int
    ): BluetoothGattCharacteristic? {
        // 写入统一走 LX 特征
        return callback.getLXWriteCharacteristic()
    }

    companion object {
        private const val TAG = "BleCommandSender"

        /** 发送后等待回包超时，超时后强制解锁发下一包（ms） */
        private const val REPLY_TIMEOUT_MS = 100L
        /** 队列写失败时重试间隔（ms） */
        private const val QUEUE_RETRY_DELAY_MS = 50L
    }
    
    // 命令队列
    private val commandQueue = LinkedList<ByteArray>()
    
    // 状态变量：初始为 true，表示可以直接发送第一个命令；收到回包后置为 true，超时也置为 true
    private var isWaitingReply = true

    /**
     * The type byte of the last frame passed to onCommandResponse; it is 0xFF before any reply and
     * after reset.
     */
    private var replyCommandType: Int = 0xFF
    /**
     * true means the sender is free to write; false means a normal command was written and its
     * reply or timeout is still pending.
     */
    fun isWaitingReply(): Boolean = isWaitingReply
    fun getReplyCommandType(): Int = replyCommandType

    // 回包超时：发送后启动，收到回包时在 onCommandResponse 内取消
    private val replyTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper REPLY_TIMEOUT_MS after a normal command is written. If no reply
     * came, it frees the sender and tries the queue head, so a lost reply delays the queue by 100
     * ms instead of stalling it.
     */
    private val replyTimeoutRunnable = Runnable {
        // A reply that already arrived set the flag to true and removed this runnable; this check
        // also covers a run that was not removed.
        if (!isWaitingReply) {
            Log.i(TAG, "[BleCmd] 回包超时(${REPLY_TIMEOUT_MS}ms)，重置 waitingReply queue=${commandQueue.size}")
            isWaitingReply = true
            processNextCommand()
        }
    }
    
    // 帧序号
    var currentFragInfo = 0

    // 第一个MAC地址
    var mac1Address = ""

    /**
     * 本地生成 OTA 状态通知（0xA3），可附带进度（限制在 0～100）
     */
    fun notifyOtaStatus(status: Int, progress: Double? = null) {
        // Without a callback there is nobody to notify, so the status is dropped.
        val cb = callback ?: return
        // Only the low byte is kept, e.g. 0x1FF becomes 255, so the value fits the one-byte
        // rawData below.
        val statusValue = status and 0xFF
        // Uses the same keys as a device 0xA3 report, plus "source" = "local", which the device
        // path never adds.
        val otaStateInfo: MutableMap<String, Any> = mutableMapOf(
            "success" to true,
            "command" to 0xA3,
            "rawData" to byteArrayOf(statusValue.toByte()),
            "status" to statusValue,
            "source" to "local"
        )
        // Progress is clamped, e.g. 120.0 becomes 100.0 and -3.0 becomes 0.0; when progress is
        // omitted, the map has no otaProgress key.
        if (progress != null) {
            otaStateInfo["otaProgress"] = progress.coerceIn(0.0, 100.0)
        }
        cb.notifyDeviceInfoReceived(0xA3, otaStateInfo)
    }

    /**
     * 发送 OTA 固件分片原始数据包：
     * - 使用 OTA 写入特征（FF15）发送，写入方式为无响应写；
     * - 分片包由调用方构造好后传入；
     * - 直接 writeCharacteristic，不加帧头/帧序号，日志只打印前 16 字节。
     */
    fun sendAbFotRaw(packet: ByteArray): Boolean {
        // Bypasses the command queue, the sequence counter and the reply flag, so these writes are
        // not ordered against queued LX commands.
        val cb = callback
        if (cb == null) {
            Log.i(TAG, "[AbFot] 发送失败: callback未设置")
            return false
        }
        val state = cb.isConnected()
        // Same readiness rule as sendLXCommand: only state 5 allows a write.
        if (state != 5) {  // state 5 = ready
            Log.i(TAG, "[AbFot] 发送失败: 未就绪 state=$state")
            return false
        }
        val ch = cb.getOtaWriteCharacteristic()
        if (ch == null) {
            Log.i(TAG, "[AbFot] 发送失败: FF15 不存在")
            return false
        }
        val gatt = cb.getBluetoothGatt()
        if (gatt == null) {
            Log.i(TAG, "[AbFot] 发送失败: gatt=null")
            return false
        }

        return try {
            ch.setValue(packet)
            // The write type is stored on the characteristic object, so it stays no-response for
            // later writes through that object unless changed.
            ch.writeType = android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            // true only means the write was handed to the stack; no completion or reply is awaited
            // here.
            val ok = gatt.writeCharacteristic(ch)
            // Only the first 16 bytes are logged, which keeps large fragments out of the log.
            Log.i(TAG, "[AbFot] write len=${packet.size} ok=$ok hex=${packet.take(16).joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }}")
            ok
        } catch (e: Exception) {
            Log.e(TAG, "[AbFot] 写入异常: ${e.message}", e)
            false
        }
    }

    /**
     * 发送LX命令
     * 
     * @param cmdType 命令类型
     * @param cmdData 命令数据
     * @return 是否发送成功
     */
    fun sendLXCommand(cmdType: Byte, cmdData: ByteArray = ByteArray(0)): Boolean {
        // Returns true when the packet was written or appended to the queue. false can still leave
        // the packet queued at the head, as on the failed-write paths below.
        val cb = callback
        if (cb == null) {
            Log.i(TAG, "[BleCmd] 发送失败: callback未设置 cmd=0x${(cmdType.toInt() and 0xFF).toString(16)}")
            return false
        }
        val state = cb.isConnected()
        if (state != 5) {  // state 5 = ready
            Log.i(TAG, "[BleCmd] 发送失败: 未就绪 state=$state need=5 cmd=0x${(cmdType.toInt() and 0xFF).toString(16)}")
            return false
        }

        return try {
            // The packet takes the current sequence number now; if it is queued instead,
            // processNextCommand rewrites that byte when it goes out. E.g. counter 3, cmd 0x27 and
            // data [10 20] give [03 27 10 20].
            val cmdPacket = createLXCommandPacket(cmdType, cmdData)
            
            val cmdTypeInt = cmdType.toInt() and 0xFF
            // When the queue holds anything, 0xA1/0xA2 take the normal branch and are appended
            // behind it, so earlier packets go first.
            val shouldSendImmediately = cmdTypeInt == 0xA1 || cmdTypeInt == 0xA2
            val writeCharacteristic = resolveWriteCharacteristic(cb, cmdTypeInt)
            if (writeCharacteristic == null) {
                Log.i(TAG, "[BleCmd] 发送失败: 写入特征为空 cmd=0x${cmdTypeInt.toString(16)}")
                return false
            }
            // processNextCommand sets the value again from the stored packet, so this early set
            // matters only for the direct writes.
            writeCharacteristic.setValue(cmdPacket)
            
            // A1/A2 在队列为空时立即直发，不等待回包
            if (shouldSendImmediately && commandQueue.isEmpty()) {
                val gattDirect = cb.getBluetoothGatt()
                // The sequence advances only on a successful write, wrapping 15 to 0 through the
                // 0x0F mask. isWaitingReply is left unchanged, and the 50 ms call drains anything
                // queued in the meantime.
                if (gattDirect != null && gattDirect.writeCharacteristic(writeCharacteristic)) {
                    currentFragInfo = (currentFragInfo + 1) and 0x0F
                    replyTimeoutHandler.postDelayed({ processNextCommand() }, QUEUE_RETRY_DELAY_MS)
                    return true
                }
                // A failed write puts the packet at the head so it goes out next; the method still
                // returns false although the packet will be retried.
                commandQueue.addFirst(cmdPacket)
                replyTimeoutHandler.postDelayed({ processNextCommand() }, QUEUE_RETRY_DELAY_MS)
                return false
            }

            // 普通命令：空闲且队列为空时直发，否则入队串行发送
            if (isWaitingReply && commandQueue.isEmpty()) {
                val packetHex = cmdPacket.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
                Log.i(TAG, "[BleCmd] 直发 cmd=0x${cmdTypeInt.toString(16)} waitingReply=$isWaitingReply queue=${commandQueue.size} packet=[$packetHex]")
                val gattSend = cb.getBluetoothGatt()
                // With no GATT, the packet goes to the head and the flag is cleared so that other
                // sends queue behind it. The delayed task restores the flag and retries after 50
                // ms.
                if (gattSend == null) {
                    Log.i(TAG, "[BleCmd] 直发失败: gatt=null")
                    commandQueue.addFirst(cmdPacket)
                    isWaitingReply = false
                    replyTimeoutHandler.postDelayed({ isWaitingReply = true; processNextCommand() }, QUEUE_RETRY_DELAY_MS)
                    return false
                }
                // A successful write marks a reply as pending and arms the 100 ms timeout; the
                // next packet then waits for onCommandResponse or that timeout.
                if (gattSend.writeCharacteristic(writeCharacteristic)) {
                    currentFragInfo = (currentFragInfo + 1) and 0x0F
                    isWaitingReply = false
                    startReplyTimeout()
                    Log.i(TAG, "[BleCmd] writeCharacteristic 已提交，等待回包 timeoutMs=$REPLY_TIMEOUT_MS")
                    true
                } else {
                    // Same retry pattern as the missing-GATT case: the packet goes to the head,
                    // the flag stays false for 50 ms, then the write is retried.
                    commandQueue.addFirst(cmdPacket)
                    isWaitingReply = false
                    Log.i(TAG, "[BleCmd] writeCharacteristic 返回false，入队重试 queue=${commandQueue.size}")
                    replyTimeoutHandler.postDelayed({ isWaitingReply = true; processNextCommand() }, QUEUE_RETRY_DELAY_MS)
                    false
                }
            } else {
                // Appending does not start processNextCommand; the packet waits for a reply, a
                // reply timeout or a delayed retry.
                commandQueue.offer(cmdPacket)
                Log.i(TAG, "[BleCmd] 入队 cmd=0x${cmdTypeInt.toString(16)} waitingReply=$isWaitingReply queue=${commandQueue.size}")
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "[BleCmd] 发送异常: ${e.message}", e)
            false
        }
    }


    /**
     * 指令收到回包：收包后置 waitingReply = true，取消回包超时（超时为 2 倍间隔时间未收到回包则忽略），再发下一包。
     */
    fun onCommandResponse(responseCommandType: Int) {
        // Frees the sender whatever type arrives; the type is only stored for getReplyCommandType
        // and is not matched against the command that was sent.
        Log.i(TAG, "[BleCmd] 收到回包 responseType=0x${responseCommandType.toString(16)} queue=${commandQueue.size}")
        isWaitingReply = true
        replyCommandType = responseCommandType
        // Cancelling stops a stale timeout from firing during the next command's wait and freeing
        // the sender early.
        replyTimeoutHandler.removeCallbacks(replyTimeoutRunnable)
        processNextCommand()
    }

    /**
     * 处理从BLE接收到的设备主动上报通知数据。
     */
    fun processLXDeviceNotification(data: ByteArray) {
        // The header is five bytes; shorter frames are dropped before any field is read.
        if (data.size < 5) {
            Log.i(TAG, "[BleCmd] 通知帧过短 len=${data.size}")
            return
        }
        
        // 解析数据格式: SEQ(1) + CMD(1) + CMD_TYPE(1) + FRAG(1) + LEN(1) + 数据
        val seq = data[0]
        // Masking with 0xFF makes bytes such as 0xA3 compare as 163 instead of a negative Int.
        val cmd = data[1].toInt() and 0xFF
        val cmdType = data[2]
        val frag = data[3].toInt() and 0xFF
        val len = data[4].toInt() and 0xFF
        val bodyData = data.sliceArray(5 until data.size)
        Log.i(TAG, "[BleCmd] 收通知 cmd=0x${cmd.toString(16)} cmdType=${cmdType.toInt()} seq=${seq.toInt() and 0xFF} frag=$frag len=$len payloadLen=${bodyData.size}")
        // A type byte of 0x02 marks a reply and releases the queue. This runs before the length
        // check, so even a reply with a wrong LEN frees it.
        if (cmdType.toInt() == 0x02) {
            onCommandResponse(cmdType.toInt())
        } else if (cmdType.toInt() == 0x03) {
            Log.i(TAG, "[BleCmd] 设备主动上报 cmd=0x${cmd.toString(16)} hex=${data.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }}")
        }
        
        // LEN must equal the number of bytes after the header, e.g. a 12-byte frame needs LEN 7;
        // on a mismatch the frame is dropped with no callback.
        if (len != bodyData.size) {
            Log.d(TAG, "设备主动上报数据长度不匹配: 期望=$len, 实际=${bodyData.size}")
            return
        }
        
        // An empty payload is reported with success=false; because of this return, the branches
        // below can read bodyData[0] without their own size check.
        if (bodyData.isEmpty()) {
            Log.d(TAG, "设备主动上报负载为空，忽略解析: cmd=0x${cmd.toString(16)}")
            val emptyDeviceInfo: Map<String, Any> = mapOf(
                "success" to false,
                "command" to cmd,
                "rawData" to bodyData,
                "reason" to "empty_payload"
            )
            callback?.notifyDeviceInfoReceived(cmd, emptyDeviceInfo)
            return
        }
        
        // 根据命令类型处理不同的数据上报
        when (cmd) {
            0x3C -> { // 录音数据上报 (实时)
                // 格式: Type(1) + Source(1) + Reserved(1) + FrameCount(1) + FrameSize(1) + OpusFrames
                
                // 解析BLE数据
                if (bodyData.size <= 5) {
                    // A payload of 5 bytes or fewer has no audio after its header and is dropped
                    // without notifying the host.
                    Log.d(TAG, "BLE 录音数据上报长度不足: payloadSize=${bodyData.size}")
                    return
                }
                
                val type = bodyData[0].toInt() and 0xFF
                val source = bodyData[1].toInt() and 0xFF
                // Reserved字段在bodyData[2]位置，但不需要使用
                val frameCount = bodyData[3].toInt() and 0xFF
                val frameSize = bodyData[4].toInt() and 0xFF
                
                val opusFrames = bodyData.sliceArray(5 until bodyData.size)
                // frameCount × frameSize gives the expected audio length, e.g. 2 × 40 = 80. With
                // 85 bytes the extra 5 are cut off; with 70, all 70 pass and the mismatch is
                // logged. A product of 0 passes every byte and logs nothing.
                val expectedOpusTotal = frameCount * frameSize
                val opusData = if (expectedOpusTotal > 0 && opusFrames.size >= expectedOpusTotal) {
                    opusFrames.sliceArray(0 until expectedOpusTotal)
                } else {
                    opusFrames
                }

                if (expectedOpusTotal > 0 && opusFrames.size != expectedOpusTotal) {
                    Log.d(
                        TAG,
                        "BLE 录音数据上报长度不匹配: frameCount=$frameCount frameSize=$frameSize " +
                            "expected=$expectedOpusTotal actual=${opusFrames.size}"
                    )
                }
                
                Log.d(TAG, "BLE 收到录音数据上报: type=$type source=$source frameCount=$frameCount frameSize=$frameSize opusSize=${opusData.size}")

                // 将BLE接收到的录音数据通知给上层
                callback?.notifyRecordingDataReport(opusData)
                return
            }
            0xA0 -> { // 系统请求响应（OTA）- 解析并推进OTA发送
                // 格式: startAddress(4 bytes) + blockLength(4 bytes) + allowUpgrade(1 byte)
                if (bodyData.size < 9) {  // 至少需要4+4+1=9个字节
                    // Fewer than 9 bytes cannot hold both 4-byte fields and the flag, so the host
                    // gets reason "payload_too_short" and continueUpgrade is not called.
                    Log.d(TAG, "OTA 请求响应负载长度不足: ${bodyData.size}")
                    val payloadShortInfo: Map<String, Any> = mapOf(
                        "success" to false,
                        "command" to cmd,
                        "rawData" to bodyData,
                        "reason" to "payload_too_short"
                    )
                    // 通知上层
                    callback?.notifyDeviceInfoReceived(cmd, payloadShortInfo)
                    return
                }
                
                // 解析数据（小端）
                val startAddress = (bodyData[0].toInt() and 0xFF) or
                                   ((bodyData[1].toInt() and 0xFF) shl 8) or
                                   ((bodyData[2].toInt() and 0xFF) shl 16) or
                                   ((bodyData[3].toInt() and 0xFF) shl 24)
                
                // Both fields are little-endian, lowest byte first: bytes 00 10 00 00 give 0x1000
                // = 4096. A top byte of 0x80 or more makes the Int negative.
                val blockLength = (bodyData[4].toInt() and 0xFF) or
                                  ((bodyData[5].toInt() and 0xFF) shl 8) or
                                  ((bodyData[6].toInt() and 0xFF) shl 16) or
                                  ((bodyData[7].toInt() and 0xFF) shl 24)
                
                // Only a flag byte of exactly 1 allows the upgrade; values such as 2 or 0xFF count
                // as 0.
                val allowUpgrade = if ((bodyData[8].toInt() and 0xFF) == 1) 1 else 0
                
                // 记录升级指令响应
                Log.d(TAG, "OTA 响应解析完成: startAddress=$startAddress, blockLength=$blockLength, allowUpgrade=$allowUpgrade")
                
                // 通知上层继续发送OTA数据
                callback?.let { cb ->
                    cb.continueUpgrade(allowUpgrade, startAddress, blockLength)
                }
                
                // continueUpgrade has already run with startAddress in its second argument, so the
                // next OTA step starts before the host's info listener sees this response.
                val otaRespInfo: Map<String, Any> = mapOf(
                    "success" to true,
                    "command" to cmd,
                    "rawData" to bodyData,
                    "startAddress" to startAddress,
                    "blockLength" to blockLength,
                    "allowUpgrade" to allowUpgrade
                )
                callback?.notifyDeviceInfoReceived(cmd, otaRespInfo)
                return
            }
            0xA3 -> { // OTA 状态上报
                // status = payload[0]
                // status：0 升级正常；1 固件一致；2 KEY 不匹配；11 CRC 错误；64 seq 错误；65 数据长度错误；250 重试耗尽；253 暂停升级；254 继续升级；255 升级完成
                when (bodyData[0].toInt() and 0xFF) {
                    0 -> Log.d(TAG, "OTA 状态: 升级正常")
                    1 -> Log.d(TAG, "OTA 状态: 固件一致")
                    2 -> Log.d(TAG, "OTA 状态: KEY 不匹配")
                    11 -> Log.d(TAG, "OTA 状态: CRC 校验错误")
                    64 -> Log.d(TAG, "OTA 状态: Seq 错误")
                    65 -> Log.d(TAG, "OTA 状态: 数据长度错误")
                    253 -> Log.d(TAG, "OTA 状态: 暂停升级")
                    254 -> Log.d(TAG, "OTA 状态: 继续升级")
                    255 -> Log.d(TAG, "OTA 状态: 升级完成")
                    250 -> Log.d(TAG, "OTA 状态: 重试耗尽失败")
                    else -> Log.d(TAG, "OTA 状态: 未知(${bodyData[0].toInt() and 0xFF})")
                }

                // The empty-payload return above guarantees that index 0 exists.
                val reportStatus = bodyData[0].toInt() and 0xFF
                // The host handler runs before the resume below, and its exceptions are swallowed
                // so the report still reaches notifyDeviceInfoReceived.
                try {
                    // 先通知上层
                    callback?.handleOtaReportStatus(reportStatus)
                } catch (e: Exception) {
                    Log.d(TAG, "handleOtaReportStatus 异常: ${e.message}")
                }

                // 状态收敛：正常(0)/继续升级(254) 时继续发送；其他状态不继续
                if (reportStatus == 0 || reportStatus == 254) {
                    // Only statuses 0 and 254 resume sending, with allowUpgrade 1 and zero address
                    // and length; every other status, 255 included, makes no continueUpgrade call.
                    try {
                        // allowUpgrade=1：表示继续 OTA 写包流程
                        callback?.continueUpgrade(1, 0, 0)
                    } catch (e: Exception) {
                        Log.d(TAG, "OTA 续发异常: ${e.message}")
                    }
                }

                // 通知设备状态更新（也带上当前 OTA 进度，便于上层更新 UI）
                val progress: Double = try {
                    (callback?.getOtaProgress() ?: 0.0).coerceIn(0.0, 100.0)
                } catch (_: Exception) {
                    // An exception from getOtaProgress gives 0.0, and a missing callback also
                    // gives 0.0 through the elvis operator.
                    0.0
                }

                // Unlike notifyOtaStatus, this map has no "source" key, which marks the status as
                // coming from the device.
                val otaStateInfo: MutableMap<String, Any> = mutableMapOf(
                    "success" to true,
                    "command" to cmd,
                    "rawData" to bodyData,
                    "status" to reportStatus
                )

                // 正常/继续时带进度；255 完成时强制 100%
                if (reportStatus == 0 || reportStatus == 254) {
                    // E.g. status 254 with host progress 37.5 sends 37.5, status 255 always sends
                    // 100.0, and codes such as 11 or 250 send no otaProgress key.
                    otaStateInfo["otaProgress"] = progress
                } else if (reportStatus == 255) {
                    otaStateInfo["otaProgress"] = 100.0
                }

                callback?.notifyDeviceInfoReceived(cmd, otaStateInfo)
                return
            }
        }

        // Every command without a branch above gets this generic report first, 0x27 and 0x28
        // included; for those two, a sub-command below may send a second report.
        val deviceInfo: MutableMap<String, Any> = mutableMapOf(
            "success" to true,
            "command" to cmd,
            "rawData" to bodyData
        )
        callback?.notifyDeviceInfoReceived(cmd, deviceInfo)
        // 只有 0x27/0x28 按 payload[0] 继续解析子命令
        if (cmd != 0x27 && cmd != 0x28) {
            return
        }
        // bodyData[0] is the sub-command byte; the empty-payload check guarantees it exists.
        Log.d(TAG, "payload[0]=0x${String.format("%02X", bodyData[0].toInt() and 0xFF)}")
        when (bodyData[0].toInt() and 0xFF) {
            0x93 -> { // 二级芯片MAC地址上报（被动命令）
                // bodyData[0] = 0x93，MAC地址数据从 bodyData[2] 开始：
                //   - 前 6 字节 = 第一个MAC地址
                //   - 后 6 字节 = 第二个MAC地址
                val macPayload = bodyData.sliceArray(2 until bodyData.size)
                
                Log.d(TAG, "收到从设备上报的二级芯片MAC地址数据: payload[0]=0x${String.format("%02X", bodyData[0].toInt() and 0xFF)}, ${
                    macPayload.joinToString(", ") {
                        "0x${String.format("%02X", it.toInt() and 0xFF)}"
                    }
                }")
                
                // 只处理完整的MAC地址数据（12字节）
                if (macPayload.size >= 12) {
                    // Only the first 12 bytes are read and any extra bytes are ignored, e.g. 01 02
                    // 03 04 05 06 becomes "01:02:03:04:05:06". The first address is kept in
                    // mac1Address; the second goes only to the callback.
                    val macData = macPayload.copyOf()
                    
                    // 解析第一个MAC地址
                    mac1Address = macData.sliceArray(0..5).joinToString(":") {
                        String.format("%02X", it.toInt() and 0xFF)
                    }

                    // 解析第二个MAC地址
                    val mac2Address = macData.sliceArray(6..11).joinToString(":") {
                        String.format("%02X", it.toInt() and 0xFF)
                    }

                    Log.d(TAG, "收到MAC地址信息:")
                    Log.d(TAG, "第一个MAC地址: $mac1Address")
                    Log.d(TAG, "第二个MAC地址: $mac2Address")

                    // 把MAC地址通知给上层
                    callback?.notifySlaveChipStartup(mac1Address, mac2Address)
                } else {
                    // A short payload is only logged: no callback is made and mac1Address keeps
                    // its previous value.
                    Log.d(TAG, "MAC地址数据长度不足: 期望至少12字节，实际${macPayload.size}字节")
                }
            }
            0x99 -> {
                // 收到license数据：payload[0] 是命令字节，实际数据从 bodyData[2] 开始
                val rawLicenseBytes = bodyData.sliceArray(2 until bodyData.size)
                // Bytes after the first two are decoded as UTF-8; with 2 or fewer payload bytes
                // the slice is empty and so is the license string.
                val licenseString = try {
                    String(rawLicenseBytes, Charsets.UTF_8)
                } catch (e: Exception) {
                    ""
                }
                Log.d(TAG, "收到设备License: $licenseString")
                val licenseInfo: MutableMap<String, Any> = mutableMapOf(
                    "success" to true,
                    "command" to cmd,
                    "rawData" to bodyData,
                    "license" to licenseString
                )
                // The infoType is the sub-command byte 0x99, not cmd, so the host receives this as
                // a second report with a different key from the generic one.
                callback?.notifyDeviceInfoReceived(bodyData[0].toInt() and 0xFF, licenseInfo)
            }
            0x9F -> {
                // 扩展命令：收到设备被动扩展指令
                Log.d(TAG, "收到 0x9F 扩展上报: cmd=0x${cmd.toString(16)}, payload=${bodyData.joinToString(", ") { "0x${(it.toInt() and 0xFF).toString(16)}" }}")
                
                // 解析 payload 结构：
                // 长度 >= 4：[0x9F, x, sub, value]
                // 长度 == 3：[0x9F, sub, value]
                val subCommand = when {
                    // Sub-command and value sit at indexes 2 and 3 in payloads of 4 or more bytes
                    // and at 1 and 2 in 3-byte ones, e.g. [9F 00 05 01] gives sub 5, value 1, and
                    // [9F 01 00] gives sub 1, value 0.
                    bodyData.size >= 4 -> bodyData[2].toInt() and 0xFF // [0x9F, x, sub, ...]
                    bodyData.size >= 3 -> bodyData[1].toInt() and 0xFF // [0x9F, sub, ...]
                    else -> -1
                }
                // A payload shorter than 3 bytes yields sub -1 and value 1.
                val subValue = when {
                    bodyData.size >= 4 -> bodyData[3].toInt() and 0xFF
                    bodyData.size >= 3 -> bodyData[2].toInt() and 0xFF
                    else -> 1
                }

                when {
                    // isLiveRecord is tested first, so any sub-command it accepts never reaches
                    // the numbered branches below.
                    ABMateCommands.MeetingControl.isLiveRecord(subCommand) -> {
                        val statusDesc = when (subValue) {
                            0 -> "结束"
                            1 -> "开始"
                            2 -> "暂停"
                            3 -> "继续"
                            else -> "未知($subValue)"
                        }
                        Log.d(TAG, "0x9F/CONTROL_LIVE_RECORD 会议现场录音: $statusDesc (sub=0x${subCommand.toString(16)})")
                        // subValue is passed on unchanged; values outside 0–3 are only labelled
                        // unknown in the log.
                        callback?.notifyMeetingLiveRecordingRequested(subValue)
                    }
                    // A value of 1 turns translation on; any other value, not only 0, turns it
                    // off.
                    subCommand == 0x01 -> {
                        val on = subValue == 1
                        Log.d(TAG, if (on) "0x9F/CONTROL_CALL_TRANSLATION 进入通话翻译" else "0x9F/CONTROL_CALL_TRANSLATION 结束通话翻译")
                        callback?.notifyCallTranslationRequested(on)
                    }
                    // Sub-commands 0x02 and 0x04 are only logged and trigger no callback.
                    subCommand == 0x02 -> {
                        Log.d(TAG, if (subValue == 1) "0x9F/CONTROL_CALL_REC 开始通话录音" else "0x9F/CONTROL_CALL_REC 结束通话录音")
                    }
                    subCommand == 0x04 -> {
                        Log.d(TAG, if (subValue == 1) "0x9F/CONTROL_AUDIO_TRANSLATION 进入音视频翻译" else "0x9F/CONTROL_AUDIO_TRANSLATION 结束音视频翻译")
                    }
                    subCommand == 0x05 -> {
                        val on = subValue == 1
                        Log.d(TAG, if (on) "0x9F/CONTROL_AI AI 唤醒开始" else "0x9F/CONTROL_AI AI 唤醒结束")
                        // Same on/off rule as sub-command 0x01: only 1 means started.
                        callback?.notifyAiWakeRequested(on)
                    }
                    else -> {
                        Log.w(TAG, "0x9F 未知子指令: 0x${subCommand.toString(16)}")
                    }
                }
            }
            0x95 -> {
                Log.d(TAG, "收到唤醒")
                Log.d(TAG, "收到唤醒: cmd=0x${cmd.toString(16)}, payload=${bodyData.joinToString(", ") { "0x${(it.toInt() and 0xFF).toString(16)}" }}")
                // The signal byte sits at index 2; payloads of 2 bytes or fewer count as 0x01 and
                // start a wakeup.
                val signal = if (bodyData.size > 2) {
                    bodyData[2].toInt() and 0xFF
                } else {
                    0x01
                }

                // Exactly 0x01 starts a wakeup; every other value ends it.
                if (signal == 0x01) {
                    Log.d(TAG, "开始唤醒: 创建录音文件")
                    callback?.notifyWakeupSignalReceived()
                } else {
                    Log.d(TAG, "结束唤醒: ${bodyData.joinToString(" ") { "%02X".format(it) }}")
                    callback?.notifyWakeupEnded()
                }
            }
        }
    }

    /**
     * 清空命令队列
     */
    fun clearCommandQueue() {
        // Only the queue is emptied. isWaitingReply, a pending reply timeout and delayed retries
        // are left alone, so a pending timeout still frees the sender later.
        commandQueue.clear()
        Log.d(TAG, "命令队列已清空")
    }

    /**
     * 获取队列大小
     */
    fun getQueueSize(): Int = commandQueue.size

    /**
     * 重置发送器状态
     */
    fun reset() {
        // After this, the next sendLXCommand takes the direct path; currentFragInfo and
        // mac1Address are not reset.
        isWaitingReply = true
        replyCommandType = 0xFF
        // removeCallbacks matches only replyTimeoutRunnable. Retry lambdas posted with postDelayed
        // are separate objects, so they still run and find an empty queue.
        replyTimeoutHandler.removeCallbacks(replyTimeoutRunnable)
        clearCommandQueue()
        Log.d(TAG, "指令发送器已重置")
    }
    
    /**
     * 创建LX命令包
     * 格式：SEQ(1字节) + CMD(1字节) + DATA
     */
    private fun createLXCommandPacket(cmdType: Byte, cmdData: ByteArray): ByteArray {
        // 创建命令包
        val commandPacket = ByteArray(cmdData.size + 2)
        
        // The packet has two header bytes and no length or checksum, e.g. sequence 15, cmd 0xA1
        // and no data give [0F A1].
        commandPacket[0] = (currentFragInfo and 0x0F).toByte() // 序号（4位，范围0-15）
        commandPacket[1] = cmdType // 命令类型
        
        // 拷贝数据部分
        if (cmdData.isNotEmpty()) {
            // With empty data the copy is skipped and the packet stays 2 bytes long.
            System.arraycopy(cmdData, 0, commandPacket, 2, cmdData.size)
        }
        
        return commandPacket
    }
    
    /**
     * 记录命令详细信息
     */
    private fun logCommandDetails(cmdType: Byte, cmdData: ByteArray, packetWithCrc: ByteArray) {
        // Reads the packet's last byte as the checksum; an empty packet would throw here.
        val crc8 = packetWithCrc[packetWithCrc.size - 1]
        val cmdTypeHex = (cmdType.toInt() and 0xFF).toString(16)
        val cmdDataLen = cmdData.size
        val cmdDataHex = cmdData.joinToString(", ") { "0x${(it.toInt() and 0xFF).toString(16)}" }
        val crc8Hex = (crc8.toInt() and 0xFF).toString(16)
        Log.d(TAG, "发送命令: CMD=0x$cmdTypeHex, 长度=$cmdDataLen, 数据=$cmdDataHex, CRC=0x$crc8Hex")
    }
    
    /**
     * 处理下一个命令 - 队列处理
     * 发送前更新序号，避免发送旧序号
     */
    private fun processNextCommand() {
        // Runs from onCommandResponse, the reply timeout and the 50 ms retries; each call writes
        // at most one packet.
        if (commandQueue.isEmpty()) {
            return
        }
        // A normal command still awaits its reply; the reply or its timeout releases the queue.
        if (!isWaitingReply) {
            return
        }
        
        // Returns without posting a retry when the callback, the characteristic or GATT is
        // missing; the queue then moves only on a reply, a timeout or a retry already posted.
        val cb = callback ?: return
        // peek, not poll: the packet stays at the head until a write is accepted, so a failed
        // write retries the same packet.
        val writeCharacteristic = commandQueue.peek() ?: return

        // 发送前把队头包序号更新为当前序号
        val nextCmdType = if (writeCharacteristic.size > 1) writeCharacteristic[1].toInt() and 0xFF else -1
        // As in sendLXCommand's direct path, A1/A2 packets leave the sender free after writing.
        val directCmdQueue = nextCmdType == 0xA1 || nextCmdType == 0xA2
        val targetCharacteristic = resolveWriteCharacteristic(cb, nextCmdType) ?: run {
            Log.d(TAG, "处理下一个命令失败: 写入特征未找到")
            return
        }
        val gatt = cb.getBluetoothGatt() ?: run {
            Log.d(TAG, "处理下一个命令失败: GATT连接未找到")
            return
        }
        val nextCmdHex = nextCmdType.toString(16)
        val queuedBefore = commandQueue.size
        Log.i(TAG, "[BleCmd] 队列发送 cmd=0x$nextCmdHex remain=$queuedBefore")
        
        // 更新序号（frag 在单包中范围 0~15）
        writeCharacteristic[0] = (currentFragInfo and 0x0F).toByte()
        // The sequence byte was overwritten in place with the current counter, so a packet queued
        // at counter 3 goes out with 7 if four writes happened since.
        val packetHex = writeCharacteristic.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
        Log.i(TAG, "[BleCmd] 队列写出 packet=[$packetHex]")
        
        // 写入数据
        targetCharacteristic.setValue(writeCharacteristic)
        
        // Only an accepted write removes the packet and advances the sequence, e.g. from 15 it
        // wraps to 0.
        if (gatt.writeCharacteristic(targetCharacteristic)) {
            commandQueue.poll()
            currentFragInfo = (currentFragInfo + 1) and 0x0F
            
            // A normal packet holds the sender until its reply or timeout, while A1/A2 only
            // schedule the next packet 50 ms later.
            if (!directCmdQueue) {
                isWaitingReply = false
                startReplyTimeout()
            } else {
                replyTimeoutHandler.postDelayed({ processNextCommand() }, QUEUE_RETRY_DELAY_MS)
            }
            Log.i(TAG, "[BleCmd] 队列写出成功 remain=${commandQueue.size} waitingReply=$isWaitingReply")
        } else {
            Log.i(TAG, "[BleCmd] 队列写出失败(GATT busy?)，${QUEUE_RETRY_DELAY_MS}ms后重试")
            // A rejected write leaves the packet and the flag unchanged and tries the same packet
            // again after 50 ms, with no retry limit.
            replyTimeoutHandler.postDelayed({ processNextCommand() }, QUEUE_RETRY_DELAY_MS)
        }
    }

    /** 启动回包超时：发送成功后调用，2 倍间隔时间未收到回包则忽略并发下一包 */
    fun startReplyTimeout() {
        // Each call posts replyTimeoutRunnable once more; onCommandResponse and reset remove every
        // pending post of it.
        replyTimeoutHandler.postDelayed(replyTimeoutRunnable, REPLY_TIMEOUT_MS)
    }
    
    /**
     * 计算CRC8校验码 (MAXIM多项式0x31)
     */
    private fun calculateCrc8Maxim(data: ByteArray, length: Int): Byte {
        // Processes bytes most significant bit first with polynomial 0x31, start value 0 and no
        // final XOR. Only the first length bytes are read, so a length above data.size throws.
        // E.g. [0x01] shifts seven times to 0x80, then the eighth shift drops that bit and XORs in
        // 0x31, giving 0x31.
        var crc8 = 0x00
        
        for (i in 0 until length) {
            crc8 = crc8 xor (data[i].toInt() and 0xFF)
            
            for (bit in 0 until 8) {
                // The infix functions share one precedence and group left to right, so this is
                // ((crc8 shl 1) and 0xFF) xor 0x31, which keeps crc8 within 0..255.
                crc8 = if ((crc8 and 0x80) != 0) {
                    (crc8 shl 1) and 0xFF xor 0x31
                } else {
                    (crc8 shl 1) and 0xFF
                }
            }
        }
        
        return crc8.toByte()
    }
}
