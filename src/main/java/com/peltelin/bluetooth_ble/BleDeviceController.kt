/*
 * Builds the framed control packets for a BLE headset and sends them through a BleCommandSender.
 * Each request method chooses a command code, an InfoType and a payload, then passes them to
 * sendLXCommand, which adds the header and blocks most commands while a firmware upgrade runs.
 * Firmware upgrade takes one of two paths. When bleService reports an OTA channel, the work goes
 * to a lazily created AbFotOtaEngine. Otherwise a legacy flow runs: startOtaUpgrade announces the
 * image with 0xA0, each continueUpgrade call sends one block as 0xA1 plus 0xA2 packets, and
 * handleOtaReportStatus either commits the block or resends it. The recording and translation
 * methods also start or stop Opus streams on bleService and set meeting flags in
 * DeviceToAstAudioIngress around the device command.
 */
package com.peltelin.bluetooth_ble

import android.content.Context
import android.util.Log
import com.peltelin.bluetooth_native_core.shared.BlePermissions
import com.peltelin.bluetooth_native_core.shared.ClassicAclDiag
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.zip.CRC32

/**
 * BLE设备控制器
 * 处理所有设备控制指令的构造和发送
 */
class BleDeviceController(
    private val context: Context,
    private val bleService: BleService,
    private val commandSender: BleCommandSender
) {
    private val TAG = "BleDeviceController"

    /**
     * Created on first access. sendLXCommand reads abFotEngine.isInProgress, so the first command
     * of any kind creates the engine. The engine writes raw packets through commandSender and
     * reports status as an Int together with progress. Its payload limit is the service's
     * available data size, floored at 20 bytes.
     */
    private val abFotEngine by lazy {
        AbFotOtaEngine(
            writeRaw = { packet -> commandSender.sendAbFotRaw(packet) },
            notifyStatus = { status, progress ->
                commandSender.notifyOtaStatus(status.toInt(), progress)
            },
            attPayloadLimit = { bleService.getAvailableDataSize().coerceAtLeast(20) }
        )
    }

    /** 存在 OTA 通道时走独立 AB FOT 通道 */
    fun usesAbFotChannel(): Boolean = bleService.hasOtaChannel()

    /** 是否有任意升级在进行（传统 OTA 或 AB FOT），用于屏蔽一般指令 */
    fun isAnyOtaInProgress(): Boolean = abFotEngine.isInProgress || isOtaInProgress

    /**
     * Notifications from the OTA channel, and below it the write-complete callbacks, are forwarded
     * to the engine unchanged. The legacy OTA fields are not touched here.
     */
    fun onAbFotNotification(data: ByteArray) {
        abFotEngine.onNotification(data)
    }

    fun onAbFotWriteComplete() {
        abFotEngine.onWriteComplete()
    }
    
    // OTA相关变量
    var upgradeStatus: Int = 0
    /**
     * Offset of the next file byte to send. Only continueUpgrade (when the device supplies block
     * parameters) and a confirmed block in handleOtaReportStatus move it, so a sent but
     * unconfirmed block does not advance it.
     */
    var currentFragInfo: Int = 0
    /**
     * Block size assigned by the device. sendOtaBlock reads at most this many bytes. With 0 the
     * read yields nothing, and the upgrade flag is cleared without sending.
     */
    var blockLength: Int = 0
    /**
     * Percent from 0 to 100, derived from confirmed or device-reported offsets over fileSize.
     */
    var lastOtaProgress: Double = 0.0
    
    // OTA相关变量
    var isOtaInProgress: Boolean = false
    /**
     * Image length in bytes, taken from File.length() and converted with toInt(). getOtaProgress
     * returns 0 while it is 0 or less.
     */
    var fileSize: Int = 0
    /**
     * Image path stored by startOtaUpgrade and reopened for every block. stopOtaUpgrade does not
     * clear it.
     */
    var filePath: String = ""

    // OTA重试相关变量
    private var hasDeviceAssignedBlockParams: Boolean = false
    /**
     * A pending block covers the file range from pendingBlockStart up to pendingCommitOffset. It
     * waits there until the device confirms it, and only then does currentFragInfo move to
     * pendingCommitOffset.
     */
    private var hasPendingBlock: Boolean = false
    private var pendingBlockStart: Int = 0
    private var pendingCommitOffset: Int = 0
    private var otaRetryCount: Int = 0
    /**
     * otaRetryCount is incremented before it is compared with this limit using >. The first three
     * errors on a block cause resends, and the fourth aborts the upgrade.
     */
    private val otaMaxRetryPerBlock: Int = 3

    // ========== 设备信息管理指令 ==========
    
    /**
     * 获取最大数据包长度
     */
    fun getMaxPacketLength(): Boolean {
        // Every read getter uses command 0x27 with FragInfo 0, its InfoType and length 0.
        // sendLXCommand turns that into [0x01, 0x00, 0x02, InfoType, 0x00]. The Boolean only
        // reports whether the packet was handed to the sender. It is false while an upgrade blocks
        // commands.
        Log.d(TAG, "获取最大数据包长度...")
        return sendLXCommand(0x27, 0x00, 0xFF.toByte(), 0, byteArrayOf())
    }

    /**
     * 获取设备功能信息
     */
    fun getDeviceFunctionInfo(): Boolean {
        Log.d(TAG, "获取设备功能信息...")
        return sendLXCommand(0x27, 0x00, 0xFE.toByte(), 0, byteArrayOf())
    }
    
    /**
     * 获取设备版本信息（InfoType=0x02）
     */
    fun getDeviceVersion(): Boolean {
        Log.d(TAG, "获取设备版本信息...")
        return sendLXCommand(0x27, 0x00, 0x02, 0, byteArrayOf())
    }

    /**
     * 读取产品型号
     */
    fun getProductId(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x24, 0, byteArrayOf())
    }

    fun getProductPid(): String {
        // Reads the PID stored by BleCompanionManager without contacting the device. A missing
        // value becomes an empty string.
        return BleCompanionManager.getInstance(context).getPairedPid().orEmpty()
    }

    /**
     * 读取耳机颜色
     */
    fun getColorId(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x17, 0, byteArrayOf())
    }

    /**
     * 读取电量信息
     */
    fun getBatteryInfo(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x01, 0, byteArrayOf())
    }
    
    /**
     * 获取耳机状态信息（InfoType=0x23）
     */
    fun getHeadsetStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x23, 0, byteArrayOf())
    }
    
    /**
     * 读取蓝牙名
     */
    fun getBluetoothName(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x03, 0, byteArrayOf())
    }
    
    /**
     * 读取当前EQ配置
     */
    fun getEqConfig(): Boolean {
        Log.d(TAG, "获取当前 EQ 配置...")
        return sendLXCommand(0x27, 0x00, 0x04, 0, byteArrayOf())
    }
    
    /**
     * 读取按键映射配置
     */
    fun getKeyConfig(): Boolean {
        Log.d(TAG, "获取当前按键映射配置...")
        return sendLXCommand(0x27, 0x00, 0x05, 0, byteArrayOf())
    }
    
    /**
     * 获取当前音量信息（InfoType=0x06）
     */
    fun getVolumeInfo(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x06, 0, byteArrayOf())
    }

    /**
     * 播放状态读取
     */
    fun getPlaybackStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x07, 0, byteArrayOf())
    }

    /**
     * 获取工作模式（InfoType=0x08）
     */
    fun getWorkMode(): Boolean {
        Log.d(TAG, "获取工作模式...")
        return sendLXCommand(0x27, 0x00, 0x08, 0, byteArrayOf())
    }

    /**
     * 读取入耳检测状态（InfoType=0x09）
     */
    fun getEarDetectionStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x09, 0, byteArrayOf())
    }

    /**
     * 读取提示音配置（InfoType=0x0A）
     */
    fun getPromptToneConfig(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x0A, 0, byteArrayOf())
    }

    /**
     * 获取自动接听状态（InfoType=0x0B）
     */
    fun getAutoAnswerStatus(): Boolean {
        Log.d(TAG, "获取自动接听状态...")
        return sendLXCommand(0x27, 0x00, 0x0B, 0, byteArrayOf())
    }

    /**
     * 读取当前降噪模式（InfoType=0x0C）
     */
    fun getAncMode(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x0C, 0, byteArrayOf())
    }

    /**
     * 获取是否支持TWS（True Wireless Stereo）（InfoType=0x0D）
     */
    fun getTwsSupport(): Boolean {
        Log.d(TAG, "获取是否支持 TWS...")
        return sendLXCommand(0x27, 0x00, 0x0D, 0, byteArrayOf())
    }

    /**
     * 读取TWS状态信息（InfoType=0x0E）
     */
    fun getTwsStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x0E, 0, byteArrayOf())
    }

    /**
     * 读取设备led灯状态（InfoType=0x0F）
     */
    fun getLedStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x0F, 0, byteArrayOf())
    }

    /**
     * 读取固件版本CRC值（InfoType=0x10）
     */
    fun getFirmwareCrc(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x10, 0, byteArrayOf())
    }

    /**
     * 获取当前降噪等级（InfoType=0x11）
     */
    fun getNoiseReductionLevel(): Boolean {
        Log.d(TAG, "获取当前降噪等级...")
        return sendLXCommand(0x27, 0x00, 0x11, 0, byteArrayOf())
    }

    /**
     * 获取当前通透等级（InfoType=0x12）
     */
    fun getTransparencyLevel(): Boolean {
        Log.d(TAG, "获取当前通透等级...")
        return sendLXCommand(0x27, 0x00, 0x12, 0, byteArrayOf())
    }

    /**
     * 获取降噪等级档位（InfoType=0x13）
     */
    fun getNoiseReductionLevels(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x13, 0, byteArrayOf())
    }

    /**
     * 获取通透等级档位（InfoType=0x14）
     */
    fun getTransparencyLevels(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x14, 0, byteArrayOf())
    }

    /**
     * 获取所有EQ参数（InfoType=0x15）
     */
    fun getAllEqParams(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x15, 0, byteArrayOf())
    }

    /**
     * 获取当前连接的耳机状态（InfoType=0x16）
     */
    fun getConnectedEar(): Boolean {
        Log.d(TAG, "获取当前连接的耳机...")
        return sendLXCommand(0x27, 0x00, 0x16, 0, byteArrayOf())
    }

    /**
     * 获取当前3D音效（InfoType=0x18）
     */
    fun getSound3D(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x18, 0, byteArrayOf())
    }

    /**
     * 获取当前双连接状态
     */
    fun getDualConnectionStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x19, 0, byteArrayOf())
    }

    /**
     * 获取已连接的手机列表/数量
     */
    fun getConnectedPhones(): Boolean {
        Log.d(TAG, "获取已连接的手机列表/数量...")
        return sendLXCommand(0x27, 0x00, 0x1A, 0, byteArrayOf())
    }

    /**
     * 获取当前语音识别状态
     */
    fun getVoiceRecognitionStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x1C, 0, byteArrayOf())
    }

    /**
     * 获取主动降噪通透渐变参数列表
     */
    fun getAncFadeParams(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x1D, 0, byteArrayOf())
    }

    /**
     * 获取当前动态低频开关状态（InfoType=0x1E）
     */
    fun getDynamicBassSwitch(): Boolean {
        Log.d(TAG, "获取动态低频开关状态...")
        return sendLXCommand(0x27, 0x00, 0x1E, 0, byteArrayOf())
    }

    /**
     * 获取当前动态低频等级（InfoType=0x1F）
     */
    fun getDynamicBassLevel(): Boolean {
        Log.d(TAG, "获取动态低频等级...")
        return sendLXCommand(0x27, 0x00, 0x1F, 0, byteArrayOf())
    }

    /**
     * 获取动态低频等级档位（InfoType=0x20）
     */
    fun getDynamicBassRange(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x20, 0, byteArrayOf())
    }

    /**
     * 获取佩戴状态（InfoType=0x25）
     */
    fun getWearingStatus(): Boolean {
        Log.d(TAG, "")
        return sendLXCommand(0x27, 0x00, 0x25, 0, byteArrayOf())
    }

    // ========== 翻译指令 ==========
    
    /**
     * 获取当前翻译状态（InfoType=0x97）
     */
    fun getTranslationMode(): Boolean {
        Log.d(TAG, "")
        // InfoType values above 0x7F are written as Int literals and need toByte(). For example,
        // 0x97 becomes a negative Byte with the same bit pattern.
        return sendLXCommand(0x27, 0x00, 0x97.toByte(), 0, byteArrayOf())
    }
    
    /**
     * 打开通话翻译(0x91)
     * @param channelMode 通话翻译通道模式（默认 0x03）
     */
    fun openCallTranslation(channelMode: Int = 0x3): Boolean {
        Log.d(TAG, "打开通话翻译...")
        ClassicAclDiag.mark("openCallTranslation", "channelMode=$channelMode")

        // The encode and decode streams are started before the 0x91 ON command is sent. Neither
        // result is checked, so a stream failure does not stop the command.
        bleService.startOpusEncodeStream(false, 2, 16000, 16000, 20)

        bleService.startOpusStreamDecoding(false, 2, 16000, 80)

        // With length -1 there is no InfoType or Length sub-field, so the packet is [0x01, 0x00,
        // 0x01, 0x01].
        val micOk = sendLXCommand(0x91.toByte(), 0x00, 0x00, -1, byteArrayOf(0x01))
        if (micOk) {
            Log.d(TAG, "")
            // The scan-permission check only leads to a log call. Translation mode and the BLE
            // reinitialization run whether or not the permission is granted, and only when the ON
            // command was sent.
            if (!BlePermissions.hasBluetoothScanPermission(context)) {
                Log.d(TAG, "")
            }
            bleService.setCallTranslationMode(true)
            bleService.reinitializeBle()
        }
        return micOk
    }

    /**
     * 打开通话录音(0x91)
     * 先调用toggleTranslationStatus()方法,传入参数0x03
     */
    fun openCallRecording(): Boolean {
        Log.d(TAG, "打开通话录音...")
        ClassicAclDiag.mark("openCallRecording", "")
        
        // setCallTranslationMode(false) runs first. The following toggleTranslationStatus(0x03)
        // sets bleService.callTranslationMode to 3 and sends 0x97, and its result is ignored. Only
        // the 0x91 ON result decides the return value and whether BLE is reinitialized.
        bleService.setCallTranslationMode(false)
        bleService.startOpusStreamDecoding(false, 2, 16000, 80)

        // 发送打开通话录音的主指令
        toggleTranslationStatus(0x03)
        val sent = sendLXCommand(0x91.toByte(), 0x00, 0x00, -1, byteArrayOf(0x01))
        if (sent) {
            Log.d(TAG, "")
            if (!BlePermissions.hasBluetoothScanPermission(context)) {
                Log.d(TAG, "")
            }
            bleService.reinitializeBle()
        }
        return sent
    }
    
    /**
     * 打开现场录音(0x95)
     * 即使 Opus 解码启动失败也会下发指令，返回值为两者均成功
     */
    fun openLiveRecording(): Boolean {
        Log.d(TAG, "打开现场录音...")
        // The meeting ingress is told to suppress headless wake and is unpaused before decoding
        // starts. The ON command is sent even when the decoder fails, so the method returns true
        // only if both steps succeed.
        DeviceToAstAudioIngress.suppressMeetingWakeHeadless()
        DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
        bleService.setCallTranslationMode(false)
        val opusStarted = bleService.startOpusStreamDecoding(false, 1, 16000, 40)
        if (!opusStarted) {
            Log.e(TAG, "现场录音 Opus 解码启动失败，仍下发 0x95 以便固件侧状态一致")
        }
        val micOk = sendLXCommand(0x95.toByte(), 0x00, 0x00, -1, byteArrayOf(0x01))
        return opusStarted && micOk
    }

    /**
     * 现场录音暂停（0x95 子命令 0x02）。
     * 不关闭 SPP / Opus 解码。
     */
    fun pauseLiveRecording(): Boolean {
        Log.d(TAG, "")
        // The local pause flag is set before the command is sent, so it stays paused even if the
        // send is refused. The 0x03 resume below mirrors this and unpauses first.
        DeviceToAstAudioIngress.setMeetingLiveOpusPaused(true)
        return sendLXCommand(0x95.toByte(), 0x00, 0x00, -1, byteArrayOf(0x02))
    }

    /**
     * 现场录音继续（0x95 子命令 0x03）。
     */
    fun resumeLiveRecording(): Boolean {
        Log.d(TAG, "")
        DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
        return sendLXCommand(0x95.toByte(), 0x00, 0x00, -1, byteArrayOf(0x03))
    }
    
    /**
     * 关闭原先的副机(0x94)，传入参数0x01
     */
    fun closeSecondaryDevice(): Boolean {
        Log.d(TAG, "关闭原先的副机...")
        return sendLXCommand(0x94.toByte(), 0x00, 0x00, -1, byteArrayOf(0x01))
    }
    
    /**
     * 获取license（InfoType=0x99）
     */
    fun getLicense(): Boolean {
        Log.d(TAG, "获取license...")
        return sendLXCommand(0x27, 0x00, 0x99.toByte(), 0, byteArrayOf())
    }

    /**
     * 获取本地录音文件列表(0x9E)
     */
    fun getStorageFileList(): Boolean {
        Log.d(TAG, "获取本地录音文件列表...")
        // All storage commands use 0x9E and are distinguished by InfoType, 0xE1 to 0xE5. List and
        // delete-all carry an empty Value, so their packet is [0x01, 0x00, 0x02, InfoType, 0x00].
        return sendLXCommand(0x9E.toByte(), 0x00, 0xE1.toByte(), 0, byteArrayOf())
    }

    /** 录音文件名不含后缀：剥掉末尾扩展名后再封装报文 */
    private fun storageFileStem(fileName: String): String {
        // The name is trimmed, and then the last extension is removed. For example, " rec_01.opus
        // " becomes "rec_01", and "a.b.c" becomes "a.b". A name whose only dot is its first
        // character, such as ".log", is kept whole because dot > 0 fails.
        val trimmed = fileName.trim()
        val dot = trimmed.lastIndexOf('.')
        return if (dot > 0) trimmed.substring(0, dot) else trimmed
    }

    /**
     * 获取本地录音文件(0x9E)
     */
    fun getStorageFile(fileName: String): Boolean {
        val stem = storageFileStem(fileName)
        Log.d(TAG, "获取本地录音文件: $stem (raw=$fileName)")
        // The UTF-8 byte count is passed as the length, so the Value length check always matches.
        // For a stem "abc", the packet is [0x01, 0x00, 0x05, 0xE2, 0x03, 'a', 'b', 'c'].
        val nameBytes = stem.toByteArray(Charsets.UTF_8)
        return sendLXCommand(0x9E.toByte(), 0x00, 0xE2.toByte(), nameBytes.size, nameBytes)
    }

    /**
     * 删除本地录音文件(0x9E)
     */
    fun deleteStorageFile(fileName: String): Boolean {
        val stem = storageFileStem(fileName)
        Log.d(TAG, "删除本地录音文件: $stem (raw=$fileName)")
        val nameBytes = stem.toByteArray(Charsets.UTF_8)
        return sendLXCommand(0x9E.toByte(), 0x00, 0xE3.toByte(), nameBytes.size, nameBytes)
    }

    /**
     * 删除全部本地录音文件(0x9E)
     */
    fun deleteAllStorageFiles(): Boolean {
        Log.d(TAG, "删除全部本地录音文件...")
        return sendLXCommand(0x9E.toByte(), 0x00, 0xE4.toByte(), 0, byteArrayOf())
    }

    /**
     * 获取本地录音文件大小(0x9E)
     */
    fun getStorageFileSize(fileName: String): Boolean {
        val stem = storageFileStem(fileName)
        Log.d(TAG, "获取本地录音文件大小: $stem (raw=$fileName)")
        val nameBytes = stem.toByteArray(Charsets.UTF_8)
        return sendLXCommand(0x9E.toByte(), 0x00, 0xE5.toByte(), nameBytes.size, nameBytes)
    }
    
    /**
     * 打开音视频录音(0x96)
     */
    fun openAudioVideoRecording(): Boolean {
        Log.d(TAG, "打开音视频录音...")
        bleService.setCallTranslationMode(false)
        // The decoder start result is ignored. Only the 0x96 ON send decides the return value.
        bleService.startOpusStreamDecoding(false, 1, 16000, 40)
        return sendLXCommand(0x96.toByte(), 0x00, 0x00, -1, byteArrayOf(0x01))
    }
    
    /**
     * 关闭音频录音
     * 关闭通话翻译(0x91)、MIC(0x95)与音视频录音(0x96)
     */
    fun closeCodec(): Boolean {
        Log.d(TAG, "")
        // Headless wake is suppressed first. While a wake meeting recording is active, only
        // translation mode is cleared and 0x91 OFF is sent. Opus, SPP, 0x95 and 0x96 are left as
        // they are.
        DeviceToAstAudioIngress.suppressMeetingWakeHeadless()
        if (DeviceToAstAudioIngress.isMeetingWakeRecordingActive()) {
            Log.d(TAG, "BLE wake meeting 录音进行中，跳过 stopOpus/disconnectSpp/MIC/AV OFF")
            ClassicAclDiag.mark("closeCodec.wakeActiveSkip", "skip stopOpus+disconnectSpp+MIC/AV")
            bleService.setCallTranslationMode(false)
            sendLXCommand(0x91.toByte(), 0x00, 0x00, -1, byteArrayOf(0x00))
            return true
        }
        // Captured before setCallTranslationMode(false) runs, so the SPP teardown decision
        // reflects the state when the method was entered.
        val tearDownCallTranslation = bleService.isCallTranslationActive()
        ClassicAclDiag.mark("closeCodec.begin", if (tearDownCallTranslation) "stopOpus+disconnectSpp+OFF" else "stopOpus+OFF")

        bleService.stopOpusStreamDecoding()
        bleService.stopOpusEncodeStream()
        bleService.setCallTranslationMode(false)
        if (tearDownCallTranslation) {
            bleService.disconnectSpp("")
            bleService.removeBluetoothPairingReceiver()
        }
        
        // The same OFF byte 0x00 goes to 0x91, 0x95 and 0x96. Their results are ignored, so
        // closeCodec returns true even when an upgrade causes sendLXCommand to refuse them.
        val value = byteArrayOf(0x00)
        ClassicAclDiag.mark("closeCodec.sendOffCmd", "CALL_TRANSLATION+MIC+AV")
        sendLXCommand(0x91.toByte(), 0x00, 0x00, -1, value)
        
        sendLXCommand(0x95.toByte(), 0x00, 0x00, -1, value)
        sendLXCommand(0x96.toByte(), 0x00, 0x00, -1, value)
        ClassicAclDiag.mark("closeCodec.end", "")
        return true
    }
    
    /**
     * 设置翻译状态（0x97）
     * @param status 翻译状态值
     */
    fun toggleTranslationStatus(status: Int): Boolean {
        // Only the low four bits are stored locally, while the full byte is sent. For example, a
        // status of 0x13 stores 3 and sends 0x13.
        bleService.callTranslationMode = status and 0x0F
        Log.d(TAG, "toggleTranslationStatus...$status，bleService.callTranslationMode=${bleService.callTranslationMode}")
        return sendLXCommand(0x97.toByte(), 0x00, 0x00, -1, byteArrayOf(status.toByte()))
    }
    
    // ========== EQ设置指令 ==========
    
    /**
     * 下发当前EQ配置 0x20
     */
    fun setEqualizerValue(mode: Int, values: List<Int>): Boolean {
        // The Value is [count, mode, values...], and each value is clamped to 0..10. For mode 2
        // and values [12, -1, 5], data is [3, 2, 10, 0, 5]. With length -1, the packet is [0x01,
        // 0x00, 0x05, 3, 2, 10, 0, 5].
        val data = ByteArray(2 + values.size)
        data[0] = values.size.toByte()  // Value_Len：需要发送的配置数据Value的总长度
        data[1] = mode.toByte()          // 模式
        values.forEachIndexed { index, value ->
            // 确保值在0-10范围内
            var actualValue = value
            if (actualValue < 0) actualValue = 0
            if (actualValue > 10) actualValue = 10
            data[index + 2] = actualValue.toByte()
        }
        return sendLXCommand(0x20.toByte(), 0x00, 0x00, -1, data)
    }
    
    /**
     * 设置(修改)蓝牙名 0x2D
     */
    fun setBluetoothName(name: String): Boolean {
        // The raw UTF-8 name bytes are the whole Value, with no terminator or inner length byte.
        val data = name.toByteArray(Charsets.UTF_8)
        return sendLXCommand(0x2D.toByte(), 0x00, 0x00, -1, data)
    }
    
    /**
     * 设置工作模式 0x25
     */
    fun setWorkMode(mode: Int): Boolean {
        val data = byteArrayOf(mode.toByte())
        return sendLXCommand(0x25.toByte(), 0x00, 0x00, -1, data)
    }
    
    /**
     * 关闭/打开led灯 0x2E
     * 指令不带数据，enabled 不参与报文
     */
    fun setLedEnabled(enabled: Boolean): Boolean {
        val data = ByteArray(0)
        return sendLXCommand(0x2E.toByte(), 0x00, 0x00, -1, data)
    }
    
    /**
     * 设置找耳机功能(0x2A)
     * 指令不带数据，enabled 不参与报文
     */
    fun setFindEarphonesEnabled(enabled: Boolean): Boolean {
        val data = ByteArray(0)
        return sendLXCommand(0x2A.toByte(), 0x00, 0x00, -1, data)
    }
    
    /**
     * 设置降噪等级 0x30
     */
    fun setNoiseReductionLevel(level: Int): Boolean {
        val data = byteArrayOf(level.toByte())
        return sendLXCommand(0x30.toByte(), 0x00, 0x00, -1, data)
    }
    
    /**
     * 设置自动关机（0x23）
     * @param minutes 自动关机时间（单位：分钟）
     */
    fun setAutoShutdown(minutes: Int): Boolean {
        // toByte() keeps only the low 8 bits, so 300 minutes is sent as 44. The single-byte
        // parameters of setWorkMode, setNoiseReductionLevel and setAncMode are truncated the same
        // way.
        val data = byteArrayOf(minutes.toByte())
        return sendLXCommand(0x23.toByte(), 0x00, 0x00, -1, data)
    }

    /**
     * 设置/关闭LDAC音质（0x87）
     * 指令不带数据，enabled 不参与报文
     */
    fun setLdacEnabled(enabled: Boolean): Boolean {
        val data = ByteArray(0)
        return sendLXCommand(0x87.toByte(), 0x00, 0x00, -1, data)
    }

    /**
     * 设置主动降噪模式 0x2C
     */
    fun setAncMode(mode: Int): Boolean {
        val data = byteArrayOf(mode.toByte())
        return sendLXCommand(0x2C.toByte(), 0x00, 0x00, -1, data)
    }
    
    /**
     * 设置按键设置 0x22
     * @param type 按键类型（作为 InfoType 发送）
     * @param function 功能码
     */
    fun setKeySetting(type: Int, function: Int): Boolean {
        val data = byteArrayOf(function.toByte())
        // This is the only setter that uses the InfoType form. With type 3 and function 7, the
        // packet is [0x01, 0x00, 0x03, 0x03, 0x01, 0x07].
        return sendLXCommand(0x22.toByte(), 0x00, type.toByte(), 0x01, data)
    }
    
    /**
     * 恢复出厂设置 0x24
     */
    fun factoryReset(): Boolean {
        val data = ByteArray(0)
        return sendLXCommand(0x24.toByte(), 0x00, 0x00, -1, data)
    }
    
    // ========== OTA升级指令 ==========
    
    /**
     * 请求进行升级(0xA0)
     * 发送对应版本号、CRC32校验、文件大小字节
     */
    fun startOtaUpgrade(filePath: String, version: String): Boolean {
        // On the AB FOT channel the legacy flag is cleared and the engine's start result is
        // returned. None of the legacy fields are set on that path.
        if (usesAbFotChannel()) {
            Log.d(TAG, "")
            isOtaInProgress = false
            return abFotEngine.start(filePath, version)
        }
        Log.d(TAG, "")
        return try {
            // filePath is stored before the file is validated. isOtaInProgress is not set here. It
            // becomes true only when continueUpgrade sends the first block.
            this.filePath = filePath
            val file = File(filePath)
            if (!file.exists() || !file.isFile) {
                Log.d(TAG, "OTA 文件不存在或无效: $filePath")
                return false
            }

            val crc32 = computeCrc32(file)
            fileSize = file.length().toInt()
            lastOtaProgress = 0.0

            // The Value is 12 bytes: four version bytes, then the CRC and the size, each
            // little-endian. For example, version "1.2" with size 0x00012000 gives [1, 2, 0, 0,
            // crc0..crc3, 0x00, 0x20, 0x01, 0x00].
            val data = parseVersionBytes(version) + intToLittleEndianBytes(crc32) + intToLittleEndianBytes(fileSize)
            Log.d(TAG, "$version, hash=0x${crc32.toUInt().toString(16)}, size=$fileSize")
            sendLXCommand(0xA0.toByte(), 0x00, 0x00, -1, data)
        } catch (e: Exception) {
            Log.d(TAG, "${e.message}", e)
            false
        }
    }
    
    /**
     * 继续升级指令
     * @param upgradeStatus 由设备响应得到的状态值
     * @param currentFragInfo 待传输数据的当前地址（可选）
     * @param blockLength 待传输数据的总长度（可选）
     */
    fun continueUpgrade(upgradeStatus: Int, currentFragInfo: Int = 0, blockLength: Int = 0) {
        // Ignored whenever AB FOT is running or available, so device replies meant for the legacy
        // flow cannot start it on an AB FOT device.
        if (abFotEngine.isInProgress || usesAbFotChannel()) {
            Log.d(TAG, "continueUpgrade 忽略：当前为 AB FOT 通道/进行中")
            return
        }
        // 保存升级状态
        this.upgradeStatus = upgradeStatus

        // 若提供了长度，认为是设备侧返回的可继续升级参数
        if (blockLength != 0) {
            // A nonzero blockLength means the device has assigned the next offset and size. These
            // replace the local offset even if it was already advanced by a confirmation. Progress
            // is then reported with status 254. For example, offset 51200 of 204800 gives 25.0.
            this.currentFragInfo = currentFragInfo
            this.blockLength = blockLength
            hasDeviceAssignedBlockParams = true

            // 尝试用地址/文件大小更新一次进度
            if (fileSize > 0 && currentFragInfo > 0) {
                val progress = (currentFragInfo * 100.0 / fileSize).coerceIn(0.0, 100.0)
                lastOtaProgress = progress
                try {
                    commandSender.notifyOtaStatus(254, progress)
                } catch (e: Exception) {
                    // ignore
                }
            }
        }

        // 状态为 0：先不发送数据块
        if (upgradeStatus == 0) {
            // Status 0 clears the flag without sending, which lifts the command block. Block
            // parameters saved above are kept for a later call.
            Log.d(TAG, "")
            isOtaInProgress = false
            return
        }

        // 文件已全部发送完成：不再继续发起下一轮“继续升级指令”
        if (fileSize > 0 && this.currentFragInfo >= fileSize) {
            val progress = 100.0
            lastOtaProgress = progress
            Log.d(TAG, "OTA 文件已全部发送，等待设备完成确认: offset=${this.currentFragInfo} size=$fileSize")
            try {
                commandSender.notifyOtaStatus(0, progress)
            } catch (e: Exception) {
                // ignore
            }
            return
        }

        // 开始/继续升级：从当前地址发送下一块
        isOtaInProgress = true
        // This uses the field rather than the parameter. When blockLength is 0, the parameter
        // offset is ignored and the block starts from the last confirmed or assigned offset.
        sendOtaBlock(this.currentFragInfo)
    }

    /**
     * Sends one block starting at startOffset and records it as pending. An offset at or beyond
     * the end reports 100 and leaves the flag unchanged. A negative offset, an invalid file or an
     * empty read clears isOtaInProgress instead.
     */
    private fun sendOtaBlock(startOffset: Int) {
        Log.d(TAG, "sendOtaBlock: startOffset=$startOffset, blockLength=$blockLength, fileSize=$fileSize, hasPendingBlock=$hasPendingBlock, pendingCommitOffset=$pendingCommitOffset")
        val file = File(filePath)
        if (!file.exists() || !file.isFile) {
            Log.d(TAG, "继续升级失败：文件无效 $filePath")
            isOtaInProgress = false
            return
        }
        if (fileSize <= 0) fileSize = file.length().toInt()
        if (startOffset < 0 || startOffset >= fileSize) {
            if (fileSize > 0 && startOffset >= fileSize) {
                // 文件发送结束：避免循环发送，等待设备“完成”上报
                val progress = 100.0
                lastOtaProgress = progress
                Log.d(TAG, "OTA 发送完成（已到文件末尾）: offset=$startOffset size=$fileSize")
                try {
                    commandSender.notifyOtaStatus(0, progress)
                } catch (e: Exception) {
                    // ignore
                }
            } else {
                Log.d(TAG, "$startOffset size=$fileSize")
                isOtaInProgress = false
            }
            return
        }

        // The block is clipped to the bytes left in the file. The read may return fewer bytes, and
        // the pending range and block length in the header use the real count.
        val actualLength = Math.min(blockLength, fileSize - startOffset)
        val fileBytes = RandomAccessFile(file, "r").use { raf ->
            raf.seek(startOffset.toLong())
            val buf = ByteArray(actualLength)
            val read = raf.read(buf, 0, actualLength)
            if (read <= 0) ByteArray(0) else buf.copyOf(read)
        }
        Log.d(TAG, "继续升级，开始地址" + startOffset + "" + fileSize)
        if (fileBytes.isEmpty()) {
            Log.d(TAG, "$startOffset actualLength=$actualLength")
            isOtaInProgress = false
            return
        }

        // 记录待确认区块，避免“发完就认为成功”
        pendingBlockStart = startOffset
        pendingCommitOffset = startOffset + fileBytes.size
        hasPendingBlock = true

        // 第一包数据最多 247 字节，后续每包最多 255 字节
        val dataChunkMax = 247
        val firstChunkSize = Math.min(dataChunkMax, fileBytes.size)
        val totalPackets = (fileBytes.size - firstChunkSize + 254) / 255
        val packetCount = Math.min(totalPackets, 15)

        // 第一包：CurrentFragInfo(4) + FileBlockLen(4) + 前 min(247, remaining) 字节文件数据
        val firstData = intToLittleEndianBytes(startOffset) +
            intToLittleEndianBytes(fileBytes.size) +
            fileBytes.copyOfRange(0, firstChunkSize)
        sendLXCommand(0xA1.toByte(), 0x00, 0x00, -1, firstData)

        // 剩余数据按每包 255 字节以 0xA2 发送
        var offset = firstChunkSize
        while (offset < fileBytes.size) {
            val chunkLen = Math.min(255, fileBytes.size - offset)
            sendLXCommand(0xA2.toByte(), 0x00, 0x00, -1, fileBytes.copyOfRange(offset, offset + chunkLen))
            offset += chunkLen
        }
    }
    
    /**
     * 中断并重置升级
     * 停止 AB FOT 引擎并清空本地 OTA 状态，不向设备发送指令
     */
    fun stopOtaUpgrade(): Boolean {
        // Stops the engine and zeroes every legacy field except filePath. Nothing is sent to the
        // device. Because fileSize is reset, getOtaProgress returns 0 afterwards.
        abFotEngine.stop()
        isOtaInProgress = false
        upgradeStatus = 0
        currentFragInfo = 0
        blockLength = 0
        lastOtaProgress = 0.0
        fileSize = 0
        hasDeviceAssignedBlockParams = false
        hasPendingBlock = false
        pendingBlockStart = 0
        pendingCommitOffset = 0
        otaRetryCount = 0
        Log.d(TAG, "")
        return true
    }
    
    /**
     * 获取OTA进度(0~100)
     */
    fun getOtaProgress(): Double {
        // Engine progress is returned while the engine runs. On an AB FOT channel it is also
        // returned after the engine stops, as long as it is above 0.
        if (abFotEngine.isInProgress || (usesAbFotChannel() && abFotEngine.progress > 0.0)) {
            return abFotEngine.progress
        }
        if (fileSize <= 0) return 0.0
        return lastOtaProgress.coerceIn(0.0, 100.0)
    }

    /** 设备上报 OTA 升级结束（0xFF）后清除 isOtaInProgress，允许再次发送指令 */
    fun onOtaStatus(status: Int) {
        // Only 0xFF clears the legacy flag. Every other status leaves it alone, and nothing is
        // cleared while the engine is running.
        if (abFotEngine.isInProgress) return
        if (status == 0xFF) {
            isOtaInProgress = false
            Log.d(TAG, "设备上报 OTA 升级完成，解除指令发送限制")
        }
    }

    /**
     * 处理设备上报的 OTA 状态（统一入口）
     * 0x00 与 0xFE 均视为当前区块已确认；0x0B/0x40/0x41 触发重发
     */
    fun handleOtaReportStatus(status: Int) {
        if (abFotEngine.isInProgress) {
            Log.d(TAG, "handleOtaReportStatus 忽略：AB FOT 进行中")
            return
        }
        Log.d(TAG, "handleOtaReportStatus: status=$status, currentFragInfo=$currentFragInfo, fileSize=$fileSize, hasPendingBlock=$hasPendingBlock, pendingBlockStart=$pendingBlockStart, pendingCommitOffset=$pendingCommitOffset, otaRetryCount=$otaRetryCount")
        // 0x00 and 0xFE confirm the pending block, and 0x0B, 0x40 and 0x41 request a resend. Any
        // other status skips both branches and only reaches onOtaStatus.
        val isSuccessStatus = (status == 0x00 || status == 0xFE)
        val isRetryableErrorStatus = (status == 0x0B || status == 0x41 || status == 0x40)

        if (isSuccessStatus) {
            if (hasPendingBlock) {
                // 当前写入地址确认推进到本包结束位置
                currentFragInfo = pendingCommitOffset
                val offsetAfterCommit = currentFragInfo
                hasPendingBlock = false
                otaRetryCount = 0
                if (fileSize > 0) {
                    val progress = (offsetAfterCommit * 100.0 / fileSize).coerceIn(0.0, 100.0)
                    lastOtaProgress = progress
                    Log.d(TAG, "OTA进度更新(confirmed): $progress% (offset=$currentFragInfo, total=$fileSize)")
                    try {
                        commandSender.notifyOtaStatus(0, lastOtaProgress)
                    } catch (e: Exception) {
                        // ignore
                    }
                }
            }
        } else if (isRetryableErrorStatus) {
            // Without device-assigned block parameters or a pending block, the error is only
            // logged and nothing is resent.
            if (!hasDeviceAssignedBlockParams || !hasPendingBlock) {
                Log.d(TAG, "收到OTA错误状态但缺少block参数/待重发block: status=$status hasParams=$hasDeviceAssignedBlockParams hasPending=$hasPendingBlock")
            } else {
                otaRetryCount += 1
                if (otaRetryCount > otaMaxRetryPerBlock) {
                    Log.d(TAG, "OTA 重发超过上限，终止升级: status=$status retry=$otaRetryCount")
                    // Progress is saved before stopOtaUpgrade zeroes it, so the abort notification
                    // with status 250 still carries the last value.
                    val progressToNotify = lastOtaProgress
                    stopOtaUpgrade()
                    try {
                        commandSender.notifyOtaStatus(250, progressToNotify)
                    } catch (e: Exception) {
                        // ignore
                    }
                } else {
                    Log.d(TAG, "$status)，准备重发当前 block: start=$pendingBlockStart retry=$otaRetryCount")
                    // 不更新写入地址；按最近一次的block起始地址重新发送
                    sendOtaBlock(pendingBlockStart)
                }
            }
        }

        // Runs for every status after the branches above, so a 0xFF report clears the legacy flag.
        onOtaStatus(status)
    }

    /**
     * 小端序字节数组转整数的辅助方法
     * 说明：按小端序将前4字节依次左移8位累加
     */
    private fun littleEndianBytesToInt(bytes: ByteArray): Int {
        // Reads up to four bytes, least significant first. For example, [0x34, 0x12] gives 0x1234.
        // Missing bytes count as 0.
        var result = 0
        for (i in 0 until minOf(4, bytes.size)) {
            result = result or ((bytes[i].toInt() and 0xFF) shl (i * 8))
        }
        return result
    }

    
    // ========== 工具方法（委托给 BleCommandSender）==========
    
    /**
     * 发送完整LXCommand指令（通过 BleCommandSender）
     * @param cmd 指令码
     * @param fragInfo 功能码
     * @param infoType 信息类型（InfoType，可选，不传则使用默认值）
     * @param length 数据长度（如果不需要可以传-1）
     * @param Value 数据值字节数组
     */
    fun sendLXCommand(cmd: Byte, fragInfo: Byte, infoType: Byte = 0xFF.toByte(), length: Int = -1, Value: ByteArray = byteArrayOf()): Boolean {
        // 检查是否在OTA进度中，如果是则屏蔽掉非 OTA 指令
        val isOtaCommand = (cmd == 0xA0.toByte() || cmd == 0xA1.toByte() || cmd == 0xA2.toByte())
        // Blocking is checked first. During any upgrade only 0xA0, 0xA1 and 0xA2 pass, and while
        // the engine runs even those are refused, so only AB FOT traffic can reach the device.
        if (isAnyOtaInProgress() && !isOtaCommand) {
            Log.d(TAG, "${(cmd.toInt() and 0xFF).toString(16)}${isAnyOtaInProgress()}")
            return false
        }
        // AB FOT 进行中时屏蔽传统 OTA 指令
        if (abFotEngine.isInProgress && isOtaCommand) {
            Log.d(TAG, "")
            return false
        }

        Log.d(TAG, "")

        // 如果 length 大于 0，Value 长度应该等于 length
        if (length > 0 && Value.size != length) {
            Log.d(TAG, "getLXDeviceInfo: length 与 Value 长度不一致")
            return false
        }

        // 如果 length > -1，数据包体长度 = 2 + Value.size（InfoType + Length + Value）
        // 如果 length = -1，数据包体长度 = Value.size
        val dataBodyLength = (if (length > -1) 2 else 0) + Value.size
        var data = if (length > -1) {
            Log.d(TAG, "$dataBodyLength")
            byteArrayOf(
                0x01.toByte(),
                fragInfo,                                // FragInfo
                dataBodyLength.toByte(),          // Length（数据包体长度）
                infoType,                                // InfoType（信息类型，可选，默认0xFF）
                length.toByte()                  // Length（Value字段长度）
            ) + Value
        } else {
            Log.d(TAG, "$dataBodyLength")
            byteArrayOf(
                0x01.toByte(),
                fragInfo,                                // FragInfo
                dataBodyLength.toByte()          // Length（数据包体长度）
            ) + Value
        }

        Log.d(TAG, "" + data.joinToString(","))

        // 通过 BleCommandSender 发送指令
        return commandSender.sendLXCommand(cmd, data)
    }

    /**
     * 计算文件 CRC32 并返回低 32 位
     */
    private fun computeCrc32(file: File): Int {
        var crc = CRC32()
        FileInputStream(file).use { fis ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val read = fis.read(buf)
                if (read <= 0) break
                crc.update(buf, 0, read)
            }
        }
        // CRC32.value 是 Long，取低 32 位
        return crc.value.toInt()
    }

    /**
     * 解析版本号为4字节
     * 例如 "1.2.3.4" -> [0x01,0x02,0x03,0x04]；"10" -> 小端 10
     */
    private fun parseVersionBytes(version: String): ByteArray {
        // Segments that are not numbers are dropped before counting. For example, "1.x.3" becomes
        // [1, 3] and is sent as [1, 3, 0, 0]. Extra segments beyond four are ignored, and each
        // number keeps its low byte, so 256 becomes 0.
        val parts = version.split('.')
            .mapNotNull { it.trim().toIntOrNull() }

        return when {
            parts.size >= 4 -> byteArrayOf(
                (parts[0] and 0xFF).toByte(),
                (parts[1] and 0xFF).toByte(),
                (parts[2] and 0xFF).toByte(),
                (parts[3] and 0xFF).toByte()
            )
            parts.isNotEmpty() -> {
                // 不足4段则后面补0
                val padded = IntArray(4) { idx -> if (idx < parts.size) parts[idx] else 0 }
                byteArrayOf(
                    (padded[0] and 0xFF).toByte(),
                    (padded[1] and 0xFF).toByte(),
                    (padded[2] and 0xFF).toByte(),
                    (padded[3] and 0xFF).toByte()
                )
            }
            else -> {
                // 非法版本字符串：尝试按整数处理，否则填0
                val asInt = version.toIntOrNull() ?: 0
                intToLittleEndianBytes(asInt)
            }
        }
    }
    
    /**
     * 将整数转换为4字节小端序字节数组（用于OTA指令）
     * 说明：最低有效字节在前
     */
    private fun intToLittleEndianBytes(value: Int): ByteArray {
        // Least significant byte first, for example 0x12345678 becomes [0x78, 0x56, 0x34, 0x12].
        // Masking each shifted value keeps negative inputs to their own bit pattern.
        val mask = 0xFF
        return byteArrayOf(
            (value and mask).toByte(),
            ((value shr 8) and mask).toByte(),
            ((value shr 16) and mask).toByte(),
            ((value shr 24) and mask).toByte()
        )
    }
}
