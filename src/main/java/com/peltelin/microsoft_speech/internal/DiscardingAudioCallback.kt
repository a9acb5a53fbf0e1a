/*
 * Audio output callback that accepts and throws away every synthesized byte, reporting the full
 * buffer length as written.
 */
package com.peltelin.microsoft_speech.internal

import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStreamCallback

// 内部类，用于丢弃音频数据
internal class DiscardingAudioCallback : PushAudioOutputStreamCallback() {
    override fun write(dataBuffer: ByteArray): Int {
        // 直接丢弃数据，返回处理的字节数
        return dataBuffer.size
    }

    override fun close() {
        // 无需清理资源
    }
}
