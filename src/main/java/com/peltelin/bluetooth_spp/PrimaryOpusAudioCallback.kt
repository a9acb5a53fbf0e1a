/*
 * Receives the shared Opus codec's output for the primary channel and routes it into SppService.
 * Decoded PCM goes up to listeners unless DeviceToAstAudioIngress reports meeting-live Opus as
 * paused. Encoded frames go to the send queue. Stream state changes and errors are only logged.
 */
package com.peltelin.bluetooth_spp

import android.util.Log
import com.peltelin.bluetooth_native_core.shared.LXOpusAudioManager
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress

/**
 * 主设备Opus音频回调实现类。
 *
 * - 解码后的PCM通过 SppService.notifyAudioDataReceived() 通知上层，会议直播 Opus 暂停时不上报；
 * - 编码后的数据加入发送队列。
 */
internal class PrimaryOpusAudioCallback : LXOpusAudioManager.OpusAudioCallback {
    /**
     * 主通道 Opus 解码回调：推送PCM到上层。
     */
    override fun onAudioDataDecoded(data: ByteArray, channel: Int) {
        // The pause check runs on every decoded chunk, so PCM decoded while paused is discarded
        // here rather than held back.
        if (DeviceToAstAudioIngress.isMeetingLiveOpusPaused()) {
            return
        }

        SppService.notifyAudioDataReceived(data, channel)
    }

    /**
     * 主通道 Opus 编码回调。
     */
    override fun onAudioDataEncoded(data: ByteArray) {
        SppService.addAudioDataToSendQueue(data)
    }

    /**
     * 主通道解码开始/停止。
     */
    override fun onDecodeStreamStateChanged(isStarted: Boolean) {
        Log.d("SppService", "SppService: onDecodeStreamStateChanged $isStarted")
    }

    /**
     * 主通道编码开始/停止。
     */
    override fun onEncodeStreamStateChanged(isStarted: Boolean) {
        Log.d("SppService", "SppService: onEncodeStreamStateChanged $isStarted")
    }

    /**
     * 主通道编解码错误回调。
     */
    override fun onError(errorType: String, code: Int, message: String?) {
        Log.d("SppService", "Opus错误: $message")
    }
}
