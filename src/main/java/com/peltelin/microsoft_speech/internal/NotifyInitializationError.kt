/*
 * Reports an initialization exception's message through the callback's onError.
 */
package com.peltelin.microsoft_speech.internal

internal fun notifyInitializationError(
    self: IntegratedSpeechTranslationService.ServiceEventCallback,
    e: Exception
) {
    self.onError("Initialization", "初始化失败: ${e.message}")
}
