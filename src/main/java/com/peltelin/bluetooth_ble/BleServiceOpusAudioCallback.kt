/*
 * Receives LXOpusAudioManager callbacks on behalf of BleService. Decoded PCM is forwarded with its
 * channel to BleService listeners unless meeting live Opus is paused. Encoded frames go to
 * BleService's send queue, and stream state changes and errors are only logged.
 */
package com.peltelin.bluetooth_ble

import android.util.Log
import com.peltelin.bluetooth_native_core.shared.LXOpusAudioManager
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress

/**
 * BleService 的 OpusAudioCallback 实现
 * 处理所有来自 LXOpusAudioManager 的回调
 */
class BleServiceOpusAudioCallback : LXOpusAudioManager.OpusAudioCallback {
    
    override fun onAudioDataDecoded(data: ByteArray, channel: Int) {
        // The pause check comes before the log, so paused frames are neither logged nor forwarded.
        if (DeviceToAstAudioIngress.isMeetingLiveOpusPaused()) return
        Log.d(BleService.TAG, "bleService Opus解码后的音频数据大小: ${data.size} bytes, channel=$channel")
        // 传递解码后的音频数据，附带声道信息
        BleService.notifyAudioDataReceived(data, channel)
    }
    
    override fun onAudioDataEncoded(data: ByteArray) {
        // 添加到发送队列处理
        BleService.addAudioDataToSendQueue(data)
    }
    
    override fun onDecodeStreamStateChanged(isStarted: Boolean) {
        Log.d(BleService.TAG, "Opus解码流状态变化: $isStarted")
    }
    
    override fun onEncodeStreamStateChanged(isStarted: Boolean) {
        Log.d(BleService.TAG, "Opus编码流状态变化: $isStarted")
    }
    
    override fun onError(errorType: String, code: Int, message: String?) {
        Log.d(BleService.TAG, "Opus音频管理器错误 [$errorType]: [$code] $message")
    }
}
