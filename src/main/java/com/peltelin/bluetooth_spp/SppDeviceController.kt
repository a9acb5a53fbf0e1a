/*
 * Builds command frames for a Bluetooth SPP device, sends them through the injected
 * SppCommandSender, and drives a firmware upgrade by reading a local file in pieces. Every public
 * command method goes through sendLXCommand, which adds a three-byte header. While isOtaInProgress
 * is set, sendLXCommand rejects every command except 0xA0, 0xA1 and 0xA2. The audio methods also
 * start or stop Opus streams on SppService and set flags on DeviceToAstAudioIngress around their
 * sends. The upgrade runs in order: startOtaUpgrade records the file and sends 0xA0, then
 * continueUpgrade, called with the device's offset and length, reads the next package from the
 * stored offset, splits it into frames and updates progress, and stopOtaUpgrade clears that shared
 * state.
 */
package com.peltelin.bluetooth_spp

import android.content.Context
import android.util.Log
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.zip.CRC32

/**
 * SPP 设备控制器
 * 封装各种设备控制命令的发送逻辑
 */
class SppDeviceController(
    private val context: Context,
    private val commandSender: SppCommandSender
) {
    private val TAG = "SppDeviceController"
    
    // OTA 升级状态跟踪
    var isOtaInProgress = false
    /**
     * Set while continueUpgrade is sending a new package and cleared after its frames are handed
     * to sendLXCommand; a second new-package request arriving meanwhile is dropped, while resend
     * requests (negative offset) still pass.
     */
    private var isSendingOtaPackage = false
    /**
     * Set only by startOtaUpgrade and cleared by stopOtaUpgrade; continueUpgrade returns at once
     * while it is false, so upgrade replies before an 0xA0 request are ignored.
     */
    private var otaRequested = false

    /**
     * 获取最大数据包长度（命令ID: 0x27, 信息编号: 0xFF）
     */
    fun getMaxPacketLength(): Boolean {
        Log.d(TAG, "SPP: 获取最大数据包长度...")
        // Every 0x27 query here sends length 0 with an empty value, so the frame is 01 00 02
        // followed by the info byte and 00; for this one it is 01 00 02 FF 00.
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0xFF.toByte(), 0)
    }

    /**
     * 获取设备功能信息（命令ID: 0x27, 信息编号: 0xFE）
     */
    fun getDeviceFunctionInfo(): Boolean {
        Log.d(TAG, "SPP: 获取设备功能信息...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0xFE.toByte(), 0)
    }

    /**
     * 获取设备版本信息（命令ID: 0x27, 信息编号: 0x02）
     */
    fun getDeviceVersion(): Boolean {
        Log.d(TAG, "SPP: 获取设备版本信息...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x02.toByte(), 0)
    }

    /**
     * 获取电池信息（命令ID: 0x27, 信息编号: 0x01）
     */
    fun getBatteryInfo(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x01.toByte(), 0)
    }

    /**
     * 获取产品ID（命令ID: 0x27, 信息编号: 0x24）
     */
    fun getProductId(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x24.toByte(), 0)
    }

    /**
     * 获取颜色ID（命令ID: 0x27, 信息编号: 0x17）
     */
    fun getColorId(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x17.toByte(), 0)
    }

    /**
     * 获取佩戴状态（命令ID: 0x27, 信息编号: 0x23）
     */
    fun getHeadsetStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x23.toByte(), 0)
    }

    /**
     * 获取蓝牙名称（命令ID: 0x27, 信息编号: 0x03）
     */
    fun getBluetoothName(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x03.toByte(), 0)
    }

    /**
     * 获取 EQ 配置信息（命令ID: 0x27, 信息编号: 0x04）
     */
    fun getEqConfig(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x04.toByte(), 0)
    }

    /**
     * 获取按键设置（命令ID: 0x27, 信息编号: 0x05）
     */
    fun getKeyConfig(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x05.toByte(), 0)
    }

    /**
     * 获取音量信息（命令ID: 0x27, 信息编号: 0x06）
     */
    fun getVolumeInfo(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x06.toByte(), 0)
    }

    /**
     * 获取播放状态（命令ID: 0x27, 信息编号: 0x07）
     */
    fun getPlaybackStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x07.toByte(), 0)
    }

    /**
     * 获取工作模式（命令ID: 0x27, 信息编号: 0x08）
     */
    fun getWorkMode(): Boolean {
        Log.d(TAG, "SPP: 获取工作模式...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x08.toByte(), 0)
    }

    /**
     * 获取入耳检测状态（命令ID: 0x27, 信息编号: 0x09）
     */
    fun getEarDetectionStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x09.toByte(), 0)
    }

    /**
     * 获取提示音配置（命令ID: 0x27, 信息编号: 0x0A）
     */
    fun getPromptToneConfig(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x0A.toByte(), 0)
    }

    /**
     * 获取自动接听状态（命令ID: 0x27, 信息编号: 0x0B）
     */
    fun getAutoAnswerStatus(): Boolean {
        Log.d(TAG, "SPP: 获取自动接听状态...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x0B.toByte(), 0)
    }

    /**
     * 获取ANC模式（命令ID: 0x27, 信息编号: 0x0C）
     */
    fun getAncMode(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x0C.toByte(), 0)
    }

    /**
     * 获取双耳支持状态（命令ID: 0x27, 信息编号: 0x0D）
     */
    fun getTwsSupport(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x0D.toByte(), 0)
    }

    /**
     * 获取双耳连接状态（命令ID: 0x27, 信息编号: 0x0E）
     */
    fun getTwsStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x0E.toByte(), 0)
    }

    /**
     * 获取LED状态（命令ID: 0x27, 信息编号: 0x0F）
     */
    fun getLedStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x0F.toByte(), 0)
    }

    /**
     * 获取固件CRC校验（命令ID: 0x27, 信息编号: 0x10）
     */
    fun getFirmwareCrc(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x10.toByte(), 0)
    }

    /**
     * 获取降噪级别（命令ID: 0x27, 信息编号: 0x11）
     */
    fun getNoiseReductionLevel(): Boolean {
        Log.d(TAG, "SPP: 获取当前降噪等级...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x11.toByte(), 0)
    }

    /**
     * 获取通透级别（命令ID: 0x27, 信息编号: 0x12）
     */
    fun getTransparencyLevel(): Boolean {
        Log.d(TAG, "SPP: 获取当前通透等级...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x12.toByte(), 0)
    }

    /**
     * 获取降噪级别档位（命令ID: 0x27, 信息编号: 0x13）
     */
    fun getNoiseReductionLevels(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x13.toByte(), 0)
    }

    /**
     * 获取通透级别档位（命令ID: 0x27, 信息编号: 0x14）
     */
    fun getTransparencyLevels(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x14.toByte(), 0)
    }

    /**
     * 获取所有EQ参数（命令ID: 0x27, 信息编号: 0x15）
     */
    fun getAllEqParams(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x15.toByte(), 0)
    }

    /**
     * 获取当前连接耳机（命令ID: 0x27, 信息编号: 0x16）
     */
    fun getConnectedEar(): Boolean {
        Log.d(TAG, "SPP: 获取当前连接耳朵...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x16.toByte(), 0)
    }

    /**
     * 获取3D音效状态（命令ID: 0x27, 信息编号: 0x18）
     */
    fun getSound3D(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x18.toByte(), 0)
    }

    /**
     * 获取双连接状态（命令ID: 0x27, 信息编号: 0x19）
     */
    fun getDualConnectionStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x19.toByte(), 0)
    }

    /**
     * 获取已连接手机列表（命令ID: 0x27, 信息编号: 0x1A）
     */
    fun getConnectedPhones(): Boolean {
        Log.d(TAG, "SPP: 获取已连接手机列表/数量...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x1A.toByte(), 0)
    }

    /**
     * 获取语音识别状态（命令ID: 0x27, 信息编号: 0x1C）
     */
    fun getVoiceRecognitionStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x1C.toByte(), 0)
    }

    /**
     * 获取ANC渐变参数（命令ID: 0x27, 信息编号: 0x1D）
     */
    fun getAncFadeParams(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x1D.toByte(), 0)
    }

    /**
     * 获取动态低频开关状态（命令ID: 0x27, 信息编号: 0x1E）
     */
    fun getDynamicBassSwitch(): Boolean {
        Log.d(TAG, "SPP: 获取动态低频开关状态...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x1E.toByte(), 0)
    }

    /**
     * 获取动态低频等级（命令ID: 0x27, 信息编号: 0x1F）
     */
    fun getDynamicBassLevel(): Boolean {
        Log.d(TAG, "SPP: 获取动态低频等级...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x1F.toByte(), 0)
    }

    /**
     * 获取动态低频范围（命令ID: 0x27, 信息编号: 0x20）
     */
    fun getDynamicBassRange(): Boolean {
        Log.d(TAG, "SPP: 获取动态低频范围...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x20.toByte(), 0)
    }

    /**
     * 获取佩戴状态（命令ID: 0x27, 信息编号: 0x25）
     */
    fun getWearingStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x25.toByte(), 0)
    }

    /**
     * 打开通话翻译（命令ID: 0x91）
     */
    fun openCallTranslation(): Boolean {
        Log.d("openCallTranslation", "SPP: 打开通话翻译...")
        // The Opus decoder and encoder are started before the 0x91 command is sent, and neither is
        // stopped here if the send fails; closeCodec stops them.
        SppService.startOpusStreamDecoding(
            false,
            2,
            16000,
            80
        )
        SppService.startOpusEncodeStream(
            false,
            2,
            16000,
            16000,
            20
        )
        val ok = sendLXCommand(0x91.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf(0x01))
        // Translation mode on SppService is switched on only when sendLXCommand returned true,
        // which it does not while an upgrade is running.
        if (ok) {
            SppService.setCallTranslationMode(true)
        }
        return ok
    }

    /**
     * 打开通话录音（命令ID: 0x91）
     */
    fun openCallRecording(): Boolean {
        Log.d(TAG, "SPP: 打开通话录音...")
        // Unlike openCallTranslation, only the decoder is started and translation mode is cleared
        // first, so no encoder stream is started for recording.
        SppService.setCallTranslationMode(false)
        SppService.startOpusStreamDecoding(
            false,
            2,
            16000,
            80
        )
        // Sends a separate 0x97 frame with status 3 ahead of the 0x91 open frame; its result is
        // discarded, so only the 0x91 send decides the return value.
        toggleTranslationStatus(0x03)
        return sendLXCommand(0x91.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf(0x01))
    }

    /**
     * 打开现场录音（命令ID: 0x95）
     * 在下发命令之前先启动单声道解码。
     */
    fun openLiveRecording(): Boolean {
        Log.d(TAG, "SPP: 打开现场录音...")
        // The meeting-wake suppression and the live pause reset happen before decoding starts, so
        // a recording opened after pauseLiveRecording starts with the pause flag cleared.
        DeviceToAstAudioIngress.suppressMeetingWakeHeadless()
        DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
        SppService.setCallTranslationMode(false)
        val decodingSuccess = SppService.startOpusStreamDecoding(
            false,
            1,
            16000,
            40
        )
        // A failed decoder start is only logged; the 0x95 frame is still sent, and the method then
        // returns false even if the device command was accepted.
        if (!decodingSuccess) {
            android.util.Log.e(TAG, "")
        }
        val success = sendLXCommand(0x95.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf(0x01))
        return decodingSuccess && success
    }

    /**
     * 现场录音暂停
     */
    fun pauseLiveRecording(): Boolean {
        Log.d(TAG, "")
        // The local pause flag is set before the 0x02 frame is sent and is not rolled back if the
        // send fails; resumeLiveRecording mirrors this with 0x03 and the flag cleared.
        DeviceToAstAudioIngress.setMeetingLiveOpusPaused(true)
        return sendLXCommand(0x95.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf(0x02))
    }

    /**
     * 现场录音恢复
     */
    fun resumeLiveRecording(): Boolean {
        Log.d(TAG, "")
        DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
        return sendLXCommand(0x95.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf(0x03))
    }

    /**
     * 停止编解码器并关闭设备录音：
     * - 0x91 (通话翻译开关)
     * - 0x95 (现场录音开关)
     * - 0x96 (音视频录音开关)
     * BLE 唤醒会议录音进行中时只关闭 0x91，不停止编解码。
     */
    fun closeCodec(): Boolean {
        Log.d(TAG, "")
        DeviceToAstAudioIngress.suppressMeetingWakeHeadless()
        // While a wake-triggered meeting recording is active, only the 0x91 off frame is sent and
        // both Opus streams keep running for that recording.
        if (DeviceToAstAudioIngress.isMeetingWakeRecordingActive()) {
            android.util.Log.d(TAG, "SPP: BLE wake meeting 录音进行中，跳过 stopOpus/MIC/AV OFF")
            SppService.setCallTranslationMode(false)
            sendLXCommand(0x91.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf(0x00))
            return true
        }
        // Streams are stopped before the off frames are sent, and the method returns true whatever
        // each sendLXCommand returns, including when an upgrade blocks them.
        SppService.stopOpusStreamDecoding()
        SppService.stopOpusEncodeStream()
        SppService.setCallTranslationMode(false)
        sendLXCommand(0x91.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf(0x00))
        sendLXCommand(0x95.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf(0x00))
        sendLXCommand(0x96.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf(0x00))
        return true
    }

    /**
     * 翻译状态切换（Cmd 0x97）。
     */
    fun toggleTranslationStatus(status: Int): Boolean {
        // The Int form of setCallTranslationMode receives the low four bits while the device
        // receives the low eight bits; for status 0x13 the mode is 3 and the byte sent is 0x13.
        SppService.setCallTranslationMode(status and 0xF)
        return sendLXCommand(
            0x97.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            -1,
            byteArrayOf((status and 0xFF).toByte())
        )
    }

    /**
     * 获取翻译模式状态。
     */
    fun getTranslationMode(): Boolean {
        Log.d(TAG, "")
        // Reuses the 0x27 query command with 0x97 as the info byte, the same number as the command
        // used by toggleTranslationStatus.
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x97.toByte(), 0)
    }

    /**
     * 获取设备 license（命令ID: 0x27, 信息编号: 0x99）。
     */
    fun getLicense(): Boolean {
        Log.d(TAG, "SPP: 获取license...")
        return sendLXCommand(0x27.toByte(), 0x00.toByte(), 0x99.toByte(), 0)
    }

    /**
     * Cmd 0x9E -> 子命令 0xE1：获取本地录音文件列表。
     */
    fun getStorageFileList(): Boolean {
        Log.d(TAG, "SPP: 获取本地录音文件列表...")
        return sendLXCommand(0x9E.toByte(), 0x00.toByte(), 0xE1.toByte(), 0)
    }

    /** 去掉首尾空白与最后一个扩展名，得到设备文件名 stem。 */
    private fun storageFileStem(fileName: String): String {
        // Whitespace is trimmed before the dot search, and a dot at index 0 is not treated as an
        // extension: "rec.a.opus" gives "rec.a", ".cfg" stays ".cfg", and a name with no dot comes
        // back trimmed.
        val trimmed = fileName.trim()
        val lastDot = trimmed.lastIndexOf('.')
        return if (lastDot > 0) trimmed.substring(0, lastDot) else trimmed
    }

    /**
     * Cmd 0x9E -> 0xE2：获取本地文件详情。
     */
    fun getStorageFile(fileName: String): Boolean {
        val deviceStem = storageFileStem(fileName)
        Log.d(TAG, "SPP: 获取本地录音文件: $deviceStem (raw=$fileName)")
        val payload = deviceStem.toByteArray(Charsets.UTF_8)
        // Uses the length form, so for the stem "rec01" the frame is 01 00 07 E2 05 followed by
        // the five UTF-8 bytes; delete and size requests below build the same layout with 0xE3 and
        // 0xE5.
        return sendLXCommand(0x9E.toByte(), 0x00.toByte(), 0xE2.toByte(), payload.size, payload)
    }

    /**
     * Cmd 0x9E -> 0xE3：删除指定本地文件。
     */
    fun deleteStorageFile(fileName: String): Boolean {
        val deviceStem = storageFileStem(fileName)
        Log.d(TAG, "SPP: 删除本地录音文件: $deviceStem (raw=$fileName)")
        val payload = deviceStem.toByteArray(Charsets.UTF_8)
        return sendLXCommand((0x9E).toByte(), 0x00.toByte(), (0xE3).toByte(), payload.size, payload)
    }

    /**
     * Cmd 0x9E -> 0xE4：删除本地系统所有文件。
     */
    fun deleteAllStorageFiles(): Boolean {
        Log.d(TAG, "SPP: 删除全部本地录音文件...")
        // No name is sent here: the frame is 01 00 02 E4 00.
        return sendLXCommand(0x9E.toByte(), 0x00.toByte(), 0xE4.toByte(), 0)
    }

    /**
     * Cmd 0x9E -> 0xE5：获取本地文件大小。
     */
    fun getStorageFileSize(fileName: String): Boolean {
        val deviceStem = storageFileStem(fileName)
        Log.d(TAG, "SPP: 获取本地录音文件大小: $deviceStem (raw=$fileName)")
        val payload = deviceStem.toByteArray(Charsets.UTF_8)
        return sendLXCommand((0x9E).toByte(), 0x00.toByte(), (0xE5).toByte(), payload.size, payload)
    }

    /** Cmd 0x96：开始音视频录音 */
    fun openAudioVideoRecording(): Boolean {
        Log.d(TAG, "SPP: 打开音视频录音...")
        SppService.setCallTranslationMode(false)
        // Starts the decoder with the same arguments as openLiveRecording, but ignores whether
        // decoding started and changes no meeting flags.
        SppService.startOpusStreamDecoding(
            false,
            1,
            16000,
            40
        )
        return sendLXCommand(0x96.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf(0x01))
    }

    /**
     * 关闭副机（命令ID: 0x94）
     */
    fun closeSecondaryDevice(): Boolean {
        Log.d(TAG, "关闭原先的副机...")
        return sendLXCommand(0x94.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf(0x01))
    }

    /**
     * 设置均衡器参数（命令ID: 0x20）
     * @param mode EQ模式
     * @param values EQ参数值列表（范围 0-10）
     */
    fun setEqualizerValue(mode: Int, values: List<Int>): Boolean {
        val paramCount = values.size
        // Payload is count, mode, then one byte per value clamped to 0..10; mode 2 with values
        // [-3, 5, 12] gives 03 02 00 05 0A, sent without the length field as 01 00 05 03 02 00 05
        // 0A.
        val payload = ByteArray(paramCount + 2)
        payload[0] = (paramCount and 0xFF).toByte()
        payload[1] = (mode and 0xFF).toByte()
        for (i in values.indices) {
            val v = values[i].let { if (it < 0) 0 else if (it > 10) 10 else it }
            payload[2 + i] = (v and 0xFF).toByte()
        }
        return sendLXCommand(0x20.toByte(), 0x00.toByte(), 0x00.toByte(), -1, payload)
    }

    /**
     * 设置设备蓝牙名称（命令ID: 0x2D），payload 为 UTF-8。
     */
    fun setBluetoothName(name: String): Boolean {
        // The name bytes follow the three-byte header directly, and the header's length byte keeps
        // only the low eight bits of the byte count.
        val payload = name.toByteArray(Charsets.UTF_8)
        return sendLXCommand(0x2D.toByte(), 0x00.toByte(), 0x00.toByte(), -1, payload)
    }

    /**
     * 设置耳机工作模式（命令ID: 0x25）
     */
    fun setWorkMode(mode: Int): Boolean {
        // Only the low byte of mode is sent; setWorkMode(3) yields the frame 01 00 01 03, and the
        // ANC and noise-reduction setters below follow the same layout.
        return sendLXCommand(0x25.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf((mode and 0xFF).toByte()))
    }

    /**
     * 设置LED开关（命令ID: 0x2E）
     */
    fun setLedEnabled(@Suppress("UNUSED_PARAMETER") enabled: Boolean): Boolean {
        return sendLXCommand(0x2E.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf())
    }

    /**
     * 设置LDAC开关（命令ID: 0x87）
     */
    fun setLdacEnabled(enabled: Boolean): Boolean {
        return sendLXCommand(0x87.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf())
    }

    /**
     * 设置ANC模式（命令ID: 0x2C）
     */
    fun setAncMode(mode: Int): Boolean {
        return sendLXCommand(0x2C.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf((mode and 0xFF).toByte()))
    }

    /**
     * 设置找回耳机开关（命令ID: 0x2A）
     */
    fun setFindEarphonesEnabled(enabled: Boolean): Boolean {
        return sendLXCommand(0x2A.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf())
    }

    /**
     * 设置降噪级别（命令ID: 0x30）
     */
    fun setNoiseReductionLevel(level: Int): Boolean {
        return sendLXCommand(0x30.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf((level and 0xFF).toByte()))
    }

    /**
     * 设置自动关机时间（命令ID: 0x23）
     */
    fun setAutoShutdown(minutes: Int): Boolean {
        // Minutes are cut to the low byte, so 300 (0x12C) is sent as 0x2C, which is 44.
        return sendLXCommand(0x23.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf((minutes and 0xFF).toByte()))
    }

    /**
     * 设置按键设置（命令ID: 0x22）
     */
    fun setKeySetting(type: Int, function: Int): Boolean {
        // Uses the length form with length 1, producing 01 00 03 <type> 01 <function>; a payload
        // whose size differed from 1 would be rejected by sendLXCommand.
        return sendLXCommand(
            0x22.toByte(),
            0x00.toByte(),
            (type and 0xFF).toByte(),  // 使用 InfoType 字段传递类型（如 0x00, 0x01, 0x02...）
            1,  // length = 1，因为 payload 只有 1 个字节
            byteArrayOf((function and 0xFF).toByte())
        )
    }

    /**
     * 恢复出厂设置（命令ID: 0x24）
     */
    fun factoryReset(): Boolean {
        // An empty payload without the length field gives the frame 01 00 00.
        return sendLXCommand(0x24.toByte(), 0x00.toByte(), 0x00.toByte(), -1, byteArrayOf())
    }

    /**
     * 发送 LX 命令（统一入口）：
     * - 前缀 L 帧
     * - length>=0 时拼接 infoType + length + payload
     * - length<0 时只拼接 payload
     */
    fun sendLXCommand(
        cmd: Byte,
        fragInfo: Byte,
        infoType: Byte = 0xFF.toByte(),
        length: Int = -1,
        Value: ByteArray = byteArrayOf()
    ): Boolean {
        // OTA 期间仅允许 OTA 相关命令（0xA0, 0xA1, 0xA2）通过，其他命令被阻止
        val isOtaCommand = (cmd == 0xA0.toByte() || cmd == 0xA1.toByte() || cmd == 0xA2.toByte())
        // This check runs before any validation, so during an upgrade every non-OTA call in this
        // class, including the off frames in closeCodec, returns false without reaching
        // commandSender.
        if (isOtaInProgress && !isOtaCommand) {
            Log.d(TAG, "${cmd.toInt().and(0xFF).toString(16)}$isOtaInProgress")
            return false  // 返回 false 表示被阻止
        }
        
        Log.d(TAG, "")
        
        // Only a positive length is checked against the value size; length 0 passes with any
        // value, and the length byte written is then 0.
        if (length > 0 && Value.size != length) {
            Log.d(TAG, "SPP sendLXCommand: length 与 Value 长度不一致")
            return false
        }
        // The frame-length byte counts what follows it: with the length field it is 2 plus the
        // value size (info byte, length byte, value), without it just the value size; toByte keeps
        // only the low eight bits in both cases.
        val data = if (length > -1) {
            val len = 2 + Value.size
            Log.d(TAG, "SPP sendLXCommand 带length,len=$len")
            byteArrayOf(0x01, fragInfo, len.toByte(), infoType, length.toByte()) + Value
        } else {
            val len = Value.size
            byteArrayOf(0x01, fragInfo, len.toByte()) + Value
        }
        // The command byte is passed to SppCommandSender separately from the frame; this class
        // does not place it in the frame.
        return commandSender.sendLXCommand(cmd, data)
    }

    /**
     * 开始 OTA 升级（0xA0）：下发版本号 + CRC32 + 文件大小。
     */
    fun startOtaUpgrade(filePath: String, version: String): Boolean {
        Log.d(TAG, "发起 OTA 升级请求...")
        return try {
            // Clears isSendingOtaPackage so that the first continueUpgrade after this request is
            // not dropped as a package still in flight.
            this.filePath = filePath
            otaRequested = true
            isSendingOtaPackage = false

            val firmwareFile = File(filePath)
            if (!firmwareFile.exists() || !firmwareFile.isFile) {
                Log.d(TAG, "OTA 文件不存在或无效: $filePath")
                return false
            }

            // The CRC covers the whole file, fileSize keeps the Int conversion of its length, and
            // progress restarts at 0 for the new run.
            val hash = computeCrc32(firmwareFile)
            fileSize = firmwareFile.length().toInt()
            lastOtaProgress = 0.0

            val versionBytes = parseVersionBytes(version)
            // Payload is 12 bytes: four version bytes, the CRC32 low byte first, then the file
            // size low byte first; isOtaInProgress is not set here, because continueUpgrade sets
            // it when a non-zero status arrives.
            val payload = versionBytes + intToLittleEndianBytes(hash) + intToLittleEndianBytes(fileSize)
            Log.d(TAG, "$version, hash=0x${hash.toUInt().toString(16)}, size=$fileSize")
            sendLXCommand(0xA0.toByte(), 0x00.toByte(), 0x00.toByte(), -1, payload)
        } catch (e: Exception) {
            // Any exception, such as a read failure during the CRC pass, is logged and reported as
            // false.
            Log.d(TAG, "${e.message}", e)
            false
        }
    }

    /**
     * 停止 OTA 升级，重置升级状态
     */
    fun stopOtaUpgrade(): Boolean {
        // Clears every field continueUpgrade relies on, so later continueUpgrade calls are ignored
        // until startOtaUpgrade runs again; filePath is left as it was.
        isOtaInProgress = false
        otaRequested = false
        isSendingOtaPackage = false
        upgradeStatus = 0
        currentFragInfo = 0
        blockLength = 0
        lastOtaProgress = 0.0
        fileSize = 0
        Log.d(TAG, "")
        return true
    }

    /**
     * 继续升级（0xA1/0xA2），读取一个 OTA 包并拆成多个 L 包发送。
     *
     * 参数含义：
     * - [upgradeStatus]：为 0 时停止 OTA
     * - [currentFragInfo]：设备回复的"下一包起始偏移"，<0 表示仅重发当前包
     * - [blockLength]：设备回复的包长度（上限 512）
     */
    fun continueUpgrade(upgradeStatus: Int, currentFragInfo: Int = 0, blockLength: Int = 0) {
        // 仅当已发起 0xA0 升级请求后，才处理 continueUpgrade
        if (!otaRequested) {
            Log.d(TAG, "忽略 continueUpgrade：当前未发起 OTA 请求（仅进入页面/查询信息阶段）")
            return
        }

        // 如果正在发送包且 currentFragInfo >= 0 且不是重发，则忽略
        if (isSendingOtaPackage && currentFragInfo >= 0) {
            Log.d(TAG, "continueUpgrade 忽略：上一包仍在发送中")
            return
        }

        // 标记开始发送包（currentFragInfo >= 0 表示发送新包，< 0 表示重发）
        if (currentFragInfo >= 0) {
            // Only a new-package request sets the busy flag; a resend leaves it unchanged.
            isSendingOtaPackage = true
        }

        // Status is stored before anything else so the zero check below can end the upgrade even
        // when no offset or length is given.
        this.upgradeStatus = upgradeStatus  // 先更新状态，以便判断 isOtaInProgress
        // A zero blockLength keeps the stored offset and length, so the passed offset is then not
        // used for new packages; resends take their start from lastPackageStart instead.
        if (blockLength != 0) {
            this.currentFragInfo = currentFragInfo
            this.blockLength = blockLength
        }

        // Status 0 ends the run by clearing isOtaInProgress; any other value marks the upgrade
        // active, which from then on blocks non-OTA commands in sendLXCommand.
        if (upgradeStatus == 0) {
            Log.d(TAG, "")
            isOtaInProgress = false
            return
        } else {
            isOtaInProgress = true
        }

        val firmwareFile = File(filePath)
        if (!firmwareFile.exists() || !firmwareFile.isFile) {
            Log.d(TAG, "继续升级失败：文件无效 $filePath")
            isOtaInProgress = false  // 文件无效时停止OTA
            return
        }

        // currentFragInfo<0 时重发上一包：从 lastPackageStart 开始；包长不超过 512 与剩余长度
        if (fileSize <= 0) {
            // The size is reloaded from the file only when it is unknown or was reset to 0.
            fileSize = firmwareFile.length().toInt()
        }
        // A resend starts at the last package's start, and a new package starts at the stored
        // offset; an offset that is negative or at or past the end stops the upgrade.
        val startAddress = if (currentFragInfo < 0) lastPackageStart else this.currentFragInfo
        if (startAddress < 0 || startAddress >= fileSize) {
            Log.d(TAG, "$startAddress size=$fileSize")
            isOtaInProgress = false  // 起始地址非法时停止OTA
            return
        }

        val remaining = fileSize - startAddress
        val desiredLen = if (this.blockLength <= 0) 512 else this.blockLength
        // The package is capped at 512 bytes, at the device's requested length (512 when none) and
        // at what remains; with a 1000-byte file, offset 768 and length 512, it is 232 bytes.
        val packageLength = minOf(512, desiredLen, remaining)

        // 按需打开文件读取当前包，用完即关闭
        val data: ByteArray = RandomAccessFile(firmwareFile, "r").use { raf ->
            raf.seek(startAddress.toLong())
            val buffer = ByteArray(packageLength)
            val read = raf.read(buffer, 0, packageLength)
            // A short read keeps only the bytes read; a read returning nothing or end of file
            // gives an empty array, which stops the upgrade below.
            if (read <= 0) ByteArray(0) else buffer.copyOf(read)
        }

        Log.d(TAG, "继续升级，包起始地址=$startAddress${data.size}，文件总大小=$fileSize")

        if (data.isEmpty()) {
            Log.d(TAG, "$startAddress packageLength=$packageLength")
            isOtaInProgress = false  // 读取数据失败时停止OTA
            return
        }

        // Recorded only after a successful read, so a later resend repeats exactly this start.
        this.lastPackageStart = startAddress
        this.lastPackageLength = data.size

        // 首包另带 8 字节头（偏移 + 长度），数据最多 242 字节；后续分片最多 250 字节
        val firstPackLen = minOf(242, data.size)
        // The first piece holds at most 242 bytes so that, with the 8-byte header, its payload is
        // also at most 250 bytes like the later pieces; a 512-byte package splits into 242, 250
        // and 20.
        val offsets = mutableListOf<ByteArray>()
        if (firstPackLen > 0) offsets.add(data.copyOfRange(0, firstPackLen))
        var packOffset = firstPackLen
        while (packOffset < data.size) {
            val packLen = minOf(250, data.size - packOffset)
            offsets.add(data.copyOfRange(packOffset, packOffset + packLen))
            packOffset += packLen
        }
        if (offsets.isEmpty()) {
            Log.d(TAG, "继续升级失败：拆分后的分片为空 data.size=${data.size}")
            isOtaInProgress = false  // 拆分失败时停止OTA
            return
        }
        
        val pieces = offsets.size

        // 首包用 0xA1，后续用 0xA2
        // 首包头：起始偏移与包长度，均为小端序
        val header = intToLittleEndianBytes(startAddress) + intToLittleEndianBytes(data.size)
        // The 0xA1 frame carries the header and then the first piece, and the remaining pieces
        // follow as 0xA2 frames; the results of these sends are not checked.
        sendLXCommand(0xA1.toByte(), 0x00.toByte(), 0x00.toByte(), -1, header + offsets[0])

        for (i in 1 until pieces) {
            sendLXCommand(0xA2.toByte(), 0x00.toByte(), 0x00.toByte(), -1, offsets[i])
        }
        
        // 发送新包后，更新 currentFragInfo 为下一包的起始地址并更新进度
        if (currentFragInfo >= 0) {
            // The next offset is this start plus the bytes read, and progress is that offset as a
            // percent of the file: 512 of 1000 gives 51.2.
            this.currentFragInfo = startAddress + data.size
            val totalSent = this.currentFragInfo
            val total = this.fileSize
            
            if (total > 0) {
                lastOtaProgress = (totalSent * 100.0 / total).coerceIn(0.0, 100.0)
                Log.d(TAG, "$lastOtaProgress%")
                
                // 通知进度更新（只在发送新包时通知，重发不通知）
                try {
                    // Progress is reported with status 0; an exception from the sender is
                    // swallowed so the busy flag below is still cleared.
                    commandSender.notifyOtaStatus(0, lastOtaProgress)
                } catch (e: Exception) {
                    // 忽略通知失败，不影响升级流程
                }
            }
            // 发送完成后，标记为不再发送包（允许接收响应）
            isSendingOtaPackage = false
            
            // 检查是否已发送完整个固件文件
            if (this.currentFragInfo >= total) {
                // When the offset reaches the file size, 100 is reported once more; the upgrade
                // flags stay set until a status 0 call or stopOtaUpgrade.
                Log.d(TAG, "OTA 文件已全部发送完成: total=$total")
                try {
                    commandSender.notifyOtaStatus(0, 100.0)
                } catch (e: Exception) {
                    // 忽略通知失败，不影响升级流程
                }
            }
        } else {
            // currentFragInfo < 0 表示重发当前包，不更新进度，保持 currentFragInfo 不变
            Log.d(TAG, "OTA 重发当前包完成，保持进度不变 currentFragInfo=${this.currentFragInfo}")
        }
    }

    private fun parseVersionBytes(version: String): ByteArray {
        // Non-numeric parts are dropped before counting, so "1.x.3" gives 01 03 00 00 and "1.2.3"
        // gives 01 02 03 00, only the first four of five parts are used, and each part keeps its
        // low byte.
        val parts = version.split('.').mapNotNull { it.trim().toIntOrNull() }
        return when {
            parts.size >= 4 -> byteArrayOf(
                (parts[0] and 0xFF).toByte(),
                (parts[1] and 0xFF).toByte(),
                (parts[2] and 0xFF).toByte(),
                (parts[3] and 0xFF).toByte()
            )
            parts.isNotEmpty() -> {
                val b0 = (parts.getOrElse(0) { 0 } and 0xFF).toByte()
                val b1 = (parts.getOrElse(1) { 0 } and 0xFF).toByte()
                val b2 = (parts.getOrElse(2) { 0 } and 0xFF).toByte()
                val b3 = (parts.getOrElse(3) { 0 } and 0xFF).toByte()
                byteArrayOf(b0, b1, b2, b3)
            }
            else -> intToLittleEndianBytes(version.toIntOrNull() ?: 0)
        }
    }

    // 保存升级路径，用于继续升级
    public var filePath: String = ""
    
    // 保存升级状态和进度信息
    public var upgradeStatus: Int = 0
    /**
     * Moved to start plus bytes sent after each new package, and set from a device reply only when
     * that reply's blockLength is non-zero.
     */
    var currentFragInfo: Int = 0  // 当前分片起始地址
    /**
     * When this is 0, continueUpgrade uses 512.
     */
    var blockLength: Int = 0  // 大块长度（包长度，最大值为512）
    
    // OTA 文件总大小（用于计算进度）
    var fileSize: Int = 0
    /**
     * Start offset of the last package read, used by continueUpgrade when a negative offset asks
     * for a resend.
     */
    private var lastPackageStart: Int = 0
    private var lastPackageLength: Int = 0
    /**
     * Percent of the file sent, updated only after new packages; startOtaUpgrade and
     * stopOtaUpgrade reset it to 0.
     */
    var lastOtaProgress: Double = 0.0

    /**
     * OTA 升级进度：0~100（发送进度）。
     */
    fun getOtaProgress(): Double {
        // A zero size, as after stopOtaUpgrade, yields 0.
        if (fileSize <= 0) return 0.0
        return lastOtaProgress.coerceIn(0.0, 100.0)
    }

    /**
     * 计算文件的 CRC32 值
     * 参数：
     * - file: 文件
     * 返回：
     * - CRC32 值（整数）
     */
    private fun computeCrc32(file: File): Int {
        val crc = CRC32()
        FileInputStream(file).use { fis ->
            val buffer = ByteArray(64 * 1024)
            // Reads in 64 KiB chunks so the file never has to fit in memory at once; a read of 0
            // or -1 ends the loop.
            while (true) {
                val n = fis.read(buffer)
                if (n <= 0) break
                crc.update(buffer, 0, n)
            }
        }
        // CRC32.value is an unsigned 32-bit value held in a Long; toInt keeps the same 32 bits,
        // which may show as a negative Int.
        return crc.value.toInt()
    }

    /**
     * 将整数转换为小端序字节数组（4字节）
     * 参数：
     * - value: 整数值
     * 返回：
     * - 4字节小端序字节数组（低位在前）
     */
    private fun intToLittleEndianBytes(value: Int): ByteArray {
        // 0x12345678 becomes 78 56 34 12, and negative values keep their two's-complement bytes.
        return byteArrayOf(
            (value and 0xFF).toByte(),
            ((value shr 8) and 0xFF).toByte(),
            ((value shr 16) and 0xFF).toByte(),
            ((value shr 24) and 0xFF).toByte()
        )
    }
}
