/*
 * Passes a final recognized utterance, keyed by its utterance id, to the service's combined
 * translation and synthesis step.
 */
package com.peltelin.iflytek_speech.internal

/**
 * 对最终识别结果进行翻译和语音合成
 */
internal suspend fun IflytekIntegratedSpeechService.translateAndSynthesizeResult(utteranceId: String, text: String) {
    processTranslationAndSynthesis(utteranceId, text)
}
