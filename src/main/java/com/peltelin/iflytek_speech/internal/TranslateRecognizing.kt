/*
 * Passes interim recognition text, keyed by its utterance id, to the service's translation-only
 * processing.
 */
package com.peltelin.iflytek_speech.internal

/**
 * 对识别中的中间结果进行实时翻译
 */
internal suspend fun IflytekIntegratedSpeechService.translateRecognizing(utteranceId: String, recognizing: String) {
    processTranslationOnly(utteranceId, recognizing)
}
