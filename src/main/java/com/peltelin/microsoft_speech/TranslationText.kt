/*
 * Translates one text and reports the outcome twice: as a map on the plugin's translation event
 * stream and as a Boolean method-call reply.
 */
package com.peltelin.microsoft_speech

import com.peltelin.microsoft_speech.internal.MicrosoftTranslationServiceImpl

import io.flutter.plugin.common.MethodChannel

internal suspend fun translationText(
    svc: MicrosoftTranslationServiceImpl,
    text: String,
    sourceLanguage: String,
    targetLanguage: String,
    plugin: MicrosoftSpeechPlugin,
    result: MethodChannel.Result
) {
    val resp = svc.translateText(text, sourceLanguage, targetLanguage)
    // On success a null translatedText becomes an empty string; on failure a missing error falls
    // back to a fixed message, so no map value is null.
    val event = if (resp.success) {
        mapOf(
            "type" to "translated",
            "originalText" to text,
            "translatedText" to (resp.translatedText ?: ""),
            "targetLanguage" to targetLanguage,
        )
    } else {
        mapOf(
            "type" to "translationFailed",
            "text" to text,
            "error" to (resp.error ?: "未知错误"),
        )
    }
    // The event is sent before the reply is posted, and only the event carries the translated text
    // or error, so Dart must read those from the stream.
    plugin.sendTranslationEvent(event)
    plugin.mainHandler.post { result.success(resp.success) }
}
