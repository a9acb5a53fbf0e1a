/*
 * Bridges the command layer's callback interface onto the SppService facade. Device events such as
 * wakeup, meeting recording, call translation and AI wake start the Opus decoder where needed
 * before they are forwarded. Uploaded recording audio is normalized, written to the WAV file and
 * then fed to the decoder. SppService.opusDecodeWanted and the meeting-suppression state in
 * DeviceToAstAudioIngress decide whether the decoder may be started automatically.
 */
package com.peltelin.bluetooth_spp

import android.util.Log
import com.peltelin.bluetooth_native_core.shared.RecordingFile
import com.peltelin.bluetooth_native_core.shared.WakeAudioPacketNormalizer
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress

/**
 * SPP命令发送器回调实现类：将命令层事件桥接回SppService门面方法。
 */
internal class SppCommandSenderCallback : SppCommandSender.Callback {
    /**
     * 返回当前连接状态，供命令层做简单连接守卫。
     */
    override fun isConnected(): Int {
        // Reports 0 when the connection state holder has no value yet, so the command layer always
        // receives a number.
        return SppService.connectionState.value ?: 0
    }

    /**
     * 发送协议数据通道。
     *
     * @return SppService.sendData 的发送结果。
     */
    override fun sendData(data: ByteArray): Boolean {
        Log.d("SppService", "SppService: commandSender.sendData size=${data.size}")
        return SppService.sendData(data)
    }

    /**
     * 设备信息通知：透传给 SppService。
     */
    override fun notifyDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {
        Log.d("SppService", "SppService: notifyDeviceInfoReceived type=$infoType data=$infoData")
        SppService.notifyDeviceInfoReceived(infoType, infoData)
    }

    /**
     * 唤醒上行信号：设备已进入唤醒状态。
     *
     * 行为：
     * - 启动Opus解码流（16k）；
     * - 通知上层。
     */
    override fun notifyWakeupSignalReceived() {
        Log.d("SppService", "SppService: notifyWakeupSignalReceived")
        // The decoder is started before listeners are notified, so it is already running when they
        // react; the arguments match the other default starts in this class.
        SppService.startOpusStreamDecoding(false, 1, 16000, 40)
        SppService.notifyWakeupSignalReceived()
    }

    /**
     * 唤醒结束：设备回到待命/等待状态。
     */
    override fun notifyWakeupEnded() {
        Log.d("SppService", "SppService: notifyWakeupEnded")
        SppService.notifyWakeupEnded()
    }

    /**
     * 会议录音请求：
     * - 状态为 1 或 3 时启动解码流，除非会议唤醒被抑制且当前不需要解码；
     * - 随后把状态通知给 SppService。
     */
    override fun notifyMeetingLiveRecordingRequested(status: Int) {
        Log.d("SppService", "SppService: notifyMeetingLiveRecordingRequested status=$status")

        // Only status 1 or 3 triggers a decoder start. For example, status 1 with suppression on
        // and opusDecodeWanted false only logs and skips, while status 3 with suppression off
        // starts decoding. Every status, including skipped ones, is still forwarded below.
        if (status == 1 || status == 3) {
            val suppressMeeting = DeviceToAstAudioIngress.shouldSuppressMeetingWakeHeadless()
            if (suppressMeeting && !SppService.opusDecodeWanted) {
                Log.d("SppService", "SppService: skip START auto-decode (suppress && !opusDecodeWanted)")
            } else {
                SppService.startOpusStreamDecoding(false, 1, 16000, 40)
            }
        }
        SppService.notifyMeetingLiveRecordingRequested(status)
    }

    /**
     * 通话翻译请求：由设备请求启动/停止通话翻译音频链路。
     *
     * 行为：
     * - started=true：启动通道模式 2 的解码流；
     * - 无论 started 取值，都把状态透传给 SppService。
     */
    override fun notifyCallTranslationRequested(started: Boolean) {
        Log.d("SppService", "SppService: notifyCallTranslationRequested started=$started")
        // Call translation starts the decoder with channel mode 2 instead of 1; started=false does
        // not stop the decoder here, it only forwards the flag.
        if (started) {
            SppService.startOpusStreamDecoding(false, 2, 16000, 40)
        }
        SppService.notifyCallTranslationRequested(started)
    }

    /**
     * AI唤醒请求：用于AI唤醒场景的音频链路控制。
     */
    override fun notifyAiWakeRequested(started: Boolean) {
        Log.d("SppService", "SppService: notifyAiWakeRequested started=$started")
        if (started) {
            SppService.startOpusStreamDecoding(false, 1, 16000, 40)
        }
        SppService.notifyAiWakeRequested(started)
    }

