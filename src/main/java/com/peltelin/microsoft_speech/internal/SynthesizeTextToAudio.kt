/*
 * Turns text into an in-memory audio byte array through SSML, returning null on any failure. The
 * synthesizer writes to a pull stream, its blocking result supplies the bytes, and each native
 * object is closed afterwards.
 */
package com.peltelin.microsoft_speech.internal

import android.util.Log
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioOutputStream

internal fun synthesizeTextToAudio(self: IntegratedSpeechTranslationService, text: String): ByteArray? {
    return try {
        Log.d("IntegratedSpeechService", "开始纯音频合成: $text")
        val ssmlText = self.generateOptimizedSsml(text)
        val audioOutputStream = AudioOutputStream.createPullStream()
        val streamAudio = AudioConfig.fromStreamOutput(audioOutputStream)
        val synthesizer = SpeechSynthesizer(self.speechConfig, streamAudio)
        var streamSsmlResult: SpeechSynthesisResult? = null
        try {
            // The get call blocks the calling thread until synthesis ends.
            streamSsmlResult = synthesizer.SpeakSsmlAsync(ssmlText).get()
            if (streamSsmlResult?.reason == ResultReason.SynthesizingAudioCompleted) {
                val audioData = streamSsmlResult.audioData
                // An empty buffer counts as failure, the same as null.
                if (audioData != null && audioData.isNotEmpty()) {
                    Log.d("IntegratedSpeechService", "纯音频合成成功，大小: ${audioData.size} 字节")
                    audioData
                } else {
                    null
                }
            } else {
                Log.d("IntegratedSpeechService", "纯音频合成失败: ${streamSsmlResult?.reason}")
                null
            }
        } finally {
            // Closed in reverse order of creation, whether synthesis succeeded, failed or threw.
            streamSsmlResult?.close()
            synthesizer.close()
            streamAudio.close()
            audioOutputStream.close()
        }
    } catch (e: Exception) {
        Log.d("IntegratedSpeechService", "纯音频合成异常", e)
        null
    }
}
