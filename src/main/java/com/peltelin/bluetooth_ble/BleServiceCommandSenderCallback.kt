/*
 * Answers BleCommandSender's callback queries by reading BleService's shared state: connection
 * state, GATT, write characteristics and recording files. It forwards device events to BleService
 * or to its deviceController. For the events that begin an audio stream (wakeup, meeting live
 * recording, call translation and AI wake), it starts Opus stream decoding before notifying
 * BleService. Each of these uses headerless 16000 Hz frames with packetSize 40; call translation
 * uses two channels and the others use one. The class keeps no state of its own.
 */
package com.peltelin.bluetooth_ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.util.Log
import com.peltelin.bluetooth_native_core.shared.RecordingFile
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress

/**
 * BleService 的 CommandSenderCallback 实现
 * 处理所有来自 BleCommandSender 的回调
 */
class BleServiceCommandSenderCallback : BleCommandSender.CommandSenderCallback {

    override fun isConnected(): Int {
        // A null state value is reported as STATE_DISCONNECTED.
        return BleService.connectionState.value ?: BluetoothProfile.STATE_DISCONNECTED
    }

    override fun getWriteCharacteristic(): BluetoothGattCharacteristic? {
        return BleService.writeChar
    }

    override fun getLXWriteCharacteristic(): BluetoothGattCharacteristic? {
        return BleService.lxwriteChar
    }

    override fun getOtaWriteCharacteristic(): BluetoothGattCharacteristic? {
        return BleService.otaWriteChar
    }

    override fun getBluetoothGatt(): BluetoothGatt? {
        return BleService.bluetoothGatt
    }

    override fun notifyDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {
        BleService.notifyDeviceInfoReceived(infoType, infoData)
    }

    override fun notifyWakeupSignalReceived() {
        // Decoding is started before listeners are notified, so audio following the wakeup signal
        // has a decoder: mono, 16000 Hz, packetSize 40.
        BleService.startOpusStreamDecoding(
            hasHeader = false,
            channel = 1,
            sampleRate = 16000,
            packetSize = 40,
        )
        BleService.notifyWakeupSignalReceived()
    }

    override fun notifyWakeupEnded() {
        BleService.notifyWakeupEnded()
    }

    override fun notifyMeetingLiveRecordingRequested(status: Int) {
        // Only status 1 or 3 can start decoding; all statuses are forwarded afterwards. Decoding
        // is skipped when the ingress suppresses headless meeting wake and
        // BleService.opusDecodeWanted is false.
        if (status == 1 || status == 3) {
            if (DeviceToAstAudioIngress.shouldSuppressMeetingWakeHeadless() && !BleService.opusDecodeWanted) {
                Log.d(
                    BleService.TAG,
                    "skip START auto-decode (suppress && !opusDecodeWanted)",
                )
            } else {
                BleService.startOpusStreamDecoding(
                    hasHeader = false,
                    channel = 1,
                    sampleRate = 16000,
                    packetSize = 40,
                )
            }
        }
        BleService.notifyMeetingLiveRecordingRequested(status)
    }

    override fun notifyCallTranslationRequested(started: Boolean) {
        // Only a start triggers decoding, here with two channels; a stop is just forwarded, and
        // nothing in this method stops the decoder.
        if (started) {
            BleService.startOpusStreamDecoding(
                hasHeader = false,
                channel = 2,
                sampleRate = 16000,
                packetSize = 40,
            )
        }
        BleService.notifyCallTranslationRequested(started)
    }

    override fun notifyAiWakeRequested(started: Boolean) {
        // Same one-channel decoder setup as the wakeup path, started only when started is true.
        if (started) {
            BleService.startOpusStreamDecoding(
                hasHeader = false,
                channel = 1,
                sampleRate = 16000,
                packetSize = 40,
            )
        }
        BleService.notifyAiWakeRequested(started)
    }

    override fun notifySlaveChipStartup(macAddress1: String, macAddress2: String) {
        // The receiver is initialized before both addresses are set as targets. If it is still
        // null, the safe call skips the targets and the SPP connect still runs.
        BleService.initializeBluetoothPairingReceiver()
        BleService.bluetoothPairingReceiver?.setTargetDeviceAddresses(listOf(macAddress1, macAddress2))
        BleService.connectSppByMacAddress(macAddress1, macAddress2)
    }

    override fun notifyRecordingDataReport(opusData: ByteArray) {
        // An empty payload is only logged. A non-empty one is dropped while meeting live Opus is
        // paused; otherwise it is fed to BleService's wake decoding.
        if (opusData.size == 0) {
            Log.d(BleService.TAG, "BleService: notifyRecordingDataReport 收到空 opus 数据")
        } else {
            if (DeviceToAstAudioIngress.isMeetingLiveOpusPaused()) return
            BleService.feedWakeOpusPayload(opusData)
        }
    }

    override fun getRecordFile(): RecordingFile? {
        return BleService.recordfile
    }

    override fun getRecordFile1(): RecordingFile? {
        return BleService.recordfile1
    }

    override fun continueUpgrade(upgradeStatus: Int, currentFragInfo: Int, blockLength: Int) {
        // The OTA callbacks only delegate to BleService.deviceController.
        BleService.deviceController.continueUpgrade(upgradeStatus, currentFragInfo, blockLength)
    }

    override fun handleOtaReportStatus(status: Int) {
        BleService.deviceController.handleOtaReportStatus(status)
    }

    override fun getOtaProgress(): Double {
        return BleService.deviceController.getOtaProgress()
    }
}