    /**
     * 从芯片上电/双Mac上报。
     *
     * 行为：
     * - 将本次设备提供的两个Mac写入配对接收器的目标地址列表；
     * - 按这两个Mac建立SPP连接。
     */
    override fun notifySlaveChipStartup(mac1: String, mac2: String) {
        Log.d("SppService", "SppService: notifySlaveChipStartup mac1=$mac1 mac2=$mac2")
        // The pairing receiver is initialized first because the next line reaches it through a
        // nullable property; if it is still null, the target addresses are not set but the
        // connection is still attempted.
        SppService.initializeBluetoothPairingReceiver()
        SppService.bluetoothPairingReceiver?.setTargetDeviceAddresses(listOf(mac1, mac2))
        SppService.connectSppByMacAddress(mac1, mac2)
    }

    /**
     * 录音音频数据上报：设备上传Opus音频数据。
     *
     * 处理流水线：
     * 1) 写入WAV（RecordingFile）；
     * 2) 若解码器未运行或采样率变化，启动/重启Opus解码流；
     * 3) 将Opus帧送入LXOpusAudioManager解码。
     */
    override fun notifyRecordingDataReport(opusData: ByteArray) {
        // Empty payloads, and payloads arriving while meeting-live Opus is paused, are dropped
        // before anything is written to the WAV file.
        if (opusData.isEmpty()) {
            Log.d("SppService", "SppService: notifyRecordingDataReport 收到空 opus 数据")
            return
        }
        if (DeviceToAstAudioIngress.isMeetingLiveOpusPaused()) {
            return
        }
        // The normalizer yields Opus frames plus an optional header; a packet that produces no
        // frames is dropped entirely.
        val parsed = WakeAudioPacketNormalizer.normalize(opusData)
        if (parsed.opusFrames.isEmpty()) {
            return
        }

        val header = parsed.header
        val parsedSampleRate = header?.sampleRate
        if (header != null) {
            Log.d("SppService", "SppService: 唤醒音频头 TWS_LR=${header.twsLr} sampleRate=${parsedSampleRate} frames=${parsed.opusFrames.size}")
        }

        // Frames are saved to the recording before any decoder checks, so the WAV still receives
        // the audio even if decoding is skipped or unavailable below.
        parsed.opusFrames.forEach { frame ->
            SppService.recordfile?.saveAudioDataToWav(frame)
        }

        if (!SppService.ensureOpusAudioManagerInitialized()) {
            Log.d("SppService", "SppService: OpusAudioManager 未初始化，无法解码录音数据")
            return
        }

        val decoderRunning = SppService.lxOpusAudioManager.isDecoding()
        // A restart is needed only when a header supplied a sample rate and the running decoder
        // uses a different one. For example, a header at 8000 while decoding at 16000 restarts the
        // decoder, while a header-less packet never forces a restart.
        val needRestart = parsedSampleRate != null &&
            SppService.lxOpusAudioManager.isDecoding() &&
            SppService.lxOpusAudioManager.getDecodeSampleRate() != parsedSampleRate
        // 未在解码或采样率变化时才需要启动/重启解码
        if (!decoderRunning || needRestart) {
            // Returning here skips processAudioData, so these frames end up recorded but not
            // decoded.
            if (!SppService.opusDecodeWanted) {
                Log.d("SppService", "SppService: 收到 Opus 但 !opusDecodeWanted，跳过自动启动解码")
                return
            }
            // Without a header the decoder starts at 16000 Hz, the same rate used by the
            // event-driven starts above.
            val ss = parsedSampleRate ?: 16000
            Log.d("SppService", "SppService: 启动/切换 Opus 解码 sampleRate=$ss needRestart=$needRestart")
            SppService.startOpusStreamDecoding(false, 1, ss, 40)
        }

        parsed.opusFrames.forEach { frame ->
            SppService.lxOpusAudioManager.processAudioData(frame)
        }
    }

    /**
     * 提供录音文件句柄给命令层。
     */
    override fun getRecordFile(): RecordingFile? = SppService.recordfile

    /**
     * OTA继续升级：用于继续推送后续升级包分片。
     */
    override fun continueUpgrade(status: Int, frag: Int, len: Int) {
        Log.d("SppService", "SppService: continueUpgrade status=$status frag=$frag len=$len")
        SppService.deviceController.continueUpgrade(status, frag, len)
    }

    /**
     * OTA进度读取。
     */
    override fun getOtaProgress(): Double {
        return SppService.deviceController.getOtaProgress()
    }
}
