/*
 * Codec callback for the secondary channel that discards decoded and encoded audio and ignores
 * encode-stream changes. Only decode-stream state and errors are logged, under the same SppService
 * tag as the primary callback, so both channels appear in one log stream.
 */
package com.peltelin.bluetooth_spp

import android.util.Log
import com.peltelin.bluetooth_native_core.shared.LXOpusAudioManager

/**
 * 副设备Opus音频回调实现类。
 *
 * 说明：
 * - 当前仅用于日志输出，不向副通道写数据。
 */
internal class SecondaryOpusAudioCallback : LXOpusAudioManager.OpusAudioCallback {
    /**
     * 副通道 Opus 解码回调，当前副设备只做占位，不输出数据。
     */
    override fun onAudioDataDecoded(data: ByteArray, channel: Int) {
        //副设备的数据不进行处理
    }

    /**
     * 副通道 Opus 编码回调，暂不转发。
     */
    override fun onAudioDataEncoded(data: ByteArray) {
    }

    /**
     * 副通道解码流状态变更。
     */
    override fun onDecodeStreamStateChanged(isStarted: Boolean) {
        Log.d("SppService", "副设备Opus解码流状态: $isStarted")
    }

    /**
     * 副通道编码流状态变更。
     */
    override fun onEncodeStreamStateChanged(isStarted: Boolean) {
    }

    /**
     * 副通道编解码错误回调。
     */
    override fun onError(errorType: String, code: Int, message: String?) {
        // Unlike the primary callback, the error type is included, so secondary failures can be
        // told apart in the log.
        Log.d("SppService", "副设备Opus错误($errorType): $message")
    }
}
