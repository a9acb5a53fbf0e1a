/*
 * Reacts to a final recognition result: interim translation stops, then the final text is
 * translated and synthesized.
 */
package com.peltelin.microsoft_speech.internal

import android.util.Log
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs

/**
 * 取消识别中翻译任务，然后对最终识别结果进行翻译与合成
 */
internal suspend fun runFinalTranslation(
    self: IntegratedSpeechTranslationService,
    e: SpeechRecognitionEventArgs,
    uttId: String,
    lang: String
) {
    // Called before the final pass so the interim job is stopped first.
    self.cancelRecognizingTranslationJobSafely()
    Log.d(
        "IntegratedSpeechService", "触发最终翻译流程: ${e.result.text}"
    )
    val text = e.result.text
    self.processTranslationAndSynthesis(uttId, text, lang)
}
