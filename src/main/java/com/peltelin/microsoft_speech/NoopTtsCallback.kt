/*
 * Implements every TtsCallback method with an empty body, for callers that only need the final
 * audio bytes that synthesis returns, so start, progress, chunk, completion and failure
 * notifications are all discarded.
 */
package com.peltelin.microsoft_speech

import com.peltelin.microsoft_speech.internal.MicrosoftTTSServiceImpl

/**
 * TTS 回调占位，这里只需最终字节数据，因此提供空实现。
 */
internal object NoopTtsCallback : MicrosoftTTSServiceImpl.TtsCallback {
    override fun onSynthesisStarted(utteranceId: String, text: String) {}
    override fun onSynthesisProgress(utteranceId: String, text: String, progress: Float) {}
    override fun onSynthesisCompleted(utteranceId: String, text: String, fullAudio: ByteArray?) {}
    override fun onSynthesisFailed(utteranceId: String, text: String, error: String) {}
    override fun onAudioChunkGenerated(utteranceId: String, text: String, audioChunk: ByteArray) {}
    override fun onError(message: String) {}
}
