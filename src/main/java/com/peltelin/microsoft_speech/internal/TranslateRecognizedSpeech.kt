/*
 * Handles an interim recognition event: its partial text goes to processTranslationOnly, whereas
 * the final path also synthesizes.
 */
package com.peltelin.microsoft_speech.internal

import android.util.Log
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs

/**
 * 处理识别中翻译事件
 */
internal suspend fun translateRecognizedSpeech(
    self: IntegratedSpeechTranslationService,
    e: SpeechRecognitionEventArgs,
    uttId: String,
    lang: String
) {
    Log.d(
        "IntegratedSpeechService", "识别中翻译触发: ${e.result.text}"
    )
    val text = e.result.text
    self.processTranslationOnly(uttId, text, lang)
}
