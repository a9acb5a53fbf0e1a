package com.peltelin.native_audio_bridge

/**
 * PCM 推流适配层（插件内部）：按逻辑上的 A/B 两路推送音频。
 */
interface AstProviderPcmPusher {
    /**
     * AstProviderPcmRegistry passes the caller's array straight through, without copying it.
     */
    fun pushAudioToA(data: ByteArray)
    fun pushAudioToB(data: ByteArray)
}
